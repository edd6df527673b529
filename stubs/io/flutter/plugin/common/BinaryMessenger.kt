// Stand-in for the Flutter embedding's messenger. Messages and replies travel as objects: there is
// no codec. A reply of null means that no handler took the message.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun send(channel: String, message: Any?, callback: BinaryReply?)
}
