/*
 * Shows one unit's propane level in two tabs chosen through UnitFragmentTabs: a tank and scale
 * view, and a level-history line chart. Unit info, the current level and the history are all held
 * by the hosting UnitActivity. Each onResume sets the title from unit info and draws the tank and
 * alert limits (setViewsData), then calls loadUnitLevels. The callback of that request stores the
 * fresh level and history on the activity, rebuilds the chart and reapplies visibility. The
 * isLoadingChartData and didLoadChartData flags record the request state, and setLayoutsVisiblity
 * reads them to show a spinner, the chart, or an error panel with a retry button.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.utils.DateUtils;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.control.PropaneScale;
import ca.vallania.nee_vo.ui.control.PropaneTank;
import ca.vallania.nee_vo.ui.control.UnitFragmentTabs;
import ca.vallania.nee_vo.ui.listener.UnitFragmentTabsListener;
import ca.vallania.nee_vo.util.MonthAxisValueFormatter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitFragment extends NeeVoFragment implements UnitFragmentTabsListener {

    private PropaneScale mPropaneScale;
    private PropaneTank mPropaneTank;
    private UnitFragmentTabs mUnitFragmentTabs;
    private LineChart mLevelsChart;
    private RelativeLayout chartLayout;
    private ProgressBar loadingIndicator;
    private RelativeLayout loadingLayout;
    private LinearLayout loadingErrorLayout;
    /**
     * Guards against overlapping level requests; set just before sending and cleared on every
     * result, error, credentials failure and onPause.
     */
    private Boolean isLoadingChartData = false;
    /**
     * True only after a successful answer has been parsed into the chart; false selects the error
     * panel once loading stops.
     */
    private Boolean didLoadChartData = false;
    private final int tabIndex=0;
    /**
     * Read from unit info in onResume before setViewsData, which draws alert limits only when it
     * is true.
     */
    private Boolean isNotifyCriticalLevelsEnabled=false;

    public UnitFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unit, container, false);
        mPropaneScale = rootView.findViewById(R.id.propane_scale_view);
        mPropaneTank = rootView.findViewById(R.id.propane_tank_view);
        mUnitFragmentTabs = rootView.findViewById(R.id.unit_fragment_tabs_view);
        mLevelsChart = rootView.findViewById(R.id.levels_chart);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        loadingIndicator = rootView.findViewById(R.id.loading_progress_bar);
        loadingErrorLayout = rootView.findViewById(R.id.loading_error_layout);
        Button refreshButton = rootView.findViewById(R.id.refresh_data_loading);

        // Retry first swaps the error panel for the spinner. If a request is already in flight,
        // loadUnitLevels returns at once and the pending answer sets the final state.
        refreshButton.setOnClickListener(view-> {

            // Retry loading the chart data
            loadingErrorLayout.setVisibility(View.INVISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
            loadUnitLevels();

        });



        mUnitFragmentTabs.setUnitFragmentTabsListener(this);
        // Draws the tank from the level the activity already holds, before any fresh request has
        // answered.
        mPropaneTank.setTankLevel(getUnitActivity().getCurrentLevel().intValue());
        mPropaneTank.invalidate();
        // Everything that depends on chart state starts hidden; the setLayoutsVisiblity call in
        // onResume reveals the part that suits the selected tab.
        mLevelsChart.setVisibility(View.INVISIBLE);
        loadingIndicator.setVisibility(View.INVISIBLE);
        loadingErrorLayout.setVisibility(View.INVISIBLE);

        initChart();

        setHasOptionsMenu(true);

        // The same colour drawable serves as both normal and stacked background so the bar matches
        // the unit screen.
        ActionBar actionBar = getUnitActivity().getSupportActionBar();
        if (actionBar != null) {
            ColorDrawable color = new ColorDrawable();
            color.setColor(getResources().getColor(R.color.unit_background));
            actionBar.setBackgroundDrawable(color);
            actionBar.setStackedBackgroundDrawable(color);
        }


        return rootView;
    }

    /**
     * Sets fixed, non-interactive axes with a 0 to 100 level range on the left. Data and limit
     * lines are attached later, by initChartData and setViewsData.
     */
    private void initChart() {
        int posColor = Color.argb(255, 71, 78, 101);
        int labelsColor = Color.argb(255, 116, 132, 157);

        final Description description = new Description();
        description.setText("");
        mLevelsChart.setDescription(description);

        mLevelsChart.getLegend().setEnabled(false);
        mLevelsChart.setTouchEnabled(false);
        mLevelsChart.setDragEnabled(false);
        mLevelsChart.setScaleEnabled(false);
        mLevelsChart.setScaleXEnabled(false);
        mLevelsChart.setScaleYEnabled(false);
        mLevelsChart.setPinchZoom(false);
        mLevelsChart.setDoubleTapToZoomEnabled(false);
        mLevelsChart.setHighlightPerDragEnabled(false);
        mLevelsChart.setHighlightPerTapEnabled(false);

        mLevelsChart.getAxisRight().setEnabled(false);

        mLevelsChart.getAxisLeft().setAxisMaximum(100f);
        mLevelsChart.getAxisLeft().setAxisMinimum(0f);

        // Entries use their index in the history array as x, so this window shows indexes 0
        // through 90.
        mLevelsChart.getXAxis().setAxisMinimum(0);
        mLevelsChart.getXAxis().setAxisMaximum(90);
        mLevelsChart.getXAxis().setAvoidFirstLastClipping(true);
        mLevelsChart.getXAxis().setLabelCount(3);
        mLevelsChart.getAxisLeft().setGridColor(posColor);
        mLevelsChart.getAxisLeft().setAxisLineColor(posColor);
        mLevelsChart.getAxisLeft().setTextColor(labelsColor);

        mLevelsChart.getXAxis().setGridColor(posColor);
        mLevelsChart.getXAxis().setAxisLineColor(posColor);
        mLevelsChart.getXAxis().setTextColor(labelsColor);
        mLevelsChart.getAxisLeft().setValueFormatter(null);
        mLevelsChart.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Rebuilds the chart's data from the activity's history on every successful load, replacing
     * the previous LineData.
     */
    private void initChartData() {
        int labelsColor = Color.argb(255, 255, 255, 255);
        List<Entry> values = new ArrayList<>();
        List<String> xAxisDates = new ArrayList<>();

        String lastMonthName = null;
        try {
            // getUnitLevels is read afresh on each pass, so it must stay the same array while this
            // loop runs.
            for (int i=0; i<getUnitActivity().getUnitLevels().length(); i++){
                JSONObject jsonEntry= getUnitActivity().getUnitLevels().getJSONObject(i);
                final Date date = DateUtils.parseString(jsonEntry.getString("Date"), false);
                final Calendar c = Calendar.getInstance();
                c.setTime(date);


                String monthName;
                switch (c.get(Calendar.MONTH)) {
                    case Calendar.JANUARY:
                        monthName = getResources().getString(R.string.month1);
                        break;
                    case Calendar.FEBRUARY:
                        monthName = getResources().getString(R.string.month2);
                        break;
                    case Calendar.MARCH:
                        monthName = getResources().getString(R.string.month3);
                        break;
                    case Calendar.APRIL:
                        monthName = getResources().getString(R.string.month4);
                        break;
                    case Calendar.MAY:
                        monthName = getResources().getString(R.string.month5);
                        break;
                    case Calendar.JUNE:
                        monthName = getResources().getString(R.string.month6);
                        break;
                    case Calendar.JULY:
                        monthName = getResources().getString(R.string.month7);
                        break;
                    case Calendar.AUGUST:
                        monthName = getResources().getString(R.string.month8);
                        break;
                    case Calendar.SEPTEMBER:
                        monthName = getResources().getString(R.string.month9);
                        break;
                    case Calendar.OCTOBER:
                        monthName = getResources().getString(R.string.month10);
                        break;
                    case Calendar.NOVEMBER:
                        monthName = getResources().getString(R.string.month11);
                        break;
                    case Calendar.DECEMBER:
                        monthName = getResources().getString(R.string.month12);
                        break;
                    // Calendar.MONTH always yields one of the twelve cases above; the default only
                    // completes the switch.
                    default:
                        monthName = "";
                        break;
                }

                // Add a value to x Axis if the month name changed
                if (lastMonthName == null || !lastMonthName.equals(monthName))
                {
                    xAxisDates.add(monthName);
                    lastMonthName= monthName;
                }

                // Add points to chart
                final String level = jsonEntry.getString("Level");
                // An entry whose level is the text "null" gets a month label but no point. Levels
                // "40", "null", "38" give points (0, 40) and (2, 38), leaving a gap at x = 1.
                if (!level.equals("null")) {
                    final float levelFloat = Float.parseFloat(level);
                    values.add(new Entry(i, levelFloat));
                }



            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final MonthAxisValueFormatter axisFormatter = new MonthAxisValueFormatter(xAxisDates);
        mLevelsChart.getXAxis().setValueFormatter(axisFormatter);


        LineDataSet set1 = new LineDataSet(values, "");


        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        set1.setLineWidth(3f);
        set1.setColor(labelsColor);

        LineData data = new LineData();
        data.addDataSet(set1);
        mLevelsChart.setData(data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_simple_details, menu);

    }

    /**
     * Always returns true, so every item is treated as handled here; only action_details does
     * anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_details) {

            EditUnitFragment editUnitFragment = new EditUnitFragment();
            getNeeVoActivity().navigateTo(editUnitFragment, "EditUnitFragment");

        }

        return true;
    }

    private UnitActivity getUnitActivity() {
        return (UnitActivity) getNeeVoActivity();
    }

    /**
     * Any unit-info key that is missing jumps past the title and keyboard steps, but levels are
     * still refreshed below.
     */
    @Override
    public void onResume() {
        String unitName;
        Double serialNumber;
        try {
            unitName = getUnitActivity().getUnitInfo().getString("CustomName");
            serialNumber = getUnitActivity().getUnitInfo().getDouble("SerialNumber");
            isNotifyCriticalLevelsEnabled = getUnitActivity().getUnitInfo().getBoolean("NotifyCriticalLevels");
            if (unitName == null || unitName.equals("null")) {
                // With no custom name, the serial number is shown without decimals, e.g. 123456.0
                // becomes "123456".
                setActivityTitle(String.format("%.0f", serialNumber));
            } else {
                setActivityTitle(unitName);
            }

            hideKeyboardFrom(getActivity(), getView());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onResume();
        // Must run after isNotifyCriticalLevelsEnabled is read above, since it decides whether
        // limits are drawn.
        setViewsData();
        // Initialize data
        loadUnitLevels();
        // Applied right away, so on the chart tab the spinner shows while the request started
        // above is pending.
        setLayoutsVisiblity(mUnitFragmentTabs.getSelectedIndex());
    }


    @Override
    public void onPause() {
        // Lets the next onResume start a new request even if the earlier one has not answered yet.
        isLoadingChartData = false;
        super.onPause();
    }

    /**
     * Needs a non-null context and a view attached to a window, since it uses the view's window
     * token.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void setViewsData() {
        // With no stored level, neither the tank nor the alert limits are updated.
        if (getUnitActivity().getCurrentLevel() == null)
            return;
        mPropaneTank.setTankLevel(getUnitActivity().getCurrentLevel().intValue());
        mPropaneTank.invalidate();
        // Setup alerts
        mLevelsChart.getAxisLeft().removeAllLimitLines();
        if (isNotifyCriticalLevelsEnabled) {
            try {
                int notifyAt1 = 0;
                int notifyAt2 = 0;
                // A value stored as the text "null" leaves the limit at 0 on the scale, and no
                // chart line is drawn for it.
                if (!getUnitActivity().getUnitInfo().getString("NotifyAt1").equals("null"))
                    notifyAt1 = getUnitActivity().getUnitInfo().getInt("NotifyAt1");
                if (!getUnitActivity().getUnitInfo().getString("NotifyAt2").equals("null"))
                    notifyAt2 = getUnitActivity().getUnitInfo().getInt("NotifyAt2");
                mPropaneScale.setLimit1(notifyAt1);
                mPropaneScale.setLimit2(notifyAt2);

                if (!getUnitActivity().getUnitInfo().getString("NotifyAt1").equals("null")) {
                    final LimitLine firstLine = new LimitLine(notifyAt1);
                    firstLine.setLineWidth(1f);
                    firstLine.setLineColor(Color.argb(255, 221, 154, 102));
                    firstLine.setTextColor(Color.argb(255, 221, 154, 102));
                    firstLine.setTextSize(11.8f);
                    firstLine.setTypeface(Typeface.DEFAULT_BOLD);
                    firstLine.setLabel(String.valueOf(notifyAt1));

                    //On Warning level
                    if (notifyAt1<notifyAt2 && notifyAt1>2)
                    {
                        firstLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                    }
                    else
                    {
                        if (notifyAt1>97)
                            firstLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                        else
                            firstLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                    }
                    mLevelsChart.getAxisLeft().addLimitLine(firstLine);

                }
                if (!getUnitActivity().getUnitInfo().getString("NotifyAt2").equals("null")) {
                    final LimitLine secondLine = new LimitLine(notifyAt2);
                    secondLine.setLineWidth(1f);
                    secondLine.setLineColor(Color.argb(255, 206, 90, 65));
                    secondLine.setTextColor(Color.argb(255, 206, 90, 65));
                    secondLine.setTextSize(11.8f);
                    secondLine.setTypeface(Typeface.DEFAULT_BOLD);
                    secondLine.setLabel(String.valueOf(notifyAt2));

                    // Same placement rule as the first line, with the roles of the two limits
                    // swapped.
                    if (notifyAt2<notifyAt1 && notifyAt2>2)
                    {
                        secondLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                    }
                    else
                    {
                        if (notifyAt2>97)
                            secondLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                        else
                            secondLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                    }
                    mLevelsChart.getAxisLeft().addLimitLine(secondLine);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The scale is redrawn only when alerts are enabled, since only then are its limits
            // changed.
            mPropaneScale.invalidate();
        }
    }

    /**
     * Requests the current level and history for the unit's "Id". It returns early when a request
     * is pending or when there is no activity or unit info.
     */
    private void loadUnitLevels() {
        String propaneId = null;
        if (isLoadingChartData)
            return;

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        if (getUnitActivity() == null)
            return;

        try {
            final JSONObject unitInfo = getUnitActivity().getUnitInfo();
            if (unitInfo == null)
                return;
            propaneId = unitInfo.getString("Id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set before sending, so a second call made before the answer is ignored.
        isLoadingChartData = true;
        didLoadChartData = false;

        try {
            webProxy.getPropaneLevels(propaneId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        Double currentLevel = response.getJSONObject().getDouble("CurrentLevel");


                        // Stops when the fragment is no longer attached to a UnitActivity.
                        final UnitActivity unitActivity = getUnitActivity();
                        if (unitActivity == null)
                            return;

                        // Both values must be stored on the activity before initChartData, which
                        // reads the history from there.
                        unitActivity.setCurrentLevel(currentLevel);
                        unitActivity.setUnitLevels(response.getJSONObject().getJSONArray("GraphLevelsData"));

                        initChartData();

                        isLoadingChartData = false;
                        didLoadChartData = true;
                        // Re-applied with the tab selected now, since the user may have switched
                        // tabs during the request.
                        setLayoutsVisiblity(mUnitFragmentTabs.getSelectedIndex());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An answer without the level or the history shows the error and its retry.
                        isLoadingChartData = false;
                        setLayoutsVisiblity(mUnitFragmentTabs.getSelectedIndex());
                    }
                }

                @Override
                public void onError(int errorCode) {
                    // Any transport error shows the error panel and its retry button on the chart
                    // tab.
                    isLoadingChartData = false;
                    didLoadChartData = false;
                    setLayoutsVisiblity(mUnitFragmentTabs.getSelectedIndex());
                }
            });
        } catch (MissingCredentialsException e) {
            // Cleared so a later resume or retry can send again; didLoadChartData keeps its
            // earlier value.
            isLoadingChartData = false;
            e.printStackTrace();
        }

    }

    @Override
    public void onSelectedIndexChanged(int selectedIndex) {
        setLayoutsVisiblity(selectedIndex);
    }

    /**
     * Tab 0 shows the tank and scale; any other index shows the chart area in one of three states:
     * loading, loaded, or failed.
     */
    public void setLayoutsVisiblity(int tabIndex) {
        // Tab scale
        if (tabIndex == 0) {
            mPropaneScale.setVisibility(View.VISIBLE);
            mPropaneTank.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            mLevelsChart.setVisibility(View.INVISIBLE);
        }
        // Tab Chart
        else {
            mPropaneScale.setVisibility(View.INVISIBLE);
            mPropaneTank.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);

            // Loading
            if (isLoadingChartData) {
                loadingErrorLayout.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);

            }
            // Loaded successfully
            else if (!isLoadingChartData && didLoadChartData) {
                loadingErrorLayout.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.VISIBLE);
            }
            // Loaded Error
            else {
                loadingIndicator.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.INVISIBLE);
                loadingErrorLayout.setVisibility(View.VISIBLE);
                // Raises the error panel above its siblings in its parent so the retry button can
                // be seen and tapped.
                loadingErrorLayout.bringToFront();

            }



        }
    }
}
