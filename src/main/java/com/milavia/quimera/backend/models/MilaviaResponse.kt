/*
 * Wraps a Data payload with a status string and Tokens, all non-null.
 */
package com.milavia.quimera.backend.models

data class MilaviaResponse(
    val data: Data,
    val status: String,
    val tokens: Tokens
)
