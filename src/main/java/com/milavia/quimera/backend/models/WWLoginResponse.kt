package com.milavia.quimera.backend.models

/**
 * Pairs LoginData with the same Tokens shape that MilaviaResponse uses.
 */
data class WWLoginResponse(
    val data: LoginData,
    val status: String,
    val tokens: Tokens
)
