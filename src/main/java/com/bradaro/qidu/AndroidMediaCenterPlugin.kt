/*
 * Bridges Flutter and a bound MediaSessionServer service. Calls on the "android_media_center"
 * channel are routed to handlers that push playback state and metadata into the server, and
 * commands raised by the server go back to Flutter as maps on the "android_media_events" event
 * channel through sendCommand. The server reference and isInitialized are set only when the
 * service connects. Until then every handler except initializeSession and dispose replies with a
 * failure map. Every reply, including a failure, is sent through result.success as a map with a
 * "success" key rather than as a channel error.
 */
package com.bradaro.qidu

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.session.PlaybackState
import android.os.IBinder
import android.util.Log
import com.bradaro.qidu.service.MediaSessionServer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Android 媒体中心插件
 * 
 * 直接使用 MediaSession，Android 侧更新 MediaSession 供系统识别
 */
class AndroidMediaCenterPlugin: FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
    
    /**
     * Assigned in onAttachedToEngine and read again in onDetachedFromEngine, so attach must come
     * first.
     */
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    
    /**
     * Application context used to bind and unbind the service; it stays null until the engine
     * attaches.
     */
    private var context: Context? = null
    
    // MediaSession 服务
    private var mediaSessionServer: MediaSessionServer? = null
    /**
     * Holds the connection from the latest initializeSession so that dispose, detach or a repeated
     * initialize can unbind it.
     */
    private var serviceConnection: ServiceConnection? = null
    
    // 状态管理
    private var isInitialized = false
    /**
     * Present only while Flutter listens on the event channel; while it is null, sendCommand drops
     * commands without error.
     */
    private var eventSink: EventChannel.EventSink? = null
    
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "android_media_center")
        channel.setMethodCallHandler(this)
        
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "android_media_events")
        eventChannel.setStreamHandler(this)
    }
    
    /**
     * Does the same teardown as dispose but sends no reply; clearing commandListener stops the
     * server from calling sendCommand after detach.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 解绑 MediaSessionServer
        serviceConnection?.let { connection ->
            context?.unbindService(connection)
        }
        serviceConnection = null
        mediaSessionServer?.commandListener = null
        mediaSessionServer = null
        isInitialized = false
        
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }
    
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initializeSession" -> {
                initializeSession(call, result)
            }
            "setMediaControls" -> {
                setMediaControls(call, result)
            }
            "setPlaybackState" -> {
                setPlaybackState(call, result)
            }
            "updateNowPlaying" -> {
                updateNowPlaying(call, result)
            }
            "testMediaMetadata" -> {
                testMediaMetadata(result)
            }
            "dispose" -> {
                dispose(result)
            }
            else -> result.notImplemented()
        }
    }
    
    /**
     * Only one sink is kept, so a new listener replaces the previous one.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }
    
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
    
    /**
     * The success reply is not sent on return but from onServiceConnected once the asynchronous
     * bind completes; only an exception thrown during setup replies immediately with a failure
     * map.
     */
    private fun initializeSession(call: MethodCall, result: Result) {
        try {
            val sessionId = call.argument<String>("sessionId")
            val appName = call.argument<String>("appName")
            // Each of these four flags defaults to true when the argument is missing or null.
            val backgroundPlayback = call.argument<Boolean>("backgroundPlayback") ?: true
            val lockScreenControl = call.argument<Boolean>("lockScreenControl") ?: true
            val notificationControl = call.argument<Boolean>("notificationControl") ?: true
            val bluetoothControl = call.argument<Boolean>("bluetoothControl") ?: true
            
            // 初始化 MediaSession 服务
            val context = this.context ?: throw Exception("Context not available")
            
            // 创建 ServiceConnection
            val previousConnection = serviceConnection
            serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    // The cast requires the service to return a MediaSessionBinder; this callback
                    // runs outside the surrounding try, so a cast failure is not turned into a
                    // failure reply.
                    val binder = service as MediaSessionServer.MediaSessionBinder
                    mediaSessionServer = binder.getServiceInstance()
                    // Wires the server's commands to sendCommand, which forwards them to Flutter
                    // through eventSink.
                    mediaSessionServer?.commandListener = ::sendCommand
                    isInitialized = true
                    result.success(mapOf("success" to true))
                }
                
                // Only the server reference and flag are cleared; serviceConnection is kept, so a
                // later dispose still unbinds it.
                override fun onServiceDisconnected(name: ComponentName?) {
                    mediaSessionServer = null
                    isInitialized = false
                }
            }
            
            // 绑定服务
            val intent = Intent(context, MediaSessionServer::class.java)
            // BIND_AUTO_CREATE starts the service if it is not running; the binding completes
            // asynchronously.
            context.bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
            // A repeated call unbinds the earlier connection after the new bind, so the service
            // stays alive between the two.
            previousConnection?.let { context.unbindService(it) }
            
        } catch (e: Exception) {
            Log.e("MediaCenter", "🔧 MediaSessionServer 初始化失败: ${e.message}", e)
            result.success(mapOf("success" to false, "error" to e.message))
        }
    }
    
    /**
     * A null parameters map becomes an empty one, so Flutter always gets a map;
     * sendCommand("play") emits {"commandType": "play", "parameters": {}}.
     */
    private fun sendCommand(commandType: String, parameters: Map<String, Any>? = null) {
        eventSink?.success(mapOf(
            "commandType" to commandType,
            "parameters" to (parameters ?: emptyMap<String, Any>())
        ))
    }
    
    private fun setMediaControls(call: MethodCall, result: Result) {
        try {
            // This guard is shared by all state-changing handlers: the binding must have connected
            // first.
            if (!isInitialized || mediaSessionServer == null) {
                result.success(mapOf("success" to false, "error" to "MediaSessionServer not initialized"))
                return
            }
            
            // A missing "controls" argument gives an empty list, hasPlayPause is false, and the
            // state becomes STATE_PAUSED.
            val configs = call.argument<List<Map<String, Any?>>>("controls") ?: emptyList()
            
            // 设置 MediaSession 的播放状态（根据控制配置）
            Log.d("MediaCenter", "🔧 设置媒体控制: ${configs.size} 个控制")
            
            // 根据控制配置设置状态（简化处理）
            val hasPlayPause = configs.any { 
                (it["type"] as? String) == "playPause" && (it["enabled"] as? Boolean ?: true)
            }
            
            // A playPause entry with no Boolean "enabled" value counts as enabled, so [{"type":
            // "playPause"}] gives STATE_PLAYING and [{"type": "playPause", "enabled": false}]
            // gives STATE_PAUSED.
            val state = if (hasPlayPause) {
                PlaybackState.STATE_PLAYING
            } else {
                PlaybackState.STATE_PAUSED
            }
            
            // Position is always reset to 0 here.
            mediaSessionServer?.updatePlaybackState(state, 0L)
            
            result.success(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e("MediaCenter", "🔧 设置媒体控制失败: ${e.message}", e)
            result.success(mapOf("success" to false, "error" to e.message))
        }
    }
    
    private fun setPlaybackState(call: MethodCall, result: Result) {
        try {
            if (!isInitialized || mediaSessionServer == null) {
                result.success(mapOf("success" to false, "error" to "MediaSessionServer not initialized"))
                return
            }
            
            val stateStr = call.argument<String>("state") ?: "paused"
            // Position is read as an Int; if the codec delivers a Long, the cast throws and the
            // catch replies with a failure map.
            val position = call.argument<Int>("position")?.toLong() ?: 0L
            val speed = call.argument<Double>("speed") ?: 1.0
            val bufferedPosition = call.argument<Int>("bufferedPosition") ?: 0
            val error = call.argument<String>("error")
            
            // 转换状态
            val state = when (stateStr) {
                "playing" -> PlaybackState.STATE_PLAYING
                "paused" -> PlaybackState.STATE_PAUSED
                "stopped" -> PlaybackState.STATE_STOPPED
                "buffering" -> PlaybackState.STATE_BUFFERING
                "error" -> PlaybackState.STATE_ERROR
                else -> PlaybackState.STATE_PAUSED
            }
            
            // The state strings above match case-sensitively; an unknown value such as "Playing"
            // falls back to STATE_PAUSED, which is also the default when "state" is missing.
            Log.d("MediaCenter", "🔧 设置播放状态: $stateStr, position: $position")
            
            // 更新 MediaSession 播放状态
            mediaSessionServer?.updatePlaybackState(state, position)
            
            result.success(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e("MediaCenter", "🔧 设置播放状态失败: ${e.message}", e)
            result.success(mapOf("success" to false, "error" to e.message))
        }
    }
    
    /**
     * Delegates to the server's test metadata update and reports success without checking its
     * outcome.
     */
    private fun testMediaMetadata(result: Result) {
        try {
            if (!isInitialized || mediaSessionServer == null) {
                result.success(mapOf("success" to false, "error" to "MediaSessionServer not initialized"))
                return
            }
            
            // 测试更新媒体元数据
            mediaSessionServer?.testUpdateMediaMetadata()
            
            result.success(mapOf("success" to true, "message" to "测试媒体元数据更新已执行"))
        } catch (e: Exception) {
            Log.e("MediaCenter", "🧪 测试媒体元数据更新失败: ${e.message}", e)
            result.success(mapOf("success" to false, "error" to e.message))
        }
    }
    
    /**
     * Always writes the metadata first and then forces STATE_PLAYING at the given position,
     * whatever state Flutter last set.
     */
    private fun updateNowPlaying(call: MethodCall, result: Result) {
        try {
            if (!isInitialized || mediaSessionServer == null) {
                result.success(mapOf("success" to false, "error" to "MediaSessionServer not initialized"))
                return
            }
            
            // 接收 Flutter 传来的播放信息
            val title = call.argument<String>("title") ?: ""
            val subtitle = call.argument<String>("subtitle")
            val album = call.argument<String>("album")
            // Stays null when absent, so the server receives no duration rather than zero.
            val duration = call.argument<Int>("duration")?.toLong()
            val position = call.argument<Int>("position")?.toLong() ?: 0L
            val playbackRate = call.argument<Double>("playbackRate") ?: 1.0
            val mediaType = call.argument<String>("mediaType")
            val artworkUrl = call.argument<String>("artworkUrl")
            // Artwork arrives as a list of numbers; each one keeps only its low 8 bits through
            // toInt().toByte(), so 255 becomes -1 and 256 becomes 0.
            val artworkData = call.argument<List<Number>>("artworkData")  // 封面图片数据
            
            Log.d("MediaCenter", "🔧 更新播放信息: title=$title, subtitle=$subtitle, album=$album")
            
            // 更新元数据（包括封面）
            var artworkBitmap: Bitmap? = null
            // BitmapFactory.decodeByteArray returns null for data it cannot decode, so bad artwork
            // leads to metadata without a bitmap instead of a failure.
            if (artworkData != null) {
                // 将封面数据转换为 Bitmap
                val artworkBytes = artworkData.map { it.toInt().toByte() }.toByteArray()
                artworkBitmap = BitmapFactory.decodeByteArray(
                    artworkBytes, 0, artworkBytes.size
                )
            }
            
            mediaSessionServer?.updateMetadata(title, subtitle, album, duration, artworkBitmap)
            
            // 更新播放状态
            val state = PlaybackState.STATE_PLAYING
            
            // 更新 MediaSession 播放状态
            mediaSessionServer?.updatePlaybackState(state, position)
            
            Log.d("MediaCenter", "🔧 播放信息更新完成: state=$state, position=$position")
            
            result.success(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e("MediaCenter", "🔧 更新播放信息失败: ${e.message}", e)
            result.success(mapOf("success" to false, "error" to e.message))
        }
    }
    
    /**
     * A second call finds serviceConnection null, skips the unbind and still replies with success.
     * If unbindService throws, the catch replies with a failure map and the fields below are left
     * unchanged.
     */
    private fun dispose(result: Result) {
        try {
            // 解绑 MediaSessionServer
            serviceConnection?.let { connection ->
                context?.unbindService(connection)
            }
            serviceConnection = null
            // The listener is cleared before the reference is dropped, so the server cannot push
            // events to Flutter after dispose.
            mediaSessionServer?.commandListener = null
            mediaSessionServer = null
            isInitialized = false
            result.success(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e("MediaCenter", "🔧 释放资源失败: ${e.message}", e)
            result.success(mapOf("success" to false, "error" to e.message))
        }
    }
}
