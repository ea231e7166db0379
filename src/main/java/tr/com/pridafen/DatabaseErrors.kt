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
