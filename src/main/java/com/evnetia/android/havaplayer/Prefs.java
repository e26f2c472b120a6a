/*
 * Shows a settings screen whose content depends on the "calling_activity" intent extra: "Video"
 * loads the settings layout with the video-input list and device details, any other value loads
 * the about layout, and "Idle" also wires the device, streaming, recording, UPnP,
 * channel-optimization, file-size and autosideload options. onCreate fills each list preference
 * with entries and index-string values and registers this activity as listener. onResume adds or
 * removes preferences in the parent category according to the selected device and brand flags.
 * onPreferenceChange and onPreferenceClick act on user edits, while onCommand receives UPnP server
 * status over the ServerConnector link opened in onCreate; onDestroy detaches the listeners and
 * that link.
 */
package com.evnetia.android.havaplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import app.log.LiveBufferController;
import app.log.Logger;
import app.netaddr.TextTruncator;

import com.calvabex.upnpserver.MediaListener;
import com.calvabex.upnpserver.ServerConnector;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.boxes.Mp4Recorder;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.config.BrandConfig;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.android.view.RecordingProfileSelection;

/**
 * Acts as change and click listener for its own preferences and as MediaListener for the UPnP
 * server connection, so server status replies reach onCommand on this instance.
 */
public class Prefs extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, MediaListener
{
    private ListPreference videoInputPref;
    private ListPreference liveStreamingPref;
    private ListPreference optimizeChannelPref;
    private ListPreference upnpServerPref;
    private ListPreference fileSizeLimitPref;
    private ListPreference autosideloadPref;
    private Preference recordingProfilePref;
    private Preference selectedDevicePref;
    private Preference streamSelectPref;
    /**
     * Channel value, as a decimal string, that the video-input list treats as current; new
     * selections equal to it are ignored, and the 30-second timer in onPreferenceChange writes it
     * back into the list.
     */
    private String currentVideoInput;
    /**
     * Loaded once in onCreate and indexed by getDeviceTypeSummary with indexes 0 to 12, so the
     * array needs at least 13 entries.
     */
    private String[] deviceTypeNames = null;
    /**
     * Connection returned by connectWithListener; it can be null, so each send is guarded.
     */
    private ServerConnector upnpServer = null;
    
