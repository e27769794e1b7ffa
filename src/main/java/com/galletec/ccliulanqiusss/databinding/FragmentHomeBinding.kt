/*
 * Holds the home layout's root and its views, each looked up once by id when the binding is built.
 * WebBaseFragment finds the static inflate by reflection through its exact signature, so its name
 * and parameters must stay as they are.
 */
package com.galletec.ccliulanqiusss.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.galletec.ccliulanqiusss.R

/** View binding of layout fragment_home, in the shape the generator emits. */
class FragmentHomeBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    val bg: LinearLayout = rootView.findViewById(R.id.bg)
    val editTextSearch: EditText = rootView.findViewById(R.id.editTextSearch)
    val homesearch: View = rootView.findViewById(R.id.homesearch)
    val homescan: View = rootView.findViewById(R.id.homescan)
    val gridQuickLookUrlDataBeans: GridLayout = rootView.findViewById(R.id.gridQuickLookUrlDataBeans)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentHomeBinding {
            // Inflates without attaching, so the cast below sees the layout's own root; attaching
            // then happens only when asked and only when a parent exists.
            val root = inflater.inflate(R.layout.fragment_home, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentHomeBinding(root as LinearLayout)
        }
    }
}
