package com.altatix.client.request

/** Puts back a step's file changes; a null path takes all of them. */
data class AgentRevertRequest(
    val sessionId: String,
    val itemId: String,
    val path: String? = null,
)
