/*
 * Binds AcpAgents.GROK to the shared AcpProvider base, forwarding the environment map and a CLI
 * probe that defaults to a ProcessCliProbe with a twenty-second timeout unless a caller injects
 * another.
 */
package com.altatix.agent.acp

import com.altatix.agent.health.CliProbe
import com.altatix.agent.health.ProcessCliProbe
import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.client.response.AgentModeOption
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Grok. No curated modes are offered. */
class GrokProvider(
    env: Map<String, String>,
    probe: CliProbe = ProcessCliProbe(timeout = 20.toDuration(DurationUnit.SECONDS)),
) : AcpProvider(AcpAgents.GROK, env, probe) {
    override val curatedModes: List<AgentModeOption> = emptyList()
}
