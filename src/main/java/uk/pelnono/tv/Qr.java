package uk.pelnono.tv;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** QR code generation. */
final class Qr {

    private Qr() {
    }

    /** A QR matrix for the text, or null if it cannot be encoded. */
    static BitMatrix matrix(String text) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Level M recovers roughly 15% of damaged modules.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        // The two-module quiet zone is part of the matrix width, so it is scaled along with the
        // code.
        hints.put(EncodeHintType.MARGIN, 2);
        // UTF-8 lets non-Latin text encode.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // Zero lets the matrix take the smallest size that fits the text.
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (WriterException e) {
            // This happens, for example, when the text exceeds the largest QR capacity.
            return null;
        }
    }

    /** The matrix rendered as a bitmap, or null if the text cannot be encoded. */
    static Bitmap bitmap(String text, int size) {
        BitMatrix matrix = matrix(text);
        if (matrix == null) return null;
        // Largest whole number of pixels per module, so the modules stay square when scaled.
        int scale = Math.max(1, size / matrix.getWidth());
        int side = matrix.getWidth() * scale;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Integer division maps each pixel back to its module.
                pixels[y * side + x] = matrix.get(x / scale, y / scale) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, side, 0, 0, side, side);
        return bitmap;
    }
}
