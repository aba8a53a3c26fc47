package com.epii.module.base.common;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives each result object of a camera call.
 */
public abstract class IResult {
    public abstract void onResult(JSONObject data);
}
