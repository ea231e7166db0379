package tr.com.pridafen

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

public final class LabelPrintingExternalSyntheticLambda57
constructor(
    private val items: List<LabelDraftItem>,
    private val
    settings: DatabaseSettings,
    private val
    template: LabelTemplate,
    private val printSettings: LabelPrintSettings,
    private val queue: LabelQueue,
    private val text: String,
    private val
    printing: LabelPrinting,
    private val label: TextView,
    private val dialog: AlertDialog,
    private val
    layout: LinearLayout,
    private val
    result: Ref.ObjectRef<String>
) : Runnable {
    // run() takes no arguments, so every input to LabelPrinting.runPrintJob is fixed at
    // construction, including the shared String holder.
    override fun run() {
        LabelPrinting.runPrintJob(
                items, settings, template, printSettings, queue,
                text, printing, label, dialog, layout, result
        )
    }
}
