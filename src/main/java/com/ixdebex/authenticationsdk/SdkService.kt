/*
 * Adapts calls from the plugin layer to the AuthProvider singleton and turns each typed response
 * into a HashMap that a Flutter method channel can carry. Each SdkService method looks up
 * AuthProvider.getInstance() at call time and calls one auth operation, passing the same arguments
 * along with the trace parent id. In that operation's callback it converts the result with a
 * matching toMap extension and passes the map on. SdkService keeps no state of its own and does
 * not check that initialize ran first. The extension functions below fix the key names the Dart
 * side receives, and nested step info and step data become nested maps.
 */
package com.ixdebex.authenticationsdk

import com.ixdebex.connect.client.AuthProvider
import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.client.models.session.SessionRequest
import com.ixdebex.connect.client.models.step.StepData
import com.ixdebex.connect.client.models.step.StepResponse
import com.ixdebex.connect.client.models.token.Token
import com.ixdebex.connect.internal.features.initialize.models.response.InitializeResponse
import com.ixdebex.connect.internal.features.session.models.response.CreateSessionResponse
import com.ixdebex.connect.internal.features.step.models.response.AuthenticationPipelineStepInfo
import com.ixdebex.connect.internal.features.token.models.response.AutoConnectTokenResp
import com.ixdebex.connect.internal.features.token.models.response.RevokeTokenResp

class SdkService {
    fun initialize(
        clientConfig: ClientConfig,
        onInitialized: (HashMap<String, Any?>) -> Unit
    ) {
        AuthProvider.getInstance().initialize(clientConfig) {
            onInitialized(it.toMap())
        }
    }

    fun reset(onResetSdk: (HashMap<String, Any?>) -> Unit) {
        AuthProvider.getInstance().wipeData {
            onResetSdk(it.toMap())
        }
    }

    fun doSessionStart(
        request: SessionRequest, traceParentId: String?, callback: (HashMap<String, Any?>) -> Unit
    ) {
        // authService is read fresh on every call rather than kept in a field, here and in every
        // method below.
        val authService = AuthProvider.getInstance().authService
        authService.startAuthenticationSession(request, traceParentId) {
            callback(it.toMap())
        }
    }

    fun doSessionStepComplete(
        sessionId: String,
        stepType: String,
        stepArguments: ArrayList<String>?,
        withTrustDevice: Boolean?,
        traceParentId: String?,
        callback: (HashMap<String, Any?>) -> Unit
    ) {
        val authService = AuthProvider.getInstance().authService
        // withTrustDevice!! throws a NullPointerException when the plugin passes null, before the
        // auth service is reached; stepArguments may stay null.
        authService.completeAuthenticationSessionStep(
            sessionId, stepType, stepArguments, withTrustDevice!!, traceParentId
        ) {
            callback(it.toMap())
        }
    }

    fun doSessionComplete(sessionId: String,
                          traceParentId: String?,
                          callback: (HashMap<String, Any?>) -> Unit) {
        val authService = AuthProvider.getInstance().authService
        authService.completeAuthenticationSession(sessionId, traceParentId) {
            callback(it.toMap())
        }
    }

    fun autologin(sessionId: String,
                  deviceVerificationId: String,
                  traceParentId: String?,
                  callback: (HashMap<String, Any?>) -> Unit) {
        val authService = AuthProvider.getInstance().authService
        authService.autologin(sessionId, deviceVerificationId, traceParentId) {
            callback(it.toMap())
        }

    }

    /**
     * With a null token the callback runs synchronously, before logout returns; otherwise it runs
     * whenever the auth service calls back.
     */
    fun logout(token: String?,
               clientId: String?,
               traceParentId: String?,
               callback: (HashMap<String, Any?>) -> Unit) {
        // With a null token nothing is revoked and the callback gets status 0.
        token?.let {
            val authService = AuthProvider.getInstance().authService
            // A null clientId stays null, so the request carries no client_id.
            authService.logout(it, clientId, traceParentId) {
                // This it is the revoke response, which shadows the token it of the enclosing let.
                callback(it.toMap())
            }
        } ?: callback(RevokeTokenResp(0).toMap())
    }

    fun refreshToken(refreshToken: String,
                     clientId: String,
                     traceParentId: String?,
                     callback: (HashMap<String, Any?>) -> Unit) {
        val authService = AuthProvider.getInstance().authService
        authService.refreshToken(refreshToken, clientId, traceParentId) {
            callback(it.toMap())
        }
    }

    fun skipOtpStep(
        sessionId: String,
        stepType: String,
        traceParentId: String?,
        callback: (HashMap<String, Any?>) -> Unit
    ) {
        val authService = AuthProvider.getInstance().authService
        authService.skipOtpStep(sessionId, stepType, traceParentId) {
            callback(it.toMap())
        }
    }

