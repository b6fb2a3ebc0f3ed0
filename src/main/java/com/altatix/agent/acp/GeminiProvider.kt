package com.altatix.agent.acp

import com.altatix.agent.runtime.acp.AcpOptions
import com.altatix.ai.provider.acp.AcpAgents
import com.altatix.client.response.AgentModeOption

/**
 * Gemini. Offers three curated modes (default / autoEdit / yolo) and picks a sign-in method
 * without asking when it can.
 */
class GeminiProvider(env: Map<String, String>) : AcpProvider(AcpAgents.GEMINI, env) {
    override val curatedModes: List<AgentModeOption> = listOf(
        AcpOptions.mode("default", "Default", "Asks before edits and commands."),
        AcpOptions.mode("autoEdit", "Auto edit", "Edits files without asking; asks before commands."),
        AcpOptions.mode("yolo", "YOLO", "Edits and runs anything without asking."),
    )

    // A key already in the environment wins; otherwise oauth-personal, when it is offered.
    override fun quietSignIn(offered: List<String>): String? {
        // A blank or whitespace-only key counts as absent, so it never selects gemini-api-key.
        val hasKey = env["GEMINI_API_KEY"]?.isNotBlank() == true
        return when {
            // The key is used only when that method is offered. Otherwise this falls through to
            // oauth-personal, and null is returned when neither is offered.
            hasKey && "gemini-api-key" in offered -> "gemini-api-key"
            "oauth-personal" in offered -> "oauth-personal"
            else -> null
        }
    }
}
