package com.ixdebex.connect.internal.features.initialize.models.response

import v7.c_2

/**
 * keys is nullable, so callers must handle null as well as an empty list.
 */
data class JsonWebKeys(@field:c_2("keys") val keys: List<JsonWebKey>?)