    /**
     * Builds the screen in one pass: pick the layout, then, per calling activity, look up each
     * preference by key, fill its entries and values, show the stored value as summary and
     * register listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setTitle(BrandConfig.getAppTitle(getApplicationContext()));
        // The layout loaded here decides which keys findPreference can resolve below; a key
        // missing from it yields null, which the try blocks log instead of crashing.
        if(getIntent().getStringExtra("calling_activity").equals("Video"))
            addPreferencesFromResource(R.xml.settings);
        else
            addPreferencesFromResource(R.xml.about);
        // Stretches the window to full width while its height wraps the content.
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        if(deviceTypeNames == null)
            deviceTypeNames = getResources().getStringArray(R.array.device_type_strings);
        
        if(getIntent().getStringExtra("calling_activity").equals("Idle")){
            
            
            PreferenceCategory parentCat = (PreferenceCategory)findPreference("parent_cat");
            parentCat.setTitle(getString(R.string.settings_device_title, BrandConfig.getAppTitle(getApplicationContext())));
            if(!BrandConfig.hideDeviceSettings){
	            selectedDevicePref = findPreference("selected_device");
	            selectedDevicePref.setTitle(getString(R.string.selected_device_title, BrandConfig.getProductName(getApplicationContext())));
	            selectedDevicePref.setOnPreferenceClickListener(this); 
            }else{
            	//not displaying - device settings
            	parentCat.removePreference(findPreference("selected_device"));
            }
            
            liveStreamingPref = (ListPreference)findPreference("live_streaming_profile");
            recordingProfilePref = findPreference("recording_profile_summary");
            // The recording summary is copied into the default shared preferences under
            // "recording_profile_final_summary"; commit writes synchronously, so the value is
            // stored before the screen is shown.
            String recProfSummary = AppPreferences.getRecordingSummary(getApplicationContext());
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("recording_profile_final_summary", recProfSummary);
            editor.commit();
            recordingProfilePref.setOnPreferenceClickListener(this);
          
            try
            {
                upnpServerPref = (ListPreference)findPreference("upnp_server");
                
                String[] upnpServerOptions = getResources().getStringArray(R.array.yes_no_option);
                // Entry values are index strings, so a two-entry array gets "0" and "1";
                // isUpnpEnabled and onPreferenceChange compare against "1".
                String[] upnpServerOptionValues = new String[upnpServerOptions.length];
                for( int i = 0; i < upnpServerOptions.length; i++){
					upnpServerOptionValues[i] = "" + i;
				}
				upnpServerPref.setEntries(upnpServerOptions);
				upnpServerPref.setEntryValues(upnpServerOptionValues);
                
	            // setValue comes before setSummary so getEntry returns the label of the stored
	            // value; a stored value matching no entry makes getEntry return null.
	            upnpServerPref.setValue(AppPreferences.getUpnpServer(getApplicationContext()));
	            upnpServerPref.setSummary(upnpServerPref.getEntry());
	            upnpServerPref.setOnPreferenceChangeListener(this);
	            // The status reply to the request below arrives asynchronously through onCommand,
	            // which rewrites this preference's summary.
	            upnpServer = ServerConnector.connectWithListener(getApplicationContext(), false, this);
				if(upnpServer != null)
					upnpServer.send( 18, null ); // ask for the current server status
            }
            catch(Exception e1)
            {
                Logger.error("Unable to find Upnp server option pref...");
            }
            
            
            try
            {
                // Same pattern as the UPnP option; the stored choice comes from
                // AppPreferences.getOptimizeChannelChange.
                optimizeChannelPref = (ListPreference)findPreference("optimize_channel_change");
                String[] optimizeOptions = getResources().getStringArray(R.array.yes_no_option);
                String[] optimizeOptionValues = new String[optimizeOptions.length];
                for( int i = 0; i < optimizeOptions.length; i++){
					optimizeOptionValues[i] = "" + i;
				}
				optimizeChannelPref.setEntries(optimizeOptions);
				optimizeChannelPref.setEntryValues(optimizeOptionValues);
                
                optimizeChannelPref.setValue(AppPreferences.getOptimizeChannelChange(getApplicationContext()));
                optimizeChannelPref.setSummary(optimizeChannelPref.getEntry());
                optimizeChannelPref.setOnPreferenceChangeListener(this);
            }
            catch(Exception e1)
            {
                Logger.error("Unable to find channel optimization change setting pref...");
            }
            
            
            try
            {
			
				// The file-size option is set up here even though onResume may remove it from the
				// category later.
				fileSizeLimitPref = (ListPreference)findPreference("file_size_limit_option");
				String[] fileSizeLimitOptions = getResources().getStringArray(R.array.yes_no_option);
                String[] fileSizeLimitOptionsValues = new String[fileSizeLimitOptions.length];
                for( int i = 0; i < fileSizeLimitOptions.length; i++){
					fileSizeLimitOptionsValues[i] = "" + i;
				}
				fileSizeLimitPref.setEntries(fileSizeLimitOptions);
				fileSizeLimitPref.setEntryValues(fileSizeLimitOptionsValues);
                
				fileSizeLimitPref.setValue(AppPreferences.getFileSizeLimitOption(getApplicationContext()));
				fileSizeLimitPref.setSummary(fileSizeLimitPref.getEntry());
				fileSizeLimitPref.setOnPreferenceChangeListener(this);
			}
			catch(Exception e1)
			{
				Logger.error("Unable to find the AV-clock setting pref...");
			}
			
            try
            {
                autosideloadPref = (ListPreference)findPreference("autosideload_selection");
                // Autosideload uses its own option array; values are still the index strings "0",
                // "1", … in array order.
                String[] autosideloadOptions = getResources().getStringArray(R.array.autosideload_options);
                String[] autosideloadOptionValues = new String[autosideloadOptions.length];
                for( int i = 0; i < autosideloadOptions.length; i++){
					autosideloadOptionValues[i] = "" + i;
				}
				
				autosideloadPref.setEntries(autosideloadOptions);
				autosideloadPref.setEntryValues(autosideloadOptionValues);
				
				autosideloadPref.setValue(AppPreferences.getAutoSideloadSelection(getApplicationContext()));
				autosideloadPref.setSummary(autosideloadPref.getEntry());
                autosideloadPref.setOnPreferenceChangeListener(this);
            }
            catch(Exception e1)
            {
                Logger.error("Unable to find the LIve streaming quality pref...");
            }
            
            try
            {
                // Only a click listener is set; onPreferenceClick has no branch for this key, so
                // the click is reported as not consumed.
                streamSelectPref = findPreference("stream_select");
                streamSelectPref.setOnPreferenceClickListener(this);
            }
            catch(Exception e1)
            {
                Logger.error("Unable to find the Pref Stream Select...");
            }
        }
        if(getIntent().getStringExtra("calling_activity").equals("Video"))
        {
        	PreferenceCategory inputCat = (PreferenceCategory)findPreference("input_cat");
            inputCat.setTitle(getString(R.string.settings_title, BrandConfig.getProductName(getApplicationContext())));
            if(!BrandConfig.hideDeviceSettings){
	            videoInputPref = (ListPreference)findPreference("video_input");
	            // getCurrentIndex is used as the number of input slots, so channelList must hold
	            // at least that many entries and each channel must be a valid index into
	            // video_input_strings.
	            int numSlots = VideoConnectionController.getInstance().getCurrentIndex();
	            int channelList[] = VideoConnectionController.getInstance().getChannelList();
	            // The server status, as a decimal string, is taken as the current input and
	            // preselected in the list.
	            currentVideoInput = Integer.toString((VideoConnectionController.getInstance().getServerStatus()));
	            
	            String inputValues[] = new String[numSlots];
	            String inputNames[] = new String[numSlots];
	            String inputStrings[] = getResources().getStringArray(R.array.video_input_strings);
	            // Example: channelList {2, 5} with two slots gives values "2", "5" and names
	            // inputStrings[2], inputStrings[5].
	            for(int i = 0; i < numSlots; i++)
	            {
	                inputValues[i] = Integer.toString(channelList[i]);
	                inputNames[i] = inputStrings[channelList[i]];
	            }
	            
	            videoInputPref.setEntries(inputNames);
	            videoInputPref.setEntryValues(inputValues);   
	            videoInputPref.setValue(currentVideoInput);
	            // findIndexOfValue returns -1 when the current input is not among the listed
	            // channels; the summary then keeps its layout default.
	            int value = videoInputPref.findIndexOfValue(currentVideoInput);
	            if(value >= 0)
	                videoInputPref.setSummary(videoInputPref.getEntries()[value]);
	            
	            //changing the input is not allowed during client recording
	            boolean clientRecording = getIntent().getBooleanExtra("client_recording", false);
	            boolean changeChannelAllowed = !clientRecording;
	            
	            // While recording, no change listener is set and the click listener returns true,
	            // which consumes the click so the list dialog never opens and only the warning
	            // appears.
	            if(changeChannelAllowed)
	                videoInputPref.setOnPreferenceChangeListener(this);
	            else{
	                videoInputPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
					@Override
					public boolean onPreferenceClick(Preference preference) {
					    AlertDialog.Builder builder = new AlertDialog.Builder(Prefs.this);
						builder.setMessage(Prefs.this.getString(R.string.ir_change_failed));
						builder.setPositiveButton(Prefs.this.getResources().getString(R.string.ok), null);
						AlertDialog v = builder.create();
						v.show();
						return true;
					}});
	            }
	        }else{
	        	inputCat.removePreference(findPreference("video_input"));
	        }
        	Preference inputSource = findPreference("input_source");
            // The summary comes from getDeviceTypeSummary and can be null when the device type is
            // unknown and no info bytes exist.
            inputSource.setSummary(getDeviceTypeSummary());
            PreferenceCategory vulkano = (PreferenceCategory)findPreference("vulkano_cat");
            vulkano.setTitle(getString(R.string.vulkano_information, BrandConfig.getProductName(getApplicationContext())));
            Preference vulkanoInfo = findPreference("vulkano_data");
            vulkanoInfo.setTitle(getString(R.string.vulkano_information, BrandConfig.getProductName(getApplicationContext())));
            // The kernel part is added only when getServerFlags is non-zero; the firmware and IP
            // parts always follow, split by a newline.
            String summary = "";
    		if(VideoConnectionController.getInstance().getServerFlags() != 0 )
    			   summary += (String.valueOf(getResources().getString(R.string.kernel_version)) + " " + VideoConnectionController.getInstance().getServerFlags() + "    ");
    		summary += ((getResources().getString(R.string.firmware_version) + " " + VideoConnectionController.getInstance().getServerAddress() + "\n") +
    				getResources().getString(R.string.ip_address) + " " + VideoConnectionController.getInstance().getServerName());
            vulkanoInfo.setSummary(summary);
        }
        
        // getPackageInfo throws when the package isn't found; the catch keeps the about entry at
        // its layout defaults.
        try
        {
        	Preference aboutApp = findPreference("about_app");
        	
	        PackageInfo info = getPackageManager().getPackageInfo(
	        		getPackageName(), 0);
	        aboutApp.setTitle(String.valueOf(BrandConfig.getAppTitle(getApplicationContext())) + " " + info.versionName);
	        String appSummary = String.valueOf(getString(R.string.app_copyright,BrandConfig.getCopyrightLine(getApplicationContext()),
	        		BrandConfig.getBrandName(getApplicationContext())));
	        // The EPG provider line is appended on its own line only when BrandConfig does not
	        // hide the provider.
	        aboutApp.setSummary(appSummary + " " + getResources().getString(R.string.app_allrights)
					            + (BrandConfig.isEpgProviderHidden() ? "" : "\n" + getResources().getString(R.string.epg_data_provider)));
        }
        catch(Exception e)
        {
            Logger.error("Couldn't find package information in PackageManager");
        }
        
        try
        {
            Preference helpApp = findPreference("help_app");
            helpApp.setTitle(getString(R.string.help_name, BrandConfig.getAppTitle(getApplicationContext())));
            helpApp.setOnPreferenceClickListener(this);
        }
        catch(Exception e)
        {
            Logger.error("Couldn't find the help preference");
        }
    }
    
    /**
     * Removing this activity as UPnP listener stops status callbacks from reaching a destroyed
     * screen; listeners are cleared before super.onDestroy.
     */
    @Override
    public void onDestroy() 
    {
        if(upnpServer != null) {
            upnpServer.removeListener(this);
        }
        upnpServer = null;
        if(selectedDevicePref != null) {
            selectedDevicePref.setOnPreferenceClickListener(null);
        }
        if(liveStreamingPref != null) {
            liveStreamingPref.setOnPreferenceChangeListener(null);
        }
        if(videoInputPref != null) {
            videoInputPref.setOnPreferenceChangeListener(null);
        }
        if(streamSelectPref != null) {
            streamSelectPref.setOnPreferenceClickListener(null);
        }
        if(recordingProfilePref != null) {
            recordingProfilePref.setOnPreferenceClickListener(null);
        }
        super.onDestroy();
    }

