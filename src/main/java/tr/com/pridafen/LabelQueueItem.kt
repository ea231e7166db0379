/*
 * Queued label job: stock, copy count, random UUID id, state string.
 */
package tr.com.pridafen

import java.util.UUID

data class LabelQueueItem(val stock: Stock, val count: Int = 1, val jobId: String = UUID.randomUUID().toString(), val state: String = "ready")
