// Stand-in for the Flutter engine's plugin registry: attaches each added plugin to the engine and
// detaches them all when the engine is destroyed.
package io.flutter.embedding.engine.plugins

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val attached = mutableListOf<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        attached += plugin
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        attached.forEach { it.onDetachedFromEngine(binding) }
        attached.clear()
    }
}
