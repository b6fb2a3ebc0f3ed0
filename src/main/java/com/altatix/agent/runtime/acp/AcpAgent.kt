package com.altatix.agent.runtime.acp

/**
 * The points where ACP agents differ, kept as data.
 */
interface AcpAgent {

    /** Human-facing name. */
    val label: String

    /**
     * The command that launches this agent's ACP server, as separate arguments.
     */
    val acpArgs: List<String>

    /** What our auth failure pushes the user toward: a command they run themselves (interactive). */
    val signInCommand: String

    /**
     * A sign-in command safe to run unattended, picked from [offered], or null when the
     * agent has none.
     */
    fun quietSignIn(offered: List<String>): String? = null
}
