/*
 * Exposes camera, recording and video-cache actions as promise-returning functions that all
 * forward to one shared CameraX instance. openCamera and startRecord first ask for the camera or
 * microphone permission and call CameraX only once it is granted; a refusal rejects with an error.
 * Most calls convert their options to a fastjson object and pass resolve and reject wrapped in
 * CommonIResult(PromiseCallback(...)) to CameraX. Several calls are run on the "main" dispatcher.
 * The ByJs variants turn each promise into a Deferred, and two of them adapt a JS callback into a
 * progress listener.
 */
package uts.sdk.modules.ivityCameraXUts

import android.Manifest

import com.alibaba.fastjson.JSONObject

import epii.uts.modules.x.camera.CameraX

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.await
import io.dcloud.uts.plus
import io.dcloud.uts.toDeferred
import io.dcloud.uts.wrapUTSPromise

import kotlinx.coroutines.Deferred

/**
 * Created once, when the file is first initialised; getUniActivity() must be non-null at that
 * moment, or !! throws.
 */
val cameraX = CameraX(UTSAndroid.getUniActivity()!!)
fun waitForRequestPermissionCamera(): UTSPromise<Boolean> {
	return wrapUTSPromise {
		await(waitForRequestPermission(_uA(Manifest.permission.CAMERA)))
	}
}
fun waitForRequestPermissionRecordAudio(): UTSPromise<Boolean> {
	return wrapUTSPromise {
		await(waitForRequestPermission(_uA(Manifest.permission.RECORD_AUDIO)))
	}
}
fun waitForRequestPermission(requestPermission: UTSArray<String>): UTSPromise<Boolean> {
	return UTSPromise<Boolean> { r, reject ->
		// 申请权限
		if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, requestPermission)) {
			r.invoke(true);
			return@UTSPromise
		}
		// The second callback rejects with the same message whatever the value of doNotAskAgain.
		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, requestPermission, 
			{ allRight, grantedList ->
				if (allRight == false) {
					reject.invoke(UTSError("请先授权"));
				} else {
					r.invoke(true);
				}
			},
			{ doNotAskAgain, grantedList ->
				reject.invoke(UTSError("请先授权"));
			}
		);
	}
}
/**
 * Round-trips through JSON text: UTS JSON stringifies the object and fastjson parses it back. The
 * cast assumes the text is a JSON object.
 */
