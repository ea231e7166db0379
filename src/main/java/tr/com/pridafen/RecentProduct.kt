/*
 * Holds the id, barcode and name of one remembered product.
 */
package tr.com.pridafen

data class RecentProduct(val id: Long, val barcode: String, val name: String)
