/*
 * Carries a price column's metadata, and computed is false unless it is set.
 */
package tr.com.pridafen

data class PriceColumn(
    val name: String, val type: Int, val scale: Int, val length: Int,
    val computed: Boolean = false
)
