package com.altatix.agent

/**
 * Only words and problem may be null; resume is always a list, possibly empty.
 */
data class ResolvedLaunch(
    val label: String,
    val command: String,
    val resumeCommand: String,
    val resumeArgs: String,
    val words: List<String>?,
    val resume: List<String>,
    val problem: String?,
)
