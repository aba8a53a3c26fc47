/*
 * Exposes two uni-app JS methods that take one frame from a video and return it through a
 * callback, either saved into the shared Pictures collection as a file path or inlined as a JPEG
 * data URL. Each call runs on its own thread. It reads options from the JSONObject and opens a
 * MediaMetadataRetriever on an http(s) URL, or on a local path that the SDK rewrites and
 * NgFileUtil maps to a MediaStore content Uri. It then takes the frame at coverTime seconds.
 * Success carries code 200, 401 to 404 report missing input or an empty result, and 405 covers any
 * exception.
 */
package com.gt.cover;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.UriUtils;
import com.gt.cover.utils.CallbackUtil;
import com.gt.cover.utils.ImageUtil;
import com.gt.cover.utils.LogUtil;
import com.gt.cover.utils.NgFileUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoCoverModule extends UniModule {

    private static final String TAG = "VideoCoverModule";

    /**
     * 处理本地视频
     */
    @UniJSMethod(uiThread = true)
    public void handleLocalVideo(JSONObject obj, final UniJSCallback callback) {
        // Logs the raw options at error level on every call, so everything the script passes,
        // paths included, appears in logcat.
        Log.e(TAG, "**********************************");
        Log.e(TAG, "********: " + obj.toJSONString());
        Log.e(TAG, "**********************************");

        // Taken once here so the worker uses the same Context for the MediaStore lookup and the
        // album save.
        final Context context = mUniSDKInstance.getContext();

        // The method is declared for the UI thread, so decoding, network reads and file writes
        // move to a fresh thread. The call returns at once, and the result arrives only through
        // the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever mMediaMetadataRetriever = null;
                try {
                    // Each option is cast straight to String, so a non-string value such as a
                    // number throws ClassCastException and ends in 405.
                    String videoPath = (String) obj.get("videoPath");
                    String imagePath = (String) obj.get("imagePath");
                    String imageName = (String) obj.get("imageName");
                    Object coverTime = obj.get("coverTime");
                    // A JSON number 2 becomes "2" and a string "2.5" stays as it is, so coverTime
                    // may be sent either way.
                    String tmpCoverTime = "" + coverTime;
                    // A missing key or an empty string maps to 0 seconds. Any other non-numeric
                    // text makes parseFloat throw. That gives 405 before the path checks below run.
                    if (coverTime == null || tmpCoverTime.equals("")) {
                        tmpCoverTime = "0";
                    }
                    float time = Float.parseFloat(tmpCoverTime);
                    if (TextUtils.isEmpty(videoPath)) {
                        CallbackUtil.handleCallback(callback, 401, "视频路径不能为空");
                        return;
                    }
                    if (TextUtils.isEmpty(imagePath)) {
                        CallbackUtil.handleCallback(callback, 402, "保存图片的地址不能为空");
                        return;
                    }
                    if (TextUtils.isEmpty(imageName)) {
                        CallbackUtil.handleCallback(callback, 403, "保存图片的名字不能为空");
                        return;
                    }
                    // Created only after validation, so the early returns above leave it null and
                    // the finally block skips release.
                    mMediaMetadataRetriever = new MediaMetadataRetriever();
                    // Passed empty, so a remote request carries no extra headers.
                    Map<String, String> headers = new HashMap<>();
                    // Any value starting with http, https included, is read over the network;
                    // everything else is treated as a local path or Uri.
                    if (videoPath.startsWith("http")) {
                        mMediaMetadataRetriever.setDataSource(videoPath, headers);
                    } else {
                        // 通过媒体表查询，获取真实数据源 Uri
                        Uri srcUri = Uri.parse(videoPath);

                        Uri rewriteUri = mUniSDKInstance.rewriteUri(srcUri, "file");
                        Uri contentUri = NgFileUtil.file2ContentByVideo(context, rewriteUri);

                        LogUtil.e("rewriteUri：" + rewriteUri);
                        LogUtil.e("contentUri：" + contentUri);

                        ContentResolver resolver = mUniSDKInstance.getContext().getContentResolver();
                        // openFileDescriptor accepts both content and file schemes, so either Uri
                        // from the previous step can reach it; a failure to open throws and gives
                        // 405.
                        ParcelFileDescriptor pfdInput = resolver.openFileDescriptor(contentUri, "r");
                        FileDescriptor fd = pfdInput.getFileDescriptor(); //文件描述信息
                        mMediaMetadataRetriever.setDataSource(fd);
                        pfdInput.close();
                    }
                    // coverTime is in seconds and the retriever takes microseconds: 1.5 s gives
                    // 1500000. CLOSEST_SYNC returns the nearest key frame, so the image may come
                    // from slightly before or after that time. A null frame makes the save step
                    // fail and return null, which still ends in 405.
                    Bitmap fileBitmap = mMediaMetadataRetriever.getFrameAtTime((long) (time * 1000000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    //保存图片，直接返回Uri
                    Uri imageUri = ImageUtil.saveToAlbum(context, fileBitmap, imageName, imagePath, 100);
                    Log.e(TAG, "ImageUri: " + imageUri);
                    // uri2File resolves the MediaStore Uri back to a filesystem File, so the
                    // script receives a path it can load instead of a content Uri.
                    File file = UriUtils.uri2File(imageUri);
                    Log.e(TAG, "file name: " + file.getAbsolutePath());
                    String imageBufferPath = file.getAbsolutePath();
                    if (!TextUtils.isEmpty(imageBufferPath)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("coverPath", "file://" + imageBufferPath);
                        jsonObject.put("code", 200);
                        CallbackUtil.handleCallback(callback, jsonObject);
                    } else {
                        CallbackUtil.handleCallback(callback, 404, "图片保存失败");
                    }
                } catch (Exception e) {
                    // Every thrown failure, from casting, parsing, network or file access,
                    // decoding or saving, collapses into code 405, and the detail goes only to the
                    // stack trace.
                    CallbackUtil.handleCallback(callback, 405, "其他错误");
                    e.printStackTrace();
                } finally {
                    // Runs on every exit path, including exceptions, so each call frees its
                    // retriever once. release() declares IOException, hence the inner catch.
                    if (null != mMediaMetadataRetriever) {
                        try {
                            mMediaMetadataRetriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 处理本地视频
     * 但不保存，直接返回Base64
     */
    @UniJSMethod(uiThread = true)
    public void handleLocalVideoToBase64(JSONObject obj, final UniJSCallback callback) {
        final Context context = mUniSDKInstance.getContext();

        // Same threading, coverTime parsing and source setup as handleLocalVideo, without the
        // image path and name checks, since nothing is written to storage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever mMediaMetadataRetriever = null;
                try {
                    String videoPath = (String) obj.get("videoPath");
                    Object coverTime = obj.get("coverTime");
                    String tmpCoverTime = "" + coverTime;
                    if (coverTime == null || tmpCoverTime.equals("")) {
                        tmpCoverTime = "0";
                    }
                    float time = Float.parseFloat(tmpCoverTime);
                    if (TextUtils.isEmpty(videoPath)) {
                        CallbackUtil.handleCallback(callback, 401, "视频路径不能为空");
                        return;
                    }
                    mMediaMetadataRetriever = new MediaMetadataRetriever();
                    Map<String, String> headers = new HashMap<>();
                    if (videoPath.startsWith("http")) {
                        mMediaMetadataRetriever.setDataSource(videoPath, headers);
                    } else {
                        Uri srcUri = Uri.parse(videoPath);
                        Uri rewriteUri = mUniSDKInstance.rewriteUri(srcUri, "file");
                        Uri contentUri = NgFileUtil.file2ContentByVideo(context, rewriteUri);

                        ContentResolver resolver = mUniSDKInstance.getContext().getContentResolver();
                        ParcelFileDescriptor pfdInput = resolver.openFileDescriptor(contentUri, "r");
                        FileDescriptor fd = pfdInput.getFileDescriptor(); //文件描述信息
                        mMediaMetadataRetriever.setDataSource(fd);
                        pfdInput.close();
                    }
                    // A null frame is not an exception here: bitmapToBase64 returns null for it,
                    // and the call reports 404.
                    Bitmap fileBitmap = mMediaMetadataRetriever.getFrameAtTime((long) (time * 1000000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    String base64 = bitmapToBase64(fileBitmap);
                    if (!TextUtils.isEmpty(base64)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("base64", base64);
                        jsonObject.put("code", 200);
                        CallbackUtil.handleCallback(callback, jsonObject);
                    } else {
                        CallbackUtil.handleCallback(callback, 404, "图片保存失败");
                    }
                } catch (Exception e) {
                    CallbackUtil.handleCallback(callback, 405, "其他错误");
                    e.printStackTrace();
                } finally {
                    if (null != mMediaMetadataRetriever) {
                        try {
                            mMediaMetadataRetriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and prepends the data URL header, so the script
     * can use the result directly as an image source. A null bitmap returns null rather than the
     * bare header, so the caller's emptiness check catches it.
     */
    private String bitmapToBase64(Bitmap bitmap) {
        String result = "data:image/jpeg;base64,";
        String resultBase64 = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Base64 text is about four thirds of the JPEG byte count: 3000 bytes become 4000
                // characters.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // whole buffer afterwards.
                baos.close();

                // 转换为字节数组
                byte[] byteArray = baos.toByteArray();
                // NO_WRAP omits line breaks, keeping the data URL a single unbroken string.
                resultBase64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (resultBase64 == null) {
            return null;
        }
        result += resultBase64;
        return result;
    }

}
