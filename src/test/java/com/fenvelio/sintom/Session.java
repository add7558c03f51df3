package com.fenvelio.sintom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fenvelio.sintom.activities.LockActivity;
import com.fenvelio.sintom.activities.LoginActivity;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.classes.PhoneNumberDialog;
import com.fenvelio.sintom.classes.PinDialog;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.fragments.ChooseShiftFragment;
import com.fenvelio.sintom.fragments.DashboardFragment;
import com.fenvelio.sintom.service.SintomService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import server.ReplacementServer;
import server.Store;

/**
 * Runs the app as a user does: starts the server replacement, the phone, the launcher activity,
 * and logs in through the login screen. Services the app starts are run by the host, as the
 * system would.
 */
public class Session {
    public static final String CODE = "DEMO01";
    public static final String GUARD = "bewaker1";
    public static final String GUARD_PASSWORD = "Welkom123!";
    public static final String PHONE_NUMBER = "0612345678";
    private static final int[] DIGITS = {R.id.btnDigit0, R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit3, R.id.btnDigit4,
            R.id.btnDigit5, R.id.btnDigit6, R.id.btnDigit7, R.id.btnDigit8, R.id.btnDigit9};

    public final Store server;
    public final Application app;
    public ActivityController<MainActivity> main;
    public LoginActivity login;
    private ActivityController<LoginActivity> loginController;
    public ServiceController<SintomService> service;
    private final Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    public Session() {
        if (Boolean.getBoolean("sintom.log")) {
            ShadowLog.stream = System.out;
            com.fenvelio.sintom.tools.Log.setReleaseModeConsoleLogLevel(android.util.Log.VERBOSE);
        }
        server = ReplacementServer.start().store();
        server.reset();
        app = Phone.setUp();
        // Robolectric installs none of the manifest's content providers, so androidx.startup does not
        // initialise WorkManager: it is set up with androidx.work's test driver, which runs work when a test says so
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the app again from its launcher, as the user does after a logout. */
    public Session relaunch() {
        login = null;
        service = null;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return this;
    }

    /** The login screen that the launcher sent the user to. */
    public LoginActivity loginScreen() {
        if (login == null) {
            Intent intent = shadowOf(main.get()).getNextStartedActivity();
            // the login screen covers the launcher, which the system pauses and stops
            main.pause().stop();
            loginController = Robolectric.buildActivity(LoginActivity.class, intent).setup();
            login = loginController.get();
        }
        return login;
    }

    /** Types the credentials, presses login and waits for the screen to answer. */
    public void typeAndLogin(String code, String user, String password) {
        LoginActivity screen = loginScreen();
        ((EditText) screen.findViewById(R.id.login_edtCode)).setText(code);
        ((EditText) screen.findViewById(R.id.login_edtUser)).setText(user);
        ((EditText) screen.findViewById(R.id.login_edtPass)).setText(password);
        screen.findViewById(R.id.login_btnLogin).performClick();
        runServices();
        waitFor(() -> screen.isFinishing() || screen.findViewById(R.id.login_btnLogin).isEnabled());
    }

    /** Logs the guard in and hands the result back to the launcher, which resumes, then waits for the first sync. */
    public Session loggedIn() {
        return loggedIn(GUARD, GUARD_PASSWORD);
    }

    public Session loggedIn(String user, String password) {
        typeAndLogin(CODE, user, password);
        backFromLogin();
        enterPhoneNumber(PHONE_NUMBER);
        waitFor(() -> !Config.getInstance(app).getLastSynchronized().isEmpty() && !repository().isSynchronizing());
        return this;
    }

    /** The login screen closes: the launcher gets its result and comes back to the front. */
    public void backFromLogin() {
        loginController.pause();
        shadowOf(main.get()).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        main.restart().resume();
        loginController.stop().destroy();
    }

    /** Answers the phone-number dialog that a new installation shows, key by key. */
    public void enterPhoneNumber(String number) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PhoneNumberDialog && ShadowDialog.getLatestDialog().isShowing());
        PhoneNumberDialog dialog = (PhoneNumberDialog) ShadowDialog.getLatestDialog();
        typeDigits(dialog, number);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    /** Types digits on the keypad of a dialog (phone number, PIN), key by key. */
    public static void typeDigits(Dialog dialog, String digits) {
        for (char digit : digits.toCharArray()) {
            dialog.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    /** Unlocks the lock screen with a PIN typed on its keypad dialog. */
    public void unlock(LockActivity lock, String pin) {
        lock.findViewById(R.id.lock_btnUnlock).performClick();
        PinDialog dialog = (PinDialog) ShadowDialog.getLatestDialog();
        typeDigits(dialog, pin);
        dialog.findViewById(R.id.btnOk).performClick();
        waitFor(() -> true);
    }

    /** Presses an item of the action bar (android.R.id.home for the home button). */
    public void menu(int itemId) {
        shadowOf(main.get()).clickMenuItem(itemId);
        settle();
    }

    /** After the login: a guard offered a shift chooses to work without one, and comes to the dashboard. */
    public void toDashboard() {
        if (main.get().getCurrentFragmentType() instanceof ChooseShiftFragment) {
            main.get().findViewById(R.id.btn_no_shift).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        waitFor(() -> main.get().getCurrentFragmentType() instanceof DashboardFragment);
    }

    /** Opens the right drawer with its action bar button and picks the item with this id (scrolled into view). */
    public void drawer(long itemId) {
        DrawerLayout drawers = main.get().findViewById(R.id.mainactivity);
        // pressed again when the app closed the drawer on its own (it does so when it rebuilds the items)
        waitFor(() -> drawers.isDrawerVisible(Gravity.END) || shadowOf(main.get()).clickMenuItem(R.id.action_toggle_drawer) && false);
        waitFor(() -> drawers.isDrawerOpen(Gravity.END) || !drawers.isDrawerVisible(Gravity.END)
                && shadowOf(main.get()).clickMenuItem(R.id.action_toggle_drawer) && false);
        ListView list = main.get().findViewById(R.id.right_drawer);
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemIdAtPosition(position) == itemId) {
                int item = position;
                list.setSelection(item);
                waitFor(() -> list.getChildAt(item - list.getFirstVisiblePosition()) != null);
                list.performItemClick(list.getChildAt(item - list.getFirstVisiblePosition()), item, itemId);
                waitFor(() -> !drawers.isDrawerVisible(Gravity.END));
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + itemId);
    }

    /** Waits for the app to start this screen and shows it, as the system does. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while (started[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                started[0] = intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName()) ? intent : null;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(screen, started[0]).setup();
    }

    /** Waits for the alert that shows this message. */
    public AlertDialog alert(int message) {
        String text = app.getString(message);
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    shown[0] = (AlertDialog) dialog;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /**
     * Lets the app finish what the user's action started, the sync it asked for included (the app
     * drops a sync request while one runs, so a user who acts sooner would leave scans queued).
     */
    public void settle() {
        waitFor(() -> true);
        waitFor(() -> !repository().isSynchronizing());
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the alert on screen. */
    public void answer(int button) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /** The guard's shift and round 901, open on the server since an hour ago (from an earlier session). */
    public UUID openShiftAndRoundOnServer() throws JSONException {
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
        UUID shift = UUID.randomUUID();
        server.put("shifts", new JSONObject().put("guid", shift).put("id", 900).put("user_id", 101)
                .put("active_in_portal", 0).put("shift_report", "").put("start_time", start).put("end_time", ""));
        server.put("rounds", new JSONObject().put("round_id", 901).put("round_type", 2).put("user_id", 101)
                .put("shift_guid", shift).put("start_time", start).put("end_time", "").put("details", new JSONArray()));
        return shift;
    }

    public Repository repository() {
        return Repository.getInstance(app);
    }

    /** Creates each service the app has asked the system for, and lets the app bind to it. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null && SintomService.class.getName().equals(intent.getComponent().getClassName())) {
                service = Robolectric.buildService(SintomService.class, intent).create().startCommand(0, 1);
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, SintomService.class), service.get().onBind(intent));
            }
        }
    }

    /** Waits as Phone.waitFor does, running services and refreshing the screen, whose frames drive animations. */
    public void waitFor(java.util.function.BooleanSupplier condition) {
        Phone.waitFor(() -> {
            runServices();
            View screen = main.get().getWindow().getDecorView();
            if (screen.getWidth() > 0) {
                screen.draw(frame);
            }
            return condition.getAsBoolean();
        });
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
