// Stand-in for the app runtime's UTS SDK (io.dcloud.uts), which no registry serves: the members
// that the plug-in front calls, plain, so that it runs under Robolectric with a test or the example
// as the host.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.Modifier
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object UTSAndroid {
    private var activity: Activity? = null

    /** The host's part: the activity the runtime runs in. */
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getUniActivity(): Activity? = activity

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    /** No one is asked here: the answer is what the host has granted. */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
    ) {
        val granted = UTSArray<String>()
        permissions.filterTo(granted) { checkSystemPermissionGranted(activity, _uA(it)) }
        success(granted.size == permissions.size, granted)
    }

    /** Every dispatcher runs its tasks on the main looper. */
    fun getDispatcher(name: String?): UTSTaskDispatcher = UTSTaskDispatcher(Handler(Looper.getMainLooper()))
}

class UTSTaskDispatcher(private val handler: Handler) {
    fun async(task: () -> Unit) {
        handler.post(task)
    }
}

open class UTSArray<T> : ArrayList<T>()

fun <T> _uA(vararg elements: T): UTSArray<T> = UTSArray<T>().apply { addAll(elements) }

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

open class UTSError(message: String?) : Exception(message)

open class UTSObject

open class UTSJSONObject : LinkedHashMap<String, Any?>()

object JSON {
    /** A UTSJSONObject's entries, then the fields its subclasses declare, under their own names. */
    fun stringify(value: Any?): String {
        if (value !is UTSJSONObject) return com.alibaba.fastjson.JSON.toJSONString(value)
        val out = LinkedHashMap<String, Any?>(value)
        var type: Class<*> = value.javaClass
        while (type != UTSJSONObject::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.isSynthetic || field.name.contains('$')) continue
                field.isAccessible = true
                out[field.name] = field.get(value)
            }
            type = type.superclass
        }
        return com.alibaba.fastjson.JSON.toJSONString(out)
    }
}

/** Number + String as a script has it: a whole number prints without a fraction. */
operator fun Number.plus(other: String): String {
    val whole = (this is Double || this is Float) && toDouble() % 1.0 == 0.0
    return (if (whole) toLong().toString() else toString()) + other
}

/** A promise as a script has it; one resolved with another promise takes that one's outcome. */
open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var locked = false
    private var done = false
    private var failed = false
    private var result: Any? = null
    private val listeners = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(false, it) }, { settle(true, it) })
        } catch (e: Throwable) {
            settle(true, e)
        }
    }

    private fun settle(failed: Boolean, value: Any?) {
        synchronized(this) {
            if (locked) return
            locked = true
        }
        if (!failed && value is UTSPromise<*>) {
            value.listen({ finish(false, it) }, { finish(true, it) })
        } else {
            finish(failed, value)
        }
    }

    private fun finish(failed: Boolean, value: Any?) {
        val waiting: List<() -> Unit>
        synchronized(this) {
            done = true
            this.failed = failed
            result = value
            waiting = ArrayList(listeners)
            listeners.clear()
        }
        waiting.forEach { it() }
    }

    internal fun listen(onValue: (Any?) -> Unit, onError: (Any?) -> Unit) {
        val call = { if (failed) onError(result) else onValue(result) }
        synchronized(this) {
            if (!done) {
                listeners.add(call)
                return
            }
        }
        call()
    }
}

private fun asThrowable(reason: Any?): Throwable = reason as? Throwable ?: UTSError(reason.toString())

fun <T> wrapUTSPromise(block: suspend () -> T): UTSPromise<T> = UTSPromise { resolve, reject ->
    CoroutineScope(Dispatchers.Unconfined).launch {
        try {
            resolve(block())
        } catch (e: Throwable) {
            reject(e)
        }
    }
}

@Suppress("UNCHECKED_CAST")
suspend fun <T> await(promise: UTSPromise<T>): T = suspendCoroutine { continuation ->
    promise.listen({ continuation.resume(it as T) }, { continuation.resumeWithException(asThrowable(it)) })
}

@Suppress("UNCHECKED_CAST")
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    listen({ deferred.complete(it as T) }, { deferred.completeExceptionally(asThrowable(it)) })
    return deferred
}
