package com.altatix.document

import java.nio.file.Path

/** Files relayed to an agent, kept per session. */
interface DocumentFiles {
    /** Saves [bytes] as [name] among [sessionId]'s files; returns where it now is. */
    fun save(sessionId: String, name: String, bytes: ByteArray): Path

    /** Removes every file kept for [sessionId]. */
    fun delete(sessionId: String)
}
