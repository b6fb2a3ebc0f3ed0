package com.altatix.agent.runtime

// Orders pairs by their flag, true first.
internal class CatalogOrder<T> : Comparator<Pair<T, Boolean>> {
    /**
     * Arguments are swapped so that true sorts before false. Equal flags compare as 0, so a stable
     * sort keeps their order.
     */
    override fun compare(a: Pair<T, Boolean>, b: Pair<T, Boolean>) = b.second.compareTo(a.second)
}
