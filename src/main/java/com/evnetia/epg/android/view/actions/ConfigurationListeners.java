/*
 * Listeners for the guide configuration screen, run as a chain in which each choice clears the
 * widgets that depend on it and asks EpgManager for the next list. A country choice selects it in
 * the settings client and requests provider types and then tiers, which fill the provider types,
 * packages and video inputs. A provider type with an acceptable zip code requests headends or a
 * zip validation, and a headend choice requests device types, in trial builds after a providers
 * check. Replies reach onResponse or onError, are posted with runOnUiThread before any view is
 * touched, and are told apart by request type. The headends vector on the Configuration is shared:
 * one listener fills it and the others index it by button tag. Most choices disable the save
 * button and it is enabled as a step completes; saving packs the checked widgets into an EpgInfo.
 */
package com.evnetia.epg.android.view.actions;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import app.log.Logger;

import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgListener;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.EpgResponse;
import com.evnetia.epg.android.view.Configuration;
import com.evnetia.epg.cache.Headend;
import com.evnetia.epg.cache.Listing;
import com.evnetia.epg.cache.Provider;
import com.evnetia.epg.cache.TypedName;
import com.evnetia.epg.cache.ValidationStatus;
import com.evnetia.epg.query.EpgClient;

import app.remote.protocol.EpgInfo;

import java.util.Vector;

public final class ConfigurationListeners
{

