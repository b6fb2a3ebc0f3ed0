package com.altatix.agent.acp

import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.client.response.AgentModeOption

/** Goose. Uses the framework defaults. */
class GooseProvider(env: Map<String, String>) : AcpProvider(AcpAgents.GOOSE, env) {
    // No curated modes are offered.
    override val curatedModes: List<AgentModeOption> = emptyList()
}
