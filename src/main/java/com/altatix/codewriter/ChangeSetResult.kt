package com.altatix.codewriter

/**
 * What became of a change set: the paths written, the ones that no longer held what was expected,
 * and the ones left alone because an earlier one conflicted.
 */
data class ChangeSetResult(
    val applied: List<String>,
    val conflicts: List<Conflict>,
    val untouched: List<String>,
) {
    /** A file that changed since; [missing] when it is gone. */
    data class Conflict(val path: String, val missing: Boolean)

    val complete: Boolean get() = conflicts.isEmpty() && untouched.isEmpty()
}
