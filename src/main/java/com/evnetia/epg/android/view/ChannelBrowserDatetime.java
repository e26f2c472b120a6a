/*
 * Shows a guide of every channel at one half-hour slot, given as a datetime string in the starting
 * intent, and lets the user step back or forward 30 minutes at a time. onCreate reads the slot,
 * optional first and last bounds and two offsets, then asks EpgManager for listings at the shifted
 * time. onResponse sorts the first channel group, stores it in ListingsCache and rebuilds the list
 * on the UI thread. The prev and next buttons stage the new slot in previousDatetime or
 * nextDatetime, and only a successful response makes it the current datetime, so a failed page
 * request leaves the shown slot as it was.
 */
package com.evnetia.epg.android.view;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.guide.GuideLauncher;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.DateUtils;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgListener;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.EpgResponse;
import com.evnetia.epg.android.view.adapter.ChannelDateTimeAdapter;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.ListingsCache;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.Session;
import app.log.Logger;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class ChannelBrowserDatetime extends HBaseHttpActivity implements EpgListener {
    private ListView channelList;
    private Button prevButton;
    private Button nextButton;
    private TextView titleDatetime;
    /**
     * Slot being shown, in the text form DateUtils.parseCalendar reads; after onCreate it is
     * changed only inside onResponse.
     */
    private String datetime;
    /**
     * Staged slot from a button press; each press sets one of previousDatetime and nextDatetime
     * and nulls the other, and onResponse commits and clears it.
     */
    private String previousDatetime;
    private String nextDatetime;
    /**
     * Subtracted from the shown slot before each request, e.g. slot 20:00 with hourOffset 2 and
     * minOffset 30 asks for 17:30.
     */
    private int hourOffset;
    private int minOffset;
    /**
     * First visible row saved before each page request and restored by populateList, so the list
     * keeps its place when the slot changes.
     */
    private int scrollPosition = 0;
    
    /**
     * Paging bounds; null means no limit. They are compared with Calendar.equals against the
     * parsed slot, so only an exact match disables a button.
     */
    Calendar firstDate = null, lastDate = null;

    /**
     * True after onCreate, false after onPause or a button press; error and empty-result handlers
     * close the screen only while it is true, so a failing page request keeps the current list
     * open.
     */
    private boolean visible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_browser_datetime);
        logTag = "Channel Browser";
        channelList = (ListView) findViewById (R.id.channelList);
        prevButton = (Button)findViewById(R.id.prev_button);
        nextButton = (Button)findViewById(R.id.next_button);
        titleDatetime = (TextView) findViewById(R.id.title_datetime);
        
        channelList.setOnItemClickListener(itemClickListener);
        prevButton.setOnTouchListener(prevTouchListener);
        nextButton.setOnTouchListener(nextTouchListener);
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        
        Intent intent = getIntent();
        String firstDateTemp = intent.getStringExtra("firstdatetime");
        String lastDateTemp = intent.getStringExtra("lastdatetime");
        datetime = intent.getStringExtra("datetime");
        hourOffset = intent.getIntExtra("hourOffset", 0);
        minOffset = intent.getIntExtra("minOffset", 0);

        try {
            // If either bound fails to parse, the fields keep whatever was parsed before the
            // failure. Later bound checks treat an unset bound as no bound.
            firstDate = DateUtils.parseCalendar(firstDateTemp);
            lastDate = DateUtils.parseCalendar(lastDateTemp);
        } catch (ParseException e) {
            // the bounds stay unset
            Logger.logException(e);
        }
        
        try {
            /* Get the listings start */
            Calendar startDate = DateUtils.parseCalendar(datetime);
            // Offsets are applied only to the requested time; the title still shows the unshifted
            // datetime.
            startDate.add(Calendar.HOUR_OF_DAY, -hourOffset);
            startDate.add(Calendar.MINUTE, -minOffset);
            Logger.info("Sending datetime " + datetime + " hour offset is " + hourOffset + " min offset is " + minOffset);
            Logger.info("Sending calendar " + startDate.getTimeInMillis());
            
            // Cancelling this dialog runs cancelListener, which disables EpgManager and closes the
            // screen.
            showProgress(getString(R.string.progress_tv_guide), getString(R.string.fetch_channel_data_message), cancelListener);
            // Registers this activity as the listener; the answer comes back through onResponse or
            // onError, which post their UI work with runOnUiThread.
            EpgManager.getInstance().requestEpgAtTime(ChannelBrowserDatetime.this, havaIp, startDate, 1);
            /* Get the listings end */
        } catch (ParseException e) {
            // No request is made here, so the list stays empty and the prev/next buttons stay
            // hidden.
            Toast.makeText(getApplicationContext(), "Error parsing date", Toast.LENGTH_LONG).show();
            Logger.logException(e);
        }
        
        visible = true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause or a page request, redraw the current rows so they reflect the time that
        // has passed or the new data.
        if (!visible) {
            BaseAdapter adapter = (BaseAdapter)channelList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back clears the channel and program kept in Session before the default handling closes
        // the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Session.getInstance().setChannel((Channel)null);
            Session.getInstance().setProgram((Program)null);
            System.gc();
        }
        return super.onKeyDown(keyCode, event);
    };

    private OnTouchListener prevTouchListener = new OnTouchListener() {
        
        public boolean onTouch(View v, MotionEvent event) {
            // Only the finger lifting starts a page request; DOWN and MOVE only change the pressed
            // look below.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                visible = false;
                prevButton.setPressed(false);
                // Saved before the adapter is replaced so populateList can scroll back to it.
                scrollPosition = channelList.getFirstVisiblePosition();
                try {
                    Calendar calendar = DateUtils.parseCalendar(datetime);
                    // E.g. datetime 20:00 gives previousDatetime 19:30.
                    calendar.add(Calendar.MINUTE, -30);
                    previousDatetime = DateUtils.formatDateComma(calendar);
                    nextDatetime = null;
                    Logger.info("Sending datetime " + previousDatetime + " hour offset is " + hourOffset + " min offset is " + minOffset);
                    // The staged value is formatted before the offsets are applied, so it stays in
                    // display time while only the request is shifted.
                    calendar.add(Calendar.HOUR_OF_DAY, -hourOffset);
                    calendar.add(Calendar.MINUTE, -minOffset);
                    Logger.info("Sending calendar " + calendar.getTimeInMillis());
                    
                    showProgress(getString(R.string.progress_tv_guide), getString(R.string.fetch_channel_data_message), cancelListener);
                    // The staged previousDatetime becomes datetime only when onResponse handles
                    // the answer.
                    EpgManager.getInstance().requestEpgForTime(calendar);
                }  catch (ParseException e) {
                    Toast.makeText(getApplicationContext(), "Error parsing date", Toast.LENGTH_LONG).show();
                }
                
            }
            // Pressed only while the event is DOWN, so MOVE and UP both clear it; returning true
            // consumes the event so no click is fired.
            v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN ? true : false);
            return true;
        }
    };
    
    private OnTouchListener nextTouchListener = new OnTouchListener() {
        
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                visible = false;
                nextButton.setPressed(false);
                scrollPosition = channelList.getFirstVisiblePosition();
                try {
                    Calendar calendar = DateUtils.parseCalendar(datetime);
                    // E.g. datetime 20:00 gives nextDatetime 20:30; the steps below mirror the
                    // prev listener.
                    calendar.add(Calendar.MINUTE, 30);
                    nextDatetime = DateUtils.formatDateComma(calendar);
                    previousDatetime = null;
                    Logger.info("Sending datetime " + nextDatetime + " hour offset is " + hourOffset + " min offset is " + minOffset);
                    calendar.add(Calendar.HOUR_OF_DAY, -hourOffset);
                    calendar.add(Calendar.MINUTE, -minOffset);
                    Logger.info("Sending calendar " + calendar.getTimeInMillis());
                    
                    showProgress(getString(R.string.progress_tv_guide), getString(R.string.fetch_channel_data_message), cancelListener);
                    EpgManager.getInstance().requestEpgForTime(calendar);
                }  catch (ParseException e) {
                    Toast.makeText(getApplicationContext(), "Error parsing date", Toast.LENGTH_LONG).show();
                }
            }
            v.setPressed(event.getAction() == MotionEvent.ACTION_DOWN ? true : false);
            return true;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private OnCancelListener cancelListener = new OnCancelListener() {
        public void onCancel(DialogInterface arg0) {
            Logger.error("Cancel any pending requests");
            // Disabling the manager before finishing keeps a late answer from reaching a closed
            // activity through this listener.
            EpgManager.getInstance().disable();
            finish();
        }
    };

    final class ChannelComparator implements java.util.Comparator<Channel> {
        public int compare(Channel channel1, Channel channel2) {
            // Orders channels ascending by their first channel number, e.g. 5 against 12 gives -7,
            // so channel 5 is listed first.
            return channel1.getChannelNumbers()[0] - channel2.getChannelNumbers()[0];
        }
    }

    private Comparator<Channel> channelComparator = new ChannelComparator();

    public void onError(int queryID, EpgResponse response) {
        Logger.error("EPG server query FAILED FAILED");
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                Toast.makeText(getApplicationContext(), R.string.epg_error_response, Toast.LENGTH_LONG).show();
                // On the first load visible is true and the screen closes; after a page request it
                // is false and the old list stays.
                if (visible == true) {
                    finish();
                }
            }
        });
        return;
    }

    @SuppressWarnings("unchecked")
    public void onResponse(final int queryID, EpgResponse response) {
        switch (queryID) {
        // Only query ID 4 is handled; any other ID is ignored and the progress dialog stays up.
        case 4:
            final Vector<Vector<Channel>> channelGroups = (Vector<Vector<Channel>>) response.payload;
            // No channels: close this screen when visible and open the configuration screen with
            // the extras this activity was started with.
            if (channelGroups == null || channelGroups.size() == 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgress();
                        if (visible == true) {
                            finish();
                        }
                        
                        // Values are read from the intent again, not from the fields, so the
                        // original slot is passed on even after paging.
                        HavaEntry entry = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
                        Intent intent = getIntent();
                        String firstDate = intent.getStringExtra("firstdatetime");
                        String lastDate = intent.getStringExtra("lastdatetime");
                        String datetime = intent.getStringExtra("datetime");
                        int hourOffset = intent.getIntExtra("hourOffset", 0);
                        int minOffset = intent.getIntExtra("minOffset", 0);
                        GuideLauncher.openConfiguration(ChannelBrowserDatetime.this, entry.getName(), havaIp, videoInput, 3, datetime, firstDate, lastDate, hourOffset, minOffset);
                    }
                });
                return;
            }
            // Only the first group is shown; it is sorted in place before being shared with
            // ListingsCache.
            final Vector<Channel> channels = channelGroups.elementAt(0);
            Collections.sort(channels, channelComparator);
            ListingsCache.getInstance().setChannels(channels);
            runOnUiThread(new Runnable() {
                public void run() {
                    Calendar selectedDate = null;
                    // Commit whichever slot was staged by the last button press; on the first load
                    // both are null and datetime stays as given.
                    if (nextDatetime != null) {
                        datetime = nextDatetime;
                        nextDatetime = null;
                    } else if (previousDatetime != null) {
                        datetime = previousDatetime;
                        previousDatetime = null;
                    }
                    try {
                        selectedDate = DateUtils.parseCalendar(datetime);
                        titleDatetime.setText(DateUtils.formatDayTime(selectedDate));                        
                        // Disable prev at the first bound and next at the last bound; an unset
                        // bound leaves the button enabled.
                        prevButton.setEnabled(firstDate == null || !(firstDate.equals(selectedDate)));
                        nextButton.setEnabled(lastDate == null || !(lastDate.equals(selectedDate)));
                    } catch (ParseException e) {
                        // On parse failure the raw string is shown, the buttons keep their enabled
                        // state and populateList gets a null start time.
                        titleDatetime.setText(datetime);
                        Toast.makeText(getApplicationContext(), "Error parsing date", Toast.LENGTH_LONG).show();
                    }
                    // Shown only after the first answer, so no page can be requested before a slot
                    // is on screen.
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);

                    populateList(channels, selectedDate);
                    hideProgress();
                    channelList.requestFocus();
                }
            });
            break;
        }
    }

    /**
     * Builds a new adapter for every response rather than updating the old one, then restores the
     * saved scroll row.
     */
    protected ChannelDateTimeAdapter populateList(List<Channel> channels, Calendar startTime) {
        ChannelDateTimeAdapter adapter = new ChannelDateTimeAdapter(this, channels, startTime);
        channelList.setAdapter(adapter);
        // set the visible scroll position
        channelList.setSelection(scrollPosition);
        return adapter;
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against clicks before the first response sets an adapter.
            if (channelList.getAdapter() instanceof ChannelDateTimeAdapter) {
                ChannelDateTimeAdapter adapter = (ChannelDateTimeAdapter) channelList.getAdapter();
                // Despite its name, getProgramAt returns the Channel for that row; null rows are
                // ignored.
                Channel selectedChannel = adapter.getProgramAt(position);
                if (selectedChannel != null) {
                    Intent i = new Intent(Intent.ACTION_MAIN, null);
                    i.setClass(ChannelBrowserDatetime.this, ShowInfoDetails.class);
                    
                    // Only the device name, address and video input go in the intent; the channel
                    // and its first sibling, cast to Program, are passed through Session.
                    i.putExtra("hava_name",havaName);
                    i.putExtra("hava_ip", havaIp);
                    i.putExtra("video_input", videoInput);
                    
                    Session.getInstance().setChannel(selectedChannel);
                    Session.getInstance().setProgram((Program) selectedChannel.getSiblings().get(0));
                    startActivity(i);
                }
            }
        }
    };
}
