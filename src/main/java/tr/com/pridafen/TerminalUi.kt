/*
 * Builds this app's screens in code: a shared colour palette, dp and resource-dimension helpers,
 * and builders that create labels, rows, cards, buttons, input fields and panels and add them to a
 * parent LinearLayout with fixed margins. Most text-bearing builders go through label and text,
 * and button backgrounds come from surface and buttonColor, so colours and corner radii are set in
 * one place. status creates a hidden status line and stores a Details holder in its tag. message
 * and error later read that tag to show text and to reveal or reset the technical-detail toggle,
 * so status must build a view before either is used on it.
 */
package tr.com.pridafen

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Each builder creates new views from the stored context; apart from the colour fields the class
 * keeps no state between calls.
 */
class TerminalUi(private val context: Context) {
    val navy = Color.rgb(16, 36, 58)
    val blue = Color.rgb(22, 94, 155)
    val teal = Color.rgb(0, 130, 126)
    val danger = Color.rgb(181, 49, 61)
    val ink = Color.rgb(27, 45, 65)
    val muted = Color.rgb(91, 108, 126)
    val line = Color.rgb(218, 227, 235)
    val canvas = Color.rgb(241, 245, 249)

    /**
     * Multiplies by screen density and truncates toward zero, e.g. 14 at density 2.625 gives
     * 36.75, which becomes 36 px.
     */
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    fun dimension(resource: Int) = context.resources.getDimensionPixelSize(resource)
    /**
     * Resolved again on every read; button reads it three times per call.
     */
    val actionHeight: Int get() = dimension(R.dimen.action_height)

