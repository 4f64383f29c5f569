// Stand-in for the AI provider's chat model (a langchain4j ChatModel). It answers each prompt from
// its content: a search plan from the report's names, one read_code call on the file of the first
// source evidence, the investigation JSON built from the evidence ids it was given and read (also on a
// retry), and a sentence on an attached file. It reasons about nothing.
package stubs

import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import tools.jackson.databind.JsonNode

class StandInChatModel : ChatModel {
    override fun doChat(request: ChatRequest): ChatResponse {
        val messages = request.messages()
        val system = messages.filterIsInstance<SystemMessage>().joinToString("\n") { it.text() }
        val user = messages.filterIsInstance<UserMessage>().first()
        val reply = when {
            "\"queries\"" in system -> AiMessage.from(plan(user.singleText()))
            !user.hasSingleText() -> AiMessage.from(describe(user))
            request.toolSpecifications().any { it.name() == "read_code" } && messages.none { it is ToolExecutionResultMessage } ->
                readFirstSource(user.singleText())?.let { AiMessage.from(it) } ?: AiMessage.from(investigation(messages))
            else -> AiMessage.from(investigation(messages))
        }
        // Request parameters such as model name and temperature are ignored, and the response
        // holds only the AI message. A provider-backed langchain4j ChatModel also reports token
        // usage, a finish reason and the model used.
        return ChatResponse.builder().aiMessage(reply).build()
    }

    /** The report's code-shaped names that the app does not search already. */
    private fun plan(prompt: String): String {
        val asked = Json.mapper.readTree(prompt.substringAfter('\n'))
        val searched: Set<String> = asked.path("alreadySearched").toList().map { it.asString() }.toSet()
        val names = Regex("""\b[a-z]+[A-Z]\w*\b""").findAll(asked.path("issue").asString()).map { it.value }
            .filter { it !in searched }.distinct().take(3).toList()
        return Json.write(mapOf("queries" to names))
    }

    private fun describe(user: UserMessage): String {
        val label = user.contents().filterIsInstance<TextContent>().joinToString(" ") { it.text() }.removeSuffix(":")
        val text = user.contents().filterIsInstance<TextContent>().drop(1).joinToString("\n") { it.text() }
        return if (text.isBlank()) "$label: the stand-in model cannot look inside this kind of file."
        else "$label holds ${text.lines().size} lines; the first reads: ${text.lines().first().trim()}"
    }

    private fun readFirstSource(prompt: String): ToolExecutionRequest? {
        val source = review(prompt).firstOrNull { it.path("kind").asString() == "source" } ?: return null
        val arguments = mapOf("path" to source.path("file").asString())
        // Every tool call carries the same fixed id, "call-1", whereas a provider gives each call
        // its own id.
        return ToolExecutionRequest.builder().id("call-1").name("read_code").arguments(Json.write(arguments)).build()
    }

    /** The evidence items of an evidence review prompt, and of the reads a retry prompt lists. */
    private fun review(prompt: String): List<JsonNode> {
        val lines = prompt.lines()
        val given = Json.mapper.readTree(lines[1]).path("evidence").toList()
        val readIndex = lines.indexOf("Evidence you read with tools:")
        return given + if (readIndex < 0) emptyList() else Json.mapper.readTree(lines[readIndex + 1]).toList()
    }

    private fun investigation(messages: List<ChatMessage>): String {
        val prompt = messages.filterIsInstance<UserMessage>().first().singleText()
        val scene = Json.mapper.readTree(prompt.lines()[1]).path("scene")
        val evidence = review(prompt)
        val readIds = messages.filterIsInstance<ToolExecutionResultMessage>().flatMap { result ->
            Regex("""(E\d+) = """).findAll(result.text().substringBefore("\n")).map { it.groupValues[1] }.toList()
        }
        val frameFiles = scene.path("frames").mapNotNull { it.path("localFile").takeIf { f -> f.isString }?.asString() }
        val sources = evidence.filter { it.path("kind").asString() in setOf("source", "read") }
        val cause = sources.firstOrNull { it.path("file").asString() in frameFiles } ?: sources.firstOrNull()
        val exception = scene.path("exceptions").firstOrNull()?.asString() ?: "The reported failure"
        val causeId = cause?.path("id")?.asString()
        val cited = listOfNotNull(causeId) + readIds.filter { it != causeId }
        val where = cause?.let { "${it.path("label").asString()} (${it.path("file").asString()})" }
        return Json.write(
            mapOf(
                "title" to (if (where == null) exception else "$exception in ${cause.path("label").asString()}").take(200),
                "summary" to "The report shows $exception. " +
                    (where?.let { "The leading explanation is in $it, where the stack points; it is not confirmed." }
                        ?: "No source evidence was found, so the cause is open."),
                "rootCause" to causeId?.let {
                    mapOf("statement" to "$exception is raised in $where.", "evidence" to listOf(it), "file" to cause.path("file").asString(), "line" to cause.path("startLine").asInt())
                },
                "steps" to listOfNotNull(
                    mapOf("kind" to "trigger", "title" to "The reported request", "explanation" to "The report describes the failing request.", "evidence" to listOf("E0"), "lines" to emptyList<Int>()),
                    causeId?.let { mapOf("kind" to "symptom", "title" to "The failure surfaces", "explanation" to "$exception is raised in $where.", "evidence" to cited, "lines" to emptyList<Int>()) },
                ),
                "hypotheses" to listOfNotNull(
                    causeId?.let { mapOf("title" to "A defect in $where", "reasoning" to "The stack trace points at it.", "against" to "Nothing has been checked yet.", "evidence" to cited, "test" to "Reproduce with the reported input.", "standing" to "leading") },
                    mapOf("title" to "Production runs other code", "reasoning" to "The report may come from another version.", "against" to "The frames match this checkout.", "evidence" to listOf("E0"), "test" to "Compare the deployed version.", "standing" to "possible"),
                ),
                "fix" to null,
                "checks" to listOf(mapOf("title" to "Reproduce the failure", "detail" to "Run the reported request against this checkout.", "expected" to "A failure confirms the leading suspect.", "hypotheses" to listOf(0))),
                "recovery" to emptyList<Any>(),
                "unknowns" to listOf("Which version runs in production."),
            ),
        )
    }
}
