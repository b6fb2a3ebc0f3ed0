package com.altatix.agent

/**
 * Read-only view of the sessions driven by the terminal.
 */
interface TerminalSessions {
    /** True when [cliSessionId] of [provider] is held by a terminal. */
    fun inTerminal(provider: String, cliSessionId: String): Boolean

    /** Recording for [cliSessionId], or null when there is none. */
    fun recordingOf(provider: String, cliSessionId: String): String?

    companion object {
        // Holds no terminal sessions, so every provider and id answers false here and has no
        // recording, giving null.
        val NONE: TerminalSessions = object : TerminalSessions {
            override fun inTerminal(provider: String, cliSessionId: String) = false
            override fun recordingOf(provider: String, cliSessionId: String): String? = null
        }
    }
}
