package com.altatix.client.response

/** A slash command or skill an agent offers. */
data class AgentCommand(
    val name: String,
    val description: String? = null,
    val argumentHint: String? = null,
    val path: String? = null,
)
