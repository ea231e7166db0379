/*
 * Parses a typed sale price that uses a comma or a dot as the decimal mark.
 */
package tr.com.pridafen

import java.math.BigDecimal

object SalesPriceInput {
    fun parse(value: String): BigDecimal {
        val trimmed = value.trim()
        require(trimmed.matches(Regex("[0-9]+([,.][0-9]+)?"))) {
            "Geçerli bir satış fiyatı girin. Örnek: 49,90"
        }
        // "49,90" gives 49.9, and "100" gives 1E+2.
        return BigDecimal(trimmed.replace(',', '.')).stripTrailingZeros()
    }
}
