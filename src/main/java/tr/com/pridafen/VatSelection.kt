/*
 * Maps decimal text to a matching rate in choices, or null when unmatched, null or unparsable.
 */
package tr.com.pridafen

import java.math.BigDecimal

object VatSelection {
    val choices = listOf(0, 1, 10, 20)

    fun current(value: String?): Int? {
        return try {
            val decimal = value?.let(::BigDecimal)
            // compareTo ignores scale, so "10.00" matches 10.
            choices.firstOrNull { choice -> decimal?.compareTo(BigDecimal(choice)) == 0 }
        } catch (e: NumberFormatException) {
            null
        }
    }
}
