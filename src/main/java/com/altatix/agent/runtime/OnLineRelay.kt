/*
 * Passes each line it is invoked with on to the receiver's onLine.
 */
package com.altatix.agent.runtime

internal class OnLineRelay(private val receiver: CodexRuntime) : (String) -> Unit {
    override fun invoke(line: String) { receiver.onLine(line) }
}
