package com.altatix.process

/**
 * A command to run: [scrub] names variables and [scrubPrefixes] starts of names that are taken
 * out of the inherited environment; [keepStderr] merges stderr into the output.
 */
data class ProcessSpec(
    val command: List<String>,
    val scrub: Set<String> = emptySet(),
    val scrubPrefixes: Set<String> = emptySet(),
    val keepStderr: Boolean = false,
)
