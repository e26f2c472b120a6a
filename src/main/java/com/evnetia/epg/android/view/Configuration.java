/*
 * Lets the user set up the program guide for the current video input: in trial builds only a
 * location list is shown, otherwise provider, package tier and input choices. One EpgClient per
 * video-input slot is kept in configs, and configIndex picks the slot that every view method reads
 * and writes through getCurrentConfig. setupViews must run before the other methods, because it
 * sets configIndex from the stored settings and caches the views that populateTiers and
 * populateProviders use. On leaving, the Back key, finishConfiguration and finishCallback decide
 * which slot becomes the active settings and whether the guide is downloaded, the idle screen is
 * opened, or a screen chosen by launchActivity follows.
 */
package com.evnetia.epg.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.log.Logger;
import com.calvabex.api.Callback;
import com.evnetia.android.havaplayer.Idle;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.actions.ConfigurationListeners;
import com.evnetia.epg.cache.Headend;
import com.evnetia.epg.cache.Listing;
import com.evnetia.epg.cache.Provider;
import com.evnetia.epg.cache.Tier;
import com.evnetia.epg.query.EpgClient;

import java.util.Vector;

public class Configuration extends MenuActivity {	
	/**
	 * Taken from the "launch_activity" intent extra. It picks the screen finishCallback opens
	 * after a download (0, 1, 3 or 4). Values 1 and 3 also stop a location from being preselected
	 * in trial builds. -1 means nothing is launched.
	 */
	public int launchActivity = -1; 
	
	/**
	 * Six slots, one per video input, indexed by configIndex. With configIndex at its initial -1,
	 * any slot access throws, so setupViews must assign it first. Slots that setCurrentConfig
	 * never wrote stay null.
	 */
	public com.evnetia.epg.query.EpgClient[] configs = new com.evnetia.epg.query.EpgClient[6];
	public int configIndex = -1;
	public Vector headends = null;
	/**
	 * Filled from the video_input_strings array in populateVideoInputs and indexed by input id,
	 * not by spinner position. The Back-key dialog uses it to name the selected input.
	 */
	public String[] videoInputNames = null;

	private Button saveButton = null;

	/**
	 * Cleared by each path that has already called EpgManager.disable, so onDestroy does not call
	 * it a second time.
	 */
	boolean shouldSaveOnDestroy = true;
	
