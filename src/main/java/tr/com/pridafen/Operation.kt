/*
 * Holds one recorded operation, and time defaults to the creation moment in milliseconds.
 */
package tr.com.pridafen

data class Operation(
    val name: String, val barcode: String, val type: String,
    val quantity: String, val document: String, val time: Long = System.currentTimeMillis()
)
