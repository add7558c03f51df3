/*
 * Shows one image, whose file path arrives in the "image" extra, in a TouchImageView.
 * readEncodedBitmap first decodes the file as a plain image and, only when that gives null,
 * decrypts it with a key derived from device build properties and decodes the result. Back and the
 * home button both just finish.
 */
package com.fenvelio.sintom.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.lib.controls.TouchImageView;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.lib.utils.Crypto;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.FileInputStream;

import javax.crypto.SecretKey;

public class ImageViewActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

        setTitle(R.string.image_view_title);

        TouchImageView touchImageView = this.findViewById(R.id.preview_image);
        Bundle bundle = getIntent().getExtras();
        String photoPath = bundle.getString("image");
        Bitmap previewBitmap = readEncodedBitmap(photoPath);
        touchImageView.setImageBitmap(previewBitmap);

    }

    @Override
    protected void onResume() {
        super.onResume();
        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), false);
    }

    @Override
    protected void onPause() {
        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), true);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so each selection is reported as handled even though only
        // home acts.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    private Bitmap readEncodedBitmap(String path) {

        // decodeFile gives null for a missing or undecodable file, and that null is what sends the
        // path on to the decryption step.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            return bitmap;
        }

        try {

            // the file is not a plain image, decrypt it with the device bound key
            String key = Build.MODEL + "|" + Build.MANUFACTURER + "|" + Build.PRODUCT + "|SINTOM";

            // The key is derived from the device model, manufacturer and product plus a fixed
            // suffix, so it depends on those device values; a null key ends with a null bitmap.
            SecretKey iKey = Crypto.generateKey(key);
            if (iKey == null) {
                return (bitmap);
            }

            File fileName = new File(path);
            FileInputStream fisId = new FileInputStream(fileName);
            // The buffer is sized from the file length cast to int and filled by a single read
            // call.
            int size = (int) fileName.length();
            byte[] encodedData = new byte[size];
            fisId.read(encodedData);
            fisId.close();

            byte[] decodedData = Crypto.decryptByteArray(iKey, encodedData);
            bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);

        } catch (Exception e) {
            // Any exception from reading, decrypting or decoding is logged and null is returned,
            // which leaves the image view without an image.
            Log.e("ImageViewClass", e.getMessage(), e);
        }

        return (bitmap);

    }

}
