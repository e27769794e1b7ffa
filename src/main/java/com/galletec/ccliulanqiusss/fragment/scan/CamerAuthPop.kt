/*
 * Shows a full-width centred popup whose message is picked by type: 0 sets the camera-permission
 * text and 1 sets the album-permission text. Any other value leaves the layout's own text.
 */
package com.galletec.ccliulanqiusss.fragment.scan

import android.content.Context
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.galletec.ccliulanqiusss.R

class CamerAuthPop(context: Context, var type: Int) : CenterPopupView(context) {
    override fun getMaxWidth(): Int {
        return -1
    }

    override fun getMaxHeight(): Int {
        return -1
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_camertip
    }

    override fun getPopupWidth(): Int {
        return -1
    }

    /**
     * The text is set after super.onCreate(), because the pop_camertip layout's views must already
     * be present for findViewById to find textshow.
     */
    override fun onCreate() {
        super.onCreate()
        // 相机
        if (type == 0) {
            findViewById<TextView>(R.id.textshow).text = "拍照识别二维码、条码、文本需要相机权限，请授予相机权限"
        }
        // 相册
        if (type == 1) {
            findViewById<TextView>(R.id.textshow).text = "保存二维码图片到相册需要相册权限，请授予相册权限"
        }

    }

}
