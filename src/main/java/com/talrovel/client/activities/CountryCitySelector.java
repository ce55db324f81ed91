/*
 * Fills a country spinner and a dependent city spinner from the country and city DAOs, and maps
 * each spinner position to a database id. refreshData starts a background task that reloads the
 * name lists only while the "performCountriesUpdate" preference is true. Its onPostExecute then
 * refreshes the adapters, moves the spinners to the stored positions and clears the preference.
 * The name lists, the selected positions and the loading flag are static, so every instance shares
 * them, while each instance keeps its own id maps. populateLists puts a "select" placeholder with
 * no id at position 0 of each list.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.CityDao;
import com.talrovel.accuroam.core.dao.CountryDao;
import com.talrovel.accuroam.core.dao.entity.City;
import com.talrovel.accuroam.core.dao.entity.CountryEntry;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.activities.ui.fastscrollspinner.FastScrollSpinnerAdapter;
import com.br.vivo.travelwifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Support class for populating countries and cities spinners.
 *
 */

@Deprecated
public class CountryCitySelector {
    public static final String TAG = FeatureFlags.logTag(CountryCitySelector.class);
    private static final List<String> countryNames = new ArrayList<>();
    private static final List<String> cityNames = new ArrayList<>();

    /**
     * Static so that only one LoadLocationsTask runs at a time across all instances. refreshData
     * sets it and onPostExecute clears it.
     */
    public static boolean loading = false;
    private boolean selectable;
    private Activity activity;

    private Spinner countrySpinner;
    private Spinner citySpinner;
    private Button actionButton;
    private FastScrollSpinnerAdapter countryAdapter;
    private FastScrollSpinnerAdapter cityAdapter;

    /**
     * Shared by all instances and kept when a new selector is built. A value of 0 means the
     * placeholder, which hasValidSelection treats as no choice.
     */
    private static int selectedCountryPosition;
    private static int selectedCityPosition;
    /**
     * Key is the spinner position and value is the database id. SparseIntArray.get returns 0 for a
     * missing key, so the placeholder position reads as id 0.
     */
    private SparseIntArray countryIds;
    private SparseIntArray cityIds;

    public CountryCitySelector(Activity activity, Spinner countrySpinner, Spinner citySpinner, Button actionButton) {
        this.activity = activity;
        this.countrySpinner = countrySpinner;
        this.citySpinner = citySpinner;
        this.actionButton = actionButton;
        this.countryIds = new SparseIntArray();
        this.cityIds = new SparseIntArray();

        // The adapters show the shared name lists, which populateLists refills.
        this.countryAdapter = createAdapter(countryNames);
        this.cityAdapter = createAdapter(cityNames);
        this.countrySpinner.setAdapter(this.countryAdapter);
        this.citySpinner.setAdapter(this.cityAdapter);
    }

