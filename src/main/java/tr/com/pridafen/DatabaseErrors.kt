package tr.com.pridafen

inline fun <T> databaseStage(stage: String, block: () -> T): T {
    return try {
        block()
    } catch (error: IllegalArgumentException) {
        throw error
    } catch (error: StockConflictException) {
        throw error
    } catch (error: Exception) {
        throw IllegalStateException(stage, error)
    }
}

object DatabaseErrors {
    /**
     * What a user can act on: a validation or conflict message as it is; for a failed stage
     * (an IllegalStateException named after it) the stage with the innermost cause's message.
     */
    fun userMessage(error: Throwable): String {
        val root = generateSequence(error.cause) { it.cause }.lastOrNull()
        val message = if (error is IllegalStateException && root != null) {
            "${error.message}: ${root.message ?: root.javaClass.simpleName}"
        } else error.message
        return message?.takeIf { it.isNotBlank() } ?: "İşlem tamamlanamadı (${error.javaClass.simpleName})."
    }

    /** The technical chain: one line per cause, its class name and message. */
    fun describe(error: Throwable): String =
        generateSequence(error) { it.cause }.joinToString("\n") { "${it.javaClass.name}: ${it.message.orEmpty()}" }
}
