/*
 * Turns text into a square QR code bitmap. ZXing encodes the text into a bit matrix of the
 * requested size, then each set cell is copied as a black pixel and each clear cell as a white
 * one.
 */
package tv.briratec.app.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object WiWiQrCodeGenerator {
    fun generate(
        content: String,
        sizePx: Int = 480,
    ): Bitmap {
        // Any encoding error from ZXing is thrown to the caller. The matrix is sizePx by sizePx,
        // for example 480 by 480 by default.
        val bitMatrix = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
        )
        // RGB_565 has no alpha channel, which is enough for pure black and white.
        return Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565).also { bitmap ->
            for (x in 0 until sizePx) {
                for (y in 0 until sizePx) {
                    bitmap.setPixel(
                        x,
                        y,
                        if (bitMatrix[x, y]) Color.BLACK else Color.WHITE,
                    )
                }
            }
        }
    }
}
