/*
 * A media service that owns a MediaSessionCompat, turns system media buttons and transport
 * commands into playback-state updates, and forwards them as string commands through
 * commandListener. Callers push track data through updateMetadata and state through
 * updatePlaybackState. Each state update republishes the session state and, once a title has been
 * stored, rebuilds the notification from the session metadata via updateNotificationWithProgress
 * and showNotification. Those paths share currentState, currentPosition, currentDuration, the skip
 * flags and the last* fields that updateMetadata uses to detect repeats. onCreate must run first,
 * because the session is created there and every later session call goes through the nullable
 * mediaSession. Play requests audio focus and stop abandons it, and later focus changes feed back
 * into updatePlaybackState.
 */
package com.bradaro.qidu.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.bradaro.qidu.MyNotificationManager
import com.bradaro.qidu.R

/**
 * MediaSession 服务，用于在系统级别控制媒体播放
 */
class MediaSessionServer : MediaBrowserServiceCompat() {
    companion object {
    /**
     * onGetRoot returns this root to every client, and onLoadChildren answers it with an empty
     * list.
     */
    const val MEDIA_ROOT_ID = "qidu_media_root_id"
    /**
     * Used as the notification id by startForeground and by notify, so the foreground notification
     * and later updates replace one and the same entry.
     */
    const val MEDIA_SESSION_ID = 74531
    /**
     * Every notification here is built on this channel, whether it is created in
     * createDefaultNotification or in initNotification.
     */
    const val FOREGROUND_CHANNEL = "com.bradaro.qidu.foreground_channel"
    /**
     * This mask is published by updatePlaybackState. Unlike the initial state set in onCreate, it
     * includes SEEK_TO, so seeking is advertised only after the first updatePlaybackState call.
     */
    private const val MEDIA_SESSION_ACTIONS =
        (PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_STOP)
        const val LOG_TAG = "MediaSessionServer"
    }

    /**
     * Null until onCreate builds the session. Every use goes through ?., so calls made before then
     * change nothing on the session.
     */
    private var mediaSession: MediaSessionCompat? = null
    private var playbackState: PlaybackStateCompat? = null
    private var context: Context? = null
    
    // 音频焦点相关变量
    private var audioManager: AudioManager? = null
    /**
     * Assigned only on API 26 and above, by requestAudioFocus. abandonAudioFocus must pass this
     * same instance to release focus, and each new request replaces it.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    
    // 通知相关变量
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * In milliseconds. Changed only when updatePlaybackState resolves a position other than -1,
     * and used as the fallback position for PLAYING and PAUSED.
     */
    private var currentPosition: Long = 0
    /**
     * Changed only by updateMetadata with a positive duration. While it is 0 the notification
     * shows no progress bar.
     */
    private var currentDuration: Long = 0
    /**
     * Chooses play or pause in the notification, and onSeekTo republishes it unchanged.
     */
    private var currentState: Int = PlaybackStateCompat.STATE_NONE
    /**
     * Keeps initNotification to one channel registration per service instance. onDestroy resets
     * it.
     */
    private var isNotificationChannelInitialized = false
    /**
     * This is set only by showNotification. The startForeground calls in onStartCommand and
     * handleStartForeground leave it false. onStop clears it with its stopForeground, so after a
     * stop the next showNotification promotes the service again with startForeground.
     */
    private var isForegroundServiceStarted = false
    
    // 上一首/下一首按钮状态
    private var canSkipToPrevious = true
    /**
     * Both flags start true. They pick the enabled or greyed icons and decide whether onSkipToNext
     * and onSkipToPrevious reach commandListener.
     */
    private var canSkipToNext = true

    /** Hands system media commands (commandType, parameters) on to the Dart side. */
    var commandListener: ((String, Map<String, Any>?) -> Unit)? = null

