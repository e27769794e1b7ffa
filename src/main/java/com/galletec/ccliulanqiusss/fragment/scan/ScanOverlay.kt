/*
 * Keeps the boxes of the latest frame in frame pixels and scales them to the view when drawing, so
 * they fit a preview of any size. setRects may run off the main thread; it posts its work, so
 * rects, the frame size and the crop callback are touched only on the main thread.
 */
package com.galletec.ccliulanqiusss.fragment.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/** Draws the found codes' boxes, scaled from the frame to this view. */
class ScanOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val rects = mutableListOf<Rect>()
    /**
     * Starts at 1 so onDraw never divides by zero before the first frame.
     */
    private var frameWidth = 1
    private var frameHeight = 1
    private var onRectScreenshot: ((Bitmap) -> Unit)? = null
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.GREEN
        strokeWidth = 6f
    }

    fun setOnRectScreenshot(listener: (Bitmap) -> Unit) {
        onRectScreenshot = listener
    }

    fun clearRects() {
        rects.clear()
        invalidate()
    }

    /** Takes the boxes of one frame; the listener gets the frame cropped to the first box, on the main thread. */
    fun setRects(boxes: List<Rect>, frame: Bitmap) {
        post {
            rects.clear()
            rects.addAll(boxes)
            frameWidth = frame.width
            frameHeight = frame.height
            invalidate()
            val crop = Rect(boxes.firstOrNull() ?: return@post)
            // intersect clips the crop to the frame and returns false for a box wholly outside it,
            // which gives no screenshot. Example: box (90,90,120,120) on a 100×100 frame becomes
            // (90,90,100,100).
            if (crop.intersect(0, 0, frame.width, frame.height)) {
                onRectScreenshot?.invoke(Bitmap.createBitmap(frame, crop.left, crop.top, crop.width(), crop.height()))
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val sx = width / frameWidth.toFloat()
        val sy = height / frameHeight.toFloat()
        rects.forEach { canvas.drawRect(it.left * sx, it.top * sy, it.right * sx, it.bottom * sy, paint) }
    }
}
