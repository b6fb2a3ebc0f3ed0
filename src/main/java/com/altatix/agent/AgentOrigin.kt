package com.altatix.agent

/** Why a session was started. */
object AgentOrigin {
    /**
     * Values for the origin parameter of AgentManager.send.
     */
    const val REVIEW_TEST = "review-test"
    const val FIND_BUGS = "find-bugs"
}
