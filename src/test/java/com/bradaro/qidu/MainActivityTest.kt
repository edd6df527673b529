/*
 * Launches MainActivity and checks that both channels it registers answer. An unknown media method
 * is not implemented, a media call before initializeSession reports the server as not initialized,
 * and WeChat counts as absent.
 */
package com.bradaro.qidu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startedAppAnswersOnItsChannels() {
        val dart = DartSide.launch()

        assertTrue(dart.call("android_media_center", "noSuchMethod")!!.notImplemented)
        assertEquals(
            mapOf("success" to false, "error" to "MediaSessionServer not initialized"),
            dart.call("android_media_center", "setPlaybackState", mapOf("state" to "playing"))!!.result
        )
        assertEquals(false, dart.call("wechat_share_channel", "isWeChatInstalled")!!.result)
    }
}
