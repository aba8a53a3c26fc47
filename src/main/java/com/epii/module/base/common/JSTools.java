/*
 * Every answer passes through send, which builds a fresh object with code and msg, copies the
 * caller's entries over it and invokes the callback once. The success overloads fix code 1 and msg
 * "success"; the error overloads default the code to 0 and the entries to an empty object.
 * DataManager reads an options object with a default for each key.
 */
package com.epii.module.base.common;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the flat result objects: {"code":1,"msg":"success"} on success, {"code":code,"msg":msg}
 * on error (code 0 when none is given), each with the given entries beside.
 */
public class JSTools {

    public static void success(UniJSCallback callback) {
        success(callback, new JSONObject());
    }

    public static void success(UniJSCallback callback, String key, Object value) {
        JSONObject data = new JSONObject();
        data.put(key, value);
        success(callback, data);
    }

    public static void success(UniJSCallback callback, JSONObject data) {
        send(callback, 1, "success", data);
    }

    public static void error(UniJSCallback callback, String msg) {
        error(callback, msg, 0);
    }

    public static void error(UniJSCallback callback, String msg, int code) {
        error(callback, msg, code, new JSONObject());
    }

    public static void error(UniJSCallback callback, String msg, int code, JSONObject data) {
        send(callback, code, msg, data);
    }

    private static void send(UniJSCallback callback, int code, String msg, JSONObject data) {
        JSONObject out = new JSONObject();
        out.put("code", code);
        out.put("msg", msg);
        // Entries go in after code and msg, so a data key named "code" or "msg" replaces them:
        // success(cb, "msg", "x") answers {"code":1,"msg":"x"}.
        out.putAll(data);
        callback.invoke(out);
    }

    public static DataManager dataManager(JSONObject data) {
        return new DataManager(data);
    }

    /**
     * Reads call options; each getter gives its default when the key is absent.
     */
    public static class DataManager {
        private final JSONObject data;

        public DataManager(JSONObject data) {
            this.data = data;
        }

        public boolean hasKey(String key) {
            return data.containsKey(key);
        }

        public int getInt(String key, int defaultValue) {
            return hasKey(key) ? data.getIntValue(key) : defaultValue;
        }

        public boolean getBoolen(String key, boolean defaultValue) {
            return hasKey(key) ? data.getBooleanValue(key) : defaultValue;
        }

        public String get(String key, String defaultValue) {
            // The default applies only when the key is missing; a key present with a null value
            // gives null here, and 0 or false from the other getters.
            return hasKey(key) ? data.getString(key) : defaultValue;
        }
    }
}
