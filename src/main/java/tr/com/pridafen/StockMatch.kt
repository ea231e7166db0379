/*
 * Carries the id, code, barcode and name of a stock item, all non-null, unlike in Stock.
 */
package tr.com.pridafen

data class StockMatch(
    val id: Long,
    val code: String,
    val barcode: String,
    val name: String
)
