/*
 * Tests the plug-in's script-facing functions and its view component under Robolectric, awaiting
 * each call through Host.await. The camera test checks the refusal path first: without a CAMERA
 * grant, openCameraByJs fails and the activity records no permission request. After the grant, the
 * call resolves with code 1, the rotation index reaches the preview, and the camera is closed. The
 * component test checks that loading yields a preview view and that layout emits exactly one
 * viewInit event.
 */
package uts.sdk.modules.ivityCameraXUts

import android.Manifest
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import com.alibaba.fastjson.JSONObject
import epii.uts.modules.x.camera.CameraView
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.ExecutionException

/** The plug-in front as the runtime drives it: the ...ByJs functions awaited, and the component. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class IndexTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * A rejected call surfaces as ExecutionException from the future, with the rejection as its
     * cause.
     */
    private fun <T> awaitByJs(call: suspend () -> Deferred<T>): T = Host.await(runBlocking { call() }.asCompletableFuture())

    /**
     * Looks only at fields declared by the owner's own class, not its superclasses; a null owner
     * throws at the !!.
     */
    private fun field(owner: Any?, name: String): Any? =
        owner!!.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun openCameraByJsWaitsForThePermissionAndResolvesWithCameraXsResult() {
        Host.addBackCamera(activity)
        UTSAndroid.setUniActivity(activity)
        CameraView.createView(activity)

        val refused = runCatching { awaitByJs { openCameraByJs(UTSJSONObject()) } }.exceptionOrNull()
        // The rejection carries a message, with no exception from the permission check itself.
        assertEquals("请先授权", (refused as ExecutionException).cause!!.message)
        // The refusal comes without any permission request being made through the activity.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // Only CAMERA is granted, and this is enough for openCameraByJs to resolve.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(JSONObject.parseObject("{\"code\":1,\"msg\":\"success\"}"), awaitByJs { openCameraByJs(UTSJSONObject()) })
        assertEquals(true, awaitByJs { setRotationIndexByJs(3) })
        // Follows cameraX, then its cameraManager, then its preview by reflection: index 3 passed
        // in gives targetRotation 3.
        assertEquals(3, (field(field(cameraX, "cameraManager"), "preview") as Preview).targetRotation)
        awaitByJs { closeCameraByJs() }
    }

    @Test
    fun theComponentLoadsThePreviewAndEmitsViewInit() {
        val component = IvityCameraXUtsComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        val events = ArrayList<String>()
        // Collects only event names, dropping their detail.
        component.eventListener = { event, _ -> events.add(event) }

        val view: FrameLayout = component.NVLoad()
        component.NVLayouted()

        assertTrue(view.getChildAt(0) is PreviewView)
        // NVLoad emits nothing, and NVLayouted emits viewInit once.
        assertEquals(listOf("viewInit"), events)
    }
}