	/**
	 * The launching intent must carry extras, or getExtras() returns null and the read below
	 * fails. The same touchListener is attached to each labelled region and button before the
	 * superclass setup runs.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.config);
		setTitle(this.getTitle() + " > " + this.getResources().getString(R.string.config_title));
		
		launchActivity = getIntent().getExtras().getInt("launch_activity");
		
		this.findViewById(R.id.linear_layout7).setOnTouchListener(touchListener);
		this.findViewById(R.id.country_label_text).setOnTouchListener(touchListener);
		this.findViewById(R.id.country_group).setOnTouchListener(touchListener);
		this.findViewById(R.id.input_label).setOnTouchListener(touchListener);
		this.findViewById(R.id.input_type).setOnTouchListener(touchListener);
		this.findViewById(R.id.linear_layout4).setOnTouchListener(touchListener);
		this.findViewById(R.id.provider_group_label).setOnTouchListener(touchListener);
		this.findViewById(R.id.provider_group).setOnTouchListener(touchListener);
		this.findViewById(R.id.linear_layout5).setOnTouchListener(touchListener);
		this.findViewById(R.id.provider_label).setOnTouchListener(touchListener);
		this.findViewById(R.id.provider).setOnTouchListener(touchListener);
		this.findViewById(R.id.package_layout).setOnTouchListener(touchListener);
		this.findViewById(R.id.package_label).setOnTouchListener(touchListener);
		this.findViewById(R.id.device_type_spinner).setOnTouchListener(touchListener);
		this.findViewById(R.id.device_type_label_layout).setOnTouchListener(touchListener);
		this.findViewById(R.id.device_label).setOnTouchListener(touchListener);
		this.findViewById(R.id.device_type_spinner_layout).setOnTouchListener(touchListener);
		this.findViewById(R.id.device_type).setOnTouchListener(touchListener);
		this.findViewById(R.id.save_settings_btn).setOnTouchListener(touchListener);
		
		
		this.findViewById(R.id.save_settings_btn_layout).setOnTouchListener(touchListener);
		this.findViewById(R.id.input_label_layout_new).setOnTouchListener(touchListener);
		
		super.onCreate(savedInstanceState);
	}
	
	public void applyPackageSelection(Headend headend, int sourceType) {
		int tierFlags = 1;
		com.evnetia.epg.query.EpgClient epgClient = getCurrentConfig();
		
		// Stored flags are reused only when this slot is configured for the same source type, and
		// either no headend is given or the stored headend id matches it or reads "Not Applicable".
		// Otherwise the default of 1 leaves only the first tier checked.
		if ((epgClient.isConfigured()) && (epgClient.sourceType == sourceType)) {
			if ((headend == null) || ((epgClient.headendId.equals(headend.getHeadendId())) || (epgClient.headendId.equalsIgnoreCase("Not Applicable")))) {
				tierFlags = epgClient.tierFlags;
			}
		}
		
		// Only CheckBox children are changed, so the package label at the head of this layout is
		// skipped. Example: tierFlags 5 (binary 101) checks the boxes tagged 1 and 4 and clears
		// the boxes tagged 2, 8 and 16.
		LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.package_layout);
		for (int level = 0; level < linearLayout.getChildCount(); level++) {
			View child = linearLayout.getChildAt(level);
			
			if (child instanceof CheckBox) {
				CheckBox checkBox = (CheckBox) child;
				boolean checked = ((((Integer) checkBox.getTag()).intValue() & tierFlags) != 0);
				checkBox.setChecked(checked);
			}
		}
	}

	/**
	 * In trial builds the provider, package, device and provider-group sections are emptied and
	 * only a location list is built. Otherwise the location section is emptied and fixed provider,
	 * tier and input choices are filled in.
	 */
	private void populateOptions() {
		RadioGroup countryGroup = (RadioGroup) this.findViewById(R.id.country_group);
		if (BrandConfig.trial) {
			// for trial hide all settings except location
			((LinearLayout) this.findViewById(R.id.linear_layout5)).removeAllViews();
			((LinearLayout) this.findViewById(R.id.package_layout)).removeAllViews();
			((LinearLayout) this.findViewById(R.id.device_type_spinner)).removeAllViews();
			((LinearLayout) this.findViewById(R.id.linear_layout4)).removeAllViews();
			
			// The location group's listener is installed before any radio is checked, so the
			// preselection below also reaches it.
			countryGroup.setOnCheckedChangeListener(new ConfigurationListeners.GuideRequestListener(this));
			boolean countryMatched = false; 
			EpgManager.getInstance().getSettings();
			Vector countries = EpgClient.getServers();
			EpgClient config = EpgManager.getInstance().getSettings();
			RadioButton usaButton = null;
			
			// For launches 1 and 3, the stored country on the shared settings object is blanked.
			// No radio then matches in the loop below.
			if (launchActivity == 1
					|| launchActivity == 3) {
				config.currentCountry = "";
			}
			
			// An empty or missing server list is replaced by a single fallback entry, so the group
			// always shows at least one location.
			if ((countries == null) || (countries.size() <= 0)) {
				Logger.error("Its very unlikly list of country is empty");
				countries = new Vector();
				countries.addElement(new Listing("USA", "United States", "guide.example", "7080", "guide.example"));
			}
			
			for (int index = 0; index < countries.size(); index++) {
				Listing country = (Listing) countries.elementAt(index);
				RadioButton radio = new RadioButton(this.getApplicationContext());
				radio.setText(country.getCountryName());
				radio.setTag(country);
				// The "USA" entry is remembered so it can be checked by default when nothing else
				// was preselected.
				if (country.getId().equalsIgnoreCase("USA")) {
					usaButton = radio;
				}
				
				if (radio.getParent() == null) {
					countryGroup.addView(radio);
				}
				
				// For an unconfigured client, entries with EPG support are shown but never
				// preselected.
				if ((!config.isConfigured()) && (country.isEpgSupported()))
					continue;
				
				if (config.currentCountry.equalsIgnoreCase(country.getId())) {
					// when launched with 1 or 3 all locations are shown and the current location is not preselected
					if (launchActivity == 1
							|| launchActivity == 3) {
						
					}  else {
						radio.setChecked(true);
						// Saving is allowed only when the chosen location has no EPG support.
						this.findViewById(R.id.save_settings_btn).setEnabled(!country.isEpgSupported());
						countryMatched = true;
					}
				}	
			}
			
			// set default location
			if ( !countryMatched
					&& usaButton != null
					&& launchActivity != 1
					&& launchActivity != 3) {
				usaButton.setChecked(true);
			}
		} else {
			((LinearLayout) this.findViewById(R.id.linear_layout7)).removeAllViews();
			// Provider ids 1 and 2 are the values restoreSelection and applyPackageSelection
			// compare with the client's sourceType.
			Vector providers = new Vector();
			providers.addElement(new Provider(this.getString(R.string.provider_cable), 1));
			providers.addElement(new Provider(this.getString(R.string.provider_sat), 2));
			this.populateProviders(providers);
	
			Vector tiers = new Vector();
			tiers.addElement(new Tier(this.getString(R.string.epg_config_tier1), 1));
			tiers.addElement(new Tier(this.getString(R.string.epg_config_tier2), 2));
			tiers.addElement(new Tier(this.getString(R.string.epg_config_tier3), 3));
			tiers.addElement(new Tier(this.getString(R.string.epg_config_tier4), 4));
			tiers.addElement(new Tier(this.getString(R.string.epg_config_tier5), 5));
			// Tier ids 1 to 5 become the check-box bit values in populateTiers.
			populateTiers(tiers);
			
			this.populateVideoInputs();
		}
	}
	
