package investigation

/**
 * Runtime failure carrying a numeric error [code] alongside its [message].
 */
class ErrorCodeException(val code: Int, override val message: String) : RuntimeException(message)