	@Override
    public void onPause() 
    {
        super.onPause();
    }
    
    
    
    /**
     * Runs on every return to this screen, for example after the Devices activity, so the shown
     * options follow the currently selected device.
     */
    @Override
    public void onResume() 
    {
        super.onResume();
        
        if(getIntent().getStringExtra("calling_activity").equals("Idle"))
        {
        	PreferenceCategory parentCat = (PreferenceCategory)findPreference("parent_cat");
        	//device
        	if(selectedDevicePref != null) {
        		// Device names longer than 20 characters are shortened by TextTruncator.ellipsize.
        		HavaEntry entry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
        		if(entry != null)
        		    selectedDevicePref.setSummary(TextTruncator.ellipsize(entry.getName(), 20));
        		else
        		    selectedDevicePref.setSummary(null);
        	}
        	// Fetched again here because the streaming, file-size and summary decisions below all
        	// depend on it even when the device preference is hidden.
        	HavaEntry entry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
        	
        	if(entry != null) {
        		//streaming
        		if(parentCat.findPreference("live_streaming_profile") == null){
        			parentCat.addPreference(liveStreamingPref);
        		}
                try
                {
                    String liveStreamingOptions[];
                    // Pre-Gingerbread values start at "0"; later versions start at "1", so a
                    // three-entry array yields "1", "2", "3", matching the stored entry types.
                    int offset = 0;
                    if(SdkVersions.isPreGingerbread())
                        liveStreamingOptions = getResources().getStringArray(R.array.streaming_quality_strings);
                    else{
                        offset = 1;
                        // Hidden entries get the HD quality list; other entries on newer Android
                        // get the standard list.
                        if(!entry.isHidden())
                            liveStreamingOptions = getResources().getStringArray(R.array.streaming_quality_strings_2_3_and_above);
                        else{
                            //HD streaming options
                            liveStreamingOptions = getResources().getStringArray(R.array.streaming_quality_strings_hd);
                        }
                    }
                    
                    String liveStreamingValues[] = new String[liveStreamingOptions.length];
	                for( int i = 0; i < liveStreamingOptions.length; i++){
	                    liveStreamingValues[i] = "" + (offset+i);
	                }
					liveStreamingPref.setEntries(liveStreamingOptions);
					liveStreamingPref.setEntryValues(liveStreamingValues);
	                
	                // The selected entry's type becomes the list value; a type outside the
	                // generated values leaves getEntry null and the summary empty.
	                liveStreamingPref.setValue("" + entry.getType());
	                liveStreamingPref.setSummary(liveStreamingPref.getEntry());
	                liveStreamingPref.setOnPreferenceChangeListener(this);
                }
                catch(Exception e2)
                {
                    Logger.error("Unable to find the LIve streaming quality pref...");
                }
                
            }
        	else{
        		
        		if(parentCat.findPreference("live_streaming_profile") != null){
        			parentCat.removePreference(liveStreamingPref);
        		}
        	}
        	
        	//dependent on device support
        	if(!BrandConfig.isRecordingDisabled()) {
        		if(parentCat.findPreference("recording_profile_summary") == null)
	        		parentCat.addPreference(recordingProfilePref);
	        	if(parentCat.findPreference("autosideload_selection") == null)
	        		parentCat.addPreference(autosideloadPref);
        		
        		getApplicationContext();
        		// Recomputed on each resume so changes made in RecordingProfileSelection show when
        		// the user comes back.
        		String recProfSummary = AppPreferences.getRecordingSummary(getApplicationContext());
        		recordingProfilePref.setSummary(AppPreferences.getRecordingProfileSummary(getApplicationContext(), recProfSummary));
        		
        		if(parentCat.findPreference("upnp_server") == null) {
	        		//upnp server
	        		parentCat.addPreference(upnpServerPref);
        		}
        	}else{
        		if(parentCat.findPreference("recording_profile_summary") != null)
	        		parentCat.removePreference(recordingProfilePref);
	        	if(parentCat.findPreference("autosideload_selection") != null)
	        		parentCat.removePreference(autosideloadPref);
	        	if(parentCat.findPreference("upnp_server") != null) {
	        		//upnp server
	        		parentCat.removePreference(upnpServerPref);
	        	}
        	}
        	// This check must follow the recording block, which may have just added the UPnP
        	// option; disableUpnp removes it again.
        	if( BrandConfig.disableUpnp ){
        	    
        	    if(parentCat.findPreference("upnp_server") != null) {
	        		//upnp server
	        		parentCat.removePreference(upnpServerPref);
	        	}
        	}
 
            // The file-size option is shown only for a local (non-remote) selected device on
            // brands with large-file support or the partner brand.
            if(entry != null && !entry.isRemote() &&  (BrandConfig.largeFileSupport || BrandConfig.partnerBrand)){
                if(parentCat.findPreference("file_size_limit_option") == null) {
	        		parentCat.addPreference(fileSizeLimitPref);
	        	}
        	}else{
        		if(parentCat.findPreference("file_size_limit_option") != null) {
	        		parentCat.removePreference(fileSizeLimitPref);
	        	}
        	}
        	
            
        	
        	
    		
        }
    }
    
