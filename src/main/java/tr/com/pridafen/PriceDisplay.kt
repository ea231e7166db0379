/*
 * Formats decimal text with a comma and at least two decimal places, and returns unparseable text
 * unchanged.
 */
package tr.com.pridafen

import java.math.BigDecimal

object PriceDisplay {
    fun format(value: String?): String {
        if (value == null || value.isBlank()) return ""
        val amount = try { BigDecimal(value.trim().replace(',', '.')).stripTrailingZeros() }
            catch (e: NumberFormatException) { return value }
        // For example, 1.500 gives 1,50 and 1.2345 stays 1,2345.
        return amount.setScale(maxOf(2, amount.scale())).toPlainString().replace('.', ',')
    }
}
