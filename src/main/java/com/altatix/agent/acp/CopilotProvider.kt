/*
 * Binds the COPILOT spec to AcpProvider; with no curated modes, only "As configured" is offered
 * until the agent reports modes.
 */
package com.altatix.agent.acp

import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.client.response.AgentModeOption

class CopilotProvider(env: Map<String, String>) : AcpProvider(spec = AcpAgents.COPILOT, env = env) {
    override val curatedModes = emptyList<AgentModeOption>()
}
