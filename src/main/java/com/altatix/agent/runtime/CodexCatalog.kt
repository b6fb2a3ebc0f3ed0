package com.altatix.agent.runtime

import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentModelOption

/**
 * Codex's catalog: the models it serves and the skills it loads.
 */
data class CodexCatalog(
    val models: List<AgentModelOption>,
    val skills: List<AgentCommand>,
)
