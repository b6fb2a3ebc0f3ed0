package com.altatix.codewriter

/**
 * One file to write, by its path in the folder: [content] null deletes it. It lands only while the
 * file still holds [expected]; null expects no file.
 */
data class FileChange(
    val path: String,
    val content: String?,
    val expected: String?,
)