    /**
     * Handles the country radio group and carries the chain on through provider types and tiers,
     * ending with the video inputs.
     */
    public static final class GuideRequestListener
            implements EpgListener, android.widget.RadioGroup.OnCheckedChangeListener
    {

        @Override
        public final void onCheckedChanged(RadioGroup radiogroup, int i)
        {
            // RadioGroup passes -1 when its check is cleared; that id, and a button that is not
            // checked now, are ignored.
            if (i != -1 && ((RadioButton)configuration.findViewById(i)).isChecked())
            {
                // Empties the provider buttons, the provider type check and the layouts that later
                // steps fill, so no choice made for the previous country remains.
                configuration.providerRadioGroup.removeAllViews();
                configuration.providerGroup.clearCheck();
                ((LinearLayout)configuration.findViewById(R.id.linear_layout5)).removeAllViews();
                ((LinearLayout)configuration.findViewById(R.id.package_layout)).removeAllViews();
                ((LinearLayout)configuration.findViewById(R.id.device_type_spinner)).removeAllViews();
                ((LinearLayout)configuration.findViewById(R.id.linear_layout4)).removeAllViews();
                // The country button's tag must be its Listing.
                Listing listing = (Listing)configuration.findViewById(i).getTag();
                // For a country without guide support only a toast is shown and save is enabled
                // below, since true ^ false is true; for a supported one save stays disabled until
                // the chain completes.
                if (listing.isEpgSupported())
                {
                    // The progress stays until a reply hides it: the tiers reply, a null provider
                    // type list, or onError.
                    configuration.showProgress(configuration.getString(R.string.progress_tv_guide), configuration.getString(R.string.progress_getting_epg_configuration), configuration.cancelListener);
                    ((Button)configuration.findViewById(R.id.save_settings_btn)).setEnabled(false);
                    Spinner spinner = (Spinner)configuration.findViewById(R.id.device_type);
                    if (spinner != null)
                    {
                        // An empty adapter blanks the device type spinner, and disabling it stops
                        // a stale device type from being picked; the same reset recurs in the
                        // other listeners.
                        String as[] = new String[0];
                        ArrayAdapter arrayadapter = new ArrayAdapter(configuration, android.R.layout.simple_dropdown_item_1line, as);
                        spinner.setAdapter(arrayadapter);
                        spinner.setEnabled(false);
                    }
                    EpgClient epgclient = EpgManager.getInstance().getSettings();
                    // The country must be set on the settings client before the request is made
                    // through the same manager.
                    epgclient.selectCountry(listing.getId());
                    // The provider types are requested from the chosen country's server; the reply
                    // arrives as type 9.
                    EpgManager.getInstance().requestProviderTypes(this);
                } else
                {
                    // The toast text is formatted with the country's name and uses the short
                    // duration (0).
                    Toast toast = Toast.makeText(configuration.getApplicationContext(), configuration.getString(R.string.belkin_guide_unsupported_in_this_country, new Object[] {
                        listing.getCountryName()
                    }), 0);
                    toast.show();
                }
                ((Button)configuration.findViewById(R.id.save_settings_btn)).setEnabled(true ^ listing.isEpgSupported());
            }
        }

        @Override
        public final void onResponse(int i, final EpgResponse response)
        {
            // Views may only be changed on the UI thread, so the whole reply is handled in a
            // posted Runnable.
            configuration.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    // Replies of any type other than 9 or 8 are ignored here.
                    if (response.request.type == 9)
                    {
                        if (response.payload != null)
                        {
                            configuration.showProgress(configuration.getString(R.string.progress_tv_guide), configuration.getString(R.string.progress_getting_epg_configuration), configuration.cancelListener);
                            // Progress stays visible through provider population, and the tiers are
                            // requested next; their reply arrives as type 8.
                            configuration.populateProviders((Vector)response.payload);
                            EpgManager.getInstance().requestTiers(GuideRequestListener.this);
                        } else
                        {
                            // A null list ends the chain: progress is hidden, a long toast
                            // (duration 1) is shown, and no tiers request follows.
                            Logger.error("Provider type list is empty very unlikely");
                            configuration.hideProgress();
                            Toast.makeText(configuration.getApplicationContext(), R.string.epg_error_response, 1).show();
                        }
                    } else
                    if (response.request.type == 8)
                    {
                        // The tiers reply ends the chain, so progress is hidden before the tiers
                        // and then the video inputs are filled, in that order.
                        configuration.hideProgress();
                        configuration.populateTiers((Vector)response.payload);
                        configuration.populateVideoInputs();
                    }
                }
            });
        }

        @Override
        public final void onError(int i, EpgResponse epgresponse)
        {
            // Any failed request in this chain hides the progress and shows the same long error
            // toast.
            configuration.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    configuration.hideProgress();
                    Toast.makeText(configuration.getApplicationContext(), R.string.epg_error_response, 1).show();
                }
            });
        }

        public GuideRequestListener(Configuration configuration1)
        {
            configuration = configuration1;
        }

        /**
         * The screen whose widgets and shared fields this listener reads and writes.
         */
        private Configuration configuration;
    }


    /**
     * Handles the video input spinner; a new input resets the provider and device choices and then
     * calls restoreSelection.
     */
    public static final class VideoInputSelectionListener
            implements android.widget.AdapterView.OnItemSelectedListener
    {

        @Override
        public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
        {
            // The spinner position maps to an input id through inputIds, so the spinner order
            // must match that array.
            configuration.configIndex = EpgManager.getInstance().getSettings().inputIds[i];
            Logger.info((new StringBuilder("Item Selected at position = ")).append(i).append(" id = ").append(l).append(" selectedVideoInput = ").append(configuration.configIndex).toString());
            // Only when the screen has no current config is one built here. The first channel-list
            // entry with a matching inputId is taken and a new EpgClient is made over the server
            // list. It is fully initialised from the entry when the entry validates against the
            // trial flag. It is then installed as the manager's settings and the screen's current
            // config, with the channel list carried over.
            if (configuration.getCurrentConfig() == null)
            {
                Vector vector = EpgManager.getInstance().getSettings().getChannelList();
                EpgInfo epginfo = null;
                // The first entry with the same inputId is used and the search stops there.
                for (int j = 0; j < vector.size(); j++)
                {
                    EpgInfo epginfo1 = (EpgInfo)vector.elementAt(j);
                    if (configuration.configIndex == epginfo1.inputId)
                    {
                        epginfo = epginfo1;
                        break;
                    }
                }

                EpgManager.getInstance().getSettings();
                Vector servers = EpgClient.getServers();
                EpgClient epgclient = new EpgClient(servers);
                if (epginfo.validate(BrandConfig.trial))
                {
                    Logger.error("ITS ITS A VALID RESPONSE lets update our local configuration");
                    epgclient.initialize(epginfo.headEndId, epginfo.description, (int)epginfo.tiers, (int)epginfo.devType, (int)epginfo.provider, epginfo.zipCode, configuration.configIndex, epginfo.countryCode, EpgManager.getInstance().getSettings().inputIds, EpgManager.getInstance().getSettings().inputCount);
                } else
                {
                    // Without a valid entry only the country, the input ids and count, and the
                    // chosen input are set.
                    epgclient.setSourceParams(epginfo.countryCode, EpgManager.getInstance().getSettings().inputIds, EpgManager.getInstance().getSettings().inputCount, configuration.configIndex);
                }
                EpgManager.getInstance().setSettings(epgclient);
                epgclient.setChannelList(vector);
                configuration.setCurrentConfig(epgclient);
            }
            ((Button)configuration.findViewById(R.id.save_settings_btn)).setEnabled(false);
            Spinner spinner = (Spinner)configuration.findViewById(R.id.device_type);
            if (spinner != null)
            {
                String as[] = new String[0];
                ArrayAdapter arrayadapter = new ArrayAdapter(configuration, android.R.layout.simple_dropdown_item_1line, as);
                spinner.setAdapter(arrayadapter);
                spinner.setEnabled(false);
            }
            if (configuration.findViewById(R.id.provider) != null)
                ((RadioGroup)configuration.findViewById(R.id.provider)).removeAllViews();
            if (configuration.findViewById(R.id.provider_group) != null)
                ((RadioGroup)configuration.findViewById(R.id.provider_group)).clearCheck();
            configuration.restoreSelection();
        }

        @Override
        public final void onNothingSelected(AdapterView adapterview)
        {
            // Nothing on the screen changes when the spinner loses its selection; it is only
            // logged.
            Logger.error("nothing selected OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
        }

        private Configuration configuration;

        public VideoInputSelectionListener(Configuration configuration1)
        {
            configuration = configuration1;
        }
    }


    /**
     * Handles the provider type choice: checks the zip code, then requests headends or a zip
     * validation and shows the reply.
     */
    public static final class ProviderSelectionListener
            implements EpgListener, android.widget.RadioGroup.OnCheckedChangeListener
    {

        @Override
        public final void onCheckedChanged(RadioGroup radiogroup, int i)
        {
            // Same guard as the country group: a cleared check (-1) or an unchecked button does
            // nothing.
            if (i != -1 && ((RadioButton)configuration.findViewById(i)).isChecked())
            {
                ((Button)configuration.findViewById(R.id.save_settings_btn)).setEnabled(false);
                Spinner spinner = (Spinner)configuration.findViewById(R.id.device_type);
                if (spinner != null)
                {
                    String as[] = new String[0];
                    ArrayAdapter arrayadapter = new ArrayAdapter(configuration, android.R.layout.simple_dropdown_item_1line, as);
                    spinner.setAdapter(arrayadapter);
                    spinner.setEnabled(false);
                }
                // Removes the headend buttons and empties the provider and device type layouts,
                // each null-checked first.
                RadioGroup radiogroup1 = (RadioGroup)configuration.findViewById(R.id.provider);
                if (radiogroup1 != null)
                    radiogroup1.removeAllViews();
                if (configuration.findViewById(R.id.linear_layout5) != null)
                    ((LinearLayout)configuration.findViewById(R.id.linear_layout5)).removeAllViews();
                if (configuration.findViewById(R.id.device_type_spinner) != null)
                    ((LinearLayout)configuration.findViewById(R.id.device_type_spinner)).removeAllViews();
                String s = ((EditText)configuration.findViewById(R.id.zip_code_txt)).getText().toString().trim();
                // Zip rule after trimming: trial builds accept any non-empty text, others need
                // exactly five characters, and only the length is checked. Example: " 1234 " trims
                // to four characters, so a non-trial build rejects it.
                boolean flag;
                if (BrandConfig.trial)
                    flag = s.length() <= 0;
                else
                    flag = s.length() != 5;
                if (flag)
                {
                    // On a bad zip the provider type check is cleared and a long toast shown; no
                    // request is made.
                    if (configuration.findViewById(R.id.provider_group) != null)
                        ((RadioGroup)configuration.findViewById(R.id.provider_group)).clearCheck();
                    Toast toast = Toast.makeText(configuration.getApplicationContext(), configuration.getResources().getString(R.string.invalid_zip_code), 1);
                    toast.show();
                } else
                {
                    // The button tag holds the provider type number, which is also passed on as
                    // the source type for package selection.
                    int j = ((Integer)((RadioButton)configuration.findViewById(i)).getTag()).intValue();
                    // Packages are applied for the type alone, with no headend yet.
                    configuration.applyPackageSelection(null, j);
                    String s1 = ((EditText)configuration.findViewById(R.id.zip_code_txt)).getText().toString();
                    // Progress is shown just before whichever of the two requests is sent.
                    configuration.showProgress(configuration.getString(R.string.progress_tv_guide), configuration.getString(R.string.progress_getting_epg_configuration), configuration.cancelListener);
                    // Provider types 3 and 4 are queried by the button's label instead of the type number
                    if (j == 3 || j == 4)
                        EpgManager.getInstance().validateZip(this, (String)((RadioButton)configuration.findViewById(i)).getText(), s1);
                    else
                        EpgManager.getInstance().requestHeadends(this, j, s1);
                }
            }
        }

        @Override
        public final void onResponse(int i, final EpgResponse response)
        {
            // Progress is hidden before either reply type is handled.
            configuration.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    configuration.hideProgress();
                    if (response.request.type == 6)
                    {
                        // This vector is shared: DeviceTypeListener and SaveSettingsClickListener
                        // look headends up in it by button tag.
                        configuration.headends = (Vector)response.payload;
                        // A null or empty headend list shows a long toast and adds no buttons.
                        if (configuration.headends == null || configuration.headends.size() == 0)
                        {
                            String s = configuration.getResources().getString(R.string.provider_list_empty_response);
                            Toast toast = Toast.makeText(configuration.getApplicationContext(), s, 1);
                            toast.show();
                        } else
                        {
                            LinearLayout linearlayout = (LinearLayout)configuration.findViewById(R.id.linear_layout5);
                            // addView throws when a view already has a parent, so the shared label
                            // and group are added only while detached.
                            if (configuration.providerLabel.getParent() == null)
                                linearlayout.addView(configuration.providerLabel);
                            if (configuration.providerRadioGroup.getParent() == null)
                                linearlayout.addView(configuration.providerRadioGroup);
                            EpgClient epgclient = configuration.getCurrentConfig();
                            RadioGroup radiogroup = (RadioGroup)configuration.findViewById(R.id.provider);
                            for (int i = 0; i < configuration.headends.size(); i++)
                            {
                                Headend headend = (Headend)configuration.headends.elementAt(i);
                                RadioButton radiobutton = new RadioButton(configuration);
                                radiobutton.setText(headend.getName());
                                // The tag is the index into headends, so the list must not change
                                // while these buttons exist.
                                radiobutton.setTag(Integer.valueOf(i));
                                if (radiobutton.getParent() == null)
                                    radiogroup.addView(radiobutton);
                                // The button of the headend matching the configured source type
                                // and headend id starts checked.
                                if (epgclient.isConfigured() && epgclient.sourceType == headend.getSourceType() && headend.getHeadendId().equals(epgclient.headendId))
                                    radiobutton.setChecked(true);
                            }

                        }
                    } else
                    if (response.request.type == 10)
                    {
                        // A valid status enables save at once, with no headend or device step; a
                        // null or invalid status shows the invalid zip toast.
                        ValidationStatus validationstatus = (ValidationStatus)response.payload;
                        if (validationstatus != null && validationstatus.isValid())
                        {
                            ((Button)configuration.findViewById(R.id.save_settings_btn)).setEnabled(true);
                            return;
                        }
                        Toast toast = Toast.makeText(configuration.getApplicationContext(), configuration.getResources().getString(R.string.invalid_zip_code), 1);
                        toast.show();
                    }
                }
            });
        }

        @Override
        public final void onError(int i, EpgResponse epgresponse)
        {
            // A failed headend or zip validation request hides progress and shows the generic
            // error toast.
            configuration.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    configuration.hideProgress();
                    Toast.makeText(configuration.getApplicationContext(), R.string.epg_error_response, 1).show();
                }
            });
        }

        private Configuration configuration;

        public ProviderSelectionListener(Configuration configuration1)
        {
            configuration = configuration1;
        }
    }


    /**
     * Any edit to the zip code voids the choices made from it.
     */
    public static final class ZipCodeTextWatcher
            implements TextWatcher
    {

        /**
         * Runs after every edit. It disables save, blanks the device type spinner, removes the
         * headend buttons, clears the provider type check and empties the provider and device type
         * layouts, so a new provider type choice is needed.
         */
        @Override
        public final void afterTextChanged(Editable editable)
        {
            ((Button)configuration.findViewById(R.id.save_settings_btn)).setEnabled(false);
            Spinner spinner = (Spinner)configuration.findViewById(R.id.device_type);
            if (spinner != null)
            {
                String as[] = new String[0];
                ArrayAdapter arrayadapter = new ArrayAdapter(configuration, android.R.layout.simple_dropdown_item_1line, as);
                spinner.setAdapter(arrayadapter);
                spinner.setEnabled(false);
            }
            if (configuration.findViewById(R.id.provider) != null)
                ((RadioGroup)configuration.findViewById(R.id.provider)).removeAllViews();
            if (configuration.findViewById(R.id.provider_group) != null)
                ((RadioGroup)configuration.findViewById(R.id.provider_group)).clearCheck();
            ((LinearLayout)configuration.findViewById(R.id.linear_layout5)).removeAllViews();
            ((LinearLayout)configuration.findViewById(R.id.device_type_spinner)).removeAllViews();
        }

        @Override
        public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
        {
        }

        @Override
        public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
        {
        }

        private Configuration configuration;

        public ZipCodeTextWatcher(Configuration configuration1)
        {
            configuration = configuration1;
        }
    }


    /**
     * Handles the headend choice and fills the device type spinner from the reply.
     */
    public static final class DeviceTypeListener
            implements EpgListener, android.widget.RadioGroup.OnCheckedChangeListener
    {

        @Override
        public final void onCheckedChanged(RadioGroup radiogroup, int i)
        {
            Logger.error((new StringBuilder("Finally we got the provider selected from user lets get device types checkedId = ")).append(i).toString());
            if (i != -1 && ((RadioButton)configuration.findViewById(i)).isChecked())
            {
                // Progress is shown before the reset; the reply handler or onError hides it.
                configuration.showProgress(configuration.getString(R.string.progress_tv_guide), configuration.getString(R.string.progress_getting_epg_configuration), configuration.cancelListener);
                RadioButton radiobutton = (RadioButton)configuration.findViewById(i);
                ((Button)configuration.findViewById(R.id.save_settings_btn)).setEnabled(false);
                Spinner spinner = (Spinner)configuration.findViewById(R.id.device_type);
                if (spinner != null)
                {
                    String as[] = new String[0];
                    ArrayAdapter arrayadapter = new ArrayAdapter(configuration, android.R.layout.simple_dropdown_item_1line, as);
                    spinner.setAdapter(arrayadapter);
                    spinner.setEnabled(false);
                }
                // Relies on headends still matching the buttons built from it; the button tag is
                // the index.
                selectedHeadend = (Headend)configuration.headends.elementAt(((Integer)radiobutton.getTag()).intValue());
                // Packages are applied again, now with the chosen headend and its source type.
                configuration.applyPackageSelection(selectedHeadend, selectedHeadend.getSourceType());
                // Trial builds first request the providers for the settings' zip code; the type 11
                // reply below requests the device types only when one of them has the headend's
                // source type as its id.
                if (BrandConfig.trial)
                    EpgManager.getInstance().requestProviders(this);
                else
                    EpgManager.getInstance().requestDevices(this, selectedHeadend);
            }
        }

        @Override
        public final void onResponse(int i, final EpgResponse response)
        {
            configuration.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    if (response.request.type == 11)
                    {
                        boolean flag = false;
                        Vector vector = (Vector)response.payload;
                        // The subscription call goes on only if the reply lists a provider whose
                        // id equals the headend's source type; otherwise save is enabled with no
                        // device type.
                        for (int j = 0; vector != null && j < vector.size(); j++)
                            if (((Provider)vector.elementAt(j)).getId() == selectedHeadend.getSourceType())
                            {
                                flag = true;
                                break;
                            }

                        // With a match, progress is shown again for the device request; without
                        // one it is hidden and save enabled.
                        if (flag)
                        {
                            configuration.showProgress(configuration.getString(R.string.progress_tv_guide), configuration.getString(R.string.progress_getting_epg_configuration), configuration.cancelListener);
                            EpgManager.getInstance().requestDevices(DeviceTypeListener.this, selectedHeadend);
                        } else
                        {
                            configuration.hideProgress();
                            ((Button)configuration.findViewById(R.id.save_settings_btn)).setEnabled(true);
                        }
                    } else
                    {
                        // Any reply other than type 11 is taken as the device list, a vector of
                        // TypedName.
                        configuration.hideProgress();
                        Vector vector1 = (Vector)response.payload;
                        // An empty or null list leaves save disabled and shows a long toast.
                        if (vector1 == null || vector1.size() == 0)
                        {
                            String s = configuration.getResources().getString(R.string.device_list_empty_response);
                            Toast toast = Toast.makeText(configuration.getApplicationContext(), s, 1);
                            toast.show();
                        } else
                        {
                            LinearLayout linearlayout = (LinearLayout)configuration.findViewById(R.id.device_type_spinner);
                            // The label and spinner layouts are added only when the area is empty
                            // and they are detached.
                            if (linearlayout.getChildCount() <= 0)
                            {
                                if (configuration.deviceTypeLabelLayout.getParent() == null)
                                    linearlayout.addView(configuration.deviceTypeLabelLayout);
                                if (configuration.deviceTypeSpinnerLayout.getParent() == null)
                                    linearlayout.addView(configuration.deviceTypeSpinnerLayout);
                            }
                            EpgClient epgclient = configuration.getCurrentConfig();
                            Spinner spinner = (Spinner)configuration.findViewById(R.id.device_type);
                            String as[] = new String[vector1.size()];
                            // Selection defaults to the first item; when configured, the last item
                            // whose type equals the stored device type wins. Example: stored type
                            // "B" with types A, B, C selects position 1.
                            int i = 0;
                            for (int j = 0; j < vector1.size(); j++)
                            {
                                TypedName typedname = (TypedName)vector1.elementAt(j);
                                as[j] = typedname.getName();
                                if (epgclient.isConfigured() && epgclient.deviceType.equals(typedname.getType()))
                                    i = j;
                            }

                            ArrayAdapter arrayadapter = new ArrayAdapter(configuration, android.R.layout.simple_dropdown_item_1line, as);
                            spinner.setAdapter(arrayadapter);
                            spinner.setSelection(i);
                            // The spinner and save are enabled only after the spinner has its
                            // list.
                            spinner.setEnabled(true);
                            ((Button)configuration.findViewById(R.id.save_settings_btn)).setEnabled(true);
                        }
                    }
                }
            });
        }

        @Override
        public final void onError(int i, EpgResponse epgresponse)
        {
            // A failed provider or device request hides progress and leaves save disabled.
            configuration.runOnUiThread(new Runnable() {

                @Override
                public final void run()
                {
                    configuration.hideProgress();
                    Toast.makeText(configuration.getApplicationContext(), R.string.epg_error_response, 1).show();
                }
            });
        }

        private Configuration configuration;
        /**
         * Set on every headend choice and read by the reply handler, so a reply arriving after a
         * newer choice uses the newer headend.
         */
        private Headend selectedHeadend;

        public DeviceTypeListener(Configuration configuration1)
        {
            selectedHeadend = null;
            configuration = configuration1;
        }
    }


    /**
     * Gathers the screen's current choices into an EpgInfo and asks the video connection
     * controller to switch input with it.
     */
    public static final class SaveSettingsClickListener
            implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
            Logger.info((new StringBuilder("Its a SetEPGConfig set request function with I/P = ")).append(configuration.configIndex).toString());
            Logger.error((new StringBuilder("Actual selected video input at HAVA  = ")).append(configuration.videoInput).toString());
            LinearLayout linearlayout = (LinearLayout)configuration.findViewById(R.id.package_layout);
            // Tiers start at 32 when the package layout is missing or empty and at 1 when it has
            // children; each checked CheckBox there then ORs its Integer tag in. Example: boxes
            // tagged 2 and 4 both checked give 1 | 2 | 4 = 7.
            int baseTiers = 32;
            if (linearlayout != null && linearlayout.getChildCount() > 0)
                baseTiers = 1;
            int i = baseTiers;
            String s = ((EditText)configuration.findViewById(R.id.zip_code_txt)).getText().toString();
            int j = 0;
            RadioGroup radiogroup = (RadioGroup)configuration.findViewById(R.id.provider_group);
            // The provider type is the tag of the first checked button in provider_group, or 0
            // when none is checked or the group is missing.
            for (int k = 0; radiogroup != null && k < radiogroup.getChildCount(); k++)
            {
                RadioButton radiobutton1 = (RadioButton)radiogroup.getChildAt(k);
                if (!radiobutton1.isChecked())
                    continue;
                j = ((Integer)radiobutton1.getTag()).intValue();
                break;
            }

            RadioGroup radiogroup1 = (RadioGroup)configuration.findViewById(R.id.provider);
            int l = 0;
            int i1 = -1;
            // The headend index is the tag of the checked button in the provider group, or -1 when
            // none is, which leaves headend null.
            do
            {
                if (radiogroup1 == null || l >= radiogroup1.getChildCount())
                    break;
                RadioButton radiobutton = (RadioButton)radiogroup1.getChildAt(l);
                if (radiobutton.isChecked())
                {
                    i1 = ((Integer)radiobutton.getTag()).intValue();
                    break;
                }
                l++;
            } while (true);
            Headend headend = null;
            if (i1 >= 0)
                headend = (Headend)configuration.headends.elementAt(i1);
            Object obj = null;
            Object obj1;
            // The device name is the spinner's selected item, or null when there is no spinner.
            if (configuration.findViewById(R.id.device_type) != null)
            {
                Spinner spinner = (Spinner)configuration.findViewById(R.id.device_type);
                obj1 = (String)spinner.getSelectedItem();
                Logger.error(((String) (obj1)));
            } else
            {
                obj1 = obj;
            }
            obj = null;
            Vector vector;
            if (headend != null)
                vector = headend.getDevices();
            else
                vector = null;
            // The name is looked up among the headend's devices to get its type string; no match,
            // no spinner or no headend all lead to the default of 27 below.
            int j1 = 0;
            do
            {
                if (obj1 == null || vector == null || j1 >= vector.size())
                    break;
                TypedName typedname = (TypedName)vector.elementAt(j1);
                if (typedname.getName().equals(obj1))
                {
                    obj = typedname.getType();
                    break;
                }
                j1++;
            } while (true);
            // A found type goes through EpgClient.letterIndex, and j1 is reused to hold the
            // result.
            if (obj != null)
                j1 = EpgClient.letterIndex(((String) (obj)));
            else
                j1 = 27;
            int k1 = 0;
            do
            {
                if (linearlayout == null || k1 >= linearlayout.getChildCount())
                    break;
                View view1 = linearlayout.getChildAt(k1);
                if (view1 instanceof CheckBox)
                {
                    CheckBox checkbox = (CheckBox)view1;
                    if (checkbox.isChecked())
                        i = ((Integer)checkbox.getTag()).intValue() | i;
                }
                k1++;
            } while (true);
            // countryCode starts null and is set only from a checked country in trial builds.
            EpgInfo epginfo = new EpgInfo();
            epginfo.countryCode = null;
            // inputId comes from configIndex, which the video input spinner sets.
            epginfo.inputId = configuration.configIndex;
            Listing listing = null;
            // Listing is set only in trial builds with a checked country; otherwise the
            // isEpgSupported calls below get a null listing.
            if (BrandConfig.trial)
            {
                RadioGroup radiogroup2 = (RadioGroup)configuration.findViewById(R.id.country_group);
                for (int l1 = 0; l1 < radiogroup2.getChildCount(); l1++)
                {
                    RadioButton radiobutton2 = (RadioButton)radiogroup2.getChildAt(l1);
                    if (!radiobutton2.isChecked())
                        continue;
                    listing = (Listing)radiobutton2.getTag();
                    epginfo.countryCode = listing.getId();
                    break;
                }

            }
            int i2;
            // For a country without guide support every guide field is blanked: provider 0,
            // description and head-end id empty, device type -1, tiers 0 and an empty zip, so only
            // the country and input carry values.
            if (!listing.isEpgSupported())
                i2 = 0;
            else
                i2 = j;
            epginfo.provider = i2;
            String s1;
            if (!listing.isEpgSupported())
                s1 = "";
            else
            if (headend != null)
                s1 = headend.getName();
            else
                s1 = "";
            epginfo.description = s1;
            String s2;
            // With guide support but no headend, the head-end id is "Not Applicable" while the
            // description is empty.
            if (!listing.isEpgSupported())
                s2 = "";
            else
            if (headend != null)
                s2 = headend.getHeadendId();
            else
                s2 = "Not Applicable";
            epginfo.headEndId = s2;
            int j2;
            if (!listing.isEpgSupported())
                j2 = -1;
            else
                j2 = j1;
            epginfo.devType = j2;
            int k2;
            if (!listing.isEpgSupported())
                k2 = 0;
            else
                k2 = i;
            epginfo.tiers = k2;
            String s3;
            if (!listing.isEpgSupported())
                s3 = "";
            else
                s3 = s;
            epginfo.zipCode = s3;
            Logger.warning((new StringBuilder("Input = ")).append(epginfo.inputId).append(" Provider Type = ").append(epginfo.provider).append(" HeadEnd ID = ").append(epginfo.headEndId).toString());
            Logger.warning((new StringBuilder("Dev type = ")).append(epginfo.devType).append(" Tier = ").append(epginfo.tiers).append(" Zip Code = ").append(epginfo.zipCode).toString());
            Logger.warning((new StringBuilder("Country Code = ")).append(epginfo.countryCode).toString());
            // The selected device entry and the filled EpgInfo go to the controller for this
            // Configuration, which switches input with them.
            HavaEntry havaentry = HavaManager.getInstance(configuration.getApplicationContext()).getSelectedEntry();
            VideoConnectionController.getOrCreate(configuration).switchInputWithEpg(havaentry, epginfo);
        }

        private Configuration configuration;

        public SaveSettingsClickListener(Configuration configuration1)
        {
            configuration = configuration1;
        }
    }

}
