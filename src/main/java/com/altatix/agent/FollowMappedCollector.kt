/*
 * Adapts a collector of Int-keyed agent events so it accepts events keyed by any Number, narrowing
 * each key before passing it on.
 */
package com.altatix.agent

import com.altatix.client.response.AgentEvent
import kotlinx.coroutines.flow.FlowCollector

class FollowMappedCollector(
    private val downstream: FlowCollector<Pair<Int, AgentEvent>>,
) : FlowCollector<Pair<Number, AgentEvent>> {
    override suspend fun emit(value: Pair<Number, AgentEvent>) {
        // Going through toLong and then toInt keeps only the low 32 bits, so a key of 4294967297
        // reaches downstream as 1.
        val id = value.first.toLong()
        val event = value.second
        downstream.emit(id.toInt() to event)
    }
}
