/*
 * Two non-null token strings, shared by MilaviaResponse and WWLoginResponse.
 */
package com.milavia.quimera.backend.models

data class Tokens(
    val api_token: String,
    val game_operation: String
)
