/*
 * Holds optional resolve and reject functions that take Any; CommonIResult calls resolve with each
 * result it receives.
 */
package uts.sdk.modules.ivityCameraXUts

import io.dcloud.uts.UTSObject

open class PromiseCallback : UTSObject {
    var resolve: ((Any) -> Unit)? = null;
    var reject: ((Any) -> Unit)? = null;

    constructor(resolve: ((Any) -> Unit)? = null, reject: ((Any) -> Unit)? = null) : super() {
        this.resolve = resolve;
        this.reject = reject;
    }
}
