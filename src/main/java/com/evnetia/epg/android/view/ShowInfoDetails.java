/*
 * Shows the details of one programme taken from the shared Session (channel, title, start time,
 * duration, recording profile) and offers recording actions that depend on the programme's airing
 * status. onCreate fills the static fields, works out from the adjusted clock whether the show can
 * still be recorded or is airing now, shows a progress dialog and asks EpgManager for the
 * programme detail; onResponse or onError later fill the text views and dismiss that dialog.
 * updateButtons runs on each resume and wires the two buttons to listeners chosen by
 * recordingState. Stop and delete actions go through a confirmation dialog and then a
 * ServerRequestTask whose callbacks fill the request and, on success, clear the airing and finish
 * the activity.
 */
package com.evnetia.epg.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.api.DeviceSettings;
import com.calvabex.api.FileDeleteRequest;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.api.StopRecordingRequest;
import com.calvabex.common.ErrorMessages;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.android.havaplayer.video.PlaybackController;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgListener;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.EpgResponse;
import com.evnetia.epg.android.view.actions.RecordingScheduler;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.ProgramDetail;
import com.evnetia.epg.cache.Session;
import app.log.Logger;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Activity that also acts as the EPG listener for its own detail request and as the dismiss
 * listener it forwards to the scheduling action listener.
 */
public class ShowInfoDetails extends HBaseHttpActivity implements OnDismissListener, EpgListener
{
    /**
     * Channel and programme read from Session in onCreate; the listeners and callbacks read
     * showInfo, so Session must hold a programme before this activity starts.
     */
    Channel channelInfo;
    Program showInfo;
    Button recordButton;
    Button secondButton;
    TextView titleView;
    TextView channelNameView;
    TextView timeView;
    TextView durationView;
    TextView summaryView;
    TextView descriptionView;
    TextView ratingView;
    TextView genreView;
    public TextView profileView;
    ImageView stateIcon;

    /**
     * Airing status copied from showInfo by updateButtons; the code uses -1 (no recording icon,
     * record and second-button actions), 1 (now-recording icon, stop), 2 (scheduled icon, cancel)
     * and 3 (failed icon, buttons hidden). Each confirmation dialog and each deferred action reads
     * it again at the moment it runs.
     */
    int recordingState;
    /**
     * Set once in onCreate when the adjusted current time is before the programme's end; decides
     * whether the record button is visible in state -1.
     */
    private boolean canRecord;
    /**
     * Set once in onCreate when the adjusted current time lies strictly between start and end;
     * decides whether the second button is visible in state -1 and which layout part is removed
     * when the service is enabled.
     */
    private boolean isAiring;

    /**
     * Created only in state -1 of updateButtons; onDismiss forwards dialog dismissals to it when
     * it is non-null.
     */
    private RecordingScheduler.ViewActionListener buttonStateListener;
    
    /**
     * The progress dialog built in onCreateDialog; onResponse and onError dismiss it and set it to
     * null so a second reply does not dismiss it again.
     */
    private ProgressDialog progressDialog;
    /**
     * When non-null with quality 1, onPause turns its recording flag off.
     */
    public PlaybackController player;
    
