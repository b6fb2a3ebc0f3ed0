@file:JvmName("AgentRuntimeKt")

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

/** A command piece joined onto a shell line, quoted only when it needs it. */
internal fun shellWord(word: String): String =
    if (word.matches(Regex("[A-Za-z0-9._:/=@+-]+"))) word else "'" + word.replace("'", "'\\''") + "'"

/** Tells the agent how to write code references so the app can link them. */
internal const val LINKABLE_REFERENCES: String = "Your replies are shown in an app that links code references. " +
    "Write a file or folder as its path from the project root in backticks " +
    "(`src/shop/Pricing.kt`, `src/shop/`), with `:line` or `:start-end` when pointing at lines, " +
    "and a class or function as `Owner.name` or `Name` in backticks."

/**
 * Keeps the first max characters and appends how many were cut, so the result can exceed max.
 * 30,000 characters become 24,000 plus "6000 more". Null passes through.
 */
internal fun clip(text: String?, max: Int = 24_000): String? =
    if (text != null && text.length > max) text.take(max) + "\n… ${text.length - max} more characters" else text

/** [clip] called on the text itself. */
@JvmName("clipText")
internal fun String?.clip(max: Int = 24_000): String? = clip(this, max)
