/*
 * Reads, parses and writes stock movements in the STOKHR table through one Attachment.Transaction.
 * quantity nets the non-deleted movements of a stock, parse and difference turn user input into a
 * signed delta, and lock takes row locks and checks the stock's unit before writing. insert then
 * checks the live schema, takes an SS document number and a movement id, writes one row, and
 * re-reads it several ways. Its last check compares against current + delta, so current must be
 * the value quantity returned in the same transaction.
 */
package tr.com.pridafen

import com.galdenor.fbclient.Attachment
import java.math.BigDecimal

object StockMovements {
    /** Silinmemiş hareketlerden net miktarı hesaplar; giriş (1) ekler, çıkış (0) düşer. */
    fun quantity(tx: Attachment.Transaction, id: Long): BigDecimal {
        var result = BigDecimal.ZERO
        // SUM over no matching rows yields NULL, which the outer COALESCE turns into 0, so one row
        // always comes back. Rows whose TUTAR_TURU is neither 1 nor 0 add nothing. Example: an
        // entry of 10 with type 1 and an exit of 3 with type 0 give 7. The total is returned as
        // text and read with BigDecimal, which keeps every digit.
        tx.prepare(
            "SELECT CAST(COALESCE(SUM(CASE TUTAR_TURU WHEN 1 THEN COALESCE(MIKTARI,0)\n" +
                "    WHEN 0 THEN -COALESCE(MIKTARI,0) ELSE 0 END),0) AS VARCHAR(80) CHARACTER SET UTF8)\n" +
                "FROM STOKHR WHERE BLSTKODU=CAST(? AS BIGINT) AND SILINDI=0",
        ) {
            params.setLong(0, id)
            openFresh {
                check(!eof) { "Envanter toplam sorgusu sonuç döndürmedi." }
                result = BigDecimal(getString(0).trim())
            }
        }
        return result
    }

    /**
     * Accepts only unsigned digits with at most one comma or dot fraction, so "-2", "1e3" and
     * "2,5,1" are rejected. "2,5" becomes 2.5, and "10.00" becomes 1E+1 after stripTrailingZeros.
     * With allowZero false, "0" and "0,00" fail the second require.
     */
    fun parse(value: String, allowZero: Boolean): BigDecimal {
        val clean = value.trim()
        require(Regex("[0-9]+([,.][0-9]+)?").matches(clean)) {
            "Geçerli bir miktar girin. Örnek: 2,5"
        }
        val result = BigDecimal(clean.replace(',', '.')).stripTrailingZeros()
        require(allowZero || result.signum() > 0) { "Miktar sıfırdan büyük olmalı." }
        return result
    }

    /**
     * This is a count minus the current quantity. A count of 7 against a current 10 gives -3,
     * which insert records as an outgoing movement.
     */
    fun difference(count: BigDecimal, current: BigDecimal): BigDecimal =
        count.subtract(current)

    fun lock(tx: Attachment.Transaction, stock: Stock) {
        // Tüm hareket yazımlarını ortak bir satır kilidiyle sıraya alır.
        tx.prepare("SELECT FIRST 1 BLKODU FROM STOK WHERE BLKODU>0 ORDER BY BLKODU WITH LOCK") {
            openFresh { require(!eof) { "Stok kartı bulunamadı." } }
        }
        tx.prepare(
            "SELECT BIRIMI FROM STOK WHERE BLKODU=CAST(? AS BIGINT) AND (AKTIF=1 OR AKTIF IS NULL) WITH LOCK",
        ) {
            params.setLong(0, stock.id)
            openFresh {
                require(!eof) { "Ürün bulunamadı veya pasif." }
                // A NULL unit stays null and matches only a null stock.unit. Otherwise the trimmed
                // text must equal it exactly, or a StockConflictException is thrown.
                val unit = if (getIsNull(0)) null else getString(0).trim()
                if (unit != stock.unit) throw StockConflictException()
            }
        }
    }

    /**
     * This takes the highest existing SS number plus one. Only values that are exactly SS followed
     * by six digits after trimming count. Example: SS000041 and SS000107 give SS000108. With no SS
     * rows, the result is SS000001. At SS999999 the require stops further numbers.
     */
    private fun nextDocument(tx: Attachment.Transaction): String {
        var used = 0
        tx.prepare(
            "SELECT DISTINCT EVRAK_NO FROM STOKHR WHERE EVRAK_NO STARTING WITH 'SS'",
        ) {
            openFresh {
                while (!eof) {
                    val value = getString(0).trim()
                    if (Regex("SS[0-9]{6}").matches(value)) {
                        used = maxOf(used, value.substring(2).toInt())
                    }
                    fetch()
                }
            }
        }
        require(used < 999999) { "SS evrak numarası kapasitesi doldu." }
        return "SS" + (used + 1).toString().padStart(6, '0')
    }

