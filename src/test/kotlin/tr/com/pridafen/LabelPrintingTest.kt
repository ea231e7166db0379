package tr.com.pridafen

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The label jobs through MainActivity, against the label print service stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelPrintingTest : ActivityDriver() {
    private val stubs = File(System.getenv("STUBS_DIR") ?: "/tmp/pridafen-stubs")
    /**
     * A getter, so the file is read again on each use.
     */
    private val pairing get() = File(stubs, "pairing.txt").readText().trim()
    /**
     * The !! requires the labels directory to exist.
     */
    private fun labels() = File(stubs, "labels").listFiles()!!.toSet()

    /** Width and height of a PNG file, from its header. */
    private fun size(file: File) = ByteBuffer.wrap(file.readBytes(), 16, 8).let { it.int to it.int }

    private fun startPrinting(windowsTemplate: Boolean = false): MainActivity {
        start()
        // Saves settings parsed from the pairing text directly, so the test starts already paired
        // without going through the pairing dialog.
        LabelPrintSettings.save(activity, PrinterPairing.parse(pairing).copy(printerHost = "", windowsTemplate = windowsTemplate))
        return activity
    }

    /**
     * Waits for the status message and then returns only the label files created since the before
     * snapshot.
     */
    private fun printed(before: Set<File>, message: String, root: View? = null): List<File> {
        waitFor(message) { texts(root ?: screen()).contains(message) }
        return (labels() - before).toList()
    }

    @Test
    fun printSettingsArePairedTestedAndGivenATemplate() {
        start()
        click("Ayarlar")
        click("Etiket yazdırma ayarları")
        val form = dialog
        click("QR / Kod ile ayarları al")
        val paste = views(screen()).filterIsInstance<EditText>().single()
        // Valid JSON of another kind is rejected: the dialog stays open and the error appears on
        // the paste field.
        paste.setText("{\"kind\":\"other\"}")
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(dialogShown)
        assertEquals("Bu QR kod yazıcı ayarı içermiyor.", paste.error)
        paste.setText(pairing)
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Yazıcı ayarlarını kaydet?", shadowOf(dialog).title)
        button(AlertDialog.BUTTON_POSITIVE)
        // The settings form's root is kept because the later dialogs stack on top of it.
        val root = form.window!!.decorView
        assertEquals(PrinterPairing.parse(pairing).key, field("Servis anahtarı", root).text.toString())
        click("Servisi test et", root)
        waitFor("health") { texts(root).contains("Etiket servisi (yerine geçen) hazır") }
        click("Bilgisayardaki tasarımları seç", root)
        // Waits for a new dialog, the template list, to appear over the form.
        waitFor("templates") { ShadowDialog.getLatestDialog() != form && dialogShown }
        shadowOf(dialog).clickOnItem(2)
        assertTrue(texts(root).contains("Tasarım: Küçük etiket · 58.0 × 40.0 mm"))
        // The form's own button is clicked because it is no longer the latest dialog shown.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Choosing a template changes only templateId compared with the pairing.
        assertEquals(PrinterPairing.parse(pairing).copy(templateId = "kucuk-58x40"), LabelPrintSettings.load(activity))
    }

    @Test
    fun designerEditsPreviewsSavesAndResets() {
        startPrinting()
        click("Ayarlar")
        val settings = dialog.window!!.decorView
        click("Etiket tasarımı")
        field("Etiket eni").setText("90")
        assertTrue(texts().contains("90.0 × 38.0 mm · örnek ürün"))
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(90f, LabelTemplate.load(activity).width)
        click("Etiket tasarımı", settings)
        assertEquals("90.0", field("Etiket eni").text.toString())
        // The field showing 3.0 is the first field's x position; moving it to 70 pushes the field
        // past the label edge, so saving is refused and the stored x stays 3.
        views(screen()).filterIsInstance<EditText>().first { it.text.toString() == "3.0" }.setText("70")
        assertTrue(texts().contains("Stok adı alanı etiket sınırını aşıyor."))
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(dialogShown)
        assertEquals(3f, LabelTemplate.load(activity).fields[0].x)
        click("80 × 38 varsayılana dön")
        assertEquals("80.0", field("Etiket eni").text.toString())
        // The reset restores and saves the defaults, so the stored JSON matches a fresh
        // LabelTemplate.
        assertEquals(LabelTemplate().json(), LabelTemplate.load(activity).json())
    }

    @Test
    fun oneLabelIsPreviewedAndPrintedFromEitherDesign() {
        startPrinting()
        lookup("8690000000011", "189,90 ₺")
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(texts().contains("80.0 × 38.0 mm · gerçek ürün verileri"))
        var before = labels()
        click("Yazıcıya gönder")
        assertEquals(listOf(639 to 303), printed(before, "1 etiket yazıcıya gönderildi").map(::size))
        button(AlertDialog.BUTTON_NEGATIVE)

        // The second round repeats the lookup with windowsTemplate on, where the preview reports
        // the computer-side design.
        startPrinting(windowsTemplate = true)
        lookup("8690000000011", "189,90 ₺")
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("remote") { texts().contains("80.0 × 38.0 mm · bilgisayar tasarımı") }
        field("Etiket adedi").setText("2")
        before = labels()
        click("Yazıcıya gönder")
        assertEquals(2, printed(before, "2 etiket yazıcıya gönderildi").size)
    }

    @Test
    fun queueMergesCountsSendsFreshPricesAndMarksAFailedSendUncertain() {
        startPrinting()
        // Counts 2 and 3 for the same product merge into one row of 5, and the second product adds
        // its default count, giving the 6 labels shown in the queue button.
        for (count in listOf("2", "3")) {
            lookup("8690000000011", "189,90 ₺")
            button(AlertDialog.BUTTON_NEUTRAL)
            field("Etiket adedi").setText(count)
            button(AlertDialog.BUTTON_POSITIVE)
            assertTrue(!dialogShown)
        }
        lookup("2000000000022", "32,50 ₺")
        button(AlertDialog.BUTTON_NEUTRAL)
        button(AlertDialog.BUTTON_POSITIVE)
        click("Etiket kuyruğu (6 etiket)")
        val queue = dialog
        val root = queue.window!!.decorView
        assertTrue(texts(root).contains("2 ürün · 6 etiket hazır"))
        // Removes the second row and sets the remaining row's count to 4.
        click("Çıkar", root, 1)
        click("Adet", root)
        views(screen()).filterIsInstance<EditText>().single().setText("4")
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(texts(root).contains("1 ürün · 4 etiket hazır"))
        // A price changed since the row was queued: the send reads the database's current one.
        val store = LabelQueue(activity, StockRepositoryTest.DEMO)
        // Stores a stale price of 1 on the row; after the send, the row holds the database's
        // 189.90.
        store.refresh(store.load().single().jobId, store.load().single().stock.copy(price = "1"))
        val before = labels()
        click("Hazır etiketleri gönder", root)
        assertEquals(4, printed(before, "1 ürün Windows kuyruğuna gönderildi.", root).size)
        assertEquals(listOf("sent" to "189.90"), store.load().map { it.state to it.stock.price })
        click("Gönderilen kayıtları temizle", root)
        assertTrue(store.load().isEmpty())

        store.add(StockRepository().find(StockRepositoryTest.DEMO, "8690000000011")!!, 1)
        // A wrong key makes the next send fail, and the new row must end up in the uncertain
        // state.
        LabelPrintSettings.save(activity, LabelPrintSettings.load(activity).copy(key = "yanlis-anahtar-0000"))
        click("Gönderilen kayıtları temizle", root)
        click("Hazır etiketleri gönder", root)
        waitFor("failure") { texts(root).contains("Gönderim durdu") }
        assertTrue(texts(root).contains("Servis anahtarı geçersiz."))
        assertEquals("uncertain", store.load().single().state)
        assertTrue(texts(root).contains("1 adet · Sonuç belirsiz; Windows kuyruğunu kontrol edin"))
    }
}
