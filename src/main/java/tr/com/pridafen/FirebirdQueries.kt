package tr.com.pridafen

import com.galdenor.fbclient.API
import com.galdenor.fbclient.Attachment
import com.galdenor.fbclient.Attachment.Transaction.Statement
import com.galdenor.fbclient.Attachment.Transaction.Statement.RecordSet
import com.galdenor.fbclient.checkStatus

// Requests the record set again so a cursor cached by the statement is not reused.
internal fun Statement.discardCachedCursor() {
    getRecordSet(output)
}

internal inline fun Statement.openFresh(block: RecordSet.() -> Unit) {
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
        recordSet.block()
    } finally {
        // Option 1 closes the cursor while keeping the statement prepared.
        checkStatus(transaction.attachment.status, API.freeStatement(
            transaction.attachment.status,
            stHandle,
            1
        ))
        releaseRecordSet(recordSet)
    }
}

/** Prepares [sql], runs [block] on the statement, then releases the statement and frees its native handles. */
internal inline fun Attachment.Transaction.prepare(sql: String, block: Statement.() -> Unit) {
    val stHandle = API.allocHandle()
    val output = API.allocHandle()
    try {
        checkStatus(
            attachment.status,
            API.prepareStatement(attachment.status, attachment.dbHandle, trHandle, stHandle, sql, null, attachment.dialect, output),
        )
        val statement = getStatement(stHandle, output)
        // On failure the statement is closed and released before rethrowing, and the handles are
        // freed in finally either way.
        try {
            statement.block()
        } catch (e: Throwable) {
            statement.close()
            releaseStatement(statement)
            throw e
        }
        statement.close()
        releaseStatement(statement)
    } finally {
        API.freeHandle(stHandle)
        API.freeHandle(output)
    }
}
