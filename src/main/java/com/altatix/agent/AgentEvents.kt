package com.altatix.agent

import com.altatix.client.response.AgentEvent
import java.util.LinkedHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * Each turn's events in the order they were published, numbered from 1, so a follower that
 * drops can come back for what it missed.
 */
class AgentEvents {
    /** An event and its number in its turn. */
    data class Numbered(val seq: Int, val event: AgentEvent)

    private class Turn {
        val events = ArrayList<Numbered>()
        val size = MutableStateFlow(0)
    }

    private val turns = LinkedHashMap<String, Turn>()

    /** Starts a turn's log; the oldest logs go once more than [KEPT] are held. */
    fun open(turnId: String) = synchronized(turns) {
        turns.getOrPut(turnId) { Turn() }
        while (turns.size > KEPT) turns.remove(turns.keys.first())
    }

    fun publish(turnId: String, event: AgentEvent) {
        val turn = synchronized(turns) { turns[turnId] } ?: return
        synchronized(turn) {
            turn.events.add(Numbered(turn.events.size + 1, event))
            turn.size.value = turn.events.size
        }
    }

    fun known(turnId: String): Boolean = synchronized(turns) { turnId in turns }

    /**
     * The turn's events numbered past [after], then each new one as it comes, ending after the
     * turn's done; null for a turn not known here.
     */
    fun follow(turnId: String, after: Int): Flow<Numbered>? {
        val turn = synchronized(turns) { turns[turnId] } ?: return null
        return flow {
            var next = maxOf(after, 0)
            while (true) {
                val fresh = synchronized(turn) { turn.events.drop(next) }
                for (numbered in fresh) {
                    emit(numbered)
                    if (numbered.event.type == "done") return@flow
                }
                next += fresh.size
                val seen = next
                turn.size.first { it > seen }
            }
        }
    }

    private companion object {
        const val KEPT = 500
    }
}
