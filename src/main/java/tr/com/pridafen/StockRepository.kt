/*
 * Looks up, counts and edits stock cards in a database reached through the fbclient Attachment
 * API. Each public method opens its own attachment with withDatabase, runs one transaction with
 * inTransaction and prepares each query with withStatement, so resources are released in reverse
 * order of acquisition. Lookups use a read-committed, no-wait read transaction. saveMovement and
 * updateCard use a write transaction and compare the database's current values with the caller's
 * copy first, throwing StockConflictException when they differ. stage labels unexpected failures
 * with a step name and passes validation and conflict errors through unchanged.
 */
package tr.com.pridafen

import com.galdenor.fbclient.API
import com.galdenor.fbclient.Attachment
import com.galdenor.fbclient.checkStatus
import com.galdenor.fbclient.makeDPB
import com.galdenor.fbclient.makeTPB
import java.math.BigDecimal

class StockRepository {
    /**
     * Validates the settings before any connection attempt, and closes the attachment through use
     * once the block returns or throws.
     */
    private fun <T> withDatabase(
        settings: DatabaseSettings,
        block: (Attachment) -> T,
    ): T {
        settings.validate()
        return Attachment.attachDatabase(
            settings.address,
            makeDPB {
                userName(settings.user)
                password(settings.password)
                connectTimeout(8)
            },
        ).use(block)
    }

    // Commits when the block returns; an Exception from the block rolls the transaction back instead.
    private inline fun <T> inTransaction(
        db: Attachment,
        tpb: ByteArray,
        block: (Attachment.Transaction) -> T,
    ): T {
        // The transaction handle is allocated and started before the block runs. Any Exception
        // from the block takes the rollback path, so commit is reached only on normal return.
        val trHandle = API.allocHandle()
        checkStatus(db.status, API.startTransaction(db.status, trHandle, db.dbHandle, tpb))
        val transaction = db.getTransaction(trHandle)
        val result = try {
            block(transaction)
        } catch (e: Exception) {
            transaction.rollback()
            db.releaseTransaction(transaction)
            throw e
        }
        transaction.commit()
        db.releaseTransaction(transaction)
        return result
    }

    // Prepares the statement, closes it after the block and always frees its handles.
    private inline fun <T> withStatement(
        db: Attachment,
        transaction: Attachment.Transaction,
        sql: String,
        block: (Attachment.Transaction.Statement) -> T,
    ): T {
        // The output handle is allocated alongside the statement handle and passed to prepare. The
        // outer finally frees both handles even when prepare itself fails. The inner finally
        // closes and releases the statement before that happens.
        val stHandle = API.allocHandle()
        val output = API.allocHandle()
        try {
            checkStatus(
                db.status,
                API.prepareStatement(db.status, db.dbHandle, transaction.trHandle, stHandle, sql, null, db.dialect, output),
            )
            val statement = transaction.getStatement(stHandle, output)
            return try {
                block(statement)
            } finally {
                statement.close()
                transaction.releaseStatement(statement)
            }
        } finally {
            API.freeHandle(stHandle)
            API.freeHandle(output)
        }
    }

    // Wraps unexpected failures with the name of the step that failed.
    private inline fun <T> stage(name: String, block: () -> T): T =
        try {
            block()
        } catch (e: Exception) {
            // Errors from require (IllegalArgumentException) and conflicts are rethrown as they
            // are, so callers can show their text. Everything else, including
            // IllegalStateException from check, becomes an IllegalStateException whose message is
            // the step name, with the original as cause.
            if (e !is IllegalArgumentException && e !is StockConflictException) {
                throw IllegalStateException(name, e)
            }
            throw e
        }

    /**
     * Returns the engine version string from a one-row system query, or an empty string if no row
     * comes back.
     */
    fun test(settings: DatabaseSettings): String = withDatabase(settings) { db ->
        inTransaction(
            db,
            makeTPB {
                read()
                readCommitted()
                recVersion()
                noWait()
            },
        ) { transaction ->
            var version = ""
            withStatement(
                db,
                transaction,
                "SELECT RDB\$GET_CONTEXT('SYSTEM', 'ENGINE_VERSION') FROM RDB\$DATABASE",
            ) { statement ->
                statement.openFresh {
                    if (!eof) version = getString(0)
                }
            }
            version
        }
    }

