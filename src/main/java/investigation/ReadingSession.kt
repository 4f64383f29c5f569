package investigation

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * A stage of prompting in which the model may use tools: [render] writes its instructions from
 * (rounds, tool names, guidance), and [fallback] is said when the rounds run out.
 */
class PromptStage(
    val name: String,
    val purpose: String,
    val fallback: String,
    val render: (Any?, Any?, Any?) -> String,
)

/** What one reading session asks: the instructions, the prompt, how many rounds, which tools. */
class ReadingRequest(
    val instructions: String,
    val prompt: String,
    val rounds: Int,
    val tools: List<AgentTool>,
    val guidance: String,
)

/** Lets the model read through tools for a few rounds, then takes its answer. */
class ReadingSession(
    private val models: ModelClient,
    private val options: PromptStage,
) {
    /** The model's final text; each tool call is reported through [onTool], each text through [onText]. */
    suspend fun runRequest(
        request: ReadingRequest,
        onText: (String) -> Unit,
        onTool: (ToolRead) -> Unit,
    ): String {
        val byName = request.tools.associateBy { it.name }
        val system = request.instructions + "\n\n" + options.render(request.rounds, byName.keys.toList(), request.guidance)
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(request.prompt))
        val specifications = request.tools.map { tool ->
            ToolSpecification.builder().name(tool.name).description(tool.description).parameters(tool.parameters).build()
        }
        repeat(request.rounds - 1) {
            val reply = ask(messages, specifications)
            reply.text()?.takeIf { it.isNotBlank() }?.let(onText)
            if (!reply.hasToolExecutionRequests()) return reply.text().orEmpty()
            messages += reply
            messages += coroutineScope {
                reply.toolExecutionRequests().map { call ->
                    async {
                        onTool(ToolRead(call.name(), call.arguments()))
                        ToolExecutionResultMessage.from(call, runTool(byName[call.name()], call.name(), call.arguments()))
                    }
                }.awaitAll()
            }
        }
        messages += UserMessage.from(options.fallback)
        return ask(messages, emptyList()).text().orEmpty()
    }

    private suspend fun ask(messages: List<ChatMessage>, tools: List<ToolSpecification>): AiMessage {
        val request = ChatRequest.builder().messages(messages)
        if (tools.isNotEmpty()) request.toolSpecifications(tools)
        return models.send(options.purpose, request.build()).aiMessage()
    }

    private suspend fun runTool(tool: AgentTool?, name: String, arguments: String): String {
        tool ?: return "There is no tool named $name."
        val parsed = runCatching { Json.mapper.readTree(arguments.ifBlank { "{}" }) }
            .getOrElse { return "The arguments were not a JSON object: ${it.message}" }
        return tool.invokeWithEvidence(ToolCall(name, parsed)).text
    }
}
