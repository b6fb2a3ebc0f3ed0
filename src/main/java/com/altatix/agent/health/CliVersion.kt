package com.altatix.agent.health

/** Picks a CLI's version number out of its banner. */
object CliVersion {

    /**
     * At least one dot is required, so a bare "42" never matches, and "1.2.3-beta (x)" yields
     * "1.2.3-beta".
     */
    private val VERSION = Regex("""\d+(?:\.\d+)+[\w.+-]*""")

    /** The first `x.y` (or `x.y.z`) run in the [output], or null. */
    fun of(output: String): String? = VERSION.find(output)?.value
}
