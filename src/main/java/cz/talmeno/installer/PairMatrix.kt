/*
 * Encodes the pair's url string as a 360 by 360 QR code matrix; getString throws if url is absent.
 */
package cz.talmeno.installer

import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

import org.json.JSONObject

internal fun pairMatrix(pair: JSONObject): BitMatrix = QRCodeWriter().encode(
    pair.getString("url"), BarcodeFormat.QR_CODE, 360, 360
)
