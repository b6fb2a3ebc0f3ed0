/*
 * Ties the ANTIGRAVITY agent spec to AcpProvider, passing the environment and probe through, and
 * supplies a fixed mode list shown until the agent reports its own.
 */
package com.altatix.agent.acp

import com.altatix.agent.health.CliProbe
import com.altatix.agent.health.ProcessCliProbe
import com.altatix.agent.runtime.acp.AcpOptions
import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.client.response.AgentModeOption
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class AntigravityProvider(
    env: Map<String, String>,
    probe: CliProbe = ProcessCliProbe(timeout = 20.toDuration(DurationUnit.SECONDS)),
) : AcpProvider(spec = AcpAgents.ANTIGRAVITY, env = env, probe = probe) {
    /**
     * No label here is "Ask before edits", so the curated default falls to the first entry,
     * "default", until a live catalog arrives.
     */
    override val curatedModes: List<AgentModeOption> =
        listOf(
            AcpOptions.mode("default", "Default", "Asks before edits and commands, as your permission settings say."),
            AcpOptions.mode("accept-edits", "Accept edits", "Edits files in the folder without asking."),
            AcpOptions.mode("auto", "Auto", "Approves edits and safe commands; asks before irreversible actions."),
            AcpOptions.mode("plan", "Plan", "Plans carefully before it changes anything."),
        )
}
