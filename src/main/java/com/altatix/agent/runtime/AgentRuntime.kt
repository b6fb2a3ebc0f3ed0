package com.altatix.agent.runtime

import com.altatix.client.request.AgentImage

/**
 * One agent provider.
 */
interface AgentRuntime : AutoCloseable {
    /**
     * Only steers has a default; every other member must be written by each provider. As an
     * AutoCloseable, a runtime is owned by whoever closes it.
     */
    val alive: Boolean

    /**
     * Runs one turn. [cliSessionId] names a stored conversation to resume; `null` starts a fresh
     * one. [sink] receives the output.
     */
    fun turn(
        turnId: String,
        text: String,
        images: List<AgentImage>,
        settings: AgentSettings,
        cliSessionId: String?,
        sink: AgentSink,
        cancelled: () -> Boolean,
    )

    /**
     * Whether the running turn takes a note injected mid-reply ([steer]).
     */
    val steers: Boolean get() = true

    /**
     * Steers the in-flight reply, or returns false when it could not.
     */
    fun steer(text: String, images: List<AgentImage>): Boolean

    /** Applies new settings. */
    fun apply(settings: AgentSettings, restart: Boolean): Boolean

    /** The shell command that resumes this provider's conversation in a terminal. */
    fun terminalCommand(settings: AgentSettings, cliSessionId: String): String

    /**
     * A watermark that [importSince] later reads from.
     */
    fun mark(settings: AgentSettings, cliSessionId: String): String

    /** Imports what happened in the conversation after [mark]; returns how much it added. */
    fun importSince(
        mark: String,
        settings: AgentSettings,
        cliSessionId: String,
        sinkFor: (String) -> AgentSink,
    ): Int

}
