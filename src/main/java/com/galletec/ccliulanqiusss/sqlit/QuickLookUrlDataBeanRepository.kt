/*
 * Stores quick links in one table and maps rows back to QuickLookUrlDataBean. Both calls switch to
 * the IO dispatcher, so callers may invoke them from a main-thread coroutine. getInstance keeps
 * one helper for each application context.
 */
package com.galletec.ccliulanqiusss.sqlit

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The user's quick links, stored in SQLite; reads and writes run off the main thread. */
class QuickLookUrlDataBeanRepository private constructor(private val app: Context) :
    SQLiteOpenHelper(app, "quick_links.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Column order matters, because allLinks reads the columns by index 0 to 4 in this order.
        db.execSQL("CREATE TABLE links (id INTEGER PRIMARY KEY AUTOINCREMENT, cid INTEGER, name TEXT, url TEXT, iconRes INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    suspend fun insert(bean: QuickLookUrlDataBean) = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put("cid", bean.cid)
            put("name", bean.name)
            put("url", bean.url)
            put("iconRes", bean.iconRes)
        }
        // Returns the new row id, or -1 on failure. The bean's id is never written, so the row
        // takes the next autoincrement id.
        writableDatabase.insert("links", null, values)
    }

    suspend fun allLinks(): List<QuickLookUrlDataBean> = withContext(Dispatchers.IO) {
        readableDatabase.query("links", null, null, null, null, null, "id").use { c ->
            List(c.count) {
                c.moveToNext()
                // A NULL iconRes stays null instead of becoming 0.
                QuickLookUrlDataBean(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), if (c.isNull(4)) null else c.getInt(4))
            }
        }
    }

    companion object {
        @Volatile
        private var instance: QuickLookUrlDataBeanRepository? = null

        /** One per application, on its context. */
        @Synchronized
        fun getInstance(context: Context): QuickLookUrlDataBeanRepository {
            val app = context.applicationContext
            return instance?.takeIf { it.app === app } ?: QuickLookUrlDataBeanRepository(app).also { instance = it }
        }
    }
}
