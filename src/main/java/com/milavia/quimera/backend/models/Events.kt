/*
 * Describes one numbered event with its module, params, protocol, base, port and endpoint.
 */
package com.milavia.quimera.backend.models

data class Events(
    val base: String,
    val endpoint: String,
    val event_num: Int,
    val module: String,
    val params: List<String>,
    val port: String,
    val protocol: String
)
