/*
 * Drives the main screen end to end under Robolectric against a live database: ActivityDriver
 * seeds saved connection settings, starts MainActivity and finds views by their visible text or by
 * the label that points at an input. MainActivityTest uses it for settings entry, connection
 * tests, lookups, name search, queued scans, recent items, card edits, stock movements and camera
 * scans. Every action ends by polling, which drains the main looper until a condition holds, so
 * background results reach the views before assertions run. The newest showing dialog counts as
 * the screen, so typing and clicking go to it before the activity window.
 */
package tr.com.pridafen

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives MainActivity as a user would, against the stand-ins that `bash stubs/stubs.sh start` serves. */
@RunWith(RobolectricTestRunner::class)
open class ActivityDriver {
    /**
     * Replaced on every start, so a second start in one test drives a fresh activity.
     */
    lateinit var activity: MainActivity

    fun start(settings: DatabaseSettings? = StockRepositoryTest.DEMO): MainActivity {
        // commit finishes before the activity is built, so it reads these values at setup; passing
        // null skips the write.
        if (settings != null) RuntimeEnvironment.getApplication().getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
            .putString("host", settings.host).putInt("port", settings.port).putString("database", settings.database)
            .putString("user", settings.user).putString("password", settings.password)
            .putBoolean("cameraScanner", settings.cameraScanner).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { true }
        return activity
    }

    /** Lets the background work finish and its results reach the main thread. */
    fun waitFor(what: String = "", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // The sleep gives background threads time and idling runs what they posted; the
            // condition is checked before the deadline, so a late success still counts.
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * dialog throws if the latest dialog is missing or not an AlertDialog, while dialogShown uses
     * a safe cast and answers false.
     */
    val dialog: AlertDialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    val dialogShown: Boolean get() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true
    fun screen(): View = if (dialogShown) dialog.window!!.decorView else activity.window.decorView
    /**
     * Buttons and inputs are TextViews too, so captions and typed values count as text; only each
     * view's own visibility is checked.
     */
    fun texts(root: View = screen()) = views(root).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.joinToString("\n") { it.text }
    fun field(title: String, root: View = screen()): EditText {
        // Inputs are reached through labels whose labelFor names them, so a label without labelFor
        // leaves its field unreachable here.
        val label = views(root).filterIsInstance<TextView>().first { it.text == title && it.labelFor != View.NO_ID }
        return root.findViewById<EditText>(label.labelFor)!!
    }
    fun type(title: String, value: String) = field(title).setText(value)
    fun click(text: String, root: View = screen(), index: Int = 0) {
        // index picks among views with the same text; the click goes to the nearest clickable
        // ancestor and must report that it was handled.
        val view: View = views(root).filterIsInstance<TextView>().filter { it.text.toString() == text }[index]
        check(generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()) { "no click on $text" }
        waitFor { true }
    }
    fun button(which: Int) { dialog.getButton(which).performClick(); waitFor { true } }
    fun scan(code: String) {
        // The scan input is the first EditText in the activity window, even while a dialog is
        // open, and scan does not wait for the lookup.
        val input = views(activity.window.decorView).filterIsInstance<EditText>().first()
        input.setText(code)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }
    fun lookup(code: String, expected: String) {
        scan(code)
        waitFor(expected) { dialogShown && texts().contains(expected) }
    }
}

class MainActivityTest : ActivityDriver() {
    @Test
    fun settingsAreTypedSavedAndRefilled() {
        // Without saved settings the connection dialog opens first; a two-digit year keeps it open
        // with a message, and four digits let it connect and show the company.
        start(null)
        assertEquals("Bağlantı ayarları", shadowOf(dialog).title)
        type("Sunucu IP / adı", "127.0.0.1")
        type("Şirket kodu", "001")
        type("Çalışma yılı", "26")
        type("Kullanıcı", "SYSDBA")
        type("Parola", "masterkey")
        assertTrue(field("Parola").transformationMethod is PasswordTransformationMethod)
        assertTrue(field("Kullanıcı").transformationMethod !is PasswordTransformationMethod)
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(texts().contains("Çalışma yılını dört hane girin."))
        type("Çalışma yılı", "2026")
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("company") { !dialogShown && texts().contains("Pridafen Demo Gıda") }
        click("Ayarlar")
        assertEquals(DatabasePath.DEFAULT_ROOT, field("Ana klasör").text.toString())
        assertEquals("001", field("Şirket kodu").text.toString())
        assertEquals("2026", field("Çalışma yılı").text.toString())
    }

