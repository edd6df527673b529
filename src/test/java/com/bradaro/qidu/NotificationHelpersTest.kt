/*
 * Tests two notification helpers without launching the app. MyNotificationManager builds a
 * custom-layout notification whose five buttons come out as MEDIA_ACTION_ broadcasts, carrying a
 * DIFFERENCE in ms. This happens only between monitorNotificationAction and
 * unregisterNotificationReceiver. MediaSessionManager posts a plain notification under id 1002,
 * whose actions are explicit broadcasts to MediaSessionReceiver.
 */
package com.bradaro.qidu

import android.app.NotificationManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reduces recorded broadcasts to the action suffix plus DIFFERENCE, with 0 when the extra is
     * missing. For example, the back button gives SEEK_RELATIVE -15000.
     */
    private fun mediaActions() = shadowOf(app).broadcastIntents
        .filter { it.action!!.startsWith("com.bradaro.qidu.MEDIA_ACTION_") }
        .map { it.action!!.removePrefix("com.bradaro.qidu.MEDIA_ACTION_") + " " + it.getLongExtra("DIFFERENCE", 0L) }

    @Test
    fun notificationViewButtonsComeOutAsMediaActions() {
        MyNotificationManager.init(app)
        val notification = MyNotificationManager.setNotificationView("title", "author", isPlaying = true)!!
        assertEquals(R.layout.notification_media_player, notification.contentView.layoutId)
        // Inflates the RemoteViews into real views, so the test can read the texts and click the
        // buttons.
        val view = notification.contentView.apply(app, FrameLayout(app))!!
        assertEquals("title", view.findViewById<TextView>(R.id.notification_media_name)!!.text.toString())
        assertEquals("author", view.findViewById<TextView>(R.id.notification_media_author)!!.text.toString())
        val play = view.findViewById<ImageView>(R.id.notification_play)!!
        assertEquals(R.mipmap.icon_notification_play, shadowOf(play.drawable).createdFromResId)

        MyNotificationManager.monitorNotificationAction()
        val buttons = listOf(R.id.notification_back_15, R.id.notification_play, R.id.notification_pro,
            R.id.notification_next, R.id.notification_forward_30)
        // Clicked in this order: back 15 s, play, previous, next, forward 30 s. Only the two seeks
        // carry a non-zero DIFFERENCE.
        for (id in buttons) view.findViewById<View>(id)!!.performClick()
        MediaApp.idle()
        assertEquals(listOf("SEEK_RELATIVE -15000", "PLAY 0", "PREVIOUS 0", "NEXT 0", "SEEK_RELATIVE 30000"), mediaActions())

        MyNotificationManager.unregisterNotificationReceiver()
        // Clearing the recorded broadcasts first means anything seen afterwards comes from clicks
        // made after unregistering.
        shadowOf(app).clearBroadcastIntents()
        for (id in buttons) view.findViewById<View>(id)!!.performClick()
        MediaApp.idle()
        assertEquals(emptyList<String>(), mediaActions())
    }

    @Test
    fun simpleNotificationFollowsTheTrackAndPlayState() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val manager = MediaSessionManager(app)
        manager.updateMetadata("Title", "Artist", "Album", 60_000L)
        // The text joins artist and album with a dash. With no play state set, the second action
        // reads 播放 and a fourth, 停止, follows.
        var notification = notifications.getNotification(1002)
        assertEquals("Title", notification.extras.getString("android.title"))
        assertEquals("Artist - Album", notification.extras.getString("android.text"))
        assertEquals(listOf("上一首", "播放", "下一首", "停止"), notification.actions.map { it.title })

        manager.setPlaying(true)
        manager.updatePosition(5_000L)
        notification = notifications.getNotification(1002)
        assertEquals("暂停", notification.actions[1].title)
        // The pause action's intent names MediaSessionReceiver explicitly. Delivering it by hand
        // shows it is logged under that receiver's tag.
        val pause = shadowOf(notification.actions[1].actionIntent).savedIntent
        assertEquals(MediaSessionReceiver.ACTION_PAUSE, pause.action)
        assertEquals(MediaSessionReceiver::class.java.name, pause.component!!.className)
        MediaSessionReceiver().onReceive(app, pause)
        assertEquals("收到广播: ${MediaSessionReceiver.ACTION_PAUSE}", ShadowLog.getLogsForTag("MediaSessionReceiver").last().msg)

        manager.stopForeground()
        // stopForeground also removes notification 1002.
        assertNull(notifications.getNotification(1002))
    }
}
