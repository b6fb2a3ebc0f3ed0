package com.altatix.ai.usage

/** Where the caller keeps what each model call spent. */
interface UsageRecorder {
    fun record(
        provider: String,
        model: String,
        inputTokens: Long,
        outputTokens: Long,
        latencyMs: Long,
        ok: Boolean,
        turnId: String?,
    )
}
