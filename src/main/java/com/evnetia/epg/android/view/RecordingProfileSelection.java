/*
 * Lets the user pick a recording format, quality and phone model and, depending on an integer mode
 * passed in the intent extras, also edit the start and end of a recording. onCreate reads the
 * mode, removes the layout rows that mode does not use, and fills the pickers from the session's
 * EPG program, the current conflicting request plus extra times, or the clock. It also binds the
 * profile and quality spinners to stored preferences. Releasing the save button checks the picked
 * times against the bounds built in onCreate. It then stores the preferences, starts scheduling
 * through a ScheduleRecordingListener, or returns the edited start and duration as the activity
 * result. Mode 0 only saves preferences, mode 1 edits an EPG program, mode 2 schedules from a
 * typed title and channel with a chosen video input, and mode 3 edits times while resolving a
 * conflict.
 */
package com.evnetia.epg.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.log.Logger;

import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.actions.RecordingScheduler;
import com.evnetia.epg.android.view.actions.RecordingScheduler.ScheduleRecordingListener;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.ProgramDetail;
import com.evnetia.epg.cache.Session;
import com.evnetia.epg.query.EpgClient;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Serves as the save button's touch listener and as the profile spinner's selection listener;
 * editMode, startTime and endTime set in onCreate are read again when the save button is released.
 */
