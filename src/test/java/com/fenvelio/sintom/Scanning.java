package com.fenvelio.sintom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelio.sintom.activities.CaptureBarcodeActivity;
import com.fenvelio.sintom.activities.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** The guard's steps that the scanning jobs share: the way to the dashboard, a round start, a barcode and an NFC tag. */
public final class Scanning {
    private Scanning() {
    }

    /** NFC hardware present and switched on; before the app starts, as on a phone that has it. */
    public static void nfcOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }


    /** Round start button, then the round type at this place in the list. */
    public static void startRound(Session session, int typeIndex) {
        MainActivity main = session.main.get();
        main.findViewById(R.id.btn_ronde_start).performClick();
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 10);
        chooseRoundType(session, typeIndex);
    }

    /** On the round choice: "choose type" (unless its list is open already), the type at this place, OK, and yes. */
    public static void chooseRoundType(Session session, int typeIndex) {
        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        if (open == null || !open.isShowing()) {
            session.main.get().findViewById(R.id.btn_choose_type).performClick();
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(typeIndex);
        session.answer(DialogInterface.BUTTON_POSITIVE);
        session.answer(DialogInterface.BUTTON_POSITIVE);
        session.waitFor(() -> session.repository().getCurrentRoundId() > -1);
        session.settle();
    }



    /** The picture of a Code 128 barcode, as a label on an object shows it. */
    public static File barcodePicture(String text) {
        try {
            BitMatrix matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 480, 160);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
                }
            }
            File file = File.createTempFile("barcode", ".png");
            file.deleteOnExit();
            ImageIO.write(image, "png", file);
            return file;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The dashboard's scan button with the camera pointed at this barcode: the scanner opens over
     * the app, its surface is created, and while its camera is open (before its decoding is
     * handed back) whileOpen may act on it; its result goes back to the app, which comes to the front again.
     */
    public static void scanBarcode(Session session, String text, Consumer<ActivityController<CaptureBarcodeActivity>> whileOpen) {
        session.settle();
        System.setProperty("sintom.camera.image", barcodePicture(text).getAbsolutePath());
        MainActivity main = session.main.get();
        main.findViewById(R.id.btn_scan).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        session.main.pause().stop();
        ActivityController<CaptureBarcodeActivity> capture = Robolectric.buildActivity(CaptureBarcodeActivity.class, intent).setup();
        SurfaceHolder holder = ((SurfaceView) capture.get().findViewById(R.id.capture_preview_view)).getHolder();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) capture.get().findViewById(R.id.capture_preview_view)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        whileOpen.accept(capture);
        session.waitFor(() -> capture.get().isFinishing());
        capture.pause().stop().destroy();
        shadowOf(main).receiveResult(intent, shadowOf(capture.get()).getResultCode(), shadowOf(capture.get()).getResultIntent());
        session.main.restart().resume();
        session.settle();
    }

    /** An NFC tag with this id (hex) held to the phone: the system hands it to the app that asked for tags in front. */
    public static void tapTag(Session session, String hex) {
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        if (shadowOf(NfcAdapter.getDefaultAdapter(session.app)).getEnabledActivity() != session.main.get()) {
            throw new AssertionError("the app in front did not ask for tags");
        }
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
        session.settle();
        session.main.newIntent(intent);
        session.settle();
    }

    /** The texts of the app's toasts shown so far. */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
