package com.altatix.client.response

/** A question an agent asks, with the answers it offers. */
data class AgentQuestion(
    val question: String,
    val header: String? = null,
    val options: List<AgentQuestionOption> = emptyList(),
)
