package com.epii.module.base.common;

import com.alibaba.fastjson.JSONObject;

/**
 * The callback that CameraManager answers through; each result goes on to the wrapped IResult.
 */
public class UniJSCallback {
    private final IResult result;

    public UniJSCallback(IResult result) {
        this.result = result;
    }

    public void invoke(JSONObject data) {
        result.onResult(data);
    }
}
