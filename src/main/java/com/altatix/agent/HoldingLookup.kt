/*
 * Exposes DefaultAgentManager.holding as a plain (String) -> Int function value.
 */
package com.altatix.agent

internal class HoldingLookup(
    private val receiver: DefaultAgentManager,
) : (String) -> Int {
    override fun invoke(name: String): Int = receiver.holding(name)
}
