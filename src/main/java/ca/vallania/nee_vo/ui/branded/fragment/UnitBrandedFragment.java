/*
 * Shows one propane unit on a branded screen with three tabs: a tank gauge and scale with the
 * outdoor weather, a line chart of past levels, and a dealer contact panel with campaign text.
 * Unit data comes from the hosting UnitBrandedActivity's unit info JSON. WebProxy callbacks
 * refresh it, write the current level and graph data back into that activity, then call
 * setLayoutsVisiblity again to redraw the selected tab. mIndex keeps the selected tab across
 * callbacks and lifecycle calls, while isLoadingChartData and didLoadChartData decide whether the
 * chart tab shows a spinner, the chart or an error. onCreateView wires the views and reads unit
 * info before the tank shape, logo and weather are set, and each onResume reloads the title,
 * dealer, levels and campaigns.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.models.CompanyCampaign;
import ca.vallania.nee_vo.services.models.Dealer;
import ca.vallania.nee_vo.services.queries.SendFillRequestQuery;
import ca.vallania.nee_vo.services.utils.DateUtils;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;
import ca.vallania.nee_vo.services.utils.WeatherConditionHelper;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.control.PropaneScale;
import ca.vallania.nee_vo.ui.control.PropaneTank;
import ca.vallania.nee_vo.ui.control.TankShapeHelper;
import ca.vallania.nee_vo.ui.listener.UnitFragmentTabsListener;
import ca.vallania.nee_vo.ui.widgets.CommStreamTextView;
import ca.vallania.nee_vo.ui.widgets.CustomBrandedButton;
import ca.vallania.nee_vo.ui.widgets.CustomWebImageButton;
import ca.vallania.nee_vo.util.MonthAxisValueFormatter;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements UnitFragmentTabsListener so a tab control outside this class can switch tabs through
 * onSelectedIndexChanged, which takes the same path as the three tab buttons.
 */
public class UnitBrandedFragment extends NeeVoBrandedFragment implements UnitFragmentTabsListener {

    private static final String LOG_TAG = "UnitFragment";
    /**
     * Request code sent with the CALL_PHONE permission request, so the permission result can be
     * matched to the call button.
     */
    public static final int REQUEST_CALL_PHONE_PERMISSION = 1;
    private PropaneScale mPropaneScale;
    private PropaneTank mPropaneTank;
    private LinearLayout mUnitFragmentTabs;
    private LineChart mLevelsChart;
    /**
     * Both ids stay null until readUnitInfo succeeds; unitId is sent by loadUnitLevels and
     * companyId by fetchCampaigns.
     */
    private String unitId = null;
    private String companyId = null;
    private RelativeLayout loadingLayout;
    private ProgressBar loadingIndicator;
    private LinearLayout loadingErrorLayout;
    private TextView loadingErrorMsg;
    /**
     * Read from unit info in onResume and checked by setViewsData; when false, no critical-level
     * limit lines are drawn on the chart.
     */
    private Boolean isNotifyCriticalLevelsEnabled = false;
    /**
     * True while a level request is in flight; loadUnitLevels returns at once while it is set, so
     * taps on reload cannot start a second request.
     */
    private Boolean isLoadingChartData = false;
    /**
     * Set true only after a level response has been parsed and charted; with isLoadingChartData it
     * picks among spinner, chart and error layout in setLayoutsVisiblity.
     */
    private Boolean didLoadChartData = false;

    /**
     * Default upper and lower notification levels, in the same 0 to 100 range as the chart's left
     * axis, used when unit info gives no NotifyAt1 or NotifyAt2 value.
     */
    private static final int CRITICAL_LEVEL_MAX_VALUE = 95;
    private static final int CRITICAL_LEVEL_MIN_VALUE = 5;

    private ScrollView dealerTabView;
    private CommStreamTextView commTextView;
    private ImageView imgViewRetailerLogo;
    private CustomWebImageButton imgbtnSendRequest;
    private CustomWebImageButton imgbtnEmail;
    private CustomWebImageButton imgbtnWebsite;
    private CustomWebImageButton imgbtnFacebook;
    private CustomWebImageButton imgbtnMessenger;
    private CustomBrandedButton buttonCallService;
    private TextView txtViewContactSupport;
    private TextView txtViewFillPrice;
    private TextView txtViewFillRequest;
    private RelativeLayout layoutRequestFill;
    private Button buttonRequestFill;
    private ListView openingHoursListView;
    private TextView openingHoursTxtView;

    /**
     * Sits in the loading error layout and restarts loadUnitLevels after a failed load.
     */
    CustomBrandedButton buttonReloadData;

    ImageButton btnTank;
    ImageButton btnChart;
    ImageButton btnCompany;
    /**
     * The unselected color comes from resources and the selected one from the unit skin's button
     * color; setLayoutsVisiblity tints exactly one tab icon with the selected color.
     */
    int unselectedTabColor;
    int selectedTabColor;

    private Dealer dealer;
    /**
     * Filled by setDealerDetails and used by callSupportPhoneNumber; while it is null or blank the
     * call button stays hidden, so no call is made with it.
     */
    private String dealerPhoneNumber;
    private String urlToOpen;
    /**
     * Cleared and refilled on every successful campaign fetch; setCommTextView shows only the
     * first entry.
     */
    private List<CompanyCampaign> companyCampaigns;
    /**
     * True only when weather data is present; it gates whether the outdoor temperature layout may
     * be shown on the tank tab.
     */
    private Boolean didFetchWeather = false;

    /**
     * A value of zero in either of these fields counts as no weather data when restored from
     * weatherBundle in getWeatherInfo.
     */
    private double weatherTemperature;  // WeatherTemperature
    private int weatherId;  // WeatherCondition
    private Timer timer;

    /**
     * Coordinates stay 0 when unit info lacks them, and getLiveWeatherInfo skips the weather
     * request whenever either coordinate is 0.
     */
    private double longitude = 0;
    private double latitude = 0;
    /**
     * Logo id taken from unit info; loadImage replaces it with the skin's image id when the skin
     * has one.
     */
    private String companyImageId = null;

