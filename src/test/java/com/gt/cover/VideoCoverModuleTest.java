/*
 * Drives VideoCoverModule's two entry points with option objects and checks their answers, using
 * frames registered on Robolectric's media retriever shadow in place of decoded video. Each test
 * registers a frame under a path or URL and a time, calls the module through call, and reads the
 * code, paths or Base64 from the answer. The last test exercises the album copy and URI helpers
 * directly against Robolectric's media store.
 */
package com.gt.cover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.ComponentActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;
import com.gt.cover.utils.ImageUtil;
import com.gt.cover.utils.NgFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKInstance;
import uts.sdk.modules.ivityCameraXUts.Host;

@RunWith(RobolectricTestRunner.class)
public class VideoCoverModuleTest {

    private ComponentActivity activity;
    private VideoCoverModule module;
    private String videoPath;
    private final Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        Utils.init(activity.getApplication());
        module = new VideoCoverModule();
        // The module is given an SDK instance around the test activity before any call.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        File video = new File(activity.getCacheDir(), "clip.mp4");
        // Four bytes, not a playable video: the pictures come from the frames each test registers
        // on the shadow.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8});
        videoPath = video.getAbsolutePath();
        frame.eraseColor(Color.RED);
        Host.keyFileDescriptorsByPath();
    }

    /**
     * Options are built from alternating keys and values, e.g. call(false, "videoPath", p,
     * "coverTime", 1.5) sends {"videoPath":p,"coverTime":1.5}; the answer is awaited for at most
     * 10 seconds, so a call that never answers fails with a timeout.
     */
    private JSONObject call(boolean toBase64, Object... keyValues) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put((String) keyValues[i], keyValues[i + 1]);
        }
        CompletableFuture<Object> result = new CompletableFuture<>();
        if (toBase64) {
            module.handleLocalVideoToBase64(options, result::complete);
        } else {
            module.handleLocalVideo(options, result::complete);
        }
        return (JSONObject) result.get(10, TimeUnit.SECONDS);
    }

    private static String answer(JSONObject result) {
        return result.getIntValue("code") + " " + result.getString("msg");
    }

    @Test
    public void handleLocalVideoSavesTheFrameIntoTheAlbum() throws Exception {
        // The frame sits at 1,500,000 microseconds, which is what coverTime 1.5 must map to for
        // this test to pass.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(videoPath), 1_500_000L, frame);

        JSONObject result = call(false, "videoPath", videoPath, "imagePath", "covers",
                "imageName", "cover.jpg", "coverTime", 1.5);

        assertEquals(200, result.getIntValue("code"));
        String coverPath = result.getString("coverPath");
        // The name is only checked to contain "cover", not to match the exact given name.
        assertTrue(coverPath, coverPath.startsWith("file://") && coverPath.contains("Pictures/covers/cover"));
        Bitmap saved = BitmapFactory.decodeFile(coverPath.substring("file://".length()));
        assertEquals(64, saved.getWidth());
        assertEquals(48, saved.getHeight());
    }

    @Test
    public void handleLocalVideoToBase64GivesAJpegDataUri() throws Exception {
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(videoPath), 2_000_000L, frame);

        JSONObject result = call(true, "videoPath", "file://" + videoPath, "coverTime", "2");

        assertEquals(200, result.getIntValue("code"));
        String base64 = result.getString("base64");
        assertTrue(base64.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(base64.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void aRemoteVideoIsReadWithHeadersAndAMissingCoverTimeIsZero() throws Exception {
        String url = "https://example.com/clip.mp4";
        // Registered with an empty header map at time 0, so calls without coverTime must read
        // frame 0 with headers.
        ShadowMediaMetadataRetriever.addFrame(url, new HashMap<>(), 0L, frame);

        assertEquals(200, call(true, "videoPath", url).getIntValue("code"));
        assertEquals(200, call(false, "videoPath", url, "imagePath", "covers", "imageName", "remote.png")
                .getIntValue("code"));
    }

    @Test
    public void emptyFieldsAndMissingFramesAnswerWithTheirCodes() throws Exception {
        // Each check leaves out one required field: an empty videoPath gives 401, an empty
        // imagePath 402, and no imageName key at all 403.
        assertEquals("401 视频路径不能为空", answer(call(false, "videoPath", "", "coverTime", "")));
        assertEquals("402 保存图片的地址不能为空", answer(call(false, "videoPath", videoPath, "imagePath", "")));
        assertEquals("403 保存图片的名字不能为空", answer(call(false, "videoPath", videoPath, "imagePath", "covers")));
        assertEquals(401, call(true, "coverTime", 1).getIntValue("code"));
        // no frame at that time: nothing to save, nothing to encode
        assertEquals(405, call(false, "videoPath", videoPath, "imagePath", "covers", "imageName", "a.jpg")
                .getIntValue("code"));
        // A missing frame gives 404 on the Base64 path but 405 on the save path, and a coverTime
        // that is not a number gives 405.
        assertEquals(404, call(true, "videoPath", videoPath, "coverTime", 3).getIntValue("code"));
        assertEquals(405, call(true, "videoPath", videoPath, "coverTime", "soon").getIntValue("code"));
    }

    @Test
    public void copyToAlbumStoresTheFileAndFileUrisBecomeContentUris() throws Exception {
        File image = new File(activity.getCacheDir(), "copy.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The copy must come back byte for byte through the returned content URI; a source file
        // that does not exist gives null.
        Uri uri = new ImageUtil().copyToAlbum(activity, image, "copy.png", "covers");

        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }
        assertNull(new ImageUtil().copyToAlbum(activity, new File(image.getParent(), "none.png"), "none.png", ""));

        String stored;
        // The stored file path is read from the DATA column so it can be turned back into a file
        // URI.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            stored = cursor.getString(0);
        }
        Uri content = NgFileUtil.file2ContentByImage(activity, Uri.fromFile(new File(stored)));
        // A file URI of a stored image maps to the content URI with the same id; one the media
        // store does not know comes back unchanged.
        assertEquals("content://media/external/images/media/" + uri.getLastPathSegment(), content.toString());
        Uri unknown = Uri.fromFile(image);
        assertEquals(unknown, NgFileUtil.file2ContentByImage(activity, unknown));

        ContentValues video = new ContentValues();
        video.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        Uri videoUri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        try (Cursor cursor = activity.getContentResolver().query(videoUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            stored = cursor.getString(0);
        }
        // For videos only the scheme is checked: anything but file.
        assertNotEquals("file", NgFileUtil.file2ContentByVideo(activity, Uri.fromFile(new File(stored))).getScheme());
    }
}
