package com.ixdebex.example

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.ixdebex.stubs.identity.IdentityServer
import com.medallia.digital.mobilesdk.MedalliaDigital
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The example: Robolectric starts the app from the manifest, the identity server stand-in listens
 * on 127.0.0.1, and each line of the calls file (-Dcalls) goes over the "authenticationsdk"
 * channel, one printed reply a call. A string argument "${name}" takes the last value that a reply
 * gave under name, such as the sessionId of the latest doSessionStart.
 */
@RunWith(RobolectricTestRunner::class)
class PluginHostExample {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        println("app start: Android created ${application.javaClass.name}; Medallia intercept on: ${MedalliaDigital.isInterceptEnabled}")
        val server = IdentityServer(System.getProperty("identity.port", "8765").toInt()).start()
        println("identity server stand-in: ${server.baseUrl}")
        val host = PluginHost().start()
        val remembered = HashMap<String, Any?>()
        try {
            File(System.getProperty("calls", "example/calls.jsonl")).readLines().filter { it.isNotBlank() }.forEach { line ->
                val call = JsonParser.parseString(line).asJsonObject
                @Suppress("UNCHECKED_CAST")
                val arguments = call.get("arguments")?.let { fill(decode(it), remembered) } as Map<String, Any?>?
                val method = call.get("method").asString
                val reply = host.call(method, arguments)
                println("$method: $reply")
                if (reply is PluginHost.Reply.Success) remember(reply.value, remembered)
            }
        } finally {
            server.stop()
        }
    }

    /** As Flutter's codec delivers them: a whole number that fits 32 bits is an Int. */
    private fun decode(element: JsonElement): Any? = when {
        element.isJsonObject -> element.asJsonObject.entrySet().associate { it.key to decode(it.value) }
        element.isJsonArray -> element.asJsonArray.map { decode(it) }
        element.isJsonNull -> null
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isNumber -> element.asBigDecimal.let { number ->
            runCatching { number.intValueExact() }.recoverCatching { number.longValueExact() }.getOrElse { number.toDouble() }
        }
        else -> element.asString
    }

    private fun fill(value: Any?, remembered: Map<String, Any?>): Any? = when (value) {
        is Map<*, *> -> value.mapValues { fill(it.value, remembered) }
        is List<*> -> value.map { fill(it, remembered) }
        is String -> if (value.startsWith("\${") && value.endsWith("}")) remembered[value.drop(2).dropLast(1)] else value
        else -> value
    }

    private fun remember(value: Any?, remembered: MutableMap<String, Any?>) {
        (value as? Map<*, *>)?.forEach { (key, item) ->
            if (item is Map<*, *>) remember(item, remembered) else if (item != null) remembered[key.toString()] = item
        }
    }
}
