package com.galletec.ccliulanqiusss.sqlit

/** A quick link; id is its row id once stored, 0 before. */
data class QuickLookUrlDataBean(val id: Int = 0, val cid: Int, val name: String, val url: String, val iconRes: Int?)