    fun companyName(settings: DatabaseSettings): String? {
        // Without a parseable database path there is no company to look up, so null is returned
        // before any connection.
        val reference = DatabasePath.parse(settings.database) ?: return null
        val companySettings = settings.copy(
            database = reference.root.trimEnd('\\') + "\\SIRKET.FDB",
        )
        return withDatabase(companySettings) { db ->
            var name: String? = null
            inTransaction(db, makeTPB { read(); readCommitted(); recVersion(); noWait() }) { transaction ->
                withStatement(
                    db,
                    transaction,
                    "SELECT FIRST 2 CAST(TICARI_UNVANI AS VARCHAR(500) CHARACTER SET UTF8) " +
                        "FROM SIRKET WHERE SIRKETKODU = ?",
                ) { statement ->
                    statement.params.setString(0, reference.company)
                    statement.openFresh {
                        if (!eof) {
                            // A NULL or blank trade name yields null, the same result as a missing
                            // company.
                            name = if (getIsNull(0)) null else getString(0).trim().ifBlank { null }
                            fetch()
                            // FIRST 2 lets a second matching row be fetched. Its presence fails
                            // the check instead of silently taking the first name.
                            check(eof) { "Şirket kodu birden fazla kayıtta bulundu." }
                        }
                    }
                }
                name
            }
        }
    }

    fun matches(
        settings: DatabaseSettings,
        query: String,
        byName: Boolean = false,
    ): List<StockMatch> = withDatabase(settings) { db ->
        val result = mutableListOf<StockMatch>()
        // The name search binds one placeholder. The code search binds three, for main barcode,
        // stock code and extra barcode, and all three receive the same query text.
        val criterion = if (byName) {
            "S.STOK_ADI CONTAINING ?"
        } else {
            "(S.BARKODU=? OR S.STOKKODU=? OR EXISTS (SELECT 1 FROM STOK_BARKOD SB " +
                "WHERE SB.BLSTKODU=S.BLKODU AND SB.BARKODU=?))"
        }
        inTransaction(
            db,
            makeTPB { read(); readCommitted(); recVersion(); noWait() },
        ) { transaction ->
            val sql = "SELECT FIRST 21 S.BLKODU,S.STOKKODU,S.BARKODU,S.STOK_ADI FROM STOK S " +
                "WHERE S.BLKODU>0 AND (S.AKTIF=1 OR S.AKTIF IS NULL) AND " + criterion +
                " ORDER BY S.STOK_ADI,S.BLKODU"
            withStatement(db, transaction, sql) { statement ->
                val count = if (byName) 1 else 3
                repeat(count) { statement.params.setString(it, query) }
                statement.openFresh {
                    // NULL columns become empty strings so StockMatch always receives text.
                    fun text(index: Int) = if (getIsNull(index)) "" else getString(index).trim()
                    while (!eof) {
                        result += StockMatch(getLong(0), text(1), text(2), text(3))
                        fetch()
                    }
                }
            }
            result
        }
    }

    fun find(
        settings: DatabaseSettings,
        barcode: String,
        inventory: Boolean = false,
        stockId: Long? = null,
    ): Stock? = withDatabase(settings) { db ->
        require(barcode.isNotBlank()) { "Barkod girin veya okutun." }
        var stock: Stock? = null
        inTransaction(
            db,
            makeTPB { read(); readCommitted(); recVersion(); noWait() },
        ) { transaction ->
            val searchSql = if (inventory) INVENTORY_SEARCH_SQL else SEARCH_SQL
            // With a stockId, everything from the search WHERE clause onward is replaced by an id
            // filter. The select list, and so the column indexes read below, stays the same for
            // both the normal and the inventory query. The barcode is then not bound.
            val sql = if (stockId == null) {
                searchSql
            } else {
                searchSql.substringBefore("WHERE S.BLKODU > 0") +
                    "WHERE S.BLKODU=CAST(? AS BIGINT) AND (S.AKTIF=1 OR S.AKTIF IS NULL)"
            }
            stage("Ürün sorgusu") {
                withStatement(db, transaction, sql) { statement ->
                    if (stockId != null) {
                        statement.params.setLong(0, stockId)
                    } else {
                        repeat(3) { statement.params.setString(it, barcode) }
                    }
                    statement.openFresh {
                        fun text(index: Int) = if (getIsNull(index)) null else getString(index).trim()
                        // Converts via double and strips trailing zeros, so 18.0 gives "18" and
                        // 100.0 gives "100" rather than "1E+2".
                        fun number(index: Int) = if (getIsNull(index)) null else BigDecimal.valueOf(getDouble(index)).stripTrailingZeros().toPlainString()
                        if (!eof) {
                            stock = Stock(
                                getLong(0),
                                text(1),
                                text(2),
                                text(3),
                                text(4),
                                text(5),
                                number(6),
                                number(7),
                                text(8),
                                text(9),
                                quantity = if (inventory) BigDecimal(text(10) ?: throw IllegalArgumentException("Envanter sonucu boş döndü.")) else null,
                            )
                            fetch()
                            // The query asks for two rows, so a second fetch that is not at eof
                            // means the barcode is ambiguous. That is reported as a plain argument
                            // error.
                            require(eof) { "Bu barkod birden fazla stok/fiyat kaydıyla eşleşiyor. Barkod kayıtlarını kontrol edin." }
                        }
                    }
                }
            }
            val found = stock
            if (found != null) {
                // The loaded sales price record replaces the searched price only when it has a
                // row. Otherwise the price from the search query is kept.
                val sales = stage("Satış fiyatı okuma") { SalesPriceTable.load(transaction, found.id) }
                val row = sales.row
                stock = found.copy(
                    price = if (row != null) row.amount else found.price,
                    salesPrice = sales,
                )
            }
            stock
        }
    }

