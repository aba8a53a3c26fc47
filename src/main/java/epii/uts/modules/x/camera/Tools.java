package epii.uts.modules.x.camera;

import static com.epii.module.base.common.JSTools.error;
import static com.epii.module.base.common.JSTools.success;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.epii.module.base.common.JSTools.DataManager;
import com.epii.module.base.common.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Cache, file names and media helpers shared by CameraX and CameraManager.
 */
public class Tools {

    private static final String CACHE_NAME = "epii-camera-x";

    public static String getCache(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void writeCache(Context context, String key, String value) {
        context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void removeCache(Context context, String key) {
        context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    /**
     * A new file in the app's files dir, e.g. ".../files/4f0c...e1.jpg" for "jpg".
     */
    public static String getFileName(Context context, String ext) {
        return new File(context.getFilesDir(), UUID.randomUUID() + "." + ext).getAbsolutePath();
    }

    /**
     * A new segment file of a recording, its index in the name: ".../files/part_<time>_<index>.mp4".
     */
    public static String getPartVideoFileName(Context context, int index) {
        return new File(context.getFilesDir(), "part_" + System.currentTimeMillis() + "_" + index + ".mp4").getAbsolutePath();
    }

    /**
     * The frame nearest to timeUs (microseconds), or null when the video can't be read.
     */
    public static Bitmap getVideoFrame(String videoPath, long timeUs) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Answers with the image as takePhoto does: Base64 when the base64 option is set, else a JPEG at
     * the path option or at a new file.
     */
    public static void callbackImage(Context context, Bitmap bitmap, DataManager dataManager, UniJSCallback callback) {
        if (dataManager.getBoolen("base64", false)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            success(callback, "base64", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
            return;
        }
        String filePath = dataManager.get("path", getFileName(context, "jpg"));
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            error(callback, e.getMessage());
            return;
        }
        success(callback, "path", filePath);
    }

    /**
     * Duration (ms), width, height and rotation of a video, or null when it can't be read.
     */
    public static JSONObject getVideoInfo(String videoPath) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(videoPath);
            JSONObject out = new JSONObject();
            out.put("duration", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            out.put("width", Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            out.put("height", Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            out.put("rotation", Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The expiry gate of the paid features. No date or key ships with this code, so it refuses.
     */
    public static boolean isProductTime() {
        return false;
    }
}