    /**
     * Cancelling the progress dialog (back key while loading) closes the whole activity rather
     * than leaving an empty detail screen.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
        public final void onCancel(DialogInterface dialog1)
        {
            ShowInfoDetails.this.finish();
        }
    };
    /**
     * Bound to the left button in states 1 and 2; it disables EpgManager before finishing so no
     * pending EPG reply arrives for a closed screen.
     */
    private OnClickListener cancelRequestsClickListener = new OnClickListener()
    {
        public final void onClick(View v)
        {
            Logger.error("Cancel any pending requests");
            EpgManager.getInstance().disable();
            ShowInfoDetails.this.finish();
        }
    };
    /**
     * Finishes on ACTION_UP; returning true consumes the whole gesture, so the view's own touch
     * handling, and with it the paired click listener, is not reached from taps.
     */
    private OnTouchListener finishTouchListener = new OnTouchListener()
    {
        public final boolean onTouch(View view, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                ShowInfoDetails.this.finish();
            }
            // The view is shown pressed only while the latest event is ACTION_DOWN; a move or the
            // final up clears the highlight.
            view.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
            return true;
        }
    };
    /**
     * Touch version of the confirmation flow bound to the record button in state -1; it builds a
     * fresh AlertDialog on every finger lift, with title, message and buttons chosen by
     * recordingState.
     */
    private OnTouchListener confirmTouchListener = new OnTouchListener()
    {
        public final boolean onTouch(View view, MotionEvent event)
        {
            // Acting only on ACTION_UP gives one dialog per tap; down and move events only change
            // the pressed state below.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                final AlertDialog confirmDialog = new AlertDialog.Builder(ShowInfoDetails.this).create();
                // States 2 and 3 share the same title and message; both are later handled by the
                // delete-schedule request.
                if (ShowInfoDetails.this.recordingState == 1)
                {
                    confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.stop_confirmation));
                    confirmDialog.setMessage(ShowInfoDetails.this
                            .getString(R.string.stop_recording_confirmation));
                } 
                else if(ShowInfoDetails.this.recordingState == 2)
                {
                    confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.delete_confirmation));
                    confirmDialog.setMessage(ShowInfoDetails.this
                            .getString(R.string.delete_schedule_confirmation));
                }
                else if(ShowInfoDetails.this.recordingState == 3)
                {
                    confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.delete_confirmation));
                    confirmDialog.setMessage(ShowInfoDetails.this
                            .getString(R.string.delete_schedule_confirmation));
                }
                else if (ShowInfoDetails.this.recordingState == -1)
                {
                    // In state -1 the message lists the saved recording profile and quality plus
                    // the programme's start and end, so the user can confirm or change them before
                    // scheduling.
                    confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.change_confirmation));
                    // Reads the programme from Session at tap time, not the showInfo field, so
                    // both must refer to the same programme for the message to match the screen.
                    Program program = Session.getInstance().getProgram();
                    String formatId = null;
                    try
                    {
                        String[] recordingProfileFormat = getResources().getStringArray(R.array.recprofile_format_strings);
                        String[] recordingProfileQuality = getResources().getStringArray(R.array.recprofile_quality_strings);
                        int settingsQuality = AppPreferences.getRecordingQuality(getApplicationContext());
                        int settingsProfile = AppPreferences.getRecordingProfile(getApplicationContext());
                        // Quality values above 1 are mapped to index 1, e.g. a stored quality of 3
                        // reads recordingProfileQuality[1]; the profile index below is used as
                        // stored.
                        String quality = recordingProfileQuality[settingsQuality <= 1 ? settingsQuality : 1];
                        formatId = getString(R.string.current_profile)+ " "+ recordingProfileFormat[settingsProfile] + "\n";
                        formatId += getString(R.string.current_quality)+ " "+ quality + "\n";
                        // Start is parsed from the programme's date and air time joined by a
                        // space, using the DateUtils.counter offset; the end is a clone so
                        // shifting it leaves the start untouched.
                        final Calendar startTime = DateUtils.parseCalendarOffset(program.getDate() + " " + program.getAirTime(), DateUtils.counter);
                        final Calendar stopTime = (Calendar) startTime.clone();
                        // Duration is truncated to whole minutes, e.g. 5430 seconds gives 90
                        // minutes, so a 20:00 start shows an end of 21:30 and the leftover 30
                        // seconds are dropped.
                        stopTime.add(Calendar.MINUTE, (int) program.getDurationSeconds() / 60);
                        formatId += getResources().getString(R.string.start_time_label)
                                + " "+ RecordingProfileSelection.padNumber(startTime.get(Calendar.HOUR_OF_DAY), 2)
                                + getResources().getString(R.string.colon)
                                + RecordingProfileSelection.padNumber(startTime.get(Calendar.MINUTE), 2)+ "   ";
                        // Calendar.MONTH is zero based, hence the +1: a March start gives 2 + 1 =
                        // 3 before padding to width 2; the date is built month, day, then a 4-wide
                        // year.
                        formatId += getResources().getString(R.string.date_label)
                                 + " "+ RecordingProfileSelection.padNumber(startTime.get(Calendar.MONTH) + 1, 2)
                                + getResources().getString(R.string.slash)
                                + RecordingProfileSelection.padNumber(startTime.get(Calendar.DATE), 2)
                                + getResources().getString(R.string.slash)
                                + RecordingProfileSelection.padNumber(startTime.get(Calendar.YEAR), 4)+ "\n";
                        formatId += getResources().getString(R.string.end_time_label)
                        + " "+ RecordingProfileSelection.padNumber(stopTime.get(Calendar.HOUR_OF_DAY), 2)
                        + getResources().getString(R.string.colon)
                        + RecordingProfileSelection.padNumber(stopTime.get(Calendar.MINUTE), 2)+ "   ";
                        formatId += getResources().getString(R.string.date_label)
                                 + " "+ RecordingProfileSelection.padNumber(stopTime.get(Calendar.MONTH) + 1, 2)
                                + getResources().getString(R.string.slash)
                                + RecordingProfileSelection.padNumber(stopTime.get(Calendar.DATE), 2)
                                + getResources().getString(R.string.slash)
                                + RecordingProfileSelection.padNumber(stopTime.get(Calendar.YEAR), 4)+ "\n";
                    }
                    catch (ParseException e)
                    {
                        // On a parse failure the string keeps only what was appended so far, the
                        // profile and quality lines, and the dialog still shows with that shorter
                        // message.
                        Logger.logException(e);
                    }
                    // If formatId is null the dialog simply has no message body.
                    confirmDialog.setMessage(formatId);
                }
                
                // The positive button is labelled to change the schedule in state -1 and to
                // confirm the deletion otherwise; its action branches on recordingState again when
                // it finally runs.
                confirmDialog.setButton(getString(ShowInfoDetails.this.recordingState == -1 ? R.string.change_schedule : R.string.delete_confirmation_yes),
                new DialogInterface.OnClickListener()
                {
                    // AlertDialog dismisses itself after a button press, so the posted runnable
                    // starts the request or activity once the dialog is on its way out.
                    public final void onClick(DialogInterface dialog2, int which2)
                    {
                        // Run the action after the dialog click has been handled
                        new Handler().post(new Runnable() {
                            public final void run() {
                                // State 1 stops the current recording: the task is built with 5
                                // and stopRecordingCallback, whose startRequest fills the request
                                // and whose handleResponse reports the result.
                                if (ShowInfoDetails.this.recordingState == 1)
                                {

                                    // The task is stored in the inherited downloadTask field,
                                    // replacing any earlier one; the progress texts passed here
                                    // are what the user sees while it runs.
                                    downloadTask = new ServerRequestTask(5, "http://"+ShowInfoDetails.this.havaIp+":49177", 
                                            stopRecordingCallback, ShowInfoDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_stopping_recording));
                                    downloadTask.execute(new Void[0]);
                                    
                                } else if(ShowInfoDetails.this.recordingState == 2 || ShowInfoDetails.this.recordingState == 3) {

                                    // States 2 and 3 both send the delete request built with 4 and
                                    // deleteScheduleCallback.
                                    downloadTask = new ServerRequestTask(4, "http://"+ShowInfoDetails.this.havaIp+":49177", 
                                            deleteScheduleCallback, ShowInfoDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_deleting_schedule));
                                    downloadTask.execute(new Void[0]);

                                } else if (ShowInfoDetails.this.recordingState == -1) {

                                    // State -1 opens RecordingProfileSelection in edit mode,
                                    // passing the device address and name so that screen can act
                                    // on the same device; this activity stays underneath and
                                    // refreshes its buttons in onResume.
                                    final Intent profileIntent = new Intent("android.intent.action.MAIN", null);
                                    profileIntent.setClass(ShowInfoDetails.this, RecordingProfileSelection.class);
                                    profileIntent.putExtra("edit_settings", 1);
                                    profileIntent.putExtra("hava_ip", havaIp);
                                    profileIntent.putExtra("hava_name", havaName);
                                    startActivity(profileIntent);
                                }
                            }
                        });
                    }
                });
                // The negative button reads as continue without change in state -1 and as a plain
                // no otherwise; in states 1, 2 and 3 pressing it only dismisses the dialog.
                confirmDialog.setButton2(getString(ShowInfoDetails.this.recordingState == -1 ? R.string.continue_without_change_schedule 
                				                                           : R.string.delete_confirmation_no),
                new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog2, int which2)
                    {
                        // Continuing without change schedules the recording straight away with the
                        // saved profile, quality and the phone-list index stored for that profile;
                        // the two zero times and null are passed as given.
                        if (ShowInfoDetails.this.recordingState == -1)
                        {
                            final int settingsProfile = AppPreferences.getRecordingProfile(getApplicationContext());
                            new RecordingScheduler.ScheduleRecordingListener(ShowInfoDetails.this, settingsProfile, 
                                    AppPreferences.getRecordingQuality(getApplicationContext()), 
                                    AppPreferences.getPhoneListIndex(getApplicationContext(), settingsProfile), 0L, 0L, null)
                                    .startScheduling();
                        }
                    }
                });
                // The dialog is shown for every state, including values not listed above, in which
                // case it has no title, no message and buttons that do nothing beyond closing.
                confirmDialog.show();
            }
            // Shared press-state handling: the button looks pressed only between ACTION_DOWN and
            // the next event.
            view.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
            return true;
        }
    };

    /**
     * Click version of the same flow, paired with confirmTouchListener on the record button;
     * because that touch listener consumes taps, this one serves clicks not started by touch.
     */
    private OnClickListener confirmClickListener = new OnClickListener()
    {
        public final void onClick(View view)
        {
            // Each click builds a new dialog; nothing is cached, so the message reflects the
            // preferences saved at that moment.
            final AlertDialog confirmDialog = new AlertDialog.Builder(ShowInfoDetails.this).create();
            if (ShowInfoDetails.this.recordingState == 1)
            {
                confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.stop_confirmation));
                confirmDialog.setMessage(ShowInfoDetails.this.getString(R.string.stop_recording_confirmation));
            } 
            else if(ShowInfoDetails.this.recordingState == 2) 
            {
                confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.delete_confirmation));
                confirmDialog.setMessage(ShowInfoDetails.this.getString(R.string.delete_schedule_confirmation));
            }
            else if(ShowInfoDetails.this.recordingState == 3) 
            {
                confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.delete_confirmation));
                confirmDialog.setMessage(ShowInfoDetails.this.getString(R.string.delete_schedule_confirmation));
            }
            else if (ShowInfoDetails.this.recordingState == -1)
            {
                confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.change_confirmation));
                // Same Session lookup as in confirmTouchListener; the profile, quality and
                // start/end lines are built identically.
                Program program = Session.getInstance().getProgram();
                String formatId = null;
                try
                {
                    String[] recordingProfileFormat = getResources().getStringArray(R.array.recprofile_format_strings);
                    String[] recordingProfileQuality = getResources().getStringArray(R.array.recprofile_quality_strings);
                    int settingsQuality = AppPreferences.getRecordingQuality(getApplicationContext());
                    int settingsProfile = AppPreferences.getRecordingProfile(getApplicationContext());
                    // Same clamp as above: only quality indices 0 and 1 are read, anything higher
                    // reads index 1.
                    String quality = recordingProfileQuality[settingsQuality <= 1 ? settingsQuality : 1];
                    formatId = getString(R.string.current_profile)+ " "+ recordingProfileFormat[settingsProfile] + "\n";
                    formatId += getString(R.string.current_quality)+ " "+ quality + "\n";
                    final Calendar startTime = DateUtils.parseCalendarOffset(program.getDate() + " " + program
                            .getAirTime(), DateUtils.counter);
                    final Calendar stopTime = (Calendar) startTime.clone();
                    // Same whole-minute truncation: a 45-minute show of 2700 seconds ends exactly
                    // 45 minutes after its start.
                    stopTime.add(Calendar.MINUTE, (int) program.getDurationSeconds() / 60);
                    formatId += getResources().getString(R.string.start_time_label)
                             + " "+ RecordingProfileSelection.padNumber(startTime.get(Calendar.HOUR_OF_DAY), 2)
                            + getResources().getString(R.string.colon)
                            + RecordingProfileSelection.padNumber(startTime.get(Calendar.MINUTE), 2)+ "   ";
                    formatId += getResources().getString(R.string.date_label)
                             + " "+ RecordingProfileSelection.padNumber(startTime.get(Calendar.MONTH) + 1, 2)
                            + getResources().getString(R.string.slash)
                            + RecordingProfileSelection.padNumber(startTime.get(Calendar.DATE), 2)
                            + getResources().getString(R.string.slash)
                            + RecordingProfileSelection.padNumber(startTime.get(Calendar.YEAR), 4)+ "\n";
                    formatId += getResources().getString(R.string.end_time_label)
                    + " "+ RecordingProfileSelection.padNumber(stopTime.get(Calendar.HOUR_OF_DAY), 2)
                    + getResources().getString(R.string.colon)
                    + RecordingProfileSelection.padNumber(stopTime.get(Calendar.MINUTE), 2)+ "   ";
                    formatId += getResources().getString(R.string.date_label)
                             + " "+ RecordingProfileSelection.padNumber(stopTime.get(Calendar.MONTH) + 1, 2)
                            + getResources().getString(R.string.slash)
                            + RecordingProfileSelection.padNumber(stopTime.get(Calendar.DATE), 2)
                            + getResources().getString(R.string.slash)
                            + RecordingProfileSelection.padNumber(stopTime.get(Calendar.YEAR), 4)+ "\n";
                }
                catch (ParseException e)
                {
                    // A parse failure leaves just the profile and quality lines in the message.
                    Logger.logException(e);
                }
                confirmDialog.setMessage(formatId);
            }
            // The positive action re-reads recordingState when the posted runnable executes, so a
            // state change between showing and pressing decides which request is sent.
            confirmDialog.setButton(getString(ShowInfoDetails.this.recordingState == -1 ? R.string.change_schedule : R.string.delete_confirmation_yes),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog2, int which2)
                {
                    // Run the action after the dialog click has been handled
                    new Handler().post(new Runnable() {
                        public final void run() {
                            // Stop request for state 1, with the same task parameters as in the
                            // touch variant.
                            if (ShowInfoDetails.this.recordingState == 1)
                            {
                                downloadTask = new ServerRequestTask(5, "http://"+ShowInfoDetails.this.havaIp+":49177", 
                                        stopRecordingCallback, ShowInfoDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_stopping_recording));
                                downloadTask.execute(new Void[0]);
                                
                            } else if(ShowInfoDetails.this.recordingState == 2 || ShowInfoDetails.this.recordingState == 3) {

                                // Delete request for states 2 and 3.
                                downloadTask = new ServerRequestTask(4, "http://"+ShowInfoDetails.this.havaIp+":49177", 
                                        deleteScheduleCallback, ShowInfoDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_deleting_schedule));
                                downloadTask.execute(new Void[0]);
                                
                            } else if (ShowInfoDetails.this.recordingState == -1) {
                                
                                // Opens profile editing for state -1 with the same extras as the
                                // touch variant.
                                final Intent profileIntent = new Intent("android.intent.action.MAIN", null);
                                profileIntent.setClass(ShowInfoDetails.this, RecordingProfileSelection.class);
                                profileIntent.putExtra("edit_settings", 1);
                                profileIntent.putExtra("hava_ip", havaIp);
                                profileIntent.putExtra("hava_name", havaName);
                                startActivity(profileIntent);
                            }
                        }
                    });
                }
            });
            // Negative button; it schedules only in state -1 and otherwise just closes the dialog.
            confirmDialog.setButton2(getString(ShowInfoDetails.this.recordingState == -1 ? 
            		R.string.continue_without_change_schedule : R.string.delete_confirmation_no),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog2, int which2)
                {
                    // Scheduling here uses the preferences as they are, without asking again.
                    if (ShowInfoDetails.this.recordingState == -1)
                    {
                        final int settingsProfile = AppPreferences.getRecordingProfile(getApplicationContext());
                        new RecordingScheduler.ScheduleRecordingListener(ShowInfoDetails.this, settingsProfile, 
                                AppPreferences.getRecordingQuality(getApplicationContext()), 
                                AppPreferences.getPhoneListIndex(getApplicationContext(), settingsProfile), 0L, 0L, null)
                                .startScheduling();
                    }
                }
            });
            confirmDialog.show();
        }
    };
        
    /**
     * Click listener bound to the second button in states 1 and 2, paired with
     * actionTouchListener; its dialog and actions match confirmClickListener.
     */
    private OnClickListener actionClickListener = new OnClickListener()
    {
        public final void onClick(View view)
        {
            // In states 1 and 2 only the stop or delete branches can be reached from this button,
            // but the full state switch is kept.
            final AlertDialog confirmDialog = new AlertDialog.Builder(ShowInfoDetails.this).create();
            if (ShowInfoDetails.this.recordingState == 1)
            {
                confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.stop_confirmation));
                confirmDialog.setMessage(ShowInfoDetails.this.getString(R.string.stop_recording_confirmation));
            } 
            else if(ShowInfoDetails.this.recordingState == 2) 
            {
                confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.delete_confirmation));
                confirmDialog.setMessage(ShowInfoDetails.this.getString(R.string.delete_schedule_confirmation));
            }
            else if(ShowInfoDetails.this.recordingState == 3) 
            {
                confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.delete_confirmation));
                confirmDialog.setMessage(ShowInfoDetails.this.getString(R.string.delete_schedule_confirmation));
            }
            else if (ShowInfoDetails.this.recordingState == -1)
            {
                confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.change_confirmation));
                // The -1 branch mirrors the record-button flow and needs a programme in Session.
                Program program = Session.getInstance().getProgram();
                String formatId = null;
                try
                {
                    String[] recordingProfileFormat = getResources().getStringArray(R.array.recprofile_format_strings);
                    String[] recordingProfileQuality = getResources().getStringArray(R.array.recprofile_quality_strings);
                    int settingsQuality = AppPreferences.getRecordingQuality(getApplicationContext());
                    int settingsProfile = AppPreferences.getRecordingProfile(getApplicationContext());
                    // Quality index clamp at 1, as in the other three builders.
                    String quality = recordingProfileQuality[settingsQuality <= 1 ? settingsQuality : 1];
                    formatId = getString(R.string.current_profile)+ " "+ recordingProfileFormat[settingsProfile] + "\n";
                    formatId += getString(R.string.current_quality)+ " "+ quality + "\n";
                    final Calendar startTime = DateUtils.parseCalendarOffset(program.getDate() + " " + program
                            .getAirTime(), DateUtils.counter);
                    final Calendar stopTime = (Calendar) startTime.clone();
                    // End time equals start plus the duration in whole minutes.
                    stopTime.add(Calendar.MINUTE, (int) program.getDurationSeconds() / 60);
                    formatId += getResources().getString(R.string.start_time_label)
                             + " "+ RecordingProfileSelection.padNumber(startTime.get(Calendar.HOUR_OF_DAY), 2)
                            + getResources().getString(R.string.colon)
                            + RecordingProfileSelection.padNumber(startTime.get(Calendar.MINUTE), 2)+ "   ";
                    formatId += getResources().getString(R.string.date_label)
                             + " "+ RecordingProfileSelection.padNumber(startTime.get(Calendar.MONTH) + 1, 2)
                            + getResources().getString(R.string.slash)
                            + RecordingProfileSelection.padNumber(startTime.get(Calendar.DATE), 2)
                            + getResources().getString(R.string.slash)
                            + RecordingProfileSelection.padNumber(startTime.get(Calendar.YEAR), 4)+ "\n";
                    formatId += getResources().getString(R.string.end_time_label)
                    + " "+ RecordingProfileSelection.padNumber(stopTime.get(Calendar.HOUR_OF_DAY), 2)
                    + getResources().getString(R.string.colon)
                    + RecordingProfileSelection.padNumber(stopTime.get(Calendar.MINUTE), 2)+ "   ";
                    formatId += getResources().getString(R.string.date_label)
                             + " "+ RecordingProfileSelection.padNumber(stopTime.get(Calendar.MONTH) + 1, 2)
                            + getResources().getString(R.string.slash)
                            + RecordingProfileSelection.padNumber(stopTime.get(Calendar.DATE), 2)
                            + getResources().getString(R.string.slash)
                            + RecordingProfileSelection.padNumber(stopTime.get(Calendar.YEAR), 4)+ "\n";
                }
                catch (ParseException e)
                {
                    // A failed parse still shows the dialog with the partial text.
                    Logger.logException(e);
                }
                confirmDialog.setMessage(formatId);
            }
            // Positive button: stop, delete or profile edit depending on the state at run time.
            confirmDialog.setButton(getString(ShowInfoDetails.this.recordingState == -1 ? R.string.change_schedule : R.string.delete_confirmation_yes),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog2, int which2)
                {
                    // Run the action after the dialog click has been handled
                    new Handler().post(new Runnable() {
                        public final void run() {
                            // Stop for state 1 goes through stopRecordingCallback, which finishes
                            // the activity on success.
                            if (ShowInfoDetails.this.recordingState == 1)
                            {
                                downloadTask = new ServerRequestTask(5, "http://"+ShowInfoDetails.this.havaIp+":49177", 
                                        stopRecordingCallback, ShowInfoDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_stopping_recording));
                                downloadTask.execute(new Void[0]);
                            }
                            else if(ShowInfoDetails.this.recordingState == 2 || ShowInfoDetails.this.recordingState == 3)
                            {
                                downloadTask = new ServerRequestTask(4, "http://"+ShowInfoDetails.this.havaIp+":49177", 
                                        deleteScheduleCallback, ShowInfoDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_deleting_schedule));
                                downloadTask.execute(new Void[0]);
                            }
                            else if (ShowInfoDetails.this.recordingState == -1)
                            {
                                final Intent profileIntent = new Intent("android.intent.action.MAIN", null);
                                profileIntent.setClass(ShowInfoDetails.this, RecordingProfileSelection.class);
                                profileIntent.putExtra("edit_settings", 1);
                                profileIntent.putExtra("hava_ip", havaIp);
                                profileIntent.putExtra("hava_name", havaName);
                                startActivity(profileIntent);
                            }
                        }
                    });
                }
            });
            // Negative button text and action follow the same -1 test as the positive button.
            confirmDialog.setButton2(getString(ShowInfoDetails.this.recordingState == -1 ? 
            		R.string.continue_without_change_schedule : R.string.delete_confirmation_no),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog2, int which2)
                {
                    // Schedules directly with saved preferences only in state -1.
                    if (ShowInfoDetails.this.recordingState == -1)
                    {
                        final int settingsProfile = AppPreferences.getRecordingProfile(getApplicationContext());
                        new RecordingScheduler.ScheduleRecordingListener(ShowInfoDetails.this, settingsProfile, 
                                AppPreferences.getRecordingQuality(getApplicationContext()), 
                                AppPreferences.getPhoneListIndex(getApplicationContext(), settingsProfile), 0L, 0L, null)
                                .startScheduling();
                    }
                }
            });
            confirmDialog.show();
        }
    };

    /**
     * Touch variant bound to the second button in states 1 and 2; it consumes every event, so taps
     * never reach actionClickListener.
     */
    private OnTouchListener actionTouchListener = new OnTouchListener()
    {
        public final boolean onTouch(View view, MotionEvent event)
        {
            // Dialog is created only when the finger lifts.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                final AlertDialog confirmDialog = new AlertDialog.Builder(ShowInfoDetails.this).create();
                if (ShowInfoDetails.this.recordingState == 1)
                {
                    confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.stop_confirmation));
                    confirmDialog.setMessage(ShowInfoDetails.this.getString(R.string.stop_recording_confirmation));
                } 
                else if(ShowInfoDetails.this.recordingState == 2) 
                {
                    confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.delete_confirmation));
                    confirmDialog.setMessage(ShowInfoDetails.this.getString(R.string.delete_schedule_confirmation));
                } 
                else if(ShowInfoDetails.this.recordingState == 3) 
                {
                    confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.delete_confirmation));
                    confirmDialog.setMessage(ShowInfoDetails.this.getString(R.string.delete_schedule_confirmation));
                } 
                else if (ShowInfoDetails.this.recordingState == -1)
                {
                    confirmDialog.setTitle(ShowInfoDetails.this.getString(R.string.change_confirmation));
                    Program program = Session.getInstance().getProgram();
                    String formatId = null;
                    try
                    {
                        String[] recordingProfileFormat = getResources().getStringArray(R.array.recprofile_format_strings);
                        String[] recordingProfileQuality = getResources().getStringArray(R.array.recprofile_quality_strings);
                        int settingsQuality = AppPreferences.getRecordingQuality(getApplicationContext());
                        int settingsProfile = AppPreferences.getRecordingProfile(getApplicationContext());
                        // Same clamp: stored qualities 0 and 1 map to themselves, 2 or more to 1.
                        String quality = recordingProfileQuality[settingsQuality <= 1 ? settingsQuality : 1];
                        formatId = getString(R.string.current_profile)+ " "+ recordingProfileFormat[settingsProfile] + "\n";
                        formatId += getString(R.string.current_quality)+ " "+ quality + "\n";
                        final Calendar startTime = DateUtils.parseCalendarOffset(program.getDate() + " " + program
                                .getAirTime(), DateUtils.counter);
                        final Calendar stopTime = (Calendar) startTime.clone();
                        // The end Calendar is shifted in place; startTime remains the parsed start
                        // for the first line.
                        stopTime.add(Calendar.MINUTE, (int) program.getDurationSeconds() / 60);
                        formatId += getResources().getString(R.string.start_time_label)
                                 + " "+ RecordingProfileSelection.padNumber(startTime.get(Calendar.HOUR_OF_DAY), 2)
                                + getResources().getString(R.string.colon)
                                + RecordingProfileSelection.padNumber(startTime.get(Calendar.MINUTE), 2)+ "   ";
                        formatId += getResources().getString(R.string.date_label)
                                 + " "+ RecordingProfileSelection.padNumber(startTime.get(Calendar.MONTH) + 1, 2)
                                + getResources().getString(R.string.slash)
                                + RecordingProfileSelection.padNumber(startTime.get(Calendar.DATE), 2)
                                + getResources().getString(R.string.slash)
                                + RecordingProfileSelection.padNumber(startTime.get(Calendar.YEAR), 4)+ "\n";
                        formatId += getResources().getString(R.string.end_time_label)
                        + " "+ RecordingProfileSelection.padNumber(stopTime.get(Calendar.HOUR_OF_DAY), 2)
                        + getResources().getString(R.string.colon)
                        + RecordingProfileSelection.padNumber(stopTime.get(Calendar.MINUTE), 2)+ "   ";
                        formatId += getResources().getString(R.string.date_label)
                                 + " "+ RecordingProfileSelection.padNumber(stopTime.get(Calendar.MONTH) + 1, 2)
                                + getResources().getString(R.string.slash)
                                + RecordingProfileSelection.padNumber(stopTime.get(Calendar.DATE), 2)
                                + getResources().getString(R.string.slash)
                                + RecordingProfileSelection.padNumber(stopTime.get(Calendar.YEAR), 4)+ "\n";
                    }
                    catch (ParseException e)
                    {
                        // On parse failure the message holds only the two preference lines.
                        Logger.logException(e);
                    }
                    confirmDialog.setMessage(formatId);
                }
                // Positive button defers its action through a Handler post, as in the other three
                // dialogs.
                confirmDialog.setButton(getString(ShowInfoDetails.this.recordingState == -1 ? R.string.change_schedule : R.string.delete_confirmation_yes),
                new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog2, int which2)
                    {
                        // Run the action after the dialog click has been handled
                        new Handler().post(new Runnable() {
                            public final void run() {
                                // State 1 leads to the stop request and state 2 or 3 to the delete
                                // request.
                                if (ShowInfoDetails.this.recordingState == 1)
                                {
                                    downloadTask = new ServerRequestTask(5, "http://"+ShowInfoDetails.this.havaIp+":49177", 
                                            stopRecordingCallback, ShowInfoDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_stopping_recording));
                                    downloadTask.execute(new Void[0]);
                                }
                                else if(ShowInfoDetails.this.recordingState == 2 || ShowInfoDetails.this.recordingState == 3) 
                                {
                                    downloadTask = new ServerRequestTask(4, "http://"+ShowInfoDetails.this.havaIp+":49177", 
                                        deleteScheduleCallback, ShowInfoDetails.this, getString(R.string.progress_please_wait), getString(R.string.progress_deleting_schedule));
                                    downloadTask.execute(new Void[0]);
                                }
                                else if (ShowInfoDetails.this.recordingState == -1)
                                {
                                    final Intent profileIntent = new Intent("android.intent.action.MAIN", null);
                                    profileIntent.setClass(ShowInfoDetails.this, RecordingProfileSelection.class);
                                    profileIntent.putExtra("edit_settings", 1);
                                    profileIntent.putExtra("hava_ip", havaIp);
                                    profileIntent.putExtra("hava_name", havaName);
                                    startActivity(profileIntent);
                                }
                            }
                        });
                    }
                });
                // Negative button; it only acts in state -1.
                confirmDialog.setButton2(getString(ShowInfoDetails.this.recordingState == -1 ? 
                		R.string.continue_without_change_schedule : R.string.delete_confirmation_no),
                new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog2, int which2)
                    {
                        // Direct scheduling with the saved profile, quality and phone-list index.
                        if (ShowInfoDetails.this.recordingState == -1)
                        {
                            final int settingsProfile = AppPreferences.getRecordingProfile(getApplicationContext());
                            new RecordingScheduler.ScheduleRecordingListener(ShowInfoDetails.this, settingsProfile, 
                                    AppPreferences.getRecordingQuality(getApplicationContext()), 
                                    AppPreferences.getPhoneListIndex(getApplicationContext(), settingsProfile), 0L, 0L, null)
                                    .startScheduling();
                        }
                    }                    
                });
                confirmDialog.show();
            }
            // Press highlight follows ACTION_DOWN only; returning true keeps the whole gesture
            // with this listener.
            view.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
            return true;
        }
    };

    /**
     * Callback for the stop task: startRequest fills the request before it is sent and
     * handleResponse reports the outcome and ends the downloading state.
     */
    RequestCallback stopRecordingCallback = new RequestCallback()
    {
        @Override
        public final int handleResponse(final ServerResponse response) 
        {
            // A null response skips both messages and only clears the downloading flag below.
            if (response != null)
            {
                // Code 0 counts as success; any other code is turned into a readable message by
                // ErrorMessages.
                if (response.responseCode == 0)
                {
                    // Clearing the airing makes the programme read as not recording; the activity
                    // is then closed with a toast that stopping takes time.
                    ShowInfoDetails.this.showInfo.setAiring(null);
                    // UI work (toast and finish) is posted through a Handler rather than done
                    // inline.
                    new Handler().post(new Runnable() {
                        public final void run() {
                            Toast.makeText(ShowInfoDetails.this.getApplicationContext(),
                            		getString(R.string.stopping_recording_takes_time), Toast.LENGTH_LONG).show();
                            ShowInfoDetails.this.finish();
                        }
                    });
                }
                else
                {
                    // Failure keeps the activity open so the user can retry, and marks the result
                    // as cancelled for the caller.
                    new Handler().post(new Runnable() {
                        public final void run() {
                            // When the error text is empty, only the base message is shown;
                            // otherwise it is joined with the hyphen string, e.g. base + hyphen +
                            // error text.
                            final String errorMsg = ErrorMessages.getErrorMessage(ShowInfoDetails.this.getApplicationContext(),
                                    response.responseCode);
                            Toast.makeText(ShowInfoDetails.this.getApplicationContext(),
                                    getString(R.string.unable_to_stop_recording) + (errorMsg.length() > 0 ? getString(R.string.hyphen) + errorMsg : ""),
                                            Toast.LENGTH_LONG).show();
                            ShowInfoDetails.this.setResult(RESULT_CANCELED);
                        }
                    });
                }
            }
            // Runs for success, failure and null responses alike, so the downloading flag never
            // stays set after a reply.
            setDownloading(false);
            return 0;
        }

        // Fills the request in place: it must be a StopRecordingRequest, and showInfo.getAiring()
        // must be non-null because its name becomes the file id.
        @Override
        public final int startRequest(final ServerRequest request)
        {
            // Resets the cancel state and marks downloading before the request goes out, so an
            // earlier cancel does not affect this one.
            ShowInfoDetails.this.setCancelled(false);
            setDownloading(true);
            // A null device id is sent as an empty user id rather than null.
            final String deviceId = ShowInfoDetails.this.telephonyManager.getDeviceId();
            ((StopRecordingRequest) request).fileId = ShowInfoDetails.this.showInfo.getAiring().name;
            ((StopRecordingRequest) request).userId = (deviceId == null) ? "" : deviceId;
            // Links the request to the activity's cancel flag so a cancel of the progress UI can
            // reach it.
            request.session = ShowInfoDetails.this.cancelFlag;
            return 0;
        }

		// No extra work on cancel; the shared cancel flag handles it.
		@Override
		public final void cancel() {};
    };
    
    /**
     * Callback for the delete task; same structure as stopRecordingCallback but with a
     * FileDeleteRequest and no toast on success.
     */
    RequestCallback deleteScheduleCallback = new RequestCallback()
    {
        @Override
        public final int handleResponse(final ServerResponse response) 
        {
            if (response != null)
            {
                if (response.responseCode == 0)
                {
                    // On success the airing is cleared and the activity simply finishes.
                    ShowInfoDetails.this.showInfo.setAiring(null);
                    new Handler().post(new Runnable() {
                        public final void run() {
                            ShowInfoDetails.this.finish();
                        }
                    });
                }
                else
                {
                    // Failure shows the unable-to-delete message, with the server's error text
                    // when non-empty, and stays open with RESULT_CANCELED.
                    new Handler().post(new Runnable() {
                        public final void run() {
                            final String errorMsg = ErrorMessages.getErrorMessage(ShowInfoDetails.this.getApplicationContext(),
                                    response.responseCode);
                            Toast.makeText(ShowInfoDetails.this.getApplicationContext(),
                                    getString(R.string.unable_to_delete_schedule) + (errorMsg.length() > 0 ? getString(R.string.hyphen) + errorMsg : ""),
                                            Toast.LENGTH_LONG).show();
                            // The result is only set here; the activity is not finished on
                            // failure.
                            ShowInfoDetails.this.setResult(RESULT_CANCELED);
                        }
                    });
                }
            }
            // Downloading ends for every reply, including a null one.
            setDownloading(false);
            return 0;
        }

        // Same precondition as the stop callback: the request must be a FileDeleteRequest and the
        // programme must have an airing whose name identifies what to delete.
        @Override
        public final int startRequest(final ServerRequest request)
        {
            ShowInfoDetails.this.setCancelled(false);
            setDownloading(true);
            // Device id falls back to an empty string when the telephony manager returns null.
            final String deviceId = ShowInfoDetails.this.telephonyManager.getDeviceId();
            ((FileDeleteRequest) request).fileId = ShowInfoDetails.this.showInfo.getAiring().name;
            ((FileDeleteRequest) request).userId = (deviceId == null) ? "" : deviceId;
            // Shares the activity's cancel flag with the request.
            request.session = ShowInfoDetails.this.cancelFlag;
            return 0;
        }
        
		// Empty cancel, as in the stop callback.
		@Override
		public final void cancel() {};
    };

    /**
     * Builds the screen from Session data, derives canRecord and isAiring, shows the loading
     * dialog and requests the programme detail; buttons are wired later in onResume.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_info_detail);
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_background_grey));
        this.logTag = "Show Info Details";

        // Both Session values must be non-null here; channelInfo and showInfo are dereferenced
        // below without checks.
        this.channelInfo = Session.getInstance().getChannel();
        this.showInfo = Session.getInstance().getProgram();

        this.recordButton = (Button) findViewById(R.id.record_button);
        this.secondButton = (Button) findViewById(R.id.second_button);
        this.titleView = (TextView) findViewById(R.id.title);
        this.channelNameView = (TextView) findViewById(R.id.channel_name);
        this.timeView = (TextView) findViewById(R.id.timeofshow);
        this.durationView = (TextView) findViewById(R.id.duration);
        this.summaryView = (TextView) findViewById(R.id.summary);
        this.descriptionView = (TextView) findViewById(R.id.description);
        this.ratingView = (TextView) findViewById(R.id.ratingBar);
        this.genreView = (TextView) findViewById(R.id.genre);
        this.profileView = (TextView) findViewById(R.id.profile);
        
        // The profile line is filled only when the airing, its handler and the handler's profile
        // name all exist; otherwise the layout's own text stays.
        DeviceSettings settings = showInfo.getAiring();
        if (settings != null && settings.handler != null && settings.handler.profileName != null)
        {
        	profileView.setText(settings.handler.profileName);
        }
        
        // Channel line is the first channel number, a space and the source name, e.g. 7 and "News"
        // give "7 News".
        this.channelNameView.setText(new StringBuilder(String.valueOf(this.channelInfo.getChannelNumbers()[0]))
                .append(" ")
                .append(this.channelInfo.getSourceName())
                .toString());
        this.titleView.setText(this.showInfo.getName());

        // Start time comes from the programme's date and air time joined by a space, parsed with
        // the DateUtils.counter offset.
        String date = showInfo.getDate();
        String airTime = showInfo.getAirTime();
        try
        {
            Calendar cal = DateUtils.parseCalendarOffset(date + " " + airTime, DateUtils.counter);
            this.timeView.setText(DateUtils.formatDayTime(cal));
            long startTime = cal.getTimeInMillis();
            // End is start plus duration in milliseconds; the multiplication uses a long so long
            // durations do not overflow.
            long endTime = startTime + showInfo.getDurationSeconds() * 1000L;
            // Current time is shifted by the EPG settings' time offset so it is compared on the
            // same clock as the guide data.
            long nowTime = System.currentTimeMillis() + EpgManager.getInstance().getSettings().getTimeOffset();
            // Example: start 20:00, 3600 seconds, now 20:30 gives canRecord and isAiring true; now
            // 19:00 gives canRecord only; now 21:30 leaves both false.
            if(nowTime < endTime) canRecord = true;
            // Both bounds are strict, so at exactly the start or end time the show does not count
            // as airing.
            if(nowTime > startTime && nowTime < endTime) isAiring = true;
            
        }
        catch (ParseException e)
        {
            // When parsing fails the raw date and time are shown with a GMT suffix, and both flags
            // stay false, which hides both buttons in state -1.
            this.timeView.setText(date + " " + airTime + " GMT");
        }

        final long durationSec = this.showInfo.getDurationSeconds();
        // Duration is formatted from the same seconds value used for the end time.
        this.durationView.setText("" + DateUtils.formatDuration(durationSec));

        // Logo view and fallback text view are handed over with the channel's image id, service id
        // and call letters.
        showChannelLogo(findViewById(R.id.channel_icon), findViewById(R.id.channel_icon_text), channelInfo.getImageId(), 
                channelInfo.getPrgSvcId(), channelInfo.getCallLetters());

        this.stateIcon = (ImageView) findViewById(R.id.scheduling_state);

        // Dialog id 5 creates the progress dialog in onCreateDialog and gets its title and message
        // in onPrepareDialog; onResponse or onError dismisses it.
        showDialog(5);
        
        // With the service enabled, an airing show loses the record button from its row, while a
        // show not airing loses the whole bottom button bar.
        if(BrandConfig.getServiceEnabled()) 
        {
        	if (isAiring)
        	{
        		final LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.record_button_layout);
        		buttonLayout.removeView(recordButton);
        	}
        	else
        	{
        		// Removing the bottom bar leaves recordButton and secondButton as non-null fields,
        		// so updateButtons can still set them without failing.
        		final LinearLayout parentLayout = (LinearLayout) findViewById(R.id.show_info_parent);
        		parentLayout.removeView(findViewById(R.id.bottom_buttons));
        	}
        }
        // The reply arrives through onResponse or onError below; only response id 2 is handled.
        EpgManager.getInstance().requestEventDetail(this, showInfo);
    }

    /**
     * Turns off the player's recording flag while paused, but only for quality 1.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if(player != null && player.getQuality() == 1)
        {
        	player.setRecordingActive(false);
        }
    }

    /**
     * Recomputes the buttons on every resume, so returning from the profile editor or a scheduling
     * action shows the current airing status.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        updateButtons();
    }

    /**
     * No cleanup beyond the superclass; the Session entries are cleared only by the back key.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Clears shared state when leaving with the back key before the default handling closes the
     * activity.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // 4 is the value of KeyEvent.KEYCODE_BACK.
        if (keyCode == 4)
        {
            // Drops the cached detail and the Session channel and programme, so the next screen
            // does not see this programme as current.
            showInfo.setDetails(null);
            Session.getInstance().setChannel(null);
            Session.getInstance().setProgram(null);
            System.gc();
        }
        // Always defers to the superclass so the key's default action still happens.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only calls through; the activity keeps its views when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every dialog id gets the same progress dialog, stored in progressDialog for later dismissal;
     * cancelling it finishes the activity.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        // Taps outside do not cancel, so only the back key can abort loading.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(onCancelListener);
        
        return progressDialog;
    }

    /**
     * Only id 5 gets a title and message; other ids keep whatever the dialog already had.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        switch (id)
        {
            case 5:

                dialog.setTitle(R.string.fetch_data_message);
                ((ProgressDialog) dialog).setMessage(getResources().getString(R.string.fetch_program_data_message));
                break;
        }
    }

    /**
     * Maps the programme's airing status to the state icon, button texts, visibility and
     * listeners; called from onResume and safe to call repeatedly since every case resets what it
     * uses.
     */
    public final void updateButtons()
    {
        // The state is stored in the field so the confirmation dialogs and their delayed actions
        // can read it.
        this.recordingState = showInfo.getAiringStatus();
        switch (this.recordingState)
        {
            // Nothing recording or scheduled: no icon, the second button gets the scheduler's
            // action listener and the record button gets the confirmation dialog.
            case -1:
            	
                this.stateIcon.setImageDrawable(null);
	            // A new listener is built on every resume; onDismiss forwards to whichever is
	            // current.
	            buttonStateListener = new RecordingScheduler.ViewActionListener(ShowInfoDetails.this);
	            secondButton.setOnTouchListener(buttonStateListener);
	            secondButton.setOnClickListener(buttonStateListener);
                // Record button opens the profile/quality confirmation; both touch and click
                // listeners are set so taps and key clicks lead to the same dialog.
                recordButton.setOnTouchListener(confirmTouchListener);
                recordButton.setOnClickListener(confirmClickListener);
	            // Visibility uses the flags from onCreate: recordable until the end, second button
	            // only while airing, e.g. a future show shows just the record button.
	            if(canRecord) recordButton.setVisibility(View.VISIBLE);
	            else recordButton.setVisibility(View.INVISIBLE);
	            if(isAiring) secondButton.setVisibility(View.VISIBLE);
	            else secondButton.setVisibility(View.INVISIBLE);
                break;

            // Recording now: left button keeps recording by closing the screen, right button stops
            // after confirmation.
            case 1:
                this.stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_nowrecording));
                recordButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.VISIBLE);
                recordButton.setText(R.string.continuerecording);
                // The finish and cancel-requests listeners both close the activity; the click one
                // also disables EpgManager.
                recordButton.setOnTouchListener(finishTouchListener);
                recordButton.setOnClickListener(cancelRequestsClickListener);
                secondButton.setText(R.string.stoprecording);
                // Second button opens the stop confirmation through the action listeners.
                secondButton.setOnTouchListener(actionTouchListener);
                secondButton.setOnClickListener(actionClickListener);
                break;

            // Scheduled: left button keeps the schedule and closes, right button asks to cancel
            // the schedule, which sends the delete request.
            case 2:
                this.stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheduledrecording));
                recordButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.VISIBLE);
                recordButton.setText(R.string.recordasscheduled);
                recordButton.setOnTouchListener(finishTouchListener);
                recordButton.setOnClickListener(cancelRequestsClickListener);
                secondButton.setText(R.string.cancelrecording);
                secondButton.setOnTouchListener(actionTouchListener);
                secondButton.setOnClickListener(actionClickListener);
                break;
                
            // Failed recording: shows the failed icon and then falls through into default, which
            // hides both buttons.
            case 3:
                this.stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_failed_recording));

            // Any other status hides both buttons and leaves the state icon as it was.
            default: 
                recordButton.setVisibility(View.INVISIBLE);
                secondButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

	/**
	 * Receives the EPG reply to requestEventDetail; only response id 2, whose payload is a
	 * ProgramDetail, is handled.
	 */
	@Override
	public final void onResponse(final int responseId, final EpgResponse response) 
	{
		// Other response ids are ignored and leave the progress dialog showing.
		switch(responseId)
		{
			case 2:
			    final ProgramDetail detail = (ProgramDetail) response.payload;
			    // Stores the detail in Session before touching views, so other screens can read it
			    // even if this one closes.
			    Session.getInstance().setDetail(detail);
	            // The reply may come off the main thread, so view updates run through
	            // runOnUiThread.
	            runOnUiThread(new Runnable()
	            {
	                public final void run()
	                {
				        summaryView.setText(detail.getEpisodeTitle());
				        descriptionView.setText(detail.getDescription());
				        ratingView.setText(detail.getRating());
				        // Genre comes from the programme, not the detail, and is set only when
				        // present.
				        if(showInfo.getGenre() != null) genreView.setText(getString(R.string.show_genre, showInfo.getGenre()));
	    
				        // Dismisses and clears the dialog once; a second reply finds it null and
				        // skips this.
				        if (progressDialog != null) {
			                progressDialog.dismiss();
			                progressDialog = null;
			            }
	                }
	            });
	            break;
		}
	}

	/**
	 * Any EPG failure logs, removes the progress dialog if still shown and tells the user; the
	 * screen stays open with whatever was filled in onCreate.
	 */
	@Override
	public final void onError(final int responseId, final EpgResponse response) 
	{
        Logger.error("EPG server query FAILED FAILED");
        // Dialog and toast work happen on the UI thread.
        runOnUiThread(new Runnable()
        {
            public final void run()
            {
                if (progressDialog != null) {
	                progressDialog.dismiss();
	                progressDialog = null;
	            }
	            Toast.makeText(getApplicationContext(), R.string.epg_error_response, Toast.LENGTH_LONG).show();
	        }
        });
	}
	
    /**
     * Dialog dismissals are passed to the scheduler action listener when one exists, which is only
     * after state -1 was set up.
     */
    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        // Null before updateButtons has run in state -1, so the check keeps early dismissals from
        // failing.
        if(buttonStateListener != null) buttonStateListener.onDismiss(dialog);
    }
}
