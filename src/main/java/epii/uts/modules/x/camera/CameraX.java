/*
 * Exposes the camera module to script callers: each method turns the JSON options into a
 * DataManager and the IResult into a UniJSCallback, then forwards to one CameraManager owned by
 * this instance. It also works on the persisted list of recorded segment files stored under
 * CacheListKey, which CameraManager writes as segments finish, so segments can be listed, merged
 * or deleted outside a recording. Frame analysis is turned on by setting the static
 * ImageAnalysisAnalyzer before openCamera.
 */
package epii.uts.modules.x.camera;

import static com.epii.module.base.common.JSTools.error;
import static com.epii.module.base.common.JSTools.success;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.camera.core.ImageAnalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.epii.module.base.common.IResult;
import com.epii.module.base.common.JSTools;
import com.epii.module.base.common.UniJSCallback;

import java.io.File;

public class CameraX {


    private final Context context;
    private final CameraManager cameraManager;
    public static String CacheListKey = "video-list";
    public static ImageAnalysis.Analyzer ImageAnalysisAnalyzer;

    /**
     * The context must be an Activity; any other context fails the cast here.
     */
    public CameraX(Context context) {
        this.context = context;
        cameraManager = new CameraManager((Activity) context);
    }

    public void openCamera(JSONObject opt, IResult callback) {
        Log.e("rlr", "ok: ");
        cameraManager.openCamera(JSTools.dataManager(opt), new UniJSCallback(callback));
    }

    public void startRecord(JSONObject opt, IResult callback) {
        cameraManager.startRecord(JSTools.dataManager(opt), new UniJSCallback(callback));
    }

    public void stopRecord(IResult callback, IResult progressResult) {
        cameraManager.stopRecord(new UniJSCallback(callback), progressResult);
    }

    public void stopRecord(IResult callback) {
        cameraManager.stopRecord(new UniJSCallback(callback), null);
    }

    public void takePhoto(JSONObject opt, IResult callback) {
        cameraManager.takePhoto(JSTools.dataManager(opt), new UniJSCallback(callback));
    }

    public void closeCamera(IResult callback) {
        cameraManager.closeCamera(new UniJSCallback(callback));
    }

    public void pauseRecord(IResult callback) {
        cameraManager.pauseRecord(new UniJSCallback(callback));
    }

    public void continueRecord(IResult callback) {
        cameraManager.continueRecord(new UniJSCallback(callback));
    }

    // 已录制的视频分段缓存列表
    public JSONArray getVideoCacheList() {
        // A missing key yields an empty array; otherwise the stored JSON text is parsed as the
        // list of paths.
        String res = Tools.getCache(context, CacheListKey, null);
        if (res == null) {
            return new JSONArray();
        }
        return JSONArray.parseArray(res);
    }

    public void mergeVideoCacheList(IResult callback, IResult progressResult) {
        UniJSCallback cb = new UniJSCallback(callback);
        JSONArray videoList = getVideoCacheList();
        // An empty list is rejected here, so CameraManager's merge is only reached with at least
        // one path.
        if (videoList.size() == 0) {
            error(cb, "为空");
        } else {
            cameraManager.mergeVideoCacheList(videoList.toJavaList(String.class), cb, progressResult);
        }
    }

    public void deleteVideoCacaheList(IResult callback) {
        UniJSCallback cb = new UniJSCallback(callback);
        JSONArray videoList = getVideoCacheList();
        if (videoList.size() == 0) {
            error(cb, "为空");
        } else {
            // Exceptions while deleting are printed and skipped, and the persisted list is removed
            // even if a file was not deleted.
            for (String path : videoList.toJavaList(String.class)) {
                try {
                    new File(path).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Tools.removeCache(context, CacheListKey);
            success(cb);
        }
    }

    public void getVideoFrame(JSONObject opt, IResult callback) {
        UniJSCallback cb = new UniJSCallback(callback);
        // Missing keys read as null and 0 through fastjson; time is multiplied by 1000, so time 3
        // is passed as 3000.
        Bitmap bitmap = Tools.getVideoFrame(opt.getString("videoPath"), opt.getIntValue("time") * 1000L);
        if (bitmap == null) {
            error(cb, "获取失败");
        } else {
            Tools.callbackImage(context, bitmap, JSTools.dataManager(opt), cb);
        }
    }

    public void getVideoInfo(String videoPath, IResult callback) {
        UniJSCallback cb = new UniJSCallback(callback);
        JSONObject out = Tools.getVideoInfo(videoPath);
        if (out == null) {
            error(cb, "获取失败");
        } else {
            success(cb, out);
        }
    }

    public void setRotation(JSONObject con) {
        // A missing RotationIndex reads as 0, which is Surface.ROTATION_0.
        cameraManager.setRotation(con.getIntValue("RotationIndex"));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        cameraManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
