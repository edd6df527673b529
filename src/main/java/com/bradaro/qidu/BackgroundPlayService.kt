/*
 * Keeps a media session, held by a bound MediaSessionServer, in step with playback details that
 * arrive through start intents or direct calls, and forwards transport actions to that server's
 * command listener. Each update is first stored in fields and then pushed as text metadata and
 * play state. Cover art follows in a second metadata push once its bitmap is loaded. Artwork comes
 * from a size-bounded memory cache or from one download at a time on a dedicated thread. The URL
 * field acts as a token, so a newer request cancels an older one and its late result is discarded.
 */
package com.bradaro.qidu

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.util.LruCache

import com.bradaro.qidu.service.MediaSessionServer

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class BackgroundPlayService : Service() {
    
    /**
     * Set true only in onServiceConnected and false on disconnect; every push checks it together
     * with mediaSessionServer and returns early when either is missing.
     */
    private var isMediaSessionConnected = false
    private var isPlaying = false
    private var currentTitle: String = ""
    private var currentArtist: String = ""
    private var currentAlbum: String = ""
    /**
     * Null means no artwork load is attempted; an empty string reaches loadArtworkAsync, which
     * answers null at once.
     */
    private var currentCoverUrl: String? = null
    private var currentPosition: Long = 0L
    /**
     * Zero or negative is sent to the server as a null duration.
     */
    private var currentDuration: Long = 0L
    
    private val artworkCache: LruCache<String, Bitmap> by lazy {
        // Cache capacity and sizeOf are both in kilobytes. Example: a 256 MB heap gives 262144 / 8
        // = 32768 KB, and a 500x500 ARGB_8888 cover is 1,000,000 bytes, or 976 KB, so about 33
        // covers fit before the least recently used ones are evicted.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8 // 使用可用内存的1/8作为缓存
        object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                return bitmap.byteCount / 1024
            }
        }
    }
    
    /**
     * A single looper thread runs posted downloads one after another in posting order; the thread
     * starts when the handler is first used.
     */
    private val backgroundHandler: Handler by lazy {
        val thread = HandlerThread("ArtworkDownloader")
        thread.start()
        Handler(thread.looper)
    }
    
    /**
     * Download results are posted here so the cache, the token fields and the callbacks run on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // 跟踪当前正在下载的 URL，用于避免重复下载和取消不需要的下载
    @Volatile
    private var currentDownloadingUrl: String? = null
    /**
     * Kept so another thread can call disconnect on it, making a blocking connect or read throw.
     * Both fields are volatile so writes from the main thread are seen by the download thread.
     */
    @Volatile
    private var currentDownloadingConnection: HttpURLConnection? = null
    
    companion object {
        /**
         * Compared against the intent action in onStartCommand; the update action is matched by a
         * separate string literal there.
         */
        private const val ACTION_PLAY = "com.bradaro.qidu.PLAY"
        private const val ACTION_PAUSE = "com.bradaro.qidu.PAUSE"
        private const val ACTION_STOP = "com.bradaro.qidu.STOP"
        private const val ACTION_PREVIOUS = "com.bradaro.qidu.PREVIOUS"
        private const val ACTION_NEXT = "com.bradaro.qidu.NEXT"
        
        /**
         * The intent carries no action, so it falls through to the default branch of
         * onStartCommand, which re-pushes metadata.
         */
        fun startService(context: Context) {
            val intent = Intent(context, BackgroundPlayService::class.java)
            context.startService(intent)
        }
        
        fun stopService(context: Context) {
            val intent = Intent(context, BackgroundPlayService::class.java)
            context.stopService(intent)
        }
    }
    
    /**
     * Fields are copied to locals first because the download thread may clear them between the
     * null check and the disconnect. Clearing the URL is what makes downloadArtwork's checks fail
     * and makes the posted result be ignored.
     */
    private fun cancelCurrentDownload() {
        val connection = currentDownloadingConnection
        val url = currentDownloadingUrl
        
        if (connection != null) {
            try {
                android.util.Log.d("BackgroundPlayService", "取消下载连接: $url")
                connection.disconnect()
            } catch (e: Exception) {
                android.util.Log.w("BackgroundPlayService", "取消下载连接失败: ${e.message}")
            }
        }
        
        currentDownloadingUrl = null
        currentDownloadingConnection = null
    }
    
    /**
     * Cancelling first clears the token, so a result still on its way is not cached after the
     * eviction.
     */
    private fun clearArtworkCache() {
        cancelCurrentDownload()
        artworkCache.evictAll()
    }
    
    private var mediaSessionServer: MediaSessionServer? = null
    private var serviceConnection: ServiceConnection? = null
    
    private fun connectToMediaSessionServer() {
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // The cast assumes the binder comes from MediaSessionServer; any other binder
                // would throw here.
                val binderImpl = binder as MediaSessionServer.MediaSessionBinder
                mediaSessionServer = binderImpl.getServiceInstance()
                isMediaSessionConnected = true
                // Metadata and play state set before the bind completed were only stored in
                // fields, so they are pushed once the server is reachable.
                updateMediaSessionMetadata()
                updateMediaSessionPlaybackState()
            }
            
            // The stored fields are kept, so a later reconnect can push them again through
            // onServiceConnected.
            override fun onServiceDisconnected(name: ComponentName?) {
                mediaSessionServer = null
                isMediaSessionConnected = false
            }
        }
        
        val intent = Intent(this, MediaSessionServer::class.java)
        // Binding completes asynchronously; until the callback fires, updates are only stored in
        // fields.
        bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
    }
    
    /**
     * The null guard means unbindService is called at most once per binding.
     */
    private fun disconnectFromMediaSessionServer() {
        if (serviceConnection != null) {
            unbindService(serviceConnection!!)
            serviceConnection = null
        }
        mediaSessionServer = null
        isMediaSessionConnected = false
    }
    
    /**
     * Runs on the download thread and returns null for an empty URL, a cancelled request, a
     * non-200 response or any exception. The token is checked before opening, before connecting
     * and after the response code, so a cancellation made during any of these steps stops the
     * download before the body is read.
     */
    private fun downloadArtwork(coverUrl: String): Bitmap? {
        if (coverUrl.isEmpty()) return null
        
        // 检查 URL 是否已被取消
        if (currentDownloadingUrl != coverUrl) {
            android.util.Log.d("BackgroundPlayService", "下载请求已被取消，跳过: $coverUrl")
            return null
        }
        
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        return try {
            val url = URL(coverUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                // Ten-second limits cap how long a stalled request can hold the single download
                // thread and delay the downloads queued behind it.
                connectTimeout = 10000
                readTimeout = 10000
                doInput = true
            }
            
            // 保存连接以便取消
            currentDownloadingConnection = connection
            
            // 再次检查是否已被取消
            if (currentDownloadingUrl != coverUrl) {
                android.util.Log.d("BackgroundPlayService", "下载请求已被取消（连接前），跳过: $coverUrl")
                connection.disconnect()
                currentDownloadingConnection = null
                return null
            }
            
            connection.connect()
            
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                android.util.Log.w("BackgroundPlayService", "封面图片下载失败，响应码: $responseCode")
                connection.disconnect()
                currentDownloadingConnection = null
                return null
            }
            
            // 再次检查是否已被取消
            if (currentDownloadingUrl != coverUrl) {
                android.util.Log.d("BackgroundPlayService", "下载请求已被取消（连接后），跳过: $coverUrl")
                connection.disconnect()
                currentDownloadingConnection = null
                return null
            }
            
            inputStream = connection.inputStream
            // decodeStream yields null when the body is not a decodable image, which the caller
            // treats like a failed download.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            inputStream = null
            connection.disconnect()
            currentDownloadingConnection = null
            bitmap
        } catch (e: Exception) {
            // 检查是否是因为取消导致的异常
            if (currentDownloadingUrl != coverUrl) {
                android.util.Log.d("BackgroundPlayService", "下载被取消: $coverUrl")
            } else {
                android.util.Log.w("BackgroundPlayService", "封面图片下载失败: ${e.message}")
            }
            inputStream?.close()
            connection?.disconnect()
            currentDownloadingConnection = null
            null
        }
    }
    
    /**
     * Works in this order: empty URL, cache hit, same URL already in flight, cancel a different
     * in-flight URL, then set the token and post the download. Example: while A downloads, a
     * request for B sets the token to B; when A's result reaches the main thread the token no
     * longer matches, so A's callback gets null and A is not cached.
     */
    private fun loadArtworkAsync(coverUrl: String, callback: (Bitmap?) -> Unit) {
        if (coverUrl.isEmpty()) {
            callback(null)
            return
        }
        
        // 先检查缓存
        val cachedBitmap = artworkCache.get(coverUrl)
        if (cachedBitmap != null) {
            android.util.Log.d("BackgroundPlayService", "从缓存获取封面图片: $coverUrl")
            callback(cachedBitmap)
            return
        }
        
        // 检查是否已经在下载同一个URL
        if (currentDownloadingUrl == coverUrl) {
            android.util.Log.d("BackgroundPlayService", "封面图片正在下载中（相同 URL），跳过: $coverUrl")
            // The callback is not invoked here; the caller relies on the earlier request for this
            // URL to deliver the bitmap.
            return
        }
        
        // 如果正在下载其他 URL，取消之前的下载
        if (currentDownloadingUrl != null && currentDownloadingUrl != coverUrl) {
            android.util.Log.d("BackgroundPlayService", "检测到新的下载请求，取消之前的下载: $currentDownloadingUrl -> $coverUrl")
            cancelCurrentDownload()
        }
        
        // 开始新的下载
        currentDownloadingUrl = coverUrl
        
        // 在后台线程下载
        backgroundHandler.post {
            try {
                // 再次检查是否已被取消
                if (currentDownloadingUrl != coverUrl) {
                    android.util.Log.d("BackgroundPlayService", "下载请求已被取消: $coverUrl")
                    mainHandler.post {
                        callback(null)
                    }
                    return@post
                }
                
                android.util.Log.d("BackgroundPlayService", "开始下载封面图片: $coverUrl")
                val bitmap = downloadArtwork(coverUrl)
                
                // 在主线程回调
                mainHandler.post {
                    // 检查是否已被取消
                    if (currentDownloadingUrl == coverUrl) {
                        currentDownloadingUrl = null
                        currentDownloadingConnection = null
                        
                        if (bitmap != null) {
                            // 缓存图片
                            artworkCache.put(coverUrl, bitmap)
                            android.util.Log.d("BackgroundPlayService", "封面图片下载成功并已缓存: $coverUrl")
                            callback(bitmap)
                        } else {
                            android.util.Log.w("BackgroundPlayService", "封面图片下载失败: $coverUrl")
                            callback(null)
                        }
                    } else {
                        // 下载已被取消，忽略结果
                        android.util.Log.d("BackgroundPlayService", "下载完成但已被新的下载请求替换，忽略结果: $coverUrl")
                        // A superseded request still gets a callback, with null, so the caller
                        // always hears back once a download was posted.
                        callback(null)
                    }
                }
            } catch (e: Exception) {
                // 检查是否是因为取消导致的异常
                if (currentDownloadingUrl != coverUrl) {
                    android.util.Log.d("BackgroundPlayService", "下载被取消: $coverUrl")
                } else {
                    currentDownloadingUrl = null
                    currentDownloadingConnection = null
                    android.util.Log.e("BackgroundPlayService", "封面图片下载异常: ${e.message}", e)
                }
                mainHandler.post {
                    callback(null)
                }
            }
        }
    }
    
    private fun startForegroundService() {
        if (isMediaSessionConnected && mediaSessionServer != null) {
            // 更新 MediaSession 元数据
            updateMediaSessionMetadata()
        } else {
            android.util.Log.w("BackgroundPlayService", "MediaSessionServer 未连接，等待连接...")
        }
    }
    
    /**
     * Metadata goes out in two steps: text at once with no artwork, then the same text with the
     * bitmap once loaded. The callback reads the fields when it runs, not when the load was
     * requested, and skips the push if the bitmap is null or the server has gone away.
     */
    private fun updateMediaSessionMetadata() {
        if (!isMediaSessionConnected || mediaSessionServer == null) {
            android.util.Log.w("BackgroundPlayService", "MediaSessionServer 未连接，无法更新媒体元数据")
            return
        }
        
        // 先更新文字信息
        mediaSessionServer?.updateMetadata(
            title = currentTitle,
            artist = currentArtist,
            album = currentAlbum,
            duration = if (currentDuration > 0) currentDuration else null,
            artworkBitmap = null
        )
        
        // 如果有新的封面 URL，异步加载 Bitmap
        if (currentCoverUrl != null) {
            loadArtworkAsync(currentCoverUrl!!) { bitmap ->
                if (bitmap != null && isMediaSessionConnected && mediaSessionServer != null) {
                    mediaSessionServer?.updateMetadata(
                        title = currentTitle,
                        artist = currentArtist,
                        album = currentAlbum,
                        duration = if (currentDuration > 0) currentDuration else null,
                        artworkBitmap = bitmap
                    )
                }
            }
        }
    }
    
    private fun updateMediaSessionPlaybackState() {
        if (!isMediaSessionConnected || mediaSessionServer == null) {
            android.util.Log.w("BackgroundPlayService", "MediaSessionServer 未连接，无法更新播放状态")
            return
        }
        
        // Only playing and paused are reported; stopping the service does not send a stopped
        // state.
        val state = if (isPlaying) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            PlaybackStateCompat.STATE_PAUSED
        }
        
        // 确保 position 始终是有效的
        val position = if (currentPosition > 0) currentPosition else 0L
        
        mediaSessionServer?.updatePlaybackState(
            state = state,
            position = position
        )
        android.util.Log.d("BackgroundPlayService", "MediaSession 播放状态已更新: $state, position=$position")
    }
    
    override fun onCreate() {
        super.onCreate()
        // Binding starts here so the server is usually connected before the first intent is
        // handled.
        connectToMediaSessionServer()
    }
    
    /**
     * The download is cancelled before the looper quits, so a task still in the queue finds the
     * token cleared and exits early instead of fetching.
     */
    override fun onDestroy() {
        super.onDestroy()
        clearArtworkCache()
        disconnectFromMediaSessionServer()
        backgroundHandler.looper.quitSafely()
    }
    
    /**
     * Not bindable; clients reach the service through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    
    /**
     * Every branch returns START_STICKY; after a restart by the system the intent may be null,
     * which lands in the default branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        android.util.Log.d("BackgroundPlayService", "服务启动，action: $action")
        
        when (action) {
            ACTION_PLAY -> {
                isPlaying = true
                updateMediaSessionPlaybackState()
                notifyFlutter("play")
                return START_STICKY
            }
            ACTION_PAUSE -> {
                isPlaying = false
                updateMediaSessionPlaybackState()
                notifyFlutter("pause")
                return START_STICKY
            }
            ACTION_STOP -> {
                // stopSelf only requests the stop and onDestroy runs later, so the server
                // reference is still set when the stop command is forwarded.
                stopSelf()
                notifyFlutter("stop")
                return START_STICKY
            }
            ACTION_PREVIOUS -> {
                // Previous and next change no local state; they are only forwarded.
                notifyFlutter("previous")
                return START_STICKY
            }
            ACTION_NEXT -> {
                notifyFlutter("next")
                return START_STICKY
            }
            "UPDATE_NOTIFICATION" -> {
                // 更新播放信息
                val playing = intent!!.getBooleanExtra("playing", false)
                // The action matched a non-null string, so the intent is non-null here. A missing
                // title falls back to a default label, and a missing cover URL stays null, which
                // skips artwork loading.
                val title = intent.getStringExtra("title") ?: "正在播放"
                val artist = intent.getStringExtra("artist") ?: ""
                val album = intent.getStringExtra("album") ?: ""
                val coverUrl = intent.getStringExtra("coverUrl")
                val position = intent.getLongExtra("position", 0L)
                // Missing position and duration default to 0; a 0 duration is later sent as null.
                val duration = intent.getLongExtra("duration", 0L)
                
                android.util.Log.d("BackgroundPlayService", "接收到的数据: title=$title, artist=$artist, album=$album, coverUrl=$coverUrl, position=$position, duration=$duration, playing=$playing")
                
                updatePlaybackInfo(
                    title = title,
                    artist = artist,
                    album = album,
                    coverUrl = coverUrl,
                    position = position,
                    duration = duration,
                    isPlaying = playing
                )
                return START_STICKY
            }
        }
        
        // 默认更新媒体元数据
        updateMediaSessionMetadata()
        // Reached for intents with no action or an unmatched action; it only re-pushes the stored
        // metadata.
        return START_STICKY
    }
    
    private fun notifyFlutter(action: String) {
        android.util.Log.d("BackgroundPlayService", "通知 Flutter 端: $action")
        // When the server is not connected this does nothing, so the command is dropped rather
        // than queued.
        mediaSessionServer?.commandListener?.invoke(action, null)
    }
    
    /**
     * All fields are overwritten even while disconnected, so onServiceConnected can push the
     * latest values once the bind completes. A null coverUrl removes the pending artwork URL.
     */
    fun updatePlaybackInfo(
        title: String,
        artist: String,
        album: String,
        coverUrl: String? = null,
        position: Long = 0,
        duration: Long = 0,
        isPlaying: Boolean
    ) {
        android.util.Log.d("BackgroundPlayService", "更新播放信息: title=$title, artist=$artist, album=$album, coverUrl=$coverUrl, position=$position, duration=$duration, playing=$isPlaying")
        
        this.currentTitle = title
        this.currentArtist = artist
        this.currentAlbum = album
        this.currentCoverUrl = coverUrl
        this.currentPosition = position
        this.currentDuration = duration
        this.isPlaying = isPlaying
        
        // 更新媒体会话的元数据（包括封面图片）
        updateMediaSessionMetadata()
        updateMediaSessionPlaybackState()
    }
    
    /**
     * The flags are not stored in fields, so unlike metadata they are not pushed again after a
     * later connection; a call made while disconnected has no effect.
     */
    fun updatePlaylistState(canPrevious: Boolean, canNext: Boolean) {
        android.util.Log.d("BackgroundPlayService", "更新播放列表状态: canPrevious=$canPrevious, canNext=$canNext")
        
        if (!isMediaSessionConnected || mediaSessionServer == null) {
            android.util.Log.w("BackgroundPlayService", "MediaSessionServer 未连接，无法更新播放列表状态")
            return
        }
        
        mediaSessionServer?.updatePlaylistState(canPrevious, canNext)
    }
    
}
