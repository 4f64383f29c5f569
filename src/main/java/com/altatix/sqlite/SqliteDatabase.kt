package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * A SQLite file behind Exposed. Reads run side by side; writes run one at a time.
 */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {

    /** The tables of a database and the schema [version] kept in `PRAGMA user_version`. */
    data class Schema(
        val version: Int,
        val tables: List<Table>,
        val name: String,
    )

    private val writes = ReentrantLock()

    fun <T> read(block: (JdbcTransaction) -> T): T =
        transaction(database, Connection.TRANSACTION_SERIALIZABLE) { block(this) }

    fun <T> write(block: (JdbcTransaction) -> T): T =
        writes.withLock { transaction(database, Connection.TRANSACTION_SERIALIZABLE) { block(this) } }

    override fun close() = TransactionManager.closeAndUnregister(database)

    companion object {
        /** Connects to the file at [path], creating it, its missing tables and the version mark. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val sqlite = SqliteDatabase(Database.connect("jdbc:sqlite:${path.toAbsolutePath()}", driver = "org.sqlite.JDBC"))
            sqlite.write { tx ->
                SchemaUtils.create(*schema.tables.toTypedArray())
                val stored = tx.exec("PRAGMA user_version", explicitStatementType = StatementType.SELECT) { rows -> if (rows.next()) rows.getInt(1) else 0 } ?: 0
                if (stored < schema.version) tx.exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            }
            return sqlite
        }
    }
}
