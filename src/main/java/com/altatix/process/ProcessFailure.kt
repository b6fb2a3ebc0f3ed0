package com.altatix.process

/** A command that could not start, or did not end in time. */
class ProcessFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
