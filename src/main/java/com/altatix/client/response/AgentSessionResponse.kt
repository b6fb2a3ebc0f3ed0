package com.altatix.client.response

/** One session as the list shows it; [state] is idle, running or waiting. */
data class AgentSessionResponse(
    val id: String,
    val provider: String,
    val title: String,
    val model: String,
    val effort: String?,
    val mode: String,
    val state: String,
    val createdAt: Long,
    val updatedAt: Long,
    val actualModel: String? = null,
    val usage: AgentUsageResponse? = null,
    val turnId: String? = null,
    /** Handed off to a terminal and not yet synced back. */
    val handedOff: Boolean = false,
    val inTerminal: Boolean = false,
    val recording: String? = null,
)
