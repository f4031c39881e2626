package com.ixdebex.authenticationsdk

import com.ixdebex.connect.client.AuthProvider
import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.client.models.session.SessionRequest

/**
 * A thin wrapper over the AuthProvider singleton. Every result passes through toMap so it can
 * travel over the method channel as a map.
 */
class SdkService {
    fun initialize(
        clientConfig: ClientConfig,
        onInitialized: (HashMap<String, Any?>) -> Unit
    ) {
        AuthProvider.getInstance().initialize(clientConfig) {
            onInitialized(toMap(it))
        }
    }

    fun reset(onResetSdk: (HashMap<String, Any?>) -> Unit) {
        // reset maps to wipeData on the provider.
        AuthProvider.getInstance().wipeData {
            onResetSdk(toMap(it))
        }
    }

    fun doSessionStart(
        request: SessionRequest, traceParentId: String?, callback: (HashMap<String, Any?>) -> Unit
    ) {
        // The auth service is looked up from the singleton on every call rather than cached, so it
        // reflects the provider's current state.
        val authService = AuthProvider.getInstance().getAuthService()
        authService.startAuthenticationSession(request, traceParentId) {
            callback(toMap(it))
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
        val authService = AuthProvider.getInstance().getAuthService()
        // withTrustDevice!! throws when the caller passes null, before the session step is sent.
        authService.completeAuthenticationSessionStep(
            sessionId, stepType, stepArguments, withTrustDevice!!, traceParentId
        ) {
            callback(toMap(it))
        }
    }

    fun doSessionComplete(sessionId: String,
                          traceParentId: String?,
                          callback: (HashMap<String, Any?>) -> Unit) {
        val authService = AuthProvider.getInstance().getAuthService()
        authService.completeAuthenticationSession(sessionId, traceParentId) {
            callback(toMap(it))
        }
    }

    fun autologin(sessionId: String,
                  deviceVerificationId: String,
                  traceParentId: String?,
                  callback: (HashMap<String, Any?>) -> Unit) {
        val authService = AuthProvider.getInstance().getAuthService()
        authService.autologin(sessionId, deviceVerificationId, traceParentId) {
            callback(toMap(it))
        }

    }

    fun logout(token: String?,
               clientId: String?,
               traceParentId: String?,
               callback: (HashMap<String, Any?>) -> Unit) {
        // With a null token nothing is called and the callback never runs.
        token?.let {
            val authService = AuthProvider.getInstance().getAuthService()
            // clientId.toString() turns a null clientId into the text "null" rather than passing
            // null.
            authService.logout(it, clientId.toString(), traceParentId) {
                callback(toMap(it))
            }
        }
    }

    fun refreshToken(refreshToken: String,
                     clientId: String,
                     traceParentId: String?,
                     callback: (HashMap<String, Any?>) -> Unit) {
        val authService = AuthProvider.getInstance().getAuthService()
        authService.refreshToken(refreshToken, clientId, traceParentId) {
            callback(toMap(it))
        }
    }

    fun skipOtpStep(
        sessionId: String,
        stepType: String,
        traceParentId: String?,
        callback: (HashMap<String, Any?>) -> Unit
    ) {
        val authService = AuthProvider.getInstance().getAuthService()
        authService.skipOtpStep(sessionId, stepType, traceParentId) {
            callback(toMap(it))
        }
    }

    fun doSessionStepStart(
        sessionId: String,
        stepType: String,
        traceParentId: String?,
        callback: (HashMap<String, Any?>) -> Unit
    ) {
        val authService = AuthProvider.getInstance().getAuthService()
        authService.startAuthenticationSessionStep(sessionId, stepType, traceParentId) {
            callback(toMap(it))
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
        val authService = AuthProvider.getInstance().getAuthService()
        // The auth service takes token before clientId and clientSecret, unlike this method's own
        // parameter order.
        authService.getAutoConnectToken(
            token, clientId, clientSecret, targetId, traceParentId
        ) {
            callback(toMap(it))
        }
    }
}
