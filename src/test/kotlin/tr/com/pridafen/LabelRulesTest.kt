/*
 * Checks the label features under Robolectric: the persisted print queue, template validation and
 * storage, bitmap rendering, pairing text parsing and the print request payload. All tests share
 * one priced stock with a sales price row that carries its own timestamp text, and one set of
 * connection settings that the queue is keyed on. The queue and template tests depend on their
 * step order, since each step acts on what earlier adds and saves left behind.
 */
package tr.com.pridafen

import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes bitmaps hold real drawn pixels, which the renderer and picture
 * payload checks count and decode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val stock = Stock(7, "ML-001", "86937757", "Ayran 1 L", null, null, "12.5", "10", null, "ADET",
        SalesPriceState(null, SalesPriceRow("12.5", "2026-10-07 15:20:10.000")))
    private val settings = DatabaseSettings("127.0.0.1", 3050, "C:\\DB\\001\\2026\\WOLVOX.FDB", "SYSDBA", "masterkey")

    @Test
    fun queueMergesReadyRowsWithinItsCaps() {
        val queue = LabelQueue(context, settings)
        // Two adds of the same stock merge into one ready row: 60 + 40 gives count 100, and the
        // later price replaces the earlier one.
        queue.add(stock, 60)
        queue.add(stock.copy(price = "13"), 40)
        val row = queue.load().single()
        assertEquals(100, row.count)
        assertEquals("13", row.stock.price)
        // At 100 even one more is refused, and so are a stock without a price and a new stock
        // asking for 101.
        assertThrows(IllegalArgumentException::class.java) { queue.add(stock, 1) }
        assertThrows(IllegalArgumentException::class.java) { queue.add(stock.copy(price = null), 1) }
        assertThrows(IllegalArgumentException::class.java) { queue.add(stock.copy(id = 8), 101) }
        // The same connection typed in another letter case shares the queue.
        assertEquals(1, LabelQueue(context, settings.copy(user = "sysdba")).load().size)

        // Once the row is "sending", a move from "ready", a removal and a count change all fail.
        queue.transition(row.jobId, "ready", "sending")
        assertThrows(IllegalStateException::class.java) { queue.transition(row.jobId, "ready", "sent") }
        assertThrows(IllegalStateException::class.java) { queue.remove(row.jobId) }
        assertThrows(IllegalStateException::class.java) { queue.count(row.jobId, 5) }
        // recover turns the stuck "sending" row into "uncertain", and that row still blocks adding
        // the same stock until it is removed.
        queue.recover()
        assertEquals("uncertain", queue.load().single().state)
        assertThrows(IllegalArgumentException::class.java) { queue.add(stock, 1) }
        queue.remove(row.jobId)
        assertTrue(queue.load().isEmpty())

        // Ids 1 to 200 fill the 200-row cap, so id 201 is refused while id 200 still merges into
        // its own row; clearing the one sent row leaves 199.
        for (id in 1L..200L) queue.add(stock.copy(id = id), 1)
        assertThrows(IllegalArgumentException::class.java) { queue.add(stock.copy(id = 201), 1) }
        queue.add(stock.copy(id = 200), 2)
        val first = queue.load().first()
        queue.transition(first.jobId, "ready", "sent")
        queue.clearSent()
        assertEquals(199, queue.load().size)
    }

    @Test
    fun templateValidatesAndSavesAndReplacesTheOldDefault() {
        // Width 19 fails, and so does field 0 moved to x 10 until it is hidden, so hidden fields
        // skip the bounds check.
        assertThrows(IllegalArgumentException::class.java) { LabelTemplate(width = 19f).validate() }
        val outside = LabelTemplate().apply { fields[0].x = 10f }
        assertThrows(IllegalArgumentException::class.java) { outside.validate() }
        outside.fields[0].visible = false
        outside.validate()
        assertThrows(IllegalArgumentException::class.java) { LabelTemplate().apply { fields[1].point = 61f }.validate() }

        val edited = LabelTemplate(width = 90f, showTime = true).apply { fields[3].align = "right"; fields[4].visible = false }
        LabelTemplate.save(context, edited)
        assertEquals(edited.json(), LabelTemplate.load(context).json())

        // This exact layout of the first three fields is expected to load back as the current
        // default, not as saved.
        val old = LabelTemplate().apply {
            fields[0].height = 7f; fields[1].y = 9f; fields[1].height = 11f; fields[1].point = 22f
            fields[2].y = 21f; fields[2].height = 10f; fields[2].point = 8f
        }
        LabelTemplate.save(context, old)
        assertEquals(LabelTemplate().json(), LabelTemplate.load(context).json())
    }

    @Test
    fun rendererDrawsTheLabelAndRefusesWhatDoesNotFit() {
        // More than 1000 black pixels show that text and barcode were actually drawn on the 639 by
        // 303 bitmap.
        val bitmap = LabelRenderer.render(LabelTemplate(), stock)
        assertEquals(639, bitmap.width)
        assertEquals(303, bitmap.height)
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertTrue(pixels.count { it == Color.BLACK } > 1000)
        // date turns the timestamp text into day.month.year without the time when the flag is
        // false; dotted text with the flag true keeps its time.
        assertEquals("07.10.2026", LabelRenderer.date("2026-10-07 15:20:10.000", false))
        assertEquals("07.10.2026 15:20:10", LabelRenderer.date("07.10.2026 15:20:10", true))

        val short = LabelTemplate().apply { fields[2].height = 3f }
        // The messages are compared exactly, so rewording them in the renderer breaks this test;
        // the long name case checks only the start.
        assertEquals("Barkod alanı çok kısa.", assertThrows(IllegalArgumentException::class.java) { LabelRenderer.render(short, stock) }.message)
        val narrow = LabelTemplate().apply { fields[2].width = 8f }
        assertEquals("Barkod bu genişliğe sığmıyor.", assertThrows(IllegalArgumentException::class.java) { LabelRenderer.render(narrow, stock) }.message)
        val long = stock.copy(name = "Çok uzun bir ürün adı ".repeat(6))
        assertTrue(assertThrows(IllegalArgumentException::class.java) { LabelRenderer.render(LabelTemplate(), long) }.message!!.startsWith("Stok adı metni sığmıyor"))
    }

    @Test
    fun pairingTextBecomesPrintSettings() {
        val text = """{"kind":"e3nova.print.v1","mode":"LABEL","host":"pc-1","printer":"Zebra","port":8099,"apiKey":"0123456789abcdef","windowsTemplate":true}"""
        assertEquals(LabelPrintSettings(true, "Zebra", 8099, "0123456789abcdef", false, "pc-1", true), PrinterPairing.parse(text))
        // Each is refused: over 4096 characters, not JSON, another kind, mode A5, a host with a
        // colon, a short key.
        for (bad in listOf("x".repeat(4097), "not json", text.replace("e3nova.print.v1", "other"),
            text.replace("LABEL", "A5"), text.replace("pc-1", "pc:1"), text.replace("0123456789abcdef", "short"))) {
            assertThrows(IllegalArgumentException::class.java) { PrinterPairing.parse(bad) }
        }
        // A missing port surfaces as JSONException rather than IllegalArgumentException, so a
        // caller has to handle both.
        assertThrows(JSONException::class.java) { PrinterPairing.parse(text.replace("\"port\":8099,", "")) }
    }

    @Test
    fun payloadCarriesEitherTheProductOrThePicture() {
        val print = LabelPrintSettings(true, "Zebra", 8088, "0123456789abcdef", false, "", true, "t2")
        // With the Windows template flag on, the payload carries the product with its sales price
        // timestamp text unchanged, and no image.
        val product = LabelPrintClient.payload(stock, LabelTemplate(), print, 3, "job-1")
        assertEquals("product-v1", product.getString("format"))
        assertEquals("t2", product.getString("templateId"))
        assertEquals("LABEL", product.getString("mode"))
        assertEquals("2026-10-07 15:20:10.000", product.getJSONObject("product").getString("date"))
        assertFalse(product.has("png"))

        // With the flag off and A4 on, it carries the rendered label as base64 PNG instead, 639 px
        // wide like the output of render.
        val picture = LabelPrintClient.payload(stock, LabelTemplate(), print.copy(windowsTemplate = false, a4 = true), 2)
        assertEquals("A4", picture.getString("mode"))
        assertEquals(80.0, picture.getDouble("widthMm"), 0.0)
        val png = Base64.decode(picture.getString("png"), Base64.DEFAULT)
        assertEquals(639, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        assertThrows(IllegalArgumentException::class.java) { LabelPrintClient.payload(stock, LabelTemplate(), print, 0) }
        assertThrows(IllegalArgumentException::class.java) { LabelPrintClient.payload(stock.copy(price = ""), LabelTemplate(), print, 1) }
    }
}
