/*
 * Builds the ordered STOKHR column values for one movement from a nonzero quantity change, plus
 * the SQL fragments that insert and check them. The map keeps insertion order, so columns,
 * verification and any conversions over the same keys line up with the bound values, and writable
 * drops the columns the caller marks computed.
 */
package tr.com.pridafen

import java.math.BigDecimal

class MovementWritePlan private constructor(val values: Map<String, String>) {
    /**
     * filterKeys keeps the remaining pairs in their original order.
     */
    fun writable(computed: Set<String>) = values.filterKeys { it !in computed }
    fun conversions(columns: Collection<String>) = columns.joinToString(",") { conversion(it) }
    val columns get() = values.keys.joinToString(",")
    /**
     * This yields one 1/0 match check per column, in the same key order as columns, so bound
     * values line up.
     */
    val verification get() = values.keys.joinToString(",") {
        "CASE WHEN $it=${conversion(it)} THEN 1 ELSE 0 END"
    }

    private fun conversion(column: String): String =
        "CAST(CAST(? AS VARCHAR(80) CHARACTER SET UTF8) AS TYPE OF COLUMN STOKHR.$column)"

    companion object {
        fun from(delta: BigDecimal): MovementWritePlan {
            val amount = MovementAmount.from(delta)
            // For example, delta 2 gives TUTAR_TURU 1, MIKTARI, MIKTAR_2 and KPB_GMIK 2, and
            // KPB_CMIK 0.
            val values = linkedMapOf(
                "TUTAR_TURU" to amount.type.toString(),
                "MIKTARI" to amount.value,
                "MIKTAR_2" to amount.value,
                "KPB_GMIK" to if (amount.type == 1) amount.value else "0",
                "KPB_CMIK" to if (amount.type == 0) amount.value else "0",
                "KPB_FIYATI" to "0", "KPB_TUTARI" to "0", "KPB_GTUT" to "0", "KPB_CTUT" to "0",
                "DVZ_GMIK" to "0", "DVZ_CMIK" to "0", "DVZ_GTUT" to "0", "DVZ_CTUT" to "0",
                "MALIYETE_EKLE" to "1", "KPBDVZ" to "1",
                "DOVIZ_KULLAN" to "0", "DOVIZ_HES_ISLE" to "0", "DEVIR" to "0",
                "IADE" to "0", "SILINDI" to "0"
            )
            return MovementWritePlan(values)
        }
    }
}
