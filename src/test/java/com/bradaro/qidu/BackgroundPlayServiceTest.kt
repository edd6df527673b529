/*
 * Drives BackgroundPlayService with intents under Robolectric and checks what reaches the media
 * session and the Dart event list. A local HTTP server on a free port serves two PNG covers and
 * records each requested path. The slow cover blocks on a latch, so a test can send a newer URL
 * while the first download is still open. started() opens a session through MediaApp before the
 * service is created. Every intent is followed by idling the main looper, so queued work lands
 * before the assertions run. Cover art arrives from another thread, so awaitArtWidth polls for it.
 */
package com.bradaro.qidu

import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemSessionShadow::class, SystemControllerShadow::class])
class BackgroundPlayServiceTest {
    private val requests = mutableListOf<String>()
    private val slowArrived = CountDownLatch(1)
    private val releaseSlow = CountDownLatch(1)
    /** Covers by path: the slow one, 4 px wide, is answered only once the test releases it. */
    private val covers = mapOf("/slow.png" to png(4), "/cover.png" to png(6))
    /**
     * Port 0 lets the system pick a free port, which url() reads back. The handler runs on the
     * server's threads, not the test thread, so the shared request list is only touched under its
     * lock.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(requests) { requests += path }
            if (path == "/slow.png") {
                slowArrived.countDown()
                // Waits at most 5 seconds, so a test that never releases the slow cover still
                // ends. stopServer also counts down for a test that failed before releasing it.
                releaseSlow.await(5, TimeUnit.SECONDS)
            }
            // getValue throws for a path that is not in covers, so no response is written for it.
            val body = covers.getValue(path)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stopServer() {
        // Releasing the latch first lets a handler still waiting on the slow cover return before
        // the server stops with no delay.
        releaseSlow.countDown()
        http.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${http.address.port}$path"

    private fun started(): Pair<MediaApp, ServiceController<BackgroundPlayService>> {
        val app = MediaApp()
        // The session is opened before the service exists. idle() then runs whatever was queued on
        // the main looper by that point.
        app.media("initializeSession", emptyMap<String, Any>())
        val service = Robolectric.buildService(BackgroundPlayService::class.java).create()
        MediaApp.idle()
        return app to service
    }

    private fun ServiceController<BackgroundPlayService>.send(action: String, extras: Intent.() -> Unit = {}) {
        // Each intent goes in with flags 0 and start id 1. Idling afterwards applies the session
        // updates queued by onStartCommand.
        withIntent(Intent(action).setClass(get(), BackgroundPlayService::class.java).apply(extras)).startCommand(0, 1)
        MediaApp.idle()
    }

    private fun ServiceController<BackgroundPlayService>.update(coverPath: String, playing: Boolean = true) =
        send("UPDATE_NOTIFICATION") {
            // Position 9_000 ms and duration 90_000 ms are the values the first test reads back
            // from the playback state and the metadata.
            putExtra("title", "Chapter").putExtra("artist", "Reader").putExtra("album", "Book")
                .putExtra("coverUrl", url(coverPath)).putExtra("position", 9_000L)
                .putExtra("duration", 90_000L).putExtra("playing", playing)
        }

    private fun art(app: MediaApp) = app.controller.metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)

    private fun awaitArtWidth(app: MediaApp, width: Int) {
        // Runs up to 500 rounds of 10 ms, about 5 seconds. Each round idles the looper so a bitmap
        // handed over from the download thread gets applied.
        repeat(500) {
            MediaApp.idle()
            if (art(app)?.width == width) return
            Thread.sleep(10)
        }
        fail("no cover $width px wide arrived")
    }

    /**
     * This is the shape of each event Dart hears: the command name with an empty parameter map.
     */
    private fun command(type: String) = mapOf("commandType" to type, "parameters" to emptyMap<String, Any>())

    @Test
    fun intentsUpdateTheSessionAndActionsReachDart() {
        val (app, service) = started()
        service.update("/cover.png")

        val metadata = app.controller.metadata
        assertEquals("Chapter", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Reader", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals("Book", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        assertEquals(90_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.controller.playbackState.state)
        assertEquals(9_000L, app.controller.playbackState.position)
        awaitArtWidth(app, 6)

        // PAUSE and PLAY change the session state immediately. The final assertion checks that all
        // five actions reached Dart in the order they were sent.
        service.send("com.bradaro.qidu.PAUSE")
        assertEquals(PlaybackStateCompat.STATE_PAUSED, app.controller.playbackState.state)
        service.send("com.bradaro.qidu.PLAY")
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.controller.playbackState.state)
        service.send("com.bradaro.qidu.PREVIOUS")
        service.send("com.bradaro.qidu.NEXT")
        service.send("com.bradaro.qidu.STOP")
        // STOP ends the service from inside it; the test never stops it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(listOf("pause", "play", "previous", "next", "stop").map(::command), app.events)
    }

    @Test
    fun coversAreCachedAndANewerUrlCancelsTheOlderDownload() {
        val (app, service) = started()
        service.update("/slow.png")
        // The newer URL is sent only after the slow request has arrived at the server, so the two
        // downloads overlap.
        assertTrue(slowArrived.await(5, TimeUnit.SECONDS))
        service.update("/cover.png")
        releaseSlow.countDown()
        // One thread downloads: the older cover is answered first, then dropped.
        awaitArtWidth(app, 6)

        // A second update with the same URL must not fetch again, so the request list stays at two
        // paths. The art is still 6 px wide, which shows the 4 px slow cover never replaced it.
        // playing = false turns the state to paused.
        service.update("/cover.png", playing = false)
        assertEquals(6, art(app)!!.width)
        assertEquals(listOf("/slow.png", "/cover.png"), synchronized(requests) { requests.toList() })
        assertEquals(PlaybackStateCompat.STATE_PAUSED, app.controller.playbackState.state)
    }
}
