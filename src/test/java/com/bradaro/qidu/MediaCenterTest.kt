/*
 * Exercises the media center end to end. The test plays Dart through the android_media_center
 * channel and plays the system through notification taps, media keys, audio focus and the
 * session's callback stub. It reads the results from a MediaControllerCompat, the posted
 * notification and the android_media_events list. Each test builds a fresh MediaApp, and most
 * first open a session with started(), which asserts that initializeSession answers ok. The
 * shadows in Config supply the system session service that controller metadata and key delivery
 * rely on.
 */
package com.bradaro.qidu

import android.app.Notification
import android.content.Context
import android.media.AudioManager
import android.media.session.MediaSession
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import com.bradaro.qidu.service.MediaSessionServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemSessionShadow::class, SystemControllerShadow::class])
class MediaCenterTest {
    /**
     * This is what media calls return while no session is open: before initializeSession and again
     * after dispose.
     */
    private val notInitialized = mapOf("success" to false, "error" to "MediaSessionServer not initialized")
    private val ok = mapOf("success" to true)

    /**
     * An 8 px PNG as a list of Ints, the form artworkData takes in these calls. Width 8 is what
     * the art check later expects.
     */
    private fun cover(): List<Int> = png(8).map { it.toInt() }

    private fun started(): MediaApp = MediaApp().also { assertEquals(ok, it.media("initializeSession", mapOf("appName" to "qidu"))!!.result) }

    /**
     * Duration 200_000 and position 50_000 come back as the metadata duration, the playback
     * position, and the notification's progress maximum and progress.
     */
    private fun nowPlaying(app: MediaApp, artwork: List<Int> = cover()) = app.media("updateNowPlaying", mapOf(
        "title" to "Track", "subtitle" to "Author", "album" to "Album",
        "duration" to 200_000, "position" to 50_000, "artworkData" to artwork))!!.result

    private fun event(type: String, parameters: Map<String, Any> = emptyMap()) =
        mapOf("commandType" to type, "parameters" to parameters)

    /**
     * Action titles in order; index 1 is the play/pause button.
     */
    private val Notification.buttons get() = actions.map { it.title.toString() }

    @Test
    fun initializeSessionRepliesOnceTheServiceIsBound() {
        // started() is not used here. The first call on a new MediaApp must itself answer ok, and
        // the next call shows the session is already usable.
        val app = MediaApp()
        assertEquals(ok, app.media("initializeSession", mapOf("appName" to "qidu"))!!.result)
        assertEquals(ok, app.media("setPlaybackState", mapOf("state" to "paused"))!!.result)
    }

