/*
 * Builds one row view for each IncidentReportListAnswer in a list screen, picks an editor from the
 * answer's field type, and returns a GONE blank layout for rows that must not show. Rows are
 * inflated fresh on every getView call, so each editor's listeners write user input straight back
 * into the answer objects held in mListItems. Options on choice, checkbox, text and location rows
 * can change other rows' visibility, required flag or answers, and those changes reach the screen
 * through notifyDataSetChanged rebuilding rows from the list. Per-answer view props such as
 * hideField, answers, subAnswers, answerSet and defaultSelection keep decisions and built choice
 * lists across rebuilds. Answers from the current round report and shift report are parsed from
 * stored JSON and cached in maps keyed by custom id, and rows use them for defaults and visibility
 * rules.
 */
package com.fenvelio.sintom.dao.adapters;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.IncidentReportFieldType;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.IncidentReportListItem;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.datasources.LocationDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over the caller's answer list. The constructors store the list reference itself, so
 * every edit made by the row listeners is seen by whoever holds the same list, including callers
 * of getItems.
 */
public class IncidentReportListItemAdapter extends BaseAdapter {

    public static final String TAG = "ListItemAdapter";

    private final Context mContext;
    /**
     * Shared, mutable list of answers. Listeners change answers, answer ids, visibility, required
     * flags and view props of entries here, and option rules find their target entries by custom
     * id in this list.
     */
    private final List<IncidentReportListAnswer> mListItems;
    private final int mRowResourceId;
    /**
     * Id of the object the report belongs to; its location feeds the locationname text answer,
     * use_report_location_coding in choices and use_report_location_as_default in location fields.
     * The three-argument constructor sets it to 0, and initSelectLocation skips the lookup unless
     * it is above 0.
     */
    private final long mObjectId;
    /**
     * Returned as the answer of an automatic text field whose options give type roundtype; empty
     * when built through the three-argument constructor.
     */
    private final String mRoundtype;
    /**
     * Static, so every adapter instance shares one counter. Constructors and notifyDataSetChanged
     * reset it to 0, and getView adds one each time position 0 is built, so it counts rendering
     * passes since the last data change; it only appears in log output.
     */
    private static int refreshcount;
    /**
     * Loaded from the database the first time getView sees a non-null answer, using that answer's
     * list id, and kept for the adapter's lifetime.
     */
    private IncidentReportList mCurrentList = null;
    /**
     * Dirty flag for the whole report; set through setChanged, which can turn it on but never back
     * off.
     */
    private boolean mChanged = false;
    /**
     * Captured once at construction. Automatic date, time, week and weekday answers take this
     * moment, not the time of each rebuild, and the date and time pickers open at it.
     */
    Calendar myCalendar;

    /**
     * List id of the round report cache; 0 means the round report hasn't been read successfully
     * yet. hasCurrentRoundDrWithId sets it to the list_id of the first entry in
     * round_report_answers.
     */
    private int currentRoundDRListId = 0;
    /**
     * Raw round report entries keyed only by custom_id, filled by the lookup methods below. An
     * entry from another list with the same custom_id replaces the earlier one.
     */
    private HashMap<Integer, JSONObject> currentRoundDRAnswers = null;
    /**
     * Same role as currentRoundDRListId, for the current shift's report answers.
     */
    private int currentShiftDRListId = 0;
    /**
     * Shift report entries keyed by custom_id, filled by hasCurrentShiftDrWithId and the shift
     * lookup methods.
     */
    private HashMap<Integer, JSONObject> currentShiftDRAnswers = null;

    /**
     * Full constructor; the dirty flag starts false and both report caches start empty, so the
     * first visibility or default lookup reads the stored report JSON.
     */
    public IncidentReportListItemAdapter(Context context, int rowResourceId, long objectId, String roundtype, List<IncidentReportListAnswer> items) {
        mContext = context;
        mListItems = items;
        mRowResourceId = rowResourceId;
        myCalendar = Calendar.getInstance();
        this.mObjectId = objectId;
        this.mRoundtype = roundtype;

        refreshcount = 0;

        currentRoundDRAnswers = new HashMap<Integer, JSONObject>();
        currentShiftDRAnswers = new HashMap<Integer, JSONObject>();
    }

    /**
     * Same as the full constructor but lets the caller start with the dirty flag already set, for
     * example when answers were edited before this adapter was made.
     */
    public IncidentReportListItemAdapter(Context context, int rowResourceId, long objectId, String roundtype, List<IncidentReportListAnswer> items, boolean changed) {
        mContext = context;
        mListItems = items;
        mRowResourceId = rowResourceId;
        myCalendar = Calendar.getInstance();
        this.mObjectId = objectId;
        this.mRoundtype = roundtype;
        this.mChanged = changed;
        refreshcount = 0;

        currentRoundDRAnswers = new HashMap<Integer, JSONObject>();
        currentShiftDRAnswers = new HashMap<Integer, JSONObject>();
    }

    /**
     * Constructor without object or round type. mObjectId becomes 0 and the round type empty, so
     * location based defaults find nothing and an automatic roundtype answer is the empty string.
     */
    public IncidentReportListItemAdapter(Context context, int rowResourceId, List<IncidentReportListAnswer> items) {
        mContext = context;
        mListItems = items;
        mRowResourceId = rowResourceId;
        myCalendar = Calendar.getInstance();
        this.mObjectId = 0;
        this.mRoundtype = "";

        refreshcount = 0;

        currentRoundDRAnswers = new HashMap<Integer, JSONObject>();
        currentShiftDRAnswers = new HashMap<Integer, JSONObject>();
    }

