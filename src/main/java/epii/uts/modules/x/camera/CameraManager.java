/*
 * Drives one CameraX session for a host Activity: it checks permissions, binds preview, photo,
 * video and optional frame-analysis use cases, and serves photo and segmented-video requests. The
 * options and callback of each request are kept in fields, so the permission-result path and the
 * asynchronous camera events can answer the right caller later. Recording runs as a chain of
 * segments: each segment's Finalize event either starts the next one or ends the session, and a
 * timer can cut segments at a fixed length. A pause is a stop that keeps its segments, and the
 * final stop merges all kept segments into one file on a background thread.
 */
package epii.uts.modules.x.camera;

import static com.epii.module.base.common.JSTools.error;
import static com.epii.module.base.common.JSTools.success;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.epii.module.base.common.IResult;
import com.epii.module.base.common.JSTools.DataManager;
import com.epii.module.base.common.UniJSCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraManager {

    private static final String TAG = "CameraX rlr";
    private Activity activity;
    // 录制相关变量
    private Recorder recorder;
    /**
     * The segment in progress; set when a segment starts, and cleared by the segment timer or by
     * stopRecord right after asking it to stop.
     */
    private Recording currentRecording;
    /**
     * Files of segments that finalized without error, in recording order; each success rewrites
     * the persisted copy under CameraX.CacheListKey.
     */
    private final List<String> recordedVideoPaths = new ArrayList<>();
    /**
     * Passed to Tools.getPartVideoFileName to name each segment; reset to 0 per recording and
     * raised by the segment timer and by continueRecord.
     */
    private int currentSegmentIndex = 0;
    /**
     * Single thread that runs photo-capture callbacks and the frame analyzer; closeCamera shuts it
     * down and nulls it, and openCamera then makes a new one.
     */
    private ExecutorService cameraExecutor;
    private ImageCapture imageCapture;
    private Preview preview;
    /**
     * Options of the running recording, read again for SegmentDurtion each time a segment starts.
     */
    private DataManager recordDataManager;
    /**
     * Caller of the pending stop or pause, answered from onStopRecord once the current segment has
     * finalized.
     */
    private UniJSCallback stopCallback;
    private IResult stopProgressListener;
    private CountDownTimer recordingTimer;
    private DataManager startRecordDataManager;
    private UniJSCallback startRecordCallback;
    private VideoCapture<Recorder> videoCapture;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private Camera camera;
    /**
     * Options and callback of the last openCamera call; doOpenCamera reads them, which may happen
     * later from the 9001 permission result.
     */
    private DataManager openCameraDataManager;
    private UniJSCallback openCameraCallBack;
    /**
     * True from doStartRecord or continueRecord until stopRecord; each Finalize event checks it to
     * decide whether to chain another segment.
     */
    private boolean isRecording;
    private ProcessCameraProvider cameraProvider;


    public CameraManager(Activity activity) {
        this.activity = activity;
        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Only the preview use case is rotated, and only once one is bound; the photo and video use
     * cases are not updated here.
     */
    public void setRotation(int RotationIndex) {
        if (preview != null) {
            preview.setTargetRotation(RotationIndex);
        }
    }

    public void openCamera(DataManager dataManager, UniJSCallback cb) {
        // closeCamera nulls the executor, so a reopen after it needs a new one before the analyzer
        // can be bound to it.
        if (cameraExecutor == null) {
            cameraExecutor = Executors.newSingleThreadExecutor();
        }
        openCameraDataManager = dataManager;
        openCameraCallBack = cb;
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.e("openCamera", "openCamera: 1");
                // Request code 9001 is matched in onRequestPermissionsResult, which calls
                // doOpenCamera on grant; cb is not answered here, only from that path.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 9001);
            } else {
                Log.e("openCamera", "openCamera: 2");
                doOpenCamera();
            }
        } catch (Exception e) {
            error(cb, e.getMessage());
        }
    }


    /**
     * Binding waits for the process-wide camera provider; the listener runs on the main thread,
     * and any failure while binding, such as an out-of-range QualityIndex or an Activity that is
     * not a LifecycleOwner, reaches the error callback instead of success.
     */
    public void doOpenCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
        cameraProviderFuture.addListener(() -> {
            try {
                Log.e(TAG, "openCamera: ");
                cameraProvider = cameraProviderFuture.get();
                bindCameraUseCases(cameraProvider, openCameraDataManager);
                success(openCameraCallBack);
            } catch (Exception e) {
                Log.e(TAG, "使用相机时出错: " + e.getMessage());
                error(openCameraCallBack, "使用相机时出错: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(activity));
    }


    /**
     * Builds one use-case group from the options and binds it in a single call, so all enabled
     * outputs are configured on the camera together.
     */
    public void bindCameraUseCases(@NonNull ProcessCameraProvider cameraProvider, DataManager dataManager) {
        // 选择摄像头，默认后置
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(dataManager.getInt("LensFacingIndex", 1))
                .build();

        UseCaseGroup.Builder builder = new UseCaseGroup.Builder();

        List<Quality> QualityList = Quality.getSortedQualities();

        // Preview and photo share this selector: the highest resolution for the requested aspect
        // ratio (default 4:3), with automatic fallback to another ratio.
        ResolutionSelector resolutionSelector = new ResolutionSelector.Builder()
                .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                .setAspectRatioStrategy(new AspectRatioStrategy(
                        dataManager.getInt("RatioIndex", AspectRatio.RATIO_4_3),
                        AspectRatioStrategy.FALLBACK_RULE_AUTO
                ))
                .build();

        // Preview is added only when CameraView.createView has built a PreviewView before this
        // bind.
        if (CameraView.previewView != null) {
            preview = new Preview.Builder().setTargetRotation(dataManager.getInt("RotationIndex", Surface.ROTATION_0))
                    .setResolutionSelector(resolutionSelector).build();

            // 设置预览窗口
            preview.setSurfaceProvider(CameraView.previewView.getSurfaceProvider());

            // 将预览用例添加到生命周期
            builder.addUseCase(preview);

        }
        if (dataManager.getBoolen("EnableTakePhoto", true)) {
            // 设置拍照用例
            imageCapture = new ImageCapture.Builder()
                    .setCaptureMode(dataManager.getInt("CaptureMode", ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY))
                    .setResolutionSelector(resolutionSelector)
                    .build();
            // 将拍照用例添加到生命周期
            builder.addUseCase(imageCapture);
        }

        // QualityIndex picks from getSortedQualities, which is ordered largest to smallest, so the
        // default size - 1 picks the last, smallest entry; with the four standard qualities, index
        // 0 asks for UHD. If the device lacks the chosen quality, the fallback takes a supported
        // quality above SD, or below it if none exists. An index past the list end throws, and
        // doOpenCamera reports that as an error.
        if (dataManager.getBoolen("EnableRecorder", true)) {
            // 设置录制用例
            QualitySelector qualitySelector = QualitySelector.from(QualityList.get(dataManager.getInt("QualityIndex", QualityList.size() - 1)),
                    FallbackStrategy.higherQualityOrLowerThan(Quality.SD));

            Recorder.Builder recorderBuilder = new Recorder.Builder()
                    .setQualitySelector(qualitySelector);


            // The bit rate is applied only when the key is present, so a missing key never sends
            // the 0 default to the builder.
            if (dataManager.hasKey("VideoEncodingBitRate")) {
                recorderBuilder.setTargetVideoEncodingBitRate(dataManager.getInt("VideoEncodingBitRate", 0));
            }
            recorder = recorderBuilder.build();
            videoCapture = VideoCapture.withOutput(recorder);
            // 将录制用例添加到生命周期
            builder.addUseCase(videoCapture);
        }
        // Frame analysis is bound only if a caller set CameraX.ImageAnalysisAnalyzer before this
        // bind; setting it later has no effect until the next openCamera.
        if (CameraX.ImageAnalysisAnalyzer != null) {
            Log.e(TAG, "bindCameraUseCases: " + CameraX.ImageAnalysisAnalyzer);
            // The target defaults to 720x480; the nearest size above it is chosen, else the
            // nearest below. KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still
            // busy.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setResolutionSelector(
                            new ResolutionSelector.Builder().setResolutionStrategy(
                                    new ResolutionStrategy(
                                            new Size(dataManager.getInt("ImageAnalysisResolutionWidth", 720), dataManager.getInt("ImageAnalysisResolutionHeight", 480)),
                                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                                    )).build()
                    )
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();
            // The analyzer shares the single executor thread with photo callbacks, so a slow
            // analysis delays them.
            imageAnalysis.setAnalyzer(cameraExecutor, CameraX.ImageAnalysisAnalyzer);
            builder.addUseCase(imageAnalysis);
        }
        // Unbinding first makes a repeat open replace the previous group instead of adding to it.
        cameraProvider.unbindAll();
        // The cast requires the Activity to be a LifecycleOwner; the binding then follows that
        // lifecycle.
        camera = cameraProvider.bindToLifecycle((LifecycleOwner) activity, cameraSelector, builder.build());
    }


    /**
     * When no photo use case is bound (photo disabled, camera never opened, or after closeCamera),
     * this returns and the callback is not called.
     */
    public void takePhoto(DataManager dataManager, UniJSCallback callback) {
        if (imageCapture == null) return;
        // The default mode saves to a file; base64 true captures into memory instead.
        if (!dataManager.getBoolen("base64", false)) {
            String filePath = dataManager.get("path", Tools.getFileName(activity, "jpg"));
            ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(
                    new File(filePath)).build();
            // 拍照并保存到文件
            imageCapture.takePicture(
                    outputOptions,
                    cameraExecutor,
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(ImageCapture.OutputFileResults output) {
                            // Runs on cameraExecutor and reports the path that was requested.
                            success(callback, "path", filePath);
                        }

                        @Override
                        public void onError(ImageCaptureException exception) {
                            error(callback, exception.getMessage());
                        }
                    });
        } else {
            imageCapture.takePicture(
                    cameraExecutor,
                    new ImageCapture.OnImageCapturedCallback() {
                        @Override
                        public void onCaptureSuccess(ImageProxy image) {
                            // With the default JPEG capture format, the single plane holds the
                            // encoded JPEG, so all of its bytes are Base64-encoded as they are.
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);
                            String base64String = Base64.encodeToString(bytes, Base64.DEFAULT);
                            // Closing hands the frame back to CameraX; it must come after the
                            // copy, because the buffer is no longer valid once the frame is
                            // closed.
                            image.close();
                            success(callback, "base64", base64String);
                        }

                        @Override
                        public void onError(ImageCaptureException exception) {
                            error(callback, exception.getMessage());
                        }
                    });
        }
    }


    // 开始录制视频
    public void startRecord(DataManager dataManager, UniJSCallback callback) {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Kept for onRequestPermissionsResult, which resumes with request code 9002 once
                // audio is granted.
                startRecordDataManager = dataManager;
                startRecordCallback = callback;
                // 申请录音和存储权限
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9002);
            } else {
                doStartRecord(dataManager, callback);
            }
        } catch (Exception e) {
            error(callback, e.getMessage());
        }
    }

    /**
     * Resets per-recording state and starts segment 0; success is sent as soon as the first
     * segment has been requested.
     */
    public void doStartRecord(DataManager dataManager, UniJSCallback callback) {
        if (videoCapture == null) {
            error(callback, "请先打开摄像头", -1);
            return;
        }
        if (isRecording) {
            error(callback, "正在录制", -2);
            return;
        }
        // Cleared so a progress listener from a previous stop is not reused by this recording.
        stopProgressListener = null;
        // Clearing here is why onStopRecord passes the merge a copy.
        recordedVideoPaths.clear();
        recordDataManager = dataManager;
        currentSegmentIndex = 0;
        isRecording = true;
        startSegmentRecord();
        success(callback);
    }

    /**
     * 开始分段录制
     * 每次调用会创建一个新的录制分段
     */
    @SuppressLint("MissingPermission")
    private void startSegmentRecord() {

        if (videoCapture == null) return;
        String curVideoPath = Tools.getPartVideoFileName(activity, currentSegmentIndex);

        // 创建文件输出选项
        FileOutputOptions outputOptions = new FileOutputOptions.Builder(
                new File(curVideoPath))
                .build();

        // 开始录制
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Events arrive on the main thread; only Finalize is handled, which comes once per segment
        // after stop() or on error.
        currentRecording = videoCapture.getOutput()
                .prepareRecording(activity, outputOptions)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(activity), event -> {
                    if (event instanceof VideoRecordEvent.Finalize) {
                        VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) event;

                        // A failed segment is not kept, but the chain below still continues or
                        // ends as it would for a good one.
                        if (!finalizeEvent.hasError()) {
                            Log.e(TAG, "Video recorded successfully");
                            recordedVideoPaths.add(curVideoPath);
                            // The whole list is rewritten each time, so the persisted list matches
                            // the segments kept so far and CameraX can list or merge them later
                            // through getVideoCacheList.
                            Tools.writeCache(activity, CameraX.CacheListKey, JSON.toJSONString(recordedVideoPaths));
                            Log.e(TAG, "startSegmentRecord: " + recordedVideoPaths);
                        }
                        // isRecording is false after stopRecord, including a pause, so the session
                        // ends here; while it is true, the timer's stop leads straight into the
                        // next segment.
                        if (isRecording) {
                            startSegmentRecord(); // 开始下一段
                        } else {
                            onStopRecord();
                        }
                    }
                });

        // Duration in seconds; 0 or a missing key keeps one segment until stop or pause, while 10,
        // for example, starts a new file every 10 seconds.
        int duration = recordDataManager.getInt("SegmentDurtion", 0);
        if (duration > 0) {
            startRepeatingTimer(duration);
        }
    }

    // 启动重复计时器
    private void startRepeatingTimer(long durationInSeconds) {
        // The previous segment's timer is cancelled so only one cut is pending.
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }
        // Seconds are turned into ms, so 10 gives a 10000 ms countdown; ticks are ignored and only
        // onFinish acts.
        recordingTimer = new CountDownTimer(durationInSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // After stopRecord the segment is already stopped, so a late finish does nothing.
                if (isRecording) {
                    Log.e(TAG, "onFinish: ");
                    // Stopping fires the Finalize event, whose handler starts the next segment
                    // because isRecording is still true; the index is raised for that segment's
                    // file name.
                    currentRecording.stop();
                    currentRecording = null;
                    // 开始下一段录制
                    currentSegmentIndex++;
                }
            }
        }.start();
    }

    //停止录制
    public void stopRecord(UniJSCallback callback, IResult progressResult) {
        // Checked before the callbacks are stored, so a pause that is still finalizing keeps its
        // own callback.
        if (pauseState != 2 && !isRecording) {
            error(callback, "没有开启录制");
            return;
        }
        // The callback is answered later from onStopRecord, once the current segment finalizes.
        stopCallback = callback;
        stopProgressListener = progressResult;
        // Already paused: no segment is running, so the merge starts at once.
        if (pauseState == 2) {
            pauseState = 0;
            onStopRecord();
            return;
        }
        // Cleared before stop() so the Finalize handler ends the session instead of chaining; with
        // pauseState 1, that ending becomes a pause.
        isRecording = false;
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }
        if (currentRecording != null) {
            currentRecording.stop();
            currentRecording = null;
        }
    }

    /**
     * The cycle goes 0 to 1 in pauseRecord, 1 to 2 when the stopped segment finalizes, and 2 back
     * to 0 on continueRecord or stopRecord.
     */
    private int pauseState = 0; //0没有暂停    1暂停中  2已经暂停

    public void pauseRecord(UniJSCallback callback) {
        if (pauseState == 1 || pauseState == 2) {
            error(callback, "已经暂停");
            return;
        }
        if (!isRecording) {
            error(callback, "没有开启录制");
            return;
        }
        // A pause reuses stopRecord with this callback, so it is answered only after the segment
        // finalizes, and the kept segments are not merged.
        pauseState = 1;
        stopRecord(callback, null);
    }

    public void continueRecord(UniJSCallback callback) {
        if (pauseState == 2) {
            pauseState = 0;
            isRecording = true;
            // The segment list is not cleared, so the final merge includes segments from before
            // the pause; the index moves on so the new segment is named with the next value.
            currentSegmentIndex++;
            startSegmentRecord();
            success(callback);
        } else {
            error(callback, "当前状态无法继续");
        }
    }

    /**
     * Runs from the Finalize handler once isRecording is false, or directly from stopRecord when
     * already paused.
     */
    private void onStopRecord() {
        if (pauseState == 0) {
            // A copy, so a new recording can clear the list while this merge still runs.
            mergeVideoCacheList(new ArrayList<>(recordedVideoPaths), stopCallback, stopProgressListener);
        } else if (pauseState == 1) {
            // A segment finalized after a pause request: mark the session paused and answer the
            // pause caller.
            pauseState = 2;
            success(stopCallback);
        }
    }

    /**
     * Joins segment files into one output and reports its path, clearing the persisted list on
     * success.
     */
    public void mergeVideoCacheList(List<String> cacheFiles, UniJSCallback callback, IResult progressResult) {
        // A single segment is returned as it is, without copying; its list entry is removed but
        // the file stays.
        if (cacheFiles.size() == 1) {
            String videoPath = cacheFiles.get(0);
            Tools.removeCache(activity, CameraX.CacheListKey);
            success(callback, "path", videoPath);
        } else {

            String outputPath = Tools.getFileName(activity, "mp4");
            // The merge runs on a new thread, so the callbacks here come from that thread, not the
            // main one.
            new Thread(() -> {
                try {
                    VideoMerger.mergeVideos(cacheFiles, outputPath, progressResult);
                    // Segments are deleted only after a successful merge.
                    for (String file : cacheFiles) {
                        try {
                            new File(file).delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Tools.removeCache(activity, CameraX.CacheListKey);
                    success(callback, "path", outputPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject data = new JSONObject();
                    data.put("cacheFiles", cacheFiles);
                    // On failure, the segment files and the persisted list are kept and their
                    // paths are returned in data, so they can be merged again through
                    // CameraX.mergeVideoCacheList.
                    error(callback, e.getMessage(), 0, data);
                }
            }).start();
        }
    }


    /**
     * Only stops the executor thread; the camera binding follows the lifecycle it was bound to.
     */
    public void onDestroy() {
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // This is a single-permission request, so index 0 is the camera grant.
        if (requestCode == 9001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doOpenCamera();
            } else {
                Toast.makeText(activity, "您尚未打开摄像头的权限", Toast.LENGTH_SHORT).show();
                error(openCameraCallBack, "您尚未打开摄像头的权限");
            }
        } else if (requestCode == 9002) {
            // Indexes follow the order of the 9002 request: audio first, then storage. Only audio
            // is needed, since segments go to the app's own folder and recent versions never
            // grant the storage write.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doStartRecord(startRecordDataManager, startRecordCallback);
            } else {
                Toast.makeText(activity, "您尚未打相关权限", Toast.LENGTH_SHORT).show();
                error(startRecordCallback, "您尚未打相关权限");
            }
        }
    }

    public void closeCamera(UniJSCallback callback) {
        // Only an active recording blocks closing; a paused session (isRecording false) can be
        // closed, and its segments stay in the persisted list.
        if (isRecording) {
            error(callback, "正在录制中");
            return;
        }
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
            camera = null;
        }
        if (cameraExecutor != null) {
            // Shut down and nulled so the next openCamera builds a new executor.
            cameraExecutor.shutdown();
            cameraExecutor = null;
        }
        // Unbound above, so takePhoto treats photo capture as not bound until the next open.
        imageCapture = null;
        success(callback);
    }
}