    /**
     * Builds a notification from fixed placeholder text, for use when no builder is held. It
     * registers the channel on API 26 and above itself, so it also works when initNotification has
     * not run.
     */
    private fun createDefaultNotification(): Notification {
        // 创建默认通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                FOREGROUND_CHANNEL,
                "播放通知",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
            }
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        val defaultDescription = MediaDescriptionCompat.Builder()
            .setTitle("准备播放")
            .setSubtitle("示例阅读")
            .setDescription("媒体播放服务")
            .build()
        // Play is added first (index 0) and stop second. setShowActionsInCompactView(0) below
        // therefore shows only play in the compact view.
        val playAction = NotificationCompat.Action(
            R.mipmap.icon_notification_play,
            "播放",
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                this,
                PlaybackStateCompat.ACTION_PLAY
            )
        )
        val stopAction = NotificationCompat.Action(
            R.mipmap.icon_notification_close,
            "停止",
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                this,
                PlaybackStateCompat.ACTION_STOP
            )
        )
        // The delete intent and the cancel button both send ACTION_STOP as a media-button intent.
        // onStartCommand passes that to MediaButtonReceiver.handleIntent, which ends in
        // MediaSessionCallback.onStop.
        return NotificationCompat.Builder(this, FOREGROUND_CHANNEL)
            .setContentTitle(defaultDescription.getTitle())
            .setContentText(defaultDescription.getSubtitle())
            .setSubText(defaultDescription.getDescription())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(mediaSession?.getController()?.getSessionActivity())
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this,
                    PlaybackStateCompat.ACTION_STOP
                )
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setSound(null)
            .setDefaults(0)
            .addAction(playAction)
            .addAction(stopAction)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.getSessionToken())
                    .setShowActionsInCompactView(0)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            this,
                            PlaybackStateCompat.ACTION_STOP
                        )
                    )
            )
            .build()
    }

    /**
     * Promotes the service with the held builder's notification, or with the default one when no
     * builder is set. A failed startForeground is logged and not rethrown.
     */
    private fun handleStartForeground() {
        try {
            val notification = if (notificationBuilder != null) {
                notificationBuilder!!.build()
            } else {
                createDefaultNotification()
            }
            startForeground(MEDIA_SESSION_ID, notification)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "🔧 启动前台服务失败: ${e.message}", e)
        }
    }

    /**
     * 初始化通知渠道
     */
    private fun initNotification() {
        // Repeat calls return here, so only the first showNotification registers the channel.
        if (isNotificationChannelInitialized) return
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            // Low importance, with lights, vibration and sound off, so frequent progress re-posts
            // stay silent.
            val channel = NotificationChannel(
                FOREGROUND_CHANNEL,
                name,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "通知栏播放控制"
                enableLights(false)
                enableVibration(false)
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        
        // Set on every API level, including below 26 where no channel is created, so later calls
        // skip the version check as well.
        isNotificationChannelInitialized = true
    }

    /**
     * A null description returns before anything is posted. Otherwise the first successful call
     * promotes the service with startForeground, and later calls replace the notification through
     * notify under the same id.
     */
    private fun showNotification(mediaDescription: MediaDescriptionCompat?) {
        if (mediaDescription == null) return

        // 初始化通知渠道
        initNotification()

        // 创建播放状态相关的Action
        val playPauseAction = if (currentState == PlaybackStateCompat.STATE_PLAYING) {
            NotificationCompat.Action(
                R.mipmap.icon_notification_pause,
                "暂停",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this,
                    PlaybackStateCompat.ACTION_PAUSE
                )
            )
        } else {
            NotificationCompat.Action(
                R.mipmap.icon_notification_play,
                "播放",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this,
                    PlaybackStateCompat.ACTION_PLAY
                )
            )
        }

        // 根据状态选择不同的图标
        val previousIcon = if (canSkipToPrevious)
            R.mipmap.icon_notification_previous
        else
            R.mipmap.icon_notification_unclick_previous
        val nextIcon = if (canSkipToNext)
            R.mipmap.icon_notification_next
        else
            R.mipmap.icon_notification_unclick_next

        // The actions are added as previous (0), play/pause (1) and next (2), the indices that
        // setShowActionsInCompactView(0, 1, 2) refers to.
        val skipPreviousAction = NotificationCompat.Action(
            previousIcon,
            "上一首",
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                this,
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            )
        )

        val skipNextAction = NotificationCompat.Action(
            nextIcon,
            "下一首",
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                this,
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            )
        )

        val stopAction = NotificationCompat.Action(
            R.mipmap.icon_notification_close,
            "停止",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)
        )

        // 设置NotificationCompat.Builder的基本信息
        val builder = NotificationCompat.Builder(applicationContext, FOREGROUND_CHANNEL)
            .setContentTitle(mediaDescription.getTitle())
            .setContentText(mediaDescription.getSubtitle())
            .setSubText(mediaDescription.getDescription())
            // 添加封面图片（如果有的话）
            .apply {
                // A large icon is set only when the description carries a bitmap. Otherwise only
                // the small launcher icon shows.
                mediaDescription.getIconBitmap()?.let { bitmap ->
                    this.setLargeIcon(bitmap)
                } ?: run {
                    Log.w(LOG_TAG, "🔧 封面图片为空，使用默认图标")
                }
            }
            // 使用应用图标作为默认图标
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(mediaSession?.getController()?.getSessionActivity())
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this,
                    PlaybackStateCompat.ACTION_STOP
                )
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSound(null)
            .setDefaults(0)

            .addAction(skipPreviousAction)
            .addAction(playPauseAction)
            .addAction(skipNextAction)

        // 处理进度信息
        if (currentDuration > 0 && currentPosition >= 0) {
            val progressPercent = ((currentPosition * 100) / currentDuration).toInt()
                .coerceIn(0, 100)
            // Both values are in milliseconds. For example, a duration of 3600000 and a position
            // of 30000 draw a bar 30000 of 3600000 full, just under 1 percent.
            builder.setProgress(
                currentDuration.toInt(),
                currentPosition.toInt(),
                false
            )
        } else {
            // A max of 0 removes the progress bar when the duration is unknown.
            builder.setProgress(0, 0, false)
        }

        // 更新MediaStyle
        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
            .setShowActionsInCompactView(0, 1, 2)
            .setMediaSession(mediaSession?.getSessionToken())
        // The session token ties the notification to the session, so the system media controls use
        // this session's state and metadata.
        builder.setStyle(mediaStyle)

        // 更新前台服务通知
        val notification = builder.build()
        try {
            // Relies on isForegroundServiceStarted to choose between promoting the service and
            // replacing the posted notification.
            if (!isForegroundServiceStarted) {
                // 首次启动前台服务
                startForeground(MEDIA_SESSION_ID, notification)
                isForegroundServiceStarted = true
            } else {
                // 前台服务已经在运行，只需要更新通知
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Same id as the startForeground notification, so the visible entry is updated in
                // place.
                notificationManager.notify(MEDIA_SESSION_ID, notification)
            }
            
            // 验证封面图片
            if (mediaDescription.getIconBitmap() == null) {
                Log.w(LOG_TAG, "🔧 封面图片未设置 - 可能还在下载中或下载失败")
            }
        } catch (e: Exception) {
            // If startForeground throws, the flag stays false, so the next call tries
            // startForeground again.
            Log.e(LOG_TAG, "🔧 启动前台服务失败: ${e.message}", e)
        }
    }

    /**
     * 更新通知以包含播放进度信息
     */
    private fun updateNotificationWithProgress() {
        // 只在媒体信息已设置时更新通知
        if (lastMetadataTitle != null) {
            // 从MediaSession获取当前元数据
            val metadata = mediaSession?.getController()?.getMetadata()
            // This runs only after updateMetadata has stored a title, and after a stop it promotes
            // the service to the foreground again. It rebuilds the description from the session
            // metadata, so progress and play/pause can refresh without a new metadata call.
            if (metadata != null) {
                // The order of precedence is the session metadata, then the last stored value,
                // then a default. updateMetadata stores a null artist as "", and getString returns
                // that "", so the notification shows an empty artist rather than the default text.
                val title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) ?: lastMetadataTitle ?: ""
                val artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) ?: lastMetadataArtist ?: "未知艺术家"
                val album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) ?: lastMetadataAlbum ?: "未知专辑"
                // Artwork comes only from the session metadata. With no stored bitmap the
                // description has no icon and showNotification logs a warning.
                val artwork = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
                
                val mediaDescription = MediaDescriptionCompat.Builder()
                    .setTitle(title)
                    .setSubtitle(artist)
                    .setDescription(album)
                    .setIconBitmap(artwork) // 包含封面图片
                    .build()
                showNotification(mediaDescription)
            }
        }
    }

    /**
     * 放弃音频焦点
     */
    fun abandonAudioFocus() {
        // On API 26 and above nothing is released until requestAudioFocus has built a request.
        // Below 26 focus is released by matching the listener instance.
        audioManager?.let { manager ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0及以上版本
                audioFocusRequest?.let { request ->
                    manager.abandonAudioFocusRequest(request)
                }
            } else {
                // Android 8.0以下版本
                manager.abandonAudioFocus(audioFocusChangeListener)
            }
        }
    }

    // 内部Binder类
    inner class MediaSessionBinder : Binder() {
        /**
         * 获取Service实例
         */
        fun getServiceInstance(): MediaSessionServer {
            // Gives same-process callers the service itself, for example to assign
            // commandListener.
            return this@MediaSessionServer
        }
        
        /**
         * 测试媒体元数据
         */
        fun testMediaMetadata() {
            // Runs the debug routine in testUpdateMediaMetadata.
            testUpdateMediaMetadata()
        }
        
        /**
         * 更新播放列表状态
         */
        fun updatePlaylistState(canSkipToPrevious: Boolean, canSkipToNext: Boolean) {
            // Passes the flags to the service, which then republishes its current state.
            this@MediaSessionServer.updatePlaylistState(canSkipToPrevious, canSkipToNext)
        }
        
    }

    /**
     * 音频焦点变化监听器
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // LOSS_TRANSIENT_CAN_DUCK and any other change fall to the else branch, which changes
            // no state.
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Only the session state and the notification change here. commandListener is not
                // called, so the Dart side is not told about focus changes.
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                // Unlike onStop, this neither abandons focus nor leaves the foreground. It only
                // publishes STOPPED and refreshes the notification.
                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // A transient loss publishes PAUSED, and updatePlaybackState keeps the last known
                // position for it.
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
            }

            else -> {}
        }
    }

    /**
     * Prepares the notification helper and the AudioManager before the session, so callbacks that
     * fire from then on find them ready.
     */
    override fun onCreate() {
        super.onCreate()
        context = this
        // 初始化通知管理器
        MyNotificationManager.init(this)
        // 初始化AudioManager
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Activates the session, sets its callback, hands its token to MediaBrowserServiceCompat
        // so browser clients can connect, and seeds placeholder metadata. That metadata lets
        // updateNotificationWithProgress find session metadata on its first call.
        mediaSession = MediaSessionCompat(baseContext, "MediaSessionServer").also { session ->
            // 激活会话
            session.setActive(true)

            // 设置会话标志
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

            // 初始化PlaybackState
            playbackState = PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                )
                .build()
            // This first state carries no SEEK_TO and uses the builder's default state and
            // position until the first updatePlaybackState.
            session.setPlaybackState(playbackState!!)

            // 设置回调
            session.setCallback(MediaSessionCallback())

            // 设置会话令牌
            setSessionToken(session.getSessionToken())

            // 设置初始元数据
            session.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "准备播放")
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "示例阅读")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "企业版")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, "示例阅读")
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
                    .build()
            )
            mediaSession = session
        }
    }

    /**
     * Gives up focus, then detaches the callback before release so no transport command reaches
     * this instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        abandonAudioFocus()
        mediaSession?.run {
            setCallback(null)
            setActive(false)
            release()
        }
        
        // 清理前台服务和通知
        if (isForegroundServiceStarted) {
            // Passing true also removes the notification.
            stopForeground(true)
            isForegroundServiceStarted = false
        }
        
        // 重置通知相关状态
        isNotificationChannelInitialized = false
        // With the title cleared, updateNotificationWithProgress posts nothing for state updates
        // that arrive afterwards.
        lastMetadataTitle = null
        lastMetadataArtist = null
        lastMetadataAlbum = null
        

    }

    /**
     * Returns the same non-null root for every caller, so no browser connection is refused.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        return BrowserRoot(MEDIA_ROOT_ID, null)
    }

    /**
     * 最后设置的媒体元数据（用于去重检查）
     */
     private var lastMetadataTitle: String? = null
     /**
      * Artist and album hold "" when null was passed, and the duration holds 0 when it was null.
      */
     private var lastMetadataArtist: String? = null
     private var lastMetadataAlbum: String? = null
     private var lastMetadataDuration: Long = 0
     /**
      * Holds the last bitmap that was passed, so the next call can compare pixels with it.
      */
     private var lastArtwork: Bitmap? = null

    /**
     * The browse tree is always empty. The result is detached and then sent at once with an empty
     * list.
     */
    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // 先标记为异步
        result.detach()
        // 然后立即发送新结果
        result.sendResult(mutableListOf<MediaBrowserCompat.MediaItem>())
    }

    /**
     * Every start command posts MyNotificationManager's notification, if it returns one, under
     * MEDIA_SESSION_ID. On API 26 and above it also promotes the service to the foreground. The
     * intent is then dispatched to the session.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //启动前台服务
        val notification = MyNotificationManager.createNotification()
        if (notification != null) {
            MyNotificationManager.notificationManager?.notify(
                MEDIA_SESSION_ID,
                notification
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(MEDIA_SESSION_ID, notification)
            }
        }
        // For ACTION_MEDIA_BUTTON intents the key event reaches MediaSessionCallback. This is how
        // the notification's pending intents end up in onPlay, onPause, onStop and the skip
        // handlers.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * A media browser's bind goes to MediaBrowserServiceCompat; every other bind receives a new
     * MediaSessionBinder. Its methods call straight into this instance, so it is usable only by
     * clients in the same process.
     */
    override fun onBind(intent: Intent?): IBinder? {
        // Only binds with the browser service action get the framework binder.
        if (intent?.action == MediaBrowserServiceCompat.SERVICE_INTERFACE) return super.onBind(intent)
        // 返回我们的自定义Binder
        return MediaSessionBinder()
    }

    /**
     * 请求音频焦点
     */
    fun requestAudioFocus() {
        // The request result is ignored. On API 26 and above each call builds a new request that
        // replaces the stored one.
        audioManager?.let { manager ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0及以上版本
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()
                manager.requestAudioFocus(audioFocusRequest!!)
            } else {
                // Android 8.0以下版本
                manager.requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        }
    }

    /**
     * 媒体会话回调
     */
    inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        /**
         * Requests focus before publishing PLAYING and before telling the Dart side.
         */
        override fun onPlay() {

            requestAudioFocus()
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
            commandListener?.invoke("play", null)
        }

        override fun onPause() {
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
            commandListener?.invoke("pause", null)
        }

        /**
         * updatePlaybackState runs while the foreground flag is still true, so it re-posts the
         * notification through notify. stopForeground(true) then removes it, and resetting the
         * flag afterwards makes the next showNotification promote the service again.
         */
        override fun onStop() {
            abandonAudioFocus()
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
            // 停止前台服务并隐藏通知
            stopForeground(true)
            isForegroundServiceStarted = false
            commandListener?.invoke("stop", null)
        }
        
        /**
         * This handler, onRewind and onSkipToQueueItem do nothing. Their actions are also not part
         * of MEDIA_SESSION_ACTIONS.
         */
        override fun onFastForward() {
        }
        
        override fun onRewind() {
        }
        
        /**
         * When canSkipToNext is false the press is dropped without any state change.
         */
        override fun onSkipToNext() {
            if (canSkipToNext) {
                commandListener?.invoke("next", null)
            }
        }
        
        /**
         * Same rule as onSkipToNext, gated by canSkipToPrevious.
         */
        override fun onSkipToPrevious() {
            if (canSkipToPrevious) {
                commandListener?.invoke("previous", null)
            }
        }
        
        override fun onSkipToQueueItem(id: Long) {
        }
        
        /**
         * The state is kept and only the position changes. A seek to exactly -1 is treated as no
         * position, so PLAYING or PAUSED then keep the last known position.
         */
        override fun onSeekTo(pos: Long) {
            // 保持当前状态，只同步播放位置
            updatePlaybackState(currentState, pos)
            // The position goes to the Dart side exactly as received, including -1.
            commandListener?.invoke("seekTo", mapOf("position" to pos))
        }
    }

    /**
     * 测试方法：手动更新媒体元数据（用于调试）
     */
    fun testUpdateMediaMetadata() {
        // 设置为播放状态，并指定播放位置
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, 30000L)
        
        // 更新媒体元数据
        val testTitle = "测试音频标题 - 示例阅读"
        val testArtist = "测试主讲人"
        val testAlbum = "测试专辑"
        val testDuration = 3600000L // 60分钟
        // PLAYING at 30000 is published first. No title is stored yet, so no notification is
        // posted at that point. updateMetadata then posts one with the pause action and, because
        // currentDuration is now 3600000, a progress bar at 30000.
        updateMetadata(testTitle, testArtist, testAlbum, testDuration, null)
        
    }

    /**
     * 更新媒体元数据
     */
    fun updateMetadata(
        title: String,
        artist: String? = null,
        album: String? = null,
        duration: Long? = null,
        artworkBitmap: Bitmap? = null
    ) {
        // 实际值，可能为空字符串
        val actualArtist = artist ?: ""
        // Null becomes "", so a repeat call with a null artist or album matches the stored "" and
        // counts as unchanged.
        val actualAlbum = album ?: ""
        
        // 检查元数据是否真的改变了（用于判断是否需要更新）
        val metadataChanged = (lastMetadataTitle != title || 
                               lastMetadataArtist != actualArtist || 
                               lastMetadataAlbum != actualAlbum ||
                               (duration != null && duration > 0 && duration != lastMetadataDuration))
        
        // 检查封面是否真的改变了
        val artworkChanged = if (artworkBitmap != null) {
            // 新有封面
            lastArtwork?.let { lastBitmap ->
                !artworkBitmap.sameAs(lastBitmap)
            } ?: true  // 之前无封面，现在有了
        } else {
            // 新无封面
            lastArtwork != null  // 之前有封面，现在没了
        }
        
        // 如果元数据和封面都没变，才跳过更新
        if (!metadataChanged && !artworkChanged) {
            // A duration counts as a change only when it is positive and differs from the last
            // one, so a call without it keeps the known duration. Artwork is compared pixel by
            // pixel with sameAs, so a new Bitmap object with identical pixels also counts as
            // unchanged.
            return
        }

        
        // 创建媒体元数据
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            // 使用实际值，即使是空字符串
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, actualArtist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, actualAlbum)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, actualArtist)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration ?: 0L).apply {
                // 设置封面图片
                artworkBitmap?.let { bitmap ->
                    putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                }
            }
            .build()
        
        // The session metadata is set before the notification is rebuilt, so
        // updateNotificationWithProgress and this call show the same data.
        mediaSession?.setMetadata(metadata)

        // 更新进度信息
        duration?.let { 
            // A null or non-positive duration keeps the previous currentDuration and its progress
            // bar.
            if (it > 0) {
                currentDuration = it
            }
        }
        
        // 现在将更新通知
        // 创建MediaDescriptionCompat用于通知显示
        val mediaDescription = MediaDescriptionCompat.Builder()
            .setTitle(title)
            .setSubtitle(actualArtist)
            .setDescription(actualAlbum)
            .setIconBitmap(artworkBitmap)
            .build()
        // Posts the notification directly from the arguments, because updatePlaybackState does not
        // run on this path.
        showNotification(mediaDescription)
        
        // 更新最后设置的值
        lastMetadataTitle = title
        lastMetadataArtist = actualArtist
        lastMetadataAlbum = actualAlbum
        // A null duration is stored as 0, so a later call with any positive duration counts as a
        // change.
        lastMetadataDuration = duration ?: 0L
        lastArtwork = artworkBitmap
    }

    /**
     * 更新播放状态
     * @param state 播放状态 (playing, paused, stopped, etc.)
     * @param position 播放位置 (-1 表示不更新位置)
     */
    fun updatePlaybackState(state: Int, position: Long = -1) {
        // 缓存当前播放状态
        currentState = state
        
        // 处理播放位置
        var actualPosition = position
        // Only exactly -1 means "not given". For PLAYING and PAUSED the fallback is the last known
        // position, so a pause or updatePlaylistState keeps it. Other states keep -1, the
        // PlaybackStateCompat unknown-position value.
        if (actualPosition == -1L) {
            // 如果未指定位置，根据状态确定默认值
            actualPosition = when (state) {
                PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_PAUSED -> {
                    currentPosition  // 播放和暂停状态，保持上次的播放位置
                }
                else -> -1L  // 其他状态，不设置播放位置（保持未知状态）
            }
        }
        
        // 更新当前播放位置
        if (actualPosition != -1L) {
            // For example, after PLAYING at 30000, a pause without a position falls back to 30000
            // and keeps it. A STOPPED with -1 leaves currentPosition at 30000, so a later PLAYING
            // without a position resumes from 30000.
            currentPosition = actualPosition
        }
        
        // 强制更新： 无论状态是否变化，都更新PlaybackState
        val stateBuilder = PlaybackStateCompat.Builder()
            .setActions(MEDIA_SESSION_ACTIONS)
            .setState(
                state,
                actualPosition,
                1f
            )  // 播放速度统一为1
        
        // The new state is published before the notification refresh, which reads currentState and
        // currentPosition.
        val newPlaybackState = stateBuilder.build()
        mediaSession?.setPlaybackState(newPlaybackState)
        playbackState = newPlaybackState
        updateNotificationWithProgress()
        
    }
    
    /**
     * 更新播放列表状态（上一首/下一首按钮）
     * @param canSkipToPrevious 是否可以跳到上一首
     * @param canSkipToNext 是否可以跳到下一首
     */
    fun updatePlaylistState(canSkipToPrevious: Boolean, canSkipToNext: Boolean) {
        // These flags change only the notification icons and whether skips reach Dart. The action
        // mask republished below is fixed and always advertises both skip actions.
        this.canSkipToPrevious = canSkipToPrevious
        // Republishing with the default -1 keeps the position through the PLAYING and PAUSED
        // fallback and rebuilds the notification with the new icons.
        this.canSkipToNext = canSkipToNext
        
        
        // 更新系统控件的按钮状态
        updatePlaybackState(currentState)
    }
}