    /**
     * Resets the pass counter before asking the list to rebuild, so the log count restarts after
     * each change made by the listeners.
     */
    @Override
    public void notifyDataSetChanged() {
        Log.d(TAG, "Data has changed");
        refreshcount = 0;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public IncidentReportListAnswer getItem(int position) {
        return mListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the answer's list item id, not the position, so ids stay stable when items are
        // hidden or shown.
        return mListItems.get(position).getListItemId();
    }

    @Override
    public boolean isEnabled(int position) {
        // Hidden answers report themselves as disabled, so the list view doesn't treat their blank
        // rows as clickable.
        return getItem(position).getIsVisible();
    }

    /**
     * Latching setter: a true argument turns the flag on, but a false argument never clears it.
     * The integer minus button, for example, calls setChanged(false) when it stays at its minimum,
     * which leaves an earlier true in place.
     */
    public void setChanged(boolean changed) {
        if(!mChanged)
            mChanged = changed;
    }

    public boolean getChanged() {
        return mChanged;
    }

    /**
     * Returns the live list, not a copy; changes the caller makes show up in the next getView
     * pass.
     */
    public List<IncidentReportListAnswer> getItems() {
        return mListItems;
    }

    /**
     * Runs isValidated on every answer without stopping at the first failure, so each answer is
     * checked even after one fails. Returns false when any check fails and true for an empty list;
     * when the list is present it then triggers a rebuild so getView can color questions red from
     * getIsValid. A null list returns true without a rebuild.
     */
    public boolean IsValid() {
        boolean isValid = true;
        List<IncidentReportListAnswer> items = getItems();
        if (items != null) {
            for (int i = 0; i < getCount(); i++) {
                if (!getItem(i).isValidated(Repository.getInstance(mContext)))
                    isValid = false;
            }
            notifyDataSetChanged();
        }
        return isValid;
    }

    /**
     * Builds a new row on every call and ignores convertView, so no listener or widget state
     * survives between passes; anything that must persist lives on the answer itself, in its
     * answer, answer id or view props.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The cast requires the adapter's context to be a MainActivity. Whatever view holds focus
        // there is cleared before the row is rebuilt.
        View vw = ((MainActivity) mContext).getCurrentFocus();
        if (vw != null) {
            vw.clearFocus();
        }

        // Position 0 marks the start of a rendering pass; e.g. after three rebuilds without a data
        // change the log shows refreshcount 3.
        if (position == 0)
            refreshcount++;
        Log.d(TAG, "getView refreshcount: " + refreshcount + " position: "+position);

        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching to the parent, as list adapters must; the parent is still
        // passed so the row's layout params are resolved.
        View view = layoutInflater.inflate(mRowResourceId, parent, false);

        final ImageView img_item_required = view.findViewById(R.id.img_item_required);
        final TextView lbl_report_question = view.findViewById(R.id.lbl_report_question);
        final TextView lbl_constraints = view.findViewById(R.id.lbl_constraints);
        final View vw_integer = view.findViewById(R.id.vw_integer);
        final EditText edt_answer_integer = view.findViewById(R.id.edt_answer_integer);
        final ImageButton btn_integer_min = view.findViewById(R.id.btn_integer_min);
        final ImageButton btn_integer_plus = view.findViewById(R.id.btn_integer_plus);
        final TextView lbl_integer_current_value = view.findViewById(R.id.lbl_integer_current_value);
        final EditText edt_answer_text = view.findViewById(R.id.edt_answer_text);
        final Spinner spn_answer_choice = view.findViewById(R.id.spn_answer_choice);
        final Spinner spn_answer_choice_second = view.findViewById(R.id.spn_answer_choice_second);
        final EditText edt_answer_date = view.findViewById(R.id.edt_answer_date);
        final EditText edt_answer_time = view.findViewById(R.id.edt_answer_time);
        final View vw_select_image = view.findViewById(R.id.vw_select_image);
        final ImageButton btn_incident_take_picture = view.findViewById(R.id.btn_incident_take_picture);
        final ImageButton btn_incident_select_picture = view.findViewById(R.id.btn_incident_select_picture);
        final AutoCompleteTextView edt_answer_autocomplete = view.findViewById(R.id.edt_answer_autocomplete);
        final CheckBox cbx_answer_checkbox = view.findViewById(R.id.cbx_answer_checkbox);
        final LinearLayout layout_incident_report_item = view.findViewById(R.id.layout_incident_report_item);

        // Every editor starts GONE; each field-type branch below makes visible only the widgets
        // its editor needs.
        lbl_constraints.setVisibility(View.GONE);
        vw_integer.setVisibility(View.GONE);
        btn_integer_min.setVisibility(View.GONE);
        btn_integer_plus.setVisibility(View.GONE);
        lbl_integer_current_value.setVisibility(View.GONE);
        edt_answer_text.setVisibility(View.GONE);
        spn_answer_choice.setVisibility(View.GONE);
        spn_answer_choice_second.setVisibility(View.GONE);
        edt_answer_date.setVisibility(View.GONE);
        edt_answer_time.setVisibility(View.GONE);
        vw_select_image.setVisibility(View.GONE);
        edt_answer_autocomplete.setVisibility(View.GONE);
        cbx_answer_checkbox.setVisibility(View.GONE);

        IncidentReportListAnswer item = mListItems.get(position);

        if (item != null) {
            if (mCurrentList == null)
                mCurrentList = Repository.getInstance(mContext).getDatabase().getIncidentReportList(item.getListId());

            // Hidden answers still occupy their position, so a GONE blank layout is returned
            // instead of the question row.
            if(!item.getIsVisible()) {
                final View vw_blank = layoutInflater.inflate(R.layout.blank_layout, parent, false);
                vw_blank.setVisibility(View.GONE);
                return vw_blank;
            }

            lbl_report_question.setText(item.getListItem().getQuestion());

            // The required marker stays only for answers that are required and filled in by the
            // user; automatic answers are produced by code and never show it.
            if (item.getListItem().getRequired() == 0 || item.getListItem().getAutomatic() == 1) {
                img_item_required.setVisibility(View.INVISIBLE);
            }

            // Invalid answers show their question in red; the other color is taken from the
            // application resources.
            if (!item.getIsValid())
                lbl_report_question.setTextColor(Color.RED);
            else
                lbl_report_question.setTextColor(mContext.getApplicationContext().getResources().getColor(android.R.color.primary_text_dark));

            // When the field type can't be found, the row falls through to the end and shows just
            // the question with every editor hidden.
            IncidentReportFieldType fieldType = Repository.getInstance(mContext).getIncidentReportFieldType(item.getListItem().getFieldTypeId());
            if (fieldType != null) {
                String type = fieldType.getType();

                // TEXT, CHOICE, DOUBLE_CHOICE, SELECT_LOCATION and CHECKBOX may return a blank
                // view in place of the row; INTEGER, DATE and TIME always return the row;
                // SHIFTTRANSFER always returns a blank view.
                switch (type) {
                    case "TEXT":
                        return initText(edt_answer_text, lbl_constraints, layout_incident_report_item, item, view, layoutInflater, parent);
                    case "CHOICE":
                        return initChoice(spn_answer_choice, item, view, layoutInflater, parent);
                    case "DOUBLE_CHOICE":
                        return initDoubleChoice(spn_answer_choice, spn_answer_choice_second, item, view, layoutInflater, parent);
                    case "INTEGER":
                        initInteger(vw_integer, edt_answer_integer, lbl_constraints, btn_integer_min, btn_integer_plus, lbl_integer_current_value, item);
                        return view;
                    case "DATE":
                        initDate(edt_answer_date, item);
                        return view;
                    case "TIME":
                        initTime(edt_answer_time, item);
                        return view;
                    case "PHOTO":
                        // Photo rows read the list again from the database and are shown only when
                        // its report flag is 1; otherwise they become a blank row.
                        IncidentReportList list = Repository.getInstance(mContext).getDatabase().getIncidentReportList(item.getListId());
                        if (list != null && list.getReport() == 1) {
                            initPhoto(vw_select_image, btn_incident_take_picture, btn_incident_select_picture, item, view);
                            return view;
                        }
                        //else hide item
                        final View vw_blank = layoutInflater.inflate(R.layout.blank_layout, parent, false);
                        vw_blank.setVisibility(View.GONE);
                        return vw_blank;
                    case "SELECT_LOCATION":
                        return initSelectLocation(edt_answer_autocomplete, item, view, layoutInflater, parent);
                    case "CHECKBOX":
                        return initCheckbox(cbx_answer_checkbox, item, view, layoutInflater, parent);
                    case "SHIFTTRANSFER":
                        final View vw_blank2 = layoutInflater.inflate(R.layout.blank_layout, parent, false);
                        vw_blank2.setVisibility(View.GONE);
                        return vw_blank2;
                    default:
                        // An unknown type writes the text "not supported" into the answer itself,
                        // so that text is what gets stored for the item.
                        item.setAnswer("not supported");
                        return view;
                }
            }
        }
        return view;
    }

    /**
     * Sets up the integer editor. Manual items read min and max (shown as a constraint label),
     * plusmin (plus and minus buttons with a default), showcurrentvalue, allowentervalue and
     * integer_use_sr_value_as_default from the item's options JSON; automatic items can only
     * derive the week number.
     */
    private void initInteger(final View vw_integer, final EditText edt_answer_integer, TextView lbl_constraints, ImageButton btn_integer_min, ImageButton btn_integer_plus, TextView lbl_integer_current_value, final IncidentReportListAnswer item) {

        final Context listItemContext = this.mContext;
        // Text is set before the text watcher further down is attached, so filling the field here
        // doesn't mark the report changed or set answerSet.
        edt_answer_integer.setText(item.getAnswer());

        vw_integer.setVisibility(View.VISIBLE);

        if (item.getListItem().getAutomatic() == 0) {

            try {
                if (!item.getListItem().getFieldTypeOptions().isEmpty()) {
                    // A JSONException anywhere in this block stops the remaining option handling,
                    // but the text watcher after the catch is still attached.
                    final JSONObject options = new JSONObject(item.getListItem().getFieldTypeOptions());
                    int min = 0;
                    int max = 0;
                    boolean use = false;
                    String constraints = "";
                    // Builds the constraint label from string resources; with min 1 and max 5 the
                    // two texts are joined with ", ", and either part alone is shown by itself.
                    if (options.has("min")) {
                        min = options.getInt("min");
                        constraints = listItemContext.getString(R.string.ir_integer_constraint_minimal, min);
                        use = true;
                    }
                    if (options.has("max")) {
                        max = options.getInt("max");
                        if (!constraints.isEmpty())
                            constraints += ", ";
                        constraints += listItemContext.getString(R.string.ir_integer_constraint_maximum, max);
                        use = true;
                    }

                    // The plusmin value is compared as text, case-insensitively; when it is true
                    // the field is disabled and only the buttons change the value, unless
                    // allowentervalue turns typing back on.
                    if (options.has("plusmin")) {
                        if (options.getString("plusmin").equalsIgnoreCase("true")) {
                            edt_answer_integer.setEnabled(false);

                            // With a default key, an empty answer gets the default, or "0" when
                            // the default is empty. When the options have no default key, the
                            // answer is set to "0" here on every build of the row.
                            if (options.has("default")) {
                                if (item.getAnswer().isEmpty()) {
                                    if(!options.getString("default").isEmpty()) {
                                        edt_answer_integer.setText(options.getString("default"));
                                        item.setAnswer(options.getString("default"));
                                    }
                                    else {
                                        edt_answer_integer.setText("0");
                                        item.setAnswer("0");
                                    }
                                }
                            }
                            else {
                                edt_answer_integer.setText("0");
                                item.setAnswer("0");
                            }

                            // The label shows the answer as of this build; button clicks change
                            // the field text but not this label until the row is rebuilt.
                            if (options.has("showcurrentvalue") && options.getString("showcurrentvalue").equalsIgnoreCase("true")) {
                                lbl_integer_current_value.setText(listItemContext.getString(R.string.lv_incident_report_item_lbl_integer_current_value, item.getAnswer()));
                                lbl_integer_current_value.setVisibility(View.VISIBLE);
                            }

                            if (options.has("allowentervalue") && options.getString("allowentervalue").equalsIgnoreCase("true")) {
                                edt_answer_integer.setEnabled(true);
                            }

                            btn_integer_min.setVisibility(View.VISIBLE);
                            btn_integer_plus.setVisibility(View.VISIBLE);

                            // Minus button: an empty answer counts as 0. With a min option the
                            // value drops by one unless that would go below min, e.g. answer 3 and
                            // min 3 stays 3; without min it just drops by one. Setting the field
                            // text also runs the text watcher below, which stores the text and
                            // sets answerSet.
                            btn_integer_min.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String s = item.getAnswer();
                                    int c = Integer.parseInt(s.isEmpty() ? "0" : s);
                                    int i = 0;

                                    if (options.has("min")) {
                                        try {
                                            int min = options.getInt("min");
                                            i = c - 1;
                                            if(i < min) {
                                                i = c;
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG, e.getMessage(), e);
                                            i = c;
                                        }
                                    } else
                                        i = c - 1;

                                    setChanged((i == c) ? false : true);
                                    item.setAnswer(Integer.toString(i));
                                    edt_answer_integer.setText(item.getAnswer());
                                }
                            });

                            // Plus button mirrors the minus button with max: answer 4 and max 5
                            // becomes 5, and a further click stays at 5; without max it always
                            // adds one.
                            btn_integer_plus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String s = item.getAnswer();
                                    int c = Integer.parseInt(s.isEmpty()? "0" : s);
                                    int i = 0;

                                    if (options.has("max")) {
                                        try {
                                            int max = options.getInt("max");
                                            i = c + 1;
                                            if(i > max) {
                                                i = c;
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG, e.getMessage(), e);
                                            i = c;
                                        }
                                    } else
                                        i = c + 1;

                                    setChanged((i == c) ? false : true);
                                    item.setAnswer(Integer.toString(i));
                                    edt_answer_integer.setText(item.getAnswer());
                                }
                            });
                        }
                        // Any plusmin key, whatever its value, clears the flag, so the min and max
                        // label is not shown for these items.
                        use = false;
                    }

                    // Takes a default from the current round report, but only while the user
                    // hasn't typed (no answerSet prop) and the answer is still empty. Because it
                    // runs after the plus/min block, an answer already filled with a default or
                    // "0" there keeps this default from applying.
                    if (options.has("integer_use_sr_value_as_default") && item.getViewProp("answerSet") == null) {
                        if (item.getAnswer().isEmpty()) {
                            JSONObject obj = options.getJSONObject("integer_use_sr_value_as_default");
                            int custom_list_id = obj.getInt("custom_list_id");
                            int custom_id = obj.getInt("custom_id");
                            IncidentReportList incLst = Repository.getInstance(mContext).getDatabase().getIncidentReportListByCustomId(custom_list_id);

                            if (incLst != null) {
                                // The referenced list is found by its custom list id and the
                                // answer by custom id; a null or empty round answer leaves the
                                // field as it was.
                                String answerDefault = getCurrentRoundReportAnswer((int) incLst.getRid(), custom_id);
                                if (answerDefault != null && !answerDefault.isEmpty()) {
                                    edt_answer_integer.setText(answerDefault);
                                    item.setAnswer(answerDefault);
                                }
                            }
                        }
                    }

                    if (use) {
                        lbl_constraints.setText(constraints);
                        lbl_constraints.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // Every edit marks the report changed and sets answerSet, which stops
            // integer_use_sr_value_as_default from overwriting the user's value on later rebuilds;
            // the final text becomes the answer.
            edt_answer_integer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    setChanged(true);
                    item.setViewProp("answerSet", true);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    item.setAnswer(editable.toString());
                    item.setViewProp("answerSet", true);
                }
            });

        } else {
            // Automatic integers can't be edited. Type week stores the week of year from
            // myCalendar; any other type only shows the stored answer, and without a type key the
            // text set at the top stays.
            edt_answer_integer.setEnabled(false);

            try {
                if (!item.getListItem().getFieldTypeOptions().isEmpty()) {
                    final JSONObject options = new JSONObject(item.getListItem().getFieldTypeOptions());
                    if (options.has("type")) {
                        final String type = options.getString("type");
                        if (type.equals("week")) {
                            item.setAnswer(Integer.toString(myCalendar.get(Calendar.WEEK_OF_YEAR)));
                        }
                        edt_answer_integer.setText(item.getAnswer());
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Sets up the text editor. Manual items read multiline, max_length, use_required_when_empty
     * and the DR visibility rules from options; automatic items compute their answer from the type
     * option. Returns the row, or a GONE blank view when a visibility rule hides the field.
     */
    private View initText(final EditText edt_answer_text, TextView lbl_constraints, final LinearLayout layout_ivestigation, final IncidentReportListAnswer item, View view, LayoutInflater layoutInflater, ViewGroup parent) {

        final Context listItemContext = this.mContext;
        // Filled before any watcher exists, so showing the stored answer doesn't count as a user
        // edit.
        edt_answer_text.setText(item.getAnswer());

        edt_answer_text.setVisibility(View.VISIBLE);

        if (item.getListItem().getAutomatic() == 0) {
            try {
                // Empty options give null; the watcher below is still attached, and
                // processTextOptions ignores a null options object.
                final JSONObject options = item.getListItem().getFieldTypeOptions().isEmpty() ? null : new JSONObject(item.getListItem().getFieldTypeOptions());
                if (options != null) {
                    String constraints = "";

                    // Layout param heights are in pixels, so a multiline field is 250 px high with
                    // at least three lines and text anchored at the top.
                    if (options.has("multiline") && options.getString("multiline").equalsIgnoreCase("true")) {
                        edt_answer_text.setSingleLine(false);
                        edt_answer_text.setMinLines(3);
                        edt_answer_text.setEms(10);
                        edt_answer_text.getLayoutParams().height = 250;
                        edt_answer_text.setGravity(Gravity.TOP);
                    }

                    // Shows the limit as a constraint and enforces it with a length filter;
                    // setFilters replaces any filters already on the field.
                    if (options.has("max_length")) {
                        int maxLength = options.getInt("max_length");
                        constraints = listItemContext.getString(R.string.ir_text_max_length_contraint, maxLength);

                        lbl_constraints.setText(constraints);
                        lbl_constraints.setVisibility(View.VISIBLE);

                        edt_answer_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    }

                    boolean hideField = false;
                    // The item's required-when-empty switch is rewritten from this row's own
                    // option on every build where options exist: 1 turns it on, anything else or a
                    // missing key turns it off.
                    if (options.has("use_required_when_empty")) {
                        if (options.getInt("use_required_when_empty") == 1) {
                            item.setUseRequiredWhenEmpty(true);
                        } else {
                            item.setUseRequiredWhenEmpty(false);
                        }
                    } else {
                        item.setUseRequiredWhenEmpty(false);
                    }

                    // The DR rules are evaluated once per answer and cached in the hideField prop,
                    // so later rebuilds reuse the decision. The empty rule runs first; the filled
                    // rule runs only when the empty rule didn't hide the field.
                    if (item.getViewProp("hideField") == null) {
                        if (options.has("set_invisible_on_dr_field_empty")) {
                            hideField = checkVisibleOnDRFieldEmpty(options);
                        }
                        // Filled rule: the field hides as soon as one listed custom id (or the
                        // single custom_id) has a non-empty answer in the current round report;
                        // shift reports are not consulted here.
                        if (!hideField && options.has("set_invisible_on_dr_field_filled")) {
                            JSONObject obj = options.getJSONObject("set_invisible_on_dr_field_filled");
                            int custom_list_id = obj.getInt("custom_list_id");
                            IncidentReportList incLst = Repository.getInstance(mContext).getDatabase().getIncidentReportListByCustomId(custom_list_id);
                            if (incLst != null) {
                                if (obj.has("custom_ids")) {
                                    JSONArray custom_ids = obj.getJSONArray("custom_ids");
                                    for (int i = 0; i < custom_ids.length(); i++) {
                                        String answerDefault = getCurrentRoundReportAnswer((int) incLst.getRid(), custom_ids.getInt(i));
                                        if (answerDefault != null && !answerDefault.isEmpty()) {
                                            hideField = true;
                                            break;
                                        }
                                    }
                                } else if (obj.has("custom_id")) {
                                    String answerDefault = getCurrentRoundReportAnswer((int) incLst.getRid(), obj.getInt("custom_id"));
                                    if (answerDefault != null && !answerDefault.isEmpty()) {
                                        hideField = true;
                                    }
                                }
                            }
                        }
                        item.setViewProp("hideField", hideField);
                    } else {
                        hideField = (boolean) item.getViewProp("hideField");
                    }

                    if (hideField) {
                        final View vw_blank = layoutInflater.inflate(R.layout.blank_layout, parent, false);
                        vw_blank.setVisibility(View.GONE);
                        view = vw_blank;
                    }
                }

                // The blank replacement is GONE, so the watcher is attached only when the real row
                // is returned.
                if (view.getVisibility() == View.VISIBLE) {
                    edt_answer_text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            setChanged(true);
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            item.setAnswer(editable.toString());
                            // An empty text makes the fields named in required_when_empty
                            // required, any other text makes them optional; this runs after every
                            // edit, not just when the text crosses empty.
                            processTextOptions(options, item, editable.toString().isEmpty() ? true : false);
                        }
                    });
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            // Automatic text fields are read-only. locationname uses the report object's location,
            // surveillantname the repository's display name, weekday the localized day of
            // myCalendar, roundtype the adapter's round type; an unrecognised type keeps the
            // stored answer, and the field text is refreshed only when a type key exists.
            edt_answer_text.setEnabled(false);
            try {
                if (!item.getListItem().getFieldTypeOptions().isEmpty()) {
                    final JSONObject options = new JSONObject(item.getListItem().getFieldTypeOptions());
                    if (options.has("type")) {
                        final String type = options.getString("type");
                        switch (type) {
                            case "locationname": {
                                // Without a matching object the answer becomes empty rather than
                                // keeping an older location name.
                                com.fenvelio.sintom.dao.Object obj = Repository.getInstance(mContext).getObject(mObjectId);
                                if (obj != null) {
                                    item.setAnswer(Repository.getInstance(mContext).getLocation(obj.getLocationId()).getLocationName());
                                } else {
                                    item.setAnswer("");
                                }
                                break;
                            }
                            case "surveillantname":
                                item.setAnswer(Repository.getInstance(mContext).getDisplayName());
                                break;
                            case "weekday":
                                // Calendar.DAY_OF_WEEK yields SUNDAY through SATURDAY, and each
                                // maps to its own string resource.
                                int day = myCalendar.get(Calendar.DAY_OF_WEEK);
                                switch (day) {
                                    case Calendar.MONDAY:
                                        item.setAnswer(mContext.getString(R.string.weekday_monday));
                                        break;
                                    case Calendar.TUESDAY:
                                        item.setAnswer(mContext.getString(R.string.weekday_tuesday));
                                        break;
                                    case Calendar.WEDNESDAY:
                                        item.setAnswer(mContext.getString(R.string.weekday_wednesday));
                                        break;
                                    case Calendar.THURSDAY:
                                        item.setAnswer(mContext.getString(R.string.weekday_thursday));
                                        break;
                                    case Calendar.FRIDAY:
                                        item.setAnswer(mContext.getString(R.string.weekday_friday));
                                        break;
                                    case Calendar.SATURDAY:
                                        item.setAnswer(mContext.getString(R.string.weekday_saturday));
                                        break;
                                    case Calendar.SUNDAY:
                                        item.setAnswer(mContext.getString(R.string.weekday_sunday));
                                        break;
                                }
                                break;
                            case "roundtype":
                                item.setAnswer(mRoundtype);
                                break;
                        }
                        edt_answer_text.setText(item.getAnswer());
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return view;
    }

    /**
     * Reads the set_invisible_on_dr_field_empty object. When its list exists and starts with a
     * round or a shift, the matching report decides; when both flags are 1 the shift check runs
     * last and its result is returned. When the list is missing or starts neither, the field hides
     * only if invisible_when_not_found is 1. A missing custom_list_id throws to the caller.
     */
    private boolean checkVisibleOnDRFieldEmpty(JSONObject options) throws JSONException {
        boolean hideField = false;
        JSONObject obj = options.getJSONObject("set_invisible_on_dr_field_empty");
        int custom_list_id = obj.getInt("custom_list_id");
        IncidentReportList incLst = Repository.getInstance(mContext).getDatabase().getIncidentReportListByCustomId(custom_list_id);
        if(incLst != null && (incLst.getStartRound() == 1 || incLst.getStartShift() == 1)) {
            if (incLst.getStartRound() == 1)
                hideField = checkVisibleOnDRRoundFieldEmpty(incLst, obj);
            if (incLst.getStartShift() == 1)
                hideField = checkVisibleOnDRShiftFieldEmpty(incLst, obj);
        }
        else {
            if(obj.has("invisible_when_not_found") && obj.getInt("invisible_when_not_found") == 1) {
                hideField = true;
            }
        }
        return hideField;
    }

    /**
     * Hides the field only when the current round report belongs to this list. Each listed custom
     * id is checked in turn: a null or empty answer hides it, and so does an answer id equal to
     * value_for_empty when that key exists, e.g. value_for_empty 0 and stored answer_id 0. With
     * neither custom_ids nor custom_id, invisible_when_not_found 1 hides it; when the round report
     * is for another list, the field stays visible.
     */
    private boolean checkVisibleOnDRRoundFieldEmpty(IncidentReportList incLst, JSONObject obj) throws JSONException {
        boolean hideField = false;
        if (incLst != null) {
            if (hasCurrentRoundDrWithId((int) incLst.getRid())) {
                int value_for_empty = 0;
                boolean use_value_for_empty = false;
                if(obj.has("value_for_empty")) {
                    value_for_empty = obj.getInt("value_for_empty");
                    use_value_for_empty = true;
                }
                if (obj.has("custom_ids")) {
                    JSONArray custom_ids = obj.getJSONArray("custom_ids");
                    for (int i = 0; i < custom_ids.length(); i++) {
                        int value = 0;
                        String answerDefault = getCurrentRoundReportAnswer((int) incLst.getRid(), custom_ids.getInt(i));
                        // The answer id is looked up only when value_for_empty is configured; the
                        // lookup yields -1 when no entry is found.
                        if(use_value_for_empty)
                            value = getCurrentRoundReportAnswerId((int) incLst.getRid(), custom_ids.getInt(i));

                        if (answerDefault == null || answerDefault.isEmpty()) {
                            hideField = true;
                            break;
                        }
                        else if(use_value_for_empty && value_for_empty == value) {
                            hideField = true;
                            break;
                        }
                    }
                }
                else if (obj.has("custom_id")) {
                    int value = 0;
                    String answerDefault = getCurrentRoundReportAnswer((int) incLst.getRid(), obj.getInt("custom_id"));
                    if(use_value_for_empty)
                        value = getCurrentRoundReportAnswerId((int) incLst.getRid(), obj.getInt("custom_id"));
                    if (answerDefault == null || answerDefault.isEmpty()) {
                        hideField = true;
                    }
                    else if(use_value_for_empty && value_for_empty == value) {
                        hideField = true;
                    }
                }
                else if(obj.has("invisible_when_not_found") && obj.getInt("invisible_when_not_found") == 1) {
                    hideField = true;
                }
            }
        }
        return hideField;
    }

    /**
     * Same decision as the round version, read from the current shift's report; because the shift
     * answer lookup treats an unchecked checkbox as having no answer, such a checkbox makes the
     * field hide.
     */
    private boolean checkVisibleOnDRShiftFieldEmpty(IncidentReportList incLst, JSONObject obj) throws JSONException {
        boolean hideField = false;
        if (incLst != null) {
            if (hasCurrentShiftDrWithId((int) incLst.getRid())) {
                int value_for_empty = 0;
                boolean use_value_for_empty = false;
                if(obj.has("value_for_empty")) {
                    value_for_empty = obj.getInt("value_for_empty");
                    use_value_for_empty = true;
                }
                if (obj.has("custom_ids")) {
                    JSONArray custom_ids = obj.getJSONArray("custom_ids");
                    for (int i = 0; i < custom_ids.length(); i++) {
                        int value = 0;
                        String answerDefault = getCurrentShiftReportAnswer((int) incLst.getRid(), custom_ids.getInt(i));
                        if(use_value_for_empty)
                            value = getCurrentShiftReportAnswerId((int) incLst.getRid(), custom_ids.getInt(i));

                        if (answerDefault == null || answerDefault.isEmpty()) {
                            hideField = true;
                            break;
                        }
                        else if(use_value_for_empty && value_for_empty == value) {
                            hideField = true;
                            break;
                        }
                    }
                }
                else if (obj.has("custom_id")) {
                    int value = 0;
                    String answerDefault = getCurrentShiftReportAnswer((int) incLst.getRid(), obj.getInt("custom_id"));
                    if(use_value_for_empty)
                        value = getCurrentShiftReportAnswerId((int) incLst.getRid(), obj.getInt("custom_id"));
                    if (answerDefault == null || answerDefault.isEmpty()) {
                        hideField = true;
                    }
                    else if(use_value_for_empty && value_for_empty == value) {
                        hideField = true;
                    }
                }
                else if(obj.has("invisible_when_not_found") && obj.getInt("invisible_when_not_found") == 1) {
                    hideField = true;
                }
            }
        }
        return hideField;
    }

    /**
     * Applies required_when_empty after a text or location change. It uses the list's own entry
     * with the same list item id (the passed answer when none matches, the last match when several
     * do), and only acts when that entry's required-when-empty switch is on. Each listed custom
     * id's first matching item becomes required when wasEmpty is true and optional otherwise; no
     * rebuild is triggered here.
     */
    private void processTextOptions(JSONObject options, IncidentReportListAnswer Answer, boolean wasEmpty) {
        if (options != null) {
            IncidentReportListAnswer item = Answer;
            for (int i = 0; i < mListItems.size(); i++) {
                if (mListItems.get(i).getListItemId() == Answer.getListItemId()) {
                    item = mListItems.get(i);
                }
            }

            try {
                if (options.has("required_when_empty") && item.getUseRequiredWhenEmpty()) {
                    JSONArray jsonArray = options.getJSONArray("required_when_empty");
                    for (int k = 0; k < jsonArray.length(); k++) {
                        int customId = jsonArray.getInt(k);
                        for (int l = 0; l < mListItems.size(); l++) {
                            if (mListItems.get(l).getCustomId() == customId) {
                                mListItems.get(l).getListItem().setRequired(wasEmpty ? 1 : 0);
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Sets up a single choice spinner from options: an optional answers wrapper whose entries are
     * either plain strings keyed by id or objects with answer, id, visibility rules and actions.
     * The built list starts with a make-choice prompt, is cached in the answers prop with any
     * defaultSelection, and the row is replaced by a blank view when a DR rule hides it.
     */
    private View initChoice(Spinner spinner, IncidentReportListAnswer item, View view, LayoutInflater layoutInflater, ViewGroup parent) {
        final IncidentReportListAnswer tmpItem = item;
        final Context listItemContext = this.mContext;

        try {
            if (!item.getListItem().getFieldTypeOptions().isEmpty()) {
                JSONObject options = new JSONObject(item.getListItem().getFieldTypeOptions());
                final JSONObject tmpOptions;
                Iterator<String> keys;
                List<String> list;
                String defaultSelection = "";

                boolean hideField = false;
                // Same DR empty and filled rules as text fields, computed once and cached in
                // hideField.
                if (item.getViewProp("hideField") == null) {
                    if (options.has("set_invisible_on_dr_field_empty")) {
                        hideField = checkVisibleOnDRFieldEmpty(options);
                    }
                    if (!hideField && options.has("set_invisible_on_dr_field_filled")) {
                        JSONObject obj = options.getJSONObject("set_invisible_on_dr_field_filled");
                        int custom_list_id = obj.getInt("custom_list_id");
                        IncidentReportList incLst = Repository.getInstance(mContext).getDatabase().getIncidentReportListByCustomId(custom_list_id);
                        if (incLst != null) {
                            if (obj.has("custom_ids")) {
                                JSONArray custom_ids = obj.getJSONArray("custom_ids");
                                for (int i = 0; i < custom_ids.length(); i++) {
                                    String answerDefault = getCurrentRoundReportAnswer((int) incLst.getRid(), custom_ids.getInt(i));
                                    if (answerDefault != null && !answerDefault.isEmpty()) {
                                        hideField = true;
                                        break;
                                    }
                                }
                            } else if (obj.has("custom_id")) {
                                String answerDefault = getCurrentRoundReportAnswer((int) incLst.getRid(), obj.getInt("custom_id"));
                                if (answerDefault != null && !answerDefault.isEmpty()) {
                                    hideField = true;
                                }
                            }
                        }
                    }
                    item.setViewProp("hideField", hideField);
                } else {
                    hideField = (boolean) item.getViewProp("hideField");
                }

                // Unlike text rows, the hide decision is also written to the answer's visibility,
                // so isEnabled and getView's early return see it; the row stays hidden until some
                // option sets it visible again.
                item.setIsVisible(!hideField);
                if (!hideField) {

                    long locationId = 0;
                    // The report object's location is used only while no answer exists yet; it
                    // filters choices by location code and picks a default, and with an answer
                    // already set locationId stays 0 and both are skipped.
                    if (options.has("use_report_location_coding")) {
                        if (item.getAnswer().isEmpty()) {
                            Log.d(TAG, "USE locationcoding for default selection");
                            com.fenvelio.sintom.dao.Object obj = Repository.getInstance(listItemContext).getObject(mObjectId);
                            if (obj != null) {
                                locationId = obj.getLocationId();
                            }
                        }
                    }

                    if (options.has("answers"))
                        options = options.getJSONObject("answers");
                    tmpOptions = options;

                    // The list is built once per answer; forceItemsToUpdate clears this prop so a
                    // dependent choice rebuilds its list and reapplies its visibility rules.
                    if (item.getViewProp("answers") == null) {
                        list = new ArrayList<>();
                        list.add(listItemContext.getString(R.string.ir_choice_makechoice));
                        // Keys sort numerically when both parse, e.g. "10", "2", "1" become 1, 2,
                        // 10; a pair where one key isn't a number falls back to string order and
                        // logs the parse error.
                        keys = Helper.sortedIterator(options.keys(), new Comparator<String>() {
                            public int compare(String o1, String o2) {
                                try {
                                    int k1 = Integer.parseInt(o1);
                                    int k2 = Integer.parseInt(o2);
                                    return k1 - k2;
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                    return o1.compareTo(o2);
                                }
                            }
                        });
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = "";
                            String idLocationCode = "";
                            boolean visible = true;
                            // Object entries must carry both answer and id, or getString throws
                            // and the catch ends setup; plain string entries have no id, so they
                            // never take part in location or default-answer matching.
                            if (options.optJSONObject(key) != null) {
                                value = options.getJSONObject(key).getString("answer");
                                idLocationCode = options.getJSONObject(key).getString("id");
                            } else {
                                value = options.getString(key);
                            }

                            // A location code rule only applies when a location is known and the
                            // code array isn't empty; then the choice shows only if the location
                            // has one of the listed coding types.
                            if (options.optJSONObject(key) != null && options.getJSONObject(key).has("choice_visible_on_report_locationcode")) {
                                JSONArray jsonArray = options.getJSONObject(key).getJSONArray("choice_visible_on_report_locationcode");
                                if (locationId > 0) {
                                    if (jsonArray.length() > 0) {
                                        visible = false;
                                        for (int k = 0; k < jsonArray.length(); k++) {
                                            if (Repository.getInstance(listItemContext).getDatabase().checkCodingTypeForLocation(locationId, jsonArray.getString(k))) {
                                                visible = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Rules refer to another answer in this same list: the choice shows
                            // when that answer's id is in answer_ids. Each comparison overwrites
                            // visible, so e.g. ids [3, 5] with a sibling answer id of 5 shows it,
                            // and 4 leaves it hidden. A match leaves every remaining rule
                            // unchecked; rules for other lists leave visible unchanged.
                            if (options.optJSONObject(key) != null && options.getJSONObject(key).has("choice_visible_on_sr_selection")) {
                                JSONArray jsonArray = options.getJSONObject(key).getJSONArray("choice_visible_on_sr_selection");
                                srSelection:
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    JSONObject choiceVisibleObject = jsonArray.getJSONObject(k);
                                    if (choiceVisibleObject != null) {
                                        int custom_list_id = choiceVisibleObject.optInt("custom_list_id", 0);
                                        int custom_id = choiceVisibleObject.optInt("custom_id", 0);
                                        JSONArray answerIds = choiceVisibleObject.optJSONArray("answer_ids");
                                        IncidentReportList incLst = Repository.getInstance(mContext).getDatabase().getIncidentReportListByCustomId(custom_list_id);
                                        if(incLst != null && incLst.getRid() == item.getListId()) {
                                            for (int l = 0; l < mListItems.size(); l++) {
                                                if (mListItems.get(l).getCustomId() == custom_id) {
                                                    // The sibling's answer id is boxed, and the
                                                    // comparison with a primitive long unboxes it, so
                                                    // the ids are compared by value.
                                                    Long answerId = mListItems.get(l).getAnswerId();
                                                    try {
                                                        for (int m = 0; m < answerIds.length(); m++) {
                                                            visible = (answerId == answerIds.getLong(m)) ? true : false;
                                                            if (visible)
                                                                break srSelection;
                                                        }
                                                    } catch (JSONException e) {
                                                        Log.e(TAG, e.getMessage(), e);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Only visible choices enter the list. While no default is found, a
                            // known location picks the first choice whose id is one of the
                            // location's coding types; after that, or without a location, a choice
                            // whose id equals the item's configured default answer becomes the
                            // default.
                            if (visible) {
                                list.add(value);
                                if (!idLocationCode.isEmpty() && locationId > 0 && defaultSelection.isEmpty()) {
                                    if (Repository.getInstance(listItemContext).getDatabase().checkCodingTypeForLocation(locationId, idLocationCode)) {
                                        defaultSelection = value;
                                        tmpItem.setViewProp("defaultSelection", value);
                                    }
                                } else if (!idLocationCode.isEmpty() && item.getListItem().getDefaultAnswer() != null && !item.getListItem().getDefaultAnswer().isEmpty()) {
                                    if (idLocationCode.equals(item.getListItem().getDefaultAnswer())) {
                                        defaultSelection = value;
                                        tmpItem.setViewProp("defaultSelection", value);
                                    }
                                }
                            }
                        }
                        tmpItem.setViewProp("answers", list);
                    } else {
                        // Reuses the cached list and default, so rules are not re-evaluated until
                        // forceItemsToUpdate clears the cache.
                        list = (List) item.getViewProp("answers");
                        defaultSelection = (String) item.getViewProp("defaultSelection");
                    }

                    // The spinner adapter is built on the application context with the platform's
                    // simple spinner layouts.
                    ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(listItemContext.getApplicationContext(), android.R.layout.simple_spinner_item, list);
                    choiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(choiceAdapter);

                    // A stored answer wins over the computed default; both are matched by their
                    // display text.
                    if (item.getAnswer() != null && !item.getAnswer().isEmpty())
                        spinner.setSelection(choiceAdapter.getPosition(item.getAnswer()));
                    else if (defaultSelection != null && !defaultSelection.isEmpty())
                        spinner.setSelection(choiceAdapter.getPosition(defaultSelection));

                    spinner.setVisibility(android.view.View.VISIBLE);
                    // Spinners report their first selection after layout, so comparing with the
                    // stored answer keeps that callback from redoing side effects. Choosing an
                    // object entry sets its id, runs its actions and rebuilds the list; a plain
                    // string entry sets the key as id and only marks the change. Keys that don't
                    // match reset the id to 0, so the prompt ends up with id 0 and its own text as
                    // answer.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String tmpAnswer = parent.getItemAtPosition(position).toString();
                            if (!item.getAnswer().equals(tmpAnswer)) {
                                item.setAnswer(parent.getItemAtPosition(position).toString());
                                Iterator<String> keys = tmpOptions.keys();
                                while (keys.hasNext()) {
                                    try {
                                        String key = keys.next();
                                        if (tmpOptions.optJSONObject(key) != null) {
                                            if (tmpOptions.getJSONObject(key).getString("answer").equals(item.getAnswer())) {
                                                item.setAnswerId(tmpOptions.getJSONObject(key).getInt("id"));
                                                processChoiceOptions(tmpOptions.getJSONObject(key), item.getListItemId());
                                                setChanged(true);
                                                notifyDataSetChanged();
                                                return;
                                            }
                                        } else if (tmpOptions.getString(key).equals(item.getAnswer())) {
                                            item.setAnswerId(Integer.parseInt(key));
                                            setChanged(true);
                                            return;
                                        }
                                        item.setAnswerId(0);
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    } catch (NumberFormatException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }
                            }
                        }

                        // Losing the selection still marks the report changed.
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            Log.d(TAG, "Nothing selected");
                            setChanged(true);
                        }
                    });
                } else {
                    final View vw_blank = layoutInflater.inflate(R.layout.blank_layout, parent, false);
                    vw_blank.setVisibility(View.GONE);
                    view = vw_blank;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return view;
    }

    /**
     * Sets up two linked spinners. The answer is stored as JSON text with answerId, answer,
     * selectedListId (the main option's key), and after a sub choice subAnswerId and subAnswer.
     * Main options are filtered by DR location code and same-list selection rules; sub options per
     * main answer are cached in the subAnswers prop keyed by the main answer text.
     */
    public View initDoubleChoice(Spinner spinner, Spinner spinner_second, IncidentReportListAnswer item, View view, LayoutInflater layoutInflater, ViewGroup parent) {
        final IncidentReportListAnswer tmpItem = item;
        final Context listItemContext = this.mContext;

        try {
            if (!item.getListItem().getFieldTypeOptions().isEmpty()) {
                JSONObject options = new JSONObject(item.getListItem().getFieldTypeOptions());
                final JSONObject tmpOptions;
                Iterator<String> keys;
                List<String> list;
                HashMap<String, List<String>> hashMap;

                // Same cached DR empty and filled rules as the single choice, but the decision is
                // not written to the answer's visibility.
                boolean hideField = false;
                if (item.getViewProp("hideField") == null) {
                    if (options.has("set_invisible_on_dr_field_empty")) {
                        hideField = checkVisibleOnDRFieldEmpty(options);
                    }
                    if (!hideField && options.has("set_invisible_on_dr_field_filled")) {
                        JSONObject obj = options.getJSONObject("set_invisible_on_dr_field_filled");
                        int custom_list_id = obj.getInt("custom_list_id");
                        IncidentReportList incLst = Repository.getInstance(mContext).getDatabase().getIncidentReportListByCustomId(custom_list_id);
                        if (incLst != null) {
                            if (obj.has("custom_ids")) {
                                JSONArray custom_ids = obj.getJSONArray("custom_ids");
                                for (int i = 0; i < custom_ids.length(); i++) {
                                    String answerDefault = getCurrentRoundReportAnswer((int) incLst.getRid(), custom_ids.getInt(i));
                                    if (answerDefault != null && !answerDefault.isEmpty()) {
                                        hideField = true;
                                        break;
                                    }
                                }
                            } else if (obj.has("custom_id")) {
                                String answerDefault = getCurrentRoundReportAnswer((int) incLst.getRid(), obj.getInt("custom_id"));
                                if (answerDefault != null && !answerDefault.isEmpty()) {
                                    hideField = true;
                                }
                            }
                        }
                    }
                    item.setViewProp("hideField", hideField);
                } else {
                    hideField = (boolean) item.getViewProp("hideField");
                }

                if (hideField) {
                    final View vw_blank = layoutInflater.inflate(R.layout.blank_layout, parent, false);
                    vw_blank.setVisibility(View.GONE);
                    view = vw_blank;
                    Log.d(TAG, "View GONE");
                } else {
                    Log.d(TAG, "Laad choice: " + item.getListItem().getQuestion());
                    if (options.has("answers"))
                        options = options.getJSONObject("answers");
                    tmpOptions = options;
                    list = new ArrayList<>();
                    hashMap = new HashMap<String, List<String>>();

                    if (item.getViewProp("answers") == null) {
                        Log.d(TAG, "Init choice list");
                        list.add(listItemContext.getString(R.string.ir_choice_makechoice));
                        keys = Helper.sortedIterator(options.keys(), new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                try {
                                    int k1 = Integer.parseInt(o1);
                                    int k2 = Integer.parseInt(o2);
                                    return k1 - k2;
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                    return o1.compareTo(o2);
                                }
                            }
                        });
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (options.optJSONObject(key) != null) {
                                boolean visible = true;
                                // collects the sub answer restrictions of the matching selections
                                JSONArray jsonArray = new JSONArray();
                                // Takes the answer id stored for a round report field as a
                                // location id; when it is above 0 the choice's visibility is the
                                // result of checking that location against the location_code
                                // array, and a missing entry (id -1) leaves the choice visible.
                                if (options.getJSONObject(key).has("choice_visible_on_dr_locationcode")) {
                                    JSONObject choiceVisibleObject = options.getJSONObject(key).optJSONObject("choice_visible_on_dr_locationcode");
                                    if(choiceVisibleObject != null) {
                                        int custom_list_id = choiceVisibleObject.optInt("custom_list_id", 0);
                                        int custom_id = choiceVisibleObject.optInt("custom_id", 0);
                                        JSONArray locationCodes = choiceVisibleObject.optJSONArray("location_code");
                                        IncidentReportList incLst = Repository.getInstance(mContext).getDatabase().getIncidentReportListByCustomId(custom_list_id);
                                        if (incLst != null) {
                                            int locationId = getCurrentRoundReportAnswerId((int) incLst.getRid(), custom_id);
                                            if (locationId > 0) {
                                                visible = Repository.getInstance(mContext).getDatabase().checkCodingTypeForLocation(locationId, locationCodes);
                                            }
                                        }
                                    }
                                }

                                // Every rule must hold here: each rule that leaves isVisible true
                                // is counted, and the choice shows only when the count equals the
                                // number of rules. Rules for another list, or with no matching
                                // sibling, count as held. With two rules where the sibling's
                                // answer matches only the first, 1 of 2 hides the choice.
                                if (options.getJSONObject(key).has("choice_visible_on_sr_selection")) {
                                    JSONArray jsonArray2 = options.getJSONObject(key).getJSONArray("choice_visible_on_sr_selection");
                                    List<Boolean> visibleResult = new ArrayList<>();
                                    for (int k = 0; k < jsonArray2.length(); k++) {
                                        boolean isVisible = true;
                                        JSONObject choiceVisibleObject = jsonArray2.getJSONObject(k);
                                        if (choiceVisibleObject != null) {
                                            int custom_list_id = choiceVisibleObject.optInt("custom_list_id", 0);
                                            int custom_id = choiceVisibleObject.optInt("custom_id", 0);
                                            JSONArray answerIds = choiceVisibleObject.optJSONArray("answer_ids");
                                            IncidentReportList incLst = Repository.getInstance(mContext).getDatabase().getIncidentReportListByCustomId(custom_list_id);
                                            if(incLst != null && incLst.getRid() == item.getListId()) {
                                                for (int l = 0; l < mListItems.size(); l++) {
                                                    if (mListItems.get(l).getCustomId() == custom_id) {
                                                        Long answerId = mListItems.get(l).getAnswerId();
                                                        try {
                                                            for (int m = 0; m < answerIds.length(); m++) {
                                                                isVisible = (answerId == answerIds.getLong(m)) ? true : false;
                                                                if (isVisible) {
                                                                    if (choiceVisibleObject.has("sub_answer_invisible")) {
                                                                        JSONArray subAnswerInvisible = choiceVisibleObject.getJSONArray("sub_answer_invisible");
                                                                        // For a matched rule, the first sub_answer_invisible
                                                                        // entry whose selected_answer_ids contains the
                                                                        // sibling's answer id is collected, and its sub_ids
                                                                        // are used below to drop sub choices.
                                                                        subAnswerSearch:
                                                                        for (int n = 0; n < subAnswerInvisible.length(); n++) {
                                                                            JSONArray selectedAnswerIds = subAnswerInvisible.getJSONObject(n).getJSONArray("selected_answer_ids");
                                                                            for (int o = 0; o < selectedAnswerIds.length(); o++) {
                                                                                if (selectedAnswerIds.getLong(o) == answerId) {
                                                                                    jsonArray.put(subAnswerInvisible.getJSONObject(n));
                                                                                    break subAnswerSearch;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            Log.e(TAG, e.getMessage(), e);
                                                        }
                                                        // Only the first answer in the list with the rule's
                                                        // custom id is considered.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if(isVisible)
                                            visibleResult.add(isVisible);
                                    }
                                    visible = visibleResult.size() == jsonArray2.length();
                                }

                                // Plain string entries are added without rules or sub lists; only
                                // visible object entries get their answer text and, when present,
                                // a sub list.
                                String value = "";
                                if (visible) {
                                    value = options.getJSONObject(key).getString("answer");
                                    list.add(value);

                                    if (options.getJSONObject(key).has("sub")) {
                                        Log.d(TAG, "subanswers laden");
                                        List<String> subList = new ArrayList<>();
                                        subList.add(listItemContext.getString(R.string.ir_choice_makechoice));
                                        JSONObject subObj = options.getJSONObject(key).getJSONObject("sub");
                                        Iterator<String> subKeys = Helper.sortedIterator(subObj.keys(), new Comparator<String>() {
                                            public int compare(String o1, String o2) {
                                                try {
                                                    int k1 = Integer.parseInt(o1);
                                                    int k2 = Integer.parseInt(o2);
                                                    return k1 - k2;
                                                } catch (NumberFormatException e) {
                                                    Log.e(TAG, e.getMessage(), e);
                                                    return o1.compareTo(o2);
                                                }
                                            }
                                        });
                                        while (subKeys.hasNext()) {
                                            String i = subKeys.next();
                                            Log.d(TAG, "i=" + i);
                                            if (subObj.optJSONObject(i) != null) {
                                                boolean isValid = true;
                                                // A sub choice is dropped when its id appears in the
                                                // sub_ids of any collected entry, e.g. sub_ids [7]
                                                // removes the sub choice with id 7; plain string sub
                                                // choices are always kept.
                                                if (jsonArray.length() > 0) {
                                                    for (int m = 0; m < jsonArray.length(); m++) {
                                                        JSONArray subIds = jsonArray.getJSONObject(m).getJSONArray("sub_ids");
                                                        for (int n = 0; n < subIds.length(); n++) {
                                                            isValid = !(subObj.getJSONObject(i).getInt("id") == subIds.getInt(n)) ? true : false;
                                                            if (!isValid) {
                                                                break;
                                                            }
                                                        }
                                                        if (!isValid)
                                                            break;
                                                    }
                                                }

                                                if (isValid)
                                                    subList.add(subObj.getJSONObject(i).getString("answer"));
                                            } else {
                                                subList.add(subObj.getString(i));
                                            }
                                        }
                                        // Keyed by the main answer's display text, so two main
                                        // choices with the same text share one entry and the later
                                        // one wins.
                                        hashMap.put(options.getJSONObject(key).getString("answer"), subList);
                                    }
                                }
                            } else {
                                list.add(options.getString(key));
                            }
                        }
                        tmpItem.setViewProp("answers", list);
                        tmpItem.setViewProp("subAnswers", hashMap);
                    } else {
                        Log.d(TAG, "Re-load choice list");
                        // Only the main list is restored here; the sub lists stay cached in the
                        // subAnswers prop for initChoiceSub.
                        list = (List) item.getViewProp("answers");
                    }

                    ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(listItemContext.getApplicationContext(), android.R.layout.simple_spinner_item, list);
                    choiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(choiceAdapter);

                    // Restores the stored selection without animation and rebuilds the sub spinner
                    // from the stored main key, which is written as text and read back with
                    // getInt. A stored answer that isn't JSON throws, and the catch leaves both
                    // spinners hidden.
                    if (!item.getAnswer().isEmpty()) {
                        JSONObject obj = new JSONObject(item.getAnswer());
                        spinner.setSelection(choiceAdapter.getPosition(obj.getString("answer")), false);
                        initChoiceSub(spinner_second, item, obj.getInt("selectedListId"));
                    }

                    spinner.setVisibility(android.view.View.VISIBLE);
                    spinner_second.setVisibility(android.view.View.VISIBLE);

                    // Acts only when the chosen text differs from the stored main answer. A plain
                    // string match sets the key as id and leaves the main key at 0, so the sub
                    // spinner shows only its disabled prompt. An object match records its key,
                    // takes its id (or the key when there is none) and runs its actions.
                    // Non-matching keys reset id and key to 0.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String tmpAnswer = parent.getItemAtPosition(position).toString();
                            String tmpAnswerId = "0";
                            String currentAnswer = "";
                            if (!item.getAnswer().isEmpty()) {
                                try {
                                    JSONObject obj = new JSONObject(item.getAnswer());
                                    if (obj.has("answer"))
                                        currentAnswer = obj.getString("answer");
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                            if (!currentAnswer.equals(tmpAnswer)) {
                                int i = 0;
                                Iterator<String> keys = tmpOptions.keys();
                                while (keys.hasNext()) {
                                    try {
                                        String key = keys.next();
                                        if (tmpOptions.optJSONObject(key) == null && tmpOptions.getString(key).equals(tmpAnswer)) {
                                            item.setAnswerId(Integer.parseInt(key));
                                            tmpAnswerId = key;
                                            setChanged(true);
                                            break;
                                        } else if (tmpOptions.optJSONObject(key) != null && tmpOptions.getJSONObject(key).getString("answer").equals(tmpAnswer)) {
                                            i = Integer.parseInt(key);
                                            if (tmpOptions.getJSONObject(key).has("id")) {
                                                item.setAnswerId(tmpOptions.getJSONObject(key).getInt("id"));
                                                tmpAnswerId = tmpOptions.getJSONObject(key).getString("id");
                                            } else {
                                                item.setAnswerId(Integer.parseInt(key));
                                                tmpAnswerId = key;
                                            }
                                            processChoiceOptions(tmpOptions.getJSONObject(key), item.getListItemId());
                                            setChanged(true);
                                            break;
                                        } else {
                                            item.setAnswerId(0);
                                            i = 0;
                                            tmpAnswerId = "0";
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                try {
                                    JSONObject obj;
                                    if (item.getAnswer().isEmpty())
                                        obj = new JSONObject();
                                    else
                                        obj = new JSONObject(item.getAnswer());
                                    // A selection whose id equals the stored answerId ends here,
                                    // so the initial callback after a rebuild doesn't rewrite the
                                    // answer or trigger another rebuild.
                                    if (obj.has("answerId") && obj.getString("answerId").equals(tmpAnswerId))
                                        return;
                                    // Rewrites the main fields into the existing answer JSON, e.g.
                                    // choosing the entry under key "1" with id 11 stores answerId
                                    // "11", its answer text and selectedListId "1", then the sub
                                    // spinner is rebuilt and the list refreshed.
                                    obj.put("answerId", tmpAnswerId);
                                    obj.put("answer", tmpAnswer);
                                    obj.put("selectedListId", Integer.toString(i));
                                    item.setAnswer(obj.toString());

                                    initChoiceSub(spinner_second, item, i);
                                    notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            Log.d(TAG, "Nothing selected");
                            setChanged(true);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return view;
    }

    /**
     * Applies a chosen option's actions to other answers matched by custom id, using the first
     * match per id. Hiding comes before showing, so an id listed in both ends up visible. The
     * caller triggers the rebuild afterwards.
     */
    private void processChoiceOptions(JSONObject options, long listItemId) {
        if (options != null) {
            try {
                if (options.has("set_invisible")) {
                    JSONArray jsonArray = options.getJSONArray("set_invisible");
                    for (int k = 0; k < jsonArray.length(); k++) {
                        int customId = jsonArray.getInt(k);
                        for (int l = 0; l < mListItems.size(); l++) {
                            if (mListItems.get(l).getCustomId() == customId) {
                                // An answer shown with overrule can be hidden only by the item
                                // that showed it: e.g. item 40 shows custom id 7 with overrule,
                                // item 41's set_invisible for 7 is skipped, and item 40's own
                                // set_invisible hides it and clears the owner. When the owner
                                // differs, the search goes on to later answers with the same
                                // custom id.
                                if(mListItems.get(l).getOverruleVisibility() == 0 || mListItems.get(l).getOverruleVisibility() == listItemId) {
                                    mListItems.get(l).setIsVisible(false);
                                    mListItems.get(l).setOverruleVisibility(0);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (options.has("set_visible")) {
                    JSONArray jsonArray = options.getJSONArray("set_visible");
                    boolean overrule = false;
                    // overrule_visibility 1 records the choosing item's list item id as the owner
                    // of each answer it shows.
                    if (options.has("overrule_visibility")) {
                        if(options.getInt("overrule_visibility") == 1) {
                            overrule = true;
                        }
                    }

                    for (int k = 0; k < jsonArray.length(); k++) {
                        int customId = jsonArray.getInt(k);
                        for (int l = 0; l < mListItems.size(); l++) {
                            if (mListItems.get(l).getCustomId() == customId) {
                                mListItems.get(l).setIsVisible(true);
                                if(overrule)
                                    mListItems.get(l).setOverruleVisibility(listItemId);
                                break;
                            }
                        }
                    }
                }
                if (options.has("set_optional")) {
                    JSONArray jsonArray = options.getJSONArray("set_optional");
                    for (int k = 0; k < jsonArray.length(); k++) {
                        int customId = jsonArray.getInt(k);
                        for (int l = 0; l < mListItems.size(); l++) {
                            if (mListItems.get(l).getCustomId() == customId) {
                                mListItems.get(l).getListItem().setRequired(0);
                                break;
                            }
                        }
                    }
                }
                if (options.has("set_required")) {
                    JSONArray jsonArray = options.getJSONArray("set_required");
                    for (int k = 0; k < jsonArray.length(); k++) {
                        int customId = jsonArray.getInt(k);
                        for (int l = 0; l < mListItems.size(); l++) {
                            if (mListItems.get(l).getCustomId() == customId) {
                                mListItems.get(l).getListItem().setRequired(1);
                                break;
                            }
                        }
                    }
                }
                // Turns on the required-when-empty switch of the targets, which processTextOptions
                // then uses to make other fields required when the target's text is empty.
                if (options.has("set_required_when_empty")) {
                    JSONArray jsonArray = options.getJSONArray("set_required_when_empty");
                    for (int k = 0; k < jsonArray.length(); k++) {
                        int customId = jsonArray.getInt(k);
                        for (int l = 0; l < mListItems.size(); l++) {
                            if (mListItems.get(l).getCustomId() == customId) {
                                mListItems.get(l).setUseRequiredWhenEmpty(true);
                                break;
                            }
                        }
                    }
                }
                // The value must not read as empty text before it is taken as an array of custom
                // ids to reset.
                if (options.has("force_update")) {
                    if (!options.getString("force_update").isEmpty()) {
                        forceItemsToUpdate(options.getJSONArray("force_update"));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Resets each target answer's text, id and cached choice lists so its next build recomputes
     * its choices from the current state of other answers; a cached hideField is left in place.
     * Each custom id affects only its first matching answer.
     */
    private void forceItemsToUpdate(JSONArray jsonArray) {
        try{
            for (int k = 0; k < jsonArray.length(); k++) {
                int customId = jsonArray.getInt(k);
                for (int l = 0; l < mListItems.size(); l++) {
                    if (mListItems.get(l).getCustomId() == customId) {
                        mListItems.get(l).setAnswerId(0);
                        mListItems.get(l).setAnswer("");
                        mListItems.get(l).setViewProp("answers", null);
                        if (mListItems.get(l).getViewProp("subAnswers") != null)
                            mListItems.get(l).setViewProp("subAnswers", null);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the sub spinner for the main option stored under key selectedListId. With a key above
     * 0 whose entry has a sub object, the list is built fresh from sub, or taken from the cached
     * subAnswers by the current main answer text, which carries the sub_answer_invisible
     * filtering. Otherwise the spinner shows only a disabled prompt. A key missing from options
     * throws and the catch leaves the spinner untouched.
     */
    private void initChoiceSub(Spinner spinner_second, IncidentReportListAnswer item, int selectedListId) {
        if (item != null) {
            final Context listItemContext = this.mContext;

            try {
                if (!item.getListItem().getFieldTypeOptions().isEmpty()) {
                    JSONObject options = new JSONObject(item.getListItem().getFieldTypeOptions());
                    List<String> list;
                    int lastSelectedListId = 0;
                    // Only used to avoid writing the prop again when the same main key is shown.
                    if(item.getViewProp("currentSelectedListId") != null)
                        lastSelectedListId = (int)item.getViewProp("currentSelectedListId");

                    if (selectedListId > 0) {
                        if(selectedListId != lastSelectedListId)
                            item.setViewProp("currentSelectedListId", selectedListId);
                        if (options.has("answers"))
                            options = options.getJSONObject("answers");
                        JSONObject selObj = options.getJSONObject(Integer.toString(selectedListId));
                        if (selObj.has("sub")) {
                            final JSONObject tmpOptions;
                            Iterator<String> keys;

                            tmpOptions = selObj.getJSONObject("sub");
                            if (tmpOptions != null) {
                                if (item.getViewProp("subAnswers") == null) {
                                    Log.d(TAG, "Load subAnswers");
                                    list = new ArrayList<>();
                                    list.add(listItemContext.getString(R.string.ir_choice_makechoice));
                                    keys = Helper.sortedIterator(tmpOptions.keys(), new Comparator<String>() {
                                        public int compare(String o1, String o2) {
                                            try {
                                                int k1 = Integer.parseInt(o1);
                                                int k2 = Integer.parseInt(o2);
                                                return k1 - k2;
                                            } catch (NumberFormatException e) {
                                                Log.e(TAG, e.getMessage(), e);
                                                return o1.compareTo(o2);
                                            }
                                        }
                                    });
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        if (tmpOptions.optJSONObject(key) != null) {
                                            list.add(tmpOptions.getJSONObject(key).getString("answer"));
                                        } else {
                                            list.add(tmpOptions.getString(key));
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "Re-load subAnswers");
                                    HashMap<String, List<String>> subAnswers = (HashMap<String, List<String>>) item.getViewProp("subAnswers");
                                    String mainAnswerSelected = (new JSONObject(item.getAnswer())).getString("answer");
                                    list = subAnswers.get(mainAnswerSelected);
                                }
                                // The cache may have no entry for the current main answer, e.g.
                                // when the main choice wasn't visible at build time, so an empty
                                // list is used.
                                if(list == null)
                                    list = new ArrayList<>();

                                ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(listItemContext.getApplicationContext(), android.R.layout.simple_spinner_item, list);
                                choiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner_second.setAdapter(choiceAdapter);

                                spinner_second.setVisibility(android.view.View.VISIBLE);
                                spinner_second.setEnabled(true);

                                // Restores a previously chosen sub answer by its display text.
                                if (!item.getAnswer().isEmpty()) {
                                    JSONObject obj = new JSONObject(item.getAnswer());
                                    if (obj.has("subAnswer"))
                                        spinner_second.setSelection(choiceAdapter.getPosition(obj.getString("subAnswer")));
                                }

                                // Object sub entries set the item's answer id from their id, or
                                // from the key when there is none; plain string sub entries set
                                // only subAnswerId. The item's answer id thus becomes the sub
                                // choice's id while the main id stays in the JSON answerId. There
                                // is no comparison with the stored sub answer, so the first
                                // callback after layout writes the same values again.
                                spinner_second.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        String tmpAnswer = parent.getItemAtPosition(position).toString();
                                        String tmpAnswerId = "0";
                                        Iterator<String> keys = tmpOptions.keys();
                                        while (keys.hasNext()) {
                                            try {
                                                String key = keys.next();
                                                if (tmpOptions.optJSONObject(key) != null) {
                                                    if (tmpOptions.getJSONObject(key).getString("answer").equals(tmpAnswer)) {
                                                        if (tmpOptions.getJSONObject(key).has("id")) {
                                                            item.setAnswerId(tmpOptions.getJSONObject(key).getInt("id"));
                                                            tmpAnswerId = tmpOptions.getJSONObject(key).getString("id");
                                                        } else {
                                                            item.setAnswerId(Integer.parseInt(key));
                                                            tmpAnswerId = key;
                                                        }
                                                        setChanged(true);
                                                        break;
                                                    }
                                                } else if (tmpOptions.getString(key).equals(tmpAnswer)) {
                                                    tmpAnswerId = key;
                                                    setChanged(true);
                                                    break;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        try {
                                            JSONObject obj = new JSONObject(item.getAnswer());
                                            obj.put("subAnswerId", tmpAnswerId);
                                            obj.put("subAnswer", tmpAnswer);
                                            item.setAnswer(obj.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                        Log.d(TAG, "Nothing selected");
                                        setChanged(true);
                                    }
                                });
                            }
                        } else {
                            item.setViewProp("currentSelectedListId", selectedListId);
                            list = new ArrayList<>();
                            list.add(listItemContext.getString(R.string.ir_choice_makechoice));
                            ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(listItemContext.getApplicationContext(), android.R.layout.simple_spinner_item, list);
                            choiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner_second.setAdapter(choiceAdapter);
                            spinner_second.setEnabled(false);
                        }
                    } else {
                        item.setViewProp("currentSelectedListId", selectedListId);
                        list = new ArrayList<>();
                        list.add(listItemContext.getString(R.string.ir_choice_makechoice));
                        ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(listItemContext.getApplicationContext(), android.R.layout.simple_spinner_item, list);
                        choiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner_second.setAdapter(choiceAdapter);
                        spinner_second.setEnabled(false);
                    }
                } else {
                    item.setViewProp("currentSelectedListId", selectedListId);
                    List<String> list = new ArrayList<>();
                    list.add(listItemContext.getString(R.string.ir_choice_makechoice));
                    ArrayAdapter<String> choiceAdapter = new ArrayAdapter<>(listItemContext.getApplicationContext(), android.R.layout.simple_spinner_item, list);
                    choiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner_second.setAdapter(choiceAdapter);
                    spinner_second.setEnabled(false);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Manual dates open a picker set to myCalendar's date and store the choice as dd-MM-yyyy;
     * automatic dates take myCalendar's date on every build and can't be edited.
     */
    private void initDate(final EditText edt_answer_date, IncidentReportListAnswer item) {
        if (item != null) {
            edt_answer_date.setText(item.getAnswer());
            edt_answer_date.setVisibility(View.VISIBLE);
            if (item.getListItem().getAutomatic() == 0) {
                final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Starts from the current time and replaces only year, month and day; the
                        // month from the picker is zero-based, the same convention Calendar.set
                        // expects.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        item.setAnswer(Helper.dateToString("dd-MM-yyyy", cal.getTime()));
                        edt_answer_date.setText(item.getAnswer());
                        setChanged(true);
                    }
                };
                edt_answer_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DatePickerDialog(mContext, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
            } else {
                item.setAnswer(Helper.dateToString("dd-MM-yyyy", myCalendar.getTime()));
                edt_answer_date.setText(item.getAnswer());
                edt_answer_date.setEnabled(false);
            }
        }
    }

    /**
     * Manual times open a 24-hour picker set to myCalendar's time and store HH:mm, e.g. hour 9
     * minute 5 becomes "09:05"; automatic times take myCalendar's time on each build.
     */
    private void initTime(final EditText edt_answer_time, IncidentReportListAnswer item) {
        if (item != null) {
            edt_answer_time.setText(item.getAnswer());
            edt_answer_time.setVisibility(View.VISIBLE);
            if (item.getListItem().getAutomatic() == 0) {
                final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        item.setAnswer(Helper.dateToString("HH:mm", calendar.getTime()));
                        edt_answer_time.setText(item.getAnswer());
                        setChanged(true);
                    }
                };
                edt_answer_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new TimePickerDialog(mContext, time, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
                    }
                });
            } else {
                item.setAnswer(Helper.dateToString("HH:mm", myCalendar.getTime()));
                edt_answer_time.setText(item.getAnswer());
                edt_answer_time.setEnabled(false);
            }
        }
    }

    private void initPhoto(View vw_select_image, ImageButton btn_incident_take_picture, ImageButton btn_incident_select_picture, IncidentReportListAnswer item, View view) {
        final IncidentReportListAnswer tmpItem = item;
        if (item != null) {
            vw_select_image.setVisibility(View.VISIBLE);

            // The runnable, passed to the activity with both buttons, marks the answer with the
            // photo-in-report text and sets the dirty flag.
            final Runnable r = new Runnable() {
                public void run() {
                    tmpItem.setAnswer(mContext.getString(R.string.ir_photo_in_report));
                    setChanged(true);
                }
            };
            // Permission handling for the camera is left to the activity's
            // requestCameraPermissions.
            btn_incident_take_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) mContext).requestCameraPermissions(3, 102, r);
                }
            });

            btn_incident_select_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without storage read permission this only asks for it; the user must tap
                    // again after granting to pick an image.
                    if (Helper.CheckAppPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        ((MainActivity) mContext).selectImage(104, r);
                    } else {
                        ActivityCompat.requestPermissions(((MainActivity) mContext), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 8);
                    }
                }
            });
        }
    }

    /**
     * Sets up location search. The answer holds the location number, the answer id its rid, and
     * the field shows the name. Suggestions come from locations with the configured
     * location_codes; without codes no adapter or listeners are attached. DR empty rule decisions
     * are cached under the fieldsEmpty prop.
     */
    private View initSelectLocation(AutoCompleteTextView actvLocationInput, IncidentReportListAnswer item, View view, LayoutInflater layoutInflater, ViewGroup parent) {
        LocationDatasource locDS = new LocationDatasource(Repository.getInstance(mContext).getDatabase());
        actvLocationInput.setVisibility(View.VISIBLE);

        // Shows the name of the location stored as answer id, and the raw answer when no such
        // location exists.
        Location location = locDS.getLocationByRId(item.getAnswerId());
        if(location != null)
            actvLocationInput.setText(location.getLocationName());
        else
            actvLocationInput.setText(item.getAnswer());
        try {
            List<String> arr = new ArrayList<>();

            if (!item.getListItem().getFieldTypeOptions().isEmpty()) {
                final JSONObject options = new JSONObject(item.getListItem().getFieldTypeOptions());
                if (options.has("location_codes")) {
                    JSONArray jsonArray = options.getJSONArray("location_codes");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        arr.add(jsonArray.getString(i));
                    }
                }

                long locationId = 0;
                String locationNumber = "";
                String locationName = "";
                // Default from the report object's location, used only when mObjectId is above 0
                // and the object exists.
                if (options.has("use_report_location_as_default")) {
                    if (mObjectId > 0) {
                        com.fenvelio.sintom.dao.Object obj = Repository.getInstance(mContext).getObject(mObjectId);
                        if (obj != null) {
                            locationId = obj.getLocationId();
                            Location loc = Repository.getInstance(mContext).getLocation(locationId);
                            locationNumber = loc.getLocationNumber();
                            locationName = loc.getLocationName();
                        }
                    }
                }

                boolean hideField = false;
                if (options.has("set_invisible_on_dr_field_empty")) {
                    if(item.getViewProp("fieldsEmpty") == null)
                    {
                        hideField = checkVisibleOnDRFieldEmpty(options);
                        item.setViewProp("fieldsEmpty", hideField);
                    }
                    else {
                        hideField = (boolean) item.getViewProp("fieldsEmpty");
                    }
                }

                if (hideField) {
                    final View vw_blank = layoutInflater.inflate(R.layout.blank_layout, parent, false);
                    vw_blank.setVisibility(View.GONE);
                    view = vw_blank;
                }

                if (view.getVisibility() == View.VISIBLE && !arr.isEmpty()) {
                    List<Location> mLocations = locDS.getLocationsByCodingTypes(arr.toArray(new String[arr.size()]));

                    if (mLocations != null) {
                        actvLocationInput.setAdapter(new LocationSelectAdapter(mContext, R.layout.lv_location_select, mLocations));

                        // The default applies only while the user hasn't touched the field and the
                        // answer is empty; this setText runs before the watcher is attached, so it
                        // doesn't set answerSet.
                        if(item.getViewProp("answerSet") == null) {
                            if (locationId > 0 && item.getAnswer().isEmpty()) {
                                item.setAnswer(locationNumber);
                                item.setAnswerId(locationId);
                                actvLocationInput.setText(locationName);
                            }
                        }

                        // Picking a suggestion stores number and rid, makes the
                        // required_when_empty targets optional, and rebuilds the list, which
                        // redraws the field from the stored answer id.
                        actvLocationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Location location = (Location) parent.getAdapter().getItem(position);
                                item.setAnswerId((int) location.getRid());
                                item.setAnswer(location.getLocationNumber());
                                item.setViewProp("answerSet", true);
                                actvLocationInput.setText(location.getLocationName());
                                processTextOptions(options, item, false);
                                notifyDataSetChanged();
                                setChanged(true);
                            }
                        });

                        // Any typing marks the field touched, but typed text alone doesn't change
                        // the answer; only clearing the field empties answer and id and makes the
                        // required_when_empty targets required again.
                        actvLocationInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                setChanged(true);
                                item.setViewProp("answerSet", true);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if(s.toString().isEmpty()) {
                                    item.setAnswer("");
                                    item.setAnswerId(0);
                                    item.setViewProp("answerSet", true);
                                    processTextOptions(options, item, true);
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return view;
    }

    private View initCheckbox(CheckBox checkbox, IncidentReportListAnswer item, View view, LayoutInflater layoutInflater, ViewGroup parent) {
        try {
            if (!item.getListItem().getFieldTypeOptions().isEmpty()) {
                JSONObject options = new JSONObject(item.getListItem().getFieldTypeOptions());

                // The DR empty check runs while no hideField prop is stored on the answer; this
                // method doesn't store one, so the check runs on each build.
                if(item.getViewProp("hideField") == null) {
                    if (options.has("set_invisible_on_dr_field_empty") && checkVisibleOnDRFieldEmpty(options)) {
                        final View vw_blank = layoutInflater.inflate(R.layout.blank_layout, parent, false);
                        vw_blank.setVisibility(View.GONE);
                        view = vw_blank;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (view.getVisibility() == View.VISIBLE) {
            checkbox.setVisibility(View.VISIBLE);

            // Answer id 1 means checked; any other id is normalised to 0 with the No string as
            // answer. Both happen before the listener is attached, so restoring the state doesn't
            // run the options.
            if (item.getAnswerId() == 1)
                checkbox.setChecked(true);
            else {
                checkbox.setChecked(false);
                item.setAnswerId(0);
                item.setAnswer(mContext.getString(R.string.btnNo));
            }

            // Toggling stores id 1 with the Yes string or id 0 with the No string, then reparses
            // the item's options and applies them with the new state.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    setChanged(true);
                    if (checked) {
                        item.setAnswerId(1);
                        item.setAnswer(mContext.getString(R.string.btnYes));
                    } else {
                        item.setAnswerId(0);
                        item.setAnswer(mContext.getString(R.string.btnNo));
                    }
                    try {
                        if (!item.getListItem().getFieldTypeOptions().isEmpty()) {
                            JSONObject options = new JSONObject(item.getListItem().getFieldTypeOptions());
                            processCheckboxOptions(options, item, checked);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Applies checkbox options: set_visible makes targets visible when checked and hidden when
     * unchecked, with no overrule check; force_update resets targets; a non-empty
     * popup_notification is shown only on checking. The list is rebuilt only when visibility or
     * answers of other items changed.
     */
    private void processCheckboxOptions(JSONObject options, IncidentReportListAnswer Answer, boolean checked) {

        if (options != null) {
            boolean force_update = false;
            try {
                if (options.has("set_visible")) {
                    JSONArray jsonArray = options.getJSONArray("set_visible");
                    for (int k = 0; k < jsonArray.length(); k++) {
                        int customId = jsonArray.getInt(k);
                        for (int l = 0; l < mListItems.size(); l++) {
                            if (mListItems.get(l).getCustomId() == customId) {
                                mListItems.get(l).setIsVisible(checked);
                                force_update = true;
                                break;
                            }
                        }
                    }
                }
                if (options.has("force_update")) {
                    forceItemsToUpdate(options.getJSONArray("force_update"));
                    force_update = true;
                }
                if (checked) {
                    if (options.has("popup_notification")) {
                        String popup_notification = options.getString("popup_notification");

                        if(!popup_notification.isEmpty()) {
                            new AlertDialog.Builder(mContext)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setCancelable(false)
                                    .setTitle(Answer.getQuestion())
                                    .setMessage(popup_notification)
                                    .setPositiveButton(mContext.getResources().getString(R.string.round_stop_dlg_OK_button), null)
                                    .show();
                        }
                    }
                }
                if (force_update) {
                    setChanged(true);
                    notifyDataSetChanged();
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * The first call parses the round report, fills the answer map from every entry, takes the
     * first entry's list_id as the cached list id, and returns whether any entry has the given
     * list id. Later calls compare only with that cached id. When the report is missing, empty or
     * has no entries, the cache stays 0 and the next call parses again.
     */
    private boolean hasCurrentRoundDrWithId(int id) {
        if(currentRoundDRListId == 0) {
            boolean result = false;
            try {
                CurrentRound currentRound = Repository.getInstance(mContext).getCurrentRound();
                if (currentRound != null && !currentRound.getRoundReportValues().isEmpty()) {
                    JSONObject obj = new JSONObject(currentRound.getRoundReportValues());
                    if (obj.has("round_report_answers")) {
                        JSONArray jsonArr = obj.getJSONArray("round_report_answers");
                        for (int j = 0; j < jsonArr.length(); j++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(j);
                            Log.d(TAG, "list_id: " + jsonObj.getInt("list_id") + " custum_id: " + jsonObj.getInt("custom_id") + " answer: " + jsonObj.getString("answer"));
                            if (currentRoundDRListId == 0)
                                currentRoundDRListId = jsonObj.getInt("list_id");
                            currentRoundDRAnswers.put(jsonObj.getInt("custom_id"), jsonObj);
                            if (jsonObj.has("list_id") && jsonObj.getInt("list_id") == id) {
                                result = true;
                            }
                        }
                        return result;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return result;
        }

        return currentRoundDRListId == id;
    }

    /**
     * Same caching as the round check, reading shift_report_answers from the shift found through
     * the current shift guid; no guid or no shift gives false.
     */
    private boolean hasCurrentShiftDrWithId(int id) {
        if(currentShiftDRListId == 0) {
            boolean result = false;
            try {
                Shift shift = null;
                UUID shiftGuid = Repository.getInstance(mContext).getCurrentShiftGuid();
                if (shiftGuid != null)
                    shift = Repository.getInstance(mContext).getShift(shiftGuid);
                if (shift != null && shift.getShiftReportValues() != null && !shift.getShiftReportValues().isEmpty()) {
                    JSONObject obj = new JSONObject(shift.getShiftReportValues());
                    if (obj.has("shift_report_answers")) {
                        JSONArray jsonArr = obj.getJSONArray("shift_report_answers");
                        for (int j = 0; j < jsonArr.length(); j++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(j);
                            Log.d(TAG, "list_id: " + jsonObj.getInt("list_id") + " custum_id: " + jsonObj.getInt("custom_id") + " answer: " + jsonObj.getString("answer"));
                            if (currentShiftDRListId == 0)
                                currentShiftDRListId = jsonObj.getInt("list_id");
                            currentShiftDRAnswers.put(jsonObj.getInt("custom_id"), jsonObj);
                            if (jsonObj.has("list_id") && jsonObj.getInt("list_id") == id) {
                                result = true;
                            }
                        }
                        return result;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return result;
        }

        return currentShiftDRListId == id;
    }

    /**
     * Fast path uses the cache when the list id matches and the custom id is cached, returning the
     * stored answer even if empty; otherwise it scans the round report, caches the first matching
     * entry and returns its answer, or null when that answer is empty or no entry matches. Callers
     * treat null and empty the same.
     */
    private String getCurrentRoundReportAnswer(int listId, int customId) {
        String result = null;
        try {
            if (currentRoundDRListId == listId && currentRoundDRAnswers != null && currentRoundDRAnswers.containsKey(customId)) {
                if (currentRoundDRAnswers.get(customId) != null) {
                    result = currentRoundDRAnswers.get(customId).getString("answer");
                }
            }
            else {
                CurrentRound currentRound = Repository.getInstance(mContext).getCurrentRound();

                if (currentRound != null && !currentRound.getRoundReportValues().isEmpty()) {
                    JSONObject obj = new JSONObject(currentRound.getRoundReportValues());
                    if (obj.has("round_report_answers")) {
                        JSONArray jsonArr = obj.getJSONArray("round_report_answers");
                        for (int j = 0; j < jsonArr.length(); j++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(j);
                            Log.d(TAG, "list_id: " + jsonObj.getInt("list_id") + " custum_id: " + jsonObj.getInt("custom_id") + " answer: " + jsonObj.getString("answer"));

                            if (jsonObj.has("list_id") && jsonObj.getInt("list_id") == listId && jsonObj.has("custom_id") && jsonObj.getInt("custom_id") == customId) {
                                if (jsonObj.has("answer") && !jsonObj.getString("answer").isEmpty())
                                    result = jsonObj.getString("answer");
                                currentRoundDRAnswers.put(jsonObj.getInt("custom_id"), jsonObj);
                                return result;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Same lookup for the shift report, but for checkbox fields the answer only counts when
     * answer_id is 1; e.g. an unchecked box with answer No returns null, which the empty rule
     * treats as not filled.
     */
    private String getCurrentShiftReportAnswer(int listId, int customId) {
        String result = null;
        try {
            if (currentShiftDRListId == listId && currentShiftDRAnswers != null && currentShiftDRAnswers.containsKey(customId)) {
                if (currentShiftDRAnswers.get(customId) != null) {
                    IncidentReportListItem listItem = Repository.getInstance(mContext).getIncidentReportListItem(currentShiftDRAnswers.get(customId).getInt("list_item_id"));
                    IncidentReportFieldType fieldType = Repository.getInstance(mContext).getIncidentReportFieldType(listItem.getFieldTypeId());
                    boolean isCheckbox = fieldType.getType().equals("CHECKBOX");
                    if(isCheckbox) {
                        if (currentShiftDRAnswers.get(customId).getInt("answer_id") == 1) {
                            result = currentShiftDRAnswers.get(customId).getString("answer");
                        }
                    }
                    else {
                        result = currentShiftDRAnswers.get(customId).getString("answer");
                    }
                }
            }
            else {
                UUID shiftGuid = Repository.getInstance(mContext).getCurrentShiftGuid();
                Shift shift = null;
                if(shiftGuid != null)
                    shift = Repository.getInstance(mContext).getShift(shiftGuid);
                if (shift != null && !shift.getShiftReportValues().isEmpty()) {
                    JSONObject obj = new JSONObject(shift.getShiftReportValues());
                    if (obj.has("shift_report_answers")) {
                        JSONArray jsonArr = obj.getJSONArray("shift_report_answers");
                        for (int j = 0; j < jsonArr.length(); j++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(j);
                            Log.d(TAG, "list_id: " + jsonObj.getInt("list_id") + " custum_id: " + jsonObj.getInt("custom_id") + " answer: " + jsonObj.getString("answer"));
                            if (jsonObj.has("list_id") && jsonObj.getInt("list_id") == listId && jsonObj.has("custom_id") && jsonObj.getInt("custom_id") == customId) {
                                if (jsonObj.has("answer") && !jsonObj.getString("answer").isEmpty()) {
                                    IncidentReportListItem listItem = Repository.getInstance(mContext).getIncidentReportListItem(jsonObj.getInt("list_item_id"));
                                    IncidentReportFieldType fieldType = Repository.getInstance(mContext).getIncidentReportFieldType(listItem.getFieldTypeId());
                                    boolean isCheckbox = fieldType.getType().equals("CHECKBOX");
                                    if (isCheckbox) {
                                        if (jsonObj.getInt("answer_id") == 1) {
                                            result = jsonObj.getString("answer");
                                        }
                                    } else {
                                        result = jsonObj.getString("answer");
                                    }
                                }
                                currentShiftDRAnswers.put(jsonObj.getInt("custom_id"), jsonObj);
                                return result;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns the stored answer id for a round report field. From the cache a missing answer_id
     * throws and the catch yields -1; in a scan, a match without answer_id gives -1, a non-numeric
     * one gives 0, and no match gives -1.
     */
    private int getCurrentRoundReportAnswerId(int listId, int customId) {
        int result = -1;
        try {
            if (currentRoundDRListId == listId && currentRoundDRAnswers != null && currentRoundDRAnswers.containsKey(customId)) {
                return currentRoundDRAnswers.get(customId).getInt("answer_id");
            }
            else {
                CurrentRound currentRound = Repository.getInstance(mContext).getCurrentRound();

                if (currentRound != null && !currentRound.getRoundReportValues().isEmpty()) {
                    JSONObject obj = new JSONObject(currentRound.getRoundReportValues());
                    if (obj.has("round_report_answers")) {
                        JSONArray jsonArr = obj.getJSONArray("round_report_answers");
                        for (int j = 0; j < jsonArr.length(); j++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(j);
                            if (jsonObj.has("list_id") && jsonObj.getInt("list_id") == listId && jsonObj.has("custom_id") && jsonObj.getInt("custom_id") == customId) {
                                if (jsonObj.has("answer_id"))
                                    result = jsonObj.optInt("answer_id", 0);
                                currentRoundDRAnswers.put(jsonObj.getInt("custom_id"), jsonObj);
                                return result;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns the stored answer id for a shift report field, from the cache when the list id
     * matches and the custom id is cached, otherwise by scanning and caching the first match; a
     * missing answer_id throws and the catch returns -1, as does no match.
     */
    private int getCurrentShiftReportAnswerId(int listId, int customId) {
        int result = -1;
        try {
            if (currentShiftDRListId == listId && currentShiftDRAnswers != null && currentShiftDRAnswers.containsKey(customId)) {
                if (currentShiftDRAnswers.get(customId) != null) {
                    IncidentReportListItem listItem = Repository.getInstance(mContext).getIncidentReportListItem(currentShiftDRAnswers.get(customId).getInt("list_item_id"));
                    Repository.getInstance(mContext).getIncidentReportFieldType(listItem.getFieldTypeId());
                    return currentShiftDRAnswers.get(customId).getInt("answer_id");
                }
            }
            else {
                UUID shiftGuid = Repository.getInstance(mContext).getCurrentShiftGuid();
                Shift shift = null;
                if(shiftGuid != null)
                    shift = Repository.getInstance(mContext).getShift(shiftGuid);
                if (shift != null && !shift.getShiftReportValues().isEmpty()) {
                    JSONObject obj = new JSONObject(shift.getShiftReportValues());
                    if (obj.has("shift_report_answers")) {
                        JSONArray jsonArr = obj.getJSONArray("shift_report_answers");
                        for (int j = 0; j < jsonArr.length(); j++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(j);
                            Log.d(TAG, "list_id: " + jsonObj.getInt("list_id") + " custum_id: " + jsonObj.getInt("custom_id") + " answer: " + jsonObj.getString("answer"));
                            if (jsonObj.has("list_id") && jsonObj.getInt("list_id") == listId && jsonObj.has("custom_id") && jsonObj.getInt("custom_id") == customId) {
                                result = jsonObj.getInt("answer_id");
                                currentShiftDRAnswers.put(jsonObj.getInt("custom_id"), jsonObj);
                                return result;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }
}
