package com.altatix.agent.acp

import com.altatix.agent.health.CliProbe
import com.altatix.agent.health.ProcessCliProbe
import com.altatix.agent.health.SignIn
import com.altatix.agent.runtime.acp.AcpOptions
import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.client.response.AgentModeOption
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Cursor. Offers three curated modes (agent / plan / ask), with `agent` as the default, and reads
 * its sign-in state from the CLI's `status` output.
 */
class CursorProvider(
    env: Map<String, String>,
    probe: CliProbe = ProcessCliProbe(timeout = 20.toDuration(DurationUnit.SECONDS)),
) : AcpProvider(AcpAgents.CURSOR, env, probe) {
    override val curatedModes: List<AgentModeOption> = listOf(
        AcpOptions.mode("agent", "Agent", "Edits and runs commands, asking as your Cursor permissions say."),
        AcpOptions.mode("plan", "Plan", "Plans and asks before it builds."),
        AcpOptions.mode("ask", "Ask", "Reads and answers; changes nothing."),
    )
    /**
     * This must stay equal to one of the mode ids listed above; renaming "agent" there means
     * changing it here too.
     */
    override val curatedDefaultMode = "agent"

    // The negated phrases are checked first, since "not logged in" also contains "logged in".
    override suspend fun signIn(path: String, probe: CliProbe): SignIn {
        // A null run result or missing output gives UNKNOWN, not SIGNED_OUT. Lowercasing makes the
        // phrase checks below case-insensitive, so "Logged In" also counts.
        val said = probe.run(listOf(path, "status"))?.output?.lowercase() ?: return SignIn.UNKNOWN
        return when {
            "not logged in" in said || "not authenticated" in said -> SignIn.SIGNED_OUT
            "logged in" in said -> SignIn.READY
            else -> SignIn.UNKNOWN
        }
    }
}
