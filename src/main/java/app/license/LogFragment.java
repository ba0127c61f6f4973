/*
 * Lists stored log entries and lets the user narrow them to a date range. initViews loads the logs
 * from the AuthDatabaseHelper singleton into a LogListAdapter, and the two date buttons open
 * DatePickerDialogs through onClick. The start listener stores the start date both as text and as
 * a Date. The end listener compares the end date against it and, when the range is valid, queries
 * the database and refills the adapter in place. A start date must be picked before any filtered
 * query can run. The errorShown and datesPicked flags are static, so every instance of this
 * fragment shares them.
 */
package app.license;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import app.renmevel.Logger;
import adapters.LogListAdapter;
import auth.store.AuthDatabaseHelper;
import model.LogEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LogFragment extends Fragment implements View.OnClickListener {
    ListView listView;
    Button startButton, endButton;
    Context context;
    TextView noResultView;
    Typeface typeFace;
    AuthDatabaseHelper logDatabase;
    LogListAdapter logAdapter;
    /**
     * Reassigned by each filtered query in the end-date handler.
     */
    ArrayList<LogEntry> logEntries = null;
    private int currentDay;
    Object fragmentRef;
    ProgressDialog progressDialog;
    private int currentMonth;
    private int currentYear;
    private int currentHour;
    private int currentMinute;
    String startDateText;
    String endDateText;
    /**
     * Stays null until a start date is confirmed, and while it is null the end handler runs no
     * query.
     */
    Date startDateValue;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    AppUtils messageHelper;
    String tag = LogFragment.class.getSimpleName();
    /**
     * Because these are static, their values outlive a single fragment and are shared between
     * instances. errorShown suppresses repeat alerts and queries, and datesPicked marks that a
     * start date was chosen.
     */
    static boolean errorShown = false, datesPicked = false;

    void initViews(View v) {
        context = getActivity();
        fragmentRef = this;
        listView = v.findViewById(R.id.listView);
        startButton = v.findViewById(R.id.but_startdt);
        endButton = v.findViewById(R.id.but_enddt);
        noResultView = v.findViewById(R.id.noResult);
        ImageView backButton = v.findViewById(R.id.nav);
        backButton.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (context instanceof NotifyScreen) {
                    ((NotifyScreen) context).getSession();
                    throw null;
                }
            }
        });

        typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        startButton.setTypeface(typeFace, Typeface.BOLD);
        endButton.setTypeface(typeFace, Typeface.BOLD);
        noResultView.setTypeface(typeFace);

        logDatabase = AuthDatabaseHelper.getInstance(context);
        messageHelper = AppUtils.getInstance();
        // The initial load passes empty bounds and "all". The end-date handler later calls the
        // same method with both date strings and an empty third argument.
        logEntries = logDatabase.getLogs("", "", "all");
        // An empty log gets an empty adapter too, since the end-date handler refills it.
        if (null != logEntries && logEntries.size() > 0) {

            logAdapter = new LogListAdapter(context, logEntries);
            listView.setAdapter(logAdapter);
        } else {
            logAdapter = new LogListAdapter(context, new ArrayList<LogEntry>());
            listView.setAdapter(logAdapter);
            noResultView.setVisibility(View.VISIBLE);
        }


        // Today's date seeds both pickers in onClick.
        final Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);
        currentMonth = c.get(Calendar.MONTH);
        currentDay = c.get(Calendar.DAY_OF_MONTH);
        currentHour = c.get(Calendar.HOUR_OF_DAY);
        currentMinute = c.get(Calendar.MINUTE);

        startButton.setOnClickListener(this);
        endButton.setOnClickListener(this);
    }

    private DatePickerDialog.OnDateSetListener startDateListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    selectedYear = year;
                    selectedMonth = monthOfYear;
                    selectedDay = dayOfMonth;
                    // Picking a new start date clears the flag, which re-enables the alerts and
                    // the query in the end handler.
                    errorShown = false;
                    // DatePicker months are zero-based, hence the +1. Single digits get a leading
                    // zero so the text matches yyyy-MM-dd, e.g. month index 2 and day 5 become
                    // "03" and "05".
                    String month = String.valueOf(selectedMonth + 1);
                    month = month.trim().length() <= 1 ? "0" + month : month;
                    String day = String.valueOf(selectedDay);
                    day = day.trim().length() <= 1 ? "0" + day : day;
                    startDateText = new StringBuilder().append(selectedYear)
                            .append("-").append(month).append("-").append(day).toString();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // Kept as a Date so the end handler can compare it. On a ParseException it
                        // keeps its previous value.
                        startDateValue = sdf.parse(startDateText);
                        Logger.logInfo(tag, "mDateSetListener", "" + sdf.format(startDateValue));
                    } catch (ParseException e) {
                        if (AppConfig.debug) {
                            e.printStackTrace();
                        }
                    }
                    Logger.logInfo("TAGDatePickerDialog", "onDateSet", startDateText);

                    // The end handler reads this as the sign that a start date exists.
                    datesPicked = true;

                }
            };
    private DatePickerDialog.OnDateSetListener endDateListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    selectedYear = year;
                    selectedMonth = monthOfYear;
                    selectedDay = dayOfMonth;
                    String month = String.valueOf(selectedMonth + 1);
                    month = month.trim().length() <= 1 ? "0" + month : month;
                    String day = String.valueOf(selectedDay);
                    day = day.trim().length() <= 1 ? "0" + day : day;
                    endDateText = new StringBuilder().append(selectedYear)
                            .append("-").append(month).append("-").append(day).toString();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date endDateValue = sdf.parse(endDateText);
                        // Until a start date has been parsed, the only effect of an end date is
                        // hiding the empty-result label.
                        if (startDateValue != null && endDateValue != null) {
                            // A start date after the end date shows a single alert. errorShown
                            // then blocks both this alert and any query until a new start date
                            // resets it.
                            if (startDateValue.compareTo(endDateValue) > 0) {
                                if (!errorShown) {
                                    messageHelper.showAlert(context, "Start date should be less than End date.");
                                    errorShown = true;
                                }

                            } else if (startDateValue.compareTo(endDateValue) < 0 || startDateValue.compareTo(endDateValue) == 0) {
                                progressDialog = new ProgressDialog(context);

                                // Set progressdialog title
                                progressDialog.setTitle("Please wait...");

                                // Set progressdialog message
                                progressDialog.setMessage("loading...");
                                // The non-cancelable dialog is dismissed right after the query,
                                // which runs synchronously on the UI thread.
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                if (datesPicked && !errorShown) {
                                    logEntries = logDatabase.getLogs(startDateText, endDateText, "");
                                    Log.i(tag, "" + errorShown);
                                    if (errorShown || logEntries.size() > 0) {
                                        // The adapter's own list is cleared and refilled, then
                                        // notifyDataSetChanged redraws it, so the ListView keeps
                                        // the same adapter.
                                        logAdapter.getLogs().clear();

                                        logAdapter.getLogs().addAll(logEntries);
                                        logAdapter.notifyDataSetChanged();

                                    }
                                    else {
                                        // An empty result leaves the previous rows on screen and
                                        // sets errorShown. Later end dates then run no query until
                                        // a new start date is picked.
                                        messageHelper.showAlert(context, "Sorry,no result found.");
                                        errorShown = true;
                                    }
                                }
                                progressDialog.dismiss();

                            }
                        }

                        // This runs for every end date that parses, even when no query was made.
                        noResultView.setVisibility(View.GONE);

                    } catch (ParseException e) {
                        if (AppConfig.debug) {
                            e.printStackTrace();
                        }
                    }
                }

            };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.log_screen, container, false);
        MyApplication.getInstance().applyFontRecursively(getActivity(), v.findViewById(R.id.logscreen));
        initViews(v);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Both pickers open at the date captured in initViews, not at the last date chosen.
        switch (v.getId()) {
            case R.id.but_startdt:
                new DatePickerDialog(getActivity(), startDateListener, currentYear, currentMonth,
                        currentDay).show();

                break;
            case R.id.but_enddt:
                new DatePickerDialog(getActivity(), endDateListener, currentYear, currentMonth,
                        currentDay).show();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
