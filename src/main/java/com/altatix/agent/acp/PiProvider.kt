package com.altatix.agent.acp

import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.client.response.AgentModeOption

/** Pi. Uses the framework defaults. */
class PiProvider(env: Map<String, String>) : AcpProvider(AcpAgents.PI, env) {
    // No curated modes are offered.
    override val curatedModes: List<AgentModeOption> = emptyList()
}
