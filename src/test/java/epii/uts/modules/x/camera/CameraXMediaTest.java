/*
 * Exercises CameraX's segment cache, merge, frame and info calls without a camera. Segments come
 * from test resources copied into the files dir and listed in the cache as a JSON array, so
 * getVideoCacheList, mergeVideoCacheList and deleteVideoCacaheList read a real list. Frames and
 * metadata come from Robolectric's media retriever shadow.
 */
package epii.uts.modules.x.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import androidx.activity.ComponentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The CameraX calls that need no camera: segment cache, merge, video frame and video info. */
@RunWith(RobolectricTestRunner.class)
public class CameraXMediaTest {

    private ComponentActivity activity;
    private CameraX cameraX;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        cameraX = new CameraX(activity);
    }

    /** Copies the test segments into the files dir and caches them as CameraManager does. */
    private List<String> cacheSegments(String... names) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            File file = new File(activity.getFilesDir(), name);
            // A resource missing under /segments makes the stream null and the test fail here.
            try (InputStream in = getClass().getResourceAsStream("/segments/" + name)) {
                Files.write(file.toPath(), in.readAllBytes());
            }
            paths.add(file.getAbsolutePath());
        }
        // The same preference store and key CameraX reads, holding a JSON array of absolute paths.
        Tools.writeCache(activity, CameraX.CacheListKey, JSON.toJSONString(paths));
        return paths;
    }

    /**
     * Seconds from a track's duration in timescale units, e.g. 90000 units at timescale 90000 give
     * 1.0.
     */
    private static double seconds(Track track) {
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void getVideoCacheListGivesTheCachedSegments() throws Exception {
        // Nothing is cached in a fresh Robolectric app, so the list starts empty.
        assertEquals(0, cameraX.getVideoCacheList().size());
        List<String> paths = cacheSegments("part0.mp4", "part1.mp4");
        // The list comes back in the order written.
        assertEquals(paths, cameraX.getVideoCacheList().toJavaList(String.class));
    }

    @Test
    public void mergeVideoCacheListJoinsTheSegmentsIntoOneMp4() throws Exception {
        List<String> paths = cacheSegments("part0.mp4", "part1.mp4");
        Map<String, Double> expected = new HashMap<>();
        for (String path : paths) {
            for (Track track : MovieCreator.build(path).getTracks()) {
                // The expected length for each handler is the sum over segments, e.g. two 1.0 s
                // video tracks expect 2.0 s for vide.
                expected.merge(track.getHandler(), seconds(track), Double::sum);
            }
        }
        Answer callback = new Answer();
        // Progress has its own Answer so its objects are not taken for the result.
        Answer progress = new Answer();

        cameraX.mergeVideoCacheList(callback, progress);

        JSONObject result = callback.get();
        assertEquals(1, result.getIntValue("code"));
        Movie merged = MovieCreator.build(result.getString("path"));
        // One appended video track and one appended audio track.
        assertEquals(2, merged.getTracks().size());
        for (Track track : merged.getTracks()) {
            assertEquals(track.getHandler(), expected.get(track.getHandler()), seconds(track), 0.01);
        }
        // After a merge the second segment file is gone and the cache list is empty.
        assertFalse(new File(paths.get(1)).exists());
        assertEquals(0, cameraX.getVideoCacheList().size());
        // Progress must end at 100 and never go down.
        assertEquals(Integer.valueOf(100), progress.progress.get(progress.progress.size() - 1));
        for (int i = 1; i < progress.progress.size(); i++) {
            assertTrue(progress.progress.get(i) >= progress.progress.get(i - 1));
        }

        List<String> one = cacheSegments("part0.mp4");
        Answer single = new Answer();
        cameraX.mergeVideoCacheList(single, null);
        // A single cached segment is answered with its own path, and a null progress is accepted.
        assertEquals(one.get(0), single.get().getString("path"));
    }

    @Test
    public void deleteVideoCacaheListDeletesTheFilesAndClearsTheCache() throws Exception {
        List<String> paths = cacheSegments("part0.mp4", "part1.mp4");
        Answer callback = new Answer();

        cameraX.deleteVideoCacaheList(callback);

        assertEquals(1, callback.get().getIntValue("code"));
        // Deleting removes both files and empties the list.
        assertFalse(new File(paths.get(0)).exists() || new File(paths.get(1)).exists());
        assertEquals(0, cameraX.getVideoCacheList().size());
    }

    @Test
    public void getVideoFrameGivesAJpegFileOrBase64() throws Exception {
        String video = new File(activity.getFilesDir(), "clip.mp4").getAbsolutePath();
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // The frame sits at 3,000,000 microseconds, reached by the time option 3000, so time is
        // given in milliseconds here.
        ShadowMediaMetadataRetriever.addFrame(video, 3_000_000L, frame);
        String target = new File(activity.getFilesDir(), "frame.jpg").getAbsolutePath();

        Answer toFile = new Answer();
        cameraX.getVideoFrame(JSON.parseObject("{\"videoPath\":\"" + video + "\",\"time\":3000,\"path\":\"" + target + "\"}"), toFile);
        // The path option is where the JPEG goes, and the answer echoes it.
        assertEquals(target, toFile.get().getString("path"));
        assertEquals(32, BitmapFactory.decodeFile(target).getWidth());

        Answer toBase64 = new Answer();
        cameraX.getVideoFrame(JSON.parseObject("{\"videoPath\":\"" + video + "\",\"time\":3000,\"base64\":true}"), toBase64);
        // The Base64 answer is bare JPEG data with no data-URI prefix, decoded directly.
        byte[] jpeg = Base64.decode(toBase64.get().getString("base64"), Base64.DEFAULT);
        assertEquals(24, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
    }

    @Test
    public void getVideoInfoGivesDurationSizeAndRotation() throws Exception {
        String video = "/sdcard/DCIM/clip.mp4";
        // Metadata values are strings in the shadow, parsed into numbers in the answer.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        Answer callback = new Answer();

        cameraX.getVideoInfo(video, callback);

        JSONObject info = callback.get();
        assertEquals(1, info.getIntValue("code"));
        assertEquals(Arrays.asList(1500, 1280, 720, 90), Arrays.asList(info.getIntValue("duration"),
                info.getIntValue("width"), info.getIntValue("height"), info.getIntValue("rotation")));
    }

    @Test
    public void emptyCacheBadSegmentsAndUnreadableVideosGiveErrors() throws Exception {
        Answer merge = new Answer();
        cameraX.mergeVideoCacheList(merge, null);
        // Merge and delete on an empty cache both answer with the same empty message.
        assertEquals("为空", merge.get().getString("msg"));
        Answer delete = new Answer();
        cameraX.deleteVideoCacaheList(delete);
        assertEquals("为空", delete.get().getString("msg"));

        List<String> paths = cacheSegments("part0.mp4", "part1.mp4");
        // The second segment is overwritten with text, so parsing fails during the merge.
        Files.write(new File(paths.get(1)).toPath(), "not a video".getBytes());
        Answer bad = new Answer();
        cameraX.mergeVideoCacheList(bad, null);
        JSONObject error = bad.get();
        // A failed merge answers code 0 with both paths in cacheFiles, keeps the files and leaves
        // the cache list as it was.
        assertEquals(0, error.getIntValue("code"));
        assertEquals(paths, error.getJSONArray("cacheFiles").toJavaList(String.class));
        assertTrue(new File(paths.get(0)).exists());
        assertEquals(2, cameraX.getVideoCacheList().size());

        Answer frame = new Answer();
        cameraX.getVideoFrame(JSON.parseObject("{\"videoPath\":\"/sdcard/none.mp4\",\"time\":1}"), frame);
        // An unreadable video gives the same failure message from getVideoFrame and getVideoInfo.
        assertEquals("获取失败", frame.get().getString("msg"));
        Answer info = new Answer();
        cameraX.getVideoInfo("/sdcard/none.mp4", info);
        assertEquals("获取失败", info.get().getString("msg"));
    }
}
