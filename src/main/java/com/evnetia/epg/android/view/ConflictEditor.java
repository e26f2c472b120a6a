/*
 * Shows a pending recording, copied from RecordingScheduler's static request, in one list and the
 * schedules it clashes with in a second list. The user can delete one clashing schedule, delete
 * all of them, or open an editor to change the pending recording's start and duration. The touch
 * handlers set requestType and selectedIndex before starting a ServerRequestTask. The shared
 * requestCallback then reads those two fields to fill in the outgoing request and to decide which
 * rows to remove when the reply arrives. Once no conflicts remain, the delete-all button changes
 * role and schedules the edited recording. Returning from the editor recomputes the conflicts by
 * time overlap against RecordingScheduler.conflictSchedule.
 */
package com.evnetia.epg.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.api.DeviceSettings;
import com.calvabex.api.FileDeleteRequest;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.api.ShowCard;
import com.calvabex.api.StopRecordingRequest;
import com.calvabex.common.ErrorMessages;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.android.view.actions.RecordingScheduler;
import com.evnetia.epg.cache.Session;

import app.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class ConflictEditor extends HBaseHttpActivity {
    /**
     * Copy of the pending recording. Elsewhere lastSeen is used as a start time in epoch seconds
     * and endTime as a duration in seconds, and onActivityResult overwrites both after an edit.
     */
    private DeviceSettings currentSchedule = null;
    private ListView currentScheduleList;
    /**
     * One-element vector backing the top list, so the pending recording can use the same adapter
     * as the conflict rows.
     */
    private Vector<DeviceSettings> currentSchedules = null;
    private TextView scheduleTitle = null;
    /**
     * Backing vector of conflictAdapter. It is changed in handleResponse and onActivityResult, and
     * each change is followed by notifyDataSetChanged so the list matches it.
     */
    Vector<DeviceSettings> conflicts = new Vector<DeviceSettings>();
    private ListView conflictRecordList;

    private ConflictAdapter currentAdapter = null;
    private ConflictAdapter conflictAdapter = null;
    /**
     * Row in conflicts that the next request or reply refers to. -1 means the whole list, and
     * startRequest and handleResponse both branch on it.
     */
    int selectedIndex = -1;
    /**
     * Pending operation: 0 idle, 2 delete one row, 1 the same row found to be airing now, 3 delete
     * all. It is set by the touch handlers and the dialog, and handleResponse resets it to 0.
     */
    int requestType = 0;
    /**
     * Its tag chooses the action in deleteAllListener: 0 deletes all conflicts, and 1 schedules
     * the edited recording.
     */
    private Button deleteAllButton;

    
    /**
     * Requires RecordingScheduler.recordingRequest and RecordingScheduler.conflictSchedule to be
     * set before launch, because both are read without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conflict_editor);
        // The request is copied field by field into a new object, so onActivityResult can change
        // lastSeen and endTime on this copy without assigning to
        // RecordingScheduler.recordingRequest.
        currentSchedule = new DeviceSettings();
        currentSchedule.name = RecordingScheduler.recordingRequest.name;
        currentSchedule.host = RecordingScheduler.recordingRequest.host;
        currentSchedule.brand = RecordingScheduler.recordingRequest.brand;
        currentSchedule.type = RecordingScheduler.recordingRequest.type;
        currentSchedule.serial = RecordingScheduler.recordingRequest.serial;
        currentSchedule.token = RecordingScheduler.recordingRequest.token;
        currentSchedule.startTime = RecordingScheduler.recordingRequest.startTime;
        currentSchedule.endTime = RecordingScheduler.recordingRequest.endTime;
        currentSchedule.lastSeen = RecordingScheduler.recordingRequest.lastSeen;
        currentSchedule.retryCount = RecordingScheduler.recordingRequest.retryCount;
        currentSchedule.maxRetries = RecordingScheduler.recordingRequest.maxRetries;
        currentSchedule.timeoutSeconds = RecordingScheduler.recordingRequest.timeoutSeconds;
        currentSchedule.message = RecordingScheduler.recordingRequest.message;
        currentSchedule.errorCount = RecordingScheduler.recordingRequest.errorCount;
        currentSchedule.statusCode =  RecordingScheduler.recordingRequest.statusCode;
        currentSchedule.resultCode = RecordingScheduler.recordingRequest.resultCode;
        currentSchedule.enabled = RecordingScheduler.recordingRequest.enabled;
        currentSchedule.detail = RecordingScheduler.recordingRequest.detail;
        currentSchedule.url = RecordingScheduler.recordingRequest.url;
        currentSchedule.label = RecordingScheduler.recordingRequest.label;
        
        // The card is copied only when present. Otherwise handler keeps whatever a new
        // DeviceSettings holds, and getView shows empty channel strings when it is null.
        if (RecordingScheduler.recordingRequest.handler != null) {
            currentSchedule.handler = new ShowCard();
            currentSchedule.handler.title = RecordingScheduler.recordingRequest.handler.title;
            currentSchedule.handler.subtitle = RecordingScheduler.recordingRequest.handler.subtitle;
            currentSchedule.handler.description = RecordingScheduler.recordingRequest.handler.description;
            currentSchedule.handler.channelId = RecordingScheduler.recordingRequest.handler.channelId;
            currentSchedule.handler.rating = RecordingScheduler.recordingRequest.handler.rating;
            currentSchedule.handler.channelName = RecordingScheduler.recordingRequest.handler.channelName;
            currentSchedule.handler.logoUrl = RecordingScheduler.recordingRequest.handler.logoUrl;
            currentSchedule.handler.logoName = RecordingScheduler.recordingRequest.handler.logoName;
        }
        currentScheduleList = (ListView)findViewById(R.id.current_schedule_list);
        currentSchedules = new Vector<DeviceSettings>();
        currentSchedules.addElement(currentSchedule);
        this.currentAdapter = new ConflictAdapter(this, currentSchedules, true);
        currentScheduleList.setAdapter(currentAdapter);
        // Conflicts are copied into a separate vector, so deleting rows here leaves
        // conflictSchedule.items whole for the rescan in onActivityResult.
        for (int i = 0; i < RecordingScheduler.conflictSchedule.items.size(); i++) {
            conflicts.addElement((DeviceSettings)RecordingScheduler.conflictSchedule.items.elementAt(i));
        }

        conflictRecordList = (ListView)findViewById(R.id.conflict_record_list);
        this.conflictAdapter = new ConflictAdapter(this, conflicts, false);
        conflictRecordList.setAdapter(conflictAdapter);
        deleteAllButton = (Button) findViewById(R.id.delete_all_conflicts);
        deleteAllButton.setOnTouchListener(deleteAllListener);
        // Tag 0 starts the button in delete-all mode.
        deleteAllButton.setTag(Integer.valueOf(0));
        scheduleTitle = (TextView) findViewById(R.id.conflict_schedule_title);
        // Starts with no Session messages; handleResponse adds the message of each record it
        // removes.
        Session.getInstance().clearMessages();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override 
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Serves both lists. isCurrent decides whether a row's button edits the pending recording or
     * deletes a conflict, and the adapter is itself the touch listener for every row button.
     */
    private final class ConflictAdapter extends ArrayAdapter<DeviceSettings> implements android.view.View.OnTouchListener {
        public Vector<DeviceSettings> items = null;
        public boolean isCurrent = false; 

        public ConflictAdapter(Context context, Vector<DeviceSettings> events, boolean current) {
            super(context, R.layout.conflict_item, events);
            this.items = events;
            this.isCurrent = current;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A null entry returns convertView unchanged, which may be null for a fresh row.
            DeviceSettings record = items.get(position);
            if (record != null) {
                // Recycled views are reused and only inflated when none is supplied.
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.conflict_item, null);
                }

                // A record without a card falls back to empty strings for all four channel values.
                String channelName = (record.handler != null) ? record.handler.channelName :"";
                String channelNumber = (record.handler != null) ? record.handler.channelId :"";
                String channelLogoUrl = (record.handler != null) ? record.handler.logoUrl :"";
                String channelLogoName = (record.handler != null) ? record.handler.logoName :"";
                // The preference value looked up by logo name is passed next to the URL and the
                // name.
                showLogoOrFallback(
                    view.findViewById(R.id.channel_icon),
                    view.findViewById(R.id.channel_icon_text),
                    channelName,
                    channelNumber,
                    channelLogoUrl,
                    AppPreferences.getRoviValue(getApplicationContext(), channelLogoName),
                    channelLogoName);
                TextView recordTitle = (TextView) view.findViewById(R.id.program_title);
                recordTitle.setText(record.serial);
                TextView channelAndNumber = (TextView) view.findViewById(R.id.channel_number_name);
                channelAndNumber.setText(record.maxRetries + ", " + record.label); 
                TextView startTime = (TextView) view.findViewById(R.id.date_time);
                if (startTime != null) {
                    long recordingTime = record.lastSeen;
                    // lastSeen is in seconds, and the 1000L keeps the multiplication in long, e.g.
                    // 1700000000 becomes 1700000000000 ms. The format uses the device's default
                    // time zone.
                    Date date = new Date(recordingTime * 1000L);
                    SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    startTime.setText(df2.format(date));
                } 
                
                TextView durationText = (TextView)view.findViewById(R.id.duration);
                // Rounds the duration in seconds to minutes, rounding up only when the remainder
                // is above 30. For example, 5430 s gives 90 remainder 30 and stays at 90, while
                // 5431 s gives 91.
                Long durationMin = record.endTime/60;
                if((record.endTime % 60) > 30){
                    durationMin++;
                }
                if(durationText != null){
                    durationText.setText(durationMin.toString() + " " + getString(R.string.recording_details_duration_suffix_minutes));
                }
                Button deleteButton = (Button)view.findViewById(R.id.delete_conflicting_schedule);
                // Only the pending recording's row gets the edit background; conflict rows keep
                // the layout's default.
                if (this.isCurrent) {
                    deleteButton.setBackgroundResource(R.drawable.btn_edit_transparent_multistate);
                }
                deleteButton.setOnTouchListener(this);
                // The tag is rewritten on every bind because views are recycled. onTouch reads it
                // as the row index into conflicts.
                deleteButton.setTag(Integer.valueOf(position));
            }
            return view;
    
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP){
                if (this.isCurrent) {
                    Logger.error("Edit of current schedule called");
                    // Opens RecordingProfileSelection with request code 0 and the current start
                    // and duration. onActivityResult case 0 reads the edited values back under the
                    // same extra keys.
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.setClass(ConflictEditor.this, RecordingProfileSelection.class);
                    intent.putExtra("edit_settings", 3);
                    intent.putExtra("hava_ip", havaIp);
                    intent.putExtra("hava_name", havaName);
                    intent.putExtra("new_start_time", currentSchedule.lastSeen);
                    intent.putExtra("new_duration", currentSchedule.endTime);
                    startActivityForResult(intent, 0);
                } else {
                    Logger.error("Delete a selected schdule is called with index = " + v.getTag());
                    // The row index and type are stored now because the dialog's OK handler and
                    // the callback read them later, not at this moment.
                    selectedIndex = (Integer)v.getTag();
                    requestType = 2;
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConflictEditor.this);
                    builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // Device clock plus the EPG time offset gives the time compared
                            // against each schedule's window.
                            long currentTimeInMillis = System.currentTimeMillis();
                            long currentTimeMillis = EpgManager.getInstance().getSettings().getTimeOffset() + currentTimeInMillis;
                            boolean isHappening=false;
                            if(requestType == 2)
                            {
                                DeviceSettings record = conflicts.elementAt(selectedIndex);
                                // The record counts as airing when now lies strictly inside
                                // [start, start + duration). For example, start 1000 s and
                                // duration 1800 s give 1000000–2800000 ms, and a now of 1500000 ms
                                // makes the type 1 and sends a stop request.
                                long eventTimeInMillis = record.lastSeen * 1000L;
                                Logger.info("ONE SCHEDULE ::: currentTimeInMillis = " + currentTimeMillis + " eventTimeInMillis = " + eventTimeInMillis + " record.duration = " + record.endTime*1000);
                                if (currentTimeMillis > eventTimeInMillis && currentTimeMillis < (record.endTime*1000 + eventTimeInMillis)){
                                    requestType = 1;
                                    isHappening = true;
                                }
                            }
                            else if(requestType == 3)
                            {
                                // Picks the first conflict that is airing now, so a stop request
                                // is sent for it alone before the others are deleted.
                                for(int i=0;i< conflicts.size();i++){
                                    DeviceSettings record = conflicts.elementAt(i);
                                    long eventTimeInMillis = record.lastSeen * 1000L;
                                    Logger.info("ALL SCHEDULE ::: currentTimeInMillis = " + currentTimeMillis + " eventTimeInMillis = " + eventTimeInMillis + " record.duration = " + record.endTime*1000);
                                    if (currentTimeMillis > eventTimeInMillis && currentTimeMillis < (eventTimeInMillis +  record.endTime * 1000)){
                                        selectedIndex = i;
                                        isHappening = true;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                Logger.error("FIXME ::: this case should not be hitting");
                            }
                            // 5 stops a recording in progress, 4 deletes a schedule
                            downloadTask =
                                    new ServerRequestTask(
                                        (isHappening ? 5 : 4),
                                        "http://"+havaIp+":49177", requestCallback, ConflictEditor.this,
                                        getString(R.string.progress_please_wait), getString(R.string.progress_deleting_schedule));
                            // requestType and selectedIndex must be final before this point,
                            // because requestCallback reads them to build and settle the request.
                            downloadTask.execute();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.delete_confirmation));
                    alert.setMessage(getString(R.string.delete_schedule_confirmation));
                    alert.show();
                }
            }
            // Shows the pressed state only while the finger is down. Returning true claims
            // ACTION_DOWN, which is what lets the later ACTION_UP reach this listener.
            v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
            return true;
        }

    }
    
    /* This onTouch listener deals with both ACTION_DOWN and ACTION_UP:
     * ACTION_DOWN shows the pressed state, ACTION_UP performs the action.
     */
    private View.OnTouchListener deleteAllListener = new View.OnTouchListener(){
        
        // Handles both button roles: tag 0 deletes every conflict, and tag 1 schedules the
        // recording once no conflicts remain.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP){
                if (((Integer)v.getTag()).intValue() == 0 ) {
                    Logger.error("Delete All schedules is called");
                    // -1 with type 3 means the request covers the whole list unless an airing
                    // conflict is found below.
                    selectedIndex = -1;
                    requestType = 3;
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConflictEditor.this);
                        builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                long currentTimeInMillis = System.currentTimeMillis();
                                // Same adjusted clock as the per-row handler, so both judge airing
                                // schedules alike.
                                long currentTimeMillis = EpgManager.getInstance().getSettings().getTimeOffset() + currentTimeInMillis;
                                boolean isHappening=false;
                                if(requestType == 2)
                                {
                                    DeviceSettings record = conflicts.elementAt(selectedIndex);
                                    long eventTimeInMillis = record.lastSeen * 1000L;
                                    Logger.info("ONE SCHEDULE ::: currentTimeInMillis = " + currentTimeMillis + " eventTimeInMillis = " + eventTimeInMillis + " record.duration = " + record.endTime*1000);
                                    if (currentTimeMillis > eventTimeInMillis && currentTimeMillis < (record.endTime*1000 + eventTimeInMillis)){
                                        requestType = 1;
                                        isHappening = true;
                                    }
                                }
                                else if(requestType == 3)
                                {
                                    // If a conflict is airing, selectedIndex points at it and a
                                    // stop request goes out first. For example, with three
                                    // conflicts where the second is airing, index 1 is stopped,
                                    // and handleResponse then removes it and deletes the remaining
                                    // two in bulk.
                                    for(int i=0;i< conflicts.size();i++){
                                        DeviceSettings record = conflicts.elementAt(i);
                                        long eventTimeInMillis = record.lastSeen * 1000L;
                                        Logger.info("ALL SCHEDULE ::: currentTimeInMillis = " + currentTimeMillis + " eventTimeInMillis = " + eventTimeInMillis + " record.duration = " + record.endTime*1000);
                                        if (currentTimeMillis > eventTimeInMillis && currentTimeMillis < (eventTimeInMillis +  record.endTime * 1000)){
                                            selectedIndex = i;
                                            isHappening = true;
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    Logger.error("FIXME ::: this case should not be hitting");
                                }
                                // 5 stops a recording in progress, 4 deletes a schedule
                                downloadTask =
                                        new ServerRequestTask(
                                                (isHappening ? 5 : 4),
                                            "http://"+havaIp+":49177", requestCallback, ConflictEditor.this,
                                            getString(R.string.progress_please_wait), getString(R.string.progress_deleting_schedule));
                                // When none is airing, selectedIndex stays -1, so startRequest
                                // puts every conflict's name in one request.
                                downloadTask.execute();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.delete_confirmation));
                    alert.setMessage(getString(R.string.delete_all_schedule_confirmation));
                    alert.show();
                } else {
                    Logger.error("Schedule recording button is pressed");
                    // Schedules with the start and duration in currentSchedule, which may have
                    // been changed by the edit screen, plus the channel data kept in
                    // RecordingScheduler.
                    new RecordingScheduler.ScheduleRecordingListener(ConflictEditor.this, RecordingScheduler.channelNumber,
                            RecordingScheduler.videoInput, RecordingScheduler.hostIndex, currentSchedule.lastSeen, currentSchedule.endTime, RecordingScheduler.extraParams).startScheduling();
                }
            }
            v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
            return true;
        }
    };
    
    /**
     * Shared by every ServerRequestTask started here, including the follow-up bulk delete in
     * handleResponse, so it takes all its context from the activity fields.
     */
    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public int startRequest(ServerRequest theRequest) {
            // Marks the activity as busy; handleResponse clears the flag at its end.
            setCancelled(false);
            setDownloading(true);
            
            // A null device id is sent as an empty user id.
            String deviceid = telephonyManager.getDeviceId();
            Logger.info("Request type = " + requestType + " Position in Array = " + selectedIndex);
            // Bulk case: sends the names of every row still in conflicts. The cast assumes a
            // FileDeleteRequest, and the paths here that leave selectedIndex at -1 start the task
            // with 4.
            if(selectedIndex == -1){
                Vector<String> fileIdList = new Vector<String>();
                for(int i=0;i< conflicts.size();i++){
                    fileIdList.addElement(conflicts.elementAt(i).name); 
                }
                ((FileDeleteRequest)theRequest).fileIds = fileIdList;
                ((FileDeleteRequest)theRequest).userId = (deviceid != null)? deviceid :"";
            }
            else{
                // Single case: the row's name is the file id for either a delete or a stop
                // request.
                DeviceSettings record = conflicts.elementAt(selectedIndex);
                if (theRequest instanceof FileDeleteRequest){
                    ((FileDeleteRequest)theRequest).fileId = record.name;
                    ((FileDeleteRequest)theRequest).userId = (deviceid != null)? deviceid :"";
                }
                else {
                    ((StopRecordingRequest)theRequest).fileId = record.name;
                    ((StopRecordingRequest)theRequest).userId = (deviceid != null)? deviceid :"";
                }
            }
            theRequest.session = cancelFlag;
            return 0;        
        }

        @Override
        public int handleResponse(final ServerResponse theResponse) {
            // A null response skips every list update and only clears the busy flag.
            if (theResponse != null) {
                // These three response codes all take the success path; any other code only shows
                // a toast and leaves the list as it was.
                if (theResponse.responseCode == 0 || theResponse.responseCode == 24 || theResponse.responseCode == 9) {
                    // The update is posted through a Handler bound to the calling thread's looper,
                    // so it runs after handleResponse returns.
                    new Handler().post(new Runnable() {
                        public void run() {
                            // Single delete or stop: the removed row's message goes to Session
                            // first, because after removeElementAt the index points at a different
                            // record.
                            if(requestType == 2 || requestType == 1){
                                DeviceSettings selectedRecord = conflicts.elementAt(selectedIndex);
                                Session.getInstance().addMessage(selectedRecord.message);
                                conflicts.removeElementAt(selectedIndex);
                                requestType = 0;
                            } else if (requestType == 3){
                                // A finished bulk delete: every remaining row's message is
                                // recorded, then the list is cleared.
                                if(selectedIndex == -1){
                                    for(int i=0;i< conflicts.size();i++){
                                        DeviceSettings selectedRecord = conflicts.elementAt(i);
                                        Session.getInstance().addMessage(selectedRecord.message);
                                    }
                                    conflicts.removeAllElements();
                                    requestType = 0;
                                }
                                else{
                                    DeviceSettings selectedRecord = conflicts.elementAt(selectedIndex);
                                    Session.getInstance().addMessage(selectedRecord.message);
                                    conflicts.removeElementAt(selectedIndex);
                                    selectedIndex = -1;
                                    if(!conflicts.isEmpty()){
                                        downloadTask =
                                                new ServerRequestTask(4,
                                                        "http://"+havaIp+":49177", requestCallback, ConflictEditor.this,
                                                        getString(R.string.progress_please_wait), getString(R.string.progress_deleting_schedule));
                                        downloadTask.execute();
                                    }
                                }
                            } else {
                                Logger.error("FIXME ::: Invalid request type");
                                requestType = 0;
                            }
                            
                            // With no conflicts left, the button gets tag 1 and switches to
                            // scheduling the edited recording, and the conflict title is hidden.
                            if(conflicts.isEmpty()){
                                requestType =0;
                                deleteAllButton.setText(getString(R.string.schedule_edited_schdule));
                                deleteAllButton.setTag(Integer.valueOf(1));
                                scheduleTitle.setVisibility(View.GONE);
                            }
                            // Cleared after every success. The follow-up request was already given
                            // its ids in startRequest, so this does not affect it.
                            selectedIndex = -1;
                            conflictAdapter.notifyDataSetChanged();
                            
                        }
                    });
                } else {
                    new Handler().post(new Runnable() {
                        public void run() {
                            // The server's error text is appended after a hyphen only when it is
                            // non-empty.
                            String errorMessage = ErrorMessages.getErrorMessage(getApplicationContext(), theResponse.responseCode);
                            Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.unable_to_delete_schedule)+
                                                                (errorMessage.length() > 0 ? (getString(R.string.hyphen) + errorMessage) : ""),
                                                        Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
            // Runs right away, before the posted list update has executed.
            setDownloading(false);
            return 0;
        }

        @Override
        public void cancel() {
        }
        
    };
    
    /**
     * Only request code 0, from the edit button, is handled. A null intent leaves the schedule and
     * the lists unchanged.
     */
    @Override
    protected void onActivityResult(int selectedRequestType, int resultCode, Intent intent) {
        super.onActivityResult(selectedRequestType, resultCode, intent);
        switch (selectedRequestType) {
            case 0:
                if (intent != null) { 
                    Bundle bundle = intent.getExtras();
                    // getLong returns 0 if an extra is missing.
                    currentSchedule.lastSeen = bundle.getLong("new_start_time");
                    currentSchedule.endTime = bundle.getLong("new_duration");
                    
                    // The list is rebuilt from RecordingScheduler.conflictSchedule.items, not from
                    // the current rows, so the overlap is judged against that whole list.
                    conflicts.removeAllElements();
                    long newStartTime = currentSchedule.lastSeen;
                    long newEndTime = newStartTime + currentSchedule.endTime;
                    for(int i=0; i< RecordingScheduler.conflictSchedule.items.size(); i++) {
                        long existingStartTime = ((DeviceSettings)RecordingScheduler.conflictSchedule.items.elementAt(i)).lastSeen;
                        long existingEndTime =  ((DeviceSettings)RecordingScheduler.conflictSchedule.items.elementAt(i)).lastSeen + ((DeviceSettings)RecordingScheduler.conflictSchedule.items.elementAt(i)).endTime;
                        // Half-open overlap test where touching edges do not clash. For example,
                        // new 1000 s for 600 s ends at 1600; an existing 1500–2100 conflicts, but
                        // 1600–2000 does not, because 1600 > 1600 is false.
                        if(currentSchedule.lastSeen <  existingEndTime && newEndTime > existingStartTime) {
                            conflicts.addElement((DeviceSettings)RecordingScheduler.conflictSchedule.items.elementAt(i));
                        }
                    }
                    
                    // Both states are set explicitly, so a later edit that brings conflicts back
                    // also restores delete-all mode and the title.
                    if(conflicts.isEmpty()){
                        deleteAllButton.setText(getString(R.string.schedule_edited_schdule));
                        deleteAllButton.setTag(Integer.valueOf(1));
                        scheduleTitle.setVisibility(View.GONE);
                    } else {
                        deleteAllButton.setText(getString(R.string.delete_all_conflicts));
                        deleteAllButton.setTag(Integer.valueOf(0));
                        scheduleTitle.setVisibility(View.VISIBLE);
                    }
                    
                    // Both adapters are refreshed so the top row shows the new start and duration
                    // as well.
                    conflictAdapter.notifyDataSetChanged();
                    currentAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
    
}
