/*
 * Builds label print jobs as JSON and sends them over plain HTTP to a print service. request
 * connects to the given host on the settings port and authenticates with the settings key as a
 * bearer token. It POSTs when a JSON body is given and otherwise sends the connection's default
 * GET, then returns either the raw reply or its "message" field. A non-2xx status is turned into
 * an IllegalArgumentException carrying the service's "error" text. payload produces the body for
 * request in one of two forms: product fields for a template held by the service, or a PNG
 * rendered locally and base64-encoded.
 */
package tr.com.pridafen

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONObject

object LabelPrintClient {
    fun request(host: String, s: LabelPrintSettings, path: String, body: JSONObject? = null, raw: Boolean = false): String {
        // Rejects blank hosts and any containing '/', ':', '?' or '#', so the value can only fill
        // the host part of the URL below; colon-containing IPv6 literals are refused too.
        require(host.isNotBlank() && host.none { it in "/:?#" }) { "Bağlantı ayarlarındaki sunucu IP adresini kontrol edin." }
        val connection = URL("http://$host:${s.port}/$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 30000
            connection.setRequestProperty("Authorization", "Bearer ${s.key}")
            if (body != null) {
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                // Declaring the exact length sends a Content-Length header and streams the bytes
                // without extra buffering.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            // The chosen stream can be null, so the reply falls back to a fixed message instead of
            // failing.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "Servis yanıt vermedi."
            val json = runCatching { JSONObject(text) }.getOrNull()
            // Example: status 500 with body {"error":""} has a blank error, so the message becomes
            // the generic HTTP 500 text.
            if (code !in 200..299) throw IllegalArgumentException(json?.optString("error")?.ifBlank { null } ?: "Yazdırma servisi HTTP $code hatası verdi.")
            // Non-JSON replies are returned unchanged, as is a JSON reply whose "message" is
            // blank.
            return if (raw || json == null) text else json.optString("message").ifBlank { text }
        } finally { connection.disconnect() }
    }

    /**
     * Each call that omits jobId gets a fresh random UUID.
     */
    fun payload(stock: Stock, t: LabelTemplate, s: LabelPrintSettings, count: Int, jobId: String = UUID.randomUUID().toString()): JSONObject {
        require(count in 1..100) { "Adet 1–100 arasında olmalı." }
        require(!stock.price.isNullOrBlank()) { "Satış fiyatı bulunamadı." }
        // In this mode no image is rendered, and the service fills its own template identified by
        // templateId.
        if (s.windowsTemplate) {
            val product = JSONObject()
                .put("name", stock.name ?: "")
                .put("barcode", stock.barcode ?: "")
                .put("code", stock.code ?: "")
                .put("price", stock.price)
                .put("date", stock.salesPrice?.row?.changedAt ?: "")
                .put("vat", stock.vat ?: "")
                .put("unit", stock.unit ?: "")
            return JSONObject().put("jobId", jobId).put("printer", s.printer)
                .put("mode", if (s.a4) "A4" else "LABEL").put("copies", count).put("format", "product-v1")
                .put("templateId", s.templateId).put("product", product)
        }
        val bitmap = LabelRenderer.render(t, stock); val bytes = ByteArrayOutputStream()
        // The bitmap is recycled even if compression throws; PNG is lossless, so the quality
        // argument has no effect.
        try { bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes) } finally { bitmap.recycle() }
        return JSONObject().put("jobId", jobId).put("printer", s.printer)
            .put("mode", if (s.a4) "A4" else "LABEL").put("widthMm", t.width).put("heightMm", t.height)
            .put("copies", count).put("png", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
    }
}