    fun doSessionStepStart(
        sessionId: String,
        stepType: String,
        traceParentId: String?,
        callback: (HashMap<String, Any?>) -> Unit
    ) {
        val authService = AuthProvider.getInstance().authService
        authService.startAuthenticationSessionStep(sessionId, stepType, traceParentId) {
            callback(it.toMap())
        }
    }

    fun getAutoConnectToken(
        clientId: String,
        clientSecret: String,
        token: String,
        targetId: String,
        traceParentId: String?,
        callback: (HashMap<String, Any?>) -> Unit
    ) {
        val authService = AuthProvider.getInstance().authService
        // The argument order differs from this method's own signature: token comes first, then
        // clientId and clientSecret.
        authService.getAutoConnectToken(
            token, clientId, clientSecret, targetId, traceParentId
        ) {
            callback(it.toMap())
        }
    }
}

/**
 * Produces the nextStep value for StepResponse.toMap and CreateSessionResponse.toMap, carrying
 * only the type and phase keys.
 */
fun AuthenticationPipelineStepInfo.toJson(): HashMap<String, Any?> {
    return hashMapOf(
        "type" to type,
        "phase" to phase,
    )
}

/**
 * Mirrors the ClientConfig fields under their property names, including accessToken, which the
 * plugin's initialize leaves at whatever the constructor defaults to.
 */
fun ClientConfig.toMap(): HashMap<String, Any?> {
    return hashMapOf(
        "baseUrl" to baseUrl,
        "clientId" to clientId,
        "redirectUri" to redirectUri,
        "scopes" to scopes,
        "tenant" to tenant,
        "accessToken" to accessToken,
        "language" to language,
        "lastDigits" to lastDigits,
    )
}

/**
 * A when expression without else compiles only because these three branches cover every StepData
 * subtype, so a new subtype needs its own branch here. The result carries no type tag and only the
 * key set differs. For example, PhoneOtpData yields just {phoneNumber: …}, while
 * ExternalProviderData yields four keys, any of them possibly null.
 */
fun StepData.toJson(): Map<String, Any?> {
    return when (this) {
        is StepData.ExternalProviderData -> mapOf(
            "protocolType" to this.protocolType,
            "challengeUrl" to this.challengeUrl,
            "qrData" to this.qrData,
            "autoStartToken" to this.autoStartToken,
        )
        is StepData.PhoneOtpData -> mapOf(
            "phoneNumber" to this.phoneNumber
        )
        is StepData.DeviceChallengeData -> mapOf(
            "deviceVerificationId" to this.deviceVerificationId
        )
    }
}

/**
 * Unlike the hashMapOf builders, this map leaves out the "data" key entirely when data is null.
 * Status, nextStep, error and requestId are always present, possibly as null.
 */
fun StepResponse.toMap(): HashMap<String, Any?> {
    val map = HashMap<String, Any?>()

    map["status"] = status
    map["nextStep"] = nextStep?.toJson()
    map["error"] = error
    map["requestId"] = requestId
    data?.let {
        map["data"] = it.toJson()
    }

    return map
}


/**
 * expiresIn is narrowed with toInt() and stays null when absent.
 */
fun Token.toMap(): HashMap<String, Any?> {
    return hashMapOf(
        "status" to status,
        "accessToken" to accessToken,
        "refreshToken" to refreshToken,
        "tokenType" to tokenType,
        "error" to error,
        "expiresIn" to expiresIn?.toInt(),
        "username" to username,
        "email" to email,
        "requestId" to requestId,
    )
}
fun InitializeResponse.toMap(): HashMap<String, Any?> {
    return hashMapOf(
        "status" to status,
        "error" to error,
        "requestId" to requestId
    )
}
fun CreateSessionResponse.toMap(): HashMap<String, Any?> {
    return hashMapOf(
        "status" to status,
        "sessionId" to sessionId,
        "nextStep" to nextStep?.toJson(),
        "externalProviders" to externalProviders,
        "error" to error,
        "requestId" to requestId
    )
}
/**
 * Uses the snake_case keys token_type and autoconnect_token next to camelCase expiresIn, and has
 * no requestId or error key, so Dart code must read exactly these names.
 */
fun AutoConnectTokenResp.toMap(): HashMap<String, Any?> {
    return hashMapOf(
        "expiresIn" to expiresIn,
        "token_type" to tokenType,
        "autoconnect_token" to autoconnectToken,
        "status" to status,
    )
}

fun RevokeTokenResp.toMap(): HashMap<String, Any?> {
    return hashMapOf(
        "status" to status,
        "requestId" to requestId,
    )
}

/**
 * Wraps a bare Boolean as a one-entry map, {"state": true} or {"state": false}, so it travels like
 * the other responses.
 */
fun Boolean.toMap(): HashMap<String, Any?> {
    return hashMapOf(
        "state" to this
    )
}