    @Test
    fun connectionTestShowsEngineAndCompanyAndAWrongPasswordItsDetail() {
        start()
        click("Ayarlar")
        click("Bağlantıyı test et")
        waitFor("test") { texts().contains("Bağlantı başarılı · Firebird 3.0") }
        assertTrue(texts().contains("Pridafen Demo Gıda Ticaret Ltd. Şti."))
        // A wrong password shows a short stage message; the exception chain appears only after
        // expanding the technical detail.
        type("Parola", "wrong")
        click("Bağlantıyı test et")
        waitFor("error") { texts().contains("Bağlantı testi: ") }
        assertTrue(!texts().contains("java.sql.SQLException"))
        click("Teknik detay ▾")
        assertTrue(texts().contains("java.lang.IllegalStateException: Bağlantı testi\n"))
        assertTrue(texts().contains("SQLException"))
    }

    @Test
    fun priceLookupShowsTheCardOrNotFound() {
        start()
        // Prices show with a decimal comma and the lira sign, and the price date in dotted
        // day-first form.
        lookup("8690000000011", "189,90 ₺")
        assertTrue(texts().contains("Rize Çayı 1 kg"))
        assertTrue(texts().contains("Fiyat tarihi: 02.11.2026 09:15:00"))
        button(AlertDialog.BUTTON_NEGATIVE)
        scan("0000000000000")
        waitFor("not found") { texts().contains("Ürün bulunamadı: 0000000000000") }
    }

    @Test
    fun nameSearchAndSharedBarcodeLetTheUserPick() {
        start()
        // Searching this text by name offers a two-item list, and picking item 1 opens that
        // product.
        field("Fiyat gör · barkod veya stok kodu").setText("peynir")
        click("Ada göre ara")
        waitFor("list") { dialogShown && shadowOf(dialog).items?.size == 2 }
        shadowOf(dialog).clickOnItem(1)
        waitFor("cheese") { dialogShown && texts().contains("Beyaz Peynir 500 g") }
        button(AlertDialog.BUTTON_NEGATIVE)
        // A barcode shared by two products opens the same kind of chooser and leaves a notice on
        // the main window.
        scan("8690000000042")
        waitFor("shared") { dialogShown && shadowOf(dialog).items?.size == 2 }
        assertTrue(texts(activity.window.decorView).contains("birden fazla ürünle eşleşiyor"))
    }

    @Test
    fun codesThatArriveWhileBusyWaitTheirTurn() {
        start()
        scan("8690000000011")
        // This code arrives while the first lookup is still running and must wait rather than be
        // lost.
        scan("2000000000022")
        waitFor("tea") { dialogShown && texts().contains("Rize Çayı 1 kg") }
        // A keyboard-wedge scanner types into the open product dialog.
        ("8690000000066".map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER).forEach {
            // Digit key codes run consecutively from KEYCODE_0, so each digit maps by offset, and
            // ENTER ends the code.
            dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        }
        // Each closed dialog releases the next waiting code in arrival order: the second scan,
        // then the typed one.
        button(AlertDialog.BUTTON_NEGATIVE)
        waitFor("ayran") { dialogShown && texts().contains("Ayran 1 L") }
        button(AlertDialog.BUTTON_NEGATIVE)
        waitFor("oil") { dialogShown && texts().contains("Zeytinyağı 1 L") }
        // A product whose sales price row is missing still opens, with the error shown on its
        // card.
        assertTrue(texts().contains("Satış fiyatı 1 kaydı bulunamadı."))
    }

