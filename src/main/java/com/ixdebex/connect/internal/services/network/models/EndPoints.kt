/*
 * Maps each server operation to its relative path, written without a leading slash. GetToken and
 * GetAutoConnectToken share one path, so two constants can name the same endpoint.
 */
package com.ixdebex.connect.internal.services.network.models

internal enum class EndPoints( val endpoint: String ) {

    DoAppInstanceRegister("api/app-instance/register"),
    ServerParameters( ".well-known/openid-configuration/jwks" ),
    DoSessionStart("api/session/start"),
    DoSessionComplete("api/session/complete"),
    DoSessionStepStart("api/session/step/start"),
    DoSessionStepComplete("api/session/step/complete"),
    GetToken("connect/token"),
    RevokeToken("connect/revocation"),
    GetAutoConnectToken("connect/token")

}
