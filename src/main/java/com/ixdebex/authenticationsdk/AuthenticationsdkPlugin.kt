/*
 * Bridges a Flutter method channel named "authenticationsdk" to SdkService, so Dart code can drive
 * initialization, the session and step flow, logout, token refresh and auto-connect token
 * requests. onAttachedToEngine must run first: it creates the channel, registers this object as
 * its handler and builds the one SdkService that every later call shares. onMethodCall reads the
 * named arguments for the requested method and hands them to SdkService. It answers the Dart
 * caller from inside that service's callback, so a reply arrives only when the callback runs.
 * Unknown method names are answered with notImplemented.
 */
package com.ixdebex.authenticationsdk

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.client.models.session.SessionRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class AuthenticationsdkPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * lateinit: both fields are assigned in onAttachedToEngine, and reading either before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var sdkService: SdkService

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(
                flutterPluginBinding.binaryMessenger,
                "authenticationsdk"
            )
        channel.setMethodCallHandler(this)
        sdkService = SdkService()
    }

    /**
     * Each branch must end in exactly one reply on result (success, error or notImplemented), and
     * the success reply is sent from the SdkService callback. Arguments read with !! are required:
     * if the Dart side omits one, the !! throws a NullPointerException before anything reaches
     * SdkService.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: Result
    ) {
        when (call.method) {

            "initialize" -> {
                val baseUrl = call.argument<String>("baseUrl")!!
                val clientId = call.argument<String>("clientId")!!
                val redirectUri = call.argument<String>("redirectUri")!!
                val scopes = call.argument<List<String>>("scopes")!!
                val tenant = call.argument<String>("tenant")!!
                // language and lastDigits are optional and go into ClientConfig as null when the
                // Dart side leaves them out.
                val language = call.argument<String>("language")
                val lastDigits = call.argument<Int>("lastDigits")

                val clientConfig = ClientConfig(
                    baseUrl = baseUrl,
                    clientId = clientId,
                    redirectUri = redirectUri,
                    scopes = scopes,
                    tenant = tenant,
                    language = language,
                    lastDigits = lastDigits
                )

                sdkService.initialize(clientConfig) {
                    result.success(it)
                }
            }

            "reset" -> {
                sdkService.reset {
                    result.success(it)
                }
            }

            "doSessionStart" -> {
                // "request" arrives as a nested map, so its entries are cast one by one below
                // instead of being read with call.argument.
                val request = call.argument<Map<String, Any>>("request")
                val traceParentId = call.argument<String?>("traceParentId")

                // Extract and cast parameters
                val clientId = request?.get("clientId") as String
                val redirectUri = request?.get("redirectUri") as String
                // This List<String> cast is unchecked: at runtime it only verifies that the value
                // is a List, not the type of its elements.
                val scopes = request?.get("scopes") as List<String>
                val tenant = request?.get("tenant") as String
                val accessToken = request?.get("accessToken") as String?
                val providerName = request?.get("providerName") as String?

                if (clientId.isEmpty() || redirectUri.isEmpty() || scopes.isEmpty() || tenant.isEmpty()) {
                    // Only required fields that are present but empty reach this check, for
                    // example tenant = "" or scopes = []. The caller then gets an INVALID_ARGUMENT
                    // error and no session is started.
                    result.error(
                        "INVALID_ARGUMENT",
                        "One or more required fields are missing",
                        null
                    )
                    // Leaving onMethodCall here keeps result from receiving a second reply.
                    return
                }

                sdkService.doSessionStart(
                    SessionRequest(
                        clientId = clientId,
                        redirectUri = redirectUri,
                        scopes = scopes,
                        tenant = tenant,
                        accessToken = accessToken,
                        providerName = providerName

                    ),
                    traceParentId

                ) {
                    result.success(it)
                }
            }

            "autologin" -> {
                val sessionId = call.argument<String>("sessionId")!!
                val deviceVerificationId = call.argument<String>("deviceVerificationId")!!
                val traceParentId = call.argument<String?>("traceParentId")

                sdkService.autologin(sessionId, deviceVerificationId, traceParentId) {
                    result.success(it)
                }
            }

            "doSessionStepStart" -> {
                val sessionId = call.argument<String>("sessionId")!!
                val stepType = call.argument<String>("stepType")!!
                val traceParentId = call.argument<String?>("traceParentId")

                sdkService.doSessionStepStart(
                    sessionId,
                    stepType,
                    traceParentId,
                ) {
                    result.success(it)
                }
            }

            "skipOtpStep" -> {
                val sessionId = call.argument<String>("sessionId")!!
                val stepType = call.argument<String>("stepType")!!
                val traceParentId = call.argument<String?>("traceParentId")

                sdkService.skipOtpStep(
                    sessionId,
                    stepType,
                    traceParentId,
                ) {
                    result.success(it)
                }
            }

            "doSessionStepComplete" -> {
                val sessionId = call.argument<String>("sessionId")!!
                val stepType = call.argument<String>("stepType")!!
                // Copied into an ArrayList because SdkService takes ArrayList<String>?; a missing
                // list stays null.
                val stepArguments = call.argument<List<String>>("stepArguments")?.toCollection(ArrayList())
                // Read as nullable here, but SdkService applies !! to it, so this call needs
                // withTrustDevice from the Dart side.
                val withTrustDevice = call.argument<Boolean>("withTrustDevice")
                val traceParentId = call.argument<String?>("traceParentId")

                sdkService.doSessionStepComplete(
                    sessionId, stepType, stepArguments, withTrustDevice, traceParentId
                ) {
                    result.success(it)
                }
            }

            "doSessionComplete" -> {
                val sessionId = call.argument<String>("sessionId")!!
                val traceParentId = call.argument<String?>("traceParentId")

                sdkService.doSessionComplete(
                    sessionId, traceParentId
                ) {
                    result.success(it)
                }
            }

            "logout" -> {
                // A null token makes SdkService skip the revocation and reply with status 0.
                val token = call.argument<String?>("token")
                // clientId is optional for logout, whereas refreshToken and getAutoConnectToken
                // require it.
                val clientId = call.argument<String?>("clientId")
                val traceParentId = call.argument<String?>("traceParentId")

                sdkService.logout(
                    token, clientId, traceParentId
                ) {
                    result.success(it)
                }
            }

            "refreshToken" -> {
                val refreshToken = call.argument<String>("refreshToken")!!
                val clientId = call.argument<String>("clientId")!!
                val traceParentId = call.argument<String?>("traceParentId")

                sdkService.refreshToken(
                    refreshToken, clientId, traceParentId
                ) {
                    result.success(it)
                }
            }

            "getAutoConnectToken" -> {
                val clientId = call.argument<String>("clientId")!!
                val token = call.argument<String>("token")!!
                val clientSecret = call.argument<String>("clientSecret")!!
                val targetId = call.argument<String>("targetId")!!
                val traceParentId = call.argument<String?>("traceParentId")

                // Passed as clientId, clientSecret, token, targetId; SdkService reorders them so
                // that token comes first when it calls the auth service, so both argument lists
                // must change together.
                sdkService.getAutoConnectToken(
                    clientId, clientSecret, token, targetId, traceParentId
                ) {
                    result.success(it)
                }
            }

            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only unregisters the handler; sdkService is kept, and a later onAttachedToEngine
        // replaces both fields.
        channel.setMethodCallHandler(null)
    }
}
