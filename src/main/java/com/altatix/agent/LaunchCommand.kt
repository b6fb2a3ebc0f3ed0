/*
 * Holds a path and two string lists; only args defaults to empty, so callers must always supply
 * resume.
 */
package com.altatix.agent

data class LaunchCommand(
    val path: String,
    val args: List<String> = emptyList(),
    val resume: List<String>,
)