    @Override
	public void onConfigurationChanged(Configuration config)
	{
    	super.onConfigurationChanged(config);
	}
    
    /**
     * Builds the input-source text from the device type reported by VideoConnectionController; the
     * result can be null.
     */
    private String getDeviceTypeSummary()
    {
        int deviceType = VideoConnectionController.getInstance().getDeviceType();
        Logger.info("Device type is " + deviceType);
        String typeName = null;
        // Type 7 always yields deviceTypeNames[7] with no info bytes appended.
        if(deviceType == 7)
        {
            if(deviceType >= 0 && deviceType <= 10)
                typeName = deviceTypeNames[deviceType];
            else
                typeName = deviceTypeNames[7];
        }
        else if(deviceType == -1)
            typeName = deviceTypeNames[11];
        else if(deviceType == 20)
        {
            typeName = deviceTypeNames[12];
        }
        else
        {
            // Other types use their own index when in 0..10; then the info byte strings are
            // appended with commas, e.g. type 3 with infoI "A " gives names[3] + ",A".
            if(deviceType >= 0 && deviceType <= 10 )
                typeName = deviceTypeNames[deviceType];
            //append any extra info bytes reported by the device
            byte[] infoI = VideoConnectionController.getInstance().getServerInfoBytesI();
            // Bytes become text with the platform default charset; when infoJ is the first text
            // found it is used without trimming.
            byte[] infoJ = VideoConnectionController.getInstance().getServerInfoBytesJ();
            if(infoI != null && infoI.length > 0)
            {
                if(typeName != null && typeName.length() > 0)
                    typeName += (",".concat(new String(infoI).trim()));
                else
                    typeName = new String(infoI).trim();
            }
            if(infoJ != null && infoJ.length > 0)
            {
                if(typeName != null && typeName.length() > 0)
                    typeName += (",".concat(new String(infoJ).trim()));
                else
                    typeName = new String(infoJ);
            }
        }
	    return typeName;
    }
    
