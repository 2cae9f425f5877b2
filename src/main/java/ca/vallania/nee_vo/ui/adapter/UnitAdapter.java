/*
 * Feeds a list view with one row per unit JSON object, showing its name, fill percentage and
 * volume, and sends row taps back to the owning fragment. getView inflates fresh rows on every
 * call. The last position never reads its JSON object and shows the last_list_item layout instead,
 * and isEnabled turns that position off. The adapter registers itself as its own UnitListener, so
 * a tap reaches onUnitSelected, which opens the unit by its "Id" through the parent
 * UnitListFragment. Volume text is filled in later, once the measurement system code arrives on
 * the main thread.
 */
package ca.vallania.nee_vo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.ui.fragment.NeeVoListFragment;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;
import ca.vallania.nee_vo.ui.listener.UnitListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitAdapter extends BaseAdapter implements UnitListener {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "UnitAdapter";

    private LayoutInflater inflater = null;
    private List<JSONObject> units;
    private NeeVoListFragment fragment;
    private UnitListener listener;
    private NeeVoActivity activity;
    private UnitMeasurementSystemHelper unitSystem;


    public UnitAdapter(NeeVoListFragment parentFragment, List<JSONObject> objects) {
        super();

        this.units = objects;
        this.fragment = parentFragment;
        this.activity = parentFragment.getNeeVoActivity();
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Row clicks go through this listener field, which points back at this adapter's own
        // onUnitSelected.
        this.listener = this;
        this.unitSystem = new UnitMeasurementSystemHelper();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The two layouts are the unit row (unit_list_item) and the footer row (last_list_item).
        return 2;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        if (units != null) {
            return units.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position){
        // Returns the boxed position, not the JSON object; callers needing data read the units
        // list directly.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getViewForReleasedUnit(parent, position);
    }

    @Override
    public boolean isEnabled(int position) {
        // With 3 units, positions 0 and 1 are enabled and position 2, the footer, is not.
        return position != this.units.size() - 1;
    }


    private View getViewForReleasedUnit(ViewGroup parent, final int position) {

        //TODO: figure out a good way to cache this view.

        View view = inflater.inflate(R.layout.unit_list_item, parent, false);

        // Both layouts are inflated on every call, but only one of them is returned.
        View finalListItem = inflater.inflate(R.layout.last_list_item, parent, false);

        ViewHolder holder = new ViewHolder(view);

        view.setTag(holder);

        // For a list of 4 objects, position 3 returns the footer and positions 0 to 2 get unit
        // rows.
        if (position == units.size() - 1) {

            return finalListItem;

        } else {

            JSONObject obj = units.get(position);

            try {

                String unitCustomName = obj.getString("CustomName");
                // SerialNumber is read as a double, so the name fallback below formats it with
                // "%.0f" to drop the decimals.
                Double unitSerialNumber = obj.getDouble("SerialNumber");
                int unitLevel = obj.getInt("Level");
                Double tankCapacity = obj.getDouble("TankCapacity");


                holder.unitLevel.setText(String.format(Locale.getDefault(), "%d%%", unitLevel));

                // if the CustomName is missing or "null", use the serial number as the unit name, otherwise the custom name
                if (unitCustomName == null || unitCustomName.equals("null")) {
                    holder.unitName.setText(String.format(Locale.getDefault(), "%.0f", unitSerialNumber));
                } else {
                    holder.unitName.setText(unitCustomName);
                }

                // Volume is the level percentage of the tank capacity
                unitSystem.getUnitSystem(activity)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(code -> {
                            // Volume is round(level × capacity / 100), for example 40% of 500
                            // gives 200, passed as a long to the helper for unit-aware text.
                            holder.unitVolume.setText(unitSystem.getMeasurementValueTextDisplay(code, Math.round(unitLevel * tankCapacity.doubleValue() / 100d)));
                        });

            } catch (JSONException ex) {
                // If a key is missing, the fields after it stay unset, but the row is still
                // returned with its click listener.
                ex.printStackTrace();
            }

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        // The Id is read at tap time from the object at the captured position.
                        listener.onUnitSelected(units.get(position).getString("Id"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            return view;

        }

    }


    @Override
    public void onUnitSelected(String id) {
        ((UnitListFragment) this.fragment).openUnit(id);
    }

    /**
     * Holds the row's name (text1), level (text2) and volume (text3) views and is stored as the
     * row's tag.
     */
    private class ViewHolder {
        final TextView unitName;
        final TextView unitLevel;
        final TextView unitVolume;

        ViewHolder(View view) {
            unitName = view.findViewById(R.id.text1);
            unitLevel = view.findViewById(R.id.text2);
            unitVolume = view.findViewById(R.id.text3);
        }
    }

}
