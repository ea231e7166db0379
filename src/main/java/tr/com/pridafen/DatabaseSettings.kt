/*
 * Holds Firebird connection parameters and scanner toggles. validate throws on the first failing
 * check, and address joins host, port and database.
 */
package tr.com.pridafen

data class DatabaseSettings(
    val host: String,
    val port: Int,
    val database: String,
    val user: String,
    val password: String,
    val hardwareScanner: Boolean = true,
    val cameraScanner: Boolean = false
) {
    fun validate() {
        // Slash and colon are the separators in address, so they are not allowed in host.
        require(host.isNotBlank() && !host.contains('/') && !host.contains(':')) {
            "Sunucu IPv4 adresi veya bilgisayar adı girin."
        }
        require(port in 1..65535) { "Port 1–65535 arasında olmalı." }
        require(database.isNotBlank()) { "Sunucudaki veritabanı alias veya dosya yolunu girin." }
        require(user.isNotBlank() && password.isNotBlank()) { "Kullanıcı ve parola girin." }
    }

    /**
     * For example, host "srv", port 3050 and database "x" give "srv/3050:x".
     */
    val address: String
        get() = "$host/$port:$database"
}