    /**
     * Null until the first onPause saves the weather into it; after that getWeatherInfo restores
     * from it instead of calling the weather service.
     */
    private Bundle weatherBundle = null;

    /**
     * Shape code from unit info; onCreateView passes it to TankShapeHelper.TankShape.fromInt for
     * both the tank and the scale.
     */
    private int tankFormType;

    //INDOOR AND OUTDOOR TEMPERATURES VIEWS
    private ImageView indoorTempImgView;
    private TextView indoorTempTextView;
    private ImageView outdoorTempImgView;
    private TextView outdoorTempTextView;
    private LinearLayout indoorTempLayout;
    private LinearLayout outdoorTempLayout;

    private RelativeLayout chartLayout;

    /**
     * Inflates the layout, looks up every view, then applies skin colors, unit info, tank shape,
     * logo, chart setup and weather, in that order, before it shows the tab held in mIndex.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit_branded, container, false);
        mPropaneScale = (PropaneScale) view.findViewById(R.id.propane_scale_view);
        mPropaneTank = (PropaneTank) view.findViewById(R.id.propane_tank_view);
        mUnitFragmentTabs = (LinearLayout) view.findViewById(R.id.unit_fragment_tabs_view);
        mLevelsChart = (LineChart) view.findViewById(R.id.levels_chart);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading_layout);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
        loadingErrorLayout = (LinearLayout) view.findViewById(R.id.loading_error_layout);
        loadingErrorMsg = (TextView) view.findViewById(R.id.loading_error_msg);
        buttonReloadData = (CustomBrandedButton) view.findViewById(R.id.refresh_data_loading);
        dealerTabView = (ScrollView) view.findViewById(R.id.communication_tab_view);
        imgViewRetailerLogo = (ImageView) view.findViewById(R.id.company_logo_img);
        commTextView = (CommStreamTextView) view.findViewById(R.id.comm_text_view);

        //INDOOR TEMPERATURE
        indoorTempLayout = (LinearLayout) view.findViewById(R.id.indoor_temp_layout);
        indoorTempImgView = (ImageView) view.findViewById(R.id.indoor_temp_imgview);
        indoorTempTextView = (TextView) view.findViewById(R.id.indoor_temp_txtview);
        //OUTDOOR TEMPERATURE
        outdoorTempLayout = (LinearLayout) view.findViewById(R.id.outdoor_temp_layout);
        outdoorTempImgView = (ImageView) view.findViewById(R.id.outdoor_temp_imgview);
        outdoorTempTextView = (TextView) view.findViewById(R.id.outdoor_temp_txtview);

        // Both temperature layouts start hidden; the outdoor one appears only after weather data
        // arrives and the tank tab is selected.
        indoorTempLayout.setVisibility(View.INVISIBLE);
        outdoorTempLayout.setVisibility(View.INVISIBLE);

        // The dealer contact controls live inside the dealer tab's scroll view, so they are looked
        // up from dealerTabView and not from the root view.
        imgbtnEmail = (CustomWebImageButton) dealerTabView.findViewById(R.id.img_btn_email);
        imgbtnWebsite = (CustomWebImageButton) dealerTabView.findViewById(R.id.img_btn_website);
        imgbtnFacebook = (CustomWebImageButton) dealerTabView.findViewById(R.id.img_btn_facebook);
        imgbtnMessenger = (CustomWebImageButton) dealerTabView.findViewById(R.id.img_btn_messenger);
        buttonCallService = (CustomBrandedButton) dealerTabView.findViewById(R.id.call_service_button);
        txtViewContactSupport = (TextView) dealerTabView.findViewById(R.id.contact_support_txtview);
        layoutRequestFill  = (RelativeLayout) dealerTabView.findViewById(R.id.request_fill_layout);
        buttonRequestFill = (Button) dealerTabView.findViewById(R.id.request_fill_button);
        imgbtnSendRequest = (CustomWebImageButton) dealerTabView.findViewById(R.id.img_btn_send_request);
        txtViewFillPrice = (TextView) dealerTabView.findViewById(R.id.fill_price_txtview);
        txtViewFillRequest = (TextView) dealerTabView.findViewById(R.id.request_fill_txtview);
        openingHoursListView = (ListView) dealerTabView.findViewById(R.id.opening_hours_list_view);
        openingHoursTxtView = (TextView) dealerTabView.findViewById(R.id.opening_hours_txtview);

        btnTank = (ImageButton) mUnitFragmentTabs.findViewById(R.id.btn_tank_view);
        btnChart = (ImageButton) mUnitFragmentTabs.findViewById(R.id.btn_chart_view);
        btnCompany = (ImageButton) mUnitFragmentTabs.findViewById(R.id.btn_dealer_view);
        // Set colors for all tabs
        unselectedTabColor = getResources().getColor(R.color.UnselectedIconColor);
        selectedTabColor = getUnitActivity().getUnitSkin().getButtonColor();
        commTextView.setTextColor(getUnitActivity().getUnitSkin().getBannerTextColor());
        // mIndex starts at 0, so the tank tab gets the selected tint before setLayoutsVisiblity
        // runs at the end of this method.
        btnTank.setColorFilter(selectedTabColor);
        buttonRequestFill.setTextColor(getUnitActivity().getUnitSkin().getButtonColor());

        // Must follow the lookups above, since every listener is attached to a view found there.
        setOnClickListeners();

        // Created empty here so campaign and dealer callbacks, and the contact buttons' listeners,
        // always have an object to fill or read, even before any response arrives.
        companyCampaigns = new ArrayList<CompanyCampaign>();
        dealer = new Dealer();

        // Registers this fragment with the activity, which can then reach it directly.
        getUnitActivity().setUnitFragment(this);

        ActionBar actionBar = getUnitActivity().getSupportActionBar();
        Drawable toggleDrawable = ContextCompat.getDrawable(getUnitActivity().getApplicationContext(), R.drawable.ic_list);
        getUnitActivity().updateHomeIndicatorDrawable(actionBar, getUnitActivity().getUnitSkin().getButtonColor(), toggleDrawable);

        loadingErrorMsg.setTextColor(getActivity().getResources().getColor(R.color.secondary_text_color));
        // Draws the level the activity already holds; setViewsData redraws it on resume and
        // loadUnitLevels refreshes it from the server.
        mPropaneTank.setTankLevel(getUnitActivity().getCurrentLevel().intValue());
        loadingIndicator.getIndeterminateDrawable().setColorFilter(getUnitActivity().getUnitSkin().getMainColor(), PorterDuff.Mode.MULTIPLY);

        // Must run before the shape, logo and weather steps below, because it fills tankFormType,
        // companyImageId and the coordinates they read.
        readUnitInfo();

        mPropaneTank.setTankShape(TankShapeHelper.TankShape.fromInt(tankFormType));
        mPropaneScale.setTankShape(TankShapeHelper.TankShape.fromInt(tankFormType));

        // Switches the scale to its branded drawing mode; invalidate then forces a redraw with the
        // new shape and mode.
        mPropaneScale.setIsBrandedView(true);

        mPropaneScale.invalidate();

        loadImage(companyImageId);

        // Sets up the chart axes and style only; data points are added later by initChartData once
        // levels have loaded.
        initChart();
        setHasOptionsMenu(true);

        getWeatherInfo();
        // Contact buttons start hidden and are shown one by one by setDealerDetails after the
        // dealer request returns.
        hideDealerDetails();
        setLayoutsVisiblity(mIndex);

        return view;
    }

    /**
     * Copies the unit's ids, logo id, tank shape and coordinates out of the activity's unit info,
     * in that order, and leaves every field unchanged when the info is null. getString and
     * getDouble throw JSONException on a missing key, which ends the reading at that key. For
     * example, a missing "Longitude" leaves both coordinates at 0, so the weather request is
     * skipped. TankFormType uses optInt with the default shape, so a missing key there never
     * throws.
     */
    private void readUnitInfo() {
        JSONObject unitInfo = null;

        try {
            unitInfo = getUnitActivity().getUnitInfo();
            if (unitInfo == null)
                return;

            unitId = unitInfo.getString("Id");
            companyId = unitInfo.getString("CompanyId");
            companyImageId = unitInfo.getString("CompanyImageId");
            tankFormType = unitInfo.optInt("TankFormType", TankShapeHelper.TankShape.DEFAULT.getValue());
            longitude = unitInfo.getDouble("Longitude");
            latitude = unitInfo.getDouble("Latitude");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    /**
     * Tabs map to indexes 0 tank, 1 chart and 2 dealer. The other listeners read dealer,
     * dealerPhoneNumber and unit info when tapped, not when attached, so they see whatever the
     * latest responses left there.
     */
    private void setOnClickListeners(){

        btnTank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutsVisiblity(0);
            }
        });

        btnChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutsVisiblity(1);
            }
        });

        btnCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutsVisiblity(2);
            }
        });

        buttonCallService.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only from Marshmallow on is CALL_PHONE granted at run time; if it is not yet
                // granted, this tap only asks for it and places no call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    //On vérifie si on n'a pas la permission
                    if ( ContextCompat.checkSelfPermission( getNeeVoActivity(), Manifest.permission.CALL_PHONE ) != PackageManager.PERMISSION_GRANTED )
                    {
                        //On demande la permission, le premier paramètre est instance de l'activité
                        //le deuxième paramètre est un tableau correspondant aux permissions que
                        //l'application doit demander (ce qui n'empêche pas de demander plusieurs
                        //permissions d'un coup, et le troisième correspond à une valeur arbitraire
                        //que je choisis à 1 ici, et qui servira aussi à identifier des permissions)
                        ActivityCompat.requestPermissions( getNeeVoActivity(), new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE_PERMISSION );
                    }
                    else
                    {
                        callSupportPhoneNumber();
                    }
                }
                else
                {
                    //Si on est en-dessous de Marshmallow, inutile de vérifier
                    //si on a la permission puisque cette dernière est accordée
                    //de façon permanente lors de l'installation
                    callSupportPhoneNumber();
                }

            }
        });

        // Asks for confirmation first, and only the positive button sends the fill request.
        buttonRequestFill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.question_fill_title))
                        .setMessage(getResources().getString(R.string.question_fill_msg))
                        .setPositiveButton(R.string.common_action_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendFillRequest();
                            }
                        })
                        .setNegativeButton(R.string.common_action_no, null)
                        .create();
                // Touches outside the dialog do not dismiss it, so it ends only through yes or no.
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }
        });

        // Same confirmation flow as the request fill button, for the image button version of that
        // action.
        imgbtnSendRequest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.question_fill_title))
                        .setMessage(getResources().getString(R.string.question_fill_msg))
                        .setPositiveButton(R.string.common_action_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendFillRequest();
                            }
                        })
                        .setNegativeButton(R.string.common_action_no, null)
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }
        });

        // Hides the error and shows the spinner at once, then loads again; the load's callbacks
        // call setLayoutsVisiblity, which replaces this state with the chart or the error.
        buttonReloadData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingErrorLayout.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
                loadUnitLevels();
            }
        });

        imgbtnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this

                // The dealer's address goes in EXTRA_EMAIL as a one-element array, as that extra
                // expects an array of recipients.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{dealer.getEmail()});
                // The chooser is started only when some installed activity resolves the intent, so
                // a device with no mail app does nothing here instead of failing.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(Intent.createChooser(intent, null), 0);
                }
            }
        });

        imgbtnWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No resolve check here; setDealerDetails shows this button only when the website
                // passes URLUtil.isValidUrl.
                Uri uri = Uri.parse(dealer.getWebsite());
                Intent openLink = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(openLink);
            }
        });

        imgbtnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(dealer.getFacebookUrl());
                Intent openLink = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(openLink);
            }
        });

        imgbtnMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The link is built by appending the dealer's messenger id to a fixed web address
                // and opened with ACTION_VIEW, so a browser or a matching app handles it.
                intent.setData(Uri.parse("http://m.me/" + dealer.getMessengerId()));
                startActivity(intent);
            }
        });
    }




    /**
     * Configures a static chart: all touch, drag, zoom and highlight handling is off, the legend
     * and description are hidden, and the right axis draws nothing. The left axis is fixed at 0 to
     * 100 with dashed grid lines. The x axis is fixed at 0 to 90 with about three labels at the
     * bottom; initChartData uses each reading's position in the list as its x value, so positions
     * 0 through 90 fall inside that range.
     */
    private void initChart() {

        int chartGraduationColor = Color.argb(255, 71, 78, 101);
        int chartLabelsTextColor = Color.argb(255, 54, 54, 54);

        Typeface fontRegular = ResourcesCompat.getFont(getUnitActivity(), R.font.roboto_condensed_regular);
        Typeface fontBold = ResourcesCompat.getFont(getUnitActivity(), R.font.roboto_condensed_bold);

        Description description = new Description();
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

        // hide the right axis
        mLevelsChart.getAxisRight().setDrawLabels(false);
        mLevelsChart.getAxisRight().setDrawGridLines(false);
        mLevelsChart.getAxisRight().setDrawAxisLine(false);

        // left axis (vertical)
        mLevelsChart.getAxisLeft().setAxisMaximum(100f);
        mLevelsChart.getAxisLeft().setAxisMinimum(0f);
        mLevelsChart.getAxisLeft().enableGridDashedLine(10f, 10f, 0f);
        mLevelsChart.getAxisLeft().setDrawAxisLine(false);

        // bottom axis (horizontal)
        mLevelsChart.getXAxis().setAxisMinimum(0);
        mLevelsChart.getXAxis().setAxisMaximum(90);
        mLevelsChart.getXAxis().setAvoidFirstLastClipping(true);
        mLevelsChart.getXAxis().setLabelCount(3, false);
        mLevelsChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mLevelsChart.getXAxis().setDrawAxisLine(false);
        mLevelsChart.getXAxis().setDrawGridLines(false);

        // apply different colors to the axes
        mLevelsChart.getAxisRight().setAxisLineColor(chartGraduationColor);
        mLevelsChart.getAxisLeft().setGridColor(chartGraduationColor);
        mLevelsChart.getAxisLeft().setTextColor(chartLabelsTextColor);
        mLevelsChart.getAxisLeft().setTypeface(fontRegular);
        mLevelsChart.getXAxis().setTextColor(chartLabelsTextColor);
        mLevelsChart.getXAxis().setTypeface(fontBold);

        mLevelsChart.getAxisLeft().setValueFormatter(null);
        mLevelsChart.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Turns the activity's unit levels array into the chart's data. Each reading's x value is its
     * index i, and its y value is the parsed "Level". Month labels are added once per run of equal
     * consecutive months: readings dated early January, late January and early February give the
     * labels January and February. A JSONException stops the loop, and the readings gathered
     * before it are still plotted.
     */
    private void initChartData() {

        int chartLineColor = getUnitActivity().getUnitSkin().getChartLineColor();

        Float levelValue;

        List<String> xAxisLabels = new ArrayList<String>();
        List<Entry> entries = new ArrayList<Entry>();
        Date levelDate = null;
        Calendar cal = null;
        String previousMonth = null;
        String monthName;
        String levelStr;

        try {
            for (int i = 0; i < (getUnitActivity().getUnitLevels().length()); i++) {
                JSONObject graphData = getUnitActivity().getUnitLevels().getJSONObject(i);
                // The "Date" string is parsed by DateUtils, then a Calendar gives the zero-based
                // month used by the switch below.
                levelDate = DateUtils.parseString(graphData.getString("Date"), false);
                cal = Calendar.getInstance();
                cal.setTime(levelDate);
                switch (cal.get(Calendar.MONTH)) {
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
                    default:
                        monthName = "";
                }
                // Compares with the month of the previous reading only, so a month that comes back
                // after a different month gets a second label.
                if (previousMonth == null || !previousMonth.equals(monthName)) {
                    xAxisLabels.add(monthName);
                    previousMonth = monthName;
                }

                levelStr = graphData.getString("Level");

                if (levelStr != "null") {
                    levelValue = Float.parseFloat(levelStr);
                    entries.add(new Entry(i, levelValue));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The collected labels are handed to MonthAxisValueFormatter, which formats the x axis
        // values.
        MonthAxisValueFormatter formatter = new MonthAxisValueFormatter(xAxisLabels);
        mLevelsChart.getXAxis().setValueFormatter(formatter);

        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setLineWidth(3);
        dataSet.setColor(chartLineColor);
        // HORIZONTAL_BEZIER smooths the line between readings; circles and value labels are off so
        // only the curve is drawn.
        dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        // The last entry is copied into its own data set so that only the newest reading gets a
        // circle marker; with no entries this set stays empty and no marker is drawn.
        List<Entry> lastPointEntry = new ArrayList<Entry>();
        if (entries.size() > 0) {
            lastPointEntry.add(entries.get(entries.size() - 1));
        }

        LineDataSet lastPointDataSet = new LineDataSet(lastPointEntry, "");
        lastPointDataSet.setDrawCircleHole(true);
        lastPointDataSet.setCircleHoleRadius(1);
        lastPointDataSet.setDrawCircles(true);
        lastPointDataSet.setCircleRadius(4);
        lastPointDataSet.setCircleColor(chartLineColor);
        lastPointDataSet.setDrawValues(false);
        lastPointDataSet.setLineWidth(3);
        lastPointDataSet.setColor(chartLineColor);
        lastPointDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        lastPointDataSet.setHighlightEnabled(true);

        // The full line is added first and the last-point set second, so the marker is drawn over
        // the line.
        LineData lineData = new LineData();
        lineData.addDataSet(dataSet);
        lineData.addDataSet(lastPointDataSet);

        mLevelsChart.setData(lineData);
    }

    /**
     * Inflates the simple details menu, then lets the base class tint its items with
     * updateMenuColors.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_simple_details,menu);
        super.updateMenuColors(menu);
    }

    /**
     * The details item opens EditUnitBrandedFragment through the activity's navigateTo. The method
     * returns true for every item, so the selection is always reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.action_details)
        {
            EditUnitBrandedFragment editUnitBrandedFragment = new EditUnitBrandedFragment();
            getNeeVoActivity().navigateTo(editUnitBrandedFragment, "EditUnitBrandedFragment");
        }

        return true;
    }

    private UnitBrandedActivity getUnitActivity() {
        return  (UnitBrandedActivity) getNeeVoActivity();
    }

    /**
     * Reloads the screen every time it returns to the foreground. The title is the custom name, or
     * else the serial number with no decimals, so 123456.0 is shown as 123456. A missing key
     * throws inside the try, which skips the later steps in it, including the dealer load. The
     * steps after the catch still run: the stored level is drawn first, then fresh levels and
     * campaigns are requested.
     */
    @Override
    public void onResume() {

        try {

            String customName = getUnitActivity().getUnitInfo().getString("CustomName");
            Double serialNumber = getUnitActivity().getUnitInfo().getDouble("SerialNumber");
            isNotifyCriticalLevelsEnabled = getUnitActivity().getUnitInfo().getBoolean("NotifyCriticalLevels");
            Boolean isFillRequestAvailable = getUnitActivity().getUnitInfo().getBoolean("CompanyFillRequestAvailable");
            String dealerId = getUnitActivity().getUnitInfo().getString("DealerId");
            String dealerPriceLiters = "";

            if (customName == null || customName == "null")
                setActivityTitle(String.format(Locale.getDefault(), "%.0f", serialNumber));
            else
                setActivityTitle(customName);

            // The fill request section is shown only when the company offers fill requests, and
            // the price line inside it is shown only when a price string is present.
            if (isFillRequestAvailable) {
                layoutRequestFill.setVisibility(View.VISIBLE);
                if (dealerPriceLiters != "") {
                    txtViewFillPrice.setVisibility(View.VISIBLE);
                    txtViewFillPrice.setText(String.format(Locale.getDefault(), getResources().getString(R.string.screen_retailer_information_fill_price_text), dealerPriceLiters));
                } else {
                    txtViewFillPrice.setVisibility(View.GONE);
                }
            }
            else {
                layoutRequestFill.setVisibility(View.GONE);
            }
            loadDealerDetails(dealerId);

            // getView is non-null here because onCreateView has already returned the root view.
            hideKeyboardFrom(getActivity(), getView());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // setViewsData draws the level already held before loadUnitLevels asks for a new one, so
        // the tank is not blank while the request runs.
        super.onResume();

        setViewsData();
        loadUnitLevels();

        setLayoutsVisiblity(mIndex);
        fetchCampaigns();
    }

    /**
     * Clears isLoadingChartData so that a request left unfinished at pause does not block
     * loadUnitLevels on the next resume. The current weather is saved into weatherBundle so the
     * next getWeatherInfo can restore it.
     */
    @Override
    public void onPause() {
        isLoadingChartData = false;

        //save weather data in its binder on pause
        weatherBundle = buildWeatherBundle();

        super.onPause();
    }

    /**
     * Hides the soft keyboard using the given view's window token; context and view must be
     * non-null, as both are dereferenced.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Redraws the tank at the current level and rebuilds the chart's limit lines; it does nothing
     * while the level is unknown. Limit lines are removed first, so repeated resumes never stack
     * duplicates. When critical-level notifications are enabled, the upper and lower levels start
     * at 95 and 5 and take NotifyAt1 and NotifyAt2 from unit info when those are present. The same
     * two values go to the scale's limits and to two labeled chart lines.
     */
    private void setViewsData() {
        if (getUnitActivity().getCurrentLevel() == null) {
            return;
        }

        mPropaneTank.setTankLevel(getUnitActivity().getCurrentLevel().intValue());
        mPropaneTank.invalidate();

        mLevelsChart.getAxisLeft().removeAllLimitLines();

        if (isNotifyCriticalLevelsEnabled) {
            int notifyAt1 = CRITICAL_LEVEL_MAX_VALUE;
            int notifyAt2 = CRITICAL_LEVEL_MIN_VALUE;

            try {
                if (getUnitActivity().getUnitInfo().getString("NotifyAt1") != "null") {
                    notifyAt1 = getUnitActivity().getUnitInfo().getInt("NotifyAt1");
                }
                if (getUnitActivity().getUnitInfo().getString("NotifyAt2") != "null") {
                    notifyAt2 = getUnitActivity().getUnitInfo().getInt("NotifyAt2");
                }

                mPropaneScale.setLimit1(notifyAt1);
                mPropaneScale.setLimit2(notifyAt2);

                LimitLine ll1 = new LimitLine(notifyAt1);
                ll1.setLineWidth(1f);
                ll1.setLineColor(Color.argb(255, 221, 154, 102));
                ll1.setTextColor(Color.argb(255, 221, 154, 102));
                ll1.setTextSize(11.8f);
                ll1.setTypeface(Typeface.DEFAULT_BOLD);
                ll1.setLabel(String.valueOf(notifyAt1));
                // The upper line is labeled above itself and the lower one below itself, so their
                // labels stay apart when the two levels are close.
                ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                mLevelsChart.getAxisLeft().addLimitLine(ll1);

                LimitLine ll2 = new LimitLine(notifyAt2);
                ll2.setLineWidth(1f);
                ll2.setLineColor(Color.argb(255, 206, 90, 65));
                ll2.setTextColor(Color.argb(255, 206, 90, 65));
                ll2.setTextSize(11.8f);
                ll2.setTypeface(Typeface.DEFAULT_BOLD);
                ll2.setLabel(String.valueOf(notifyAt2));
                ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
                mLevelsChart.getAxisLeft().addLimitLine(ll2);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            mPropaneScale.invalidate();
        }

    }

    /**
     * Requests the unit's current level and graph data once at a time. On success it stores both
     * in the activity, rebuilds the chart data and sets the loaded flag. A response missing either
     * key throws JSONException and leaves didLoadChartData false, so the chart tab shows the error
     * with the reload button. Every path in both callbacks ends with setLayoutsVisiblity so the
     * chart tab updates.
     */
    private void loadUnitLevels() {
        if (isLoadingChartData)
            return;

        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        if (getUnitActivity() == null) {
            return;
        }

        // didLoadChartData is cleared here, so the chart tab shows the spinner during the request
        // and not the previous chart.
        isLoadingChartData = true;
        didLoadChartData = false;

        try {
            webProxy.getPropaneLevels(unitId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        // If CurrentLevel or GraphLevelsData is missing, the JSONException shows
                        // the error layout with the reload button.
                        Double currentLevel = response.getJSONObject().getDouble("CurrentLevel");
                        // The activity is fetched again inside the callback because the fragment
                        // may have been detached while the request ran; nothing is written when it
                        // is gone.
                        UnitBrandedActivity unitActivity = getUnitActivity();
                        if (unitActivity != null) {
                            unitActivity.setCurrentLevel(currentLevel);
                            unitActivity.setUnitLevels(response.getJSONObject().getJSONArray("GraphLevelsData"));
                            initChartData();
                            isLoadingChartData = false;
                            didLoadChartData = true;
                            setLayoutsVisiblity(mIndex);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isLoadingChartData = false;
                        setLayoutsVisiblity(mIndex);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    isLoadingChartData = false;
                    didLoadChartData = false;
                    setLayoutsVisiblity(mIndex);
                }
            });
        } catch (MissingCredentialsException e) {
            isLoadingChartData = false;
            e.printStackTrace();
        }
    }

    /**
     * Fetches the dealer record and fills the shared dealer object in place, then shows a contact
     * button for each usable field. A parse failure or an error response hides all contact buttons
     * instead. It returns early without a request when the activity is gone.
     */
    private void loadDealerDetails(String dealerId) {

        if (getUnitActivity() == null) {
            return;
        }
        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {
            webProxy.getDealerDetails(dealerId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        //this will populate the loaded dealer details
                        dealer.initFromJson(response.getJSONObject());

                        setDealerDetails();
                    } catch (JSONException e) {
                        //the dealer data couldn't be read, we need to hide its details
                        hideDealerDetails();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    //we need to hide the dealer details since there was an error
                    hideDealerDetails();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides only the five contact buttons; the fill request section and the opening hours are left
     * as they are.
     */
    private void hideDealerDetails() {

        buttonCallService.setVisibility(View.GONE);
        imgbtnEmail.setVisibility(View.GONE);
        imgbtnWebsite.setVisibility(View.GONE);
        imgbtnFacebook.setVisibility(View.GONE);
        imgbtnMessenger.setVisibility(View.GONE);

    }

    /**
     * Shows each contact button only when its field holds real data. Phone, email and messenger
     * must be non-null, non-empty and not the text "null". Website and social links must also pass
     * URLUtil.isValidUrl, so a bare host name without a scheme keeps its button hidden. It also
     * stores the phone number that callSupportPhoneNumber dials.
     */
    private void setDealerDetails() {

        if (dealer != null) {
            dealerPhoneNumber = dealer.getPhoneNumber();
            String emailAdress = dealer.getEmail();
            String dealerWebsite = dealer.getWebsite();
            String facebookUrl = dealer.getFacebookUrl();
            String messengerID = dealer.getMessengerId();

            //show the call button if there is a phone number
            if (dealerPhoneNumber != null && dealerPhoneNumber != "null" && !dealerPhoneNumber.isEmpty())
                buttonCallService.setVisibility(View.VISIBLE);
            else
                buttonCallService.setVisibility(View.GONE);

            //show the email button if the dealer has an email address
            if (emailAdress != null && !emailAdress.equals("") && !emailAdress.equals("null"))
                imgbtnEmail.setVisibility(View.VISIBLE);
            else
                imgbtnEmail.setVisibility(View.GONE);

            //show the website button if the dealer's website address is valid
            if (dealerWebsite != null && !dealerWebsite.equals("") && !dealerWebsite.equals("null") && URLUtil.isValidUrl(dealerWebsite)) {
                imgbtnWebsite.setVisibility(View.VISIBLE);
            } else {
                imgbtnWebsite.setVisibility(View.GONE);
            }

            if (facebookUrl != null && !facebookUrl.equals("") && !facebookUrl.equals("null") && URLUtil.isValidUrl(facebookUrl)) {
                imgbtnFacebook.setVisibility(View.VISIBLE);
            } else {
                imgbtnFacebook.setVisibility(View.GONE);
            }

            if (messengerID != null && !messengerID.equals("") && !messengerID.equals("null"))
                imgbtnMessenger.setVisibility(View.VISIBLE);
            else
                imgbtnMessenger.setVisibility(View.GONE);
        }
    }


    /**
     * Forwards tab changes from the outside tab listener to the same method the tab buttons use.
     */
    @Override
    public void onSelectedIndexChanged(int index) {
        setLayoutsVisiblity(index);
    }

    /**
     * Selected tab: 0 is the tank, 1 is the chart, and any other value is the dealer panel.
     */
    private int mIndex = 0;
    /**
     * Shows the views of the chosen tab, hides the others and tints the matching tab icon. On the
     * tank tab the outdoor temperature appears only when weather was fetched. On the chart tab the
     * loading container is always visible and the flags choose its content: a load in flight shows
     * the spinner, a finished load shows the chart, and anything else shows the error. For
     * example, after onError both flags are false, so the error layout is shown.
     */
    public void setLayoutsVisiblity(int index) {
        mIndex = index;
        if (mIndex == 0) {

            mPropaneScale.setVisibility(View.VISIBLE);
            mPropaneTank.setVisibility(View.VISIBLE);
            mLevelsChart.setVisibility(View.INVISIBLE);
            dealerTabView.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);

            //update colored buttons
            btnTank.setColorFilter(selectedTabColor);
            btnChart.setColorFilter(unselectedTabColor);
            btnCompany.setColorFilter(unselectedTabColor);

            if (didFetchWeather)
                outdoorTempLayout.setVisibility(View.VISIBLE);
        }
        else if (mIndex == 1) {

            mPropaneScale.setVisibility(View.INVISIBLE);
            mPropaneTank.setVisibility(View.INVISIBLE);
            dealerTabView.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);

            //update colored buttons
            btnTank.setColorFilter(unselectedTabColor);
            btnChart.setColorFilter(selectedTabColor);
            btnCompany.setColorFilter(unselectedTabColor);

            outdoorTempLayout.setVisibility(View.INVISIBLE);

            if (isLoadingChartData) {
                loadingErrorLayout.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
            } else if (!isLoadingChartData && didLoadChartData) {
                loadingErrorLayout.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.VISIBLE);
            } else {
                loadingIndicator.setVisibility(View.INVISIBLE);
                mLevelsChart.setVisibility(View.INVISIBLE);
                loadingErrorLayout.setVisibility(View.VISIBLE);
                // Raises the error layout above its siblings so the reload button can be seen and
                // tapped.
                loadingErrorLayout.bringToFront();
            }
        }
        else {

            mPropaneScale.setVisibility(View.INVISIBLE);
            mPropaneTank.setVisibility(View.INVISIBLE);
            mLevelsChart.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            // Scrolls the dealer panel back to the top each time the tab is opened.
            dealerTabView.smoothScrollTo(0,0);
            dealerTabView.setVisibility(View.VISIBLE);

            //update colored buttons
            btnTank.setColorFilter(unselectedTabColor);
            btnChart.setColorFilter(unselectedTabColor);
            btnCompany.setColorFilter(selectedTabColor);

            outdoorTempLayout.setVisibility(View.INVISIBLE);
        }
    }


    //Company campaigns
    private void fetchCampaigns() {
        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {
            webProxy.getCompanyCampaigns(companyId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {

                    companyCampaigns.clear();
                    CompanyCampaign campaign;
                    try {
                        for (int i  = 0; i < response.getJSONArray().length(); i++) {
                            campaign = new CompanyCampaign();
                            campaign.initFromJson(response.getJSONArray().getJSONObject(i));
                            companyCampaigns.add(campaign);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setCommTextView();
                }

                @Override
                public void onError(int errorCode) {
                    setCommTextView();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the first campaign's description in the banner, or hides the banner when the list is
     * empty. When the campaign has a valid URL, a link icon tinted with the banner text color is
     * added, and tapping the banner counts the click before opening the URL.
     */
    public void setCommTextView() {

        if (companyCampaigns != null && companyCampaigns.size() > 0) {
            //FOR NOW ITS ONLY THE FIRST ONE
            final String message = companyCampaigns.get(0).getDescription();
            commTextView.setVisibility(View.VISIBLE);

            final String campaignUrl = companyCampaigns.get(0).getUrl();
            if (campaignUrl != null && !campaignUrl.equals("") && !campaignUrl.equals("null") && URLUtil.isValidUrl(campaignUrl)) {
                ImageSpan imageSpan = new ImageSpan(getActivity().getApplicationContext(), R.drawable.ic_open_external_link_blue, ImageSpan.ALIGN_BOTTOM);
                imageSpan.getDrawable().setColorFilter(getUnitActivity().getUnitSkin().getBannerTextColor(), PorterDuff.Mode.SRC_IN);

                // Two spaces are appended and the icon span covers only the last one, so one space
                // stays between text and icon; the message "Promo" becomes seven characters with
                // the icon on index 6.
                SpannableString ss = new SpannableString(message.concat("  "));
                ss.setSpan(imageSpan, ss.length() -1 , ss.length(), 0);
                commTextView.setText(ss);

                final String campaignId = companyCampaigns.get(0).getCampaignId();
                commTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //sent notification
                        updateCampaignClickCount(campaignId);
                        //open link
                        Uri uri = Uri.parse(campaignUrl);
                        Intent openLink = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(openLink);
                    }
                });

            } else {
                commTextView.setText(message);
            }

        } else {
            commTextView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Reports a campaign click to the server; both callbacks are empty, so the result never
     * affects the screen.
     */
    private void updateCampaignClickCount(String campaignId) {
        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {
            webProxy.updateCampaignClickCount(campaignId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                }

                @Override
                public void onError(int errorCode) {
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks the logo id, preferring the skin's image id over the unit's company image id. A usable
     * id is shown from the file cached under that id, or fetched from the server when no file
     * exists yet; with no usable id the logo view is hidden.
     */
    private void loadImage(String imageId) {
        if (getUnitActivity().getUnitSkin().getImageId() != null && ! getUnitActivity().getUnitSkin().getImageId().equals("null") )
            imageId = getUnitActivity().getUnitSkin().getImageId();

        if (imageId !=null && !imageId.equals("00000000-0000-0000-0000-000000000000") && !imageId.equals("null")) {
            File image = new File(getImagePath(imageId));
            if (image.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                imgViewRetailerLogo.setVisibility(View.VISIBLE);
                imgViewRetailerLogo.setImageBitmap(bitmap);
            } else {
                loadImageFromServer(imageId);
            }
        } else {
            imgViewRetailerLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Places each image in the app's internal files directory under its id, so loadImage reads
     * from the same path loadImageFromServer writes to.
     */
    private String getImagePath(String imageId) {
        File imagePath = new File(this.getNeeVoActivity().getApplicationContext().getFilesDir(), imageId);
        return imagePath.getAbsolutePath();
    }

    /**
     * Decodes the Base64 "Image" field, shows the bitmap, then writes it as a PNG at the cached
     * path so the next loadImage reads it from disk. The broad catch also covers a failed write
     * after the image is already shown, and a byte array that decodes to no bitmap, which makes
     * the compress call throw.
     */
    private void loadImageFromServer(String imageId) {
        WebProxy webProxy = new WebProxy(this.getNeeVoActivity());

        try {
            webProxy.getImage(imageId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        byte[] imageAsBytes = Base64.decode(response.getJSONObject().getString("Image"), Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                        imgViewRetailerLogo.setVisibility(View.VISIBLE);
                        imgViewRetailerLogo.setImageBitmap(bitmap);

                        FileOutputStream fos = new FileOutputStream(getImagePath(imageId));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.info_error), Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }


    /**
     * ACTION_CALL dials dealerPhoneNumber directly, which needs the CALL_PHONE permission; any
     * failure to start the call is caught and a toast is shown instead.
     */
    public void callSupportPhoneNumber() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + dealerPhoneNumber));
            startActivity(callIntent);
        } catch (Exception e) {
            Toast.makeText(this.getActivity(), "Unable to complete action. Device does not support voice calling.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a fill request for the unit's Id and shows a dialog chosen by the "SendFillRequest"
     * code in the response. Code 1 shows the success text, followed on a new line by the custom
     * message when the response has a non-empty one. Code 2 shows the limit warning and code 3 the
     * error text. Any other code, or a parse failure, leaves title and message empty, so no dialog
     * appears.
     */
    public void sendFillRequest() {
        JSONObject unitInfo = null;
        SendFillRequestQuery query = new SendFillRequestQuery();
        WebProxy webProxy = new WebProxy(this.getNeeVoActivity());

        try {
            unitInfo = getUnitActivity().getUnitInfo();
            query.setPropaneDeviceId(unitInfo.getString("Id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            webProxy.sendFillRequest(query, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    String title = "";
                    String message = "";

                    try {

                        int sendFillRequest = response.getJSONObject().getInt("SendFillRequest");
                        if (sendFillRequest ==  1) {
                            title = getResources().getString(R.string.fill_request_response_alert_success_title);
                            message = getResources().getString(R.string.fill_request_response_alert_success_message);
                            // isNull is checked first so a JSON null custom message gives Java
                            // null instead of the text "null", and nothing is added to the
                            // message.
                            String customMessage = response.getJSONObject().isNull("FillRequestCustomMesssage") ? null : response.getJSONObject().getString("FillRequestCustomMesssage");
                            if (customMessage != null && !customMessage.equals("") && !customMessage.isEmpty()) {
                                message = message + "\n";
                                message = message + response.getJSONObject().getString("FillRequestCustomMesssage");
                            }
                        }
                        else if (sendFillRequest == 2) {
                            title = getResources().getString(R.string.fill_request_response_alert_limit_warning_title);
                            message = getResources().getString(R.string.fill_request_response_alert_limit_warning_message);
                        }
                        else if (sendFillRequest == 3) {
                            title = getResources().getString(R.string.fill_request_response_alert_error_title);
                            message = getResources().getString(R.string.fill_request_response_alert_error_message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (title != "" && message != "") {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setNeutralButton(getResources().getString(R.string.common_action_ok), null).show();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    // A failed request shows the general error toast rather than a dialog.
                    Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the current weather under the same keys that getWeatherInfo reads back.
     */
    private Bundle buildWeatherBundle() {
        Bundle bundle = new Bundle();
        bundle.putDouble("WeatherTemperature", weatherTemperature);
        bundle.putInt("WeatherCondition", weatherId);
        return bundle;
    }


    /**
     * Restores weather from weatherBundle when one was saved, else asks the live service. A
     * restored reading counts as fetched only when both temperature and condition id are nonzero,
     * so a saved temperature of exactly 0 is treated as no data and the outdoor layout stays
     * hidden.
     */
    private void getWeatherInfo() {

        didFetchWeather = false;

        if (weatherBundle == null) {
            getLiveWeatherInfo();
        } else {
            weatherTemperature = weatherBundle.getDouble("WeatherTemperature");
            weatherId = weatherBundle.getInt("WeatherCondition");
            didFetchWeather = weatherTemperature != 0 && weatherId != 0;
            setWeatherConditions();
        }
    }

    /**
     * Runs only when the remote config flag "WeatherActivated" is true and both coordinates are
     * nonzero. It logs an analytics event, turns the user's measurement system into the units
     * string for the OpenWeatherMap request, and fetches the current weather for the unit's
     * coordinates. The work runs on the io scheduler and results come back on the main thread,
     * where the views may be touched. The "feels_like" temperature and the first condition id are
     * kept.
     */
    private void getLiveWeatherInfo() {

        if (FirebaseRemoteConfig.getInstance().getBoolean("WeatherActivated") && latitude !=0 && longitude != 0) {

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WeathermapAPI");
            FirebaseAnalytics.getInstance(getNeeVoActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            UnitMeasurementSystemHelper unitMeasurementSystemHelper = new UnitMeasurementSystemHelper();
            String openWeatherMapApiKey = FirebaseRemoteConfig.getInstance().getString("WeathermapAPIKEY");

            unitMeasurementSystemHelper.getUnitSystem(getNeeVoActivity())
                    .map(unitSystem -> getString(unitMeasurementSystemHelper.getUnitMeasurementForWeatherAPI(unitSystem.getValue())))
                    .flatMap(unitSystem -> Single.create(emitter -> AndroidNetworking.get("https://api.openweathermap.org/data/2.5/weather?lat=" + latitude + "&lon=" + longitude + "&units=" + unitSystem + "&appid=" + openWeatherMapApiKey)
                            .build()
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The response is passed on as text, and the subscriber below
                                    // parses it back into a JSONObject.
                                    emitter.onSuccess(response.toString());
                                }

                                @Override
                                public void onError(ANError anError) {
                                }
                            })))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> {
                                JSONObject jsonObject = new JSONObject((String) response);
                                JSONObject main;
                                try {
                                    main = jsonObject.getJSONObject("main");
                                    weatherTemperature = main.getDouble("feels_like");
                                    JSONArray weather = jsonObject.getJSONArray("weather");
                                    weatherId = weather.getJSONObject(0).getInt("id");
                                    didFetchWeather = true;
                                    setWeatherConditions();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    didFetchWeather = false;
                                    setWeatherConditions();

                                }
                            },
                            throwable -> Timber.e("TEMPERATURE ERROR"));
        }

        // Runs at once, before any response, with didFetchWeather still false from getWeatherInfo,
        // so the outdoor layout stays hidden until the response arrives or when no request was
        // made.
        setWeatherConditions();

    }

    /**
     * With weather data, shows the temperature rounded to a whole degree, so 21.6 becomes 22º, and
     * the condition icon from WeatherConditionHelper. It then calls setLayoutsVisiblity so the
     * layout appears only when the tank tab is selected. Without data it hides the outdoor layout.
     */
    private void setWeatherConditions() {

        if (didFetchWeather) {
            outdoorTempTextView.setText(String.format(Locale.getDefault(), "%.0fº", weatherTemperature));
            WeatherConditionHelper weatherConditionHelper = new WeatherConditionHelper();
            Drawable iconDrawable = weatherConditionHelper.getWeatherIcon(getNeeVoActivity(), weatherId);
            outdoorTempImgView.setImageDrawable(iconDrawable);
            setLayoutsVisiblity(mIndex);
        } else {
            outdoorTempLayout.setVisibility(View.INVISIBLE);
        }
    }

}
