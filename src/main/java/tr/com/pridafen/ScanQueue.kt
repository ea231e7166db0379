/*
 * Holds scanned codes for handling in arrival order.
 */
package tr.com.pridafen

import java.util.ArrayDeque

/** First-in, first-out queue of trimmed, non-empty scanned codes. */
class ScanQueue {
    private val codes = ArrayDeque<String>()

    val size: Int get() = codes.size

    fun add(code: String) {
        // Blank codes are dropped, but duplicates are kept.
        code.trim().takeIf { it.isNotEmpty() }?.let(codes::addLast)
    }

    fun next(): String? = if (codes.isEmpty()) null else codes.removeFirst()

    fun clear() {
        codes.clear()
    }
}
