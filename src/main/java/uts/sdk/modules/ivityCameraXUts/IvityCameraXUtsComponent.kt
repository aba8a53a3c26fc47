/*
 * Exposes a native camera view as a uni-app UTS component. NVLoad builds the FrameLayout through
 * CameraView.createView with the component's Android context. Once layout finishes, the component
 * emits a viewInit event to the page. The remaining lifecycle hooks do nothing.
 */
package uts.sdk.modules.ivityCameraXUts

import android.content.Context
import android.widget.FrameLayout

import epii.uts.modules.x.camera.CameraView

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.component.UTSSize

open class IvityCameraXUtsComponent : UTSComponent<FrameLayout> {
    constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : super(
        instance,
        parent,
        componentData
    )

    override fun NVLoad() : FrameLayout {
        // The non-null assertion throws if no Android context is attached when the view loads.
        val context: Context = this.`$androidContext`!!
        return CameraView.createView(context)
    }

    override fun NVLayouted() {
        // 组件初始化完成
        this.`$emit`("viewInit");
    }

    override fun created() {

    }

    override fun unmounted() {

    }

    override fun NVBeforeLoad() {
    }

    override fun NVLoaded() {
    }

    override fun NVUnloaded() {
    }

    override fun NVBeforeUnload() {
    }

    /**
     * Returns the offered size unchanged, so the view takes whatever size layout proposes.
     */
    override fun NVMeasure(size: UTSSize): UTSSize {
        return size
    }

}
