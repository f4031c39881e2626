// Stand-in for the Flutter engine's plug-in interface (the engine is a host program and is not
// served by any registry): only the members this plug-in uses.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine hands a plug-in when it attaches it. */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
