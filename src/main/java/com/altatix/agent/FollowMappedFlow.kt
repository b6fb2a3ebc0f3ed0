/*
 * Presents a Number-keyed event flow as an Int-keyed one; each collect call collects the source
 * anew, passing every item through FollowMappedCollector.
 */
package com.altatix.agent

import com.altatix.client.response.AgentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FollowMappedFlow(
    private val source: Flow<Pair<Number, AgentEvent>>,
) : Flow<Pair<Int, AgentEvent>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, AgentEvent>>) {
        source.collect(FollowMappedCollector(collector))
    }
}
