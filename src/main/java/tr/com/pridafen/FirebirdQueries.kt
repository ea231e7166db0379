package tr.com.pridafen

import com.galdenor.fbclient.API
import com.galdenor.fbclient.Attachment.Transaction.Statement
import com.galdenor.fbclient.Attachment.Transaction.Statement.RecordSet
import com.galdenor.fbclient.checkStatus

// Requests the record set again so a cursor cached by the statement is not reused.
internal fun Statement.discardCachedCursor() {
    getRecordSet(output)
}

internal inline fun Statement.openFresh(block: (RecordSet) -> Unit) {
    discardCachedCursor()
    checkStatus(transaction.attachment.status, API.execute(
        transaction.attachment.status,
        transaction.trHandle,
        stHandle,
        transaction.attachment.dialect,
        input
    ))
    val recordSet = getRecordSet(output)
    try {
        recordSet.fetch()
        block(recordSet)
    } finally {
        // Option 1 closes the cursor while keeping the statement prepared.
        checkStatus(transaction.attachment.status, API.freeStatement(
            transaction.attachment.status,
            stHandle,
            1
        ))
    }
    releaseRecordSet(recordSet)
}
