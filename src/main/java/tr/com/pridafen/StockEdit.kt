/*
 * Holds an entered stock change; validate throws IllegalArgumentException at the first check that
 * fails.
 */
package tr.com.pridafen

import java.math.BigDecimal

data class StockEdit(
    val name: String,
    val barcode: String,
    val unit: String,
    val vat: Int,
    val cashRegisterCode: String?,
    val price: BigDecimal? = null
) {
    fun validate() {
        require(name.isNotBlank()) { "Stok adı boş bırakılamaz." }
        require(unit.isNotBlank()) { "Birim boş bırakılamaz." }
        // Only VAT rates 0, 1, 10 and 20 pass.
        require(vat in listOf(0, 1, 10, 20)) { "KDV oranını seçin." }
    }
}
