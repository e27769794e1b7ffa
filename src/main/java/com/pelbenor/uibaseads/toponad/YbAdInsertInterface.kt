/*
 * Callbacks for an insert ad: shown, closed, failed, and finished with a success flag.
 */
package com.pelbenor.uibaseads.toponad

interface YbAdInsertInterface {
    fun onInsertShow()
    fun onInsertClose()
    fun onInsertFail()
    fun insertFinish(success: Boolean)
}
