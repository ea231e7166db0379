/*
 * Bundles the resolved schema, the current row and an optional error message.
 */
package tr.com.pridafen

data class SalesPriceState(
    val schema: PriceSchema?,
    val row: SalesPriceRow?,
    val error: String? = null,
)
