/*
 * Builds a custom RemoteViews media notification and routes its button taps. setNotificationView
 * gets a notification from createNotification, wires its buttons through setNotificationListener,
 * fills in the texts and icons, and returns it without posting. Taps send implicit broadcasts with
 * the NOTIFICATION_ACTION_* strings. NotificationReceiver, once registered by
 * monitorNotificationAction, turns each into a second broadcast with a
 * com.bradaro.qidu.MEDIA_ACTION_* action and carries the seek DIFFERENCE across. init(context)
 * must run before the methods that need a context; while it is null they return null or do
 * nothing.
 */
package com.bradaro.qidu

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.RemoteViews
import androidx.annotation.RequiresApi

object MyNotificationManager {
    
    // 上下文
    var context: Context? = null
    
    /**
     * Read only after createNotification has checked that context is set. CLEAR_TOP brings an
     * existing MainActivity forward and closes activities above it instead of stacking a new copy.
     */
    val mMainIntent: Intent by lazy {
        Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
    }

    /**
     * 消息管理器
     */
    val notificationManager: NotificationManager? by lazy {
        // Evaluated once, on first access. If context is still null then, the safe cast yields
        // null and that null is cached for good, so every later notificationManager?. call is
        // skipped.
        context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    }


    // 媒体播放器通知会话
    const val NOTIFICATION_SESSION_ID = 12323

    /**
     * 通知播放
     */
    const val NOTIFICATION_ACTION_PLAY = "qidu_audio_notification_play"
    /**
     * 通知上一首
     */
    const val NOTIFICATION_ACTION_PREVIOUS = "qidu_audio_notification_previous"
    /**
     * 通知下一首
     */
    const val NOTIFICATION_ACTION_NEXT = "qidu_audio_notification_next"
    /**
     * 根据增量调整进度
     */
    const val NOTIFICATION_ACTION_SEEK_RELATIVE = "qidu_audio_notification_seek_relative"
    /**
     * 通知详情界面
     */
    const val NOTIFICATION_ACTION_DETAILS = "qidu_audio_notification_details"
    /**
     * 通知取消
     */
    const val NOTIFICATION_ACTION_CANCEL = "qidu_audio_notification_cancel"


    /**
     * 信息接收器
     */
    private var mNotificationReceiver: NotificationReceiver? = null

