/*
 * Describes the JSON body that opens a session with a PKCE S256 challenge; SessionMapper sets the
 * token and idp after construction.
 */
package com.ixdebex.connect.internal.features.session.models.request

import com.ixdebex.connect.internal.utils.generateCodeChallengeS256
import com.google.gson.annotations.SerializedName

internal data class SessionRequestEntity(
    @SerializedName("access_token")
    var accessToken: String? = null,
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("redirect_uri")
    val redirectUri: String,
    val scopes: List<String>,
    val tenant: String,
    @SerializedName("code_challenge_method")
    var codeChallengeMethod: String = "S256",
    @SerializedName("code_challenge")
    var codeChallenge: String = generateCodeChallengeS256(),
    @SerializedName("idp")
    var idp: Idp? = null
)
