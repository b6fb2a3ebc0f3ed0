package com.altatix.client.request

/** New settings for a session; a null field keeps what it has. */
data class AgentSettingsRequest(
    val sessionId: String,
    val model: String? = null,
    val effort: String? = null,
    val mode: String? = null,
)
