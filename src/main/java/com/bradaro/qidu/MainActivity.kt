/*
 * Wires the Flutter engine at launch by adding the media center plugin and routing method calls on
 * the WeChat share channel to a handler built around this activity.
 */
package com.bradaro.qidu

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AndroidMediaCenterPlugin())
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, WeChatSharePlugin.CHANNEL_NAME)
            .setMethodCallHandler(WeChatSharePlugin(this))
    }
}
