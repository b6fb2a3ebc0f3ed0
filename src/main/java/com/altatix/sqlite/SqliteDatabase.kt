package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * One SQLite file through Exposed. Transactions run one at a time, so writers from several
 * threads never meet a locked file.
 */
class SqliteDatabase private constructor(private val database: Database) {

    /** The tables a store keeps, made when missing; [label] names it in errors. */
    class Schema(val version: Int, val tables: List<Table>, val label: String)

    private val lock = Any()

    fun <T> read(block: JdbcTransaction.() -> T): T = synchronized(lock) { transaction(database, statement = block) }

    fun <T> write(block: JdbcTransaction.() -> T): T = synchronized(lock) { transaction(database, statement = block) }

    companion object {
        /** Opens [file], making it and the schema's tables when missing. */
        fun open(file: Path, schema: Schema): SqliteDatabase {
            file.toAbsolutePath().parent?.let(Files::createDirectories)
            val database = Database.connect("jdbc:sqlite:${file.toAbsolutePath()}", driver = "org.sqlite.JDBC")
            return SqliteDatabase(database).also { db ->
                try {
                    db.write {
                        SchemaUtils.create(*schema.tables.toTypedArray())
                    }
                } catch (e: Exception) {
                    throw IllegalStateException("The ${schema.label} store at $file could not be opened: ${e.message}", e)
                }
            }
        }
    }
}
