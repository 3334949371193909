package com.milavia.quimera.tools

/**
 * Class that contains shared tokens
 */
class Token {
    /**
     * API Token for Quimera backend calls
     */
    var apiToken: String? = null
        get() = field ?: ""

    /**
     * Game operation for Quimera backend calls
     */
    var gameOperation: String? = null
        get() = field ?: ""

    /**
     * The getters already turn null into "", so the elvis fallbacks never apply.
     */
    fun getTokensForLog(sdk_v: String): Map<String, String> {
        return mutableMapOf(
            "sdk_v" to sdk_v,
            "api_token" to (apiToken ?: ""),
            "game_operation" to (gameOperation ?: "")
        )
    }

    /**
     * Clears all variables from this class.
     */
    fun clear() {
        // Setting null makes both getters return "" until new values are set.
        gameOperation = null
        apiToken = null
    }
}
