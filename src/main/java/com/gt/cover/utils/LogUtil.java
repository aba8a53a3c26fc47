package com.gt.cover.utils;

import android.util.Log;

/**
 * log相关工具类
 */
public final class LogUtil {

    /**
     * Static-only class. The throw also blocks instantiation through reflection.
     */
    private LogUtil() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * log() below discards everything, so every LogUtil call produces no output. Calls to
     * android.util.Log elsewhere still print.
     */
    private static final boolean isLog = false;
    // Log日志的Tag
    public static String mTag = "LogUtil";


    // Log日志的优先级
    public static final int V = Log.VERBOSE;
    public static final int D = Log.DEBUG;
    public static final int I = Log.INFO;
    public static final int W = Log.WARN;
    public static final int E = Log.ERROR;
    public static final int A = Log.ASSERT;



    /**
     * The variants without a tag use mTag, which is public and can be changed at runtime.
     */
    public static void v(final String contents) {
        log(LogUtil.V, mTag, contents);
    }

    /**
     * @param tag      log的Tag
     * @param contents log打印的内容
     */
    public static void vTag(final String tag, final String contents) {
        log(LogUtil.V, tag, contents);
    }


    public static void d(final String contents) {
        log(LogUtil.D, mTag, contents);
    }

    /**
     * @param tag      log的Tag
     * @param contents log打印的内容
     */
    public static void dTag(final String tag, final String contents) {
        log(LogUtil.D, tag, contents);
    }

    public static void i(final String contents) {
        log(LogUtil.I, mTag, contents);
    }

    /**
     * @param tag      log的Tag
     * @param contents log打印的内容
     */
    public static void iTag(final String tag, final String contents) {
        log(LogUtil.I, tag, contents);
    }


    public static void w(final String contents) {
        log(LogUtil.W, mTag, contents);
    }

    /**
     * @param tag      log的Tag
     * @param contents log打印的内容
     */
    public static void wTag(final String tag, final String contents) {
        log(LogUtil.W, tag, contents);
    }

    public static void e(final String contents) {
        log(LogUtil.E, mTag, contents);
    }

    /**
     * @param tag      log的Tag
     * @param contents log打印的内容
     */
    public static void eTag(final String tag, final String contents) {
        log(LogUtil.E, tag, contents);
    }

    /**
     * @param logType  log日志的类型
     * @param tag      log的Tag
     * @param contents log打印的内容
     */
    private static void log(final int logType, final String tag, final String contents) {
        // 日志输出已关闭，不做任何处理
    }

}
