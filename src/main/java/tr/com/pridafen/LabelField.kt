/*
 * Holds the mutable position, size, point and style of one keyed label element.
 */
package tr.com.pridafen

data class LabelField(
    val key: String,
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var point: Float,
    var bold: Boolean = false,
    var visible: Boolean = true,
    var font: String = "sans-serif",
    var align: String = "center"
)