    /**
     * True only when the stored UPnP value equals "1", the second entry of the option list.
     */
    private boolean isUpnpEnabled() {
    	return AppPreferences.getUpnpServer(getApplicationContext()).equalsIgnoreCase( "1" );
    }
    
    /**
     * Returning true lets the framework store the new value; unknown keys return false, so their
     * change is rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (getIntent().getStringExtra("calling_activity").equals("Idle")) {
            if (preference.getKey().equals("live_streaming_profile")) {
                if (liveStreamingPref != null) {
                    liveStreamingPref.setValue((String)newValue);
                    liveStreamingPref.setSummary(liveStreamingPref.getEntry());
                    Logger.error("Live streaming quality changed to " + newValue);
                    // The selected entry is assumed non-null, which onResume ensures by showing
                    // this option only when an entry exists; the updated type is stored by
                    // selecting the entry again.
                    HavaEntry entry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
                    int type = Integer.parseInt((String)newValue);
                    entry.setType(type);
                    HavaManager.getInstance(getApplicationContext()).selectEntry(entry);
                }

                return true;
            }
            if (preference.getKey().equals("autosideload_selection")) {
                if (autosideloadPref != null) {
                    int value = autosideloadPref.findIndexOfValue((String)newValue);
                    autosideloadPref.setValue((String)newValue);
                    autosideloadPref.setSummary(autosideloadPref.getEntry());
                    Logger.error("Autosideload option changed to " + newValue);
                }

                return true;
            }
            if (preference.getKey().equals("file_size_limit_option")) {
                if (fileSizeLimitPref != null) {
                    fileSizeLimitPref.setValue((String)newValue);
                    fileSizeLimitPref.setSummary(fileSizeLimitPref.getEntry());
                    Logger.error("File limit option changed to " + newValue);
                    // The static flag Mp4Recorder.isGreaterThan2GBSupported is set for the whole
                    // process: "1" sets it and shows a warning, any other value clears it.
                    if(((String)newValue).equalsIgnoreCase("1")){
						Toast.makeText(	getApplicationContext(),
										getString(R.string.greater_than_2GB_support_selected_warning),
										Toast.LENGTH_LONG).show();
						Mp4Recorder.isGreaterThan2GBSupported = true;
					}
					else{
					    Mp4Recorder.isGreaterThan2GBSupported = false;
					}

                    Logger.error( "HMP4Package.isGreaterThan2GBSupported  = "
                                  + Mp4Recorder.isGreaterThan2GBSupported);
                }

                return true;
            }
            if (preference.getKey().equals("optimize_channel_change")) {
                if (optimizeChannelPref != null) {
                    optimizeChannelPref
                            .setValue((String)newValue);
                    optimizeChannelPref
                            .setSummary(optimizeChannelPref.getEntry());
                    Logger.error("Channel optimize option changed to "
                            + newValue);
                    
                    // The flag is inverted relative to the choice: "1" sets bufferingDisabled to
                    // false, any other value sets it to true.
                    if(((String)newValue).equalsIgnoreCase("1")){
						LiveBufferController.bufferingDisabled = false;
					}
					else{
					    LiveBufferController.bufferingDisabled = true;
					}

                    Logger.error( "AVBufferController.disableBufferingControl = "
                                  + LiveBufferController.bufferingDisabled );
                }

                return true;
            }
            
            if (preference.getKey().equals("upnp_server")) {
            	if (upnpServerPref != null) {
            		// Choosing the already stored value does nothing but still returns true.
            		if( !upnpServerPref.getValue().equalsIgnoreCase((String)newValue) ){
	            		
		            	upnpServerPref.setValue((String)newValue);
		            	
		            	if(((String)newValue).equalsIgnoreCase("1")){
		            		// A fresh connection is made to start the server; the resulting status
		            		// arrives later through onCommand.
		            		upnpServerPref.setSummary(upnpServerPref.getEntry() + "\n" + getString(R.string.starting_media_server));
		            		upnpServer = ServerConnector.connectWithListener(getApplicationContext(), false, this);
		            	} else {
		            		upnpServerPref.setSummary(upnpServerPref.getEntry() + "\n" + getString(R.string.stopping_media_server));
		            		// Stopping needs the connection made in onCreate or on a previous
		            		// start; if that connect returned null, nothing is sent.
		            		if(upnpServer != null)
		            			upnpServer.send( 16, null); // stop the server
		            	}
            		}
            	}
            	
            	return true;
            }
        }
        else if (getIntent().getStringExtra("calling_activity").equals("Video"))
        {
            if (preference.getKey().equals("video_input")) {
                if (videoInputPref != null) {
                    String channel = (String)newValue;
                    
                    // Reselecting the current input is accepted without contacting the device.
                    if(channel.equals(currentVideoInput))
                        return true;
                    final int selectedIndex = videoInputPref.findIndexOfValue(channel);
                    final String selectedChannel = channel;
                    
                    final ProgressDialog dialog = new ProgressDialog(this);
                    // The new channel goes to the controller before the progress dialog is shown.
                    VideoConnectionController.getInstance(). setChannelNumber(Integer.parseInt(channel));
                    Logger.info("Changing video input to " + videoInputPref.getEntries()[selectedIndex]);
                    dialog.setTitle(getResources().getString(R.string.progress_please_wait));
                    dialog.setMessage(getResources().getString(R.string.msg_changingvideoinput, videoInputPref.getEntries()[selectedIndex]));
                    // The user can't cancel this dialog, so this runs only when cancel() is called
                    // on it in code; the dialog is passed to VideoConnectionController below, and
                    // cancelling commits the new input to the summary, the input-source text and
                    // currentVideoInput.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (videoInputPref != null) {
                                videoInputPref.setSummary(videoInputPref.getEntries()[selectedIndex]);
                                Preference inputSource = findPreference("input_source");
                                inputSource.setSummary(getDeviceTypeSummary());
                                currentVideoInput = selectedChannel;
                            }
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    VideoConnectionController.getInstance().setInputDialog(dialog);
                    Handler mHandler = new Handler();
                    // After 30 seconds the list value is reset to currentVideoInput with the
                    // change listener detached, then the dialog is dismissed: if cancel already
                    // committed the new channel it stays, otherwise the previous input comes back.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            videoInputPref.setOnPreferenceChangeListener(null);
                            videoInputPref.setValue(currentVideoInput);
                            videoInputPref.setOnPreferenceChangeListener(Prefs.this);
                            dialog.dismiss();
                        }
                    }, 30000L);
                }
                // Returning true stores the new value at once; the timer above may overwrite it
                // later.
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns false for keys with no branch so the framework's default click handling still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        boolean consumed = true;
        Logger.error("OnClick of the Pref is called");
        if(preference.getKey().equals("selected_device"))
        {
            Intent intent = new Intent(this, Devices.class);
            startActivity(intent);
        }
        else if(preference.getKey().equals("recording_profile_summary"))
        {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.setClass(this, RecordingProfileSelection.class);
            // The extra "edit_settings" is passed as 0 to RecordingProfileSelection.
            intent.putExtra("edit_settings", 0);
            startActivity(intent);
        }
        else if(preference.getKey().equals("help_app"))
        {
            Logger.error("help file called");
            try
            {
                // Opens the help page through ACTION_VIEW, with a different page for the partner
                // brand; failures such as no activity to handle the link are logged.
                Intent foo;
                if(BrandConfig.partnerBrand) {
                    //the partner brand has its own help page
                    foo = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://www.partner-help.example/embed/en-us/android/help"));
                }
                else {
                    foo = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://player-help.example/Help/Android_help.htm"));
                }
                startActivity(foo);
            }
            catch(Exception e)
            {
                Logger.logException(e);
            }
        }
        else if(preference.getKey().equals("upnp_server"))
        {
            Logger.error("UpNP set/reset option triggered");
            
        }
        else{
            consumed = false;
        }
        return consumed;
    }
    
    /**
     * Only commands 15, 16 and 18 are handled, and for them data must be an Integer status; other
     * commands are ignored.
     */
    @Override
    public final void onCommand( int command, Object data ){
		Logger.info( "Command = " + command + " status = " + true + " data = " + data);
		switch (command) {
		// commands that report the UPnP server state
		case 15:
		case 16:
		case 18:
			int statusFlags = (Integer) data;
			switch (statusFlags) {
			// Status 0 and 4 are handled alike: if the stored choice is on, the summary and a
			// toast report that the server could not start, otherwise the listener link is
			// dropped.
			case 0: {
				upnpServerPref.setSummary(upnpServerPref.getEntry());
				if (isUpnpEnabled()) {
					upnpServerPref.setSummary(upnpServerPref.getEntry()
							+ "\n" + getString(R.string.unable_to_start_server_check_connection));
					//only make toast if the Settings page is visible
					if(hasWindowFocus()) {
					    Toast.makeText(
							getApplicationContext(),
							getString(R.string.unable_to_start_server_check_connection),
							Toast.LENGTH_LONG).show();
					}
				} else {
					ServerConnector.disconnectWithListener(getApplicationContext(), this);
					Logger.error("UpNp server stopped");
				}
			}
				break;
			// Status 1 shows the stopping text and status 2 the starting text under the current
			// entry.
			case 1:

				upnpServerPref.setSummary(upnpServerPref.getEntry() + "\n" + getString(R.string.stopping_media_server));

				break;
			case 2:

				upnpServerPref.setSummary(upnpServerPref.getEntry() + "\n" + getString(R.string.starting_media_server));

				break;
			case 3:
                {
                    // Status 3 shows just the entry label.
                    upnpServerPref.setSummary(upnpServerPref.getEntry());
				}
				break;
			case 4: {
				upnpServerPref.setSummary(upnpServerPref.getEntry());
				if (isUpnpEnabled()) {
					upnpServerPref.setSummary(upnpServerPref.getEntry()
							+ "\n" + getString(R.string.unable_to_start_server_check_connection));
					
					//only open toast if Settings page is visible
					if(hasWindowFocus()){
					    Toast.makeText(
							getApplicationContext(),
							getString(R.string.unable_to_start_server_check_connection),
							Toast.LENGTH_LONG).show();
					}
						     
				} else {

					ServerConnector.disconnectWithListener(getApplicationContext(), this);
					Logger.error("UpNp server stopped");
				}
			}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		
		return;
		
	}

	/**
	 * Notifications from the server are ignored.
	 */
	@Override
	public final void onNotified(int command, Object data) {
		
	}
}
