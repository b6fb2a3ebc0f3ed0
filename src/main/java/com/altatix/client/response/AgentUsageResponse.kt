package com.altatix.client.response

/** Tokens and cost spent, and how full the context is. */
data class AgentUsageResponse(
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cachedTokens: Long = 0,
    val costUsd: Double? = null,
    val contextTokens: Long? = null,
    val contextWindow: Long? = null,
)