    @Test
    fun updateNowPlayingPublishesTheTrackAndItsNotification() {
        val app = started()
        assertEquals(ok, nowPlaying(app))

        val metadata = app.controller.metadata
        assertEquals("Track", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Author", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals("Album", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        assertEquals(200_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        assertEquals(8, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).width)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.controller.playbackState.state)
        assertEquals(50_000L, app.controller.playbackState.position)

        val notification = app.notification!!
        // The notification is posted in the foreground, using the session id as its id.
        assertEquals(MediaSessionServer.MEDIA_SESSION_ID, shadowOf(app.server).lastForegroundNotificationId)
        assertEquals("Track", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Author", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(200_000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals(50_000, notification.extras.getInt(Notification.EXTRA_PROGRESS))
        assertNotNull(notification.getLargeIcon())
        // While playing, the middle action reads 暂停.
        assertEquals(listOf("上一首", "暂停", "下一首"), notification.buttons)
    }

    @Test
    fun aDurationThatBecomesKnownForTheSameTrackIsPublished() {
        val app = started()
        val track = mapOf("title" to "Track", "subtitle" to "Author", "album" to "Album", "position" to 0)
        app.media("updateNowPlaying", track)
        // The title, author and album stay the same and only a duration is added. The metadata
        // must still be replaced, not kept as it was.
        app.media("updateNowPlaying", track + ("duration" to 200_000))
        assertEquals(200_000L, app.controller.metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        assertEquals(200_000, app.notification!!.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    }

    /**
     * Native graphics put the artwork through real decoding. Bytes 1, 2, 3 leave no art, yet the
     * call answers ok and the title is published.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun artworkThatDoesNotDecodeLeavesTheTrackWithoutArt() {
        val app = started()
        assertEquals(ok, nowPlaying(app, artwork = listOf(1, 2, 3)))
        assertEquals("Track", app.controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertNull(app.controller.metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
        assertNull(app.notification!!.getLargeIcon())
    }

    @Test
    fun setPlaybackStateMapsEachStateAndTheNotificationFollows() {
        val app = started()
        nowPlaying(app)
        // rewinding has no state of its own and is expected to come out as paused. Position 7_000
        // is applied with every state.
        val expected = mapOf(
            "paused" to PlaybackStateCompat.STATE_PAUSED, "playing" to PlaybackStateCompat.STATE_PLAYING,
            "stopped" to PlaybackStateCompat.STATE_STOPPED, "buffering" to PlaybackStateCompat.STATE_BUFFERING,
            "error" to PlaybackStateCompat.STATE_ERROR, "rewinding" to PlaybackStateCompat.STATE_PAUSED)
        for ((name, state) in expected) {
            assertEquals(ok, app.media("setPlaybackState", mapOf("state" to name, "position" to 7_000))!!.result)
            assertEquals(name, state, app.controller.playbackState.state)
            assertEquals(7_000L, app.controller.playbackState.position)
            // Only the playing state shows 暂停 at index 1; every other state in the map, including
            // stopped and error, shows 播放.
            val button = if (state == PlaybackStateCompat.STATE_PLAYING) "暂停" else "播放"
            assertEquals(name, button, app.notification!!.buttons[1])
        }
    }

    @Test
    fun setMediaControlsPlaysOnlyWithAnEnabledPlayPause() {
        val app = started()
        // An enabled playPause entry alone sets playing at position 0. Once playPause is disabled
        // the state is paused, even with next enabled.
        app.media("setMediaControls", mapOf("controls" to listOf(mapOf("type" to "playPause", "enabled" to true))))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.controller.playbackState.state)
        assertEquals(0L, app.controller.playbackState.position)
        app.media("setMediaControls", mapOf("controls" to listOf(
            mapOf("type" to "playPause", "enabled" to false), mapOf("type" to "next", "enabled" to true))))
        assertEquals(PlaybackStateCompat.STATE_PAUSED, app.controller.playbackState.state)
    }

    @Test
    fun testMediaMetadataShowsTheTestTrack() {
        val app = started()
        // The built-in track is one hour long, 30 seconds in and playing, and its title also
        // appears on the notification.
        assertEquals(true, (app.media("testMediaMetadata")!!.result as Map<*, *>)["success"])
        assertEquals("测试音频标题 - 示例阅读", app.controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals(3_600_000L, app.controller.metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.controller.playbackState.state)
        assertEquals(30_000L, app.controller.playbackState.position)
        val notification = app.notification!!
        assertEquals("测试音频标题 - 示例阅读", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(30_000, notification.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(3_600_000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    }

    @Test
    fun callsOutsideAnOpenSessionAreNotInitializedAndDisposeUnbinds() {
        val app = MediaApp()
        // Each method gets the same throwaway arguments. All four must refuse before
        // initializeSession and refuse again after dispose.
        val calls = listOf("setMediaControls", "setPlaybackState", "updateNowPlaying", "testMediaMetadata")
        for (method in calls) assertEquals(method, notInitialized, app.media(method, mapOf("title" to "x"))!!.result)

        assertEquals(ok, app.media("initializeSession", emptyMap<String, Any>())!!.result)
        assertEquals(ok, app.media("dispose")!!.result)
        // dispose unbinds exactly one connection, the one that initializeSession bound.
        assertEquals(1, shadowOf(app.app).unboundServiceConnections.size)
        for (method in calls) assertEquals(method, notInitialized, app.media(method, mapOf("title" to "x"))!!.result)
        // After dispose a media key produces no Dart event, so the list stays empty.
        app.key(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertEquals(emptyList<Any?>(), app.events)
    }

    @Test
    fun systemControlsChangeTheSessionAndReachDart() {
        val app = started()
        nowPlaying(app)
        val audio = shadowOf(app.app.getSystemService(AudioManager::class.java))

        // Pausing from the notification keeps position 50_000 from nowPlaying and emits pause to
        // Dart.
        app.tap("暂停")
        assertEquals(PlaybackStateCompat.STATE_PAUSED, app.controller.playbackState.state)
        assertEquals(50_000L, app.controller.playbackState.position)
        assertEquals(event("pause"), app.events.last())

        app.tap("播放")
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.controller.playbackState.state)
        // Playing from the notification requests audio focus.
        assertNotNull(audio.lastAudioFocusRequest)
        assertEquals(event("play"), app.events.last())

        // Seeking has no button, so it goes straight to the session's callback stub as the system
        // would send it. The state stays playing and the position becomes 42_000.
        SystemSessionShadow.callSession(app.server.sessionToken!!.token as MediaSession.Token, "onSeekTo", 42_000L)
        MediaApp.idle()
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.controller.playbackState.state)
        assertEquals(42_000L, app.controller.playbackState.position)
        assertEquals(event("seekTo", mapOf("position" to 42_000L)), app.events.last())

        app.key(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(event("next"), app.events.last())
        app.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals(event("previous"), app.events.last())
        // With both skips turned off, the next and previous keys emit nothing, as the unchanged
        // event count shows.
        app.server.updatePlaylistState(canSkipToPrevious = false, canSkipToNext = false)
        val before = app.events.size
        app.key(KeyEvent.KEYCODE_MEDIA_NEXT)
        app.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals(before, app.events.size)

        // Stop leaves the foreground, and a later setPlaybackState to playing brings the service
        // back into it.
        app.key(KeyEvent.KEYCODE_MEDIA_STOP)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, app.controller.playbackState.state)
        assertTrue(shadowOf(app.server).isForegroundStopped)
        assertEquals(event("stop"), app.events.last())
        app.media("setPlaybackState", mapOf("state" to "playing"))
        assertFalse(shadowOf(app.server).isForegroundStopped)
    }

    @Test
    fun audioFocusChangesTheState() {
        val app = started()
        // Pressing play is what requests focus, which hands the test the listener to call
        // directly.
        app.key(KeyEvent.KEYCODE_MEDIA_PLAY)
        val listener = shadowOf(app.app.getSystemService(AudioManager::class.java))
            .lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener!!
        // A transient loss pauses, a regain resumes playing, and a permanent loss stops.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, app.controller.playbackState.state)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.controller.playbackState.state)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(PlaybackStateCompat.STATE_STOPPED, app.controller.playbackState.state)
    }

    @Test
    fun playlistStateGreysTheSkipIcons() {
        val app = started()
        nowPlaying(app)
        // Binding again yields the MediaSessionBinder. Its updatePlaylistState greys both skip
        // icons and leaves the position at 50_000.
        val binder = app.server.onBind(android.content.Intent(app.app, MediaSessionServer::class.java))
        (binder as MediaSessionServer.MediaSessionBinder).updatePlaylistState(false, false)
        assertEquals(50_000L, app.controller.playbackState.position)
        val icons = app.notification!!.actions.map { it.getIcon().resId }
        assertEquals(listOf(R.mipmap.icon_notification_unclick_previous, R.mipmap.icon_notification_pause,
            R.mipmap.icon_notification_unclick_next), icons)
        // Turning the skips back on restores the normal previous and next icons at indexes 0 and
        // 2.
        binder.updatePlaylistState(true, true)
        assertEquals(R.mipmap.icon_notification_previous, app.notification!!.actions[0].getIcon().resId)
        assertEquals(R.mipmap.icon_notification_next, app.notification!!.actions[2].getIcon().resId)
    }

    @Test
    fun mediaBrowserGetsTheRootAndNoChildren() {
        // A real MediaBrowserCompat connects to the component that MediaApp bound, with no session
        // opened. It gets the server's root id and an empty child list, not null.
        val app = MediaApp()
        var children: List<MediaBrowserCompat.MediaItem>? = null
        val browser = MediaBrowserCompat(app.app as Context, app.component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        MediaApp.idle()
        assertTrue(browser.isConnected)
        assertEquals(MediaSessionServer.MEDIA_ROOT_ID, browser.root)
        browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: MutableList<MediaBrowserCompat.MediaItem>) {
                children = items
            }
        })
        MediaApp.idle()
        assertEquals(emptyList<MediaBrowserCompat.MediaItem>(), children)
    }
}
