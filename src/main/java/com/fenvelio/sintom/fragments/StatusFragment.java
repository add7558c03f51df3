/*
 * Builds the status screen from the status_fragment layout and wires its buttons to actions on the
 * hosting MainActivity: going back, opening BadgeActivity, two sync variants, logout and an info
 * dialog. Every handler captures the MainActivity found when the view is inflated, so the layout
 * is only interactive when the fragment already has an activity at that point. The info button
 * gathers package data, display density, Config settings, notification-enabled round types from
 * the repository and the NFC state into a single alert dialog.
 */
package com.fenvelio.sintom.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.BadgeActivity;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.datasources.RoundTypeDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Helper;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class StatusFragment extends SintomFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.status_fragment, container, false);
        this.bindClickHandlers(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this fragment's type code with the base class before any view exists;
        // WorkTimeFragment does the same with 22.
        setType(8);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Assign handlers to all of the clickable UI elements on this fragment
     *
     * @param view The view containing all the UI elements
     */
    private void bindClickHandlers(View view) {
        // The cast assumes the host is MainActivity and throws ClassCastException otherwise; a
        // null activity leaves every button without a handler.
        MainActivity mainActivity = (MainActivity) this.getActivity();
        if (mainActivity == null) {
            return;
        }
        // Routing through the back-pressed dispatcher makes this button act exactly like the
        // system back key, including any registered callbacks.
        view.findViewById(R.id.btn_status_home).setOnClickListener(v -> this.requireActivity().getOnBackPressedDispatcher().onBackPressed());
        view.findViewById(R.id.btn_status_badge).setOnClickListener(v -> startActivity(new Intent(mainActivity, BadgeActivity.class)));
        view.findViewById(R.id.btn_status_sync_now).setOnClickListener(v -> {
            // Both sync buttons check the network first and differ only in the flags passed to
            // activateSync: this one passes (false, false, false), the other (true, true, false).
            if (mainActivity.HasNetwork()) {
                mainActivity.activateSync(false, false, false);
            } else {
                new AlertDialog.Builder(this.getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(this.getResources().getString(R.string.app_name))
                .setMessage(R.string.status_fragment_dlg_no_connection)
                .show();
            }
        });
        view.findViewById(R.id.btn_status_sync_all).setOnClickListener(v -> {
            if (mainActivity.HasNetwork()) {
                mainActivity.activateSync(true, true, false);
            } else {
                new AlertDialog.Builder(this.getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(this.getResources().getString(R.string.app_name))
                        .setMessage(R.string.status_fragment_dlg_no_connection)
                        .show();
            }
        });
        view.findViewById(R.id.btn_status_logout).setOnClickListener(v -> mainActivity.terminateApplication());
        view.findViewById(R.id.btn_status_version).setOnClickListener(v -> {
            // These defaults show in the dialog when getPackageInfo throws NameNotFoundException.
            String versionName = "1.0";
            String lLastUpdateDate = "";
            String densityDPI;
            // The density lookup sits inside the same try, so a failed package lookup also leaves
            // density empty even though the display metrics do not depend on it.
            try {
                PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
                versionName = packageInfo.versionName;
                java.text.DateFormat df = DateFormat.getDateFormat(this.getActivity());
                // lastUpdateTime is in milliseconds since the epoch and is shown in the device's
                // locale date format.
                Date date = new Date(packageInfo.lastUpdateTime); // Epoch time
                lLastUpdateDate = df.format(date);

                DisplayMetrics metrics = new DisplayMetrics();
                // getMetrics fills the empty DisplayMetrics in place; densityDpi is an integer
                // such as 480, turned into text for the dialog.
                this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                densityDPI = Integer.toString(metrics.densityDpi);
            } catch  (PackageManager.NameNotFoundException e) {
                densityDPI = "";
            }
            Config conf = Config.getInstance(mainActivity.getApplicationContext());
            int onlyUnderWifi = conf.getUserDownloadImagesWifiOnly();
            int trackAndTrace = conf.getTrackTraceEnabled();
            String trackAndTraceText = "Ja";
            // Only the value 1 counts as enabled; 0, -1 or any other value prints "Nee". The
            // wifi-only setting below follows the same rule.
            if (trackAndTrace != 1) {
                trackAndTraceText = "Nee";
            }
            String imagesWifiOnlyText = "Ja";
            if (onlyUnderWifi != 1) {
                imagesWifiOnlyText = "Nee";
            }
            String mPhoneNumber = conf.getPhoneNumber();
            // Only an empty string is replaced by "onbekend"; Objects.equals does not throw when
            // the stored number is null.
            if (Objects.equals(mPhoneNumber, "")) {
                mPhoneNumber = "onbekend";
            }
            String lSynchronized;
            // The stored timestamp is parsed with pattern yyyyMMddHHmmss and reprinted time-first
            // as HH:mm:ss dd-MM-yyyy; when strToDate returns null the dialog shows "Nooit".
            Date nd = Helper.strToDate("yyyyMMddHHmmss", conf.getLastSynchronized());
            lSynchronized = (nd != null) ? Helper.dateToString("HH:mm:ss dd-MM-yyyy", nd) : "Nooit";
            Repository r = mainActivity.getRepository();
            RoundTypeDatasource roundTypeDatasource = new RoundTypeDatasource(r.getDatabase());
            List<RoundType> list = roundTypeDatasource.getActiveRoundTypesWithNotification();
            // A null or empty list keeps "Uitgeschakeld"; otherwise entries are joined with ", "
            // after the prefix, each code zero-padded to two digits, so code 3 named Bus becomes
            // "03 Bus".
            String roundTypesNotification = "Uitgeschakeld";
            if (list != null) {
                if (!list.isEmpty()) {
                    roundTypesNotification = "Ingeschakeld voor ";
                }
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) roundTypesNotification += ", ";
                    roundTypesNotification += String.format("%02d", list.get(i).getCode()) + " " + list.get(i).getName();
                }
            }
            String deviceHasNFC = "Geen NFC";
            if (mainActivity.deviceHasNFC()) { deviceHasNFC = "NFC aanwezig"; }
            // The message is built line by line in a fixed order, one "label: value" per line,
            // ending with the NFC state.
            new AlertDialog.Builder(this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(this.getResources().getString(R.string.app_name) + " Info")
                .setMessage("Versie: " + versionName + "\n" +
                "Datum: " + lLastUpdateDate + "\n" +
                "Density: " + densityDPI + "\n" +
                "Afbeeldingen alleen via WIFI: " + imagesWifiOnlyText + "\n" +
                "Tel: " + mPhoneNumber + "\n" +
                "Sync: " + lSynchronized + "\n" +
                "ccTM: " + roundTypesNotification + "\n" +
                "Track & Trace ingeschakeld: " + trackAndTraceText + "\n" +
                "NFC: " + deviceHasNFC).show();
        });
    }
}
