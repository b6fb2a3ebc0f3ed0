package com.altatix.client.response

/** A model an agent offers, with the efforts it takes. */
data class AgentModelOption(
    val id: String,
    val name: String,
    val description: String? = null,
    val efforts: List<String> = emptyList(),
    val defaultEffort: String? = null,
)