    private fun dateExpressions(tx: Attachment.Transaction): Map<String, String> {
        val types = linkedMapOf<String, Int>()
        tx.prepare(
            "SELECT TRIM(RF.RDB\$FIELD_NAME), F.RDB\$FIELD_TYPE\n" +
                "FROM RDB\$RELATION_FIELDS RF JOIN RDB\$FIELDS F\n" +
                "ON F.RDB\$FIELD_NAME=RF.RDB\$FIELD_SOURCE\n" +
                "WHERE RF.RDB\$RELATION_NAME='STOKHR' AND RF.RDB\$FIELD_NAME IN ('TARIHI','KAYIT_TARIHI')",
        ) {
            openFresh {
                while (!eof) {
                    // A column missing from STOKHR leaves no entry, so the lookup below falls to
                    // the else branch and throws.
                    types[getString(0).trim()] = getInt(1)
                    fetch()
                }
            }
        }
        val now = "CAST(CURRENT_TIMESTAMP(0) AS TIMESTAMP)"
        // This builds the current time as DD.MM.YYYY HH:MM:SS text with zero-padded parts. Seconds
        // are cast to INTEGER first so fractions are dropped.
        val text = listOf(
            "LPAD(CAST(EXTRACT(DAY FROM $now) AS VARCHAR(2)),2,'0')", "'.'",
            "LPAD(CAST(EXTRACT(MONTH FROM $now) AS VARCHAR(2)),2,'0')", "'.'",
            "CAST(EXTRACT(YEAR FROM $now) AS VARCHAR(4))", "' '",
            "LPAD(CAST(EXTRACT(HOUR FROM $now) AS VARCHAR(2)),2,'0')", "':'",
            "LPAD(CAST(EXTRACT(MINUTE FROM $now) AS VARCHAR(2)),2,'0')", "':'",
            "LPAD(CAST(CAST(EXTRACT(SECOND FROM $now) AS INTEGER) AS VARCHAR(2)),2,'0')",
        ).joinToString(" || ")
        // Type code 35 gets the timestamp expression, and 14 or 37 get the text form. The results
        // are SQL fragments that are pasted into the INSERT, not bound as parameters.
        return listOf("TARIHI", "KAYIT_TARIHI").associateWith { name ->
            when (types[name]) {
                35 -> now
                14, 37 -> "($text)"
                else -> throw IllegalArgumentException("STOKHR.$name tarih/saat veya metin olmalı.")
            }
        }
    }

