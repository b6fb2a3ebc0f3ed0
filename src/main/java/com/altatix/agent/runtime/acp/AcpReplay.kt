package com.altatix.agent.runtime.acp

import tools.jackson.databind.JsonNode

/**
 * Groups an agent's `session/load` replay back into the turns it recorded.
 *
 * The replay carries no turn boundary - just the updates in order. But a user
 * message always OPENS a turn, so following the stream and starting a [Turn]
 * on every user chunk leaves each turn holding only what the agent did after it.
 */
class AcpReplay {

    class Turn(
        var said: String = "",
        val updates: MutableList<JsonNode> = ArrayList(),
    )

    val turns = ArrayList<Turn>()

    /** Feed one session update, in the order the agent sent it. */
    fun add(update: JsonNode) {
        if (update.path("sessionUpdate").asString("") == "user_message_chunk") {
            // A chunk with no type counts as text; other content adds no text but still opens a
            // turn.
            val content = update.path("content").takeIf { it.path("type").asString("text") == "text" }
            val said = content?.path("text")?.asString("") ?: ""
            val open = turns.lastOrNull()
            // Back-to-back user chunks with no agent update between them are one message split up,
            // so they join the open turn's text.
            if (open != null && open.updates.isEmpty()) {
                open.said = open.said + said
            } else {
                turns.add(Turn(said))
            }
        } else {
            // Updates that come before any user message still get a turn
            // rather than being dropped; the first prompt opens the next turn.
            (turns.lastOrNull() ?: Turn().also { turns.add(it) }).updates.add(update)
        }
    }
}
