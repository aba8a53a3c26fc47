/*
 * Drives the camera plug-in's script-facing functions and a video-cover module under Robolectric,
 * printing each result. It builds an activity, registers a back camera and encoders, grants
 * camera, audio and storage, and hands the activity to UTSAndroid, in that order, before any
 * plug-in call. The component is loaded and laid out, and then the camera calls run in the order
 * open, rotate, start, stop, list and close. Each call is awaited by pumping the main looper. The
 * cover module then reads a video whose frame at time 0 has been registered with the media
 * retriever.
 */
package uts.sdk.modules.ivityCameraXUts

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.Utils
import com.gt.cover.VideoCoverModule
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.CompletableFuture

/**
 * The start: plays the runtime's part under Robolectric, calls both plug-ins and prints what comes
 * back. Run it with `mvn -B test -Dtest=Example` (a video with `-Dvideo=/path/to/clip.mp4`).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class Example {

    /**
     * runBlocking yields the Deferred, and Host.await idles the main looper until it completes, so
     * results posted to the main looper arrive before printing.
     */
    private fun show(name: String, call: suspend () -> Deferred<Any>) =
        println("$name -> " + Host.await(runBlocking { call() }.asCompletableFuture()))

    @Test
    fun run() {
        // the runtime's part: its activity, the device's camera, the user's grants
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Host.addBackCamera(activity)
        // UTSAndroid reads grants at call time, and requestSystemPermission reports success only
        // when every asked permission is granted.
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        UTSAndroid.setUniActivity(activity)
        Utils.init(activity.application)

        // Events the component emits reach eventListener; the detail list is ignored here.
        val component = IvityCameraXUtsComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        component.eventListener = { event, _ -> println("component event -> $event") }
        println("component view -> " + component.NVLoad().getChildAt(0))
        component.NVLayouted()

        // Receives each progress report as varargs, printed as a list.
        val progress = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                println("merge progress -> " + args.toList())
                return null
            }
        }
        show("openCamera") { openCameraByJs(UTSJSONObject()) }
        show("setRotationIndex") { setRotationIndexByJs(1) }
        show("startRecord") { startRecordByJs(UTSJSONObject()) }
        show("stopRecord") { stopRecordByJs(progress) }
        show("getVideoCacheList") { getVideoCacheListByJs() }
        show("closeCamera") { closeCameraByJs() }

        // The video system property wins; otherwise the bundled segment is copied into the cache
        // dir, and a missing resource fails at the !!.
        val video = System.getProperty("video") ?: File(activity.cacheDir, "clip.mp4").apply {
            writeBytes(Example::class.java.getResourceAsStream("/segments/part0.mp4")!!.readBytes())
        }.path
        // no decoder runs here: the host registers the frame that the retriever gives for the video
        Host.keyFileDescriptorsByPath()
        // A 320x240 solid blue frame, registered at time 0 for the video's data source.
        val frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 0L, frame)

        val module = VideoCoverModule()
        // The module reads its instance from this field, which is set here as the runtime would
        // set it.
        module.mUniSDKInstance = UniSDKInstance(activity)
        val base64 = CompletableFuture<Any>()
        module.handleLocalVideoToBase64(JSONObject.parseObject("{\"videoPath\":\"$video\"}")) { base64.complete(it) }
        // Only the first 120 characters of the result are printed.
        println("handleLocalVideoToBase64 -> " + Host.await(base64).toString().take(120) + "…")
        val saved = CompletableFuture<Any>()
        module.handleLocalVideo(JSONObject.parseObject("{\"videoPath\":\"$video\",\"imagePath\":\"covers\",\"imageName\":\"cover.jpg\"}")) {
            saved.complete(it)
        }
        println("handleLocalVideo -> " + Host.await(saved))
    }
}
