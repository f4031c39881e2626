/*
 * Each authentication call is turned into a coroutine on the IO dispatcher that calls the session,
 * step or token repository and hands the outcome to a callback. Building an instance restarts the
 * global Koin container with modules built from the same client config. Except for key exchange, a
 * success value goes to the callback unchanged, and a failure becomes a response of the callback's
 * own type built with 0 and the exception's localized message. Callbacks therefore run on an IO
 * thread, not on the caller's thread. Completing a session chains two requests: the session is
 * completed first, then its authorization code is exchanged for a token.
 */
package com.ixdebex.connect.client

import com.ixdebex.connect.client.models.session.SessionRequest
import com.ixdebex.connect.client.models.step.StepResponse
import com.ixdebex.connect.client.models.token.Token
import com.ixdebex.connect.internal.di.appModule
import com.ixdebex.connect.internal.di.componentsModule
import com.ixdebex.connect.internal.di.configurationModule
import com.ixdebex.connect.internal.features.initialize.InitializeRepository
import com.ixdebex.connect.internal.features.initialize.models.response.InitializeResponse
import com.ixdebex.connect.internal.features.session.SessionRepository
import com.ixdebex.connect.internal.features.session.models.response.CreateSessionResponse
import com.ixdebex.connect.internal.features.step.StepRepository
import com.ixdebex.connect.internal.features.step.models.request.SessionStepCompleteReq
import com.ixdebex.connect.internal.features.token.TokenRepository
import com.ixdebex.connect.internal.features.token.models.response.AutoConnectTokenResp
import com.ixdebex.connect.internal.features.token.models.response.RevokeTokenResp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * Encapsula la creación e inicialización de los servicios Api.
 */
