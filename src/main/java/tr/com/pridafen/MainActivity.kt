/*
 * Runs the handheld's whole workflow. A code that is typed, camera-scanned, wedge-scanned or
 * tapped goes to submit(), which looks it up on a single-thread executor and, depending on the
 * chosen mode, opens a price card, a card editor or a stock movement dialog. The busy flag keeps
 * one lookup or dialog active at a time: codes that arrive meanwhile wait in a ScanQueue, and
 * finished() clears the flag and feeds in the next one. Every dialog path has to reach finished()
 * in the end, or busy stays true and queued codes never run. home() rebuilds the entire screen
 * from the fields each time state changes.
 */
package tr.com.pridafen

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The launcher activity: the home screen built in code, joining the repository, the label printing
 * and the local lists. Database calls run one at a time on a background executor; their results
 * are posted to the main thread.
 */
class MainActivity : Activity() {
    /**
     * The title is both the tile label and the key that tile() uses to map a click back to a mode,
     * so titles must stay distinct from each other and from the settings tile's "Ayarlar".
     */
    private enum class Mode(val title: String, val icon: Int) {
        PRICE("Fiyat gör", R.drawable.ic_scan),
        EDIT("Kart düzenle", R.drawable.ic_edit),
        MOVE("Stok hareketi", R.drawable.ic_move),
        COUNT("Sayım", R.drawable.ic_count),
    }

