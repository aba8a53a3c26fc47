/*
 * Bridges IResult to a PromiseCallback: each onResult call passes its JSONObject to the callback's
 * resolve function.
 */
package uts.sdk.modules.ivityCameraXUts

import com.alibaba.fastjson.JSONObject
import com.epii.module.base.common.IResult

open class CommonIResult: IResult {
    private var callback: PromiseCallback? = null

    constructor(callback: PromiseCallback) : super() {
        this.callback = callback;
    }


    /**
     * If the callback or its resolve is null, the result is dropped without error.
     */
    override fun onResult(data: JSONObject) {
        if (this.callback != null) {
            if (this.callback!!.resolve != null) {
                this.callback!!.resolve!!.invoke(data);
            }
        }
    }
}