fun toJSONObject(data:UTSJSONObject): JSONObject{
	return JSONObject.parse(JSON.stringify(data)) as JSONObject;
}
 fun openCamera(options: UTSJSONObject): UTSPromise<Any> {
	return wrapUTSPromise {
		// If the permission promise rejects, await throws, so CameraX.openCamera is never called
		// and the outer promise rejects.
		await(waitForRequestPermissionCamera())
		UTSPromise<Any> { resolve, reject ->
				cameraX.openCamera(toJSONObject(options), CommonIResult(PromiseCallback(resolve, reject)))
		};
	}
}
 fun startRecord(options: UTSJSONObject): UTSPromise<Any> {
	return wrapUTSPromise {
		await(waitForRequestPermissionRecordAudio())
		// Only RECORD_AUDIO is requested here, not CAMERA. The CameraX call runs on the "main"
		// dispatcher.
		UTSPromise<Any> { resolve, reject ->
			UTSAndroid.getDispatcher("main").async {
				cameraX.startRecord(toJSONObject(options),CommonIResult(PromiseCallback(resolve, reject)))
			}
		};
	}
}
 fun stopRecord( progressListener: ((data:Any) -> Unit)?): UTSPromise<Any> {
	return UTSPromise<Any> { resolve, reject ->
			cameraX.stopRecord(CommonIResult(PromiseCallback(resolve, reject)),CommonIResult(PromiseCallback(progressListener, null)))
	};
}
 fun closeCamera( ): UTSPromise<Any> {
	return UTSPromise<Any> { resolve, reject ->
		UTSAndroid.getDispatcher("main").async {
				cameraX.closeCamera(CommonIResult(PromiseCallback(resolve, reject)))
	}};
}
 fun getVideoCacheList(): UTSPromise<Any> {
	return UTSPromise<Any> { resolve, reject ->
			resolve.invoke(cameraX.getVideoCacheList())
	};
}
 fun mergeVideoCacheList( progressListener: ((data:Any) -> Unit)?): UTSPromise<Any> {
	return UTSPromise<Any> { resolve, reject ->
			cameraX.mergeVideoCacheList(CommonIResult(PromiseCallback(resolve, reject)),CommonIResult(PromiseCallback(progressListener, null)))
	};
}
 fun deleteVideoCacaheList( ): UTSPromise<Any> {
	return UTSPromise<Any> { resolve, reject ->
			cameraX.deleteVideoCacaheList(CommonIResult(PromiseCallback(resolve, reject)))
	};
}
 fun getVideoFrame( options: UTSJSONObject): UTSPromise<Any> {
	return UTSPromise<Any> { resolve, reject ->
		cameraX.getVideoFrame(toJSONObject(options), CommonIResult(PromiseCallback(resolve, reject)))
	};
}
 fun takePicture( options: UTSJSONObject): UTSPromise<Any> {
	return UTSPromise<Any> { resolve, reject ->
			cameraX.takePhoto(toJSONObject(options),CommonIResult(PromiseCallback(resolve, reject)))
	};
}
 fun pauseRecord( ): UTSPromise<Any> {
	return UTSPromise<Any> { resolve, reject ->
			cameraX.pauseRecord(CommonIResult(PromiseCallback(resolve, reject)))
	};
}
 fun continueRecord( ): UTSPromise<Any> {
	return UTSPromise<Any> { resolve, reject ->
		UTSAndroid.getDispatcher("main").async {
			cameraX.continueRecord( CommonIResult(PromiseCallback(resolve, reject)))
		}
	};
}
fun setRotationIndex( RotationIndex: Number): UTSPromise<Any>{
	return UTSPromise<Any> { resolve, reject ->
		UTSAndroid.getDispatcher("main").async {
			// Builds an object with one field, RotationIndex, as a string; for example, 2 becomes
			// "2" through the plus overload before conversion.
			cameraX.setRotation(toJSONObject(object :UTSJSONObject(){
				var RotationIndex = RotationIndex + "";
			}))
			// Resolves true as soon as setRotation returns, without waiting for any result from
			// CameraX.
			resolve.invoke(true)
		}
	};
}
 suspend fun openCameraByJs(options: UTSJSONObject): Deferred<Any> {
	return openCamera(options).toDeferred()
}
 suspend fun startRecordByJs(options: UTSJSONObject): Deferred<Any> {
	return startRecord(options).toDeferred()
}
 suspend fun stopRecordByJs(progressListener: UTSCallback?): Deferred<Any> {
	// 将 JS 回调包装为函数，并缓存在 fnJS 中复用
	val listener = if (progressListener == null) null else (if (progressListener.fnJS != null) progressListener.fnJS else {
		progressListener.fnJS = fun(data: Any) {
			progressListener.invoke(data)
		}
		progressListener.fnJS
	}) as (data: Any) -> Unit
	return stopRecord(listener).toDeferred()
}
 suspend fun closeCameraByJs(): Deferred<Any> {
	return closeCamera().toDeferred()
}
 suspend fun getVideoCacheListByJs(): Deferred<Any> {
	return getVideoCacheList().toDeferred()
}
 suspend fun mergeVideoCacheListByJs( progressListener: UTSCallback?): Deferred<Any> {
	// 将 JS 回调包装为函数，并缓存在 fnJS 中复用
	val listener = if (progressListener == null) null else (if (progressListener.fnJS != null) progressListener.fnJS else {
		progressListener.fnJS = fun(data: Any) {
			progressListener.invoke(data)
		}
		progressListener.fnJS
	}) as (data: Any) -> Unit
	return mergeVideoCacheList(listener).toDeferred()
}
 suspend fun deleteVideoCacaheListByJs(): Deferred<Any> {
	return deleteVideoCacaheList().toDeferred()
}
 suspend fun getVideoFrameByJs( options: UTSJSONObject): Deferred<Any> {
	return getVideoFrame(options).toDeferred()
}
 suspend fun takePictureByJs( options: UTSJSONObject): Deferred<Any> {
	return takePicture(options).toDeferred()
}
 suspend fun pauseRecordByJs(): Deferred<Any> {
	return pauseRecord().toDeferred()
}
 suspend fun continueRecordByJs(): Deferred<Any> {
	return continueRecord().toDeferred()
}
suspend fun setRotationIndexByJs(rotationIndex: Number): Deferred<Any>{
	return setRotationIndex(rotationIndex).toDeferred()
}