	/**
	 * Rebuilds the package section from scratch: the cached label first, then one check box per
	 * tier. A null or empty list leaves the section empty, with no label. packageLabel must
	 * already be cached by setupViews.
	 */
	public void populateTiers(Vector tiers) {
		LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.package_layout);
		linearLayout.removeAllViews();

		if ((tiers != null) && (tiers.size() > 0)) {
			if (packageLabel.getParent() == null) {
				linearLayout.addView(packageLabel);
			}

			for (int index = 0; index < tiers.size(); index++) {
				Tier tier = (Tier) tiers.elementAt(index);
				CheckBox checkbox = new CheckBox(this.getApplicationContext());
				// Toggling any tier hides the soft keyboard that the zip field may have opened.
				checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						hideKeyboard(buttonView);
					}
				});
				
				checkbox.setText(tier.getName());
				int value = 0;
				// Maps tier id n to bit 1 << (n - 1), for example id 4 to 8, so tiers combine into
				// one tierFlags mask. Ids outside 1..5 keep the tag 0, and such a box is never
				// checked by applyPackageSelection.
				switch (tier.getId()) {
					case 1: {
						value = 1;
						break;
					}
					case 2: {
						value = 2;
						break;
					}
					case 3: {
						value = 4;
						break;
					}
					case 4: {
						value = 8;
						break;
					}
					case 5: {
						value = 16;
						break;
					}
				}
				
				checkbox.setTag(Integer.valueOf(value));
				if (checkbox.getParent() == null) {
					linearLayout.addView(checkbox);
				}
			}
		}
	}

	/**
	 * If the provider section was emptied, as in the trial branch, the cached label and group are
	 * put back first. The group is then refilled with one radio per provider, tagged with the
	 * provider id as an Integer.
	 */
	public void populateProviders(Vector providers) {
		LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.linear_layout4);
		if ((linearLayout != null) && (linearLayout.getChildCount() <= 0)) {
			if (providerGroupLabel.getParent() == null) {
				linearLayout.addView(providerGroupLabel);
			}

			if (providerGroup.getParent() == null) {
				linearLayout.addView(providerGroup);
			}
		}

		// This local lookup hides the field of the same name for the rest of the method. Both
		// refer to the same view once setupViews has cached it.
		RadioGroup providerGroup = (RadioGroup) this.findViewById(R.id.provider_group);
		providerGroup.removeAllViews();

		if (providers != null) {
			for (int index = 0; index < providers.size(); index++) {
			   Provider provider = (Provider) providers.elementAt(index);
			   RadioButton radio = new RadioButton(this.getApplicationContext());
			   radio.setText(provider.getName());
			   radio.setTag(Integer.valueOf(provider.getId()));
				
			   if (radio.getParent() == null) {
				   providerGroup.addView(radio);
			   }
			}
		}
	}

	/**
	 * Runs once, through reloadData. Save starts disabled until a location or input choice enables
	 * it. The stored settings fix both the slot in use and the slot the screen was entered with.
	 */
	@Override
	public void setupViews() {
		RadioGroup providerGroup = (RadioGroup) this.findViewById(R.id.provider_group);
		providerGroup.setOnCheckedChangeListener(new ConfigurationListeners.ProviderSelectionListener(this));
		
		this.saveButton = (Button) this.findViewById(R.id.save_settings_btn);
		this.saveButton.setOnClickListener(new ConfigurationListeners.SaveSettingsClickListener(this));
		this.saveButton.setEnabled(false);

		EditText zipCode = (EditText) this.findViewById(R.id.zip_code_txt);
		zipCode.addTextChangedListener(new ConfigurationListeners.ZipCodeTextWatcher(this));
		// In trial builds the zip field takes general text with the postal-address variation.
		if (BrandConfig.trial) {
			zipCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		}

		RadioGroup devicetypes = (RadioGroup) this.findViewById(R.id.provider);
		devicetypes.setOnCheckedChangeListener(new ConfigurationListeners.DeviceTypeListener(this));

		EpgClient config = EpgManager.getInstance().getSettings();
		Logger.info("baseVideoInput = " + videoInput + " config.videoInput = " + config.videoInput);
		// videoInput must lie in 0..5 to index configs. originalIndex lets onKeyDown tell whether
		// the user moved to another input.
		originalIndex = configIndex = config.videoInput;
		setCurrentConfig(config);
		
		// The views are cached before the populate calls, because populateTiers and
		// populateProviders add these cached views back into their layouts.
		this.providerGroupLabel = (TextView) this.findViewById(R.id.provider_group_label);
		this.providerGroup = (RadioGroup) this.findViewById(R.id.provider_group);
		this.providerLabel = (TextView) this.findViewById(R.id.provider_label);
		this.providerRadioGroup = (RadioGroup) this.findViewById(R.id.provider);
		this.packageLabel = (TextView) this.findViewById(R.id.package_label);
		this.deviceTypeLabelLayout = (LinearLayout) this.findViewById(R.id.device_type_label_layout);
		this.deviceTypeSpinnerLayout = (LinearLayout) this.findViewById(R.id.device_type_spinner_layout);
		
		this.populateVideoInputs();
		this.populateOptions();
		
		// The input spinner's listener is attached only after the spinner has been filled and its
		// selection set.
		Spinner videoInputList = (Spinner) this.findViewById(R.id.input_type);
		videoInputList.setOnItemSelectedListener(new ConfigurationListeners.VideoInputSelectionListener(this));
		
		this.initialized = true;
	}
	
	@Override
	public void reloadData() {
		// initialized is set at the end of setupViews, so repeated reloads do not rebuild the
		// views or attach listeners twice.
		if (!this.initialized) {
			this.setupViews();
		}
	}
	
	public com.evnetia.epg.query.EpgClient getCurrentConfig() {
		return this.configs[this.configIndex];
	}
	
	public void setCurrentConfig(com.evnetia.epg.query.EpgClient config) {
		this.configs[this.configIndex] = config;
	}

	/**
	 * Brings the views in line with the current slot. It checks the location whose id matches
	 * currentCountry, ignoring case, and enables Save only for a location without guide support. A
	 * configured client also gets its zip code and provider radio restored. Example: sourceType 2
	 * checks the radio tagged 2.
	 */
	public void restoreSelection() {
		EpgClient config = this.getCurrentConfig();
		RadioGroup countryGroup = (RadioGroup) this.findViewById(R.id.country_group);
		// A missing group counts as zero children, so the loop is skipped.
		int count = (countryGroup != null) ? countryGroup.getChildCount() : 0;
		for (int index = 0; index < count; index++) {
			RadioButton radio = (RadioButton) countryGroup.getChildAt(index);
			Listing country = (Listing) radio.getTag();
			if (country.getId().equalsIgnoreCase(config.currentCountry)) {
				radio.setChecked(true);
				this.findViewById(R.id.save_settings_btn).setEnabled(!country.isEpgSupported());
				break;
			}
		}
		
		if (config.isConfigured()) {
			EditText zipCode = (EditText) this.findViewById(R.id.zip_code_txt);
			// The stored zipCode is written back into the zip field only for a configured client.
			zipCode.setText("" + config.zipCode);
			
			RadioGroup providerGroup = (RadioGroup) this.findViewById(R.id.provider_group);
			count = (providerGroup != null) ? providerGroup.getChildCount() : 0;
			for (int index = 0; index < count; index++) {
				RadioButton radio = (RadioButton) providerGroup.getChildAt(index);
				if (((Integer) radio.getTag()).intValue() == config.sourceType) {
					radio.setChecked(true);
					break;
				}
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean isHandled = false;
		// For the Back key, the settings revert to the entry slot when the slot is unchanged, or
		// when the new slot is unconfigured and either supports the guide or has no country. Super
		// then handles the key. In every other case the key is consumed here, and a confirmation
		// is shown only when the slot is configured or lacks guide support.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Check if the selected video input has been configured
			if ((configIndex == originalIndex) || ((!configs[configIndex].isConfigured()) && ((configs[configIndex].isEpgSupported()) || (configs[configIndex].currentCountry.length() <= 0)))) {
				EpgClient config = EpgManager.getInstance().getSettings();
				config.refresh();
				EpgManager.getInstance().setSettings(configs[originalIndex]);
			} else {
				// There is the need to prompt the user as he may have swithced from one input to another which may not have been configured
				if ((configs[configIndex] != null) && ((configs[configIndex].isConfigured()) || (!configs[configIndex].isEpgSupported()))) {
					AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
					// Display a Confirm dialog here
					confirmDialog.setMessage(this.getResources().getString(R.string.input_change_detected, videoInputNames[configIndex]))
						.setCancelable(false)
						.setPositiveButton(this.getResources().getString(R.string.delete_confirmation_yes), new DialogInterface.OnClickListener() {
							// Accepting makes the chosen slot the active settings. It then either
							// downloads the guide, with finishCallback running on completion, or
							// goes straight to the idle screen.
							public void onClick(DialogInterface dialog, int id) {
								EpgManager.getInstance().setSettings(configs[configIndex]);
								shouldSaveOnDestroy = false;
								EpgManager.getInstance().disable();
								if (configs[configIndex].isEpgSupported()) {									
									downloadEpg(finishCallback, cancelListener, false);
								} else {									
									openIdleScreen();
								}
							}
						})
					.setNegativeButton(this.getResources().getString(R.string.delete_confirmation_no), new DialogInterface.OnClickListener() {
						// Declining refreshes the live settings object, restores the entry slot as
						// the active settings and closes the screen.
						public void onClick(DialogInterface dialog, int id) {
							EpgClient config = EpgManager.getInstance().getSettings();
							config.refresh();
							EpgManager.getInstance().setSettings(configs[originalIndex]);
							dialog.cancel();
							finish();
						}
					});

					AlertDialog alert = confirmDialog.create();
					alert.setOwnerActivity(this);
					alert.show();
				}
				isHandled = true;
			}
		}

		if (!isHandled) {
			isHandled = super.onKeyDown(keyCode, keyEvent);
		}

		return isHandled;
	}

	/**
	 * Fills the input spinner from the current slot's first inputCount input ids. Example:
	 * inputCount 2, inputIds {0, 3} and videoInput 3 list the names at 0 and 3 and select position
	 * 1. Each id must be a valid index into video_input_strings.
	 */
	public void populateVideoInputs() {
		com.evnetia.epg.query.EpgClient epgClient = this.getCurrentConfig();

		Spinner videoInputList = (Spinner) this.findViewById(R.id.input_type);
		// The spinner lists only the client's first inputCount input ids, each named through
		// video_input_strings. The row whose id equals videoInput is selected, and position 0 is
		// used when none matches.
		String[] videoInputOptionNames = new String[epgClient.inputCount];
		this.videoInputNames = this.getResources().getStringArray(R.array.video_input_strings);

		int position = 0;
		for (int index = 0; index < epgClient.inputCount; index++) {
			videoInputOptionNames[index] = this.videoInputNames[epgClient.inputIds[index]];
			if (epgClient.inputIds[index] == epgClient.videoInput) {
				position = index;
			}
		}

		Logger.info("Position selected = " + position);
		ArrayAdapter<String> inputOptions = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, videoInputOptionNames);
		videoInputList.setAdapter(inputOptions);
		videoInputList.setSelection(position);
		inputOptions.notifyDataSetChanged();
	}

	/**
	 * Detaches the background drawables of the main layouts from their views and clears them, then
	 * removes the listeners set in setupViews. Every named layout must have a background, and
	 * saveButton must have been assigned, or this throws.
	 */
	protected void onDestroy() {
		ScrollView parentLayout = ((ScrollView) findViewById(R.id.parent_layout));
		parentLayout.getBackground().setCallback(null);
		parentLayout.setBackgroundDrawable(null);
		
		LinearLayout countryLayout = ((LinearLayout) this.findViewById(R.id.package_layout));
		countryLayout.getBackground().setCallback(null);
		countryLayout.setBackgroundDrawable(null);
		
		LinearLayout background = ((LinearLayout) this.findViewById(R.id.linear_layout2));
		background.getBackground().setCallback(null);
		background.setBackgroundDrawable(null);
		
		background = ((LinearLayout) this.findViewById(R.id.linear_layout3));
		background.getBackground().setCallback(null);
		background.setBackgroundDrawable(null);
		
		background = ((LinearLayout) this.findViewById(R.id.linear_layout4));
		background.getBackground().setCallback(null);
		background.setBackgroundDrawable(null);
		
		background = ((LinearLayout) this.findViewById(R.id.linear_layout5));
		background.getBackground().setCallback(null);
		background.setBackgroundDrawable(null);
		
		// The manager is disabled here only if no save path has already done it.
		if (shouldSaveOnDestroy) {
			EpgManager.getInstance().disable();
		}
		
		if (this.findViewById(R.id.provider_group) != null) {
			RadioGroup providerGroup = (RadioGroup) this.findViewById(R.id.provider_group);
			providerGroup.setOnCheckedChangeListener(null);
		}
		
		this.saveButton.setOnClickListener(null);

		EditText zipCode = (EditText) this.findViewById(R.id.zip_code_txt);
		zipCode.addTextChangedListener(null);

		if (this.findViewById(R.id.provider) != null) {
			RadioGroup devicetypes = (RadioGroup) this.findViewById(R.id.provider);
			devicetypes.setOnCheckedChangeListener(null);
		}
		
		if (this.findViewById(R.id.input_type) != null) {
			Spinner videoInputList = (Spinner) this.findViewById(R.id.input_type);
			videoInputList.setOnItemSelectedListener(null);
		}

		super.onDestroy();
	}

	/**
	 * Used when the settings are confirmed. The decision uses the active settings from EpgManager,
	 * not the slot in configs: a guide-capable setup downloads the guide, anything else goes to
	 * the idle screen.
	 */
	public void finishConfiguration() {
		// Save the configuration... Select this to be the active config
		shouldSaveOnDestroy = false;
		EpgManager.getInstance().disable();
		if (EpgManager.getInstance().getSettings().isEpgSupported()) {				
			downloadEpg(finishCallback, cancelListener, false);
		} else {			
			openIdleScreen();
		}
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing Idle instance forward and closes the activities
	 * stacked above it.
	 */
	final void openIdleScreen() {
		Intent i = new Intent(Configuration.this, Idle.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * The slot that was active when the screen opened, set in setupViews. Back and decline restore
	 * this slot.
	 */
	int originalIndex = -1;
	
	/**
	 * These views are cached in setupViews so the populate methods can put them back after a
	 * section is emptied.
	 */
	public TextView packageLabel = null;
	public LinearLayout deviceTypeLabelLayout = null;
	public LinearLayout deviceTypeSpinnerLayout = null;
	public RadioGroup providerGroup = null;
	public TextView providerGroupLabel = null;
	public TextView providerLabel = null;
	public RadioGroup providerRadioGroup = null;
	private boolean initialized = false;
	
	/**
	 * Passed to downloadEpg. Cancelling the progress dialog also cancels the running download
	 * task, if there is one.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
        	if (downloadTask != null) {
        		downloadTask.cancel(true);
        	}
		}
	};
	
	/**
	 * Runs after a guide download. It closes this screen, then opens the screen chosen by
	 * launchActivity for the current input slot.
	 */
	Callback finishCallback = new Callback() {
		public void onComplete() {
			Configuration.this.finish();
			switch (launchActivity) {
				case 0: {
					GuideLauncher.openEpg(Configuration.this, havaName, havaIp, configIndex);
					break;
				}
				case 1: {
					GuideLauncher.openChannelBrowser(Configuration.this, havaName, havaIp, configIndex);
					break;
				}
				case 3: {
					// For launch 3, the date and position extras from the launching intent are
					// passed on unchanged. Missing offsets default to 0.
					String timestamp = Configuration.this.getIntent().getStringExtra("datetime");
					String prevDay = Configuration.this.getIntent().getStringExtra("firstdatetime");
					String nexDay = Configuration.this.getIntent().getStringExtra("lastdatetime");
					int hourIndex = Configuration.this.getIntent().getIntExtra("hourOffset", 0);
					int rowIndex = Configuration.this.getIntent().getIntExtra("minOffset", 0);
					
					GuideLauncher.openChannelBrowserDatetime(Configuration.this, havaName, havaIp, configIndex, timestamp, prevDay, nexDay, hourIndex, rowIndex);
					break;
				}
				case 4: {
					GuideLauncher.openFavoriteEditor(Configuration.this, havaName, havaIp, configIndex);
					break;
				}
				case -1: {
					Logger.info("No need to launch the activity as it is already in background");
					break;
				}
				default: {
					Logger.error("FIXME : This case should not be hitting");
					break;
				}
			}
		}
	};
}
