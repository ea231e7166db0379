/*
 * Turns a nonzero quantity change into a direction type (1 incoming, 0 outgoing), an absolute
 * plain-text amount and its direction column, and builds the placeholder cast for a STOKHR column.
 */
package tr.com.pridafen

import java.math.BigDecimal

class MovementAmount private constructor(
    val type: Int,
    val value: String,
    val directionColumn: String,
) {
    fun conversion(column: String): String {
        // Only the two quantity columns and this direction's column may be cast.
        require(column in listOf("MIKTARI", "MIKTAR_2", directionColumn))
        return "CAST(CAST(? AS VARCHAR(80) CHARACTER SET UTF8) AS TYPE OF COLUMN STOKHR.$column)"
    }

    companion object {
        fun from(delta: BigDecimal): MovementAmount {
            require(delta.signum() != 0) { "Sıfır fark için hareket oluşturulmaz." }
            val incoming = delta.signum() > 0
            return MovementAmount(
                type = if (incoming) 1 else 0,
                value = delta.abs().toPlainString(),
                directionColumn = if (incoming) "KPB_GMIK" else "KPB_CMIK",
            )
        }
    }
}
