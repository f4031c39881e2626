/*
 * Declares an asynchronous authentication API: every call returns nothing, delivers its result
 * through a callback and is annotated for a worker thread. Session calls exchange a sessionId
 * string. Step calls also name a stepType and answer with a StepResponse. A new session yields a
 * CreateSessionResponse, and tokens come back as Token, AutoConnectTokenResp or RevokeTokenResp.
 */
package com.ixdebex.connect.client

import androidx.annotation.WorkerThread
import com.ixdebex.connect.client.models.session.SessionRequest
import com.ixdebex.connect.client.models.step.StepResponse
import com.ixdebex.connect.client.models.token.Token
import com.ixdebex.connect.internal.features.initialize.models.response.InitializeResponse
import com.ixdebex.connect.internal.features.session.models.response.CreateSessionResponse
import com.ixdebex.connect.internal.features.token.models.response.AutoConnectTokenResp
import com.ixdebex.connect.internal.features.token.models.response.RevokeTokenResp

interface IAuthenticationService {
    /**
     * AuthProvider publishes the service only after this call's InitializeResponse reports
     * success, so no other method is reachable through apiInstance before it.
     */
    @WorkerThread
    fun exchangeKeys(
        callback: (InitializeResponse) -> Unit
    )

    /**
     * traceParentId defaults to null here and in every call below, so callers may leave it out.
     */
    @WorkerThread
    fun getAutoConnectToken(
        token: String,
        clientId: String,
        clientSecret: String,
        targetId: String,
        traceParentId: String? = null,
        callback: (AutoConnectTokenResp) -> Unit
    )

    /**
     * Keyed by a session id plus a device verification id rather than a step type, yet answers
     * with a StepResponse like the step calls.
     */
    @WorkerThread
    fun autologin(
        sessionId: String,
        deviceVerificationId: String,
        traceParentId: String? = null,
        callback: (StepResponse) -> Unit
    )

    /**
     * clientId is nullable here, unlike getAutoConnectToken and refreshToken, which require it.
     */
    @WorkerThread
    fun logout(
        token: String,
        clientId: String?,
        traceParentId: String? = null,
        callback: (RevokeTokenResp) -> Unit
    )

    @WorkerThread
    fun refreshToken(
        refreshToken: String,
        clientId: String,
        traceParentId: String? = null,
        callback: (Token) -> Unit
    )

    /**
     * The step and completion calls below each take a sessionId string rather than this response
     * object.
     */
    @WorkerThread
    fun startAuthenticationSession(
        request: SessionRequest,
        traceParentId: String? = null,
        callback: (CreateSessionResponse) -> Unit
    )

    @WorkerThread
    fun startAuthenticationSessionStep(
        sessionId: String,
        stepType: String,
        traceParentId: String? = null,
        callback: (StepResponse) -> Unit
    )

    /**
     * credentials and trustDevice are both optional; a call may send either, both or neither.
     */
    @WorkerThread
    fun completeAuthenticationSessionStep(
        sessionId: String,
        stepType: String,
        credentials: ArrayList<String>? = null,
        trustDevice: Boolean? = null,
        traceParentId: String? = null,
        callback: (StepResponse) -> Unit
    )

    /**
     * Shares the Token result type with refreshToken.
     */
    @WorkerThread
    fun completeAuthenticationSession(
        sessionId: String,
        traceParentId: String? = null,
        callback: (Token) -> Unit
    )

    /**
     * Takes the same session id and step type as the other step calls and also answers with a
     * StepResponse.
     */
    @WorkerThread
    fun skipOtpStep(
        sessionId: String,
        stepType: String,
        traceParentId: String? = null,
        callback: (StepResponse) -> Unit
    )

}
