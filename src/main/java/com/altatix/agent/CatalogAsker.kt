package com.altatix.agent

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Asks a provider's CLI what it offers — its models and its skills — and remembers the answer
 * per folder for a while.
 *
 * Answers are fetched in the background; when one lands in the cache, [revision] ticks so whatever
 * is watching learns of it.
 */
class CatalogAsker(private val ask: Boolean) : AutoCloseable {

    /**
     * SupervisorJob keeps one failed ask from cancelling the others, and at most ASKS (4) CLI
     * calls run at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(ASKS))
    private val asking = ConcurrentHashMap.newKeySet<String>()
    private val changes = MutableStateFlow(0L)

    /** Ticks when an asked answer lands, so a watcher sends the folder again. */
    val revision: StateFlow<Long> = changes.asStateFlow()

    /** Whether any asking is underway. */
    internal fun asking(): Boolean = asking.isNotEmpty()

    /** Something changed that a watcher should hear about. */
    fun changed() {
        changes.update { it + 1 }
    }

    /**
     * Asks the provider again in the background, unless asking is off, the cached answer is still
     * fresh and not forced, or the same provider and folder are already being asked.
     */
    fun <T : Any> refresh(
        provider: String,
        path: String,
        folder: Path,
        cache: ConcurrentHashMap<String, Cached<T>>,
        force: Boolean = false,
        fetch: (String, Path) -> T?,
    ) {
        val key = folder.toString()
        val known = cache[key]
        val fresh = known != null && System.currentTimeMillis() - known.at < CATALOG_TTL_MS
        // The ask is skipped if this provider and folder are already in flight. Keys carry the
        // provider because several providers may ask about the same folder.
        if (!ask || (fresh && !force) || !asking.add("$provider:$key")) return
        scope.launch {
            // runInterruptible lets close() interrupt a blocking CLI call instead of waiting for
            // it to finish.
            val answer = runInterruptible { fetch(path, folder) } ?: return@launch
            // A watcher is woken only when the answer differs from the one before.
            val before = cache.put(key, Cached(System.currentTimeMillis(), answer))
            if (before?.value != answer) changed()
        }.invokeOnCompletion {
            // This runs on success, failure or cancellation, so a failed ask never blocks later
            // asks for the same key.
            asking.remove("$provider:$key")
        }
    }

    override fun close() {
        scope.cancel()
    }

    /** When an answer was learned, and what it was. */
    class Cached<T>(val at: Long, val value: T)

    companion object {
        /**
         * 10 × 60,000 ms = 600,000 ms, which is ten minutes. A stale answer is still served until
         * a newer one replaces it.
         */
        const val CATALOG_TTL_MS = 10 * 60_000L
        private const val ASKS = 4
    }
}
