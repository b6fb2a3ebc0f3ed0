package com.altatix.notification

/** A place in the app a notification opens. */
data class Link(val target: String, val id: String) {
    companion object {
        /** An agent session. */
        fun agent(sessionId: String) = Link("agent", sessionId)
    }
}
