/*
 * Shows details for one hotspot in two accordion sections. onCreate builds the views only when the
 * "registered" preference is true, and onResume sends unregistered users to RegisterActivity.
 * setupViews reads the hotspot id extra and looks up the ClusterEntry through GeoClusters. It also
 * takes a serialized HotspotDetails from the "hotSpotInfo" extra. bindHotSpot turns the non-empty
 * fields into pairs of label resource and text, and addItem inflates one row per pair. Website
 * rows open a browser. Phone and fax rows open the dialer directly for one number, or a picker
 * dialog built in onCreateDialog when there are several.
 */
package com.talrovel.client.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.HtmlUtils;
import com.talrovel.client.activities.ui.MenuHelper;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;
import com.sentaca.android.accordion.widget.AccordionView;

import java.util.ArrayList;
import java.util.List;

public class HotSpotInfoActivity extends Activity {

	private static final String logTag = FeatureFlags.logTag(HotSpotInfoActivity.class);

	/**
	 * Carries an int hotspot id; an id of 0 is treated as no hotspot.
	 */
	public static final String EXTRA_HOT_SPOT_ID = HotSpotInfoActivity.class.getName() + ".EXTRAS_HOT_SPOT_UNIQUE_ID";

	/**
	 * Dialog ids passed to showDialog together with a Bundle that holds the numbers to list.
	 */
	private static final int DIALOG_TEL = 0x938473;
	private static final int DIALOG_FAX = 0x938474;

	/**
	 * Taken from the intent in setupViews; while it is null, bindHotSpot adds no rows at all.
	 */
	private HotspotDetails hotSpotInfo;
	
	/**
	 * Appends one row per pair, keeping the list order as the on-screen order.
	 */
	private void addItems(ViewGroup parent, List<Pair<Integer, String>> items) {
		for (Pair<Integer, String> item : items) {
			addItem(parent, item);
		}
	}
	
