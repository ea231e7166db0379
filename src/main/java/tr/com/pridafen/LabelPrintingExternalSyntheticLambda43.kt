package tr.com.pridafen

import android.graphics.Bitmap
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

public final class LabelPrintingExternalSyntheticLambda43
constructor(
    private val field: LabelField,
    private val
    template: LabelTemplate,
    private val
    stock: Stock,
    private val
    imageView: ImageView,
    private val
    result: Ref.ObjectRef<Bitmap>,
    private val label: TextView,
    private val
    flag: Ref.BooleanRef
) : CompoundButton.OnCheckedChangeListener {
    // Every check change goes to LabelPrinting.onAdvancedOptionChecked with the same field,
    // template and stock, and with the shared bitmap and flag holders.
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        LabelPrinting.onAdvancedOptionChecked(
                field, template, stock, imageView, result,
                label, flag, buttonView, isChecked
        )
    }
}
