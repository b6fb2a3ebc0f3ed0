/*
 * Holds a verdict kind with an optional message, per-key answers and a mode.
 */
package com.altatix.agent.runtime

data class Decision(
    val kind: String,
    val message: String? = null,
    val answers: Map<String, String> = emptyMap(),
    val mode: String? = null,
) {
    /**
     * Deny, or any unknown kind, reads as not allowed.
     */
    val allowed get() = kind == ALLOW || kind == ALLOW_SESSION

    companion object {
        const val ALLOW = "allow"
        const val ALLOW_SESSION = "allow_session"
        const val DENY = "deny"
    }
}