    fun insert(
        tx: Attachment.Transaction, stock: Stock, delta: BigDecimal, current: BigDecimal, count: Boolean,
    ): String? {
        // A zero delta writes nothing and returns null instead of a document number.
        if (delta.signum() == 0) return null
        val unit = stock.unit
        require(!unit.isNullOrBlank()) { "Stok birimi boş; önce stok kartını güncelleyin." }
        val specialCode = MovementOrigin.code(count)

        val plan = MovementWritePlan.from(delta)
        // Canlı şemayı işlem içinde tekrar doğruluyoruz; sürüm farklarında varsayımla INSERT göndermeyiz.
        val available = linkedSetOf<String>()
        val computed = linkedSetOf<String>()
        // Only the columns named by the plan are queried. Each one found is recorded, and those
        // with a computed definition are also added to computed.
        tx.prepare(
            """
            SELECT TRIM(RF.RDB${'$'}FIELD_NAME), CASE WHEN F.RDB${'$'}COMPUTED_BLR IS NULL THEN 0 ELSE 1 END
            FROM RDB${'$'}RELATION_FIELDS RF JOIN RDB${'$'}FIELDS F
                ON F.RDB${'$'}FIELD_NAME=RF.RDB${'$'}FIELD_SOURCE
            WHERE RF.RDB${'$'}RELATION_NAME='STOKHR'
                AND RF.RDB${'$'}FIELD_NAME IN (${plan.values.keys.joinToString(",") { "'$it'" }})
        """.trimIndent(),
        ) {
            openFresh {
                while (!eof) {
                    val name = getString(0).trim()
                    available += name
                    if (getInt(1) == 1) computed += name
                    fetch()
                }
            }
        }
        // Every plan column must exist, including computed ones, or no row is written.
        val missing = plan.values.keys - available
        require(missing.isEmpty()) {
            "STOKHR alanları bulunamadı: ${missing.joinToString(", ")}. Hareket kaydedilmedi."
        }
        val writable = plan.writable(computed)

        val document = nextDocument(tx)
        var generatorValue = 0L
        var maximumId = 0L
        try {
            tx.prepare(
                MovementIds.STATUS_SQL,
            ) {
                openFresh {
                    check(!eof) { "Hareket numaratörü okunamadı." }
                    generatorValue = getLong(0)
                    maximumId = getLong(1)
                }
            }
        } catch (error: Exception) {
            throw IllegalArgumentException(
                "STOKHR_GEN numaratörü okunamadı. Bağlı şirket/yıl veritabanında varlığını " +
                    "ve erişim yetkisini kontrol edin. (${error.message})",
                error,
            )
        }
        // The lambda runs NEXT_SQL once per call and returns the value fetched. How many times it
        // is called is up to MovementIds.reserve.
        val id = MovementIds.reserve(generatorValue, maximumId) {
            var reserved = 0L
            tx.prepare(MovementIds.NEXT_SQL) {
                openFresh {
                    check(!eof) { "Yeni hareket numarası alınamadı." }
                    reserved = getLong(0)
                }
            }
            reserved
        }

        val date = dateExpressions(tx)
        try {
            tx.prepare(
                """
                INSERT INTO STOKHR (BLKODU,BLSTKODU,${writable.keys.joinToString(",")},TARIHI,KAYIT_TARIHI,EVRAK_NO,BIRIM_2,OZEL_KODU,KAYDEDEN)
                VALUES (CAST(? AS BIGINT), CAST(? AS BIGINT), ${plan.conversions(writable.keys)},
                    ${date["TARIHI"]}, ${date["KAYIT_TARIHI"]}, ?, CAST(? AS VARCHAR(4000) CHARACTER SET UTF8),CAST(? AS VARCHAR(20) CHARACTER SET UTF8),'SYSDBA')
            """.trimIndent(),
            ) {
                // Parameter positions follow the VALUES order: 0 is the id, 1 is the stock, then
                // the writable values, then document, unit and specialCode. With two writable
                // columns, the document goes to index 4, the unit to 5 and the code to 6. The
                // column list and the conversions are both built from writable.keys, so they stay
                // in step.
                params.setLong(0, id)
                params.setLong(1, stock.id)
                writable.values.forEachIndexed { index, value -> params.setString(index + 2, value) }
                params.setString(writable.size + 2, document)
                params.setString(writable.size + 3, unit)
                params.setString(writable.size + 4, specialCode)
                execute()
            }
        } catch (error: Exception) {
            throw IllegalArgumentException(
                "Hareket kaydedilemedi. STOKHR zorunlu alanlarını, BLKODU üretimini ve yazma yetkisini kontrol edin. (${error.message})",
                error,
            )
        }
        // The insert fails if any other row already carries the new document number.
        tx.prepare("SELECT COUNT(*) FROM STOKHR WHERE EVRAK_NO=CAST(? AS VARCHAR(80) CHARACTER SET UTF8)") {
            params.setString(0, document)
            openFresh {
                require(!eof && getLong(0) == 1L) { "SS evrak numarası çakıştı; kayıt geri alındı." }
            }
        }

        // Exactly one non-deleted SYSDBA row may have this id, and it must carry the same stock,
        // document and special code. The fetch followed by require(eof) rejects a second row.
        tx.prepare("SELECT BLSTKODU,EVRAK_NO,OZEL_KODU FROM STOKHR WHERE BLKODU=CAST(? AS BIGINT) AND SILINDI=0 AND KAYDEDEN='SYSDBA'") {
            params.setLong(0, id)
            openFresh {
                require(!eof && getLong(0) == stock.id && getString(1).trim() == document &&
                    !getIsNull(2) && getString(2).trim() == specialCode) {
                    "Hareket kayıt numarası doğrulanamadı; işlem geri alındı."
                }
                fetch()
                require(eof) { "Hareket kayıt numarası çakıştı; işlem geri alındı." }
            }
        }

        tx.prepare(
            """
            SELECT ${plan.verification}
            FROM STOKHR WHERE BLKODU=CAST(? AS BIGINT)
        """.trimIndent(),
        ) {
            // The verification placeholders take every plan value in key order, and the id goes in
            // the slot after them. Each result column must be 1; the ones that are not are
            // reported by plan key name.
            plan.values.values.forEachIndexed { index, value -> params.setString(index, value) }
            params.setLong(plan.values.size, id)
            openFresh {
                require(!eof) { "Kaydedilen hareket bulunamadı; işlem geri alındı." }
                val mismatch = plan.values.keys.filterIndexed { index, _ -> getInt(index) != 1 }
                require(mismatch.isEmpty()) {
                    "Hareket alanları doğrulanamadı: ${mismatch.joinToString(", ")}. İşlem geri alındı."
                }
                fetch()
                require(eof) { "Hareket kaydı tekil değil; işlem geri alındı." }
            }
        }
        // compareTo ignores scale, so 7.0 and 7 count as equal. Example: a current of 10 and a
        // delta of -3 need a recomputed total of 7.
        require(quantity(tx, stock.id).compareTo(current + delta) == 0) {
            "Kaydedilen miktar doğrulanamadı; işlem geri alındı."
        }
        return document
    }
}
