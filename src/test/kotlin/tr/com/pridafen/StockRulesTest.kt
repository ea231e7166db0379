/*
 * Checks, with no database, the rules behind database writes and forms: price column resolution
 * and the SQL built from it, movement key reservation, movement column plans, strict parsing of
 * typed amounts and prices, price display, VAT matching, settings validation, card change
 * detection, error wording and database path building. Inputs are literals, so each assertion pins
 * one rule.
 */
package tr.com.pridafen

import java.math.BigDecimal
import java.sql.SQLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StockRulesTest {
    /**
     * The third argument is the same for every column built here.
     */
    private fun column(name: String, type: Int = 16, length: Int = 0, computed: Boolean = false) =
        PriceColumn(name, type, -2, length, computed)

    @Test
    fun priceSchemaResolvesOneSpellingAndRefusesUnwritableColumns() {
        // One amount spelling, an ALIS_SATIS column and a date column resolve; the filter quotes
        // the ALIS_SATIS name, and quote doubles embedded quotes.
        val schema = PriceSchema.resolve(listOf(column("FIYATI"), column("ALIS_SATIS", 7), column("FIYAT_DEG_TARIHI", 35)))
        assertEquals("FIYATI", schema.amount.name)
        assertEquals("BLSTKODU=CAST(? AS BIGINT) AND \"ALIS_SATIS\"=2 AND FIYAT_NO=1", schema.filter)
        assertEquals("\"A\"\"B\"", schema.quote("A\"B"))
        // Two amount spellings at once, a computed amount column and a type-37 date of length 10
        // are all refused.
        assertThrows(IllegalArgumentException::class.java) {
            PriceSchema.resolve(listOf(column("FIYATI"), column("FIYAT"), column("ALIS_SATIS"), column("FIYAT_DEG_TARIHI", 35)))
        }
        assertThrows(IllegalArgumentException::class.java) {
            PriceSchema.resolve(listOf(column("FIYATI", 16, computed = true), column("ALIS_SATIS"), column("FIYAT_DEG_TARIHI", 35)))
        }
        assertThrows(IllegalArgumentException::class.java) {
            PriceSchema.resolve(listOf(column("FIYATI"), column("ALIS_SATIS"), column("FIYAT_DEG_TARIHI", 37, 10)))
        }
        val text = PriceSchema.resolve(listOf(column("FIYAT"), column("ALIS_SATIS"), column("FIYAT_DEG_TARIHI", 37, 19)))
        // A type-37 date of length 19 is bound as UTF8 text and verified by equality, while the
        // type-35 date must fall between the sent value and CURRENT_TIMESTAMP.
        assertEquals("CAST(? AS VARCHAR(80) CHARACTER SET UTF8)", PriceWriteSql.date(text))
        assertTrue(PriceWriteSql.amount(schema).endsWith("AS TYPE OF COLUMN STOK_FIYAT.\"FIYATI\")"))
        assertTrue(PriceWriteSql.verification(schema).contains("FIYAT_DEG_TARIHI BETWEEN CAST(CAST(? AS VARCHAR(80) CHARACTER SET UTF8) AS TIMESTAMP) AND CURRENT_TIMESTAMP"))
        assertTrue(PriceWriteSql.verification(text).contains("FIYAT_DEG_TARIHI=CAST(? AS VARCHAR(80) CHARACTER SET UTF8) THEN"))
    }

    @Test
    fun movementIdsAreReservedOnlyAboveTheLargestKey() {
        // The reserved key must exceed the largest key: 11 over 10 passes, a returned 10 fails;
        // with the first value below the second, or at Long.MAX_VALUE, the block is never called.
        assertEquals(11L, MovementIds.reserve(10, 10) { 11 })
        assertThrows(IllegalArgumentException::class.java) { MovementIds.reserve(4, 9) { error("not called") } }
        assertThrows(IllegalArgumentException::class.java) { MovementIds.reserve(Long.MAX_VALUE, 1) { error("not called") } }
        assertThrows(IllegalArgumentException::class.java) { MovementIds.reserve(10, 10) { 10 } }
    }

    @Test
    fun movementPlanPutsTheAmountOnItsDirection() {
        // A negative amount sets TUTAR_TURU to 0 and puts its absolute value in KPB_CMIK; a
        // positive one sets 1 and fills KPB_GMIK.
        val out = MovementWritePlan.from(BigDecimal("-2.5"))
        assertEquals("0", out.values["TUTAR_TURU"])
        assertEquals("2.5", out.values["KPB_CMIK"])
        assertEquals("0", out.values["KPB_GMIK"])
        val incoming = MovementWritePlan.from(BigDecimal(3))
        assertEquals("1", incoming.values["TUTAR_TURU"])
        assertEquals("3", incoming.values["KPB_GMIK"])
        // verification holds one CASE WHEN per written value, and writable drops the named
        // columns.
        assertEquals(incoming.values.size, incoming.verification.split("CASE WHEN").size - 1)
        assertTrue(incoming.verification.startsWith("CASE WHEN TUTAR_TURU=CAST("))
        assertEquals(incoming.values.keys - setOf("MIKTARI", "IADE"), incoming.writable(setOf("MIKTARI", "IADE")).keys)
        assertThrows(IllegalArgumentException::class.java) { MovementWritePlan.from(BigDecimal.ZERO) }
        assertThrows(IllegalArgumentException::class.java) { MovementAmount.from(BigDecimal.ONE).conversion("BLKODU") }
    }

    @Test
    fun typedAmountsAreParsedStrictly() {
        // Input is trimmed, takes a decimal comma and drops trailing zeros, which matters since
        // BigDecimal equality checks scale; zero passes only with the flag true.
        assertEquals(BigDecimal("2.5"), StockMovements.parse(" 2,50 ", false))
        assertEquals(0, StockMovements.parse("0", true).signum())
        assertThrows(IllegalArgumentException::class.java) { StockMovements.parse("0", false) }
        assertThrows(IllegalArgumentException::class.java) { StockMovements.parse("-1", true) }
        assertThrows(IllegalArgumentException::class.java) { StockMovements.parse("1,2,3", true) }
        // difference subtracts the second from the first: 5 - 7.5 = -2.5; prices refuse exponents
        // and thousands separators.
        assertEquals(BigDecimal("-2.5"), StockMovements.difference(BigDecimal(5), BigDecimal("7.5")))
        assertEquals(BigDecimal("49.9"), SalesPriceInput.parse("49,90"))
        assertThrows(IllegalArgumentException::class.java) { SalesPriceInput.parse("1e3") }
        assertThrows(IllegalArgumentException::class.java) { SalesPriceInput.parse("1.000,50") }
    }

    @Test
    fun pricesAndVatAreShownAndMatched() {
        // Display uses a decimal comma with at least two decimals, keeps a third, gives empty for
        // blank and returns non-numbers unchanged.
        assertEquals("1,50", PriceDisplay.format("1.5"))
        assertEquals("2,345", PriceDisplay.format("2.345"))
        assertEquals("1200,00", PriceDisplay.format("1200"))
        assertEquals("", PriceDisplay.format(" "))
        assertEquals("abc", PriceDisplay.format("abc"))
        // VAT text matches a rate numerically, so 20.00 gives 20, while 18, non-numbers and null
        // give null.
        assertEquals(20, VatSelection.current("20.00"))
        assertNull(VatSelection.current("18"))
        assertNull(VatSelection.current("x"))
        assertNull(VatSelection.current(null))
    }

    @Test
    fun settingsAreValidated() {
        val good = DatabaseSettings("127.0.0.1", 3050, "C:\\DB\\001\\2026\\WOLVOX.FDB", "SYSDBA", "masterkey")
        good.validate()
        assertEquals("127.0.0.1/3050:C:\\DB\\001\\2026\\WOLVOX.FDB", good.address)
        for (bad in listOf(good.copy(host = "a:1"), good.copy(port = 0), good.copy(database = " "), good.copy(password = ""))) {
            assertThrows(IllegalArgumentException::class.java) { bad.validate() }
        }
        LabelPrintSettings().validate()
        // Default print settings pass; a host with a slash, port 70000, and when enabled a short
        // key or blank printer are refused.
        for (bad in listOf(LabelPrintSettings(printerHost = "pc/x"), LabelPrintSettings(port = 70000),
            LabelPrintSettings(enabled = true, key = "short"), LabelPrintSettings(enabled = true, printer = " ", key = "k".repeat(16)))) {
            assertThrows(IllegalArgumentException::class.java) { bad.validate() }
        }
        assertEquals("srv", LabelPrintSettings().address("srv"))
        assertEquals("pc", LabelPrintSettings(printerHost = " pc ").address("srv"))
    }

    @Test
    fun cardChangesCompareWithTheCard() {
        val card = Stock(1, "C1", "869", "Çay", null, null, "12.5", "20", null, "ADET")
        val same = StockEdit("Çay", "869", "ADET", 20, null, BigDecimal("12.50"))
        // Prices compare by value, so 12.5 equals 12.50, and a null edit price means no change; a
        // missing card price counts as changed.
        assertFalse(CardChanges.between(card, same).any)
        assertFalse(CardChanges.between(card, same.copy(price = null)).any)
        val changes = CardChanges.between(card, same.copy(name = "Çay 2", vat = 10, price = BigDecimal("13")))
        assertEquals(CardChanges(name = true, unit = false, vat = true, price = true), changes)
        assertTrue(CardChanges.between(card, same.copy(unit = "KG")).unit)
        assertTrue(CardChanges.between(card.copy(price = null), same).price)
        assertTrue(CardChanges.between(card.copy(vat = "18"), same).vat)
    }

    @Test
    fun databaseErrorsTellTheUserAndTheTechnician() {
        // userMessage keeps validation and conflict messages, and for wrapped failures joins the
        // stage text with the innermost cause's message.
        assertEquals("Miktarı kontrol edin.", DatabaseErrors.userMessage(IllegalArgumentException("Miktarı kontrol edin.")))
        assertEquals(StockConflictException().message, DatabaseErrors.userMessage(StockConflictException()))
        val failure = IllegalStateException("Ürün sorgusu", RuntimeException("wrapped", SQLException("connection lost")))
        assertEquals("Ürün sorgusu: connection lost", DatabaseErrors.userMessage(failure))
        // databaseStage wraps what the block throws in IllegalStateException under the stage name;
        // even a failure without a message gets non-blank text.
        val staged = assertThrows(IllegalStateException::class.java) { databaseStage("Bağlantı") { throw SQLException("refused") } }
        assertEquals("Bağlantı: refused", DatabaseErrors.userMessage(staged))
        assertTrue(DatabaseErrors.userMessage(RuntimeException()).isNotBlank())
        assertEquals(
            "java.lang.IllegalStateException: Ürün sorgusu\njava.lang.RuntimeException: wrapped\njava.sql.SQLException: connection lost",
            DatabaseErrors.describe(failure),
        )
    }

    @Test
    fun databasePathIsBuiltAndReadBack() {
        val path = DatabasePath("D:/AKINSOFT/Wolvox9/Database_FB\\ ", "001", "2026")
        // Forward slashes become backslashes, the root's trailing separator and space are trimmed,
        // and company, year and the upper-case file name are appended.
        assertEquals("D:\\AKINSOFT\\Wolvox9\\Database_FB\\001\\2026\\WOLVOX.FDB", path.fullPath())
        // parse ignores file name case but keeps the root's own case, and gives null when the year
        // segment is absent.
        assertEquals(DatabasePath("d:\\AKINSOFT\\Wolvox9\\Database_FB", "001", "2026"), DatabasePath.parse("d:\\AKINSOFT\\Wolvox9\\Database_FB\\001\\2026\\wolvox.fdb"))
        assertNull(DatabasePath.parse("D:\\DB\\001\\WOLVOX.FDB"))
        // Refused: a relative root, a .. segment, a company with a colon or equal to .., a
        // two-digit year and an out-of-range year.
        for (bad in listOf(path.copy(root = "AKINSOFT\\DB"), path.copy(root = "C:\\DB\\..\\x"), path.copy(company = "0:1"),
            path.copy(company = ".."), path.copy(year = "26"), path.copy(year = "1899"))) {
            assertThrows(IllegalArgumentException::class.java) { bad.fullPath() }
        }
    }
}
