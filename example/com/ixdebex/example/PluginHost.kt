package com.ixdebex.example

import com.ixdebex.authenticationsdk.AuthenticationsdkPlugin
import com.ixdebex.connect.client.AuthProvider
import com.ixdebex.stubs.keystore.AndroidKeyStoreProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Does the Flutter engine's part, and no more, with Robolectric as Android: sets up the
 * AuthProvider that the manifest declares (as Android does at process start), attaches the
 * plug-in, and delivers method calls over its channel, waiting a bounded time for each reply.
 */
class PluginHost : BinaryMessenger {
    /**
     * Channel name to the handler last set for it.
     */
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        // A null handler unregisters the channel, so a later call on it fails the check in call
        // instead of reaching a detached handler.
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun start(): PluginHost {
        AndroidKeyStoreProvider.install()
        Robolectric.setupContentProvider(AuthProvider::class.java, AUTHORITY)
        // The binding carries only this messenger; the plug-in's handler reaches handlers through
        // setMessageHandler.
        AuthenticationsdkPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(this))
        return this
    }

    fun call(method: String, arguments: Map<String, Any?>? = null, timeoutSeconds: Long = 30): Reply {
        // Throws IllegalStateException when start was not called or the handler was cleared.
        val handler = checkNotNull(handlers[CHANNEL]) { "nothing listens on $CHANNEL" }
        val latch = CountDownLatch(1)
        // Stays NoReply when the handler neither answers nor throws within the timeout.
        var reply: Reply = Reply.NoReply
        // Every Result method ends here. reply is written before the countdown, so the waiter sees
        // it. The latch counts from 1, so a second answer overwrites reply but cannot release the
        // waiter again.
        val answer = { it: Reply -> reply = it; latch.countDown() }
        try {
            handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = answer(Reply.Success(result))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    answer(Reply.Error(errorCode, errorMessage))
                override fun notImplemented() = answer(Reply.NotImplemented)
            })
        } catch (e: Exception) {
            // The engine answers a handler's exception with an error reply.
            answer(Reply.Error("error", e.toString()))
        }
        // A handler that answered synchronously has already counted down, so this returns at once.
        // Otherwise it waits at most timeoutSeconds, 30 by default, and ignores whether await
        // timed out.
        latch.await(timeoutSeconds, TimeUnit.SECONDS)
        return reply
    }

    /**
     * Success and Error are data classes, so tests can compare whole replies with assertEquals.
     * errorDetails is not kept, so errors with the same code and message are equal.
     */
    sealed class Reply {
        data class Success(val value: Any?) : Reply() {
            override fun toString() = "success $value"
        }
        data class Error(val code: String, val message: String?) : Reply() {
            override fun toString() = "error $code $message"
        }
        object NotImplemented : Reply() {
            override fun toString() = "notImplemented"
        }
        object NoReply : Reply() {
            override fun toString() = "no reply"
        }
    }

    companion object {
        const val CHANNEL = "authenticationsdk"
        const val AUTHORITY = "com.ixdebex.tw.myedenred.authprovider"
    }
}
