/*
 * Builds the app's label-printing dialogs: service settings and pairing, single-label preview and
 * printing, a batch queue, and an on-device template designer. Every network call and stock lookup
 * runs on one background thread, and its result is posted back to the main thread, where all view
 * changes happen. Two fields connect the dialogs: pairingApplied lets a confirmed pairing fill an
 * open settings form, and queueSending blocks queue edits while a batch send is running. When
 * settings choose the computer's template, preview and designer switch to the remote flow, and the
 * local template editor is skipped.
 */
package tr.com.pridafen

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * host and database are functions, so each use reads the current database host and settings rather
 * than a value fixed when this object was built.
 */
class LabelPrinting(
    private val activity: Activity,
    private val host: () -> String,
    private val scanPairing: (() -> Unit)? = null,
    private val database: () -> DatabaseSettings
) {
    private val ui = TerminalUi(activity)
    /**
     * A single thread runs all background work in the order it was submitted, so one request never
     * overlaps another. For example, a print cannot start while a preview download is still
     * running.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Background results come back through this main-thread handler, because views may only be
     * changed on that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only while the settings dialog is open, and cleared when it is dismissed. It lets
     * confirmPairing copy newly saved values into that form, so pressing Save afterwards does not
     * overwrite them with stale field contents.
     */
    private var pairingApplied: ((LabelPrintSettings) -> Unit)? = null
    /**
     * Read and written only on the main thread. It is true from the moment a batch send starts
     * until its result is posted, and queue edits, additions and clearing check it.
     */
    private var queueSending = false

    /**
     * Call this last. After shutdown the executor rejects new tasks, so any later dialog action
     * that submits work throws. Removing pending callbacks drops results that are already queued,
     * so they never reach the views.
     */
    fun close() {
        executor.shutdown()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs work off the main thread and shows its returned text, or the failure message, in note.
     * The button stays disabled until the result arrives, which blocks a second tap. Nothing is
     * retried after a failure.
     */
    private fun async(button: Button, note: TextView, work: () -> String) {
        button.isEnabled = false
        note.text = "İşlem sürüyor…"
        executor.execute {
            val result: Result<String> = try {
                Result.success(work())
            } catch (exception: Exception) {
                Result.failure(exception)
            }
            handler.post {
                // The result may arrive after the activity has been destroyed. Touching its views
                // then would be pointless, so the update is skipped.
                if (activity.isDestroyed) return@post
                button.isEnabled = true
                note.text = result.getOrElse {
                    "İşlem tamamlanamadı: ${it.message}. Ağ hatasında otomatik tekrar yapılmaz; Windows kuyruğunu kontrol edin."
                }
            }
        }
    }

    /**
     * Opens the settings form, prefilled from the saved LabelPrintSettings. Test, template listing
     * and Save each rebuild a settings object from the current fields and call validate() first.
     * Any exception is shown in note, and the dialog stays open.
     */
    fun settings() {
        val current = LabelPrintSettings.load(activity)
        val form = ui.column()
        val scroll = ScrollView(activity).apply { addView(form) }
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        val enabled = CheckBox(activity).apply {
            text = "Etiket yazdırma açık"
            isChecked = current.enabled
            form.addView(this)
        }
        val printerHost = ui.field(
            form,
            "Yazıcı bilgisayarı IP / adı",
            current.printerHost
        )
        ui.text(
            form,
            "Boş bırakılırsa veritabanı sunucusu kullanılır: ${host()}",
            12f,
            ui.muted
        )
        val printer = ui.field(
            form,
            "Windows yazıcı adı",
            current.printer
        )
        val port = ui.field(
            form,
            "Yazdırma servisi portu",
            current.port.toString(),
            InputType.TYPE_CLASS_NUMBER
        )
        val key = ui.field(
            form,
            "Servis anahtarı",
            current.key,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        )
        val a4 = CheckBox(activity).apply {
            text = "A4 üzerinde gerçek boyutta bas"
            isChecked = current.a4
            form.addView(this)
        }
        val windowsTemplate = CheckBox(activity).apply {
            text = "Bilgisayardaki etiket tasarımını kullan"
            isChecked = current.windowsTemplate
            form.addView(this)
        }
        // This local var holds the chosen template id. The template picker, the pairing callback
        // and the three settings builders below all capture it. Blank means the service's default
        // template.
        var selectedTemplate = current.templateId
        val templateNote = ui.text(
            form,
            if (selectedTemplate.isBlank()) "Tasarım: Servis varsayılanı"
            else "Tasarım: $selectedTemplate",
            12f,
            ui.muted
        )
        // Copies every pairing value into the open form, including the template id, so a later
        // Save keeps them.
        pairingApplied = { value ->
            windowsTemplate.isChecked = value.windowsTemplate
            selectedTemplate = value.templateId
            templateNote.text = "Tasarım: Servis varsayılanı"
            enabled.isChecked = value.enabled
            printerHost.setText(value.printerHost)
            printer.setText(value.printer)
            port.setText(value.port.toString())
            key.setText(value.key)
            a4.isChecked = value.a4
        }
        ui.text(
            form,
            "Zebra için bu seçeneği kapatın; Windows sürücüsünde etiket ölçüsünü de seçin.",
            12f,
            ui.muted
        )
        val note = ui.text(form, "", 13f)
        lateinit var chooseTemplate: Button
        chooseTemplate = ui.button(form, "Bilgisayardaki tasarımları seç", secondary = true) {
            try {
                // The constructor arguments are positional and must stay in this order. An empty
                // or non-numeric port becomes 0, and validate() decides whether that is
                // acceptable.
                val values = LabelPrintSettings(
                    enabled.isChecked,
                    printer.text.toString().trim(),
                    port.text.toString().toIntOrNull() ?: 0,
                    key.text.toString().trim(),
                    a4.isChecked,
                    printerHost.text.toString().trim(),
                    windowsTemplate.isChecked,
                    selectedTemplate
                ).apply { validate() }
                // Validation has already passed at this point, so the button is disabled only for
                // the actual request.
                chooseTemplate.isEnabled = false
                note.text = "Tasarımlar alınıyor…"
                executor.execute {
                    val result: Result<JSONObject> = try {
                        Result.success(
                            JSONObject(
                                LabelPrintClient.request(
                                    values.address(host()),
                                    values,
                                    "templates",
                                    null,
                                    true
                                )
                            )
                        )
                    } catch (exception: Exception) {
                        Result.failure(exception)
                    }
                    handler.post {
                        if (activity.isDestroyed) return@post
                        chooseTemplate.isEnabled = true
                        val value = result.getOrNull()
                        if (value == null) {
                            note.text = "Tasarımlar alınamadı: ${result.exceptionOrNull()?.message}. Windows servisini güncelleyin."
                            return@post
                        }
                        // The reply must be a JSON object with a "templates" array whose entries
                        // carry id, name, widthMm and heightMm.
                        val array = value.getJSONArray("templates")
                        // Index 0 is a blank id paired with the default label, so items and labels
                        // stay aligned by index. With templates A and B, items are ["", A, B], and
                        // choosing index 2 selects B.
                        val items = mutableListOf("")
                        val labels = mutableListOf("Servis varsayılanı")
                        for (i in 0 until array.length()) {
                            val template = array.getJSONObject(i)
                            items += template.getString("id")
                            labels += "${template.getString("name")} · ${template.getDouble("widthMm")} × ${template.getDouble("heightMm")} mm"
                        }
                        note.text = ""
                        AlertDialog.Builder(activity)
                            .setTitle("Bilgisayardaki etiket tasarımı")
                            .setSingleChoiceItems(
                                labels.toTypedArray(),
                                items.indexOf(selectedTemplate).coerceAtLeast(0)
                            ) { dialog, index ->
                                selectedTemplate = items[index]
                                // Choosing any entry, including the default, switches the form to
                                // the computer's template.
                                windowsTemplate.isChecked = true
                                templateNote.text = "Tasarım: ${labels[index]}"
                                dialog.dismiss()
                            }
                            .setNegativeButton("Vazgeç", null)
                            .show()
                    }
                }
            } catch (exception: Exception) {
                // This catch mostly handles a failed validate(), before any request starts. The
                // button is re-enabled here anyway, in case the exception came after it was
                // disabled.
                chooseTemplate.isEnabled = true
                note.text = exception.message
            }
        }
        ui.text(
            form,
            "Bilgisayar tasarımı için Windows servisi v0.13.0 veya üzeri gerekir. Kapalıysa mevcut mobil tasarım kullanılır.",
            12f,
            ui.muted
        )
        ui.button(form, "QR / Kod ile ayarları al", secondary = true) {
            // The pasted or scanned text is handled by PrinterPairing.parse. If it fails, the
            // dialog stays open and the message appears on the field.
            val payload = EditText(activity).apply {
                hint = "QR okuyucuyla okutun veya QR metnini yapıştırın"
                setSingleLine(true)
            }
            val dialog = AlertDialog.Builder(activity)
                .setTitle("Yazıcı ayarlarını aktar")
                .setView(payload)
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Aktar", null)
                .setNeutralButton("Kamera ile tara") { _, _ -> scanPairing?.invoke() }
                .create()
            dialog.setOnShowListener {
                // The positive button's listener is replaced after the dialog is shown. This stops
                // the automatic dismiss, so a parse error keeps the dialog open. The dialog closes
                // only after a successful parse, just before the confirmation step.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    try {
                        val value = PrinterPairing.parse(payload.text.toString())
                        dialog.dismiss()
                        confirmPairing(value)
                    } catch (exception: Exception) {
                        payload.error = exception.message
                    }
                }
            }
            dialog.show()
        }
        lateinit var test: Button
        test = ui.button(form, "Servisi test et", secondary = true) {
            try {
                val values = LabelPrintSettings(
                    enabled.isChecked,
                    printer.text.toString().trim(),
                    port.text.toString().toIntOrNull() ?: 0,
                    key.text.toString().trim(),
                    a4.isChecked,
                    printerHost.text.toString().trim(),
                    windowsTemplate.isChecked,
                    selectedTemplate
                ).apply { validate() }
                // A "health" request, run through async, so its reply text or error appears in
                // note.
                async(test, note) {
                    LabelPrintClient.request(
                        values.address(host()),
                        values,
                        "health"
                    )
                }
            } catch (exception: Exception) {
                note.text = exception.message
            }
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Etiket yazdırma ayarları")
            .setView(scroll)
            .setNegativeButton("Kapat", null)
            .setPositiveButton("Kaydet", null)
            .create()
        // Clearing the callback on any dismissal means a later pairing confirmation saves the
        // settings without touching views that are no longer shown.
        dialog.setOnDismissListener { pairingApplied = null }
        dialog.setOnShowListener {
            // Save is rewired the same way as in the pairing dialog, so the dialog closes only
            // after validate() and save() have both succeeded.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    val values = LabelPrintSettings(
                        enabled.isChecked,
                        printer.text.toString().trim(),
                        port.text.toString().toIntOrNull() ?: 0,
                        key.text.toString().trim(),
                        a4.isChecked,
                        printerHost.text.toString().trim(),
                        windowsTemplate.isChecked,
                        selectedTemplate
                    ).apply { validate() }
                    LabelPrintSettings.save(activity, values)
                    dialog.dismiss()
                } catch (exception: Exception) {
                    note.text = exception.message
                }
            }
        }
        dialog.show()
    }

    /**
     * Entry point for pairing text that arrives from outside this form. A parse failure is shown
     * in a plain alert instead of a form field.
     */
    fun receivePairing(raw: String) {
        try {
            confirmPairing(PrinterPairing.parse(raw))
        } catch (exception: Exception) {
            AlertDialog.Builder(activity)
                .setMessage(exception.message)
                .setPositiveButton("Tamam", null)
                .show()
        }
    }

    /**
     * Asks for confirmation before overwriting the saved print settings. The summary shows only
     * the last four characters of the key. Database settings are left as they are.
     */
    private fun confirmPairing(settings: LabelPrintSettings) {
        AlertDialog.Builder(activity)
            .setTitle("Yazıcı ayarlarını kaydet?")
            .setMessage(
                "Bilgisayar: ${settings.printerHost}\nPort: ${settings.port}\nYazıcı: ${settings.printer}\nBaskı: ${if (settings.a4) "A4" else "Etiket"}\nAPI: …${settings.key.takeLast(4)}\n\nVeritabanı ayarları değişmez."
            )
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Kaydet") { _, _ ->
                LabelPrintSettings.save(activity, settings)
                // If the settings dialog is open, its fields are refreshed with the new values.
                // Otherwise nothing more happens.
                pairingApplied?.invoke(settings)
                Toast.makeText(activity, "Yazdırma ayarları kaydedildi.", Toast.LENGTH_LONG).show()
            }
            .show()
    }

    /**
     * Uses the remote preview when settings select the computer's template. Otherwise it renders
     * the saved local template with this stock's data. If rendering throws, the message replaces
     * the size note and rendered stays false.
     */
    fun preview(stock: Stock, onClose: () -> Unit) {
        val settings = LabelPrintSettings.load(activity)
        if (settings.windowsTemplate) {
            remotePreview(stock, settings, onClose)
            return
        }
        val template = LabelTemplate.load(activity)
        val form = ui.column()
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(12))
        val scroll = ScrollView(activity).apply { addView(form) }
        val image = ImageView(activity).apply { adjustViewBounds = true }
        form.addView(image)
        var bitmap: Bitmap? = null
        val note = ui.text(
            form,
            "${template.width} × ${template.height} mm · gerçek ürün verileri",
            12f
        )
        // Passed to the send button below, so a failed render affects how that button starts.
        var rendered = false
        try {
            bitmap = LabelRenderer.render(template, stock)
            image.setImageBitmap(bitmap)
            rendered = true
        } catch (exception: Exception) {
            note.text = exception.message
        }
        val count = ui.field(form, "Etiket adedi", "1", InputType.TYPE_CLASS_NUMBER)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Etiket önizleme")
            .setView(scroll)
            .setNegativeButton("Kapat", null)
            .create()
        lateinit var print: Button
        print = ui.button(form, "Yazıcıya gönder", rendered) {
            try {
                // Settings are loaded again at click time, so changes made since the preview
                // opened are used. If printing is disabled or the settings are invalid, nothing is
                // sent.
                val values = LabelPrintSettings.load(activity).apply { validate() }
                require(values.enabled) { "Etiket yazdırma kapalı." }
                // An empty or non-numeric count becomes 0. LabelPrintClient.payload receives it as
                // it is.
                val copies = count.text.toString().toIntOrNull() ?: 0
                val payload = LabelPrintClient.payload(stock, template, values, copies)
                val address = values.address(host())
                // While the request runs, the dialog cannot be cancelled or closed. Dismissing it
                // would recycle the bitmap and call onClose before the result arrives.
                dialog.setCancelable(false)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                print.isEnabled = false
                note.text = "Gönderiliyor…"
                executor.execute {
                    val result: Result<String> = try {
                        Result.success(LabelPrintClient.request(address, values, "print", payload))
                    } catch (exception: Exception) {
                        Result.failure(exception)
                    }
                    handler.post {
                        if (activity.isDestroyed) return@post
                        // The failure text says the outcome is uncertain because the request may
                        // have reached the service before the error. The send button is never
                        // re-enabled, so each preview dialog sends at most once.
                        note.text = result.getOrElse {
                            "Gönderim sonucu kesinleşmedi: ${it.message}. Tekrar basmadan Windows kuyruğunu kontrol edin."
                        }
                        dialog.setCancelable(true)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                    }
                }
            } catch (exception: Exception) {
                note.text = exception.message
            }
        }
        // The image is cleared before the bitmap is recycled, so the ImageView never draws a
        // recycled bitmap.
        dialog.setOnDismissListener {
            image.setImageDrawable(null)
            bitmap?.recycle()
            onClose()
        }
        dialog.show()
    }

    /**
     * Opens the dialog at once with the send button off. It then asks the service to render a
     * preview with the selected computer template, and enables sending only after a valid image
     * has arrived. The print request reuses the previewed job with the returned template id and
     * revision, so the printed label matches the one shown.
     */
    private fun remotePreview(stock: Stock, settings: LabelPrintSettings, onClose: () -> Unit) {
        val form = ui.column()
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(12))
        val scroll = ScrollView(activity).apply { addView(form) }
        val image = ImageView(activity).apply { adjustViewBounds = true }
        form.addView(image)
        val note = ui.text(form, "Bilgisayar tasarımı hazırlanıyor…", 12f)
        val count = ui.field(form, "Etiket adedi", "1", InputType.TYPE_CLASS_NUMBER)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Bilgisayar etiket önizlemesi")
            .setView(scroll)
            .setNegativeButton("Kapat", null)
            .create()
        // bitmap and payload are set and read only on the main thread. closed records dismissal,
        // so results that arrive late are dropped.
        var bitmap: Bitmap? = null
        var payload: JSONObject? = null
        var closed = false
        lateinit var print: Button
        print = ui.button(form, "Yazıcıya gönder", false) {
            try {
                val copies = count.text.toString().toIntOrNull() ?: 0
                // The remote flow checks the copy count itself, requiring 1 to 100. An empty field
                // becomes 0 and is rejected.
                require(copies in 1..100) { "Adet 1–100 arasında olmalı." }
                // put changes the stored job object and returns it, so the copy count is written
                // into the same JSON that preview produced. requireNotNull fails with a message if
                // no preview has succeeded yet.
                val job = requireNotNull(payload).put("copies", copies)
                print.isEnabled = false
                dialog.setCancelable(false)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                note.text = "Gönderiliyor…"
                executor.execute {
                    val result: Result<String> = try {
                        Result.success(
                            LabelPrintClient.request(settings.address(host()), settings, "print", job)
                        )
                    } catch (exception: Exception) {
                        Result.failure(exception)
                    }
                    handler.post {
                        // After dismissal the image and bitmap have been released, so late results
                        // are ignored.
                        if (activity.isDestroyed || closed) return@post
                        note.text =
                            result.getOrElse { "Gönderim tamamlanamadı: ${it.message}. Yeniden basmadan Windows kuyruğunu kontrol edin." }
                        dialog.setCancelable(true)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                    }
                }
            } catch (exception: Exception) {
                note.text = exception.message
            }
        }
        dialog.setOnDismissListener {
            closed = true
            image.setImageDrawable(null)
            bitmap?.recycle()
            onClose()
        }
        dialog.show()
        executor.execute {
            val result: Result<Pair<JSONObject, JSONObject>> = try {
                settings.validate()
                // Validation and the enabled check run on the background thread, so their failures
                // appear as preview errors.
                require(settings.enabled) { "Etiket yazdırma kapalı." }
                // The job is built with a default LabelTemplate and one copy. The service applies
                // its own template, and copies are set only when sending.
                val job = LabelPrintClient.payload(
                    stock,
                    LabelTemplate(),
                    settings,
                    1
                )
                val value = JSONObject(
                    LabelPrintClient.request(
                        settings.address(host()),
                        settings,
                        "preview",
                        job,
                        true
                    )
                )
                Result.success(job to value)
            } catch (exception: Exception) {
                Result.failure(exception)
            }
            handler.post {
                if (activity.isDestroyed || closed) return@post
                try {
                    val (job, value) = result.getOrThrow()
                    // The reply must contain a base64 "png" plus templateId, templateRevision,
                    // widthMm and heightMm. Any missing key or decode error is caught below and
                    // shown as a preview failure.
                    val png = Base64.decode(value.getString("png"), Base64.DEFAULT)
                    val bounds =
                        BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Reads only the image header to get its size. The full decode below happens
                    // only when each side is between 1 and 4096 pixels, so an oversized image is
                    // never allocated. An unreadable header leaves the size outside that range, so
                    // it is rejected here.
                    BitmapFactory.decodeByteArray(png, 0, png.size, bounds)
                    require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096) {
                        "Önizleme görsel ölçüsü geçersiz."
                    }
                    val decoded = requireNotNull(BitmapFactory.decodeByteArray(png, 0, png.size)) {
                        "Önizleme görseli okunamadı."
                    }
                    bitmap = decoded
                    image.setImageBitmap(decoded)
                    // Holding on to the exact template revision keeps the later print tied to this
                    // preview.
                    payload = job
                        .put("templateId", value.getString("templateId"))
                        .put("templateRevision", value.getString("templateRevision"))
                    print.isEnabled = true
                    note.text =
                        "${value.getDouble("widthMm")} × ${value.getDouble("heightMm")} mm · bilgisayar tasarımı"
                } catch (exception: Exception) {
                    note.text = "Önizleme alınamadı: ${exception.message}. Windows servisini ve seçilen tasarımı kontrol edin."
                }
            }
        }
    }

    /**
     * Adds up the counts of "ready" entries only. For ready entries of 2 and 3 plus a sent entry
     * of 5, the result is 5.
     */
    fun pendingCount(): Int =
        LabelQueue(activity, database()).load().filter { it.state == "ready" }.sumOf { it.count }

    /**
     * Asks for a copy count and adds the stock to the persistent queue. Adding is refused while a
     * batch send is running. Errors appear on the count field, and the dialog stays open. onClose
     * runs on every dismissal.
     */
    fun addToQueue(stock: Stock, onClose: () -> Unit) {
        val form = ui.column()
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        ui.text(form, stock.name.orEmpty(), 17f, bold = true)
        ui.text(
            form,
            "${PriceDisplay.format(stock.price)} ₺ · ${stock.barcode.orEmpty()}",
            13f
        )
        val count = ui.field(form, "Etiket adedi", "1", InputType.TYPE_CLASS_NUMBER)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Etiket kuyruğuna ekle")
            .setView(form)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Ekle", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    check(!queueSending) { "Gönderim sürüyor." }
                    // An empty or non-numeric count becomes 0. LabelQueue.add receives it as it
                    // is.
                    LabelQueue(activity, database()).add(stock, count.text.toString().toIntOrNull() ?: 0)
                    Toast.makeText(activity, "Etiket kuyruğuna eklendi.", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } catch (exception: Exception) {
                    count.error = exception.message
                }
            }
        }
        dialog.setOnDismissListener { onClose() }
        dialog.show()
    }

    /**
     * Offers to print or queue a label after a price change, and makes sure onClose runs exactly
     * once. If a follow-up dialog opens, it takes over onClose. Otherwise this dialog's dismiss
     * listener calls it.
     */
    fun priceSuggestion(stock: Stock, onClose: () -> Unit) {
        var proceeding = false
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Fiyat kaydedildi")
            .setMessage("${stock.name}\n${PriceDisplay.format(stock.price)} ₺\n\nYeni fiyat için etiket hazırlayalım mı?")
            .setPositiveButton("Etiket yazdır") { _, _ ->
                proceeding = true
                // The click handler runs before the automatic dismiss, so proceeding is already
                // true when the dismiss listener checks it.
                preview(stock, onClose)
            }
            .setNeutralButton("Kuyruğa ekle") { _, _ ->
                proceeding = true
                addToQueue(stock, onClose)
            }
            .setNegativeButton("Yeni ürün", null)
            .create()
        dialog.setOnDismissListener { if (!proceeding) onClose() }
        dialog.show()
    }

    /**
     * Shows the queue and sends every ready entry as a separate print job. Database settings are
     * read once when the dialog opens, and their host becomes the default print address. recover()
     * runs on open and again after each batch.
     */
    fun queue(onClose: () -> Unit) {
        val databaseSettings = database()
        val queue = LabelQueue(activity, databaseSettings)
        queue.recover()
        val form = ui.column()
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(12))
        val scroll = ScrollView(activity).apply { addView(form) }
        ui.text(
            form,
            "Gönderirken güncel ürün fiyatı ve tarihi Wolvox’tan okunur. Her ürün Windows’a ayrı baskı işi olarak gönderilir.",
            12f,
            ui.muted
        )
        val note = ui.text(form, "", 13f)
        val list = ui.column()
        form.addView(list)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Toplu etiket kuyruğu")
            .setView(scroll)
            .setNegativeButton("Kapat", null)
            .create()
        lateinit var send: Button
        send = ui.button(form, "Hazır etiketleri gönder") {
            try {
                // Without a message this check fails with a generic error. The send button is
                // normally disabled during sending anyway.
                check(!queueSending)
                val values = LabelPrintSettings.load(activity).apply { validate() }
                require(values.enabled) { "Etiket yazdırma ayarını açın." }
                val template = LabelTemplate.load(activity)
                // The ready list is captured at click time. Entries added later wait for the next
                // send.
                val ready = queue.load().filter { it.state == "ready" }
                require(ready.isNotEmpty()) { "Kuyruk boş." }
                val address = values.address(databaseSettings.host)
                queueSending = true
                send.isEnabled = false
                dialog.setCancelable(false)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                note.text = "Gönderiliyor…"
                executor.execute {
                    var sent = 0
                    var failure: String? = null
                    // Entries are sent one at a time, in queue order. The first failure stops the
                    // loop, so later entries stay ready and are not sent.
                    for (item in ready) {
                        var started = false
                        try {
                            // Render from the server's current price and time just before
                            // the Windows job is sent.
                            val repository = StockRepository()
                            // Lookup uses the barcode first, then the code, then the numeric id as
                            // text. For a blank barcode and code ML-001, the lookup code is
                            // ML-001.
                            val lookupCode = item.stock.barcode.orEmpty()
                                .ifBlank { item.stock.code.orEmpty().ifBlank { item.stock.id.toString() } }
                            val current = repository.find(
                                databaseSettings,
                                lookupCode,
                                stockId = item.stock.id
                            ) ?: error("Ürün bulunamadı: ${item.stock.name}")
                            // The current price and date come from the server, but the barcode
                            // stays the one that was queued.
                            val snapshot = current.copy(barcode = item.stock.barcode)
                            val payload = LabelPrintClient.payload(
                                snapshot,
                                template,
                                values,
                                item.count,
                                item.jobId
                            )
                            // The entry is refreshed and moved to "sending" before the request
                            // goes out. An error before this point leaves it "ready", so it is
                            // safe to send again.
                            queue.refresh(item.jobId, snapshot)
                            queue.transition(item.jobId, "ready", "sending")
                            started = true
                            LabelPrintClient.request(address, values, "print", payload)
                            queue.transition(item.jobId, "sending", "sent")
                            sent++
                        } catch (exception: Exception) {
                            // Once the request has started, the service may have printed it, so
                            // the entry is marked "uncertain" instead of "ready". Any error while
                            // marking is ignored, so the original failure still gets reported.
                            if (started) {
                                try {
                                    queue.transition(item.jobId, "sending", "uncertain")
                                } catch (ignored: Exception) {
                                }
                            }
                            failure = "${item.stock.name}: ${exception.message}"
                            break
                        }
                    }
                    handler.post {
                        // The flag is cleared before the destroyed check, so it never stays set
                        // after the batch ends.
                        queueSending = false
                        if (activity.isDestroyed) return@post
                        queue.recover()
                        render(list, queue, note, send)
                        note.text = "$sent ürün Windows kuyruğuna gönderildi." +
                            (failure?.let { "\nGönderim durdu: $it\nBelirsiz kayıtları tekrar eklemeden Windows kuyruğunu kontrol edin." } ?: "")
                        dialog.setCancelable(true)
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                    }
                }
            } catch (exception: Exception) {
                note.text = exception.message
            }
        }
        ui.button(form, "Gönderilen kayıtları temizle", secondary = true) {
            // Clearing is ignored while a send runs, so entries do not vanish from the background
            // loop's view of the queue.
            if (!queueSending) {
                queue.clearSent()
                render(list, queue, note, send)
            }
        }
        dialog.setOnDismissListener { onClose() }
        dialog.show()
        // The first render runs after show, so the list and the send button's state come from the
        // stored queue.
        render(list, queue, note, send)
    }

    /**
     * Rebuilds the whole list from storage. Every edit below calls it again, so the views always
     * match the saved queue.
     */
    private fun render(
        list: LinearLayout,
        queue: LabelQueue,
        note: TextView,
        send: Button
    ) {
        list.removeAllViews()
        val items = queue.load()
        note.text = if (items.isEmpty()) {
            "Kuyruk boş. Ürün sorgulayıp Kuyruğa ekle düğmesini kullanın."
        } else {
            "${items.count { it.state == "ready" }} ürün · ${items.filter { it.state == "ready" }.sumOf { it.count }} etiket hazır"
        }
        for (snapshot in items) {
            val row = ui.card(list)
            ui.text(row, snapshot.stock.name.orEmpty(), 16f, bold = true)
            ui.text(
                row,
                "${snapshot.stock.barcode} · ${PriceDisplay.format(snapshot.stock.price)} ₺",
                12f,
                ui.muted
            )
            // Any state other than ready or sent is shown as uncertain.
            val state = when (snapshot.state) {
                "ready" -> "Hazır"
                "sent" -> "Windows kuyruğuna gönderildi"
                else -> "Sonuç belirsiz; Windows kuyruğunu kontrol edin"
            }
            ui.text(row, "${snapshot.count} adet · $state", 13f)
            val controls = ui.row()
            row.addView(controls)
            // Only ready entries can have their count changed. Sent and uncertain entries can only
            // be removed.
            if (snapshot.state == "ready") ui.button(controls, "Adet", secondary = true) {
                if (queueSending) return@button
                val countInput = EditText(activity).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setText(snapshot.count.toString())
                }
                val countDialog = AlertDialog.Builder(activity)
                    .setTitle("Etiket adedi")
                    .setView(countInput)
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Kaydet", null)
                    .create()
                countDialog.setOnShowListener {
                    countDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        try {
                            // An empty or non-numeric count becomes 0 and goes to queue.count. If
                            // that throws, the error appears on the input and the dialog stays
                            // open.
                            queue.count(snapshot.jobId, countInput.text.toString().toIntOrNull() ?: 0)
                            countDialog.dismiss()
                            render(list, queue, note, send)
                        } catch (exception: Exception) {
                            countInput.error = exception.message
                        }
                    }
                }
                countDialog.show()
            }
            ui.button(controls, "Çıkar", secondary = true) {
                if (queueSending) return@button
                // Removing an uncertain entry asks for confirmation first. The service may already
                // have printed it, and adding it again could print it twice.
                if (snapshot.state == "uncertain") {
                    AlertDialog.Builder(activity)
                        .setMessage("Gönderim sonucu belirsiz. Windows kuyruğunu kontrol ettiniz mi? Kaydı çıkarmak gönderilmiş baskıyı iptal etmez; tekrar eklerseniz ikinci kez basılabilir.")
                        .setNegativeButton("Vazgeç", null)
                        .setPositiveButton("Kayıttan çıkar") { _, _ ->
                            queue.remove(snapshot.jobId)
                            render(list, queue, note, send)
                        }
                        .show()
                } else {
                    queue.remove(snapshot.jobId)
                    render(list, queue, note, send)
                }
            }
            // Give the row's buttons equal widths.
            for (index in 0 until controls.childCount) {
                val child = controls.getChildAt(index)
                // A weight of 1 with zero width splits the row evenly. Each button is 48dp tall,
                // with small right and top margins.
                val parameters = LinearLayout.LayoutParams(0, ui.dp(48), 1f)
                parameters.rightMargin = ui.dp(4)
                parameters.topMargin = ui.dp(8)
                child.layoutParams = parameters
            }
        }
        // The send button is enabled only when no batch is running and at least one entry is
        // ready.
        send.isEnabled = !queueSending && items.any { it.state == "ready" }
    }

    /**
     * When settings use the computer's template, this only explains where to edit it and offers
     * the settings dialog. Otherwise it edits the saved local template in place and re-renders a
     * fixed sample stock after every change. Save writes the template only while the last render
     * succeeded.
     */
    fun designer() {
        if (LabelPrintSettings.load(activity).windowsTemplate) {
            AlertDialog.Builder(activity)
                .setTitle("Bilgisayarda etiket tasarımı")
                .setMessage("Tasarımı yazıcı bilgisayarındaki E3 NOVA yönetim ekranından Etiket tasarımı düğmesiyle düzenleyin. Burada kullanacağınız tasarımı seçebilirsiniz.")
                .setPositiveButton("Yazdırma ayarları") { _, _ -> settings() }
                .setNegativeButton("Kapat", null)
                .show()
            return
        }
        val template = LabelTemplate.load(activity)
        val form = ui.column()
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        val scroll = ScrollView(activity).apply { addView(form) }
        val root = ui.column()
        val image = ImageView(activity).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // The preview stays above the scroll area at a fixed 125dp, so it remains visible while
        // fields scroll.
        root.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(125)))
        val note = ui.text(root, "Konum/ölçü: mm · yazı: punto", 12f)
        root.addView(
            scroll,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ui.dp((activity.resources.configuration.screenHeightDp - 360).coerceIn(200, 440))
            )
        )
        // Fixed sample data, so the preview shows realistic text without a database lookup.
        val example = Stock(
            1,
            "ML-001",
            "86937757",
            "MARLBORO EDGE BLUE KISA",
            null,
            null,
            "125",
            "10",
            null,
            "ADET",
            SalesPriceState(null, SalesPriceRow("125", "2026-10-07 15:20:10"))
        )
        var currentBitmap: Bitmap? = null
        // valid starts false and becomes true only after a successful render, so Save is refused
        // until the first refresh has succeeded.
        var valid = false
        // The new bitmap is set on the image before the old one is recycled, so the view never
        // shows a recycled bitmap.
        fun refresh() {
            try {
                val bitmap = LabelRenderer.render(template, example)
                image.setImageBitmap(bitmap)
                currentBitmap?.recycle()
                currentBitmap = bitmap
                note.text = "${template.width} × ${template.height} mm · örnek ürün"
                valid = true
            } catch (exception: Exception) {
                note.text = exception.message
                valid = false
            }
        }
        // Each keystroke re-parses the whole field, accepting a comma as the decimal mark, so
        // "12,5" becomes 12.5. The listener is added after the initial text is set, so it runs
        // only on user edits.
        fun number(parent: LinearLayout, title: String, value: Float, update: (Float) -> Unit) {
            ui.field(parent, title, value.toString(), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                    }

                    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                        val parsed = value.toString().replace(',', '.').toFloatOrNull()
                        if (parsed != null) {
                            update(parsed)
                            refresh()
                        } else {
                            // Unparsable text leaves the template holding its last good value, but
                            // it blocks Save until the field is fixed.
                            valid = false
                            note.text = "Geçerli sayı girin."
                        }
                    }
                })
        }
        fun select(parent: LinearLayout, title: String, options: List<String>, current: String, update: (String) -> Unit) {
            ui.text(parent, title, 12f)
            Spinner(activity).apply {
                adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    options.map {
                        // Any option other than these five is labelled fixed width. That is how
                        // monospace is shown.
                        when (it) {
                            "sans-serif" -> "Sans"
                            "center" -> "Ortala"
                            "left" -> "Sola"
                            "right" -> "Sağa"
                            "serif" -> "Serif"
                            else -> "Sabit genişlik"
                        }
                    }
                )
                // An unknown current value gives -1, so the first option is selected instead.
                setSelection(options.indexOf(current).coerceAtLeast(0))
                parent.addView(this)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        update(options[position])
                        refresh()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
            }
        }
        number(form, "Etiket eni", template.width) {
            template.width = it
        }
        number(form, "Etiket boyu", template.height) {
            template.height = it
        }
        CheckBox(activity).apply {
            text = "Tarihte saati göster"
            isChecked = template.showTime
            form.addView(this)
            setOnCheckedChangeListener { _, value ->
                template.showTime = value
                refresh()
            }
        }
        // Each field's card writes straight into the template's field object. Nothing is stored
        // until Save is pressed.
        template.fields.forEach { field ->
            val card = ui.card(form)
            ui.text(card, LabelRenderer.titles[field.key].orEmpty(), 16f, bold = true)
            CheckBox(activity).apply {
                text = "Göster"
                isChecked = field.visible
                card.addView(this)
                setOnCheckedChangeListener { _, value ->
                    field.visible = value
                    refresh()
                }
            }
            number(card, "Soldan (mm)", field.x) { field.x = it }
            number(card, "Üstten (mm)", field.y) { field.y = it }
            number(card, "Genişlik (mm)", field.width) { field.width = it }
            number(card, "Yükseklik (mm)", field.height) { field.height = it }
            number(card, "Punto", field.point) { field.point = it }
            CheckBox(activity).apply {
                text = "Kalın yazı"
                isChecked = field.bold
                card.addView(this)
                setOnCheckedChangeListener { _, value ->
                    field.bold = value
                    refresh()
                }
            }
            select(card, "Font", listOf("sans-serif", "serif", "monospace"), field.font) {
                field.font = it
            }
            select(card, "Hizalama", listOf("left", "center", "right"), field.align) {
                field.align = it
            }
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Etiket tasarımı")
            .setView(root)
            .setNegativeButton("Kapat", null)
            .setPositiveButton("Kaydet", null)
            .create()
        // Saves a fresh default template at once, closes this dialog, and reopens the designer
        // from the saved state. The dismiss listener recycles the old bitmap.
        ui.button(form, "80 × 38 varsayılana dön", secondary = true) {
            LabelTemplate.save(activity, LabelTemplate())
            dialog.dismiss()
            designer()
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The positive button is rewired after show, so an invalid design keeps the dialog
                // open and shows a toast.
                if (valid) {
                    LabelTemplate.save(activity, template)
                    dialog.dismiss()
                } else {
                    Toast.makeText(activity, "Tasarım hatalarını düzeltin", Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog.setOnDismissListener {
            image.setImageDrawable(null)
            currentBitmap?.recycle()
        }
        dialog.show()
        // The first render runs after show. Until it succeeds, valid stays false and Save is
        // refused.
        refresh()
    }
}
