package com.altatix.client.response

/** One agent as the pickers show it. */
data class AgentProviderResponse(
    val id: String,
    val label: String,
    val installed: Boolean,
    val detail: String,
    val models: List<AgentModelOption> = emptyList(),
    /** live, cli or curated. */
    val modelsSource: String? = null,
    val efforts: List<String> = emptyList(),
    val modes: List<AgentModeOption> = emptyList(),
    val defaultModel: String? = null,
    val defaultMode: String? = null,
    val commands: List<AgentCommand> = emptyList(),
    /** The protocol family it is driven over. */
    val family: String? = null,
    val resumeCommand: String? = null,
)
