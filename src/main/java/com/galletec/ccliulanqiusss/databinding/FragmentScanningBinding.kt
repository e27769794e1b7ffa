/*
 * Holds the scan layout's root and its views: the camera preview, the overlay, the frame and
 * result images, and the control buttons, each found by id once. Like the home binding, it is
 * built only through the static inflate, whose name and signature reflective lookup depends on.
 */
package com.galletec.ccliulanqiusss.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.galletec.ccliulanqiusss.R
import com.galletec.ccliulanqiusss.fragment.scan.ScanOverlay

/** View binding of layout fragment_scanning, in the shape the generator emits. */
class FragmentScanningBinding private constructor(private val rootView: ConstraintLayout) : ViewBinding {
    val previewView: PreviewView = rootView.findViewById(R.id.previewView)
    /**
     * Typed as ScanOverlay, so the layout must declare that custom view under this id, or
     * construction throws ClassCastException.
     */
    val overlay: ScanOverlay = rootView.findViewById(R.id.overlay)
    val scanFrame: ImageView = rootView.findViewById(R.id.scanFrame)
    val show: ImageView = rootView.findViewById(R.id.show)
    val btnBack: View = rootView.findViewById(R.id.btnBack)
    val btnFlash: ImageView = rootView.findViewById(R.id.btnFlash)
    val btnCancel: View = rootView.findViewById(R.id.btnCancel)

    override fun getRoot(): ConstraintLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentScanningBinding {
            val root = inflater.inflate(R.layout.fragment_scanning, parent, false)
            if (attachToParent) parent?.addView(root)
            // Throws ClassCastException if the layout's root is not a ConstraintLayout.
            return FragmentScanningBinding(root as ConstraintLayout)
        }
    }
}
