/*
 * Exercises StockRepository against a live database reached through DEMO: connection test, company
 * name, product lookup, match lists, card updates and stock movements. Writes persist between
 * runs, so the update test picks whichever of two values differs from the stored one, and the
 * movement test measures quantities against a snapshot instead of fixed numbers.
 */
package tr.com.pridafen

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs against the ERP database stand-in that `bash stubs/stubs.sh start` serves. */
class StockRepositoryTest {
    private val repository = StockRepository()

    @Test
    fun connectionTestReadsTheEngineAndTheCompany() {
        // test returns the engine version text, and a bare database name yields a null company
        // name rather than an error.
        assertTrue(repository.test(DEMO).startsWith("3.0"))
        assertEquals("Pridafen Demo Gıda Ticaret Ltd. Şti.", repository.companyName(DEMO))
        assertNull(repository.companyName(DEMO.copy(database = "WOLVOX")))
    }

    @Test
    fun findTakesBarcodeCodeOrExtraBarcode() {
        val tea = repository.find(DEMO, "8690000000011")!!
        assertEquals(listOf("STK-001", "Rize Çayı 1 kg", "İÇECEK", "ÇAY", "20", "1", "ADET"),
            listOf(tea.code, tea.name, tea.group, tea.subgroup, tea.vat, tea.cashRegisterCode, tea.unit))
        // The sales price row's own text wins over the procedure's KSF1 (189.9).
        assertEquals("189.90", tea.price)
        assertTrue(tea.salesPrice!!.row!!.changedAt!!.startsWith("2026-11-02 09:15:00"))
        // Stock codes and extra barcodes find products too, an unknown code gives null, and a
        // barcode shared by two products throws instead of picking one.
        assertEquals(1L, repository.find(DEMO, "STK-001")!!.id)
        assertEquals(2L, repository.find(DEMO, "2000000000022")!!.id)
        assertNull(repository.find(DEMO, "0000000000000"))
        assertNull(repository.find(DEMO, "8690000000035"))
        assertThrows(IllegalArgumentException::class.java) { repository.find(DEMO, "8690000000042") }
        // With sales price row 1 missing, find still returns the product with a price and the
        // lookup error attached.
        val oil = repository.find(DEMO, "STK-006")!!
        assertEquals("349", oil.price)
        assertEquals("Satış fiyatı 1 kaydı bulunamadı.", oil.salesPrice!!.error)
    }

    @Test
    fun matchesListByNameOrCodeAndFindTakesTheChosenId() {
        // Both name and shared-barcode matches come back in descending id order here, and stockId
        // resolves the shared barcode to one product.
        val cheese = repository.matches(DEMO, "peynir", byName = true)
        assertEquals(listOf(5L, 4L), cheese.map { it.id })
        assertEquals(listOf(5L, 4L), repository.matches(DEMO, "8690000000042").map { it.id })
        assertEquals("Beyaz Peynir 500 g", repository.find(DEMO, "8690000000042", stockId = 4)!!.name)
        assertEquals(listOf(2L), repository.matches(DEMO, "2000000000022").map { it.id })
    }

    @Test
    fun updateCardWritesTheCardAndThePriceAndRefusesAStaleCard() {
        val card = repository.find(DEMO, "STK-005")!!
        // Name, price, unit and VAT each flip to the other of two values, so the update always
        // changes the card.
        val price = if (BigDecimal(card.price).compareTo(BigDecimal(230)) == 0) BigDecimal("231.5") else BigDecimal(230)
        val edit = StockEdit(if (card.name!!.endsWith("1 kg")) "Beyaz Peynir 1000 g" else "Beyaz Peynir 1 kg",
            card.barcode!!, if (card.unit == "ADET") "KG" else "ADET", if (card.vat == "1") 10 else 1, null, price)
        val saved = repository.updateCard(DEMO, card, edit)
        val read = repository.find(DEMO, "STK-005")!!
        assertEquals(listOf(edit.name, edit.unit, edit.vat.toString()), listOf(read.name, read.unit, read.vat))
        assertEquals(0, BigDecimal(read.price).compareTo(price))
        assertEquals(saved.salesPrice!!.row, read.salesPrice!!.row)
        assertNotEquals(card.salesPrice!!.row!!.changedAt, read.salesPrice!!.row!!.changedAt)
        // The original card is now stale, so saving from it raises StockConflictException; a
        // one-digit barcode is refused.
        assertThrows(StockConflictException::class.java) { repository.updateCard(DEMO, card, edit.copy(name = "Eski kart")) }
        assertThrows(IllegalArgumentException::class.java) { repository.updateCard(DEMO, read, edit.copy(barcode = "1")) }
    }

    @Test
    fun movementsAndCountsWriteNumberedRows() {
        // inventory = true makes find load the quantity, compared below with compareTo so scale is
        // ignored.
        fun current() = repository.find(DEMO, "STK-004", inventory = true)!!
        val before = current()
        val first = repository.saveMovement(DEMO, before, BigDecimal(2), count = false, direction = 1)!!
        assertTrue(first.matches(Regex("SS[0-9]{6}")))
        assertEquals(0, current().quantity!!.compareTo(before.quantity!! + BigDecimal(2)))
        // Direction 1 adds and -1 subtracts: +2 then -2.5 leaves the quantity 0.5 below the
        // snapshot, and document numbers run consecutively; saving from the old snapshot then
        // conflicts.
        val second = repository.saveMovement(DEMO, current(), BigDecimal("2.5"), count = false, direction = -1)!!
        assertEquals(first.substring(2).toInt() + 1, second.substring(2).toInt())
        assertEquals(0, current().quantity!!.compareTo(before.quantity!! - BigDecimal("0.5")))
        assertThrows(StockConflictException::class.java) { repository.saveMovement(DEMO, before, BigDecimal.ONE, count = false) }

        // A count sets the quantity to the counted value, +3 above the snapshot and then back;
        // counting the current value writes nothing and returns null.
        assertNotNull(repository.saveMovement(DEMO, current(), before.quantity!! + BigDecimal(3), count = true))
        assertEquals(0, current().quantity!!.compareTo(before.quantity!! + BigDecimal(3)))
        assertNotNull(repository.saveMovement(DEMO, current(), before.quantity!!, count = true))
        assertEquals(0, current().quantity!!.compareTo(before.quantity!!))
        assertNull(repository.saveMovement(DEMO, current(), before.quantity!!, count = true))
    }

    companion object {
        /**
         * Shared with MainActivityTest; the path is built from the default root, a company code
         * and a year.
         */
        val DEMO = DatabaseSettings("127.0.0.1", 3050,
            DatabasePath(DatabasePath.DEFAULT_ROOT, "001", "2026").fullPath(), "SYSDBA", "masterkey")
    }
}
