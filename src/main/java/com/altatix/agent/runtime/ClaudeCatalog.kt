package com.altatix.agent.runtime

import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentModelOption

/**
 * Claude's catalog: its models and commands.
 */
data class ClaudeCatalog(
    val models: List<AgentModelOption>,
    val commands: List<AgentCommand>,
)
