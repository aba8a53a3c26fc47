package com.gt.cover.utils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Sends a module result back to the script: {"code":code,"msg":msg}, or a prepared object.
 */
public class CallbackUtil {

    public static void handleCallback(UniJSCallback callback, int code, String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("msg", msg);
        handleCallback(callback, jsonObject);
    }

    public static void handleCallback(UniJSCallback callback, JSONObject jsonObject) {
        callback.invoke(jsonObject);
    }
}
