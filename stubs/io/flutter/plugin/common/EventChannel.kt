// Stand-in for the Flutter embedding's EventChannel. The listener sends MethodCall("listen") or
// MethodCall("cancel") on the channel; each event comes back on the listen message's reply.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = message as MethodCall
                if (call.method == "listen") {
                    it.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = reply.reply(event)
                    })
                } else {
                    it.onCancel(call.arguments)
                }
            }
        })
    }
}
