/*
 * Bridges a Flutter method channel to the WeChat OpenSDK so Dart code can share web pages, images,
 * music and video, and can ask whether WeChat is installed. The constructor registers with WeChat
 * and stores the API handle in wxApi, which every later call reads through a null-safe call. If
 * that setup failed, install checks answer false and shares stop at the install check.
 * onMethodCall sends shareToWeChat through argument parsing, an install check and a per-type
 * builder. Each builder wraps a media object in a WXMediaMessage, attaches an optional JPEG
 * thumbnail taken from a local file or an HTTP download, and sends a SendMessageToWX request for
 * the chosen scene.
 */
package com.bradaro.qidu

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class WeChatSharePlugin(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "WeChatSharePlugin"
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        /**
         * Public, unlike the other constants, so code outside the class can name the channel this
         * handler serves.
         */
        const val CHANNEL_NAME = "wechat_share_channel"

        // 分享场景常量
        private const val SCENE_SESSION = 0 // 聊天
        /**
         * These Dart-side codes are translated by getSceneFlag, so they need not equal the SDK's
         * scene numbers; any code other than 1 or 2 ends up as a chat session.
         */
        private const val SCENE_TIMELINE = 1 // 朋友圈
        private const val SCENE_FAVORITE = 2 // 收藏

        // 分享类型常量
        private const val TYPE_WEBPAGE = 0 // 网页
        private const val TYPE_IMAGE = 1 // 图片
        private const val TYPE_MUSIC = 2 // 音乐
        private const val TYPE_VIDEO = 3 // 视频
        /**
         * Type codes select the builder in handleShareToWeChat; TYPE_FILE (4) has no branch there,
         * so it reaches the unsupported case and the reply carries success false.
         */
        private const val TYPE_FILE = 4 // 文件
    }

    /**
     * Null until initWeChatAPI succeeds, and it stays null if createWXAPI throws; every use goes
     * through ?. with a false fallback.
     */
    private var wxApi: IWXAPI? = null

    init {
        // Runs during construction, so registration happens before any channel call can reach this
        // handler.
        initWeChatAPI()
    }

    private fun initWeChatAPI() {
        try {
            wxApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true)
            // registerApp's result is only logged; a false here does not clear wxApi, so later
            // calls still use the handle.
            val registered = wxApi?.registerApp(WECHAT_APP_ID) ?: false
            Log.d(TAG, "微信API初始化结果: $registered")
        } catch (e: Exception) {
            Log.e(TAG, "微信API初始化失败", e)
        }
    }

    private fun isWeChatInstalled(): Boolean {
        // A null handle counts as not installed, which makes handleShareToWeChat answer
        // WECHAT_NOT_INSTALLED when setup failed.
        return wxApi?.isWXAppInstalled() ?: false
    }

    /**
     * Unknown method names get notImplemented, so the Dart side receives a MissingPluginException
     * instead of no reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareToWeChat" -> handleShareToWeChat(call, result)
            "isWeChatInstalled" -> handleIsWeChatInstalled(result)
            "isWeChatSupportShare" -> handleIsWeChatSupportShare(result)
            else -> result.notImplemented()
        }
    }

    private fun handleShareToWeChat(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A missing or non-map payload and a missing WeChat are the only cases answered
            // through result.error; every other failure replies through success with a map.
            val arguments = call.arguments as? Map<*, *>
            if (arguments == null) {
                result.error("INVALID_ARGUMENTS", "参数无效", null)
                return
            }

            // Missing or non-String text fields become empty strings; the image sources stay
            // nullable, and getImageBitmap treats null and empty alike.
            val title = arguments["title"] as? String ?: ""
            val description = arguments["description"] as? String ?: ""
            val url = arguments["url"] as? String ?: ""
            val imageUrl = arguments["imageUrl"] as? String
            val imagePath = arguments["imagePath"] as? String
            // A value that is not an Int falls back to the default, e.g. with shareType and
            // shareScene absent the call shares a web page to SCENE_SESSION.
            val shareType = arguments["shareType"] as? Int ?: TYPE_WEBPAGE
            val shareScene = arguments["shareScene"] as? Int ?: SCENE_SESSION

            Log.d(TAG, "分享参数: title=$title, description=$description, url=$url, shareType=$shareType, shareScene=$shareScene")

            // 检查微信是否安装
            if (!isWeChatInstalled()) {
                result.error("WECHAT_NOT_INSTALLED", "微信未安装", null)
                return
            }

            // 根据不同类型进行分享
            val shareResult = when (shareType) {
                // The url argument serves as the page, music or video link depending on the type;
                // shareImage does not receive it.
                TYPE_WEBPAGE -> shareWebPage(title, description, url, imageUrl, imagePath, shareScene)
                TYPE_IMAGE -> shareImage(title, description, imageUrl, imagePath, shareScene)
                TYPE_MUSIC -> shareMusic(title, description, url, imageUrl, imagePath, shareScene)
                TYPE_VIDEO -> shareVideo(title, description, url, imageUrl, imagePath, shareScene)
                else -> {
                    Log.w(TAG, "不支持的分享类型: $shareType")
                    false
                }
            }

            // shareResult is the Boolean from sendReq, or false from a builder that caught an
            // error, so true means the request was handed to WeChat.
            if (shareResult) {
                result.success(mapOf("success" to true))
            } else {
                Log.e(TAG, "分享失败")
                result.success(mapOf("success" to false, "errorCode" to -1, "errorMessage" to "分享失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "分享异常", e)
            // Exceptions here are reported in the same map shape as a false result, with the
            // message appended, so the Dart future completes normally.
            result.success(mapOf("success" to false, "errorCode" to -1, "errorMessage" to "分享异常: ${e.message}"))
        }
    }

    /**
     * Thumbnail problems only log, and the page is still sent without a thumbnail; only an
     * exception or a false from sendReq makes this return false.
     */
    private fun shareWebPage(
        title: String,
        description: String,
        url: String,
        imageUrl: String?,
        imagePath: String?,
        scene: Int
    ): Boolean {
        try {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = url

            val msg = WXMediaMessage(webpage)
            msg.title = title
            msg.description = description

            // 设置缩略图 - 更严格的大小控制
            val thumbBitmap = getThumbBitmap(imageUrl, imagePath)
            if (thumbBitmap != null) {
                val thumbData = bitmapToByteArray(thumbBitmap)
                // The cap here is 32 * 1024 = 32768 bytes, looser than the 30 * 1024 = 30720 used
                // by getThumbBitmap and createCompressedThumbnail.
                if (thumbData != null) {
                    // 确保缩略图不超过32KB
                    if (thumbData.size <= 32 * 1024) {
                        msg.thumbData = thumbData
                        Log.d(TAG, "缩略图设置成功，大小: ${thumbData.size} bytes")
                    } else {
                        Log.w(TAG, "缩略图过大: ${thumbData.size} bytes，超过32KB限制")
                        // 尝试进一步压缩
                        val compressedBitmap = createCompressedThumbnail(thumbBitmap)
                        if (compressedBitmap != null) {
                            val compressedData = bitmapToByteArray(compressedBitmap)
                            if (compressedData != null && compressedData.size <= 32 * 1024) {
                                msg.thumbData = compressedData
                                Log.d(TAG, "压缩后缩略图设置成功，大小: ${compressedData.size} bytes")
                            } else {
                                Log.e(TAG, "压缩后缩略图仍然过大或转换失败")
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "缩略图转换为字节数组失败")
                }
            } else {
                Log.w(TAG, "获取缩略图失败，imageUrl: $imageUrl, imagePath: $imagePath")
            }

            val req = SendMessageToWX.Req()
            // The transaction tag joins the share type and the current time in milliseconds, e.g.
            // webpage_ followed by that count.
            req.transaction = "webpage_${System.currentTimeMillis()}"
            req.message = msg
            // getSceneFlag maps unknown scene codes to the chat session instead of failing.
            req.scene = getSceneFlag(scene)

            // A null wxApi yields false instead of throwing.
            val success = wxApi?.sendReq(req) ?: false
            Log.d(TAG, "分享网页结果: $success")
            return success
        } catch (e: Exception) {
            Log.e(TAG, "分享网页失败", e)
            return false
        }
    }

    private fun shareImage(
        title: String,
        description: String,
        imageUrl: String?,
        imagePath: String?,
        scene: Int
    ): Boolean {
        try {
            // 获取图片
            val imageBitmap = getImageBitmap(imageUrl, imagePath)
            if (imageBitmap == null) {
                Log.e(TAG, "获取图片失败")
                return false
            }

            // WXImageObject takes the decoded bitmap itself; title and description are not set on
            // this message.
            val imageObject = WXImageObject(imageBitmap)
            val msg = WXMediaMessage()
            msg.mediaObject = imageObject

            // 设置缩略图
            val thumbBitmap = getThumbBitmap(imageUrl, imagePath)
            if (thumbBitmap != null) {
                val thumbData = bitmapToByteArray(thumbBitmap)
                if (thumbData != null) {
                    msg.thumbData = thumbData
                    Log.d(TAG, "缩略图数据准备完成，大小: ${thumbData.size} bytes")
                } else {
                    Log.e(TAG, "缩略图数据转换失败")
                }
            } else {
                Log.e(TAG, "缩略图生成失败")
            }

            val req = SendMessageToWX.Req()
            req.transaction = "image_${System.currentTimeMillis()}"
            req.message = msg
            req.scene = getSceneFlag(scene)

            val success = wxApi?.sendReq(req) ?: false
            Log.d(TAG, "分享图片结果: $success")
            return success
        } catch (e: Exception) {
            Log.e(TAG, "分享图片失败", e)
            return false
        }
    }

    private fun shareMusic(
        title: String,
        description: String,
        musicUrl: String,
        imageUrl: String?,
        imagePath: String?,
        scene: Int
    ): Boolean {
        try {
            val music = WXMusicObject()
            // The same URL fills both the music link and the music data link.
            music.musicUrl = musicUrl
            music.musicDataUrl = musicUrl

            val msg = WXMediaMessage(music)
            msg.title = title
            msg.description = description

            // 设置缩略图
            val thumbBitmap = getThumbBitmap(imageUrl, imagePath)
            if (thumbBitmap != null) {
                // A failed conversion assigns null, which leaves the message without a thumbnail.
                msg.thumbData = bitmapToByteArray(thumbBitmap)
            }

            val req = SendMessageToWX.Req()
            req.transaction = "music_${System.currentTimeMillis()}"
            req.message = msg
            req.scene = getSceneFlag(scene)

            val success = wxApi?.sendReq(req) ?: false
            Log.d(TAG, "分享音乐结果: $success")
            return success
        } catch (e: Exception) {
            Log.e(TAG, "分享音乐失败", e)
            return false
        }
    }

    private fun shareVideo(
        title: String,
        description: String,
        videoUrl: String,
        imageUrl: String?,
        imagePath: String?,
        scene: Int
    ): Boolean {
        try {
            val video = WXVideoObject()
            // Only the video link is set on the object; the caller's url argument arrives here as
            // videoUrl.
            video.videoUrl = videoUrl

            val msg = WXMediaMessage(video)
            msg.title = title
            msg.description = description

            // 设置缩略图
            val thumbBitmap = getThumbBitmap(imageUrl, imagePath)
            if (thumbBitmap != null) {
                // As in shareMusic, the scaled thumbnail's JPEG bytes are attached directly, or
                // null if conversion failed.
                msg.thumbData = bitmapToByteArray(thumbBitmap)
            }

            val req = SendMessageToWX.Req()
            req.transaction = "video_${System.currentTimeMillis()}"
            req.message = msg
            req.scene = getSceneFlag(scene)

            val success = wxApi?.sendReq(req) ?: false
            Log.d(TAG, "分享视频结果: $success")
            return success
        } catch (e: Exception) {
            Log.e(TAG, "分享视频失败", e)
            return false
        }
    }

    /**
     * For example, 1 gives WXSceneTimeline and 2 gives WXSceneFavorite, while 0, 7 or a negative
     * code gives WXSceneSession.
     */
    private fun getSceneFlag(scene: Int): Int {
        return when (scene) {
            SCENE_SESSION -> SendMessageToWX.Req.WXSceneSession
            SCENE_TIMELINE -> SendMessageToWX.Req.WXSceneTimeline
            SCENE_FAVORITE -> SendMessageToWX.Req.WXSceneFavorite
            else -> SendMessageToWX.Req.WXSceneSession
        }
    }

    /**
     * A non-empty imagePath always takes priority: if that file is missing, empty or undecodable,
     * the result is null and imageUrl is not tried. imageUrl is downloaded only when imagePath is
     * null or empty.
     */
    private fun getImageBitmap(imageUrl: String?, imagePath: String?): Bitmap? {
        return when {
            // 优先从本地路径加载
            !imagePath.isNullOrEmpty() -> {
                try {
                    Log.d(TAG, "尝试从本地路径加载图片: $imagePath")
                    val file = File(imagePath)
                    if (!file.exists()) {
                        Log.e(TAG, "本地图片文件不存在: $imagePath")
                        // This return leaves getImageBitmap itself, not just the when branch.
                        return null
                    }
                    if (file.length() == 0L) {
                        Log.e(TAG, "本地图片文件大小为0: $imagePath")
                        return null
                    }
                    // decodeFile returns null for data it cannot decode rather than throwing, so
                    // both outcomes reach the same return.
                    val bitmap = BitmapFactory.decodeFile(imagePath)
                    if (bitmap != null) {
                        Log.d(TAG, "从本地路径加载图片成功，尺寸: ${bitmap.width}x${bitmap.height}")
                    } else {
                        Log.e(TAG, "从本地路径解码图片失败: $imagePath")
                    }
                    bitmap
                } catch (e: Exception) {
                    Log.e(TAG, "从本地路径加载图片异常: $imagePath", e)
                    null
                }
            }
            // 降级从URL加载
            !imageUrl.isNullOrEmpty() -> {
                try {
                    Log.d(TAG, "尝试从URL加载图片: $imageUrl")
                    val bitmap = loadBitmapFromUrl(imageUrl)
                    if (bitmap != null) {
                        Log.d(TAG, "从URL加载图片成功，尺寸: ${bitmap.width}x${bitmap.height}")
                    } else {
                        Log.e(TAG, "从URL加载图片失败: $imageUrl")
                    }
                    bitmap
                } catch (e: Exception) {
                    Log.e(TAG, "从URL加载图片异常: $imageUrl", e)
                    null
                }
            }
            else -> {
                Log.w(TAG, "图片URL和路径都为空")
                null
            }
        }
    }

    /**
     * Performs a blocking HTTP GET on the calling thread with 10000 ms connect and read timeouts;
     * any status other than 200 gives null.
     */
    private fun loadBitmapFromUrl(url: String): Bitmap? {
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null

        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doInput = true
            connection.connect()

            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "从URL加载图片失败，响应码: $responseCode, URL: $url")
                // The finally block below still runs after this early return, so the connection is
                // disconnected.
                return null
            }

            inputStream = connection.inputStream
            val bitmap = BitmapFactory.decodeStream(inputStream)
            if (bitmap == null) {
                Log.e(TAG, "从URL解码图片失败，可能不是有效的图片格式: $url")
            }
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "从URL加载图片异常: $url", e)
            null
        } finally {
            // Each cleanup step has its own try, so a failure closing the stream does not skip
            // disconnect.
            try {
                inputStream?.close()
            } catch (e: Exception) {
                Log.w(TAG, "关闭输入流失败", e)
            }
            try {
                connection?.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "断开连接失败", e)
            }
        }
    }

    /**
     * Returns the image scaled so that its longer side is 80 pixels with the aspect ratio kept;
     * images smaller than that are enlarged.
     */
    private fun getThumbBitmap(imageUrl: String?, imagePath: String?): Bitmap? {
        val originalBitmap = getImageBitmap(imageUrl, imagePath)
        if (originalBitmap == null) {
            return null
        }

        return try {
            Log.d(TAG, "原始图片尺寸: ${originalBitmap.width}x${originalBitmap.height}")

            // 缩略图最大尺寸（单位：像素）
            val maxSize = 80
            // Example: 1000x500 gives ratio 80/1000 = 0.08 and a thumbnail of 80x40, while 40x20
            // gives ratio 2 and is scaled up to 80x40.
            val ratio = maxSize.toFloat() / maxOf(originalBitmap.width, originalBitmap.height)

            // coerceAtLeast keeps a very thin image valid: for 4000x20 the height is 20 * 0.02 =
            // 0.4, truncated to 0 and raised to 1.
            val scaledWidth = (originalBitmap.width * ratio).toInt().coerceAtLeast(1)
            val scaledHeight = (originalBitmap.height * ratio).toInt().coerceAtLeast(1)

            Log.d(TAG, "缩略图尺寸: ${scaledWidth}x${scaledHeight}")

            val thumbBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true)

            // 检查缩略图大小，超过30KB时进一步压缩
            val thumbData = bitmapToByteArray(thumbBitmap)
            if (thumbData != null) {
                Log.d(TAG, "缩略图数据大小: ${thumbData.size} bytes")
                // Above 30 * 1024 = 30720 bytes the reduced-quality copy replaces the scaled
                // bitmap, and a null from that step makes the whole thumbnail null.
                if (thumbData.size > 30 * 1024) {
                    Log.w(TAG, "缩略图过大，需要进一步压缩")
                    createCompressedThumbnail(thumbBitmap)
                } else {
                    thumbBitmap
                }
            } else {
                // If encoding fails the scaled bitmap is still returned, and the caller's own
                // conversion decides what happens next.
                thumbBitmap
            }
        } catch (e: Exception) {
            Log.e(TAG, "创建缩略图失败", e)
            null
        }
    }

    /**
     * Encodes as JPEG at quality 85, which drops any alpha channel; callers compare the resulting
     * length with their byte caps.
     */
    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray? {
        return try {
            val outputStream = ByteArrayOutputStream()
            // 降低质量以减小文件大小
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
            outputStream.toByteArray()
        } catch (e: Exception) {
            Log.e(TAG, "Bitmap转字节数组失败", e)
            null
        }
    }

    /**
     * Re-encodes at falling JPEG quality until the bytes fit within 30720, then decodes them back
     * into a Bitmap, so the returned object carries the reduced quality but not the byte size.
     */
    private fun createCompressedThumbnail(bitmap: Bitmap): Bitmap? {
        return try {
            // 逐步降低JPEG质量进行压缩
            var quality = 80
            var compressedData: ByteArray? = null

            do {
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                compressedData = outputStream.toByteArray()
                Log.d(TAG, "压缩质量: $quality, 数据大小: ${compressedData?.size ?: 0} bytes")
                // Trace: qualities 80, 70, 60, 50, 40, 30 and 20 are tried; after 20 the value
                // becomes 10, quality > 10 fails, and the loop stops even if the data is still too
                // large.
                quality -= 10
            } while (compressedData != null && compressedData.size > 30 * 1024 && quality > 10)

            // Only the last attempt is checked, so data still over 30720 bytes at quality 20
            // yields null.
            if (compressedData != null && compressedData.size <= 30 * 1024) {
                Log.d(TAG, "缩略图压缩成功，最终大小: ${compressedData.size} bytes")
                BitmapFactory.decodeByteArray(compressedData, 0, compressedData.size)
            } else {
                Log.e(TAG, "缩略图压缩失败，数据过大")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "压缩缩略图失败", e)
            null
        }
    }

    /**
     * An exception is reported as not installed rather than as a channel error.
     */
    private fun handleIsWeChatInstalled(result: MethodChannel.Result) {
        try {
            val isInstalled = wxApi?.isWXAppInstalled() ?: false
            Log.d(TAG, "微信安装状态: $isInstalled")
            result.success(isInstalled)
        } catch (e: Exception) {
            Log.e(TAG, "检查微信安装状态失败", e)
            result.success(false)
        }
    }

    /**
     * Answers with the same installation check as handleIsWeChatInstalled; no separate capability
     * query is made.
     */
    private fun handleIsWeChatSupportShare(result: MethodChannel.Result) {
        try {
            val isInstalled = wxApi?.isWXAppInstalled() ?: false
            Log.d(TAG, "微信分享支持状态: $isInstalled")
            result.success(isInstalled)
        } catch (e: Exception) {
            Log.e(TAG, "检查微信分享支持失败", e)
            result.success(false)
        }
    }
}
