package tr.com.pridafen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here (the README's start command), types the demo
 * connection settings in as a user would, pairs the label print service, looks a product up and
 * prints its label, and saves a screenshot of each window under target/screenshots/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class AppLauncher : ActivityDriver() {
    private fun shoot(name: String, view: View) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    @Test
    fun launch() {
        start(null)
        type("Sunucu IP / adı", System.getProperty("host", "127.0.0.1"))
        type("Şirket kodu", "001")
        type("Çalışma yılı", "2026")
        type("Kullanıcı", "SYSDBA")
        type("Parola", "masterkey")
        shoot("1-settings", screen())
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("home") { !dialogShown && texts().contains("Pridafen Demo") }
        // Pair the label print service stand-in with the pairing text it printed at its start.
        click("Ayarlar")
        val connection = dialog
        click("Etiket yazdırma ayarları")
        click("QR / Kod ile ayarları al")
        views(screen()).filterIsInstance<EditText>().single()
            .setText(File(System.getenv("STUBS_DIR") ?: "/tmp/pridafen-stubs", "pairing.txt").readText().trim())
        button(AlertDialog.BUTTON_POSITIVE)
        button(AlertDialog.BUTTON_POSITIVE)
        connection.dismiss()
        lookup(System.getProperty("code", "8690000000011"), "Satış fiyatı")
        shoot("2-product", screen())
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("preview") { texts().contains("bilgisayar tasarımı") }
        click("Yazıcıya gönder")
        waitFor("print") { texts().contains("yazıcıya gönderildi") }
        shoot("3-label-printed", screen())
        button(AlertDialog.BUTTON_NEGATIVE)
        shoot("4-home", screen())
    }
}
