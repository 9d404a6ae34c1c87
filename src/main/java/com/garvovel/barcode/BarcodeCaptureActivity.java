package com.garvovel.barcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.garvovel.ControlActivity.ControlActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads a QR code: asks the camera app for a photo and decodes the code in it. The result is
 * CommonStatusCodes.SUCCESS with the Barcode in the extra "Barcode", ERROR when the photo holds
 * no QR code, CANCELED when no photo is taken.
 */
public class BarcodeCaptureActivity extends ControlActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(CommonStatusCodes.CANCELED);
        if (savedInstanceState == null)
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
    }

    /** The camera app hands back its thumbnail in the extra "data". */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            Bitmap photo = data.getParcelableExtra("data");
            int width = photo.getWidth(), height = photo.getHeight();
            int[] pixels = new int[width * height];
            photo.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels)))).getText();
                setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", new Barcode(text)));
            } catch (ReaderException E) {
                setResult(CommonStatusCodes.ERROR);
            }
        }
        finish();
    }
}
