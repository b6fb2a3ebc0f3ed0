/*
 * Turns an agent session result (JSON) into lists of modes, models and reasoning efforts, with
 * their current values and the ids of the config options behind them. `of` keeps only `select`
 * entries from `configOptions` and finds each selector by category or id. For each field it
 * chooses between the legacy `modes`/`models` shape and the config options, and the order of
 * preference differs from field to field. `mode` gives each mode a normal label and a risk flag.
 * `with` lays a newer parse over an older one.
 */
package com.altatix.agent.runtime.acp

import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentModelOption
import com.altatix.jackson.mapElements
import tools.jackson.databind.JsonNode

data class AcpOptions(
    val modes: List<AgentModeOption> = emptyList(),
    val currentMode: String? = null,
    val models: List<AgentModelOption> = emptyList(),
    val currentModel: String? = null,
    val efforts: List<String> = emptyList(),
    val currentEffort: String? = null,
    // Ids of the config options behind the mode, model and effort selectors,
    // when the result reports them.
    val modeOption: String? = null,
    val modelOption: String? = null,
    val effortOption: String? = null,
    // Ids from `models.availableModels`, kept even when the models list
    // comes from configOptions.
    val modelIds: List<String> = emptyList(),
) {
    /**
     * Non-empty lists and non-null values from `next` win, and everything else keeps the
     * receiver's value. For example, a receiver with currentModel "a" merged with a `next` whose
     * currentModel is null keeps "a". As a result, a merge can never reset a field to null or
     * empty.
     */
    fun with(next: AcpOptions): AcpOptions {
        return copy(
            modes = next.modes.ifEmpty { modes },
            currentMode = next.currentMode ?: currentMode,
            models = next.models.ifEmpty { models },
            currentModel = next.currentModel ?: currentModel,
            efforts = next.efforts.ifEmpty { efforts },
            currentEffort = next.currentEffort ?: currentEffort,
            modeOption = next.modeOption ?: modeOption,
            modelOption = next.modelOption ?: modelOption,
            effortOption = next.effortOption ?: effortOption,
            modelIds = next.modelIds.ifEmpty { modelIds },
        )
    }

    companion object {
        /**
         * Labels in SAFE are never flagged. For any other label, except "Full access", the flag
         * comes from matching RISKY substrings against the normalized key.
         */
        private val SAFE = setOf("Ask before edits", "Approve edits", "Plan")
        private val RISKY = listOf("yolo", "bypass", "full", "danger", "skip", "auto")

        /** Flatten a session result into mode, model and effort lists. Reads
         *  both the legacy shape (`modes` + `models.availableModels`) and
         *  `configOptions`. */
        fun of(result: JsonNode): AcpOptions {
            // An entry with no `type` counts as a select, because "select" is the default. If
            // `configOptions` is missing, nothing is iterated, so configs is empty.
            val configs = result.path("configOptions")
                .filter { it.path("type").asString("select") == "select" }

            val modeConfig = optionOf(configs, "mode")
            val modelConfig = optionOf(configs, "model")
            val effortConfig = optionOf(configs, "thought_level")
            val legacyModes = result.path("modes")

            val legacy = mapElements(legacyModes.path("availableModes")) {
                mode(
                    id = it.path("id").asString(""),
                    name = it.path("name").asString(""),
                    description = it.path("description").asString(""),
                )
            }
            // Legacy modes come first. Config options are read only when `availableModes` yields
            // no elements. Blank ids are dropped after either source is used.
            val modes = legacy.ifEmpty {
                modeConfig?.path("options")?.let { options ->
                    mapElements(options) {
                        mode(
                            id = it.path("value").asString(""),
                            name = it.path("name").asString(""),
                            description = it.path("description").asString(""),
                        )
                    }
                } ?: emptyList()
            }.filter { it.id.isNotBlank() }

            // Precedence here is the reverse of modes: the model config wins whenever it exists,
            // even if it has no options. Legacy `availableModels` is used only when no model
            // config is found.
            val models = (
                modelConfig?.path("options")?.let { options ->
                    mapElements(options) {
                        val id = it.path("value").asString("")
                        // A blank name falls back to the id, and a blank description becomes null.
                        val name = it.path("name").asString("").ifBlank { id }
                        val description = it.path("description").asString("").ifBlank { null }
                        AgentModelOption(id, name, description)
                    }
                } ?: mapElements(result.path("models").path("availableModels")) {
                    val id = it.path("modelId").asString("")
                    val name = it.path("name").asString("").ifBlank { id }
                    val description = it.path("description").asString("").ifBlank { null }
                    AgentModelOption(id, name, description)
                }
                ).filter { it.id.isNotBlank() }

            // The current mode prefers the legacy `currentModeId` and falls back to the config's
            // `currentValue`. The current model uses the opposite order.
            val currentMode = legacyModes.path("currentModeId").asString("").ifBlank { null }
                ?: modeConfig?.path("currentValue")?.asString("")?.ifBlank { null }

            val currentModel = modelConfig?.path("currentValue")?.asString("")?.ifBlank { null }
                ?: result.path("models").path("currentModelId").asString("").ifBlank { null }

            // Efforts come only from config options, and the list is empty when there is no
            // `thought_level` selector.
            val efforts = effortConfig?.path("options")?.let { options ->
                mapElements(options) { it.path("value").asString("") }
            }?.filter { it.isNotBlank() } ?: emptyList()

            val currentEffort = effortConfig?.path("currentValue")?.asString("")?.ifBlank { null }

            // The mode option id is reported only when the legacy `availableModes` is empty, which
            // is the case where modes were read from the config.
            val modeOption = modeConfig?.path("id")?.asString("")
                ?.takeIf { it.isNotBlank() && legacyModes.path("availableModes").isEmpty() }
            val modelOption = modelConfig?.path("id")?.asString("")?.ifBlank { null }
            val effortOption = effortConfig?.path("id")?.asString("")?.ifBlank { null }
            // These ids always come from the legacy list, whichever source produced `models`.
            val modelIds = mapElements(result.path("models").path("availableModels")) {
                it.path("modelId").asString("")
            }.filter { it.isNotBlank() }

            return AcpOptions(
                modes = modes,
                currentMode = currentMode,
                models = models,
                currentModel = currentModel,
                efforts = efforts,
                currentEffort = currentEffort,
                modeOption = modeOption,
                modelOption = modelOption,
                effortOption = effortOption,
                modelIds = modelIds,
            )
        }

        /** Adapters ship raw codes ("acceptEdits") or prose; show a clean label
         *  instead and flag modes that skip approval. */
        fun mode(id: String, name: String, description: String): AgentModeOption {
            // Non-letters are stripped after lowercasing, so "acceptEdits" and "accept_edits" both
            // become "acceptedits", which maps to "Approve edits".
            val key = id.lowercase().replace(Regex("[^a-z]"), "")
            val label = when (key) {
                "default", "askbeforeedits" -> "Ask before edits"
                "acceptedits", "approveedits", "autoedit" -> "Approve edits"
                "plan" -> "Plan"
                "bypasspermissions", "fullaccess", "yolo" -> "Full access"
                else -> name.ifBlank { id }
            }
            // An unmapped id such as "auto" keeps its name or id as the label. That label is not
            // in SAFE, so the key "auto" matches RISKY and the mode is flagged.
            val risky = when (label) {
                "Full access" -> true
                in SAFE -> false
                else -> RISKY.any { key.contains(it) }
            }
            // A blank description falls back to the name, then to the id.
            return AgentModeOption(id, label, description.ifBlank { name.ifBlank { id } }, risky)
        }

        private fun optionOf(
            configs: List<JsonNode>,
            category: String,
        ): JsonNode? =
            configs.firstOrNull {
                // The first config whose category or id equals the given string is chosen. Any
                // later matches are ignored.
                it.path("category").asString("") == category || it.path("id").asString("") == category
            }
    }
}
