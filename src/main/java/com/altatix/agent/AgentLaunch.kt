package com.altatix.agent

/** A saved command for one provider. */
data class AgentLaunch(
    /** Your display name for this command, if any. */
    val label: String? = null,
    /** The full fresh-session command. */
    val command: String? = null,
    /** Template that opens a saved CLI session. */
    val resumeArgs: String? = null,
)
