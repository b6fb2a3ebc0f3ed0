package com.altatix.process

import kotlin.time.Duration

/** Runs short commands to their end. */
interface Processes {
    /** Runs [spec] for at most [timeout]; throws [ProcessFailure] when it cannot start or runs out of time. */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/** How a finished command ended: its exit code and its output. */
data class ProcessResult(val exitCode: Int, val output: String)
