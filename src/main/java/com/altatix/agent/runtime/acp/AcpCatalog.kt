package com.altatix.agent.runtime.acp

import com.altatix.client.response.AgentCommand

/**
 * What an adapter learned about the agent's session: the configurable
 * options ([options]) and the agent-advertised slash commands ([commands]).
 */
data class AcpCatalog(
    val options: AcpOptions = AcpOptions(),
    val commands: List<AgentCommand> = emptyList(),
)
