package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

/**
 * Main Activity screen for Round dashboard actions.
 *
 * Args:
 *  has_round (long): selected round; values above -2 are taken over and a non-negative value counts as an active round
 */
public class RondeDashboardFragment extends SintomFragment {

    private static final String TAG = "RondeDashboardFragment";
    /**
     * This is filled in onAttach and is null until then, or if the host is not an Activity.
     */
    private Repository mRepository = null;
    /**
     * -1 means no round is selected; a non-negative value counts as a selected round when choosing
     * the button states.
     */
    private long mSelectedRoundType = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ronde_dashboard_fragment, container, false);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("has_round")) {
                long roundTypeId = savedInstanceState.getLong("has_round");
                // Only a value of -2 or below is ignored. For example, -5 keeps the default -1,
                // while 3 selects round type 3 and -1 also ends at -1.
                if (roundTypeId > -2) {
                    mSelectedRoundType = roundTypeId;
                }
            }
        } else {
            // Arguments are read only on a fresh creation; when saved state exists, it alone
            // decides the selected round.
            Bundle arguments = this.getArguments();
            if (arguments.containsKey("has_round")) {
                long roundTypeId = arguments.getLong("has_round");
                if (roundTypeId > -2) {
                    mSelectedRoundType = roundTypeId;
                }
            }
        }

        // Both steps need the host activity. mRepository is set in onAttach, which runs before
        // this.
        updateButtonStates(view);
        bindClickHandlers(view);

        return view;
    }

    private void updateButtonStates(View view) {
        // Let the activity update its own round buttons for the selected round
        ((MainActivity)requireActivity()).updateRoundButtons(mSelectedRoundType);

        // With no repository there is no state to check, so all six actions stay disabled.
        if (mRepository == null) {
            Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_ronde_start)), R.drawable.ronde_start);
            Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_ronde_end)), R.drawable.ronde_stop);
            Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_ronde_begin_location)), R.drawable.location_start);
            Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_ronde_end_location)), R.drawable.location_stop);

            Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_active_round)), R.drawable.ronde);
            Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_restart_round)), R.drawable.ronde_restart);
        } else {
            // Location buttons will be hidden with the same control setting
            Setting setting = this.mRepository.getSetting("SETTING_LOCATION_START_STOP_VISIBLE");
            // A missing setting, or any value but "0", leaves both location buttons visible.
            // INVISIBLE keeps their layout space, and nothing in this class makes them visible
            // again.
            if (setting != null ? setting.getValue().equals("0") : false) {
                view.findViewById(R.id.btn_ronde_begin_location).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.btn_ronde_end_location).setVisibility(View.INVISIBLE);
            }

            // Both must be unset to land here: no current round (id at or below -1) and no
            // selected round. For example, a current id of -1 with a selected round of 4 still
            // takes the enabled branch.
            if (this.mRepository.getCurrentRoundId() <= -1 && mSelectedRoundType < 0) {
                // No active round, so disable everything but start round
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), true, ((Button)view.findViewById(R.id.btn_ronde_start)), R.drawable.ronde_start);
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_ronde_end)), R.drawable.ronde_stop);
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_ronde_begin_location)), R.drawable.location_start);
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_ronde_end_location)), R.drawable.location_stop);
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_active_round)), R.drawable.ronde);
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), false, ((Button)view.findViewById(R.id.btn_restart_round)), R.drawable.ronde_restart);
            } else {
                // An active round exists, enable everything, but also take into account user shift user settings.
                boolean shiftCanEndRounds = true;
                Config config = Config.getInstance(requireActivity().getApplicationContext());
                // The shift setting is consulted only when user shifts are enabled and a shift is
                // running; otherwise end round stays enabled.
                if (config.getUserShiftEnabled() > 0 && this.mRepository.getCurrentShiftGuid() != null) {
                    // Check if current user has 'no_end_round' setting so we can set this one accordingly.
                    Setting shiftSetting = this.mRepository.getSetting("SETTING_SHIFT_NO_END_ROUND");
                    if (shiftSetting != null) {
                        // Only a value of "1" blocks ending rounds; any other value allows it.
                        shiftCanEndRounds = shiftSetting.getValue().equals("1") ? false : true;
                    }
                }

                // When user shift is enabled and a shift is active, apply the no_end_round property.
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), true, ((Button)view.findViewById(R.id.btn_ronde_start)), R.drawable.ronde_start);
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), shiftCanEndRounds, ((Button)view.findViewById(R.id.btn_ronde_end)), R.drawable.ronde_stop);

                // These defaults apply when there is no current location (id at or below -1) or no
                // last round detail: start location is on and stop location is off.
                boolean enableStartLocationButton = true;
                boolean enableStopLocationButton = false;

                if (this.mRepository.getCurrentLocationId() > -1) {
                    RoundDetail roundDetail = this.mRepository.getLastRoundDetail();
                    if (roundDetail != null) {
                        // After barcode 93000003 / 000003 stopping the location is not offered; starting one depends on the object
                        if ((roundDetail.getBarcode().equals("93000003") || roundDetail.getBarcode().equals("000003"))) {
                            // With no object on that detail, both location buttons end up
                            // disabled.
                            if (roundDetail.getObjectId() == -1l) {
                                enableStartLocationButton = false;
                            } else {
                                enableStartLocationButton = true;
                                enableStopLocationButton = false;
                            }
                        } else {
                            // Not in critical command, so allow to stop location
                            enableStopLocationButton = true;
                        }
                    }
                }
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), enableStartLocationButton, ((Button)view.findViewById(R.id.btn_ronde_begin_location)), R.drawable.location_start);
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), enableStopLocationButton, ((Button)view.findViewById(R.id.btn_ronde_end_location)), R.drawable.location_stop);

                // Here an internal round id of 0 counts as none, unlike the current round id
                // above, where 0 still counts as an active round.
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), this.mRepository.getCurrentInternalRoundId() > 0, ((Button)view.findViewById(R.id.btn_active_round)), R.drawable.ronde);
                Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), this.mRepository.getCurrentInternalRoundId() > 0 ? true : false, ((Button)view.findViewById(R.id.btn_restart_round)), R.drawable.ronde_restart);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setType(9);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "Attach");

        // The repository is taken only from an Activity host; otherwise it stays null and every
        // button is shown disabled.
        if (context instanceof Activity){
            this.mRepository = ((MainActivity) context).getRepository();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("has_round", mSelectedRoundType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Enable/disable the round action buttons when (un)starting or stopping location and/or round.
     */
    public void setRondeActive(boolean rondeActive) {

        // Can only perform updates when we can access the context. Fragments might not fully attached
        // before doing an update (race condition).
        if (!isAdded()) {
            return;
        }

        // Start round is enabled here whatever rondeActive is; only the other buttons follow it.
        Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), true, (Button) requireActivity().findViewById(R.id.btn_ronde_start), R.drawable.ronde_start);

        // End round may be blocked by the user's shift setting
        boolean shiftCanEndRounds = rondeActive;
        // This starts from rondeActive, so the shift setting can only turn end round off, never
        // on.
        Config config = Config.getInstance(requireActivity().getApplicationContext());
        if (config.getUserShiftEnabled() > 0 && this.mRepository.getCurrentShiftGuid() != null) {
            // Check if current user has 'no_end_round' setting so we can set this one accordingly.
            Setting setting = this.mRepository.getSetting("SETTING_SHIFT_NO_END_ROUND");
            if (setting != null ? setting.getValue().equals("1") : false) {
                shiftCanEndRounds = false;
            }
        }

        Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), shiftCanEndRounds, (Button) requireActivity().findViewById(R.id.btn_ronde_end), R.drawable.ronde_stop);

        // Same rules as in updateButtonStates, but only while a round is active.
        boolean enableStartLocationButton = rondeActive;
        boolean enableStopLocationButton = false;

        // When rondeActive is false this block is skipped, leaving both location buttons disabled.
        if (rondeActive && this.mRepository.getCurrentLocationId() > -1) {
            RoundDetail roundDetail = this.mRepository.getLastRoundDetail();
            if (roundDetail != null) {
                // After barcode 93000003 / 000003 stopping the location is not offered; starting one depends on the object
                if ((roundDetail.getBarcode().equals("93000003") || roundDetail.getBarcode().equals("000003"))) {
                    if (roundDetail.getObjectId() == -1l) {
                        enableStartLocationButton = false;
                    } else {
                        enableStartLocationButton = rondeActive;
                        enableStopLocationButton = false;
                    }
                } else {
                    // Not in critical command, so allow to stop location
                    enableStopLocationButton = true;
                }
            }
        }
        Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), enableStartLocationButton, (Button) requireActivity().findViewById(R.id.btn_ronde_begin_location), R.drawable.location_start);
        Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), enableStopLocationButton, (Button) requireActivity().findViewById(R.id.btn_ronde_end_location), R.drawable.location_stop);

        Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), rondeActive && this.mRepository.getCurrentInternalRoundId() > 0, (Button) requireActivity().findViewById(R.id.btn_active_round), R.drawable.ronde);
        Helper.setImageButtonEnabled(requireActivity().getApplicationContext(), (rondeActive && this.mRepository.getCurrentInternalRoundId() > 0 ? true : false), (Button) requireActivity().findViewById(R.id.btn_restart_round), R.drawable.ronde_restart);

        ((MainActivity)this.getActivity()).updateRoundButtons(rondeActive);
    }

    private void bindClickHandlers(View view) {
        // Without a host activity no click handlers are bound, so the buttons do nothing.
        MainActivity activity = (MainActivity) this.getActivity();
        if (activity == null) {
            // Avoid any reference to remaining view items if activity was destroyed.
            return;
        }

        view.findViewById(R.id.btn_active_round).setOnClickListener((v) -> {
            // Current round overview
            activity.getMessageBus().post(new FragmentChangeEvent(12, this.mRepository.getCurrentRoundId(), true));
        });

        view.findViewById(R.id.btn_restart_round).setOnClickListener((v) -> {
            // Restart round
            activity.btnRoundRestartClick();
        });

        view.findViewById(R.id.btn_ronde_start).setOnClickListener((v) -> {
            // Start a new round
            activity.btnRoundStartClick();
        });

        view.findViewById(R.id.btn_ronde_end).setOnClickListener((v) -> {
            // Stop an active round. Or optionally process the incident report first.
            if (!this.mRepository.DoEndRoundIncidentReport()) {
                // The null second callback means choosing No closes the dialog with no further
                // action.
                DialogHandler.Confirm(activity, getString(R.string.rounddashboard_fragment_dlg_stop_round_title), getString(R.string.rounddashboard_fragment_dlg_stop_round_msg), getString(R.string.btnNo), getString(R.string.btnYes),
                         () -> {
                            // User confirmed, so stop the round.
                            this.mRepository.performRondeStop();
                            setRondeActive(false);
                            activity.Toast(getString(R.string.rounddashboard_fragment_toast_stop_round), Toast.LENGTH_SHORT);
                        },
                        null
                );
            }
        });

        view.findViewById(R.id.btn_ronde_begin_location).setOnClickListener((v) -> {
            // Ask to start a new location
            DialogHandler.Confirm(activity, getString(R.string.rounddashboard_fragment_dlg_location_start_title), getString(R.string.rounddashboard_fragment_dlg_location_start_msg), getString(R.string.btnNo), getString(R.string.btnYes),
                    () -> {
                        // User confirmed, so start the location.
                        this.mRepository.performLocationStart();
                        setRondeActive(true);
                        activity.Toast(getString(R.string.rounddashboard_fragment_toast_location_start), Toast.LENGTH_SHORT);
                    },
                    null
            );
        });

        view.findViewById(R.id.btn_ronde_end_location).setOnClickListener((v) -> {
            // Ask to stop current location.
            DialogHandler.Confirm(activity, getString(R.string.rounddashboard_fragment_dlg_location_stop_title), getString(R.string.rounddashboard_fragment_dlg_location_stop_msg), getString(R.string.btnNo), getString(R.string.btnYes),
                    () -> {
                        // User confirmed, so stop the location.
                        this.mRepository.performLocationStop();
                        setRondeActive(true);
                        activity.Toast(getString(R.string.rounddashboard_fragment_toast_location_stop), Toast.LENGTH_SHORT);
                    },
                    null
            );
        });
    }
}
