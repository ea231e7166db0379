/*
 * Carries one stock record: only id is non-null, price and vat stay strings, and salesPrice and
 * quantity default to null.
 */
package tr.com.pridafen

import java.math.BigDecimal

data class Stock(
    val id: Long,
    val code: String?,
    val barcode: String?,
    val name: String?,
    val group: String?,
    val subgroup: String?,
    val price: String?,
    val vat: String?,
    val cashRegisterCode: String?,
    val unit: String?,
    val salesPrice: SalesPriceState? = null,
    val quantity: BigDecimal? = null
)
