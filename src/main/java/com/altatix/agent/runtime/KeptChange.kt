package com.altatix.agent.runtime

import java.nio.file.Path

/**
 * A file change with its content on both sides: [before] is what the file held before the
 * edit, [after] what it holds after it. Either side may be `null`.
 */
data class KeptChange(
    val file: Path,
    val before: String?,
    val after: String?,
)
