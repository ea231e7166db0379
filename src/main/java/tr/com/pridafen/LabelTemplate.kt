/*
 * Holds the label layout in millimetres (page size, five keyed fields and a time flag), checks it
 * and stores it as one JSON string under "template" in the "label" SharedPreferences. load starts
 * from the default fields and overwrites them by key, so stored entries with unknown keys are
 * ignored and missing keys keep their defaults. Any read, parse or validation failure falls back
 * to defaults. save validates and writes synchronously. json() is the single serialisation used
 * both for storage and for the old-layout comparison.
 */
package tr.com.pridafen

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Field positions and sizes are in mm; load edits these default LabelField objects in place.
 */
data class LabelTemplate(
    var width: Float = 80f,
    var height: Float = 38f,
    val fields: MutableList<LabelField> = mutableListOf(
        LabelField("name", 3f, 2f, 74f, 6f, 10f, bold = true),
        LabelField("price", 3f, 8f, 74f, 14f, 28f, bold = true),
        LabelField("barcode", 8f, 23f, 64f, 8f, 7f),
        LabelField("code", 3f, 32f, 37f, 5f, 6f, align = "left"),
        LabelField("date", 40f, 32f, 37f, 5f, 6f, align = "right"),
    ),
    var showTime: Boolean = false,
) {
    fun validate() {
        // Page limits in mm.
        require(width in 20f..200f && height in 15f..200f) { "Etiket eni 20–200, boyu 15–200 mm olmalı." }
        for (f in fields.filter { it.visible }) {
            // The 0.01 mm slack absorbs float rounding. For example, the date field's 40 + 37 = 77
            // fits 80, and 77.005 would still pass.
            require(f.x >= 0f && f.y >= 0f && f.width > 0f && f.height > 0f &&
                f.x + f.width <= width + 0.01f && f.y + f.height <= height + 0.01f) {
                "${LabelRenderer.titles[f.key]} alanı etiket sınırını aşıyor."
            }
            // Font size in points for visible fields only.
            require(f.point in 5f..60f) { "Yazı boyutu 5–60 punto olmalı." }
        }
    }

    companion object {
        fun load(context: Context): LabelTemplate {
            return try {
                // This `return` leaves load directly: no stored template means defaults.
                val raw = context.getSharedPreferences("label", 0).getString("template", null) ?: return LabelTemplate()
                val o = JSONObject(raw)
                // Width and height are required; a missing showTime reads as false.
                val t = LabelTemplate(o.getDouble("width").toFloat(), o.getDouble("height").toFloat(),
                    showTime = o.optBoolean("showTime"))
                val a = o.getJSONArray("fields")
                for (i in 0 until a.length()) {
                    val f = a.getJSONObject(i)
                    // Matching is by key, so a repeated key overwrites the same field with its
                    // later entry.
                    t.fields.find { it.key == f.getString("key") }?.also {
                        it.x = f.getDouble("x").toFloat(); it.y = f.getDouble("y").toFloat()
                        it.width = f.getDouble("width").toFloat(); it.height = f.getDouble("height").toFloat()
                        it.point = f.getDouble("point").toFloat(); it.bold = f.getBoolean("bold")
                        it.visible = f.getBoolean("visible"); it.font = f.getString("font"); it.align = f.getString("align")
                    }
                }
                // Stored values that break the limits throw here and are replaced by defaults in
                // the catch.
                t.validate()
                // A stored template equal to this earlier default layout is replaced by the current defaults
                val old = LabelTemplate().apply {
                    fields[0].height = 7f; fields[1].y = 9f; fields[1].height = 11f; fields[1].point = 22f
                    fields[2].y = 21f; fields[2].height = 10f; fields[2].point = 8f
                }
                // Comparing JSON strings checks every field property at once.
                if (t.json() == old.json()) LabelTemplate() else t
            } catch (e: Exception) {
                LabelTemplate()
            }
        }

        fun save(context: Context, t: LabelTemplate) {
            t.validate()
            // commit writes synchronously and returns false on failure, which check turns into
            // IllegalStateException.
            check(context.getSharedPreferences("label", 0).edit().putString("template", t.json()).commit()) { "Tasarım kaydedilemedi." }
        }
    }

    /**
     * Hidden fields are written too, so their visibility and layout survive a reload.
     */
    fun json(): String {
        val o = JSONObject().put("width", width).put("height", height).put("showTime", showTime)
        val a = JSONArray()
        fields.forEach { a.put(JSONObject().put("key", it.key).put("x", it.x).put("y", it.y)
            .put("width", it.width).put("height", it.height).put("point", it.point)
            .put("bold", it.bold).put("visible", it.visible).put("font", it.font).put("align", it.align)) }
        return o.put("fields", a).toString()
    }
}
