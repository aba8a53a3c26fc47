// Stand-in for the app runtime's UTS view component: the host creates it, calls its hooks and
// receives what it emits through eventListener.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    private val instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) {
    /** The host's part: where the component's events go. */
    var eventListener: ((event: String, detail: List<Any?>) -> Unit)? = null

    val `$androidContext`: Context?
        get() = instance.context

    fun `$emit`(event: String, vararg detail: Any?) {
        eventListener?.invoke(event, detail.toList())
    }

    abstract fun NVLoad(): T

    open fun NVLayouted() {}

    open fun created() {}

    open fun unmounted() {}

    open fun NVBeforeLoad() {}

    open fun NVLoaded() {}

    open fun NVUnloaded() {}

    open fun NVBeforeUnload() {}

    open fun NVMeasure(size: UTSSize): UTSSize = size
}

class UTSSize
