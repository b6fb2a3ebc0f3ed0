@file:JvmName("AgentRuntimeKt")

package com.altatix.agent.runtime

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