    fun saveMovement(
        settings: DatabaseSettings,
        stock: Stock,
        amount: BigDecimal,
        count: Boolean,
        direction: Int = 1,
    ): String? = withDatabase(settings) { db ->
        require(amount.signum() >= 0 && (count || amount.signum() > 0)) { "Miktarı kontrol edin." }
        require(direction in listOf(1, -1)) { "Hareket türünü seçin." }
        inTransaction(db, makeTPB { write(); readCommitted(); recVersion(); noWait() }) { transaction ->
            stage("Hareket kayıt kilidi") { StockMovements.lock(transaction, stock) }
            val current = stage("Kayıt öncesi envanter") { StockMovements.quantity(transaction, stock.id) }
            // Only a find with inventory set fills quantity, so a stock from a normal lookup
            // cannot be saved here.
            val expected = stock.quantity ?: throw IllegalArgumentException("Mevcut stok yeniden sorgulanmalı.")
            // compareTo ignores scale, so 5 and 5.00 match. Any real difference means the stock
            // moved since it was read.
            if (current.compareTo(expected) != 0) throw StockConflictException()
            // A count records StockMovements.difference of the counted and current amounts. A
            // plain movement is signed by direction, so 3 with direction -1 stores -3.
            val quantity = if (count) StockMovements.difference(amount, current) else amount * BigDecimal(direction)
            stage("Stok hareketi kaydı") {
                StockMovements.insert(transaction, stock, quantity, current, count)
            }
        }
    }