internal class ApiService(
    private val clientConfig: ClientConfig
) : IAuthenticationService {

    /**
     * Property initializers and init blocks run in source order, so these three repositories are
     * built before init restarts Koin.
     */
    internal val sessionRepository: SessionRepository = SessionRepository(clientConfig)
    internal val stepRepository: StepRepository = StepRepository()
    internal val tokenRepository: TokenRepository = TokenRepository(clientConfig)

    init {
        injectModules()
    }

    private fun injectModules() {
        // startKoin throws if a global Koin context is already running, so the old one is stopped
        // first. As a result, constructing a second ApiService replaces the modules that the first
        // one registered.
        stopKoin()
        startKoin {
            modules(
                appModule,
                configurationModule(clientConfig),
                componentsModule
            )
        }
    }

    override fun autologin(
        sessionId: String,
        deviceVerificationId: String,
        traceParentId: String?,
        callback: (StepResponse) -> Unit
    ) {
        // A fresh CoroutineScope is made for each call and no reference to it is kept. The
        // launched job therefore runs on its own, apart from any lifecycle of the caller.
        CoroutineScope(Dispatchers.IO).launch {
            stepRepository.autologin(
                sessionId = sessionId,
                selectedAutologinMethodId = deviceVerificationId,
                traceParent = traceParentId
            ).onSuccess {
                // The success value is passed on as the repository returned it, still on the IO
                // thread.
                callback(it)
            }.onFailure {
                // Failures are never thrown to the caller. They arrive as a response built with 0
                // and the exception's localized message, which may be null, so callers must check
                // error.
                callback(StepResponse(0, error = it.localizedMessage))
            }
        }
    }

    override fun completeAuthenticationSession(
        sessionId: String,
        traceParentId: String?,
        callback: (Token) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // The token request starts only after the session completes successfully. A failure in
            // either stage is reported the same way, as a Token carrying 0 and the error message,
            // so the callback cannot tell which stage failed.
            sessionRepository.complete(
                sessionId = sessionId,
                traceParent = traceParentId
            ).onSuccess { completeAuth ->
                tokenRepository.get(
                    code = completeAuth.authorizationCode.toString(),
                    traceParent = traceParentId
                ).onSuccess {
                    callback(it)
                }.onFailure {
                    // This branch reports a failure of the token exchange that follows a completed
                    // session.
                    callback(Token(0, error = it.localizedMessage))
                }
            }.onFailure {
                // This branch reports a failure of the session completion itself, in which case no
                // token request is made.
                callback(Token(0, error = it.localizedMessage))
            }
        }
    }

    override fun completeAuthenticationSessionStep(
        sessionId: String,
        stepType: String,
        credentials: ArrayList<String>?,
        trustDevice: Boolean?,
        traceParentId: String?,
        callback: (StepResponse) -> Unit
    ) {
        // Only the session id and step type are set here. The credential fields are filled in
        // below, depending on how many values were given.
        val request = SessionStepCompleteReq(
            sessionId = sessionId,
            stepType = stepType
        )
        // When credentials is null, or has zero or three or more entries, the request is sent
        // without username or data. For example, ["user", "1234"] sets username to "user" and data
        // to "1234", while ["1234"] sets only data.
        credentials?.let {
            when (it.size) {
                1 -> request.data = it.first()
                2 -> {
                    request.username = it.first()
                    request.data = credentials[1]
                }
            }
        }
        // The request is fully built before launch, so the coroutine only sends it. trustDevice is
        // passed through as given, even when it is null.
        CoroutineScope(Dispatchers.IO).launch {
            stepRepository.complete(
                req = request,
                traceParent = traceParentId,
                autoFillTrustedDevice = trustDevice
            ).onSuccess {
                callback(it)
            }.onFailure {
                callback(StepResponse(0, error = it.localizedMessage))
            }
        }
    }

    /**
     * A new InitializeRepository is created on every call, without forcing a refresh. The callback
     * is handed straight to it, so its result and thread are whatever initialize reports.
     */
    override fun exchangeKeys(callback: (InitializeResponse) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val initializeRepository = InitializeRepository()
            initializeRepository.initialize(
                force = false,
                callback = callback
            )
        }
    }

    /**
     * The token, client id, secret, target id and trace id are passed to the repository by
     * position, in that order.
     */
    override fun getAutoConnectToken(
        token: String,
        clientId: String,
        clientSecret: String,
        targetId: String,
        traceParentId: String?,
        callback: (AutoConnectTokenResp) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            tokenRepository.autoconnect(
                token,
                clientId,
                clientSecret,
                targetId,
                traceParentId
            ).onSuccess {
                callback(it)
            }.onFailure {
                // The failure response has the same shape as the others: 0 and the message in
                // error.
                callback(AutoConnectTokenResp(0, error = it.localizedMessage))
            }
        }
    }

    override fun logout(
        token: String,
        clientId: String?,
        traceParentId: String?,
        callback: (RevokeTokenResp) -> Unit
    ) {
        // clientId may be null and is passed to revoke as is.
        CoroutineScope(Dispatchers.IO).launch {
            tokenRepository.revoke(
                clientId = clientId,
                token = token,
                traceParent = traceParentId
            ).onSuccess {
                callback(it)
            }.onFailure {
                // Unlike the other failure paths, the message is passed as the second positional
                // argument of RevokeTokenResp rather than by name.
                callback(RevokeTokenResp(0, it.localizedMessage))
            }
        }
    }

    override fun refreshToken(
        refreshToken: String,
        clientId: String,
        traceParentId: String?,
        callback: (Token) -> Unit
    ) {
        // The refresh token and client id go to the repository unchanged, and a new Token comes
        // back through the callback.
        CoroutineScope(Dispatchers.IO).launch {
            tokenRepository.refresh(
                clientId = clientId,
                refreshToken = refreshToken,
                traceParent = traceParentId
            ).onSuccess {
                callback(it)
            }.onFailure {
                callback(Token(0, error = it.localizedMessage))
            }
        }
    }

    override fun skipOtpStep(
        sessionId: String,
        stepType: String,
        traceParentId: String?,
        callback: (StepResponse) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // The session id, step type and trace id are passed by position, in that order.
            stepRepository.skip(sessionId, stepType, traceParentId)
                .onSuccess {
                    callback(it)
                }.onFailure {
                    callback(StepResponse(0, error = it.localizedMessage))
                }
        }
    }

    override fun startAuthenticationSession(
        request: SessionRequest,
        traceParentId: String?,
        callback: (CreateSessionResponse) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // A failure here yields a CreateSessionResponse with 0 and the message, so callers
            // must check error before using any session data.
            sessionRepository.start(
                sessionRequest = request,
                traceParent = traceParentId
            ).onSuccess {
                callback(it)
            }.onFailure {
                callback(CreateSessionResponse(0, error = it.localizedMessage))
            }
        }
    }

    override fun startAuthenticationSessionStep(
        sessionId: String,
        stepType: String,
        traceParentId: String?,
        callback: (StepResponse) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // Starting a step uses the same success and failure handling as skipping or completing
            // one. Each reports a StepResponse.
            stepRepository.start(
                sessionId = sessionId,
                stepType = stepType,
                traceParent = traceParentId
            ).onSuccess {
                callback(it)
            }.onFailure {
                callback(StepResponse(0, error = it.localizedMessage))
            }
        }
    }

}
