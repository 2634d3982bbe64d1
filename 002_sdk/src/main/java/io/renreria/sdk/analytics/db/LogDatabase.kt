/*
 * Keeps analytics log rows in one SQLite table of group, body and event text, capped at MAX_ROWS
 * rows. insertLog counts the rows and, once the cap is reached, deletes the row with the lowest
 * rowid before inserting. getAllLogs reads every row with its rowid into LogModel, and
 * deleteByGroup can later remove just those rowids. Each public method runs on Dispatchers.IO and
 * logs failures through BIDLog instead of throwing. Only insertLog may close the database, and
 * only when BIDConfiguration.shouldCloseDatabase() allows it.
 */
package io.renreria.sdk.analytics.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    val tag = "BIDLogDB"

    companion object {
        const val DB_VERSION = 1
        const val DB_NAME = "RenreriaLogDB"
        const val TABLE_NAME = "AdsLog"

        const val BODY_COLUMN = "bid_body"
        const val EVENT_COLUMN = "bid_event"
        const val GROUP_COLUMN = "bid_group"

        const val MAX_ROWS = 500
    }

    override fun onCreate(database: SQLiteDatabase?) {
        // No key column is declared, so reads and deletes rely on SQLite's implicit rowid, which
        // rises with insertion order.
        val createTable = "CREATE TABLE $TABLE_NAME ($GROUP_COLUMN TEXT, $BODY_COLUMN TEXT, $EVENT_COLUMN TEXT)"
        database?.execSQL(createTable)
    }

    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Upgrading discards every stored log rather than migrating it.
        database?.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(database)
    }

    suspend fun insertLog(group: String, body: String, event: String) =
        withContext(Dispatchers.IO) {
            val database = writableDatabase
            try {
                // Keep the table bounded by dropping the oldest row once the limit is reached
                if (countRows(database) >= MAX_ROWS) {
                    // One row is removed per insert, so a full table stays at 500 rows. If
                    // countRows fails, it reports 0 and nothing is deleted.
                    deleteOldestEntry(database)
                }
                val sql =
                    "INSERT INTO $TABLE_NAME ($GROUP_COLUMN, $BODY_COLUMN, $EVENT_COLUMN) VALUES (?, ?, ?)"
                // Values are bound as parameters, so their text never becomes part of the SQL.
                val params = arrayOf(group, body, event)
                database.execSQL(sql, params)
            } catch (e: Exception) {
                // The caller gets no error signal, so a failed insert is lost silently.
                BIDLog.d(tag, "Failed insert body. Error : ${e.message}")
            } finally {
                if (BIDConfiguration.shouldCloseDatabase()) {
                    database.close()
                }
            }
        }


    suspend fun getAllLogs(): List<LogModel> = withContext(Dispatchers.IO) {
        val logList = arrayListOf<LogModel>()
        val database = readableDatabase
        try {
            val cursor = database.rawQuery("SELECT rowid, $BODY_COLUMN, $EVENT_COLUMN FROM $TABLE_NAME", null)
            cursor.use {
                while (it.moveToNext()) {
                    val body = it.getString(it.getColumnIndex(BODY_COLUMN))
                    val event = it.getString(it.getColumnIndex(EVENT_COLUMN))
                    // Index 0 is rowid, the first selected column; the group column is not read at
                    // all.
                    logList.add(LogModel(body, event, it.getLong(0)))
                }
            }
        } catch (e: Exception) {
            BIDLog.d(tag, "Failed get all bodies. Error : ${e.message}")
        }
        return@withContext logList
    }


    // With rowIds, only those rows of the group are deleted; rows stored since they were read stay.
    suspend fun deleteByGroup(group: String, rowIds: List<Long>? = null) = withContext(Dispatchers.IO) {
        val database = writableDatabase
        try {
            val sql = "DELETE FROM $TABLE_NAME WHERE $GROUP_COLUMN = ?" +
                (rowIds?.let { ids -> " AND rowid IN (${ids.joinToString(",") { "?" }})" } ?: "")
            val params = listOf<Any>(group).plus(rowIds.orEmpty()).toTypedArray()
            database.execSQL(sql, params)
        } catch (e: Exception) {
            BIDLog.d(tag, "Failed delete by event. Error : ${e.message}")
        }
    }


    private suspend fun countRows(database: SQLiteDatabase): Int = withContext(Dispatchers.IO) {
        var count = 0
        try {
            val cursor = database.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null)
            // COUNT(*) returns one row even for an empty table; count stays 0 on any error.
            if (cursor.moveToFirst()) count = cursor.getInt(0)
            cursor.close()
        } catch (e: Exception) {
            BIDLog.d(tag, "Failed get row count. Error : ${e.message}")
        }
        return@withContext count
    }


    private suspend fun deleteOldestEntry(database: SQLiteDatabase) {
        withContext(Dispatchers.IO) {
            val sql =
                "DELETE FROM $TABLE_NAME WHERE rowid IN (SELECT rowid FROM $TABLE_NAME ORDER BY rowid ASC LIMIT 1)"
            try {
                database.execSQL(sql)
            } catch (e: Exception) {
                BIDLog.d(tag, "Failed delete oldest entry. Error : ${e.message}")
            }
        }
    }

}
