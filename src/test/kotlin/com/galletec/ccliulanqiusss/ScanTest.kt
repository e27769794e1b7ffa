/*
 * Tests the scan page in FragmentHostActivity against a fake back camera. It covers the permission
 * popup, denial leading to the app's settings, a found code flowing back to the main web view, and
 * the flash, cancel and back controls. The constructor prepares ML Kit and the camera before
 * CameraX starts. The helpers answer the permission request and wait, by reflection, for the
 * fragment's camera field to be set.
 */
package com.galletec.ccliulanqiusss

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata.*
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import com.galletec.ccliulanqiusss.fragment.scan.*
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.lxj.xpopup.XPopup
import com.pelbenor.uibase.utils.FragmentHostActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * Each test gets a fresh main activity whose scan icon starts the page.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private lateinit var scanIntent: Intent

    init {
        // Robolectric installs no content providers: do what ML Kit's init provider does on Android.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        // A fake back camera. CameraX, once started in this process, keeps the cameras that it found then.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val map = StreamConfigurationMapBuilder.newBuilder()
        // Every format in 0x21..0x23 advertises the same four sizes.
        for (format in 0x21..0x23) for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240))) {
            map.addOutputSize(format, size)
        }
        shadowOf(characteristics).apply {
            set(LENS_FACING, LENS_FACING_BACK)
            set(SCALER_STREAM_CONFIGURATION_MAP, map.build())
            set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(SENSOR_ORIENTATION, 90)
            set(REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(FLASH_INFO_AVAILABLE, true)
        }
        shadowOf(main.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val cameraX = ProcessCameraProvider.getInstance(main)
        // Allows up to 100 rounds of 200 ms of looper time for the provider future.
        repeat(100) { if (!cameraX.isDone) pump(1, 200) }
    }

    /** Taps the scan icon, starts the page that it asks for and answers the camera request, which shows with its popup. */
    private fun openScanPage(granted: Boolean): ActivityController<FragmentHostActivity> {
        main.findViewById<View>(R.id.homescan).performClick()
        scanIntent = shadowOf(main).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(FragmentHostActivity::class.java, scanIntent)
        val host = controller.setup().get()
        // Before any answer, the popup explains why the camera is needed.
        assertEquals("拍照识别二维码、条码、文本需要相机权限，请授予相机权限", host.findViewById<TextView>(R.id.textshow).text)
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Granting in the shadow application also makes later permission checks pass, not only
        // this callback.
        if (granted) shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // The popup must be gone whatever the answer was.
        assertNull(host.findViewById<TextView>(R.id.textshow))
        return controller
    }

    /** Opens the scan page, grants the camera and waits until CameraX has bound it. */
    private fun scanWithCamera(): Pair<FragmentHostActivity, HomeScanFragment> {
        val host = openScanPage(true).get()
        val fragment = host.supportFragmentManager.fragments[0] as HomeScanFragment
        // Binding finishes asynchronously, so this polls the private camera field up to 100 times
        // and moves the clock 200 ms each time.
        repeat(100) {
            if (field<Camera?>(fragment, "camera") == null) pump(1, 200)
        }
        assertNotNull(field<Camera?>(fragment, "camera"))
        return host to fragment
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun deniedPermissionShowsToastThenOpensSettings() {
        val controller = openScanPage(false)
        // Denial shows a toast and finishes the page.
        assertEquals("没有相册权限，请前去设置页面同意访问", ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // The clock is moved 1.5 s after destruction, before the settings intent is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val settings = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent names this app's package in its data.
        assertEquals("package:com.galletec.ccliulanqiusss", settings.dataString)
    }

    @Test
    fun foundCodeIsReturnedAndOpened() {
        val (host, fragment) = scanWithCamera()
        // A dynamic proxy implements BarcodeSource and answers the raw value, the box, the format
        // and the value type; every other method returns null.
        val source = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
            when (method.name) {
                "getRawValue" -> "https://scan.test/"
                "getBoundingBox" -> Rect(10, 10, 30, 40)
                "getFormat", "getValueType" -> 0
                else -> null
            }
        } as BarcodeSource
        // Calls onBarcodes directly, without detection, with a 100×100 frame that contains the
        // box.
        field<QRCodeAnalyser>(fragment, "analyser").onBarcodes(listOf(Barcode(source)), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        // Runs the work that setRects posted and what follows from it.
        shadowOf(Looper.getMainLooper()).idle()
        // The overlay keeps boxes in frame pixels, unscaled.
        assertEquals(listOf(Rect(10, 10, 30, 40)), host.findViewById<ScanOverlay>(R.id.overlay).rects)
        // The result image becomes visible once a code is found.
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.show).visibility)
        assertTrue(host.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(host).resultCode)
        // Hands the scan result back to the main activity, which opens the raw value.
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(host).resultIntent)
        assertEquals("https://scan.test/", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun flashCancelAndBackControls() {
        val (host, fragment) = scanWithCamera()
        val flash = host.findViewById<ImageView>(R.id.btnFlash)
        flash.performClick()
        // Each tap swaps the flash icon between on and off.
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.drawable).createdFromResId)
        flash.performClick()
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.drawable).createdFromResId)

        val analyser = field<QRCodeAnalyser>(fragment, "analyser")
        val overlay = host.findViewById<ScanOverlay>(R.id.overlay)
        // Pauses scanning and leaves a box drawn, so Cancel can be seen to restore both.
        analyser.scaning = false
        overlay.setRects(listOf(Rect(0, 0, 5, 5)), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        shadowOf(Looper.getMainLooper()).idle()
        host.findViewById<View>(R.id.btnCancel).performClick()
        // Cancel resumes scanning and clears the boxes.
        assertTrue(analyser.scaning)
        assertTrue(overlay.rects.isEmpty())

        host.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(host.isFinishing)
    }

    @Test
    fun albumPopupText() {
        // Shows the popup directly on the main activity, without the scan page.
        XPopup.Builder(main).asCustom(CamerAuthPop(main, 1)).show()
        assertEquals("保存二维码图片到相册需要相册权限，请授予相册权限", main.findViewById<TextView>(R.id.textshow).text)
    }
}
