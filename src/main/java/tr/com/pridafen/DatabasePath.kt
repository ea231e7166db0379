/*
 * Builds and parses a Firebird database file path shaped root\company\year\WOLVOX.FDB. fullPath
 * normalizes each part and throws IllegalArgumentException with a user-facing message on the first
 * invalid one. parse goes the other way and returns null when the text does not match; it does not
 * validate, so fullPath can still reject a parsed value.
 */
package tr.com.pridafen

data class DatabasePath(
    val root: String,
    val company: String,
    val year: String
) {
    fun fullPath(): String {
        // Slashes become backslashes and trailing backslashes are dropped, so "d:/x/" becomes
        // "d:\x".
        val cleanRoot = root.trim().replace('/', '\\').trimEnd('\\')
        // The root must be a drive letter and colon followed by zero or more non-empty segments,
        // so "D:" alone passes.
        require(cleanRoot.matches(Regex("[A-Za-z]:(\\\\[^\\\\]+)*"))) {
            "Ana klasörü sürücüyle birlikte girin. Örnek: D:\\AKINSOFT\\Wolvox9\\Database_FB"
        }
        require(cleanRoot.split('\\').none { segment -> segment == "." || segment == ".." }) {
            "Ana klasörde . veya .. kullanmayın."
        }

        val cleanCompany = company.trim()
        require(cleanCompany.isNotEmpty() && cleanCompany != "." && cleanCompany != ".." &&
            cleanCompany.none { symbol -> symbol in "\\/:*?\"<>|" }) {
            "Geçerli bir şirket klasör kodu girin. Örnek: 001"
        }

        val cleanYear = year.trim()
        // "0999" is rejected by the 1900 check even though it has four digits.
        require(cleanYear.matches(Regex("[0-9]{4}")) && cleanYear.toInt() >= 1900) {
            "Çalışma yılını dört hane girin. Örnek: 2026"
        }

        // For example, root "D:\W", company "001" and year "2026" give "D:\W\001\2026\WOLVOX.FDB".
        return "$cleanRoot\\$cleanCompany\\$cleanYear\\WOLVOX.FDB"
    }

    companion object {
        const val DEFAULT_ROOT = "C:\\AKINSOFT\\Wolvox9\\Database_FB"

        fun parse(path: String): DatabasePath? {
            val clean = path.trim().replace('/', '\\')
            // The first group is greedy, so the root takes every segment before the last three,
            // and the file name match is case-insensitive.
            val match = Regex(
                "(.+)\\\\([^\\\\]+)\\\\([0-9]{4})\\\\WOLVOX\\.FDB",
                RegexOption.IGNORE_CASE
            ).matchEntire(clean) ?: return null

            val root = match.groupValues[1]
            val company = match.groupValues[2]
            val year = match.groupValues[3]
            return DatabasePath(root, company, year)
        }
    }
}
