package com.altatix.agent.health

/**
 * A nonzero exit still comes back as an answer; null means no outcome at all.
 */
interface CliProbe {
    /** The one outcome of running a CLI with [command] (executable first), or null when it cannot run. Never throws. */
    suspend fun run(command: List<String>): ProbeAnswer?
}