    private FastScrollSpinnerAdapter createAdapter(List<String> names) {
        FastScrollSpinnerAdapter adapter = new FastScrollSpinnerAdapter(activity, android.R.layout.simple_spinner_item, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Styles only the item returned by getView: size 18 in the large-text variant,
                // otherwise size 14 in black, then the app font. setTextSize takes scaled pixels.
                TextView selectedItem = (TextView) super.getView(position, convertView, parent);

                if (com.talrovel.accuroam.core.support.FeatureFlags.isLargeTextVariant(getContext())) {
                    selectedItem.setTextSize(18);
                } else {
                    selectedItem.setTextSize(14);
                    selectedItem.setTextColor(Color.BLACK);
                }
                FontLoader.applyFont(selectedItem, getContext().getAssets());

                return selectedItem;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public String getSelectedCityName() {
        return (String) this.citySpinner.getSelectedItem();
    }

    public String getSelectedCountryName() {
        return (String) this.countrySpinner.getSelectedItem();
    }

    /**
     * Scans every adapter row for the first position whose mapped id equals the given id. If none
     * matches, that spinner and its stored position stay as they were. With countryIds {1:44,
     * 2:49}, restoreSelection(49, c) selects country position 2, and an id of 0 matches the
     * placeholder. The city list is not reloaded here, so cityId is matched against whatever
     * cities are already loaded.
     */
    public void restoreSelection(int countryId, int cityId){
        for (int i=0; i < this.countrySpinner.getAdapter().getCount(); i++) {
            if (countryId == this.countryIds.get(i)) {
                this.countrySpinner.setSelection(i, false);
                selectedCountryPosition = i;
                break;
            }
        }

        for (int i=0; i < this.citySpinner.getAdapter().getCount(); i++) {
            if (cityId == this.cityIds.get(i)) {
                this.citySpinner.setSelection(i, false);
                selectedCityPosition = i;
                break;
            }
        }
    }

    /**
     * Called from LoadLocationsTask.doInBackground. It rebuilds the shared name lists and this
     * instance's id maps from scratch, placeholders first. Cities are added only for a non-zero
     * selected country, and the task resets both positions to 0 before calling here, so that path
     * leaves only the city placeholder.
     */
    private void populateLists() {
        CountryDao countryDao = new CountryDao(activity);
        List<CountryEntry> countries = countryDao.getCountries();

        countryNames.clear();
        cityNames.clear();
        countryNames.add(activity.getString(R.string.select_country));
        cityNames.add(activity.getString(R.string.select_city));
        this.countryIds.clear();
        this.cityIds.clear();

        // position 0 holds the "select" placeholder, so ids start at 1
        for(int i = 0; i < countries.size(); i++) {
            countryNames.add(countries.get(i).getName());
            this.countryIds.put(i + 1, countries.get(i).getCountryId());
        }

        List<City> cities;

        if (selectedCountryPosition != 0) {
            CityDao cityDao = new CityDao(activity);
            cities = cityDao.findByCountryId(this.countryIds.get(selectedCountryPosition));
            for(int i = 0; i < cities.size(); i++) {
                cityNames.add(cities.get(i).getName());
                this.cityIds.put(i + 1, cities.get(i).getCityId());
            }
        }
    }

    /**
     * Does nothing while a load is running, so repeated calls before onPostExecute start no second
     * task.
     */
    public void refreshData() {
        if (!loading) {
            loading = true;
            LoadLocationsTask task = new LoadLocationsTask();
            task.execute();
        }
    }

    /**
     * listsLoaded is false when the preference flag was off, and then the adapters are not
     * notified. On every call the spinners go back to the stored positions, and the city spinner
     * and the action button, if present, are disabled.
     */
    public void onDataLoaded(boolean listsLoaded) {
        if (listsLoaded) {
            this.countryAdapter.notifyDataSetChanged();
            this.cityAdapter.notifyDataSetChanged();
        }

        this.countrySpinner.setSelection(selectedCountryPosition, false);
        this.citySpinner.setSelection(selectedCityPosition, false);
        this.citySpinner.setEnabled(false);
        if (this.actionButton != null) {
            this.actionButton.setTextColor(Color.LTGRAY);
            this.actionButton.setEnabled(false);
        }

        if (AppLog.infoEnabled) {
            AppLog.logInfo(TAG, "updateSelection to Country " + selectedCountryPosition + "  and City " + selectedCityPosition);
        }
    }

    /**
     * Returns 0 while the placeholder is selected, because position 0 has no key in the map.
     */
    public int getCityId() {
        return this.cityIds.get(selectedCityPosition);
    }

    public int getCountryId() {
        return this.countryIds.get(selectedCountryPosition);
    }

    public boolean hasValidSelection() {
        return selectedCityPosition != 0 && selectedCountryPosition != 0;
    }

    private final class LoadLocationsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            long firstTime = System.currentTimeMillis();
            // Both positions are reset before the lists are rebuilt, so onDataLoaded moves each
            // spinner to its placeholder.
            selectedCountryPosition = 0;
            selectedCityPosition = 0;

            boolean performCountriesUpdate = AccuRoamPreferences.getBoolean(activity, "performCountriesUpdate");
            if (performCountriesUpdate) {
                populateLists();
            }

            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "Update was finished");
            }

            long lastTime = System.currentTimeMillis();
            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "Loading old cities: " + Long.toString(lastTime - firstTime));
            }

            return performCountriesUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDataLoaded(result);
            // Cleared after every run, so later refreshData calls only reset the selections until
            // something sets the flag to true again.
            AccuRoamPreferences.setBoolean(activity, "performCountriesUpdate", false);
            CountryCitySelector.loading = false;
        }
    }
}
