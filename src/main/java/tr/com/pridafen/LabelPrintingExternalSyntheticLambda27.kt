package tr.com.pridafen

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.TextView
import kotlin.jvm.internal.Ref

public final class LabelPrintingExternalSyntheticLambda27<T>
constructor(
    private val result: Ref.ObjectRef<T>,
    private val items: List<T>,
    private val checkBox: CheckBox,
    private val label: TextView,
    private val options: List<T>
) : DialogInterface.OnClickListener {
    /**
     * Passes the tapped index `which`, along with the held result holder, lists and views, on to
     * LabelPrinting.onTemplateClick.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        LabelPrinting.onTemplateClick(result, items, checkBox, label, options, dialog, which)
    }
}