public class RecordingProfileSelection extends HBaseHttpActivity implements 
                View.OnTouchListener,
                AdapterView.OnItemSelectedListener
{
        // UI Related Data members
        private Spinner profileSpinner = null;
        private Spinner qualitySpinner = null;
        /**
         * Its contents follow the profile position: a phone list for positions 3 and 4, otherwise
         * a single empty, disabled entry.
         */
        private Spinner phoneSpinner = null;
        private LinearLayout profileLayout = null;
        
        private TimePicker startTimePicker = null;
        private TimePicker endTimePicker = null;
        
        private DatePicker startDatePicker = null;
        private DatePicker endDatePicker = null;
        
        private Button saveButton = null;
        
        /**
         * Set from the edit_settings extra; Bundle.getInt returns 0 when the key is absent, so a
         * missing value behaves as profile-only mode. Values 0 to 3 decide which rows stay in the
         * layout and what saving does.
         */
        private int editMode = -1;
        /**
         * Lower bound for edited times in modes 1 and 3, and the calendar cloned when the pickers
         * are read on save. It stays null in mode 0, whose save path never reads it.
         */
        private Calendar startTime = null;
        /**
         * Upper bound for edited times in modes 1 and 3, built by adding minutes to a clone of
         * startTime; also cloned when the end pickers are read on save.
         */
        private Calendar endTime = null;
        
        /**
         * Last phone list loaded for profile position 3 or 4; null until one of those is picked
         * and not cleared when another profile is chosen later. It is passed to the summary
         * builder and to the scheduler.
         */
        private String[] phoneModels = null;
        /**
         * One empty entry, shown in the disabled phone spinner for profiles without a phone list.
         */
        private String[] phoneChoices = {""};
        
        /**
         * Assigned only in the branch for modes other than 0, 1 and 3, and read on save only in
         * mode 2.
         */
        private Spinner videoInputSpinner = null;
        
        /**
         * Rebuilds the phone spinner for the given profile position. Positions 3 and 4 load their
         * own string-array list and restore a saved choice; every other position shows a disabled
         * single empty entry. Called once from onCreate with the stored profile and again from
         * onItemSelected whenever the user changes the profile.
         */
        private void updateProfileOptions(int position)
        {
                Logger.error("Current profile selected = " + position);
                
                if(position == 3) {
                        phoneSpinner.setEnabled(true);
                        phoneModels = getResources().getStringArray(R.array.android_phones_list);
                        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, 
                                                                                                                                        android.R.layout.simple_dropdown_item_1line, 
                                                                                                                                        phoneModels);
                        phoneSpinner.setAdapter(ad);
                        // The stored index is looked up with the profile position as key, so
                        // positions 3 and 4 can each restore their own saved phone choice.
                        phoneSpinner.setSelection(AppPreferences.getPhoneListIndex(getApplicationContext(), position));
                        ad.notifyDataSetChanged();
                }
                else if(position == 4) {
                        phoneSpinner.setEnabled(true);
                        phoneModels = getResources().getStringArray(R.array.blackberry_phones_list);
                        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, 
                                                                                                                                        android.R.layout.simple_dropdown_item_1line, 
                                                                                                                                        phoneModels);
                        phoneSpinner.setAdapter(ad);
                        phoneSpinner.setSelection(AppPreferences.getPhoneListIndex(getApplicationContext(), position));
                        ad.notifyDataSetChanged();
                }
                else {
                        // phoneModels is left untouched here, so it still holds the list from an
                        // earlier 3 or 4 selection, or null if none was made.
                        phoneSpinner.setEnabled(false);
                                        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, 
                                                                                                                                        android.R.layout.simple_dropdown_item_1line, 
                                                                                                                                        phoneChoices);
                                phoneSpinner.setAdapter(ad);
                                ad.notifyDataSetChanged();
                }
        }
        
        /**
         * Left-pads the decimal form of number with zeros up to length characters; a number
         * already that long or longer is returned unchanged, never cut. For example padNumber(7,
         * 2) gives "07" and padNumber(123, 2) gives "123".
         */
        public static String padNumber(int number, int length)
        {
                String digits = number + ""; 
                String result = "";
                int remainder = length - digits.length();
                for (int i = 0; i < remainder; i++) result += "0";
                result += digits;
                return result;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                // The content view is inflated before the base onCreate runs, so the view tree
                // already exists at that point.
                setContentView(R.layout.recording_profile_selecttion);
                
                super.onCreate(savedInstanceState);
                
                profileLayout = ((LinearLayout) findViewById(R.id.profile_layout));
                profileSpinner = (Spinner) findViewById(R.id.profile_selection);
                qualitySpinner = (Spinner) findViewById(R.id.quality_selection);
                phoneSpinner = (Spinner) findViewById(R.id.phone_selection);
               
                startTimePicker = (TimePicker) findViewById(R.id.start_time_picker);
                endTimePicker = (TimePicker) findViewById(R.id.end_time_picker);
                startDatePicker = (DatePicker) findViewById(R.id.start_date_picker);
                endDatePicker = (DatePicker) findViewById(R.id.end_date_picker);
                
                // Blocking descendant focus keeps the text fields inside the pickers from taking
                // focus, so values change through the picker controls rather than by typing.
                startTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                endTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                startDatePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                endDatePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                
                saveButton = (Button) findViewById(R.id.save_or_record_with_changed_profile);
                saveButton.setOnTouchListener(this);
                
                // Every row, label and control of the form registers the same touchListener; the
                // save button alone uses this activity's onTouch.
                findViewById(R.id.profile_selection_layout).setOnTouchListener(touchListener);
        findViewById(R.id.profile_selection_label).setOnTouchListener(touchListener);
        findViewById(R.id.profile_selection).setOnTouchListener(touchListener);
        
        findViewById(R.id.quality_selection_layout).setOnTouchListener(touchListener);
        findViewById(R.id.quality_selection_label).setOnTouchListener(touchListener);
        findViewById(R.id.quality_selection).setOnTouchListener(touchListener);
        
        findViewById(R.id.phone_selection_layout).setOnTouchListener(touchListener);
        findViewById(R.id.phone_selection_label).setOnTouchListener(touchListener);
        findViewById(R.id.phone_selection).setOnTouchListener(touchListener);
        
        findViewById(R.id.video_input_layout).setOnTouchListener(touchListener);
        findViewById(R.id.select_video_input).setOnTouchListener(touchListener);
        findViewById(R.id.select_video_input_spinner).setOnTouchListener(touchListener);
        
        findViewById(R.id.start_time_layout).setOnTouchListener(touchListener);
        findViewById(R.id.start_time_label).setOnTouchListener(touchListener);
        findViewById(R.id.start_date_label).setOnTouchListener(touchListener);
        findViewById(R.id.start_time_picker).setOnTouchListener(touchListener);
        findViewById(R.id.start_date_picker).setOnTouchListener(touchListener);
        
        findViewById(R.id.end_time_layout).setOnTouchListener(touchListener);
        findViewById(R.id.end_time_label).setOnTouchListener(touchListener);
        findViewById(R.id.end_date_label).setOnTouchListener(touchListener);
        findViewById(R.id.end_time_picker).setOnTouchListener(touchListener);
        findViewById(R.id.end_date_picker).setOnTouchListener(touchListener);
                
                // Retrieve extras
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                // Mode, device address and name all come from the launching intent; getExtras is
                // used without a null check, so the caller must always supply extras.
                editMode = bundle.getInt("edit_settings");
                havaIp = bundle.getString("hava_ip");
                havaName = bundle.getString("hava_name");
                
        // Both are seconds (multiplied by 1000 before use) and are read only in mode 3; a missing
        // key yields 0.
        long modifiedStartTime = bundle.getLong("new_start_time");
        long modifiedDuration = bundle.getLong("new_duration");
                
                // Modes 0 and 3 relabel the button for saving; modes 1 and 2 keep the text from
                // the layout.
                if((editMode == 0) || (editMode == 3)) {
                        saveButton.setText(getResources().getString(R.string.save_profile));
                }
                
                // Mode 0 drops every time, title, channel and video input row, and skips the
                // calendar setup below, so only the profile, quality and phone rows remain.
                if(editMode == 0) {
                        // Recording profile selection only, this is just to set default profile,
                        // preferences and save it.
                        profileLayout.removeView((LinearLayout) findViewById(R.id.start_time_layout));
                        profileLayout.removeView((LinearLayout) findViewById(R.id.end_time_layout));
                        profileLayout.removeView((LinearLayout) findViewById(R.id.recording_title_layout));
                        profileLayout.removeView((LinearLayout) findViewById(R.id.channel_number_layout));
                        profileLayout.removeView((LinearLayout) findViewById(R.id.channel_name_layout));
                        profileLayout.removeView((LinearLayout) findViewById(R.id.video_input_layout));
                }
                else {
                        // Modes 1 and 3 hide the free-entry rows; mode 3 additionally hides the
                        // profile, quality and phone rows, and the binding block at the end of
                        // onCreate also skips mode 3, so those spinners get no adapter.
                        if((editMode == 1) || (editMode == 3)) {
                                // Editing an EPG program or resolving a conflict
                                if(editMode == 3) {
                                        // Conflict resolution
                                        // Hide server related settings
                                        profileLayout.removeView((LinearLayout) findViewById(R.id.profile_selection_layout));
                                        profileLayout.removeView((LinearLayout) findViewById(R.id.quality_selection_layout));
                                                profileLayout.removeView((LinearLayout) findViewById(R.id.phone_selection_layout));
                                }
                                profileLayout.removeView((LinearLayout) findViewById(R.id.recording_title_layout));
                                profileLayout.removeView((LinearLayout) findViewById(R.id.channel_number_layout));
                                profileLayout.removeView((LinearLayout) findViewById(R.id.channel_name_layout));
                                profileLayout.removeView((LinearLayout) findViewById(R.id.video_input_layout));
                        }
                        
                        // Read for every mode except 0 but used only in mode 1, for the air date
                        // and time and the duration.
                        Program program = Session.getInstance().getProgram();
                        
                        // Both time pickers use a 24-hour clock, matching the HOUR_OF_DAY values
                        // written into them below.
                        startTimePicker.setIs24HourView(true);
                        endTimePicker.setIs24HourView(true);
                        
                        try {
                                if((editMode == 1) || (editMode == 3)) {
                                        // All values are set according to the program or request
                                        if(editMode == 1) {
                                                // If called for an EPG Program
                                                startTime = DateUtils.parseCalendarOffset(program.getDate() + " " + program.getAirTime(), DateUtils.counter);
                                        }
                                        else {
                                                // Conflict resolution
                                                startTime = Calendar.getInstance();
                                                // The request start is in seconds; the long
                                                // multiplier keeps the millisecond value in long
                                                // arithmetic.
                                                startTime.setTimeInMillis(RecordingScheduler.recordingRequest.startTime * 1000L);
                                        }
                                }
                                else {
                                        // We are scheduling without any help from the EPG
                                        // Start with the current time
                                        startTime = Calendar.getInstance();
                                        // Seconds and milliseconds of the current time stay in
                                        // startTime and are carried into the calendars built on
                                        // save, because the pickers only overwrite date, hour and
                                        // minute.
                                        startTime.setTimeInMillis(System.currentTimeMillis());
                                        
                                        // Fill the video input choices
                                   EpgClient client = EpgManager.getInstance().getSettings();
                                   
                                   videoInputSpinner = (Spinner) findViewById(R.id.select_video_input_spinner);
                                   // One label per client input. client.inputIds[i] indexes
                                   // video_input_strings, so every id must be a valid index into
                                   // that array.
                                   String [] labels = new String[client.inputCount];
                                   int selectedIndex = 0, i = 0;
                                   String[] inputStrings = getResources().getStringArray(R.array.video_input_strings);
                                   for(i = 0; i < client.inputCount; i++) {
                                           labels[i] = inputStrings[client.inputIds[i]];
                                           // The input that equals client.videoInput is
                                           // preselected. If none matches, the first entry is
                                           // used.
                                           if(client.inputIds[i] == client.videoInput) {
                                                selectedIndex = i;
                                           }
                                   }
                                   
                                        Logger.info("Position selected = " + selectedIndex);
                                        // Create an array adapter
                                        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, labels);
                                        // Set the adapter for the video input spinner
                                        videoInputSpinner.setAdapter(ad);
                                        // If client.inputCount is 0 the spinner gets an empty
                                        // adapter and selectedIndex stays 0.
                                        videoInputSpinner.setSelection(selectedIndex);

                                }
                                
                                // Created for every mode, but only filled and read in mode 3.
                                Calendar modifiedStartCal = Calendar.getInstance();
                                
                                // Set start time picker values
                                if(editMode == 3) {
                                        // 3 means conflict resolution
                                        // Set values according to the start time passed in the extras
                                        modifiedStartCal.setTimeInMillis(modifiedStartTime * 1000);
                                        
                                        // In mode 3 the pickers show the times passed in the
                                        // extras, while the labels below still show startTime, so
                                        // the labels show the request's window and the pickers the
                                        // proposed edit.
                                        startTimePicker.setCurrentHour(modifiedStartCal.get(Calendar.HOUR_OF_DAY));
                                        startTimePicker.setCurrentMinute(modifiedStartCal.get(Calendar.MINUTE));
                                        // DatePicker months are zero-based like Calendar.MONTH, so
                                        // the value is passed unchanged here; only the text labels
                                        // add 1.
                                        startDatePicker.updateDate(modifiedStartCal.get(Calendar.YEAR), modifiedStartCal.get(Calendar.MONTH), modifiedStartCal.get(Calendar.DATE));
                                }
                else {
                                        // Set values according to 'startTime'
                                                startTimePicker.setCurrentHour(startTime.get(Calendar.HOUR_OF_DAY));
                                                startTimePicker.setCurrentMinute(startTime.get(Calendar.MINUTE));
                                                startDatePicker.updateDate(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE));
                }
                                
                                
                // Builds a text label such as hour 9 and minute 5 becoming "09" and "05" joined by
                // the colon string resource.
                String startTimeLabel = getResources().getString(R.string.start_time_label) + " " + padNumber(startTime.get(Calendar.HOUR_OF_DAY), 2) + getResources().getString(R.string.colon) + padNumber(startTime.get(Calendar.MINUTE), 2);
                ((TextView) findViewById(R.id.start_time_label)).setText(startTimeLabel);
                // Calendar.MONTH is zero-based, hence the +1: a MONTH of 0 is shown as "01", and
                // the year is padded to four digits.
                String startDateLabel = getResources().getString(R.string.date_label) + " " + padNumber(startTime.get(Calendar.MONTH) + 1, 2) + getResources().getString(R.string.slash) + padNumber(startTime.get(Calendar.DATE), 2) + getResources().getString(R.string.slash) + padNumber(startTime.get(Calendar.YEAR), 4);
                ((TextView) findViewById(R.id.start_date_label)).setText(startDateLabel);
                
                // Without the EPG, end time is by default half a hour after start time
                endTime = (Calendar) startTime.clone();
                if((editMode == 1) || (editMode == 3)) {
                        // Existing program recording
                        if(editMode == 1) {
                                // The cast applies before the division, so the duration becomes
                                // whole minutes and leftover seconds are dropped: 5430 seconds
                                // adds 90 minutes.
                                endTime.add(Calendar.MINUTE, (int)program.getDurationSeconds() / 60);
                        }
                        else {
                                // 3 means conflict resolution
                                // Set end values according to the conflicting request
                                endTime.add(Calendar.MINUTE, (int)(RecordingScheduler.recordingRequest.endTime) / 60);
                        }
                }
                else {
                        // The free-scheduling default spans 30 minutes from now; in this mode
                        // endTime is not used as a bound on save.
                        endTime.add(Calendar.MINUTE, 30);
                }
                
                // Set End Time picker with required values
                if(editMode == 3) {
                    // Example: a modifiedDuration of 3600 seconds adds 3,600,000 ms, so the end
                    // pickers show one hour after the modified start.
                    Logger.error("modifiedStartTime = " + modifiedStartTime + " modifiedDuration = " + modifiedDuration);
                    // modifiedStartCal is moved forward in place, so after this line it holds the
                    // proposed end, not the start.
                    modifiedStartCal.add(Calendar.MILLISECOND, (int)(modifiedDuration * 1000));
                    
                    endTimePicker.setCurrentHour(modifiedStartCal.get(Calendar.HOUR_OF_DAY));
                    endTimePicker.setCurrentMinute(modifiedStartCal.get(Calendar.MINUTE));
                    endDatePicker.updateDate(modifiedStartCal.get(Calendar.YEAR), modifiedStartCal.get(Calendar.MONTH), modifiedStartCal.get(Calendar.DATE));
                }
                else {
                    endTimePicker.setCurrentHour(endTime.get(Calendar.HOUR_OF_DAY));
                    endTimePicker.setCurrentMinute(endTime.get(Calendar.MINUTE));
                    endDatePicker.updateDate(endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DATE));
                }
                
                // Same label format as the start labels, built from endTime rather than from what
                // the end pickers show.
                String endTimeLabel = getResources().getString(R.string.end_time_label) + " " + padNumber(endTime.get(Calendar.HOUR_OF_DAY), 2) + getResources().getString(R.string.colon) + padNumber(endTime.get(Calendar.MINUTE), 2);
                ((TextView) findViewById(R.id.end_time_label)).setText(endTimeLabel);
                String endDateLabel = getResources().getString(R.string.date_label) + " " + padNumber(endTime.get(Calendar.MONTH) + 1, 2) + getResources().getString(R.string.slash) + padNumber(endTime.get(Calendar.DATE), 2) + getResources().getString(R.string.slash) + padNumber(endTime.get(Calendar.YEAR), 4);
                ((TextView) findViewById(R.id.end_date_label)).setText(endDateLabel);
                
                        }
                        catch(ParseException pe) {
                                // A failed air-time parse logs and closes the screen; finish only
                                // requests closing, so the spinner binding below still runs.
                                Logger.logException(pe);
                                finish();
                        }
                }
                
                // Skipped in mode 3, whose profile, quality and phone rows were removed; the
                // profile listener is then never attached either.
                if (editMode != 3) {
                // Bind recording qualities to choice menu
                ArrayAdapter<String> adapter = null;
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.recprofile_quality_strings));
                qualitySpinner.setAdapter(adapter);
                // The stored quality index doubles as the spinner position, so it must match the
                // order of recprofile_quality_strings.
                qualitySpinner.setSelection(AppPreferences.getRecordingQuality(getApplicationContext()));
                
                // Bind device profiles to choice menu
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.recprofile_format_strings));
                profileSpinner.setAdapter(adapter);
                int tempProfile = AppPreferences.getRecordingProfile(getApplicationContext());
                // The stored profile index is likewise a position in recprofile_format_strings,
                // and the same value selects the phone list in updateProfileOptions.
                profileSpinner.setSelection(tempProfile);
                
                // Fill the phone options for the current profile
                updateProfileOptions(tempProfile);
                
                profileSpinner.setOnItemSelectedListener(this);
                }
        }
        
        @Override
        public void onPause()
        {
                super.onPause();
        }
        
        @Override
        public void onResume()
        {
                super.onResume();
        }
        
        @Override
        public void onDestroy()
        {
                // Detaches the listeners registered in onCreate before the base class tears the
                // activity down.
                profileSpinner.setOnItemSelectedListener(null);
                qualitySpinner.setOnItemSelectedListener(null);
                saveButton.setOnTouchListener(null);
                
                super.onDestroy();
        }
        
        @Override
        public void onStart()
        {
                super.onStart();
        }
        
        @Override
        public void onStop()
        {
                super.onStop();
        }
        
        /**
         * Registered only on profileSpinner, so position is the chosen profile index and drives
         * the phone list.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
                updateProfileOptions(position);
        }
        
        public void onNothingSelected(AdapterView<?> parent)
        {
                Logger.error("onNothingSelected called");
                // Do nothing
        }
        
        /**
         * Handles touches on the save button. On release it reads the spinners and, for modes
         * other than 0, the four pickers, then validates and acts according to editMode. A failed
         * check shows a toast and leaves the screen open. Every event consumes the touch and
         * updates the pressed look by hand.
         */
        public boolean onTouch(View v, MotionEvent event)
    {
        // The keyboard is hidden on every touch event, not only on release, so pressing the button
        // dismisses any open text entry.
        hideKeyboard(v);
        
        // Only a release acts; down and move events just update the pressed state at the end.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.save_or_record_with_changed_profile:
                        // Get all values;
                        int selectedProfile = 0;

                // Each spinner defaults to position 0 if its field is null.
                if(profileSpinner != null) {
                            selectedProfile = profileSpinner.getSelectedItemPosition();
                    }

                int selectedPhoneModel = 0;                
                    if(phoneSpinner != null) {
                            selectedPhoneModel = phoneSpinner.getSelectedItemPosition();
                    }

                    int selectedQuality = 0;
                                if(qualitySpinner != null) {
                                        selectedQuality = qualitySpinner.getSelectedItemPosition();
                                }
                                
                                // Profile-only mode stores the three selections with a built
                                // summary and closes without touching any times.
                                if(editMode == 0) {
                                        // Save this recording profile preference
                                        
                                        // Build the profile summary
                                        String summary = AppPreferences.buildRecordingSummary(getApplicationContext(), selectedProfile, selectedQuality, selectedPhoneModel, phoneModels);
                                        
                                        // Save settings
                                        AppPreferences.saveRecordingProfile(getApplicationContext(), selectedProfile, selectedQuality, selectedPhoneModel, summary);
                                        
                                        finish();
                                }
                                else {
                                        // Get all values from UI
                                        Calendar tempStartTime = (Calendar)startTime.clone();
                                        // Calendar.set replaces only date, hour and minute;
                                        // seconds and milliseconds stay as cloned from startTime
                                        // or endTime, so comparisons with those bounds are not
                                        // skewed by leftover seconds.
                                        tempStartTime.set(startDatePicker.getYear(), 
                                                                          startDatePicker.getMonth(), 
                                                                          startDatePicker.getDayOfMonth(), 
                                                                          startTimePicker.getCurrentHour(), 
                                                                          startTimePicker.getCurrentMinute());
                                        Calendar tempEndTime = (Calendar)endTime.clone();
                                        tempEndTime.set(endDatePicker.getYear(), 
                                                                         endDatePicker.getMonth(), 
                                                                         endDatePicker.getDayOfMonth(), 
                                                                         endTimePicker.getCurrentHour(), 
                                                                         endTimePicker.getCurrentMinute());
                                        
                                        // Modes 1 and 3 keep both edited times inside the original
                                        // window. Example: for a program from 20:00 to 21:00, a
                                        // start of 19:55 or an end of 21:10 is rejected with a
                                        // toast.
                                        if((editMode == 1) || (editMode == 3)) {
                                                if(tempStartTime.before(startTime)) {
                                                        Logger.info("edited start time cannot be before the actual start time");
                                                        Toast.makeText(getApplicationContext(), 
                                                                                   getResources().getString(R.string.edited_start_time_before_actual_start), 
                                                                                   Toast.LENGTH_LONG).show();
                                                        // This break leaves the switch, so nothing is
                                                        // scheduled and the activity stays open; the
                                                        // pressed-state update after the switch still runs.
                                                        break;
                                                }
                                                if(tempStartTime.after(endTime)) {
                                                        Logger.info("edited start time cannot be after actual end time");
                                                        Toast.makeText(getApplicationContext(), 
                                                                                   getResources().getString(R.string.edited_start_time_after_actual_end), 
                                                                                   Toast.LENGTH_LONG).show();
                                                        break;
                                                }
                                                if(tempEndTime.before(startTime)) {
                                                        Logger.info("edited end time of cannot be before actual start time");
                                                        Toast.makeText(getApplicationContext(), 
                                                                                   getResources().getString(R.string.edited_end_time_before_actual_start), 
                                                                                   Toast.LENGTH_LONG).show();
                                                        break;
                                                }
                                                if(tempEndTime.after(endTime)) {
                                                        Logger.info("edited end time cannot be after actual end");
                                                        Toast.makeText(getApplicationContext(), 
                                                                                   getResources().getString(R.string.edited_end_time_after_actual_end), 
                                                                                   Toast.LENGTH_LONG).show();
                                                        break;
                                                }
                                        }
                                        // Applies to every mode except 0: the edited start must
                                        // come strictly before the edited end, and an equal pair
                                        // gets its own message.
                                        if(tempStartTime.after(tempEndTime)) {
                                                Logger.info("edited end time cannot be before edited start time");
                                                Toast.makeText(getApplicationContext(), 
                                                                           getResources().getString(R.string.edited_start_time_after_edited_end_time), 
                                                                           Toast.LENGTH_LONG).show();
                                                break;	
                                        }
                                        else if(tempStartTime.equals(tempEndTime)) {
                                                Logger.info("edited end time cannot be equal edited start time");
                                                Toast.makeText(getApplicationContext(), 
                                                                           getResources().getString(R.string.edited_start_time_equal_edited_end_time), 
                                                                           Toast.LENGTH_LONG).show();
                                                break;
                                        }
                                        else {
                                            // Both values are in seconds. Example: an edited
                                            // window from 20:00 to 20:45 gives a duration of
                                            // (2,700,000 ms) / 1000 = 2700.
                                            long newStartTime = tempStartTime.getTimeInMillis() / 1000;
                                            long newDuration = (tempEndTime.getTimeInMillis() - tempStartTime.getTimeInMillis()) / 1000;
                                                Logger.error("New start time = " + newStartTime);
                                                Logger.error("New Duration = " + newDuration);
                                                
                                                // Free scheduling reads the typed title, channel
                                                // number and channel name and the chosen video
                                                // input.
                                                if(editMode == 2) {
                                                        EditText titleEditBox = (EditText) findViewById(R.id.recording_title_edit_box);
                                        String titleText = titleEditBox.getText().toString();
                                        
                                        EditText channelNumberEditBox = (EditText) findViewById(R.id.channel_number_edit_box);
                                        String channelNumberText = channelNumberEditBox.getText().toString();
                                                        
                                                        EditText channelNameEditBox = (EditText) findViewById(R.id.channel_name_edit_box);
                                                        String channelNameText = channelNameEditBox.getText().toString();
                                                        
                                                        Logger.error("titleText = " + titleText +
                                                                                         " channelNumberText = " + channelNumberText + 
                                                                                         " channelNameText = " + channelNameText);
                                                        
                                                        // Trigger scheduling here
                                                        EpgClient client = EpgManager.getInstance().getSettings();
                                                        // The spinner position is mapped back to the input
                                                        // id through inputIds. This uses the same order
                                                        // that built the labels in onCreate.
                                                        client.videoInput = client.inputIds[videoInputSpinner.getSelectedItemPosition()];
                                                        
                                                        // The spinner position was mapped back through
                                                        // inputIds just above, so the logged input is the id
                                                        // stored in the client settings, not the position.
                                                        Logger.error("inputSpinner.getSelectedItemPosition() = " + videoInputSpinner.getSelectedItemPosition() + " actual input = " + client.videoInput);
                                                        
                                                        // The channel number is checked first and then the
                                                        // title; either being empty shows its own toast and
                                                        // schedules nothing. The channel name may be empty.
                                                        if(channelNumberText.length() > 0) {
                                                                if(titleText.length() > 0) {
                                                                        // Schedule here

                                                                        Logger.error("EDITTED SCHEDULE FOR WITHOUT EPG CASE");
                                                                        
                                                                        // The session's channel, program and detail are
                                                                        // replaced with objects built from the typed text
                                                                        // before scheduling starts.
                                                                        Session session = Session.getInstance();
                                                                        session.setChannel(new Channel(channelNumberText, channelNameText));
                                                                        session.setProgram(new Program(titleText));
                                                                        session.setDetail(new ProgramDetail());
                                                                        // Apply the client's time offset (milliseconds) to the start time
                                                                        newStartTime += (client.getTimeOffset() / 1000L);
                                                                        
                                                                        // Start the process
                                                                        ScheduleRecordingListener listener = new ScheduleRecordingListener(RecordingProfileSelection.this, 
                                                        selectedProfile, 
                                                        selectedQuality,
                                                        selectedPhoneModel,
                                                        newStartTime, 
                                                        newDuration, 
                                                        phoneModels);

                                                                        // The activity is not finished here; result 106 is
                                                                        // returned when it later closes.
                                                                        listener.startScheduling();
          		
                                                                        setResult(106, null);
                                                                }
                                                                else {
                                                                        // Complain here
                                                                        Toast.makeText(getApplicationContext(), 
                                                                                        getResources().getString(R.string.provide_recording_title), 
                                                                                                   Toast.LENGTH_LONG).show();
                                                                }
                                                        }
                                                        else {
                                                                // Complain here
                                                                Toast.makeText(getApplicationContext(), 
                                                                                getResources().getString(R.string.provide_channel_number), 
                                                                                           Toast.LENGTH_LONG).show();
                                                        }
                                                }
                                                else if(editMode == 1) {
                                                        // Schedule here
                                                        // From within EPG where program is already given
                                                        
                                                        Logger.error("EDITTED SCHEDULE FOR WITH EPG CASE");
                                                        
                                                        // After calculating, start scheduling the timer here
                                                        ScheduleRecordingListener listener = new ScheduleRecordingListener(RecordingProfileSelection.this, 
                                                                                                                                selectedProfile, 
                                                                                                                                selectedQuality,
                                                                                                                                selectedPhoneModel,
                                                                                                                                newStartTime, 
                                                                                                                                newDuration, 
                                                                                                                                phoneModels);

                                                        // Unlike mode 2, no client time offset is added to
                                                        // newStartTime in the EPG path.
                                                        listener.startScheduling();
          		
                                                        setResult(106, null);
                                                }
                                                else if(editMode == 3) {
                                                    // Conflict resolution
                                                    
                                                    // Create a new intent, but don't start an activity,
                                                    // the edited times are handed back as the result
                                                    Intent newIntent = new Intent(Intent.ACTION_MAIN, null);
                                        newIntent.setClass(RecordingProfileSelection.this, ConflictEditor.class);
                                                    
                                            // The extras use the same keys this activity reads
                                            // from its own intent in onCreate.
                                            newIntent.putExtra("new_start_time", newStartTime);
                                            newIntent.putExtra("new_duration", newDuration);
                                                    
                                                    // Set this new intent as result and close the activity
                                                    setResult(0, newIntent);
                                                    
                                                    // Closing here hands result code 0 and the edited
                                                    // start and duration back to the caller.
                                                    finish();
                                                }
                                        }
                                        
                                }
                                // Reached after a successful save path; the validation breaks
                                // above exit the switch the same way.
                                break;
            }
        }
        
        // Make the button to look selected and give him some visual feedback
                v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
                
                // Always return true because no more event handling is required
                return true;
    }
    
        /**
         * Only request code 0 with result code 1 is acted on: the activity sets result 106 and
         * closes. Any other combination is passed to the base class and otherwise ignored.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent)
        {
                super.onActivityResult(requestCode, resultCode, intent);
                
                switch(requestCode)
                {
                        case 0:
                                switch(resultCode)
                                {
                                        // Conflict resolved, close
                                        case 1:
                                                setResult(106, null);
                                                finish();
                                                break;
                                }
                                break;
                }
        }
}
