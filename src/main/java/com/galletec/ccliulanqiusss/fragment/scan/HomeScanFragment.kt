/*
 * Runs a full-screen back-camera scanner that hands the first accepted barcode back to the calling
 * activity. On creation it keeps the screen on, then either starts the camera or asks for camera
 * permission while showing a popup that explains why. If permission is denied, the activity is
 * finished and the app's settings page opens later. Starting the camera waits for the provider
 * future, then binds a preview and a frame analysis to this fragment's lifecycle. Frames go to a
 * QRCodeAnalyser on one background thread, and its scaning flag is switched off on stop or on a
 * result and back on at start or on cancel.
 */
package com.galletec.ccliulanqiusss.fragment.scan

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.util.Size
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.common.Barcode
import com.lxj.xpopup.XPopup
import com.galletec.ccliulanqiusss.R
import com.galletec.ccliulanqiusss.databinding.FragmentScanningBinding
import com.galletec.ccliulanqiusss.fragment.WebBaseFragment
import com.pelbenor.uibase.utils.IntentStarter
import com.pelbenor.uibase.utils.YbToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

class HomeScanFragment : WebBaseFragment<FragmentScanningBinding>() {
    companion object {
        fun start(any: Any) {
            IntentStarter.create(any).startFragment(
                HomeScanFragment::class.java,
            )
        }
    }

    // 类型 0 默认 1 查一查
    var showType = 0

    /**
     * This is lateinit and is only assigned in onFragmentCreated, so startCamera must not run
     * before that.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    private var camera: Camera? = null

    /**
     * A new analyser is created on each bind; until then it is null and every analyser?. call does
     * nothing.
     */
    private var analyser: QRCodeAnalyser? = null

    private lateinit var overlay: ScanOverlay

    /**
     * This is true from onStop until the next onStart, and the analyser callback drops any result
     * that arrives while it is set.
     */
    var alStop = false

    private var torchOn = false

    private var authPopup: CamerAuthPop?=null

    // One thread analyses frames in order, off the main thread; it is shut down with the fragment.
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the fragment reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val cameraOk = permissions[Manifest.permission.CAMERA] == true
        if (cameraOk) {
            startCamera()
        } else {
            requireActivity().finish()
            denyCameraAccess(1)
        }
        // The explanation popup is dismissed whether permission was granted or denied.
        authPopup?.dismiss()
    }

    override fun onFragmentCreated() {
        overlay = mViewBinding.overlay
        cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        mViewBinding.btnBack.setOnClickListener { onBackClicked(it) }
        mViewBinding.btnFlash.setOnClickListener { onFlashClicked(it) }
        // overlay must already be assigned here, because startCamera clears it and later reads its
        // size.
        if (hasCameraPermission()) startCamera() else showCamerAuth()
        mViewBinding.btnCancel.setOnClickListener { onCancelClicked(it) }

        // The showType value must be set before the fragment is created. With "H,16:9" the height
        // follows the width, so a frame 1600 px wide becomes 900 px tall.
        if (showType == 1) {
            mViewBinding.scanFrame.setImageResource(R.drawable.code_frame_new)
            val layoutParams = mViewBinding.scanFrame.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.dimensionRatio = "H,16:9"
            mViewBinding.scanFrame.layoutParams = layoutParams

        }
        overlay.setOnRectScreenshot {
            mViewBinding.show.visibility=View.VISIBLE
            mViewBinding.show.setImageBitmap(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // This resumes scanning only after a real stop, so the first onStart leaves the analyser's
        // flag alone.
        if (alStop) analyser?.scaning = true
        alStop = false
    }

    override fun onStop() {
        super.onStop()
        alStop = true
        analyser?.scaning = false
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
    }

    private fun onBackClicked(view: View) {
        requireActivity().finish()
    }

    private fun onFlashClicked(view: View) {
        toggleTorch()
    }

    /**
     * The system permission request and the explanation popup appear together. The popup cannot be
     * closed by touch, back press or drag, so only the permission callback dismisses it.
     */
    fun showCamerAuth() {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.CAMERA
            )
        )
        val view = XPopup.Builder(requireContext())
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .enableDrag(false)
            .offsetY(-100)
            .isRequestFocus(false)
            .asCustom(CamerAuthPop(requireContext(), 0))
            .show()
        // show() returns the popup built by asCustom, so the cast gives back this CamerAuthPop.
        authPopup = view as CamerAuthPop
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    private fun bindCamera(cameraProvider: ProcessCameraProvider, width: Int, height: Int) {
        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(mViewBinding.previewView.surfaceProvider)
        }

        val cameraSelector =
            CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()

        // KEEP_ONLY_LATEST drops older frames while the analyser is busy, so results are based on
        // the newest frame.
        val imageAnalysis =
            ImageAnalysis.Builder().setTargetResolution(Size(width, height))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()


        analyser = QRCodeAnalyser(showType, overlay, block = { barcode, height, width, bitmap ->
            if (!alStop) {
                gotoNext(barcode, bitmap!!)
            }
        })

        imageAnalysis.setAnalyzer(
            analysisExecutor,
            analyser!!
        )

        // Binding to this fragment opens and closes the camera with its lifecycle, and the
        // returned Camera is what toggleTorch controls.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview)

    }

    private fun openAppSettings(activity: Activity) {
        activity.finish()
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The "package" URI points the details screen at this app.
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        activity.startActivity(intent)
    }

    private fun hasCameraPermission(): Boolean {
        val cameraPermission = arrayOf(Manifest.permission.CAMERA)
        val code = ContextCompat.checkSelfPermission(
            requireActivity().baseContext,
            cameraPermission[0]
        )
        return code == PackageManager.PERMISSION_GRANTED
    }

    private fun denyCameraAccess(type: Int) {
        YbToast.show("没有相册权限，请前去设置页面同意访问")
        // Taken now: the permission callback has already finished the activity, and once it is
        // destroyed the fragment has none.
        val activity = requireActivity()
        // The settings page opens 1.5 seconds later on the main thread, giving the toast time to
        // show.
        CoroutineScope(Dispatchers.Main).launch {
            delay(1500)
            openAppSettings(activity)
            activity.finish()
        }
    }

    fun startCamera() {
        overlay.clearRects()
        // The listener runs on the main thread once the provider future completes, or right away
        // if it already has.
        cameraProviderFuture.addListener({
            onCameraProviderReady()
        }, ContextCompat.getMainExecutor(requireContext()))

    }

    private fun onCameraProviderReady() {
        // By the time this runs the future has completed, so get() returns without blocking.
        bindCamera(cameraProviderFuture.get(), overlay.width, overlay.height)
    }

    private fun toggleTorch() {
        // With no bound camera the tap is ignored, and torchOn stays in step with what was last
        // sent to the torch.
        camera?.let {
            torchOn = !torchOn
            updateTorchButton()
            it.cameraControl.enableTorch(torchOn)
        }
    }

    private fun updateTorchButton() {
        val icon = if (torchOn) R.drawable.ic_flash_on else R.drawable.ic_flash_off
        mViewBinding.btnFlash.setImageResource(icon)
    }

    private fun onCancelClicked(view: View) {
        // Cancel clears the drawn rectangles and lets the analyser report results again.
        analyser?.scaning = true
        overlay.clearRects()
    }

    fun gotoNext(barcode: Barcode, bitmap: Bitmap) {
        // Scanning stops first so that no further result is handled while the activity finishes.
        analyser?.scaning = false
        // A null rawValue becomes the string "null" here.
        val result = barcode.rawValue.toString()
        val intent = Intent().apply {
            putExtra(
                "scanKey",
                result
            )
        }
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }
}