    /**
     * Ignores a null intent and any action it does not handle. Exceptions from a handler are
     * printed, not rethrown, so one bad broadcast cannot crash the app.
     */
    class NotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { safeIntent ->
                try {
                    // Only the four actions added to the filter in monitorNotificationAction can
                    // arrive here. Each is relayed as a new implicit broadcast with no package
                    // set, so any receiver registered for the MEDIA_ACTION_* strings gets it.
                    when (safeIntent.action) {
                        NOTIFICATION_ACTION_PLAY -> handlePlayAction(context)

                        NOTIFICATION_ACTION_PREVIOUS -> handlePreviousAction(context)

                        NOTIFICATION_ACTION_NEXT -> handleNextAction(context)

                        NOTIFICATION_ACTION_SEEK_RELATIVE ->
                            handleSeekRelativeAction(context, safeIntent)
                            
                        else -> {
                            // 未知动作，忽略
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        private fun handlePlayAction(context: Context?) {
            // 通过广播发送播放/暂停命令
            context?.let {
                try {
                    val playIntent = Intent("com.bradaro.qidu.MEDIA_ACTION_PLAY")
                    it.sendBroadcast(playIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        private fun handlePreviousAction(context: Context?) {
            // 通过广播发送上一首命令
            context?.let {
                try {
                    val previousIntent = Intent("com.bradaro.qidu.MEDIA_ACTION_PREVIOUS")
                    it.sendBroadcast(previousIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        private fun handleNextAction(context: Context?) {
            // 通过广播发送下一首命令
            context?.let {
                try {
                    val nextIntent = Intent("com.bradaro.qidu.MEDIA_ACTION_NEXT")
                    it.sendBroadcast(nextIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        private fun handleSeekRelativeAction(context: Context?, intent: Intent) {
            try {
                // A missing extra reads as 0L, so the relayed seek then carries a difference of 0.
                val difference = intent.getLongExtra("DIFFERENCE", 0L)
                // 通过广播发送进度调整命令
                val relativeIntent = Intent("com.bradaro.qidu.MEDIA_ACTION_SEEK_RELATIVE")
                relativeIntent.putExtra("DIFFERENCE", difference)
                context?.sendBroadcast(relativeIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 创建通知
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotification(): Notification? {
        // Returns null while context is unset. If anything in the full build throws, the catch
        // returns a bare notification with only an icon, text and channel. That has no custom
        // content view, so setNotificationView returns it without wiring or filling it.
        return try {
            val ctx = context ?: return null
            
            // 创建通知视图
            val remoteViews = RemoteViews(ctx.packageName, R.layout.notification_media_player)
            
            // 构建通知
            val builder = Notification.Builder(ctx)
                .setOngoing(true) // 通知是否是正在进行的
                .setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.mipmap.icon_logo_welcome))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("媒体播放")
                .setCustomContentView(remoteViews)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, mMainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            
            // 判断Android版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 当 Android 版本>=8 时，由于系统限制，需配置此属性
                builder.setChannelId("channelcar")
                
                // The channel is created on every call. Creating an existing channel ID again does
                // not reset the user's settings for it, so repeating this is harmless for those.
                val notificationChannel = NotificationChannel(
                    "channelcar",
                    "channelcar",
                    NotificationManager.IMPORTANCE_LOW
                )
                
                notificationChannel.description = "fandengreadercar"
                notificationChannel.setBypassDnd(true)
                notificationChannel.setSound(null, null)
                notificationChannel.enableVibration(false)
                notificationChannel.enableLights(false)
                
                notificationManager?.createNotificationChannel(notificationChannel)
            }
            
            // 创建并返回通知
            builder.build()

        } catch (e: Exception) {
            // 如果发生异常，创建一个简单的通知
            val ctx = context ?: return null
            // This fallback sets the same channel ID but does not create the channel itself. It
            // relies on the try block having reached channel creation in this call or an earlier
            // one.
            val builder = Notification.Builder(ctx)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("媒体播放")
                
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("channelcar")
            }
            builder.build()
        }
    }
    
    /**
     * 设置通知监听
     */
    private fun setNotificationListener(notification: Notification) {
        try {
            // Calls on contentView add to the RemoteViews the notification carries, so wiring
            // after build() still takes effect once posted. When contentView is null, every ?.
            // call is skipped and no button is wired.
            val ctx = context ?: return

            // 播放/暂停
            notification.contentView?.setOnClickPendingIntent(
                R.id.notification_play,
                PendingIntent.getBroadcast(
                    ctx,
                    1,
                    Intent(NOTIFICATION_ACTION_PLAY),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // 上一首
            notification.contentView?.setOnClickPendingIntent(
                R.id.notification_pro,
                PendingIntent.getBroadcast(
                    ctx,
                    2,
                    Intent(NOTIFICATION_ACTION_PREVIOUS),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // 下一首
            notification.contentView?.setOnClickPendingIntent(
                R.id.notification_next,
                PendingIntent.getBroadcast(
                    ctx,
                    3,
                    Intent(NOTIFICATION_ACTION_NEXT),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // 当前媒体快进
            val forwardIntent = Intent(NOTIFICATION_ACTION_SEEK_RELATIVE).apply {
                putExtra("DIFFERENCE", 30000L)
            }
            notification.contentView?.setOnClickPendingIntent(
                R.id.notification_forward_30,
                PendingIntent.getBroadcast(
                    ctx,
                    4,
                    forwardIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            //当前媒体快退
            val rewindIntent = Intent(NOTIFICATION_ACTION_SEEK_RELATIVE).apply {
                // Both seek buttons use the same action, and Intent matching ignores extras. Their
                // separate request codes 4 and 5 are what keep them as two PendingIntents. With
                // one shared code, FLAG_UPDATE_CURRENT would overwrite the 30000 extra with
                // -15000, and both buttons would send -15000.
                putExtra("DIFFERENCE", -15000L)
            }
            notification.contentView?.setOnClickPendingIntent(
                R.id.notification_back_15,
                PendingIntent.getBroadcast(
                    ctx,
                    5,
                    rewindIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // 主页
            notification.contentView?.setOnClickPendingIntent(
                R.id.notification_layout,
                PendingIntent.getActivity(
                    ctx,
                    6,
                    mMainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 设置通知视图
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun setNotificationView(title: String = "媒体播放", author: String = "未知作者", isPlaying: Boolean = false): Notification? {
        return try {
            context ?: return null
            // If the notification has no contentView, as with the fallback from
            // createNotification, it is returned with the listeners attempted but no text or icons
            // set.
            val notification = createNotification() ?: return null

            // 设置监听器
            setNotificationListener(notification)

            // 获取RemoteViews引用
            val contentView = notification.contentView ?: return notification
            
            // 更新UI
            contentView.setTextViewText(R.id.notification_media_name, title)
            contentView.setTextViewText(R.id.notification_media_author, author)
            contentView.setImageViewResource(R.id.notification_media_cover, R.mipmap.ic_launcher)

            contentView.setImageViewResource(R.id.notification_pro, R.mipmap.icon_notification_previous)
            contentView.setImageViewResource(R.id.notification_next, R.mipmap.icon_notification_next)

            if (isPlaying) {
                contentView.setImageViewResource(R.id.notification_play, R.mipmap.icon_notification_play)
            } else {
                contentView.setImageViewResource(R.id.notification_play, R.mipmap.icon_notification_pause)
            }

            notification
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 监听通知按钮操作
     */
    fun monitorNotificationAction() {
        try {
            val ctx = context ?: return
            // The null check stops repeated calls from registering a second receiver.
            // unregisterNotificationReceiver clears the field so this can register again.
            if (mNotificationReceiver == null) {
                mNotificationReceiver = NotificationReceiver()
                
                // 创建IntentFilter并添加Action
                val intentFilter = IntentFilter().apply {
                    addAction(NOTIFICATION_ACTION_PLAY)
                    addAction(NOTIFICATION_ACTION_PREVIOUS)
                    addAction(NOTIFICATION_ACTION_NEXT)
                    addAction(NOTIFICATION_ACTION_SEEK_RELATIVE)
                }
                // A context-registered receiver still gets the implicit broadcasts the
                // notification's PendingIntents send. Until this runs, taps on the buttons reach
                // no handler.
                ctx.registerReceiver(mNotificationReceiver, intentFilter)
            }
        } catch (e: Exception) {
            // Only registerReceiver throws here, so the receiver it refused is not kept.
            mNotificationReceiver = null
            e.printStackTrace()
        }
    }

    /**
     * 注销广播接收器
     */
    fun unregisterNotificationReceiver() {
        try {
            val ctx = context ?: return

            // If unregisterReceiver throws, for example because the receiver is no longer
            // registered, the catch skips clearing the field. monitorNotificationAction will then
            // not register a new one.
            mNotificationReceiver?.let { receiver ->
                ctx.unregisterReceiver(receiver)
                mNotificationReceiver = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 初始化
     */
    fun init(context: Context) {
        // The context is kept for the life of this singleton. mMainIntent and notificationManager
        // capture it only on first access, so a later init with another context does not change
        // them.
        this.context = context
    }
}