    private val ui by lazy { TerminalUi(this) }
    /**
     * A single thread means database calls run one after another in submission order and never
     * overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Results from background() are posted through this handler, so views are only touched on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val repository = StockRepository()
    private val sounds = ScanSounds()
    private val scans = ScanQueue()
    private val recent by lazy { RecentProducts(this) }
    private val history by lazy { OperationHistory(this) }
    /**
     * Set at the start of onCreate; its lambdas read settings at call time, so they see values
     * saved later by settingsDialog.
     */
    private lateinit var printing: LabelPrinting
    private var settings: DatabaseSettings? = null
    private var company: String? = null
    private var mode = Mode.PRICE
    /**
     * True from a submit or name search until finished(); while it is set, submit queues new codes
     * and searchByName does nothing.
     */
    private var busy = false
    /**
     * Both views are replaced on every home() call because the whole content view is rebuilt, so
     * messages must go to status after any home() call.
     */
    private lateinit var status: TextView
    private lateinit var code: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Printing is built before settings are loaded, which works because each lambda reads the
        // settings field lazily.
        printing = LabelPrinting(this, { settings?.host.orEmpty() }, { scan(SCAN_PAIRING) }, { settings!! })
        settings = loadSettings()
        home()
        // With no saved database, the first launch opens the settings dialog; otherwise the
        // company name is fetched and home is rebuilt to show it.
        if (settings == null) settingsDialog() else loadCompany()
    }

    override fun onDestroy() {
        printing.close()
        sounds.release()
        // Shutting down lets queued tasks finish, but their posted results are dropped by the
        // isDestroyed check in background().
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Runs work on the executor, wraps either its value or its Exception in a Result, and delivers
     * that on the main thread to done or failed. The default failed frees the busy state, so
     * callers outside a busy cycle pass their own handler.
     */
    private fun <T> background(work: () -> T, failed: (Exception) -> Unit = ::failed, done: (T) -> Unit) {
        executor.execute {
            val result = try { Result.success(work()) } catch (exception: Exception) { Result.failure(exception) }
            handler.post {
                if (isDestroyed) return@post
                // The cast holds because only Exceptions are caught into the failure Result.
                result.fold(done) { failed(it as Exception) }
            }
        }
    }

    /**
     * Default failure path: it shows the error on the home status and releases busy, so one failed
     * lookup does not block the queued codes.
     */
    private fun failed(error: Exception) {
        ui.error(status, error)
        finished()
    }

    /** Ends the current lookup or dialog and takes the next code that waited for it. */
    private fun finished() {
        busy = false
        // Takes only one queued code; submit sets busy again, so the rest wait for the next
        // finished().
        scans.next()?.let { submit(it) }
    }

    private fun loadSettings(): DatabaseSettings? = getSharedPreferences("connection", Context.MODE_PRIVATE).run {
        // The database key marks whether settings were ever saved: when it is absent, the result
        // is null and onCreate opens the settings dialog.
        val database = getString("database", null) ?: return null
        // The !! rely on the non-null defaults given to getString.
        DatabaseSettings(getString("host", "")!!, getInt("port", 3050), database, getString("user", "")!!,
            getString("password", "")!!, getBoolean("hardwareScanner", true), getBoolean("cameraScanner", false))
    }

    private fun loadCompany() {
        val current = settings ?: return
        // The failure handler only shows the error and does not call finished(), because no busy
        // cycle was started.
        background({ databaseStage("Şirket adı") { repository.companyName(current) } }, { ui.error(status, it) }) {
            company = it
            home()
        }
    }

    private fun home() {
        val page = ui.column()
        val margin = ui.dimension(R.dimen.page_margin)
        page.setPadding(margin, margin, margin, margin)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(ui.canvas)
            addView(page)
        })
        val header = ui.card(page, dark = true)
        ui.text(header, getString(R.string.app_name), 20f, Color.WHITE, true)
        // Falls back from the company name to the server host, and then to a not-configured
        // message.
        ui.text(header, company ?: settings?.let { "Sunucu: ${it.host}" } ?: "Bağlantı ayarlanmadı", 14f, Color.rgb(202, 224, 244))
        status = ui.status(page)
        code = ui.field(page, "${mode.title} · barkod veya stok kodu").apply {
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, action, event ->
                val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER
                // A hardware Enter key sends both down and up events; only the down event submits,
                // and the up event is consumed so the code is not submitted twice.
                if (enter && event?.action != KeyEvent.ACTION_DOWN) return@setOnEditorActionListener true
                // The soft keyboard's search action comes with a null event, so it passes here
                // through the action check alone.
                if (action != EditorInfo.IME_ACTION_SEARCH && !enter) return@setOnEditorActionListener false
                submit(text.toString())
                true
            }
        }
        ui.button(page, "Sorgula") { submit(code.text.toString()) }
        ui.button(page, "Ada göre ara", secondary = true) { searchByName() }
        if (settings?.cameraScanner == true) ui.button(page, "Kamera ile tara", secondary = true) { scan(SCAN_CODE) }
        // Four modes plus settings make five tiles. chunked(3) gives rows of 3 and 2, and the
        // repeat pads the second row with one empty weighted view so every tile keeps a third of
        // the width.
        val tiles = Mode.values().map { it.title to it.icon } + ("Ayarlar" to R.drawable.ic_settings)
        tiles.chunked(3).forEach { group ->
            val row = ui.row()
            page.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            group.forEach { (title, icon) -> tile(row, title, icon) }
            repeat(3 - group.size) { row.addView(TextView(this), LinearLayout.LayoutParams(0, 0, 1f)) }
        }
        ui.button(page, "Etiket kuyruğu (${if (settings == null) 0 else printing.pendingCount()} etiket)", secondary = true) {
            // The queue callback rebuilds home so that the pending-label count in this button is
            // refreshed.
            if (settings != null) printing.queue { home() }
        }
        // Without settings, the recent products and history sections are skipped, since both are
        // loaded per connection.
        val current = settings ?: return
        ui.section(page, "Son ürünler")
        recent.load(current).forEach { product ->
            ui.button(page, "${product.name} · ${product.barcode}", secondary = true) {
                // The stored id is passed along so the lookup targets this exact stock even if its
                // barcode matches several.
                submit(product.barcode, product.id)
            }
        }
        ui.section(page, "İşlem geçmişi")
        // Locale.ROOT keeps the digits and format fixed whatever the device locale is.
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT)
        history.load(current).forEach {
            ui.detail(page, "${it.type} · ${it.name}", "${it.quantity} · ${it.document} · ${time.format(Date(it.time))}")
        }
    }

    private fun tile(row: LinearLayout, title: String, icon: Int) {
        val chosen = title == mode.title
        val padding = ui.dimension(R.dimen.tile_padding)
        val tile = ui.column().apply {
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            background = ui.surface(if (chosen) ui.navy else Color.WHITE, 12, !chosen)
            addView(ImageView(this@MainActivity).apply { setImageResource(icon) }, LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)))
            addView(ui.label(title, 13f, if (chosen) Color.WHITE else ui.ink, true).apply { gravity = Gravity.CENTER })
            isClickable = true
            contentDescription = title
            setOnClickListener {
                val next = Mode.values().firstOrNull { it.title == title }
                // The settings tile has no Mode, so a null match opens the settings dialog instead
                // of switching mode.
                if (next == null) settingsDialog() else { mode = next; home() }
            }
        }
        row.addView(tile, LinearLayout.LayoutParams(0, ui.dimension(R.dimen.tile_height), 1f).apply {
            setMargins(ui.dp(4), ui.dp(8), ui.dp(4), 0)
        })
    }

    private fun scan(request: Int) {
        try {
            // The request code tells onActivityResult whether the scanned text is a product code
            // or printer pairing text.
            startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), request)
        } catch (exception: ActivityNotFoundException) {
            ui.message(status, "Cihazda barkod okuyucu uygulaması bulunamadı.")
        }
    }

    @Deprecated("Activity results of the scanner app")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val text = data?.getStringExtra("SCAN_RESULT")
        // Cancelled or empty scans are ignored.
        if (resultCode != RESULT_OK || text.isNullOrBlank()) return
        if (requestCode == SCAN_PAIRING) printing.receivePairing(text) else submit(text)
    }

    /** A code typed, scanned or tapped; while a lookup or a dialog is busy it waits its turn. */
    private fun submit(value: String, stockId: Long? = null) {
        // Checks run in this order: blank input is dropped, missing settings open the settings
        // dialog, and a busy state queues the trimmed code.
        val text = value.trim()
        val current = settings
        if (text.isEmpty()) return
        if (current == null) return settingsDialog()
        if (busy) return scans.add(text)
        busy = true
        // The field is cleared before the lookup so the next scan starts from an empty field.
        code.setText("")
        ui.message(status, "Sorgulanıyor: $text")
        val inventory = mode == Mode.MOVE || mode == Mode.COUNT
        background({
            databaseStage("Ürün sorgusu") {
                try {
                    // When find throws IllegalArgumentException, the match list replaces the
                    // result only if it has two or more entries; otherwise the original exception
                    // reaches the failure handler.
                    repository.find(current, text, inventory, stockId)
                } catch (exception: IllegalArgumentException) {
                    // Several products answer this code: the user picks one of them.
                    repository.matches(current, text).takeIf { it.size > 1 } ?: throw exception
                }
            }
        }, {
            // An error sound plays, and then the default failure path frees busy.
            sounds.play(false)
            failed(it)
        }) { result ->
            when (result) {
                is Stock -> {
                    sounds.play(true)
                    // The product is remembered before home() runs, so the rebuilt screen already
                    // lists it under recent products.
                    recent.remember(current, RecentProduct(result.id, result.barcode.orEmpty(), result.name.orEmpty()))
                    home()
                    open(result)
                }
                is List<*> -> {
                    sounds.play(false)
                    ui.message(status, "Bu kod birden fazla ürünle eşleşiyor; birini seçin.")
                    // The is List<*> check cannot see the element type, so the entries are
                    // filtered to StockMatch.
                    pick(result.filterIsInstance<StockMatch>())
                }
                else -> {
                    sounds.play(false)
                    ui.message(status, "Ürün bulunamadı: $text")
                    finished()
                }
            }
        }
    }

    private fun searchByName() {
        val current = settings ?: return settingsDialog()
        val query = code.text.toString().trim()
        if (query.isEmpty()) return ui.message(status, "Aramak için ürün adını yazın.")
        // Unlike submit, a name search made while busy is dropped, not queued.
        if (busy) return
        busy = true
        background({ databaseStage("Ürün arama") { repository.matches(current, query, byName = true) } }) {
            if (it.isEmpty()) {
                ui.message(status, "Bu adla ürün bulunamadı.")
                finished()
            } else pick(it)
        }
    }

    /**
     * Shows the matches for the user to choose from. Choosing one clears busy so the follow-up
     * submit runs instead of being queued, and chosen stops the dismiss listener from calling
     * finished() a second time. Cancelling releases busy through finished().
     */
    private fun pick(matches: List<StockMatch>) {
        var chosen = false
        AlertDialog.Builder(this)
            .setTitle("Ürün seçin")
            .setItems(matches.map { "${it.name}\n${it.code} · ${it.barcode}" }.toTypedArray()) { _, index ->
                chosen = true
                busy = false
                val match = matches[index]
                // Uses the barcode, then the stock code, then the id as the code text. For
                // example, a match with a blank barcode and code "A12" submits "A12" together with
                // its id.
                submit(match.barcode.ifBlank { match.code.ifBlank { match.id.toString() } }, match.id)
            }
            .setNegativeButton("Vazgeç", null)
            .create().apply {
                setOnDismissListener { if (!chosen) finished() }
                show()
            }
    }

    private fun open(stock: Stock) {
        when (mode) {
            Mode.PRICE -> card(stock)
            Mode.EDIT -> edit(stock)
            Mode.MOVE, Mode.COUNT -> movement(stock)
        }
    }

    /** A keyboard-wedge scanner types into the focused dialog: its codes wait in the queue. */
    private fun wedge(dialog: Dialog) {
        // Only active when the hardware scanner setting is on.
        if (settings?.hardwareScanner != true) return
        val typed = StringBuilder()
        dialog.setOnKeyListener { _, key, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (key == KeyEvent.KEYCODE_ENTER) {
                // The buffered code is queued, not submitted; it runs when this dialog's cycle
                // reaches finished().
                scans.add(typed.toString())
                typed.clear()
                return@setOnKeyListener true
            }
            val char = event.unicodeChar
            if (char > 0) typed.append(char.toChar())
            // Only printable characters are consumed, so Back and other keys keep their default
            // behaviour.
            char > 0
        }
    }

    private fun card(stock: Stock) {
        val form = ui.column()
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        ui.text(form, stock.name.orEmpty(), 18f, bold = true)
        ui.barcode(form, stock.barcode.orEmpty())
        val price = ui.column()
        form.addView(price, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        ui.metric(price, "Satış fiyatı", "${PriceDisplay.format(stock.price)} ₺",
            "Fiyat tarihi: ${LabelRenderer.date(stock.salesPrice?.row?.changedAt, true)}", true)
        // A price lookup error is shown as a note on the card instead of failing the whole card.
        stock.salesPrice?.error?.let { ui.note(form, it) }
        ui.detail(form, "Stok kodu", stock.code.orEmpty())
        ui.detail(form, "Grup", listOfNotNull(stock.group, stock.subgroup).joinToString(" / "))
        ui.detail(form, "KDV", "%${stock.vat.orEmpty()}")
        ui.detail(form, "Birim", stock.unit.orEmpty())
        ui.detail(form, "Yazarkasa kodu", stock.cashRegisterCode.orEmpty())
        // If the user chooses to print or to queue, the printing callback takes over calling
        // finished(). The dismiss listener also fires after those button clicks, so it must skip
        // finished() in that case.
        var handedOver = false
        val dialog = AlertDialog.Builder(this)
            .setTitle("Ürün")
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Etiket yazdır") { _, _ -> handedOver = true; printing.preview(stock, ::finished) }
            .setNeutralButton("Kuyruğa ekle") { _, _ -> handedOver = true; printing.addToQueue(stock) { home(); finished() } }
            .setNegativeButton("Kapat", null)
            .create()
        dialog.setOnDismissListener { if (!handedOver) finished() }
        wedge(dialog)
        dialog.show()
    }

    private fun edit(stock: Stock) {
        val form = ui.column()
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        val name = ui.field(form, "Stok adı", stock.name.orEmpty())
        ui.field(form, "Barkod", stock.barcode.orEmpty()).isEnabled = false
        val unit = ui.field(form, "Birim", stock.unit.orEmpty())
        ui.text(form, "KDV oranı", 13f, ui.muted, true)
        val rate = VatSelection.current(stock.vat)
        // A rate that is not among the choices must be chosen again before saving.
        val rates = (if (rate == null) listOf(-1) else emptyList()) + VatSelection.choices
        val vat = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item,
                rates.map { if (it < 0) "Seçin (kayıtlı: ${stock.vat.orEmpty()})" else "%$it" })
            // When the stored rate is not among the choices, index 0 (the -1 placeholder) is
            // selected.
            setSelection(rates.indexOf(rate ?: -1))
            form.addView(this)
        }
        val price = ui.field(form, "Satış fiyatı (₺)", stock.price?.let { PriceDisplay.format(it) }.orEmpty(),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        stock.salesPrice?.error?.let { ui.note(form, it) }
        val note = ui.status(form)
        var saved = false
        val dialog = AlertDialog.Builder(this)
            .setTitle("Stok kartı")
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Kaydet", null)
            .setNegativeButton("Vazgeç", null)
            .create()
        dialog.setOnDismissListener { if (!saved) finished() }
        // The Save listener is attached after show, replacing AlertDialog's default listener,
        // which always dismisses; this keeps the dialog open when validation or saving fails.
        dialog.setOnShowListener {
            val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            save.setOnClickListener {
                val change = try {
                    // Both a bad price and a failed validate() throw IllegalArgumentException, and
                    // both are shown in the dialog's note.
                    val given = price.text.toString().takeIf { it.isNotBlank() }?.let(SalesPriceInput::parse)
                    StockEdit(name.text.toString().trim(), stock.barcode.orEmpty(), unit.text.toString().trim(),
                        rates[vat.selectedItemPosition], stock.cashRegisterCode, given).apply { validate() }
                } catch (exception: IllegalArgumentException) {
                    return@setOnClickListener ui.error(note, exception)
                }
                val current = settings!!
                // Save is disabled while the write runs, to prevent a second submission, and
                // re-enabled on failure.
                save.isEnabled = false
                ui.message(note, "Kaydediliyor…")
                background({ databaseStage("Kart kaydı") { repository.updateCard(current, stock, change) } }, {
                    save.isEnabled = true
                    ui.error(note, it)
                }) { result ->
                    saved = true
                    dialog.dismiss()
                    ui.message(status, "Kart kaydedildi: ${result.name}", true)
                    // A new label is offered only when CardChanges reports a changed price.
                    if (CardChanges.between(stock, change).price) printing.priceSuggestion(result, ::finished) else finished()
                }
            }
        }
        dialog.show()
    }

    private fun movement(stock: Stock) {
        // Count mode has a single Save button with direction 1; movement mode has Giriş with +1
        // and Çıkış with -1. A missing quantity counts as zero.
        val count = mode == Mode.COUNT
        val current = stock.quantity ?: BigDecimal.ZERO
        val form = ui.column()
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        ui.text(form, stock.name.orEmpty(), 17f, bold = true)
        ui.barcode(form, stock.barcode.orEmpty())
        ui.detail(form, "Mevcut stok", "${current.stripTrailingZeros().toPlainString()} ${stock.unit.orEmpty()}")
        val amount = ui.field(form, if (count) "Sayılan miktar" else "Miktar", "",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val note = ui.status(form)
        var saved = false
        val builder = AlertDialog.Builder(this)
            .setTitle(if (count) "Sayım" else "Stok hareketi")
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("Vazgeç", null)
        if (count) builder.setPositiveButton("Kaydet", null)
        else builder.setPositiveButton("Giriş", null).setNeutralButton("Çıkış", null)
        val dialog = builder.create()
        dialog.setOnDismissListener { if (!saved) finished() }
        dialog.setOnShowListener {
            // The neutral button is included only in movement mode, and each button is paired with
            // its direction.
            val buttons = listOfNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE) to 1,
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).takeIf { !count }?.let { it to -1 })
            buttons.forEach { (button, direction) ->
                button.setOnClickListener {
                    val value = try { StockMovements.parse(amount.text.toString(), count) }
                        catch (exception: IllegalArgumentException) { return@setOnClickListener ui.error(note, exception) }
                    val connection = settings!!
                    // All buttons are disabled together so that neither direction can be sent a
                    // second time while saving.
                    buttons.forEach { it.first.isEnabled = false }
                    ui.message(note, "Kaydediliyor…")
                    background({ databaseStage("Stok hareketi") { repository.saveMovement(connection, stock, value, count, direction) } }, {
                        buttons.forEach { it.first.isEnabled = true }
                        ui.error(note, it)
                    }) { document ->
                        saved = true
                        dialog.dismiss()
                        val type = if (count) "Sayım" else if (direction > 0) "Giriş" else "Çıkış"
                        // For a count, the history records the counted amount together with its
                        // difference from the stock shown when the dialog opened.
                        val quantity = if (count) "${value.toPlainString()} (fark ${StockMovements.difference(value, current).stripTrailingZeros().toPlainString()})"
                            else value.toPlainString()
                        // A null document means no movement was created, so nothing is added to
                        // the history.
                        if (document != null) history.add(connection, Operation(stock.name.orEmpty(), stock.barcode.orEmpty(), type, quantity, document))
                        // home() must come before the message, because it replaces the status view
                        // the message is written to.
                        home()
                        ui.message(status, if (document == null) "Sayılan miktar mevcut stokla aynı; hareket oluşturulmadı."
                            else "$type kaydedildi: $document", true)
                        finished()
                    }
                }
            }
        }
        dialog.show()
    }

    private fun settingsDialog() {
        val saved = settings
        // The saved database path is split into root, company and year fields, which values()
        // joins again with fullPath().
        val path = saved?.let { DatabasePath.parse(it.database) }
        val form = ui.column()
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        val host = ui.field(form, "Sunucu IP / adı", saved?.host.orEmpty())
        val port = ui.field(form, "Port", (saved?.port ?: 3050).toString(), InputType.TYPE_CLASS_NUMBER)
        val root = ui.field(form, "Ana klasör", path?.root ?: DatabasePath.DEFAULT_ROOT)
        val companyCode = ui.field(form, "Şirket kodu", path?.company.orEmpty())
        val year = ui.field(form, "Çalışma yılı", path?.year ?: Calendar.getInstance().get(Calendar.YEAR).toString(),
            InputType.TYPE_CLASS_NUMBER)
        val user = ui.field(form, "Kullanıcı", saved?.user.orEmpty())
        val password = ui.field(form, "Parola", saved?.password.orEmpty(),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val hardware = CheckBox(this).apply { text = "Donanım barkod okuyucu"; isChecked = saved?.hardwareScanner ?: true }
        val camera = CheckBox(this).apply { text = "Kamera ile okuma"; isChecked = saved?.cameraScanner ?: false }
        form.addView(hardware)
        form.addView(camera)
        val note = ui.status(form)
        // Builds and validates settings from the fields. A non-numeric port becomes 0 and is left
        // for validate() to reject. Both the connection test and Save use it.
        fun values() = DatabaseSettings(host.text.toString().trim(), port.text.toString().toIntOrNull() ?: 0,
            DatabasePath(root.text.toString(), companyCode.text.toString(), year.text.toString()).fullPath(),
            user.text.toString().trim(), password.text.toString(), hardware.isChecked, camera.isChecked).apply { validate() }
        // Declared lateinit so the click lambda can refer to the button it belongs to.
        lateinit var test: android.widget.Button
        test = ui.button(form, "Bağlantıyı test et", secondary = true) {
            val values = try { values() } catch (exception: IllegalArgumentException) { return@button ui.error(note, exception) }
            test.isEnabled = false
            ui.message(note, "Bağlanılıyor…")
            background({
                // The version check and the company name lookup run in one background task and
                // return as a pair.
                databaseStage("Bağlantı testi") { repository.test(values) to repository.companyName(values) }
            }, {
                test.isEnabled = true
                ui.error(note, it)
            }) { (version, name) ->
                test.isEnabled = true
                ui.message(note, "Bağlantı başarılı · Firebird $version\n${name ?: "Şirket adı bulunamadı"}", true)
            }
        }
        ui.button(form, "Etiket yazdırma ayarları", secondary = true) { printing.settings() }
        ui.button(form, "Etiket tasarımı", secondary = true) { printing.designer() }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Bağlantı ayarları")
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Kaydet", null)
            .setNegativeButton("Kapat", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    val values = values()
                    // commit() writes synchronously and its result is checked, so a failed write
                    // shows an error and the in-memory settings are left unchanged.
                    check(getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
                        .putString("host", values.host).putInt("port", values.port).putString("database", values.database)
                        .putString("user", values.user).putString("password", values.password)
                        .putBoolean("hardwareScanner", values.hardwareScanner).putBoolean("cameraScanner", values.cameraScanner)
                        .commit()) { "Ayarlar kaydedilemedi." }
                    settings = values
                    // The company name is cleared so home shows the host until loadCompany fetches
                    // the name for the new connection.
                    company = null
                    dialog.dismiss()
                    home()
                    loadCompany()
                } catch (exception: Exception) {
                    ui.error(note, exception)
                }
            }
        }
        dialog.show()
    }

    companion object {
        /**
         * Request codes for the scanner app's result: a product code or printer pairing text.
         */
        const val SCAN_CODE = 1
        const val SCAN_PAIRING = 2
    }
}
