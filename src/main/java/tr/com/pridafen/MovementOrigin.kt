/*
 * Maps whether a movement comes from a count to its origin code.
 */
package tr.com.pridafen

object MovementOrigin {
    fun code(count: Boolean): String = if (count) "SAYIM" else "MOBIL"
}
