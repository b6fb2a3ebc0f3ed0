package com.altatix.agent.health

/** The one outcome of running a CLI: its exit code and merged output. */
data class ProbeAnswer(val exitCode: Int, val output: String)
