/*
 * Collects a name and a URL from two fields and passes both, trimmed, to the listener set through
 * setOnBqAddListener, then closes. Empty input keeps the dialog open and shows a toast, and
 * onStart pins the window to the bottom at full width.
 */
package com.galletec.ccliulanqiusss.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.galletec.ccliulanqiusss.R
import com.pelbenor.uibase.utils.YbToast

/** Asks for a quick link's name and URL, at the bottom of the screen. */
class HomeBqAddBottomDialog : DialogFragment(R.layout.dialog_bq_add) {
    private var onBqAddListener: ((String, String) -> Unit)? = null

    fun setOnBqAddListener(listener: (String, String) -> Unit) {
        onBqAddListener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            val name = view.findViewById<EditText>(R.id.etName).text.toString().trim()
            val url = view.findViewById<EditText>(R.id.etUrl).text.toString().trim()
            // Both fields must be non-empty after trimming, so a URL of only spaces counts as
            // empty.
            if (name.isEmpty() || url.isEmpty()) {
                YbToast.show("请输入名称和网址")
            } else {
                onBqAddListener?.invoke(name, url)
                dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The window is adjusted in onStart, after the dialog exists; if dialog or window is null,
        // the chain does nothing.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
