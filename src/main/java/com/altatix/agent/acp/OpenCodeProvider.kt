/*
 * Binds AcpAgents.OPENCODE to the shared AcpProvider base, forwarding the environment map and a
 * CLI probe that defaults to a ProcessCliProbe with a twenty-second timeout, and supplies two
 * curated modes.
 */
package com.altatix.agent.acp

import com.altatix.agent.health.CliProbe
import com.altatix.agent.health.ProcessCliProbe
import com.altatix.agent.runtime.acp.AcpOptions
import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.client.response.AgentModeOption
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** OpenCode. Modes are `build` and `plan`, with `build` as the default. */
class OpenCodeProvider(
    env: Map<String, String>,
    probe: CliProbe = ProcessCliProbe(timeout = 20.toDuration(DurationUnit.SECONDS)),
) : AcpProvider(AcpAgents.OPENCODE, env, probe) {
    /**
     * Two entries: build defers to the user's OpenCode permissions, while plan is described as
     * read-only.
     */
    override val curatedModes: List<AgentModeOption> = listOf(
        AcpOptions.mode("build", "Build", "Edits and runs commands, as your OpenCode permissions say."),
        AcpOptions.mode("plan", "Plan", "Reads and plans; changes nothing."),
    )
    /**
     * Names the first entry of curatedModes by its first argument, "build".
     */
    override val curatedDefaultMode = "build"
}
