/*
 * Payload of WWLoginResponse, holding only a user_id that, unlike Data's, cannot be null.
 */
package com.milavia.quimera.backend.models

data class LoginData(
    val user_id: String
)
