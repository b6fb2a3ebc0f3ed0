package com.altatix.agent.runtime

import com.altatix.ai.provider.cli.StdioProcess
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The part of an agent runtime shared by backends that talk to a CLI process over its
 * standard streams: waiting for a turn, interrupting it when cancelled, and closing the
 * process when the interruption is not honoured in time.
 */
abstract class StdioAgentRuntime<T : StdioAgentRuntime.Turn> : AgentRuntime {

  /** The process, if one has been started. Set back to null on close. */
  @Volatile protected var process: StdioProcess? = null

  /** The turn currently running, if any. */
  @Volatile protected var running: T? = null

  /**
   * One turn: its id, where to report, and a future completed when it is over.
   */
  open class Turn(val turnId: String, val sink: AgentSink) {
    /** Completed when the turn ends, normally or exceptionally. */
    val done: CompletableFuture<Unit> = CompletableFuture()

    /** Set once the turn has been asked to stop. */
    @Volatile var interrupted: Boolean = false
  }

  /**
   * Tell a running turn to stop, in whatever words the CLI listens to. Best effort: failures
   * are ignored.
   */
  protected abstract fun interrupt(run: T)

  override val alive: Boolean get() = process?.alive ?: false

  override fun close() {
    val p = process
    // Cleared before closing, so alive is false at once and a second close finds nothing to close.
    process = null
    p?.close()
  }

  /**
   * Wait for the turn to be over. Once [cancelled] says so, the turn is interrupted; if it is
   * still not over after [STOP_GRACE_NANOS], the process is closed.
   */
  protected fun await(run: T, cancelled: () -> Boolean) {
    var interruptedAt = 0L
    while (true) {
      try {
        // Waiting in POLL_MILLIS slices means a cancellation is noticed within about a quarter
        // second.
        run.done.get(POLL_MILLIS, TimeUnit.MILLISECONDS)
        return
      } catch (e: TimeoutException) {
        // Cancelled is asked only until it first says yes. An interruptedAt of zero means no
        // interrupt has been sent yet.
        if (interruptedAt == 0L && cancelled()) {
          run.interrupted = true
          interruptedAt = System.nanoTime()
          // A failing interrupt is swallowed. The grace period still runs, so close follows
          // anyway.
          runCatching { interrupt(run) }
        }
        // An interruption that is ignored for too long costs the process.
        if (interruptedAt != 0L && System.nanoTime() - interruptedAt > STOP_GRACE_NANOS) {
          close()
          return
        }
      } catch (e: ExecutionException) {
        // Rethrows the turn's own failure rather than the wrapper.
        throw e.cause ?: e
      }
    }
  }

  /** The last non-blank lines of stderr, shortened, or [fallback] when there are none. */
  protected fun lastWords(stderr: String, fallback: String): String =
    stderr.lines().filter { it.isNotBlank() }.takeLast(4).joinToString(" ").take(600).ifBlank { fallback }

  companion object {
    private const val POLL_MILLIS = 250L
    /**
     * 15 seconds. The check runs once per poll, so close may come up to 250 ms later.
     */
    const val STOP_GRACE_NANOS: Long = 15_000_000_000L
  }
}