    fun updateCard(
        settings: DatabaseSettings,
        original: Stock,
        edit: StockEdit,
    ): Stock = withDatabase(settings) { db ->
        edit.validate()
        // A null original barcode counts as empty, so an empty edit barcode still passes.
        require(edit.barcode == original.barcode.orEmpty()) { "Bu ekranda barkod değiştirilemez." }
        val changes = CardChanges.between(original, edit)
        // With nothing changed, the original is returned without starting a transaction, though
        // the attachment was already opened.
        if (!changes.any) return@withDatabase original
        var savedPrice = original.salesPrice
        inTransaction(db, makeTPB { write(); readCommitted(); recVersion(); noWait() }) { transaction ->
            withStatement(
                db,
                transaction,
                "SELECT STOK_ADI, BIRIMI, KDV_ORANI\n" +
                    "FROM STOK WHERE BLKODU = CAST(? AS BIGINT) AND (AKTIF = 1 OR AKTIF IS NULL) WITH LOCK",
            ) { statement ->
                statement.params.setLong(0, original.id)
                // WITH LOCK holds the row for this transaction. Only fields being changed are
                // compared, so an untouched field edited elsewhere does not cause a conflict.
                statement.openFresh {
                    check(!eof) { "Ürün bulunamadı veya pasif duruma getirildi." }
                    fun text(index: Int) = if (getIsNull(index)) null else getString(index).trim()
                    // VAT is compared by value, so 18 and 18.0000 are equal. A NULL on exactly one
                    // side is a conflict.
                    val currentVat = if (getIsNull(2)) null else BigDecimal.valueOf(getDouble(2))
                    val originalVat = original.vat?.toBigDecimal()
                    if (
                        changes.name && text(0) != original.name ||
                        changes.unit && text(1) != original.unit ||
                        changes.vat && (currentVat == null) != (originalVat == null) ||
                        (changes.vat && currentVat != null && originalVat != null && currentVat.compareTo(originalVat) != 0)
                    ) {
                        throw StockConflictException()
                    }
                }
            }
            val assignments = mutableListOf<Pair<String, String?>>()
            // Each assignment carries its own string parameter in order. The id is bound after
            // them, at index assignments.size. For example, a name and VAT change puts the id at
            // index 2.
            if (changes.name) assignments += "STOK_ADI=CAST(? AS VARCHAR(4000) CHARACTER SET UTF8)" to edit.name
            if (changes.unit) assignments += "BIRIMI=CAST(? AS VARCHAR(4000) CHARACTER SET UTF8)" to edit.unit
            if (changes.vat) {
                // The VAT travels as text and is cast to DECIMAL(9,4) in the database, which
                // avoids binding a floating-point value.
                assignments += "KDV_ORANI=CAST(CAST(? AS VARCHAR(32) CHARACTER SET UTF8) AS DECIMAL(9,4))" to
                    edit.vat.toString()
            }
            if (assignments.isNotEmpty()) {
                val sql = "UPDATE STOK SET ${assignments.joinToString(",") { it.first }} WHERE BLKODU=CAST(? AS BIGINT)"
                withStatement(db, transaction, sql) { statement ->
                    assignments.forEachIndexed { index, (_, value) -> statement.params.setString(index, value) }
                    statement.params.setLong(assignments.size, original.id)
                    statement.execute()
                }
            }
            // A price is written only when it changed and is non-null. Writing it requires the
            // sales price record loaded by find.
            val price = edit.price?.takeIf { changes.price }
            if (price != null) {
                val currentPrice = original.salesPrice ?: throw IllegalArgumentException("Fiyat kaydı yeniden sorgulanmalı.")
                val row = SalesPriceTable.update(transaction, original.id, currentPrice, price)
                savedPrice = currentPrice.copy(row = row)
            }
        }
        // The returned card takes name, unit and VAT from the edit. The price comes from the newly
        // saved row when there is one, otherwise from the original.
        original.copy(
            name = edit.name,
            unit = edit.unit,
            vat = edit.vat.toString(),
            price = savedPrice?.row?.amount ?: original.price,
            salesPrice = savedPrice,
        )
    }

    companion object {
        /**
         * Binds three placeholders with the same barcode. Its ten columns, in order, match indexes
         * 0 to 9 read in find. FIRST 2 exists so duplicates can be detected.
         */
        val SEARCH_SQL = """
            SELECT FIRST 2 S.BLKODU, S.STOKKODU, S.BARKODU, S.STOK_ADI,
                   S.GRUBU, S.ARA_GRUBU, SF.KSF1, S.KDV_ORANI,
                   CAST(S.ENTRYKDVDEPARTMAN AS VARCHAR(40)) AS YAZARKASA_KODU, S.BIRIMI
            FROM STOK S
            LEFT JOIN STOK_FIYATLARI_BUL2(S.BLKODU, 'TL', S.DOVIZ_BIRIMI, 1, 2, 3, 4) SF ON (1=1)
            WHERE S.BLKODU > 0
              AND (
                  S.BARKODU = ?
                  OR S.STOKKODU = ?
                  OR EXISTS (
                      SELECT 1 FROM STOK_BARKOD SB
                      WHERE SB.BLSTKODU = S.BLKODU AND SB.BARKODU = ?
                  )
              )
              AND (S.AKTIF = 1 OR S.AKTIF IS NULL)
        """.trimIndent()

        /**
         * Adds column 10 by text replacement, so the search string must match SEARCH_SQL exactly
         * or the column is silently missing. The sum adds rows with TUTAR_TURU 1, subtracts those
         * with 0, ignores other values and deleted rows, and is returned as text so BigDecimal can
         * parse it exactly.
         */
        val INVENTORY_SEARCH_SQL = SEARCH_SQL.replace(
            "AS YAZARKASA_KODU, S.BIRIMI",
            """
                AS YAZARKASA_KODU, S.BIRIMI,
                                CAST(COALESCE((
                                    SELECT SUM(CASE H.TUTAR_TURU
                                        WHEN 1 THEN COALESCE(H.MIKTARI,0)
                                        WHEN 0 THEN -COALESCE(H.MIKTARI,0) ELSE 0 END)
                                    FROM STOKHR H WHERE H.BLSTKODU=S.BLKODU AND H.SILINDI=0
                                ),0) AS VARCHAR(80) CHARACTER SET UTF8) AS MEVCUT_STOK
            """.trimIndent(),
        )
    }
}
