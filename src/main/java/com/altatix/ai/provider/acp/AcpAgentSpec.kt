package com.altatix.ai.provider.acp

/**
 * The facts of one agent CLI spoken to over ACP: how it is started, installed, signed in and
 * resumed. [resumeArgs] gets the CLI's session id after it; [resumeCommand] is the program that
 * opens a saved session where it differs from [command].
 */
data class AcpAgentSpec(
    val id: String,
    val label: String,
    val command: String,
    val acpArgs: List<String>,
    val install: String,
    val installCommand: String,
    val signInCommand: String,
    val resumeArgs: String,
    val site: String,
    val resumeCommand: String? = null,
    /** Arguments that make the CLI list its models, a model a line; null where it has none. */
    val modelsArgs: List<String>? = null,
)
