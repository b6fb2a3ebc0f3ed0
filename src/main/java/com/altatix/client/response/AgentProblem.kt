package com.altatix.client.response

/** Something that keeps an agent from running, and the command that fixes it. */
data class AgentProblem(
    val message: String,
    val fix: String? = null,
)
