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
    @WorkerThread
    fun exchangeKeys(
        callback: (InitializeResponse) -> Unit
    )

    /**
     * jwt and the other nullable token parameters default to null, so callers may leave them out.
     */
    @WorkerThread
    fun getAutoConnectToken(
        tenant: String,
        clientId: String,
        redirectUri: String,
        username: String,
        jwt: String? = null,
        callback: (AutoConnectTokenResp) -> Unit
    )

    @WorkerThread
    fun autologin(
        tenant: String,
        clientId: String,
        autoConnectToken: String? = null,
        callback: (StepResponse) -> Unit
    )

    @WorkerThread
    fun logout(
        tenant: String,
        clientId: String?,
        refreshToken: String? = null,
        callback: (RevokeTokenResp) -> Unit
    )

    @WorkerThread
    fun refreshToken(
        tenant: String,
        clientId: String,
        refreshToken: String? = null,
        callback: (Token) -> Unit
    )

    @WorkerThread
    fun startAuthenticationSession(
        request: SessionRequest,
        token: String? = null,
        callback: (CreateSessionResponse) -> Unit
    )

    @WorkerThread
    fun startAuthenticationSessionStep(
        sessionId: String,
        stepId: String,
        token: String? = null,
        callback: (StepResponse) -> Unit
    )

    /**
     * answers and confirmed are both optional; a call may send either, both or neither.
     */
    @WorkerThread
    fun completeAuthenticationSessionStep(
        sessionId: String,
        stepId: String,
        answers: ArrayList<String>? = null,
        confirmed: Boolean? = null,
        token: String? = null,
        callback: (StepResponse) -> Unit
    )

    @WorkerThread
    fun completeAuthenticationSession(
        sessionId: String,
        token: String? = null,
        callback: (Token) -> Unit
    )

    /**
     * Takes the same session and step ids as the other step calls and also answers with a
     * StepResponse.
     */
    @WorkerThread
    fun skipOtpStep(
        sessionId: String,
        stepId: String,
        token: String? = null,
        callback: (StepResponse) -> Unit
    )

}
