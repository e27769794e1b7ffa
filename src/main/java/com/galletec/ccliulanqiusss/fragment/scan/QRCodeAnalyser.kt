/*
 * Turns CameraX frames into ML Kit barcode results for the scan page. analyze rotates each frame
 * upright before detection, so box coordinates match the bitmap passed on. The frame is closed
 * only when detection completes, so the analyzer gets no new frame while detection runs.
 */
package com.galletec.ccliulanqiusss.fragment.scan

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Hands each frame, as an upright Bitmap, to ML Kit while scaning is true. Found codes get their
 * boxes drawn on the overlay, and block gets the first code with the frame's height, width and
 * bitmap.
 */
class QRCodeAnalyser(
    val showType: Int,
    private val overlay: ScanOverlay,
    private val block: (Barcode, Int, Int, Bitmap?) -> Unit
) : ImageAnalysis.Analyzer {
    /**
     * Volatile because the analysis thread reads the flag while other threads change it.
     */
    @Volatile
    var scaning = true

    private val scanner = BarcodeScanning.getClient()

    override fun analyze(image: ImageProxy) {
        // While paused, each frame is closed at once so delivery continues.
        if (!scaning) {
            image.close()
            return
        }
        val frame = image.toBitmap()
        val matrix = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
        val bitmap = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
        scanner.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { onBarcodes(it, bitmap) }
            .addOnCompleteListener { image.close() }
    }

    fun onBarcodes(barcodes: List<Barcode>, bitmap: Bitmap) {
        // Checked again because scaning may have turned false while detection was running.
        if (barcodes.isEmpty() || !scaning) return
        overlay.setRects(barcodes.mapNotNull { it.boundingBox }, bitmap)
        block(barcodes[0], bitmap.height, bitmap.width, bitmap)
    }
}
