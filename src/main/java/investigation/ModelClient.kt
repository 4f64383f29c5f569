package investigation

import com.altatix.ai.ModelChoice
import dev.langchain4j.exception.LangChain4jException
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** The AI provider's chat model (handed in by the host) with the model and thinking it is asked with. */
class ModelClient(
    private val chatModel: ChatModel,
    private val choice: ModelChoice,
) {
    fun currentChoice(): ModelChoice = choice

    fun withChoice(choice: ModelChoice): ModelClient = ModelClient(chatModel, choice)

    /** Sends [request] to the chosen model, off the caller's thread; [purpose] names the call. */
    suspend fun send(purpose: String, request: ChatRequest): ChatResponse =
        runInterruptible(Dispatchers.IO) {
            chatModel.chat(request.toBuilder().modelName(choice.model).build())
        }
}

/** A failure of the AI provider. */
class ProviderException(override val message: String, cause: Throwable? = null) : RuntimeException(message, cause)

object ModelCalls {
    /** Runs a call to the provider, turning a langchain4j failure into [ProviderException]. */
    suspend fun <T> execute(block: suspend () -> T): T =
        try {
            block()
        } catch (e: LangChain4jException) {
            throw ProviderException(e.message ?: e::class.java.simpleName, e)
        }
}

object Tasks {
    /** Runs the analyst's work on Dispatchers.Default. */
    suspend fun <T> perform(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Default, block)
}
