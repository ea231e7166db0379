/*
 * Resolves the price, sale-flag and change-date columns of STOK_FIYAT from a column list and
 * rejects unusable ones. It also supplies the identifier quoting and the row filter that
 * PriceWriteSql builds on.
 */
package tr.com.pridafen

data class PriceSchema(
    val amount: PriceColumn,
    val sale: PriceColumn,
    val date: PriceColumn,
) {
    /**
     * Doubles any inner quote, so ab"c becomes "ab""c".
     */
    fun quote(value: String): String = "\"${value.replace("\"", "\"\"")}\""

    val filter: String
        get() = "BLSTKODU=CAST(? AS BIGINT) AND ${quote(sale.name)}=2 AND FIYAT_NO=1"

    companion object {
        /**
         * Zero matches or several matches both fail, so a table holding both FIYATI and FIYAT is
         * rejected.
         */
        private fun resolveExactly(columns: List<PriceColumn>, names: Set<String>): PriceColumn {
            val found = columns.filter { it.name in names }
            require(found.size == 1) {
                "STOK_FIYAT alanı netleştirilemedi: ${names.joinToString(" / ")}."
            }
            return found.single()
        }

        fun resolve(columns: List<PriceColumn>): PriceSchema {
            val amount = resolveExactly(columns, setOf("FIYATI", "FIYAT"))
            require(amount.type in setOf(7, 8, 10, 16, 26, 27) && !amount.computed) { "Satış fiyatı alanı yazılabilir sayısal bir alan değil." }
            val date = resolveExactly(columns, setOf("FIYAT_DEG_TARIHI"))
            require(!date.computed && (date.type == 35 || (date.type in setOf(14, 37) && date.length >= 19))) { "FIYAT_DEG_TARIHI alanı tarih/saat veya en az 19 karakterlik metin olmalı." }
            // The sale column is resolved last and gets no type check.
            return PriceSchema(
                amount,
                resolveExactly(columns, setOf("ALIS_SATIS", "ALIS_SATIŞ")),
                date,
            )
        }
    }
}
