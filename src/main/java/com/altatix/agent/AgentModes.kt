package com.altatix.agent

/** Permission modes, one vocabulary for every provider. */
object AgentModes {
    /** The runtime stops before each edit and command. */
    const val ASK = "Ask before edits"
    /**
     * Every provider shares these values, so renaming one changes it for all of them.
     */
    const val APPROVE_EDITS = "Approve edits"
    const val PLAN = "Plan"
    const val FULL_ACCESS = "Full access"
}
