/*
 * Passes each exit code and output string it receives on to the receiver's onExit.
 */
package com.altatix.agent.runtime

internal class OnExitRelay(private val receiver: CodexRuntime) : (Int, String) -> Unit {
    override fun invoke(code: Int, output: String) { receiver.onExit(code, output) }
}
