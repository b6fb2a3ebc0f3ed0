package com.altatix.client.response

/** One offered answer. */
data class AgentQuestionOption(
    val label: String,
    val description: String? = null,
)