    /**
     * Returns a new drawable on each call, so changing one background never alters another view's.
     * radius is in dp, and border adds a 1 dp stroke in the line colour.
     */
    fun surface(color: Int = Color.WHITE, radius: Int = 14, border: Boolean = false) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            if (border) setStroke(dp(1), line)
        }

    fun label(value: String, size: Float = 16f, color: Int = ink, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            // bold switches to the medium sans-serif face instead of a bold style.
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // Adds 2 dp of extra spacing between lines with a multiplier of 1.
            setLineSpacing(dp(2).toFloat(), 1f)
        }

    fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Diagonal fill from top-left to bottom-right with a fixed 16 dp radius.
     */
    fun gradient(first: Int = navy, last: Int = blue) =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(first, last)).apply {
            cornerRadius = dp(16).toFloat()
        }

    fun barcode(parent: LinearLayout, value: String) {
        val panel = row().apply {
            background = surface(Color.rgb(232, 243, 247), 10)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_scan)
                // Hidden from accessibility services because the value label next to it carries
                // the meaning.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { rightMargin = dp(10) })
            // Monospace and selectable so the code can be read and copied; width 0 with weight 1
            // makes it take all space left after the icon.
            addView(label(value, 14f, blue, true).apply {
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        parent.addView(panel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
    }

    fun metric(parent: LinearLayout, title: String, value: String, caption: String, dark: Boolean) {
        // Styles the parent itself, replacing its background and padding, so callers pass a
        // container meant only for this metric.
        parent.background = if (dark) gradient() else surface(Color.rgb(227, 245, 241), 16)
        parent.setPadding(dp(12), dp(14), dp(12), dp(12))
        val titleColor = if (dark) Color.rgb(202, 224, 244) else teal
        val metricColor = if (dark) Color.WHITE else teal
        text(parent, title, 12f, titleColor, true)
        text(parent, value, 32f, metricColor, true).apply {
            maxLines = 1
            // Kept to one line and shrunk from 32 sp down to 14 sp in 1 sp steps, so a long value
            // gets smaller instead of wrapping.
            setAutoSizeTextTypeUniformWithConfiguration(14, 32, 1, TypedValue.COMPLEX_UNIT_SP)
            setTextIsSelectable(true)
            minHeight = dp(42)
        }
        text(parent, caption, 12f, titleColor, false)
    }

    /**
     * Returns the new padded column so the caller can fill it; padding comes from the card_padding
     * resource.
     */
    fun card(parent: LinearLayout, dark: Boolean = false): LinearLayout {
        val cell = column().apply {
            background = surface(if (dark) navy else Color.WHITE)
            val inset = dimension(R.dimen.card_padding)
            setPadding(inset, inset, inset, inset)
        }
        parent.addView(cell, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        return cell
    }

    /**
     * Every view added here is full width with an 8 dp bottom margin; it is returned so callers
     * can restyle it.
     */
    fun text(parent: LinearLayout, value: String, size: Float = 16f, color: Int = ink, bold: Boolean = false): TextView {
        val view = label(value, size, color, bold)
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        return view
    }

    fun section(parent: LinearLayout, title: String) {
        text(parent, title, 13f, muted, true)
    }

    fun button(parent: LinearLayout, title: String, enabled: Boolean = true,
               secondary: Boolean = false, action: () -> Unit): Button {
        val view = Button(context).apply {
            text = title
            textSize = 16f
            isAllCaps = false
            // Both the TextView and View minimum heights are set so neither drops below the action
            // height, which also sets the layout height.
            minHeight = actionHeight
            minimumHeight = actionHeight
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(when {
                !enabled -> muted
                secondary -> blue
                else -> Color.WHITE
            })
            // Replaces the colour chosen above with a state list that gives the same result: muted
            // while disabled, otherwise the given text colour.
            buttonColor(this, if (secondary) Color.rgb(234, 242, 250) else blue,
                if (secondary) blue else Color.WHITE)
            isEnabled = enabled
            setOnClickListener { action() }
        }
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, actionHeight).apply { topMargin = dp(8) })
        return view
    }

    /**
     * In both state lists the disabled entry comes first, because the first matching entry wins
     * and the empty state set matches every state.
     */
    fun buttonColor(button: Button, color: Int, textColor: Int = Color.WHITE) {
        button.setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(muted, textColor)
        ))
        val enabled = surface(color, 10)
        val disabled = surface(Color.rgb(233, 239, 244), 10)
        // The null mask means the ripple is limited to the content drawable's bounds.
        button.background = RippleDrawable(
            ColorStateList.valueOf(Color.rgb(195, 216, 234)),
            StateListDrawable().apply {
                addState(intArrayOf(-android.R.attr.state_enabled), disabled)
                addState(intArrayOf(), enabled)
            }, null)
    }

    /**
     * Changes only the background, to a blue-to-teal gradient; text colours stay as they were.
     */
    fun primaryGradient(button: Button) {
        button.background = RippleDrawable(
            ColorStateList.valueOf(Color.rgb(195, 216, 234)),
            StateListDrawable().apply {
                addState(intArrayOf(-android.R.attr.state_enabled), surface(Color.rgb(233, 239, 244), 12))
                addState(intArrayOf(), gradient(blue, teal))
            }, null)
    }

    fun field(parent: LinearLayout, title: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        val input = EditText(context).apply {
            setSingleLine(true)
            inputType = type
            setText(value)
            // getDimension returns pixels and textSize takes sp, so dividing by scaledDensity
            // converts back, e.g. 24 px at 1.5 gives 16 sp.
            textSize = resources.getDimension(R.dimen.field_text) / resources.displayMetrics.scaledDensity
            setTextColor(ink)
            setHintTextColor(muted)
            background = surface(Color.rgb(247, 249, 252), 10, true)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            minHeight = dimension(R.dimen.field_height)
        }
        val header = label(title, 13f, muted, true)
        // A generated id lets the header's labelFor bind the label to this input for accessibility
        // services.
        input.id = View.generateViewId()
        header.labelFor = input.id
        parent.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4); bottomMargin = dp(4) })
        parent.addView(input, LinearLayout.LayoutParams(MATCH_PARENT, dimension(R.dimen.field_height)).apply { bottomMargin = dp(4) })
        return input
    }

    fun note(parent: LinearLayout, value: String) = text(parent, value, 13f, muted, false).apply {
        background = surface(Color.rgb(235, 242, 248), 10)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }

    /**
     * Stores the toggle and body of one status panel in the status view's tag.
     */
    private data class Details(val toggle: Button, val body: TextView)

    // The technical body is hidden by default; the toggle appears only once an error is shown.
    fun status(parent: LinearLayout): TextView {
        val panel = column()
        parent.addView(panel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val view = text(panel, "", 14f).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        /**
         * Empty action, because the listener is replaced below once body exists.
         */
        val toggle = button(panel, "Teknik detay ▾", secondary = true) {}.apply {
            visibility = View.GONE
        }
        val body = text(panel, "", 12f).apply {
            visibility = View.GONE
            setTextIsSelectable(true)
        }
        toggle.setOnClickListener {
            // Flips the body and updates the arrow to match the new state.
            body.visibility = if (body.visibility == View.GONE) View.VISIBLE else View.GONE
            toggle.text = if (body.visibility == View.VISIBLE) "Teknik detay ▴" else "Teknik detay ▾"
        }
        /**
         * message and error use a safe cast on this tag, so a TextView without Details only gets
         * its text and colour changed.
         */
        view.tag = Details(toggle, body)
        return view
    }

    fun message(status: TextView, value: String, success: Boolean = false) {
        // Blank text hides the line, so message(status, "") clears it.
        status.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
        status.text = value
        status.setTextColor(if (success) teal else muted)
        // Hide any technical detail left over from a previous error.
        (status.tag as? Details)?.let { details ->
            details.toggle.visibility = View.GONE
            // Body and toggle are hidden even on success, so a new message never shows a stale
            // error trace.
            details.body.visibility = View.GONE
        }
    }

    fun error(status: TextView, error: Throwable) {
        // message resets the colour to muted and hides both detail views, so the danger colour and
        // toggle must be applied after it.
        message(status, DatabaseErrors.userMessage(error))
        status.setTextColor(danger)
        (status.tag as? Details)?.let {
            it.body.text = DatabaseErrors.describe(error)
            it.toggle.visibility = View.VISIBLE
            // The body is collapsed at this point, so the arrow is reset to point down.
            it.toggle.text = "Teknik detay ▾"
        }
    }

    fun detail(parent: LinearLayout, name: String, value: String) {
        val view = row().apply {
            setPadding(0, dp(8), 0, dp(8))
            // Weights of 1 and 1.3 give the value about 57% of the row width, i.e. 1.3 of 2.3.
            addView(label(name, 13f, muted), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(label(value, 14f, ink, true).apply {
                gravity = Gravity.END
                setTextIsSelectable(true)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.3f))
        }
        parent.addView(view)
    }
}
