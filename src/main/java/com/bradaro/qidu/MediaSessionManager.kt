/*
 * Keeps one media-style notification in step with playback. The playback and metadata setters each
 * store their value and call updateNotification. That rebuilds the whole notification through
 * createNotification and reposts it under NOTIFICATION_ID, replacing the one already shown. Its
 * buttons are broadcast PendingIntents addressed by class to MediaSessionReceiver, using that
 * receiver's action constants. Construction creates the channel and posts a first notification
 * with default metadata. stopForeground removes it until the next setter reposts it.
 */
package com.bradaro.qidu

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

class MediaSessionManager(private val context: Context) {

    companion object {
        private const val MEDIA_SESSION_TAG = "qiducode_media_session"
        private const val NOTIFICATION_ID = 1002
        private const val CHANNEL_ID = "media_session_channel"
    }

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * This is reassigned on every createNotification call, and reading it before the first call
     * throws. Construction already makes one.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    
    /**
     * Picks the middle button's icon, label and action: true shows pause and sends ACTION_PAUSE,
     * false shows play and sends ACTION_PLAY.
     */
    private var isPlaying = false
    private var currentPosition = 0L
    private var currentDuration = 0L

    // 元数据状态
    private var currentTitle = "准备播放3"
    /**
     * Joined with the album as "artist - album" in the content text, under the title.
     */
    private var currentArtist = "未知艺术家"
    private var currentAlbum = "未知专辑"


    interface MediaSessionCallback {
        fun onPlay()
        fun onPause()
        fun onStop()
        fun onSkipToNext()
        fun onSkipToPrevious()
        fun onSeekTo(position: Long)
    }

    private var callback: MediaSessionCallback? = null

    /**
     * The channel is created first, because the first updatePlaybackState call in
     * initializeMediaSession already posts a notification on it.
     */
    init {
        createNotificationChannel()
        initializeMediaSession()
    }

    /**
     * Channels exist only from API 26, so older versions skip this and the builder's channel ID
     * has no effect there. Low importance, with sound, lights, vibration and badge off, keeps a
     * notification that is reposted often from being noisy.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "媒体播放控制",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "用于媒体播放控制的通知栏"
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                setSound(null, null)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The state value is only logged, so this just posts the first notification: isPlaying is
     * false, so a play button shows with the default title.
     */
    private fun initializeMediaSession() {
        updatePlaybackState(0)
    }


    private fun updateNotification() {
        val notification = createNotification()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }


    fun createNotification(): android.app.Notification {
        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
            .setShowActionsInCompactView(0, 1, 2) // 显示上一首、播放/暂停、下一首按钮

        // 创建控制按钮的PendingIntent - 确保广播和接收器匹配
        val playPauseIntent = Intent(context, MediaSessionReceiver::class.java).apply {
            // Tapping toggles: while playing the button sends PAUSE, otherwise PLAY. Both variants
            // use request code 0, but their actions differ, so they are separate PendingIntents
            // and neither overwrites the other.
            action = if (isPlaying) MediaSessionReceiver.ACTION_PAUSE else MediaSessionReceiver.ACTION_PLAY
        }
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
        // FLAG_IMMUTABLE supplies the mutability flag that recent Android versions require.
        val playPausePendingIntent = PendingIntent.getBroadcast(
            context, 0, playPauseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 确保 Action 与 MediaSessionReceiver 中的常量匹配
        val stopIntent = Intent(context, MediaSessionReceiver::class.java).apply {
            action = MediaSessionReceiver.ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getBroadcast(
            context, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val nextIntent = Intent(context, MediaSessionReceiver::class.java).apply {
            action = MediaSessionReceiver.ACTION_NEXT
        }
        val nextPendingIntent = PendingIntent.getBroadcast(
            context, 2, nextIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val prevIntent = Intent(context, MediaSessionReceiver::class.java).apply {
            action = MediaSessionReceiver.ACTION_PREVIOUS
        }
        val prevPendingIntent = PendingIntent.getBroadcast(
            context, 3, prevIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Actions are indexed in the order they are added: previous 0, play/pause 1, next 2, stop
        // 3. That is why setShowActionsInCompactView(0, 1, 2) shows the first three when collapsed
        // and stop only when expanded.
        notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(currentTitle)
            .setContentText("$currentArtist - $currentAlbum")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setStyle(mediaStyle)
            .addAction(
                android.R.drawable.ic_media_previous,
                "上一首",
                prevPendingIntent
            )
            .addAction(
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (isPlaying) "暂停" else "播放",
                playPausePendingIntent
            )
            .addAction(
                android.R.drawable.ic_media_next,
                "下一首",
                nextPendingIntent
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "停止",
                stopPendingIntent
            )

        return notificationBuilder.build()
    }

    fun setPlaying(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        updateNotification()
    }

    /**
     * Replaces all three text fields at once and reposts. An empty string shows an empty field; it
     * does not keep the old value.
     */
    fun updateMetadata(title: String, artist: String, album: String, duration: Long) {
        android.util.Log.d("MediaSessionManager", "更新元数据: title=$title, artist=$artist, album=$album, duration=$duration")

        // 更新元数据
        this.currentTitle = title
        this.currentArtist = artist
        this.currentAlbum = album
        this.currentDuration = duration

        // 更新通知
        updateNotification()
    }
    /**
     * The state argument is only logged. The reposted notification is built from the fields as
     * they stand, so the button appearance changes through setPlaying.
     */
    fun updatePlaybackState(state: Int) {
        // 更新播放状态到通知
        android.util.Log.d("MediaSessionManager", "更新播放状态: $state")
        updateNotification()
    }

    fun updatePosition(position: Long) {
        this.currentPosition = position
        updateNotification()
    }

    fun release() {
    }



    fun setCallback(callback: MediaSessionCallback) {
        this.callback = callback
    }

    /**
     * Builds a notification, which refreshes notificationBuilder, but posts nothing. The visible
     * notification comes from updateNotification.
     */
    fun startForeground() {
        createNotification()
    }

    /**
     * Cancels the posted notification by its ID. Any later setPlaying, updateMetadata,
     * updatePlaybackState or updatePosition call posts it again.
     */
    fun stopForeground() {
        notificationManager.cancel(NOTIFICATION_ID)
    }
}
