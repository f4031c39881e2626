/*
 * Maps the token endpoint's response model onto the client's Token, field by field.
 */
package com.ixdebex.connect.internal.features.token.models.mapper

import com.ixdebex.connect.client.models.token.Token
import com.ixdebex.connect.internal.features.token.models.response.TokenResponse

internal object TokenMapper {

    /**
     * The space-separated scope becomes a list; an expiresIn that is not a number stays null.
     */
    fun mapFromResponse(response: TokenResponse): Token {
        // Empty pieces from doubled spaces are dropped, so "openid  email" gives [openid, email];
        // a null scope stays null rather than becoming an empty list.
        return Token(
            status = response.status,
            accessToken = response.accessToken,
            refreshToken = response.refreshToken,
            tokenType = response.tokenType,
            scopes = response.scope?.split(" ")?.filter { it.isNotEmpty() },
            error = response.error,
            expiresIn = response.expiresIn?.toLongOrNull(),
            requestId = response.requestId
        )
    }
}
