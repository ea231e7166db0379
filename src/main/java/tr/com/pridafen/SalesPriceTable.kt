/*
 * Reads and updates the sales price of one STOK_FIYAT row, guarding against concurrent edits.
 * schema builds a PriceSchema from column metadata. load pairs that schema with a snapshot of the
 * row. update needs that snapshot: it re-reads the row under lock, rejects the write if the row
 * changed, writes the price and a server timestamp, and then checks the result.
 */
package tr.com.pridafen

import com.galdenor.fbclient.Attachment
import java.math.BigDecimal

internal object SalesPriceTable {
    /**
     * Collects name, type code, scale, character length and computed flag for every STOK_FIYAT
     * column. Null scale or length read as 0. PriceSchema.resolve decides what is usable.
     */
    fun schema(tx: Attachment.Transaction): PriceSchema {
        val columns = mutableListOf<PriceColumn>()
        tx.prepare(
            "SELECT TRIM(RF.RDB\$FIELD_NAME), F.RDB\$FIELD_TYPE,\n" +
                "       COALESCE(F.RDB\$FIELD_SCALE,0), COALESCE(F.RDB\$CHARACTER_LENGTH,0),\n" +
                "       CASE WHEN F.RDB\$COMPUTED_BLR IS NULL THEN 0 ELSE 1 END\n" +
                "FROM RDB\$RELATION_FIELDS RF\n" +
                "JOIN RDB\$FIELDS F ON F.RDB\$FIELD_NAME=RF.RDB\$FIELD_SOURCE\n" +
                "WHERE RF.RDB\$RELATION_NAME='STOK_FIYAT'",
        ) { openFresh { while (!eof) {
            columns += PriceColumn(getString(0).trim(),getInt(1),getInt(2),getInt(3),getInt(4)!=0)
            fetch()
        } } }
        return PriceSchema.resolve(columns)
    }

    /**
     * FIRST 2 lets a duplicate match be detected. No row gives null, one row gives a
     * SalesPriceRow, and two rows throw. Both values come back as trimmed text, and lock adds WITH
     * LOCK.
     */
    fun row(tx: Attachment.Transaction, schema: PriceSchema, id: Long, lock: Boolean=false): SalesPriceRow? {
        var row: SalesPriceRow? = null
        val sql = "SELECT FIRST 2 CAST(${schema.quote(schema.amount.name)} AS VARCHAR(80) CHARACTER SET UTF8), " +
            "CAST(FIYAT_DEG_TARIHI AS VARCHAR(80) CHARACTER SET UTF8) FROM STOK_FIYAT " +
            "WHERE ${schema.filter}${if (lock) " WITH LOCK" else ""}"
        tx.prepare(sql) {
            params.setLong(0,id)
            openFresh {
                if (!eof) {
                    row = SalesPriceRow(
                        amount = if (getIsNull(0)) null else getString(0).trim(),
                        changedAt = if (getIsNull(1)) null else getString(1).trim(),
                    )
                    fetch()
                    // The second fetch must reach eof. Otherwise the filter matched more than one
                    // row.
                    require(eof) { "Satış fiyatı 1 için birden fazla satır bulundu. Fiyat kaydı yapılmadı." }
                }
            }
        }
        return row
    }

    fun load(tx: Attachment.Transaction, id: Long): SalesPriceState {
        // Only schema errors become an error state. Errors from row still propagate to the caller.
        val schema = try { schema(tx) } catch (exception: IllegalArgumentException) {
            return SalesPriceState(null,null,exception.message)
        }
        val row = row(tx,schema,id)
        return SalesPriceState(schema,row,if (row==null) "Satış fiyatı 1 kaydı bulunamadı." else null)
    }

