/*
 * Lets the user edit one unit's custom name and notification settings. onCreateView binds the
 * widgets and hides the call and fill buttons, then wires the switches and range bar to this
 * fragment and starts loadUnitDetails. That load mixes server details (capacity, notification
 * flags, thresholds) with the host UnitBrandedActivity's unit info (serial, name, level). The save
 * menu item calls saveUnitDetails, which sends the widget values in an
 * UpdatePropaneDeviceRequestQuery and, on success, writes them into the activity's unit info
 * before going back. The host must be a UnitBrandedActivity because getUnitActivity casts to it.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.services.queries.UpdatePropaneDeviceRequestQuery;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.widgets.RangeSeekBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUnitBrandedFragment extends NeeVoBrandedFragment implements CompoundButton.OnCheckedChangeListener, RangeSeekBar.OnRangeSeekBarChangeListener{

	private TextView levelTextView;
	private TextView capacityTextView;
	private TextView serialNumberTextView;
	private EditText customNameTextView;
	private Switch alertsSwitch;
	private Switch fillDetectionSwitch;
	private TextView notifyDispatchTextView;
	private Switch notifyDispatchSwitch;
	private Button buttonCallService;
	private Button buttonRequestFill;
	
	/**
	 * The selected maximum stands for NotifyAt1 and the selected minimum for NotifyAt2, both when
	 * loading and when saving.
	 */
	private RangeSeekBar notificationRangeSeekBar;
	private TextView alertsLevelsTextView;
	private UnitMeasurementSystemHelper unitSystem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_edit_unit, container, false);

		serialNumberTextView = view.findViewById(R.id.serial_number_textview);
		capacityTextView = view.findViewById(R.id.capacity_textview);
		levelTextView = view.findViewById(R.id.level_textview);
		customNameTextView = view.findViewById(R.id.custom_name_textedit);

		alertsSwitch = view.findViewById(R.id.alerts_levels_switch);		
		alertsLevelsTextView = view.findViewById(R.id.alerts_levels_textview);
		notificationRangeSeekBar = view.findViewById(R.id.notification_range_seek_bar);		
		fillDetectionSwitch = view.findViewById(R.id.fill_detection_switch);		
		notifyDispatchTextView = view.findViewById(R.id.notify_when_dispatched_text);
		notifyDispatchSwitch = view.findViewById(R.id.on_dispatch_switch);			
		Button authorizedUsersButton =  view.findViewById(R.id.view_authorized_users_button);
		Button deleteUnitButton = view.findViewById(R.id.remove_unit_button);

        buttonCallService =  view.findViewById(R.id.call_service_button);
        buttonRequestFill =  view.findViewById(R.id.request_fill_button);
        unitSystem = new UnitMeasurementSystemHelper();

        // Call and fill actions are not offered on this screen.
        buttonCallService.setVisibility(View.GONE);
        buttonRequestFill.setVisibility(View.GONE);

		authorizedUsersButton.setOnClickListener(v -> {
            AuthorizationListBrandedFragment detailAuthFragment = new AuthorizationListBrandedFragment();
            getNeeVoActivity().navigateTo(detailAuthFragment, "AuthorizationListBrandedFragment");
        });

        deleteUnitButton.setOnClickListener(v -> {

            DeleteUnitBrandedFragment removeFragment = new DeleteUnitBrandedFragment();
            getNeeVoActivity().navigateTo(removeFragment, "DeleteUnitFragment");

        });
		
		// All three switches share onCheckedChanged, so any toggle also re-evaluates whether the
		// threshold controls show.
		alertsSwitch.setOnCheckedChangeListener(this);
		fillDetectionSwitch.setOnCheckedChangeListener(this);
		notifyDispatchSwitch.setOnCheckedChangeListener(this);
		
		// Values are reported during the drag, so the threshold text updates live.
		notificationRangeSeekBar.setNotifyWhileDragging(true);
		
		notificationRangeSeekBar.setOnRangeSeekBarChangeListener(this);
		
		// Shows the bar's initial selection until the server response replaces it.
		refreshPercentValue();

		// The request is asynchronous; the fields are filled later in its callback.
		loadUnitDetails();

		// save button
		setHasOptionsMenu(true);

		setActivityTitle(getResources().getString(R.string.title_unit_detail));

        ActionBar actionBar = getUnitActivity().getSupportActionBar();
        Drawable backArrow = ContextCompat.getDrawable(getUnitActivity().getApplicationContext(), R.drawable.ic_action_back);
        // Tints the back arrow with the unit skin's button color, as the activity does in
        // onCreate.
        getUnitActivity().updateHomeIndicatorDrawable(actionBar,getUnitActivity().getUnitSkin().getButtonColor(),backArrow);

		return view;
	
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Only Switch instances are registered with this listener, so the cast holds.
		updateWidgetsColors((Switch)buttonView, isChecked);
		refreshLevelsControlVisibility();
	}
	
	private void refreshLevelsControlVisibility(){
		
		// The threshold text and bar are shown only while level alerts are on.
		if(alertsSwitch.isChecked()){
			alertsLevelsTextView.setVisibility(View.VISIBLE);
			notificationRangeSeekBar.setVisibility(View.VISIBLE);
		}else{
			alertsLevelsTextView.setVisibility(View.GONE);
			notificationRangeSeekBar.setVisibility(View.GONE);
		}
	}
	
	private void refreshPercentValue(){
		
		// The format arguments are the maximum first, then the minimum, matching NotifyAt1 and
		// NotifyAt2.
		Spanned html = Html.fromHtml(getString(R.string.alerts_levels_text,
				notificationRangeSeekBar.getSelectedMaxValue(), 
				notificationRangeSeekBar.getSelectedMinValue()));
		
		alertsLevelsTextView.setText(html);
	}
	
	// SAVE BUTTON
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_simple_save, menu);
        super.updateMenuColors(menu);
	}

	// SAVE BUTTON
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		if (itemId == R.id.action_save) {
			// get unit details from textview
			saveUnitDetails();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    private UnitBrandedActivity getUnitActivity(){
        // Throws ClassCastException if this fragment is hosted by any other activity.
        return (UnitBrandedActivity)getNeeVoActivity();
    }

    private void loadUnitDetails() {
		
		WebProxy proxy = new WebProxy(getNeeVoActivity());

		// A missing Id leaves unitId null, and that null is then passed to
		// getPropaneDeviceDetails.
		String unitId = null;
		// Get propane device details from WS
	
		try {
            unitId = getUnitActivity().getUnitInfo().getString("Id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
	
		try {
			proxy.getPropaneDeviceDetails(unitId, new ICallback() {
				
				@Override
				public void onResult(CallResponse result) {

					JSONObject propaneDeviceDetails = result.getJSONObject();
					
					// The response can arrive after the fragment is detached, and the view and
					// resource calls below need an attached activity.
					if(getActivity() == null){
						return;
					}

					try {

						// Capacity comes from the server response, while serial, name and level
						// come from the activity's unit info.
						double tankCapacity = propaneDeviceDetails.getDouble("TankCapacity");

						// get serial, custom name, and level from the units object
						double unitSerialNumber = getUnitActivity().getUnitInfo().getDouble("SerialNumber");
						String unitCustomName = getUnitActivity().getUnitInfo().getString("CustomName");
						double unitLevel = getUnitActivity().getCurrentLevel();

						// get notification on levels, fill detection and notify when dispatched from JSON response and populate the views
						boolean notifyCriticalLevels = result.getJSONObject().getBoolean("NotifyCriticalLevels");
						boolean notifyFillDetection = result.getJSONObject().getBoolean("NotifyFillDetection");
						boolean notifyDispatchEnabled = result.getJSONObject().getBoolean("NotifyDispatchEnabled");
						boolean notifyDispatch = result.getJSONObject().getBoolean("NotifyDispatch");
						
						// "%.0f" rounds to a whole percent, for example 37.6 shows as "38%".
						levelTextView.setText(String.format(Locale.getDefault(), "%.0f%%", unitLevel));

                        serialNumberTextView.setText(String.format(Locale.getDefault(), "%.0f", unitSerialNumber));
                            
						
                        // The string "null" marks an unset name, so the field is left empty
                        // instead.
                        if (unitCustomName == null || unitCustomName.equals("null")) {
                            customNameTextView.setText("");
                        } else {
                            customNameTextView.setText(unitCustomName);
                        }

                        // A capacity of zero or less shows "---"; a positive one is truncated by
                        // the long cast, so 499.9 shows as 499.
                        if (tankCapacity > 0) {

                            unitSystem.getUnitSystem(getNeeVoActivity())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(code -> {
                                        capacityTextView.setText(unitSystem.getMeasurementValueTextDisplay(code, (long) tankCapacity));
                                    });

                        } else {

                            capacityTextView.setText("---");

                        }

                        // Unset thresholds default to the bar's absolute bounds; these casts
                        // assume the bar holds Integer values.
                        int defaultMaxLevel = (Integer) notificationRangeSeekBar.getAbsoluteMaxValue(); //Note: default value for notify at 1 if no percent was set, i.e. is "null"
                        int defaultMinLevel = (Integer) notificationRangeSeekBar.getAbsoluteMinValue(); //Note: default value for notify at 2
						
						// A JSON null reads as the string "null", so for example a bar spanning 0
						// to 100 would select 100 for NotifyAt1 and 0 for NotifyAt2.
						int notifyAt1 = propaneDeviceDetails.getString("NotifyAt1").equals("null") ? defaultMaxLevel : propaneDeviceDetails.getInt("NotifyAt1");
						int notifyAt2 = propaneDeviceDetails.getString("NotifyAt2").equals("null") ? defaultMinLevel : propaneDeviceDetails.getInt("NotifyAt2");

						// setChecked notifies the listener only when the state changes, so the
						// color is applied explicitly for the unchanged case.
						alertsSwitch.setChecked(notifyCriticalLevels);
						updateWidgetsColors(alertsSwitch, notifyCriticalLevels);
						
						notificationRangeSeekBar.setSelectedMaxValue(notifyAt1);
						notificationRangeSeekBar.setSelectedMinValue(notifyAt2);
						
						// The dispatch controls appear only when the server enables them, but the
						// switch value is still set below and saved.
						if(notifyDispatchEnabled) {
							notifyDispatchTextView.setVisibility(View.VISIBLE);
							notifyDispatchSwitch.setVisibility(View.VISIBLE);
						}else {
							notifyDispatchTextView.setVisibility(View.GONE);
							notifyDispatchSwitch.setVisibility(View.GONE);
						}
						
						notifyDispatchSwitch.setChecked(notifyDispatch);
						updateWidgetsColors(notifyDispatchSwitch, notifyDispatch);
						
						fillDetectionSwitch.setChecked(notifyFillDetection);
						updateWidgetsColors(fillDetectionSwitch, notifyFillDetection);

						// Brings the threshold text and visibility in line with the values just
						// loaded.
						refreshPercentValue();
						refreshLevelsControlVisibility();

					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				@Override
				public void onError(int statusCode) {

					// Ignore the response if the fragment is no longer attached
					if (getActivity() == null){
						return;
					}

					// On a failed load the form keeps its defaults and only this toast appears.
					Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();

				}
				
			});
		} catch (MissingCredentialsException e1) {
			// Without credentials nothing is requested and the form stays at its defaults.
			e1.printStackTrace();
		}
	
		
	}
	
	private void saveUnitDetails(){

		// Save change using update propane device web service 
		UpdatePropaneDeviceRequestQuery propaneDeviceRequest = new UpdatePropaneDeviceRequestQuery();

		try {
			propaneDeviceRequest.setPropaneDeviceId(getUnitActivity().getUnitInfo().getString("Id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 

		// An empty name field is not set on the request.
		if (customNameTextView.getText().length() > 0){
			propaneDeviceRequest.setCustomName(customNameTextView.getText().toString());
		}
		propaneDeviceRequest.setNotifyCriticalLevels(alertsSwitch.isChecked());
		propaneDeviceRequest.setNotifyAt1(notificationRangeSeekBar.getSelectedMaxValue().doubleValue());
		propaneDeviceRequest.setNotifyAt2(notificationRangeSeekBar.getSelectedMinValue().doubleValue());
		propaneDeviceRequest.setNotifyFillDetection(fillDetectionSwitch.isChecked());
		propaneDeviceRequest.setNotifyDispatch(notifyDispatchSwitch.isChecked());

		WebProxy proxy = new WebProxy(getNeeVoActivity());
		try {
			proxy.updatePropaneDevice(propaneDeviceRequest, new ICallback() {

				@Override
				public void onResult(CallResponse result) {
					// Ignore the response if the fragment is no longer attached
					if (getActivity() == null) {
						return;
					}

					// Save changes to local data
					try {
						// The activity's unit info changes only after the server accepts the
						// update, so a failed save leaves it as it was.
						getUnitActivity().getUnitInfo().put("NotifyCriticalLevels", alertsSwitch.isChecked());
						getUnitActivity().getUnitInfo().put("NotifyAt1", notificationRangeSeekBar.getSelectedMaxValue().doubleValue());
						getUnitActivity().getUnitInfo().put("NotifyAt2", notificationRangeSeekBar.getSelectedMinValue().doubleValue());

						if (customNameTextView.getText().length() > 0) {
                            getUnitActivity().getUnitInfo().put("CustomName", customNameTextView.getText());
						} else {
                            // Storing "null" matches the unset-name check used when loading, so an
                            // empty name reads back as unset.
                            getUnitActivity().getUnitInfo().put("CustomName", "null");

						}

					} catch (JSONException e) {
						e.printStackTrace();

					}

					Toast.makeText(getActivity(), getResources().getString(R.string.updated_unit), Toast.LENGTH_LONG).show();
                    // Leaves the edit screen once the update is confirmed.
                    getNeeVoActivity().onBackPressed();

				}

				@Override
				public void onError(int statusCode) {

					// Ignore the response if the fragment is no longer attached
					if (getActivity() == null) {
						return;
					}

					Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
				}
			});
		} catch (MissingCredentialsException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue) {
		
		// Only the text changes here; the thresholds are read from the bar again when saving.
		refreshPercentValue();
		
	}

	/**
	 * Mode SRC replaces the thumb's color entirely: the skin's button color when on, gray when
	 * off.
	 */
	public void updateWidgetsColors(Switch button, Boolean selected){

		Skin skin = getNeeVoActivity().getUnitSkin();

		if (selected){
			button.getThumbDrawable().setColorFilter(skin.getButtonColor(), PorterDuff.Mode.SRC);
		}else{
			button.getThumbDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC);
		}
	}
	
}
