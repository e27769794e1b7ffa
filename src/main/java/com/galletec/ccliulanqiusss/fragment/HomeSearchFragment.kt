/*
 * Takes a question or a URL from one field and returns it, trimmed, to the caller of the host
 * activity, then finishes that activity. The button and the keyboard's search action both trigger
 * it. The text goes back only through setResult, so the page must run in an activity started for a
 * result.
 */
package com.galletec.ccliulanqiusss.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.galletec.ccliulanqiusss.R
import com.pelbenor.uibase.utils.YbToast

/** The search page: the typed text goes back as "searchKey". */
class HomeSearchFragment : Fragment(R.layout.fragment_search) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val searchEdit = view.findViewById<EditText>(R.id.searchEdit)
        view.findViewById<View>(R.id.searchBtn).setOnClickListener { search(searchEdit) }
        searchEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(searchEdit)
            // Returns true only for the search action, so other editor actions keep their default
            // handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    private fun search(searchEdit: EditText) {
        val key = searchEdit.text.toString().trim()
        if (key.isEmpty()) {
            YbToast.show("请输入问题或输入网址")
            return
        }
        requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("searchKey", key))
        requireActivity().finish()
    }
}