    fun update(tx: Attachment.Transaction, id: Long, state: SalesPriceState, price: BigDecimal): SalesPriceRow {
        val schema = state.schema ?: throw IllegalArgumentException(state.error ?: "Fiyat alanı belirlenemedi.")
        val original = state.row ?: throw IllegalArgumentException("Satış fiyatı 1 kaydı yok. Yeni fiyat satırı otomatik oluşturulmaz.")
        require(price>=BigDecimal.ZERO) { "Fiyat negatif olamaz." }
        // Only applies to the listed type codes. With scale -2, 12.5 passes (1 ≤ 2) and 12.345
        // fails (3 > 2). For 100, stripTrailingZeros gives scale -2, which coerces to 0 and
        // passes.
        require(schema.amount.type !in setOf(7,8,16,26) || price.stripTrailingZeros().scale().coerceAtLeast(0)<=-schema.amount.scale) {
            "Fiyatın ondalık basamağı veritabanı alanının kapasitesini aşıyor."
        }
        // Locking re-read. A row that has vanished since load counts as a conflict.
        val current = row(tx,schema,id,lock=true) ?: throw StockConflictException()
        // Compares amounts numerically, so "12.50" matches "12.5". If either amount is null, plain
        // equality applies.
        val sameAmount = if (original.amount != null && current.amount != null) {
            BigDecimal(original.amount).compareTo(BigDecimal(current.amount)) == 0
        } else original.amount == current.amount
        if (!sameAmount || original.changedAt != current.changedAt) throw StockConflictException()
        val now="CAST(CURRENT_TIMESTAMP(0) AS TIMESTAMP)"
        // For date type 35 the timestamp is written directly. Otherwise it becomes zero-padded
        // DD.MM.YYYY HH:MM:SS text. Seconds are cast to INTEGER to drop any fraction.
        val dateExpr=if (schema.date.type==35) now else listOf(
            "LPAD(CAST(EXTRACT(DAY FROM $now) AS VARCHAR(2)),2,'0')", "'.'",
            "LPAD(CAST(EXTRACT(MONTH FROM $now) AS VARCHAR(2)),2,'0')", "'.'",
            "CAST(EXTRACT(YEAR FROM $now) AS VARCHAR(4))", "' '", "LPAD(CAST(EXTRACT(HOUR FROM $now) AS VARCHAR(2)),2,'0')",
            "':'", "LPAD(CAST(EXTRACT(MINUTE FROM $now) AS VARCHAR(2)),2,'0')", "':'",
            "LPAD(CAST(CAST(EXTRACT(SECOND FROM $now) AS INTEGER) AS VARCHAR(2)),2,'0')",
        ).joinToString(" || ")
        var serverDate = ""
        // The date is read once so the update and the verification bind the same string.
        tx.prepare("SELECT CAST(($dateExpr) AS VARCHAR(80) CHARACTER SET UTF8) FROM RDB\$DATABASE") {
            openFresh {
                if (eof) throw IllegalArgumentException("Sunucu tarihi alınamadı.")
                serverDate=getString(0).trim()
            }
        }
        val update="""
            UPDATE STOK_FIYAT SET ${schema.quote(schema.amount.name)}=
                ${PriceWriteSql.amount(schema)},
                FIYAT_DEG_TARIHI=${PriceWriteSql.date(schema)} WHERE ${schema.filter}
        """.trimIndent()
        tx.prepare(update) {
            // Index 0 is the price text, 1 the date and 2 the id. They must line up with the
            // placeholders from PriceWriteSql and the filter.
            params.setString(0,price.toPlainString())
            params.setString(1,serverDate)
            params.setLong(2,id)
            execute()
        }
        var verified = false
        // Same bindings as the update. Verification succeeds only if one row returns 1 in its
        // first column. No row leaves verified false.
        tx.prepare(PriceWriteSql.verification(schema)) {
            params.setString(0,price.toPlainString())
            params.setString(1,serverDate)
            params.setLong(2,id)
            openFresh {
                if (!eof) {
                    verified = getInt(0)==1
                    fetch()
                    require(eof) { "Satış fiyatı 1 için birden fazla satır bulundu. Fiyat kaydı geri alındı." }
                }
            }
        }
        if (!verified) {
            // Reads the row back so the error shows the expected and stored values side by side.
            val written = row(tx,schema,id)
            throw IllegalArgumentException(
                "Fiyat/tarih kaydı doğrulanamadı; değişiklikler geri alındı. " +
                    "Beklenen fiyat: ${price.toPlainString()}, tarih: $serverDate; " +
                    "okunan fiyat: ${written?.amount}, tarih: ${written?.changedAt}; " +
                    "fiyat alan tipi: ${schema.amount.type}, tarih alan tipi: ${schema.date.type}."
            )
        }
        // Returns the row as re-read after the write, not the input price.
        return row(tx,schema,id) ?: error("Kaydedilen fiyat okunamadı.")
    }
}