    @Test
    fun recentProductsOpenAgain() {
        start()
        lookup("2000000000022", "Ayran 1 L")
        button(AlertDialog.BUTTON_NEGATIVE)
        // The new activity must rebuild the recent list from saved state.
        start()
        click("Ayran 1 L · 8690000000028")
        waitFor("ayran") { dialogShown && texts().contains("32,50 ₺") }
    }

    @Test
    fun cardEditSavesAndOffersALabelForTheNewPrice() {
        start()
        click("Kart düzenle")
        lookup("STK-005", "Stok kartı")
        // The database keeps earlier runs' edits, so each run picks whichever name and price
        // differ from the current card, making every save a real change.
        val name = if (field("Stok adı").text.endsWith("1 kg")) "Beyaz Peynir 1000 g" else "Beyaz Peynir 1 kg"
        val price = if (field("Satış fiyatı (₺)").text.toString() == "230,00") "231,50" else "230"
        type("Stok adı", name)
        type("Satış fiyatı (₺)", price)
        button(AlertDialog.BUTTON_POSITIVE)
        // After a price change the app offers a label, and the repository read confirms the name
        // reached the database.
        waitFor("suggestion") { dialogShown && shadowOf(dialog).title == "Fiyat kaydedildi" }
        assertTrue(texts().contains(name))
        assertEquals(name, StockRepository().find(StockRepositoryTest.DEMO, "STK-005")!!.name)
    }

    @Test
    fun movementsAndCountsAreSavedAndLoggedNewestFirst() {
        start()
        click("Stok hareketi")
        lookup("STK-004", "Mevcut stok")
        type("Miktar", "2")
        button(AlertDialog.BUTTON_NEUTRAL)
        waitFor("out") { !dialogShown && texts().contains("Çıkış kaydedildi: SS") }
        click("Sayım")
        lookup("STK-004", "Mevcut stok")
        // The current quantity is the text after the "Mevcut stok" line up to the first space;
        // counting exactly that amount creates no movement.
        val current = texts().substringAfter("Mevcut stok\n").substringBefore(" ")
        type("Sayılan miktar", current)
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("same") { texts().contains("mevcut stokla aynı; hareket oluşturulmadı") }
        lookup("STK-004", "Mevcut stok")
        type("Sayılan miktar", (current.toBigDecimal() + 2.toBigDecimal()).toPlainString())
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("count") { texts().contains("Sayım kaydedildi: SS") }
        val log = texts().substringAfter("İşlem geçmişi")
        assertTrue(log, log.contains("(fark 2)"))
        // The log lists newest first, so the count entry sits above the earlier exit entry.
        assertTrue(log, log.indexOf("Sayım · Beyaz Peynir 500 g") in 0 until log.indexOf("Çıkış · Beyaz Peynir 500 g"))
    }

    @Test
    fun cameraScanAnswersTheLookup() {
        start(StockRepositoryTest.DEMO.copy(cameraScanner = true))
        click("Kamera ile tara")
        // Camera scanning starts an external activity with the SCAN intent, and its SCAN_RESULT
        // extra is handled like a scanned code.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "8690000000028"))
        waitFor("ayran") { dialogShown && texts().contains("Ayran 1 L") }
        button(AlertDialog.BUTTON_NEGATIVE)
        // A pairing QR read by the camera goes to the label print settings.
        click("Ayarlar")
        click("Etiket yazdırma ayarları")
        click("QR / Kod ile ayarları al")
        button(AlertDialog.BUTTON_NEUTRAL)
        val pairing = shadowOf(activity).nextStartedActivityForResult
        // The pairing text is read from the directory named by STUBS_DIR or a fixed fallback, and
        // a scanned pairing asks for confirmation before saving.
        val text = java.io.File(System.getenv("STUBS_DIR") ?: "/tmp/pridafen-stubs", "pairing.txt").readText()
        shadowOf(activity).receiveResult(pairing.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        waitFor("confirm") { dialogShown && shadowOf(dialog).title == "Yazıcı ayarlarını kaydet?" }
    }
}
