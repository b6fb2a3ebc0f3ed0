/*
 * Exposes AgentProviders.runtime as a (String, Path) -> AgentRuntime function value, passing both
 * arguments through unchanged.
 */
package com.altatix.agent

import com.altatix.agent.runtime.AgentRuntime
import java.nio.file.Path

internal class RuntimeLookup(
    private val receiver: AgentProviders,
) : (String, Path) -> AgentRuntime {
    override fun invoke(
        name: String,
        path: Path,
    ): AgentRuntime = receiver.runtime(name, path)
}
