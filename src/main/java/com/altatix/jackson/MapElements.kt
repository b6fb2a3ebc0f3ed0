package com.altatix.jackson

import tools.jackson.databind.JsonNode

/** Each element of an array node mapped; a missing or non-array node gives an empty list. */
fun <T> JsonNode.mapElements(transform: (JsonNode) -> T): List<T> =
    if (isArray) map(transform) else emptyList()

/** The same, called with the node as an argument. */
@JvmName("mapElementsOf")
fun <T> mapElements(node: JsonNode, transform: (JsonNode) -> T): List<T> = node.mapElements(transform)
