/*
 * Keeps one table of vendor ids in a SQLite database. storeIds wipes the table and rewrites it
 * inside a single transaction. loadStoredIds reads the ids back. Both run on the IO dispatcher and
 * close the helper when they finish.
 */
package database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The ids of the vendors of the last fetched global vendor list, kept in a database. */
class DatabaseManager(context: Context) : SQLiteOpenHelper(context, "selmemex-vendors.db", null, 1) {

    /**
     * Because id is the primary key, a duplicate id in storeIds makes only that insert fail, and
     * the other ids are still written.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE vendors (id INTEGER PRIMARY KEY)")

    /**
     * The schema is version 1 and an upgrade leaves the table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Replaces the stored ids. */
    suspend fun storeIds(ids: Collection<Int>) = withContext(Dispatchers.IO) {
        writableDatabase.apply {
            beginTransaction()
            try {
                delete("vendors", null, null)
                ids.forEach { insert("vendors", null, ContentValues().apply { put("id", it) }) }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        // After this close, the next call reopens the database through writableDatabase or
        // readableDatabase.
        close()
    }

    suspend fun loadStoredIds(): Iterable<Int>? = withContext(Dispatchers.IO) {
        // The query orders by id, so the ids come back ascending; an empty table gives an empty
        // list.
        readableDatabase.query("vendors", arrayOf("id"), null, null, null, null, "id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getInt(0) else null }.toList()
        }.also { close() }
    }
}
