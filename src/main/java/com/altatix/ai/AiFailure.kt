package com.altatix.ai

/** A failure the user sees: a stable [code] and a message in plain words. */
class AiFailure(
    val code: String,
    override val message: String,
    val retryable: Boolean = false,
) : RuntimeException(message)
