/*
 * Turns a scanned QR payload into printer settings. The JSON must carry the expected kind tag, a
 * known mode and a bare host, and the settings are validated before they are returned.
 */
package tr.com.pridafen

import org.json.JSONObject

object PrinterPairing {
    fun parse(raw: String): LabelPrintSettings {
        require(raw.length <= 4096) { "QR kod içeriği çok uzun." }
        val data = try {
            JSONObject(raw)
        } catch (exception: Exception) {
            // A parse error becomes IllegalArgumentException, but missing printer, port or apiKey
            // keys still throw JSONException.
            throw IllegalArgumentException("Geçerli E3 NOVA yazıcı QR kodu değil.")
        }
        require(data.optString("kind") == "e3nova.print.v1") { "Bu QR kod yazıcı ayarı içermiyor." }
        val mode = data.getString("mode")
        require(mode in listOf("A4", "LABEL")) { "Baskı türü geçersiz." }
        val host = data.getString("host").trim()
        // Excluding / : ? # keeps schemes, ports and paths out of the host.
        require(host.isNotBlank() && !host.any { it.isWhitespace() || it in "/:?#" }) { "QR kod içindeki yazıcı adresi geçersiz." }
        return LabelPrintSettings(
            true,
            data.getString("printer"),
            data.getInt("port"),
            data.getString("apiKey"),
            mode == "A4",
            host,
            data.optBoolean("windowsTemplate", false),
        ).also { it.validate() }
    }
}
