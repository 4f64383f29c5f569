/*
 * Sends a system and user prompt to a chat model and returns the reply text. It either uses the
 * provider's current model choice or the fallback client run inside ModelCalls.execute. checkSize
 * guards answer size separately, and normalizeJson hands JSON to ModelJson.normalize.
 */
package investigation

import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelJson
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

class InvestigationModel(
    private val modelProvider: ModelClient,
    private val fallbackModel: ModelClient,
) {
    val modelName: String get() = modelProvider.currentChoice().model

    suspend fun askModel(systemPrompt: String, userPrompt: String): String {
        // The model and thinking setting are read from the provider on every call, so a changed
        // choice takes effect on the next ask.
        val chat = modelProvider.withChoice(
            ModelChoice(
                modelProvider.currentChoice().model,
                modelProvider.currentChoice().thinking,
            ),
        )
        val response = chat.send("investigation", ChatRequest.builder()
            .messages(SystemMessage.from(systemPrompt), UserMessage.from(userPrompt))
            .build())
        // A null reply text becomes an empty string.
        return response.aiMessage().text() ?: ""
    }

    suspend fun askModelInBackground(systemPrompt: String, userPrompt: String): String {
        // Unlike askModel, this sends to fallbackModel, wrapped in ModelCalls.execute.
        val response = ModelCalls.execute {
            fallbackModel.send("investigation", ChatRequest.builder()
                .messages(SystemMessage.from(systemPrompt), UserMessage.from(userPrompt))
                .build())
        }
        return response.aiMessage().text() ?: ""
    }

    /**
     * Counts the text's UTF-8 bytes, not its characters, so multi-byte characters weigh more. A
     * text of exactly 524288 bytes still passes.
     */
    fun checkSize(text: String) {
        // Answers above 512 KiB are rejected.
        if (text.toByteArray().size > 524288) {
            // Rejects the oversized answer with a 502 error code.
            throw ErrorCodeException(502, "The model's answer was larger than an investigation allows. Nothing was saved; try again.")
        }
    }

    companion object {
        fun normalizeJson(json: String): String? = ModelJson.normalize(json)
    }
}
