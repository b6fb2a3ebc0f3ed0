package com.altatix.agent.health

/** Whether a CLI can serve now. */
enum class SignIn { READY, SIGNED_OUT, EXPIRED, UNKNOWN }
