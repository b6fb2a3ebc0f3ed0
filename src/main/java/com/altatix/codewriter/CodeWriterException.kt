package com.altatix.codewriter

/** A change set that could not be written at all. */
class CodeWriterException(message: String, cause: Throwable? = null) : Exception(message, cause)
