/*
 * Receives the broadcasts sent by MediaSessionManager's notification buttons, which address it by
 * class, and only logs their action. The companion holds the action strings that both sides share.
 */
package com.bradaro.qidu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MediaSessionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        android.util.Log.d("MediaSessionReceiver", "收到广播: $action")
    }
    
    companion object {
        const val ACTION_PLAY = "com.bradaro.qidu.MEDIA_PLAY"
        const val ACTION_PAUSE = "com.bradaro.qidu.MEDIA_PAUSE"
        const val ACTION_STOP = "com.bradaro.qidu.MEDIA_STOP"
        const val ACTION_NEXT = "com.bradaro.qidu.MEDIA_NEXT"
        const val ACTION_PREVIOUS = "com.bradaro.qidu.MEDIA_PREVIOUS"
    }
}
