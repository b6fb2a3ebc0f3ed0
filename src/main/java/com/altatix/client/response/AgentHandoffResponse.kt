package com.altatix.client.response

/** The shell command that continues a session in a terminal, and the folder to run it in. */
data class AgentHandoffResponse(
    val command: String,
    val folder: String,
)
