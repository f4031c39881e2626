package com.ixdebex.authenticationsdk

import com.ixdebex.example.PluginHost
import com.ixdebex.example.PluginHost.Reply
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Replies the plug-in gives without reaching the identity server. */
@RunWith(RobolectricTestRunner::class)
class ChannelArgumentsTest {

    @Test
    fun doSessionStartWithAnEmptyRequiredFieldRepliesInvalidArgument() {
        // Every field is present but scopes is empty, which the test expects to count as a missing
        // required field.
        val request = mapOf("clientId" to "app", "redirectUri" to "app://cb", "scopes" to emptyList<String>(), "tenant" to "tw")
        val reply = PluginHost().start().call("doSessionStart", mapOf("request" to request))
        assertEquals(Reply.Error("INVALID_ARGUMENT", "One or more required fields are missing"), reply)
    }

    @Test
    fun anUnknownMethodRepliesNotImplemented() {
        // An unknown method name must give notImplemented, not an error or NoReply.
        assertEquals(Reply.NotImplemented, PluginHost().start().call("signInWithMagic"))
    }
}
