package tr.com.pridafen

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

public final class LabelPrintingExternalSyntheticLambda14
constructor(
    private val dialog: AlertDialog,
    private val
    printing: LabelPrinting,
    private val view: TextView,
    private val checkA: CheckBox,
    private val
    fieldA: EditText,
    private val
    fieldB: EditText,
    private val
    fieldC: EditText,
    private val checkB: CheckBox,
    private val
    fieldD: EditText,
    private val checkC: CheckBox,
    private val
    result: Ref.ObjectRef<LabelTemplate>
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        LabelPrinting.handleShow(this.dialog, printing, view, checkA,
                fieldA, fieldB, fieldC, checkB,
                fieldD, checkC, result, dialog)
    }
}
