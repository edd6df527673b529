// Stand-in for the Flutter embedding's MethodChannel. A reply travels as a list: [result] for
// success, [code, message, details] for an error; null is notImplemented.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply.reply(listOf(result))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(listOf(errorCode, errorMessage, errorDetails))

                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }

    /** Calls the handler on the other side of the channel; here, the Dart side calls the plugin. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        messenger.send(name, MethodCall(method, arguments)) { reply ->
            val envelope = reply as List<*>?
            when (envelope?.size) {
                null -> callback.notImplemented()
                1 -> callback.success(envelope[0])
                else -> callback.error(envelope[0] as String, envelope[1] as String?, envelope[2])
            }
        }
    }
}
