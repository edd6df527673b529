/*
 * Drives the WeChat share channel from the Dart side of a launched MainActivity and inspects what
 * the OpenSDK hands to WeChat. installWeChat registers package com.tencent.mm with the signature
 * the SDK holds, so the SDK sees WeChat as present. A successful share appears as the next started
 * activity, whose extras are read back into a SendMessageToWX.Req. Images come from a cache file
 * or a local HTTP server. Every thumbnail must be 32 KB or less, with its longer side at 80 px.
 */
package com.bradaro.qidu

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.BitmapFactory
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WeChatShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test launches its own activity and
     * channel.
     */
    private val dart = DartSide.launch()

    /** The stand-in WeChat app: package com.tencent.mm, signed as the OpenSDK expects. */
    private fun installWeChat() {
        // The expected signature is read from the SDK by reflection, so it always matches what the
        // SDK checks.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
    }

    /**
     * Every call overwrites the same picture.png.
     */
    private fun picture(width: Int, height: Int): File =
        File(app.cacheDir, "picture.png").apply { writeBytes(png(width, height)) }

    private fun share(arguments: Any?) = dart.call("wechat_share_channel", "shareToWeChat", arguments)!!

    /** Shares, and returns the request that WeChat received. */
    private fun shared(arguments: Map<String, Any>): SendMessageToWX.Req {
        assertEquals(mapOf("success" to true), share(arguments).result)
        // The started activity must name WXEntryActivity as its class. Its extras rebuild the
        // whole request.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", intent.component!!.className)
        return SendMessageToWX.Req(intent.extras)
    }

    private fun assertThumbnail(thumbData: ByteArray) {
        // Both limits must hold whatever the source size. A 1200x600 or 300x200 picture must come
        // out with an 80 px longer side.
        assertTrue(thumbData.size <= 32 * 1024)
        val thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.size)
        assertEquals(80, maxOf(thumb.width, thumb.height))
    }

    @Test
    fun webpageGoesToTheTimelineWithASmallThumbnail() {
        installWeChat()
        // shareType 0 is a webpage and shareScene 1 the timeline. The 1200x600 picture serves only
        // as the thumbnail.
        val req = shared(mapOf("title" to "Book", "description" to "About it", "url" to "https://example.com/book",
            "imagePath" to picture(1200, 600).path, "shareType" to 0, "shareScene" to 1))
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("Book", req.message.title)
        assertEquals("About it", req.message.description)
        assertEquals("https://example.com/book", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        assertThumbnail(req.message.thumbData)
    }

    @Test
    fun imageComesFromItsUrl() {
        installWeChat()
        val png = picture(300, 200).readBytes()
        // The server answers a single path with the 300x200 PNG, and finally stops it even when an
        // assertion fails.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/cover.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
            start()
        }
        try {
            // shareType 1 is an image and shareScene 0 a chat. The downloaded bytes must give
            // non-empty image data and a thumbnail within the limits.
            val req = shared(mapOf("imageUrl" to "http://127.0.0.1:${http.address.port}/cover.png", "shareType" to 1, "shareScene" to 0))
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
            assertTrue((req.message.mediaObject as WXImageObject).imageData.isNotEmpty())
            assertThumbnail(req.message.thumbData)
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun musicAndVideoGoToTheirScenesAndAnUnknownSceneIsAChat() {
        installWeChat()
        val image = picture(100, 100).path
        // Scene 2 is favorites. A music share puts the given url in both the music URL and the
        // data URL.
        val music = shared(mapOf("title" to "Song", "url" to "https://example.com/a.mp3", "imagePath" to image,
            "shareType" to 2, "shareScene" to 2))
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, music.scene)
        assertEquals("https://example.com/a.mp3", (music.message.mediaObject as WXMusicObject).musicUrl)
        assertEquals("https://example.com/a.mp3", (music.message.mediaObject as WXMusicObject).musicDataUrl)
        // shareType 3 is a video. Scene 7 is none of the expected values and comes out as a chat.
        val video = shared(mapOf("title" to "Clip", "url" to "https://example.com/v.mp4", "shareType" to 3, "shareScene" to 7))
        assertEquals(SendMessageToWX.Req.WXSceneSession, video.scene)
        assertEquals("https://example.com/v.mp4", (video.message.mediaObject as WXVideoObject).videoUrl)
    }

    @Test
    fun unsupportedTypeAndBadArgumentsAreRefused() {
        installWeChat()
        // shareType 4 is answered with success false, not an error. A list in place of a map is an
        // INVALID_ARGUMENTS error.
        assertEquals(false, (share(mapOf("title" to "File", "shareType" to 4)).result as Map<*, *>)["success"])
        assertEquals("INVALID_ARGUMENTS", share(listOf("title")).errorCode)
    }

    @Test
    fun withoutWeChatNothingIsSharedAndTheChecksAnswerFalse() {
        // Without the package a share is an error, not a false result. Both checks turn true once
        // WeChat is installed within the same test.
        assertEquals("WECHAT_NOT_INSTALLED", share(mapOf("title" to "Book")).errorCode)
        assertEquals(false, dart.call("wechat_share_channel", "isWeChatInstalled")!!.result)
        assertEquals(false, dart.call("wechat_share_channel", "isWeChatSupportShare")!!.result)
        installWeChat()
        assertEquals(true, dart.call("wechat_share_channel", "isWeChatInstalled")!!.result)
        assertEquals(true, dart.call("wechat_share_channel", "isWeChatSupportShare")!!.result)
    }
}
