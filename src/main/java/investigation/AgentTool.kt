package investigation

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** A tool the model may call while it reads. */
interface AgentTool {
    val name: String
    val description: String
    val parameters: JsonObjectSchema
    val effect: ToolEffect

    /** Runs the call; the spans the result shows are in its "locations" output. */
    suspend fun invokeWithEvidence(call: ToolCall): ToolResult
}

/** Whether a tool only reads or also changes something ([acts]). */
enum class ToolEffect(val acts: Boolean) {
    READS(false),
    CHANGES(true),
}
