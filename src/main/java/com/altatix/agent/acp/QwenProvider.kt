/*
 * Binds AcpAgents.QWEN to the AcpProvider base, passing only the environment map so the probe
 * argument keeps the base's default, and lists four curated modes without overriding
 * curatedDefaultMode.
 */
package com.altatix.agent.acp

import com.altatix.agent.runtime.acp.AcpOptions
import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.client.response.AgentModeOption

/** Qwen. Its four modes are permission levels (default / auto-edit / plan / yolo). */
class QwenProvider(env: Map<String, String>) : AcpProvider(AcpAgents.QWEN, env) {
    /**
     * Ids are passed as written, so "auto-edit" here differs from GeminiProvider's "autoEdit".
     */
    override val curatedModes: List<AgentModeOption> = listOf(
        AcpOptions.mode("default", "Default", "Asks before edits and commands."),
        AcpOptions.mode("auto-edit", "Auto edit", "Edits files without asking; asks before commands."),
        AcpOptions.mode("plan", "Plan", "Reads and plans; changes nothing."),
        AcpOptions.mode("yolo", "YOLO", "Edits and runs anything without asking."),
    )
}
