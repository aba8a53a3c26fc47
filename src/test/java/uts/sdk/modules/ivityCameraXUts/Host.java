/*
 * Supplies under Robolectric what a device and the runtime would give: a back camera in the
 * CameraManager, AVC and AAC encoders in the codec list, and a media-retriever transform that keys
 * file descriptors by path. Callers register the camera before plug-in code looks for it, and set
 * the transform before adding retriever frames. await and runUntil stand in for the app's main
 * thread. They idle the main looper in short steps so that tasks posted there, such as
 * UTSTaskDispatcher's, run until a future or condition is done.
 */
package uts.sdk.modules.ivityCameraXUts;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Size;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part that the tests and the example share: what a device and the runtime would give.
 */
public class Host {

    /** Robolectric's media retriever keys a file descriptor by the path of the file it is open on. */
    public static void keyFileDescriptorsByPath() {
        // The offset is ignored. The private int fd is read by reflection and the /proc/self/fd
        // link is resolved to the open file's path: descriptor 57 gives /proc/self/fd/57, whose
        // link target is the path. Any failure, including a system without /proc/self/fd, surfaces
        // as IllegalStateException.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A back camera and the encoders that a recording asks for, as a device would give them. */
    public static void addBackCamera(Context context) {
        // configureInstance throws IllegalStateException once a configuration is set, and catching
        // it lets addBackCamera run more than once in the same run.
        try {
            ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig());
        } catch (IllegalStateException alreadyConfigured) {
            // the provider keeps its configuration for the whole run
        }
        // A back-facing camera at LIMITED hardware level, with the sensor mounted at 90 degrees,
        // 1920x1080 active and pixel arrays, realtime timestamps and the backward-compatible
        // capability.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(LENS_FACING, LENS_FACING_BACK);
        shadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(SENSOR_ORIENTATION, 90);
        shadow.set(REQUEST_AVAILABLE_CAPABILITIES, new int[]{REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        shadow.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(1920, 1080));
        shadow.set(SENSOR_INFO_TIMESTAMP_SOURCE, SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Each of the three formats gets all three sizes, giving nine output configurations.
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            for (Size size : new Size[]{new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)}) {
                map.addOutputSize(format, size);
            }
        }
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Registered under id "0" with the shadow CameraManager of the given context.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        // The video encoder offers AVC High profile at level 5.1 up to 1920x1080, taking input
        // only from a Surface color format.
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel51;
        addEncoder("avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                new CodecProfileLevel[]{high}, new int[]{CodecCapabilities.COLOR_FormatSurface});
        // The audio encoder offers AAC LC at 48000 Hz stereo, with no color formats.
        CodecProfileLevel lc = new CodecProfileLevel();
        lc.profile = CodecProfileLevel.AACObjectLC;
        addEncoder("aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
                new CodecProfileLevel[]{lc}, new int[0]);
    }

    /**
     * Marks the codec as an encoder both in its info and in its capabilities, then adds it to the
     * shadow codec list.
     */
    private static void addEncoder(String name, MediaFormat format, CodecProfileLevel[] levels, int[] colors) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(levels).setColorFormats(colors).build())
                .build());
    }

    /** Runs the main looper until the future is done, as the app's main thread would. */
    public static <T> T await(Future<T> future) throws Exception {
        // After runUntil the future is expected to be done, so get waits only 1 ms. If 20 seconds
        // passed without completion, get throws TimeoutException, and a failed future throws
        // ExecutionException wrapping its cause.
        runUntil(future::isDone);
        return future.get(1, TimeUnit.MILLISECONDS);
    }

    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds. Each pass runs the main looper's pending tasks, then sleeps
        // 5 ms so work on other threads can progress. On timeout it returns without error, leaving
        // the caller to check.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
