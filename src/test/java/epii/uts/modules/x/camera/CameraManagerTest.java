/*
 * Runs CameraX's camera calls against Robolectric's camera with a back camera added in setup,
 * checking answers through Answer and internal state through reflection on CameraX's cameraManager
 * field. Permission tests deliver onRequestPermissionsResult by hand once the request code has
 * been seen. Recording tests advance the main looper so the segment timer and finalize events run.
 * The static analyzer and the camera provider are reset after each test so bindings do not carry
 * over.
 */
package epii.uts.modules.x.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Surface;

import androidx.activity.ComponentActivity;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.VideoCapture;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uts.sdk.modules.ivityCameraXUts.Host;

/** The camera jobs through CameraX and CameraManager, with Robolectric's camera as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraManagerTest {

    private ComponentActivity activity;
    private CameraX cameraX;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        Host.addBackCamera(activity);
        // a new process: no view created yet
        CameraView.previewView = null;
        cameraX = new CameraX(activity);
    }

    @After
    public void tearDown() throws Exception {
        // The analyzer is static, so a value left here would add ImageAnalysis to the next test's
        // bindings; the provider shutdown is awaited for the same reason.
        CameraX.ImageAnalysisAnalyzer = null;
        Host.await(ProcessCameraProvider.getInstance(activity).get().shutdownAsync());
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private JSONObject open(String options) throws Exception {
        Answer result = new Answer();
        cameraX.openCamera(JSON.parseObject(options), result);
        return result.get();
    }

    /**
     * Reads a private field declared on the object's own class, not on a superclass; a missing
     * field fails the test with IllegalStateException.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two hops: CameraX's cameraManager, then the named field on it, e.g. manager("camera") gives
     * the LifecycleCamera.
     */
    private Object manager(String name) {
        return field(field(cameraX, "cameraManager"), name);
    }

    /**
     * Lists the class of each use case the manager's LifecycleCamera holds, so tests can check
     * what openCamera bound.
     */
    private List<Class<?>> boundUseCases() {
        LifecycleCamera camera = (LifecycleCamera) manager("camera");
        List<Class<?>> types = new ArrayList<>();
        for (UseCase useCase : camera.getUseCases()) {
            types.add(useCase.getClass());
        }
        return types;
    }

    @Test
    public void openCameraBindsPreviewPhotoAndRecorder() throws Exception {
        grant(Manifest.permission.CAMERA);
        CameraView.createView(activity);

        // With empty options and no analyzer, preview, photo and video are bound and analysis is
        // not.
        assertEquals(1, open("{}").getIntValue("code"));
        List<Class<?>> bound = boundUseCases();
        assertTrue(bound.toString(), bound.contains(Preview.class) && bound.contains(ImageCapture.class)
                && bound.contains(VideoCapture.class) && !bound.contains(ImageAnalysis.class));
    }

    @Test
    public void openCameraBindsWhatTheOptionsAndTheAnalyzerAsk() throws Exception {
        grant(Manifest.permission.CAMERA);
        // No view is created in this test and photo and recorder are switched off, so the
        // analyzer's ImageAnalysis must be the only use case.
        CameraX.ImageAnalysisAnalyzer = ImageProxy::close;

        open("{\"EnableTakePhoto\":false,\"EnableRecorder\":false}");

        assertEquals(List.of(ImageAnalysis.class), boundUseCases());
        // only a back camera is here: binding throws, and the caller hears of it
        assertTrue(open("{\"LensFacingIndex\":0}").getString("msg").startsWith("使用相机时出错"));
    }

    @Test
    public void openCameraAsksForTheCameraFirst() throws Exception {
        Answer denied = new Answer();
        cameraX.openCamera(new JSONObject(), denied);
        // Without the permission the call answers nothing yet and asks with code 9001.
        assertEquals(9001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial answers the waiting call with the permission message.
        cameraX.onRequestPermissionsResult(9001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("您尚未打开摄像头的权限", denied.get().getString("msg"));

        Answer result = new Answer();
        cameraX.openCamera(new JSONObject(), result);
        // The shadow grant is set before the result is delivered.
        grant(Manifest.permission.CAMERA);
        cameraX.onRequestPermissionsResult(9001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, result.get().getIntValue("code"));
    }

    @Test
    public void setRotationTurnsTheBoundPreview() throws Exception {
        grant(Manifest.permission.CAMERA);
        CameraView.createView(activity);
        open("{}");

        // The index arrives as a string; 3 must come out as Surface.ROTATION_270.
        cameraX.setRotation(JSON.parseObject("{\"RotationIndex\":\"3\"}"));

        Preview preview = (Preview) manager("preview");
        // The preview must stay bound after the rotation change.
        assertTrue(((LifecycleCamera) manager("camera")).isBound(preview));
        assertEquals(Surface.ROTATION_270, preview.getTargetRotation());
    }

    @Test
    public void takePhotoAnswersOnlyOnceTheCaptureIsBound() throws Exception {
        Answer early = new Answer();
        // Sent before any camera is open, so this call must not answer either.
        cameraX.takePhoto(new JSONObject(), early);
        grant(Manifest.permission.CAMERA);
        open("{}");
        Answer bound = new Answer();
        // the capture is issued; Robolectric's camera never delivers the picture, so no answer comes
        cameraX.takePhoto(JSON.parseObject("{\"base64\":true}"), bound);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Neither call has answered after a second of looper time, while the capture use case is
        // bound.
        assertFalse(early.value.isDone() || bound.value.isDone());
        assertTrue(((LifecycleCamera) manager("camera")).isBound((ImageCapture) manager("imageCapture")));
    }

    @Test
    public void segmentedRecordingStopsThroughTheMergeStep() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("{}");
        Answer start = new Answer();
        // SegmentDurtion as spelled, set to 1 so that one second of looper time is enough for a
        // segment.
        cameraX.startRecord(JSON.parseObject("{\"SegmentDurtion\":1}"), start);
        assertEquals(1, start.get().getIntValue("code"));
        Object first = manager("currentRecording");

        // the segment timer ends the first segment; its finalize event starts the next one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits until the next segment's recording exists before checking its index and identity.
        Host.runUntil(() -> manager("currentRecording") != null);
        assertEquals(1, manager("currentSegmentIndex"));
        assertTrue(manager("currentRecording") != first);

        Answer stop = new Answer();
        cameraX.stopRecord(stop);
        // each segment finalized with an error here (no encoder), so the merge step has nothing
        JSONObject merged = stop.get();
        // The stop answer carries the merge step's message and an empty cacheFiles list.
        assertEquals("没有可合并的视频", merged.getString("msg"));
        assertEquals(0, merged.getJSONArray("cacheFiles").size());
    }

    @Test
    public void recordingAnswersByItsState() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Answer beforeOpen = new Answer();
        cameraX.startRecord(new JSONObject(), beforeOpen);
        // Before openCamera, startRecord answers code -1; stop and pause with nothing recording
        // answer the same message.
        assertEquals(-1, beforeOpen.get().getIntValue("code"));
        Answer idleStop = new Answer();
        cameraX.stopRecord(idleStop);
        assertEquals("没有开启录制", idleStop.get().getString("msg"));
        Answer idlePause = new Answer();
        cameraX.pauseRecord(idlePause);
        assertEquals("没有开启录制", idlePause.get().getString("msg"));

        open("{}");
        Answer notPaused = new Answer();
        cameraX.continueRecord(notPaused);
        // continueRecord while not paused is refused.
        assertEquals("当前状态无法继续", notPaused.get().getString("msg"));
        cameraX.startRecord(new JSONObject(), new Answer());
        Answer again = new Answer();
        cameraX.startRecord(new JSONObject(), again);
        // A second start during a recording answers -2, and closeCamera is refused while
        // recording.
        assertEquals(-2, again.get().getIntValue("code"));
        Answer closing = new Answer();
        cameraX.closeCamera(closing);
        assertEquals("正在录制中", closing.get().getString("msg"));

        Answer pause = new Answer();
        cameraX.pauseRecord(pause);
        assertEquals(1, pause.get().getIntValue("code"));
        Answer pauseAgain = new Answer();
        cameraX.pauseRecord(pauseAgain);
        // Pausing twice is refused with its own message.
        assertEquals("已经暂停", pauseAgain.get().getString("msg"));
        Answer resume = new Answer();
        cameraX.continueRecord(resume);
        assertEquals(1, resume.get().getIntValue("code"));
        // Resuming starts the next segment, index 1.
        assertEquals(1, manager("currentSegmentIndex"));
        Answer pausing = new Answer();
        cameraX.pauseRecord(pausing);
        Answer stopWhilePausing = new Answer();
        cameraX.stopRecord(stopWhilePausing);
        // While a pause is still pending, stop reports that no recording is on; the pause itself
        // still answers 1 afterwards.
        assertEquals("没有开启录制", stopWhilePausing.get().getString("msg"));
        assertEquals(1, pausing.get().getIntValue("code"));

        Answer stopWhilePaused = new Answer();
        cameraX.stopRecord(stopWhilePaused);
        // Stopping from the paused state goes to the merge step, which here has no finished
        // segments.
        assertEquals("没有可合并的视频", stopWhilePaused.get().getString("msg"));
    }

    @Test
    public void startRecordAsksForTheMicrophoneFirst() throws Exception {
        grant(Manifest.permission.CAMERA);
        open("{}");
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Answer denied = new Answer();
        cameraX.startRecord(new JSONObject(), denied);
        // Recording asks for microphone and storage together with code 9002; denying both answers
        // with the permission message.
        assertEquals(9002, shadowOf(activity).getLastRequestedPermission().requestCode);
        cameraX.onRequestPermissionsResult(9002, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("您尚未打相关权限", denied.get().getString("msg"));

        Answer result = new Answer();
        cameraX.startRecord(new JSONObject(), result);
        // recent versions never grant the storage write; the microphone is what recording needs
        grant(Manifest.permission.RECORD_AUDIO);
        // Microphone granted and storage denied is enough: the call answers 1 and recording is on.
        cameraX.onRequestPermissionsResult(9002, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, result.get().getIntValue("code"));
        assertTrue((Boolean) manager("isRecording"));
    }

    @Test
    public void closeCameraUnbindsAndOpenCameraWorksAgain() throws Exception {
        grant(Manifest.permission.CAMERA);
        open("{}");
        // Provider and capture are kept from the first opening so the old capture can be checked
        // as unbound after closing.
        ProcessCameraProvider provider = (ProcessCameraProvider) manager("cameraProvider");
        ImageCapture capture = (ImageCapture) manager("imageCapture");

        Answer close = new Answer();
        cameraX.closeCamera(close);

        assertEquals(1, close.get().getIntValue("code"));
        assertFalse(provider.isBound(capture));
        assertEquals(1, open("{}").getIntValue("code"));
        // The reopened camera binds the imageCapture now held by the manager.
        assertTrue(provider.isBound((ImageCapture) manager("imageCapture")));
    }

    @Test
    public void setMirrorStopsAtTheExpiryGate() {
        CameraView.createView(activity);
        CameraView.previewViewAvailable = true;

        // With the view created and marked available, setMirror(false) must still leave scaleX at
        // 1 and isMirror true, Tools.isProductTime giving false.
        CameraView.setMirror(false);

        assertEquals(1f, CameraView.previewView.getScaleX(), 0f);
        assertTrue(CameraView.isMirror);
    }
}
