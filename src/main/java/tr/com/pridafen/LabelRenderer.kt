/*
 * Draws a LabelTemplate as a white bitmap at 203 dpi, turning millimetre positions into pixels and
 * filling each visible field with text taken from a Stock. The barcode field gets ZXing Code 128
 * bars with the digits printed underneath. Every other field is wrapped text that must fit its
 * box. Problems raise IllegalArgumentException with Turkish messages, and the bitmap is recycled
 * before rethrowing, so callers only ever hold a finished bitmap. `titles` is also used by
 * LabelTemplate.validate for its messages.
 */
package tr.com.pridafen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.text.SimpleDateFormat
import java.util.Locale

object LabelRenderer {
    /**
     * Printer resolution; one mm is 203 / 25.4 ≈ 7.99 px.
     */
    private const val DPI = 203f

    /**
     * Field key to display title, used only inside error messages; linkedMapOf keeps the insertion
     * order.
     */
    val titles = linkedMapOf(
        "name" to "Stok adı",
        "price" to "Satış fiyatı",
        "barcode" to "Barkod",
        "code" to "Stok kodu",
        "date" to "Fiyat değiştirme tarihi",
    )

    /**
     * Tries each pattern strictly, keeps the first that parses and reformats it as day.month.year,
     * adding the time only when `time` is set. The timed dotted pattern is listed before the
     * date-only one because parse ignores trailing text, so the date-only pattern would otherwise
     * match first and drop the time.
     */
    fun date(value: String?, time: Boolean): String {
        if (value.isNullOrBlank()) return "—"
        for (p in listOf("yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy")) {
            try {
                val input = SimpleDateFormat(p, Locale.ROOT).apply { isLenient = false }
                // Fractional seconds after a dot are cut off only for the dash pattern, because
                // the dotted patterns need their dots.
                val source = if (p == "yyyy-MM-dd HH:mm:ss") value.substringBefore('.') else value
                return SimpleDateFormat(if (time) "dd.MM.yyyy HH:mm:ss" else "dd.MM.yyyy", Locale.ROOT).format(
                    input.parse(source) ?: continue)
            } catch (_: Exception) {}
        }
        // Unparseable input is shown exactly as stored.
        return value
    }

    fun render(t: LabelTemplate, stock: Stock): Bitmap {
        // Validation runs before allocating, so out-of-range templates fail without creating a
        // bitmap.
        t.validate()
        val mm = DPI / 25.4f
        // Default 80 × 38 mm gives 639 × 303 px, because toInt truncates.
        val bitmap = Bitmap.createBitmap((t.width * mm).toInt(), (t.height * mm).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The ARGB_8888 buffer starts transparent, so it is painted white first.
        canvas.drawColor(Color.WHITE)
        try { for (f in t.fields.filter { it.visible }) {
            val x = f.x * mm
            val y = f.y * mm
            val w = (f.width * mm).toInt()
            val h = (f.height * mm).toInt()
            // Clip and translate let each field draw at local (0,0) without spilling outside its
            // box; restore at the end of the loop undoes both.
            canvas.save()
            canvas.clipRect(x, y, x + w, y + h)
            canvas.translate(x, y)
            // Any key other than the four listed, including "date", gets the price-change date
            // line.
            val text = when (f.key) {
                "name" -> stock.name.orEmpty()
                "price" -> PriceDisplay.format(stock.price) + " ₺"
                "barcode" -> stock.barcode.orEmpty()
                "code" -> "Stok: " + stock.code.orEmpty()
                else -> "Fiyat: " + date(stock.salesPrice?.row?.changedAt, t.showTime)
            }
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                // Points to pixels: 10 pt × 203 / 72 ≈ 28.2 px.
                color = Color.BLACK; textSize = f.point * DPI / 72f
                typeface = Typeface.create(f.font, if (f.bold) Typeface.BOLD else Typeface.NORMAL)
            }
            val align = when (f.align) {
                "left" -> Layout.Alignment.ALIGN_NORMAL
                "right" -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_CENTER
            }
            // An empty barcode skips this branch and is laid out as empty text instead.
            if (f.key == "barcode" && text.isNotEmpty()) {
                // Code 128 can only carry printable ASCII 32–126.
                if (text.length > 80 || text.any { it.code !in 32..126 }) throw IllegalArgumentException("Barkod Code 128 için geçersiz.")
                // Reserves a band of 1.4× text size for the digits. For example, 7 pt gives 19.7
                // px and a band of 27 px; an 8 mm box (63 px) then leaves 36 px for bars.
                val textH = (paint.textSize * 1.4f).toInt()
                if (h <= textH + 8) throw IllegalArgumentException("Barkod alanı çok kısa.")
                // The MARGIN hint asks for 10 modules of quiet zone. The matrix can come back
                // wider than w when the code needs more modules, which is why it is checked next.
                val m = MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, w, h - textH,
                    mapOf(EncodeHintType.MARGIN to 10))
                if (m.width > w) throw IllegalArgumentException("Barkod bu genişliğe sığmıyor.")
                // Row-major conversion: index i maps to column i % width and row i / width.
                val px = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
                val b = Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
                // Bars sit at the field origin, the temporary bitmap is freed right after drawing,
                // and the canvas then moves down into the reserved text band.
                canvas.drawBitmap(b, 0f, 0f, null); b.recycle(); canvas.translate(0f, (h - textH).toFloat())
                StaticLayout.Builder.obtain(text, 0, text.length, paint, w).setAlignment(align).setIncludePad(false)
                    .build().draw(canvas)
            } else {
                val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, w).setAlignment(align)
                    .setIncludePad(false).build()
                // Wrapped text taller than its box is rejected rather than silently clipped.
                if (layout.height > h) throw IllegalArgumentException("${titles[f.key]} metni sığmıyor; alanı büyütün veya puntoyu küçültün.")
                layout.draw(canvas)
            }
            canvas.restore() }
            // Reached only after every visible field has drawn; the catch below recycles the
            // bitmap on any failure.
            return bitmap
        } catch (e: Exception) { bitmap.recycle(); throw e }
    }
}
