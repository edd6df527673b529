package com.bradaro.qidu

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.graphics.Bitmap
import org.robolectric.Robolectric
import java.io.ByteArrayOutputStream

/** The bytes of a blank PNG picture of this size. */
fun png(width: Int, height: Int = width): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** A reply as the Dart side sees it. */
data class Reply(val result: Any? = null, val errorCode: String? = null, val notImplemented: Boolean = false)

/** Plays the Dart side of the app against the engine that a launched MainActivity configured. */
class DartSide(val messenger: BinaryMessenger) {
    /** The reply, or null while the platform side has not answered. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply? {
        var reply: Reply? = null
        MethodChannel(messenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(errorCode = errorCode) }
            override fun notImplemented() { reply = Reply(notImplemented = true) }
        })
        MediaApp.idle()
        return reply
    }

    /** Listens on an event channel; the list fills as events arrive. */
    fun listen(channel: String): List<Any?> {
        val events = mutableListOf<Any?>()
        messenger.send(channel, MethodCall("listen", null)) { events += it }
        return events
    }

    companion object {
        /** Launches MainActivity as Android does and plays the Dart side of its engine. */
        fun launch(): DartSide {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return DartSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)
        }
    }
}
