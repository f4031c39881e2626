// Stand-in for the Flutter engine's messenger: channels register their handler here, and the host
// delivers each call from the Dart side to the handler of its channel.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
