/*
 * Holds the label printing settings and persists them in the private "printing" SharedPreferences
 * file. load reads each key with defaults that match the constructor's. save validates first, then
 * writes every key synchronously. address chooses the print service host, falling back to a given
 * server.
 */
package tr.com.pridafen

import android.app.Activity
import android.content.Context

data class LabelPrintSettings(
    val enabled: Boolean = false,
    val printer: String = "EPSON L3250 Series",
    val port: Int = 8088,
    val key: String = "",
    val a4: Boolean = true,
    val printerHost: String = "",
    val windowsTemplate: Boolean = false,
    val templateId: String = "",
) {
    fun address(server: String) = printerHost.trim().ifBlank { server }

    fun validate() {
        // A blank host passes because address falls back to the server; only URL separators are
        // refused.
        require(printerHost.none { it in "/:?#" }) { "Yazıcı bilgisayarının IP adresini veya adını girin." }
        require(port in 1..65535) { "Servis portu geçersiz." }
        // The printer name and the 16-character key minimum are enforced only while printing is
        // enabled.
        if (enabled) require(printer.isNotBlank() && key.length >= 16) { "Yazıcı adı ve en az 16 karakterlik servis anahtarı girin." }
    }

    companion object {
        fun load(a: Activity): LabelPrintSettings =
            a.getSharedPreferences("printing", Context.MODE_PRIVATE).run {
                LabelPrintSettings(
                    getBoolean("enabled", false), getString("printer", "EPSON L3250 Series")!!,
                    getInt("port", 8088), getString("key", "")!!, getBoolean("a4", true),
                    getString("host", "")!!, getBoolean("windowsTemplate", false), getString("templateId", "")!!,
                )
            }

        fun save(a: Activity, s: LabelPrintSettings) {
            s.validate()
            // commit returns false when the write fails, and check then throws
            // IllegalStateException, so the failure is not silently ignored.
            check(a.getSharedPreferences("printing", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", s.enabled).putString("printer", s.printer)
                .putInt("port", s.port).putString("key", s.key).putBoolean("a4", s.a4)
                .putString("host", s.printerHost).putBoolean("windowsTemplate", s.windowsTemplate)
                .putString("templateId", s.templateId).commit())
        }
    }
}
