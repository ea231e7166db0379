// Stand-in for the Firebird client library com.galdenor.fbclient, which no registry serves.
// It holds only the members that the app calls, written from those callers, and hands the real
// work to Jaybird: one JDBC connection per attachment, the handles standing for the prepared
// statement and its open result set, and a failed call leaving its SQLException in the status.
package com.galdenor.fbclient

import java.io.Closeable
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.util.Properties
import org.firebirdsql.jdbc.FirebirdConnection

/** A slot that one native object (connection, prepared statement or result set) stands in. */
class Handle {
    var value: Any? = null
}

/** Where a failed call leaves its error, for checkStatus to throw. */
class Status {
    var error: SQLException? = null
}

fun checkStatus(status: Status, result: Int) {
    if (result != 0) throw status.error ?: SQLException("Firebird call failed")
}

class DPB {
    val properties = Properties().apply { setProperty("charSet", "UTF-8") }
    fun userName(value: String) { properties.setProperty("user", value) }
    fun password(value: String) { properties.setProperty("password", value) }
    fun connectTimeout(seconds: Int) { properties.setProperty("connectTimeout", seconds.toString()) }
}

fun makeDPB(block: DPB.() -> Unit): DPB = DPB().apply(block)

/** Collects isc_tpb codes behind isc_tpb_version3. */
class TPB {
    val codes = mutableListOf<Byte>(3)
    fun read() { codes += 8 }
    fun write() { codes += 9 }
    fun noWait() { codes += 7 }
    fun readCommitted() { codes += 15 }
    fun recVersion() { codes += 17 }
}

fun makeTPB(block: TPB.() -> Unit): ByteArray = TPB().apply(block).codes.toByteArray()

/** The input parameters of a statement, 0-based, bound when it is executed. */
class Params {
    val values = sortedMapOf<Int, Any?>()
    fun setLong(index: Int, value: Long) { values[index] = value }
    fun setString(index: Int, value: String?) { values[index] = value }
}

private class Prepared(val statement: PreparedStatement, val output: Handle)

object API {
    fun allocHandle() = Handle()

    fun freeHandle(handle: Handle) {
        when (val value = handle.value) {
            is Prepared -> value.statement.close()
            is AutoCloseable -> value.close()
        }
        handle.value = null
    }

    private inline fun call(status: Status, block: () -> Unit): Int = try {
        block()
        status.error = null
        0
    } catch (error: SQLException) {
        status.error = error
        1
    }

    fun startTransaction(status: Status, trHandle: Handle, dbHandle: Handle, tpb: ByteArray): Int = call(status) {
        val connection = dbHandle.value as Connection
        val firebird = connection.unwrap(FirebirdConnection::class.java)
        val parameters = firebird.createTransactionParameterBuffer()
        tpb.drop(1).forEach { parameters.addArgument(it.toInt()) }
        connection.autoCommit = false
        firebird.setTransactionParameters(parameters)
        trHandle.value = connection
    }

    @Suppress("UNUSED_PARAMETER")
    fun prepareStatement(
        status: Status, dbHandle: Handle, trHandle: Handle, stHandle: Handle,
        sql: String, plan: Any?, dialect: Int, output: Handle,
    ): Int = call(status) {
        stHandle.value = Prepared((trHandle.value as Connection).prepareStatement(sql), output)
    }

    @Suppress("UNUSED_PARAMETER")
    fun execute(status: Status, trHandle: Handle, stHandle: Handle, dialect: Int, input: Params): Int = call(status) {
        val prepared = stHandle.value as Prepared
        (prepared.output.value as? ResultSet)?.close()
        input.values.forEach { (index, value) -> prepared.statement.setObject(index + 1, value) }
        prepared.output.value = if (prepared.statement.execute()) prepared.statement.resultSet else null
    }

    /** Option 1 closes the open cursor and keeps the statement prepared; any other drops it. */
    fun freeStatement(status: Status, stHandle: Handle, option: Int): Int = call(status) {
        val prepared = stHandle.value as Prepared
        (prepared.output.value as? ResultSet)?.close()
        prepared.output.value = null
        if (option != 1) {
            prepared.statement.close()
            stHandle.value = null
        }
    }
}

class Attachment private constructor(connection: Connection) : Closeable {
    val status = Status()
    val dbHandle = Handle().apply { value = connection }
    val dialect = 3

    fun getTransaction(trHandle: Handle) = Transaction(this, trHandle)
    fun releaseTransaction(transaction: Transaction) { transaction.trHandle.value = null }

    override fun close() {
        (dbHandle.value as Connection).close()
        dbHandle.value = null
    }

    companion object {
        fun attachDatabase(address: String, dpb: DPB) =
            Attachment(DriverManager.getConnection("jdbc:firebirdsql:$address", dpb.properties))
    }

    class Transaction(val attachment: Attachment, val trHandle: Handle) {
        private var ended = false
        private val connection get() = trHandle.value as Connection

        /** As with the native client, a transaction that has ended has no handle left to end again. */
        fun commit() {
            end()
            connection.commit()
        }

        fun rollback() {
            end()
            connection.rollback()
        }

        private fun end() {
            if (ended) throw SQLException("invalid transaction handle (expecting explicit transaction start)")
            ended = true
        }

        fun getStatement(stHandle: Handle, output: Handle) = Statement(this, stHandle, output)
        fun releaseStatement(statement: Statement) { statement.stHandle.value = null }

        class Statement(val transaction: Transaction, val stHandle: Handle, val output: Handle) {
            val params = Params()
            val input get() = params

            fun execute() {
                val status = transaction.attachment.status
                checkStatus(status, API.execute(status, transaction.trHandle, stHandle, transaction.attachment.dialect, input))
                checkStatus(status, API.freeStatement(status, stHandle, 1))
            }

            fun close() {
                if (stHandle.value != null) {
                    val status = transaction.attachment.status
                    checkStatus(status, API.freeStatement(status, stHandle, 2))
                }
            }

            fun getRecordSet(output: Handle) = RecordSet(output)
            fun releaseRecordSet(recordSet: RecordSet) { recordSet.eof = true }

            /** Reads the result set that the output handle holds; columns are 0-based. */
            class RecordSet(private val output: Handle) {
                var eof = true
                private val rows get() = output.value as ResultSet

                fun fetch() {
                    eof = (output.value as? ResultSet)?.next() != true
                }

                fun getString(index: Int): String = rows.getString(index + 1).orEmpty()
                fun getInt(index: Int) = rows.getInt(index + 1)
                fun getLong(index: Int) = rows.getLong(index + 1)
                fun getDouble(index: Int) = rows.getDouble(index + 1)
                fun getIsNull(index: Int) = rows.getObject(index + 1) == null
            }
        }
    }
}