	/**
	 * item.first is a string resource id that serves both as the row label and as the key that
	 * picks the row's click behaviour; item.second is the displayed value.
	 */
	private void addItem(ViewGroup parent, final Pair<Integer, String> item) {
		final LayoutInflater inflater = (LayoutInflater) HotSpotInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.hotspot_info_item, null);
		TextView title = (TextView) itemView.findViewById(R.id.title);
		title.setText(getString(item.first));
		TextView value = (TextView) itemView.findViewById(R.id.caption);
		// Website rows show the URL as a link and open it with ACTION_VIEW. A SecurityException
		// and any other launch failure each show their own toast instead of crashing.
		if(item.first == R.string.hotspot_info_view_website_label){
			value.setText(Html.fromHtml("<a href='"+item.second+"'>"+item.second+"</a>"));
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(item.second.trim()));
						startActivity(intent);
					} catch(SecurityException e){
						ToastUtils.showToast(HotSpotInfoActivity.this,getString(R.string.failed_to_launch_browser_due_to_permissions),Toast.LENGTH_LONG);
					} catch(Exception e){
						ToastUtils.showToast(HotSpotInfoActivity.this,getString(R.string.failed_to_launch_browser_general),Toast.LENGTH_LONG);
					}
					}
			});
		} else if (item.first == R.string.hotspot_info_view_phone_label || item.first == R.string.hotspot_info_view_fax_label) {
			// This item can potentially contain multiple phone or fax numbers, separated by commas

			// Initialize the text-view with clickable text
			value.setText(Html.fromHtml("<a href='#'>" + HtmlUtils.join(item.second.split(","), ", ") + "</a>"));

			// Launch the right dialog when the section is clicked
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The raw value is split again on each click; for example "111,222" gives two
					// entries and opens the picker, while "111" gives one and goes straight to the
					// dialer.
					String[] numbers = item.second.split(",");

					// We need to set up a dialog if we have more than one number...
					if (numbers.length > 1) {
						// Pass in a bundle so we can access the numbers from the dialog
						Bundle b = new Bundle();
						// Read back under the same key in onCreateDialog.
						b.putStringArray("numbers", numbers);

						// Display the correct dialog type (phone or fax)
						if (item.first == R.string.hotspot_info_view_phone_label) {
							showDialog(DIALOG_TEL, b);
						} else {
							showDialog(DIALOG_FAX, b);
						}

					} else {
						// Open the dialer with the single number
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						// ACTION_DIAL only fills in the dialer with the trimmed number; the user
						// still has to place the call.
						callIntent.setData(Uri.parse("tel:" + item.second.trim()));
						callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(callIntent);
					}
				}
			});
		} else {
			// Any other label is shown as plain text with no click handling.
			value.setText(item.second);
		}
		// The row was inflated without a parent, so it is attached here, after its text and
		// listener are set.
		parent.addView(itemView);
	}

	/**
	 * Skips null or empty values as StringUtils.isEmpty judges them, so no row appears with a
	 * blank value.
	 */
	private void addItemIfValid(List<Pair<Integer, String>> items, int resid, String value) {
		if (!StringUtils.isEmpty(value)) {
			items.add(new Pair<>(Integer.valueOf(resid), value));
		}
	}
	
	private void setupViews() {
		setContentView(R.layout.hotspot_info_view);
		// Passes the current configuration to the accordion right after the layout is set.
		applyAccordionConfiguration(getResources().getConfiguration());
		if (getIntent().hasExtra(EXTRA_HOT_SPOT_ID)) {
			// hasExtra has already been checked, so the default 0 applies only if the extra holds
			// no int; 0 then skips binding.
			int hs_id = getIntent().getIntExtra(EXTRA_HOT_SPOT_ID, 0);
			if (AppLog.debugEnabled) {
				AppLog.logDebug(logTag, "buildView with hs_id:" + hs_id);
			}
			if (hs_id != 0) {
				// If no cluster matches the id, bindHotSpot is not called and both sections stay
				// empty.
				ClusterEntry hotSpot = GeoClusters.getClusterById(this, hs_id);
				// The details come from a separate serialized extra, not from the cluster lookup.
				hotSpotInfo = (HotspotDetails) getIntent().getSerializableExtra("hotSpotInfo");
				if(hotSpot != null) {
					bindHotSpot(hotSpot);
				}
				
			}
		}
		ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Applied after the rows are added, so the inflated rows get the font too.
		FontLoader.applyFont(findViewById(R.id.mainlayout), getAssets());
	}

	/**
	 * Builds a list dialog of the given numbers; tapping entry i opens the dialer with numbers[i].
	 */
	private Dialog createDialog(String title, final String[] numbers) {
		AlertDialog.Builder builder = new AlertDialog.Builder(HotSpotInfoActivity.this);
		builder.setTitle(title);
		builder.setItems(numbers, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + numbers[i]));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
			}
		});
		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// When not registered, onCreate returns before any content view is set; onResume then
		// starts registration.
		boolean registered = AccuRoamPreferences.getBoolean(this, "registered");
		if(!registered){
			return;
		} else {
			setupViews();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The numbers come from the Bundle built in addItem; the id only picks the dialog title.
		String[] items = args.getStringArray("numbers");
		switch (id) {
			case DIALOG_TEL:
				return createDialog("Dial", items);
			case DIALOG_FAX:
				return createDialog("Fax", items);
			default:
				return super.onCreateDialog(id, args);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu building is handed to MenuHelper.
		return MenuHelper.prepareMenu(this, getMenuInflater(), menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// MenuHelper gets the first chance at the item; if it returns false, the framework default
		// handles it.
		if (MenuHelper.handleMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so a user who is still unregistered is sent to registration
		// again each time.
		boolean registered = AccuRoamPreferences.getBoolean(this, "registered");
		if(!registered){
			Intent intent = new Intent(this, RegisterActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing RegisterActivity to the front instead
			// of stacking a new one; 1024 is the request code and is also sent as an extra.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("extraRequestCode", 1024);
			startActivityForResult(intent, 1024);
		}
	}

	private void bindHotSpot(ClusterEntry hotSpot) {
		// Resolved before the null check on hotSpotInfo and only used when hotSpotInfo is set.
		String ssid = WifiUtils.getSsidForRule(this, hotSpot);
		if(hotSpotInfo != null){
			ArrayList<Pair<Integer, String>> hotSpotInfoFields = new ArrayList<>();
			addItemIfValid(hotSpotInfoFields, R.string.hotspot_info_display_name, hotSpotInfo.getDisplayName());
			addItemIfValid(hotSpotInfoFields, R.string.hotspot_info_ssid, ssid);
			addItemIfValid(hotSpotInfoFields, R.string.hotspot_info_view_website_label, hotSpotInfo.getUrl());

			// Hotspot types: 0 preferred, 1 open, 2 captive portal
			if (FeatureFlags.isOpenPortalPartnerOn(this)) {
				if(hotSpot!=null){
					if (hotSpot.getHotspotCategory() == 0) {
						addItemIfValid(hotSpotInfoFields, R.string.hotspot_info_type_label, getString(R.string.hotspot_preferred));
					} else if (hotSpot.getHotspotCategory() == 1) {
						addItemIfValid(hotSpotInfoFields, R.string.hotspot_info_type_label, getString(R.string.hotspot_open));
					} else if (hotSpot.getHotspotCategory() == 2) {
						addItemIfValid(hotSpotInfoFields, R.string.hotspot_info_type_label, getString(R.string.hotspot_portal));
					}
				}
			} else if (FeatureFlags.isOpenPartnerOn(this)) {
				if (hotSpot != null) {
					if (hotSpot.getHotspotCategory() == 0) {
						addItemIfValid(hotSpotInfoFields, R.string.hotspot_info_type_label, getString(R.string.hotspot_preferred));
					} else if (hotSpot.getHotspotCategory() == 1) {
						addItemIfValid(hotSpotInfoFields, R.string.hotspot_info_type_label, getString(R.string.hotspot_open));
					}
				}
			}

			// These fields fill the second section, apart from the name, SSID, website and type
			// rows above.
			ArrayList<Pair<Integer, String>> contactInfoFields = new ArrayList<>();
			addItemIfValid(contactInfoFields, R.string.hotspot_info_view_address_label, hotSpotInfo.getAddress());
			addItemIfValid(contactInfoFields, R.string.hotspot_info_view_city_label, hotSpotInfo.getCity());
			addItemIfValid(contactInfoFields, R.string.hotspot_info_view_country_label, hotSpotInfo.getCountry());
			addItemIfValid(contactInfoFields, R.string.hotspot_info_view_venue_label, hotSpotInfo.getVenueType());

			// Create items in the accordion
			ViewGroup hsInfoAccordion = (ViewGroup) findViewById(R.id.section_general);
			ViewGroup contactInfoAccordion = (ViewGroup) findViewById(R.id.section_address);
			addItems(hsInfoAccordion, hotSpotInfoFields);
			addItems(contactInfoAccordion, contactInfoFields);
		}
	}

	@SuppressLint("WrongViewCast")
	public void applyAccordionConfiguration(final Configuration newConfig) {
		try {
			AccordionView accordion = (AccordionView) findViewById(R.id.accordion_view);
			if (accordion != null) {
				accordion.onConfigurationChanged(newConfig);
			}
		} catch (Exception e) {
		}
	}
}
