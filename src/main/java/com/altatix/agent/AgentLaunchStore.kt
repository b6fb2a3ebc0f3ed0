package com.altatix.agent

import com.altatix.client.Json
import tools.jackson.core.type.TypeReference
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Persisted custom launch commands, keyed by provider in a JSON file. */
class AgentLaunchStore(private val file: Path) {
    private val current = AtomicReference<Map<String, AgentLaunch>?>(null)

    /**
     * The first call loads the file once. compareAndSet keeps any map a concurrent save already
     * stored.
     */
    fun get(): Map<String, AgentLaunch> = current.get() ?: read().also { current.compareAndSet(null, it) }

    /** Persists a launch. A launch that sets nothing returns to the default. */
    suspend fun save(id: String, launch: AgentLaunch): Map<String, AgentLaunch> = withContext(NonCancellable + Dispatchers.IO) {
        // One save at a time, so each starts from the map the one before it stored.
        synchronized(current) {
            val map = get().toMutableMap()
            // A launch equal to AgentLaunch() has every field null, so its entry is removed.
            if (launch == AgentLaunch()) map.remove(id) else map[id] = launch
            val next = map.toMap()

            Files.createDirectories(file.parent)
            // The temp file sits in the same directory, so the atomic move replaces the file whole and
            // readers never see half-written JSON.
            val temp = Files.createTempFile(file.parent, "agent-commands-", ".tmp")
            try {
                Files.writeString(temp, Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(next))
                // NonCancellable lets this write finish even if the caller is cancelled.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move the temp file is gone, so this only cleans up after a failed
                // write.
                Files.deleteIfExists(temp)
            }

            // The cache changes only after the file has been replaced.
            current.set(next)
            next
        }
    }

    private fun read(): Map<String, AgentLaunch> = runCatching {
        // A missing, unreadable or malformed file reads as an empty map.
        if (Files.isRegularFile(file)) Json.mapper.readValue(Files.readString(file), LAUNCHES) else null
    }.getOrNull() ?: emptyMap()

    private companion object {
        val LAUNCHES = object : TypeReference<Map<String, AgentLaunch>>() {}
    }
}
