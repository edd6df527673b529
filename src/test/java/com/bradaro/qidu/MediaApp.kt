/*
 * Builds a MediaSessionServer with Robolectric and makes the shadow application return its binder
 * for binds by class and by the media browser interface. It then launches MainActivity and listens
 * for media events before any test call is made. tap() and key() broadcast through
 * MediaButtonReceiver and feed the service start it requests back into this same server.
 */
package com.bradaro.qidu

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.view.KeyEvent
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.bradaro.qidu.service.MediaSessionServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launched app with MediaSessionServer bound as Android binds it; the test plays Dart and the system. */
class MediaApp {
    val app = RuntimeEnvironment.getApplication()
    val serverController = Robolectric.buildService(MediaSessionServer::class.java).create()
    val server: MediaSessionServer = serverController.get()
    val component = ComponentName(app, MediaSessionServer::class.java)
    val dart: DartSide
    val events: List<Any?>

    init {
        // Both intents resolve to the one binder from onBind, so a bind by class and a
        // MediaBrowserCompat connection reach the same server.
        for (intent in listOf(Intent(app, MediaSessionServer::class.java),
                Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component))) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, server.onBind(intent))
        }
        dart = DartSide.launch()
        events = dart.listen("android_media_events")
    }

    fun media(method: String, arguments: Any? = null) = dart.call("android_media_center", method, arguments)

    /**
     * A new controller is built on every read from the current session token. The !! throws while
     * no session token exists yet.
     */
    val controller get() = MediaControllerCompat(app, server.sessionToken!!)

    val notification: Notification?
        get() = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(MediaSessionServer.MEDIA_SESSION_ID)

    /** The notification's action with this title, pressed: its intent goes to MediaButtonReceiver. */
    fun tap(title: String) = deliver(shadowOf(notification!!.actions.single { it.title == title }.actionIntent).savedIntent)

    /** A media key (lock screen, headset), as the system broadcasts it. */
    fun key(keyCode: Int) = deliver(Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))

    private fun deliver(broadcast: Intent) {
        MediaButtonReceiver().onReceive(app, broadcast)
        // Drains every queued service start and keeps the last one. last() throws if the receiver
        // started none.
        val started = generateSequence { shadowOf(app).nextStartedService }.last()
        serverController.withIntent(started).startCommand(0, 1)
        idle()
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
