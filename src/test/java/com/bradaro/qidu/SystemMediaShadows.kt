/*
 * SystemSessionShadow runs each MediaSession's real constructor and setMetadata, then records the
 * session and its metadata in static maps keyed by token identity. SystemControllerShadow answers
 * getMetadata from that map. It turns a dispatched media key into a call on the session's stub.
 * Nothing shown removes entries, so the maps keep every session created during the run.
 */
package com.bradaro.qidu

import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.IdentityHashMap

/**
 * Plays the system's media session service, which Robolectric leaves out: sessions are recorded by
 * token with the metadata they publish, and a controller reaches its session's callback stub.
 */
@Implements(MediaSession::class)
class SystemSessionShadow : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Implementation
    protected fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?) {
        // Direct calls the real constructor rather than this shadow again. The token exists only
        // once that constructor has run, so registration comes after it.
        reflector(SessionReflector::class.java, session).__constructor__(context, tag, sessionInfo)
        sessions[session.sessionToken] = session
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        // The real setMetadata runs first. The value recorded here is what controllers later read.
        reflector(SessionReflector::class.java, session).setMetadata(metadata)
        published[session.sessionToken] = metadata
    }

    @ForType(MediaSession::class)
    interface SessionReflector {
        @Direct
        fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?)

        @Direct
        fun setMetadata(metadata: MediaMetadata?)
    }

    companion object {
        /**
         * A lookup succeeds only with the very token object the session returned, not with an
         * equal copy.
         */
        val sessions = IdentityHashMap<MediaSession.Token, MediaSession>()
        val published = IdentityHashMap<MediaSession.Token, MediaMetadata?>()

        /** Calls the session's callback stub as the system does, e.g. ("onSeekTo", 5000L). */
        fun callSession(token: MediaSession.Token, method: String, vararg arguments: Any) {
            // The stub is the private mCbStub field, reached by reflection. getValue throws for a
            // token that no shadowed constructor registered.
            val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }
                .get(sessions.getValue(token))
            // Package name, pid and uid are placed before each call's own arguments, matching the
            // caller parameters the stub methods take first.
            val caller = arrayOf(RuntimeEnvironment.getApplication().packageName, Process.myPid(), Process.myUid())
            // single() requires exactly one public method with that name.
            stub.javaClass.methods.single { it.name == method }.invoke(stub, *caller, *arguments)
        }
    }
}

@Implements(MediaController::class)
class SystemControllerShadow : ShadowMediaController() {
    @RealObject
    private lateinit var controller: MediaController

    @Implementation
    protected fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)
        // The key is sent as a media button intent, and the call reports it as handled whatever
        // the session does.
        SystemSessionShadow.callSession(controller.sessionToken, "onMediaButtonFromController", intent)
        return true
    }

    /**
     * Returns what the session last published, or null before any setMetadata.
     */
    @Implementation
    override fun getMetadata(): MediaMetadata? = SystemSessionShadow.published[controller.sessionToken]
}
