package investigation

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.response.CodeLocation

/** Wraps a tool that changes nothing and puts evidence ids for the code locations
 *  it returned in front of its result text. */
class EvidenceCitingTool(
    private val tool: AgentTool,
    private val ledger: EvidenceLedger,
) : AgentTool by tool {

    init {
        // Construction fails for any tool whose effect acts, so only tools that change
        // nothing get wrapped.
        require(!tool.effect.acts) {
            "The investigator never offers a tool that changes anything: ${tool.name}"
        }
    }

    override suspend fun invokeWithEvidence(call: ToolCall): ToolResult {
        val result = tool.invokeWithEvidence(call)
        // Only the first output of kind "locations" is read, and entries that are not CodeLocation
        // are dropped.
        val locations = (result.outputs.firstOrNull { it.kind == "locations" }?.value as? List<*>)
            .orEmpty().filterIsInstance<CodeLocation>()
        // Failed calls and calls with no locations come back untouched.
        if (result.status != ToolStatus.SUCCESS || locations.isEmpty()) return result
        // Argument values are joined with spaces; strings go in unquoted, other values by their
        // toString.
        val reading = call.arguments.properties().joinToString(" ") { (_, value) ->
            if (value.isString) value.asString() else value.toString()
        }
        val cited = ledger.record(tool.name, reading, locations)
        // If the ledger cites nothing, the result text stays as it was.
        if (cited.isEmpty()) return result
        // Each entry reads "id = file:start-end", and entries are joined by "; ".
        val citations = cited.joinToString("; ") { (id, location) ->
            "$id = ${location.file}:${location.startLine}-${location.endLine}"
        }
        return result.copy(
            text = "Evidence ids for what this shows (cite them): $citations\n\n${result.text}",
        )
    }
}
