/*
 * Lets the user choose where a recording plays: on the phone or on a UPnP renderer found by
 * ServerConnector. It registers as a MediaListener in onCreate and asks for a refresh. Command 14
 * delivers the renderer array, and the activity either auto-launches, fills a list, falls back to
 * local playback or finishes. launchPlayer copies the playback extras from its own intent and
 * starts MediaPlayerActivity (request 10) or MediaRendererUI (request 11). onActivityResult
 * decides whether to stay open for another choice. The listener is removed in onDestroy.
 */
package com.calvabex.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.log.Logger;

import com.calvabex.common.HBaseActivity;
import com.calvabex.upnpserver.MediaDevice;
import com.calvabex.upnpserver.MediaListener;
import com.calvabex.upnpserver.ServerConnector;
import com.evnetia.androidplayer.R;

import java.util.List;
import java.util.Vector;

public class PlayOnQuery
extends HBaseActivity implements MediaListener
{
    /**
     * When true, the list gets an extra first row for the phone, and every renderer index shifts
     * by one.
     */
    private boolean playLocally = true;
    private ServerConnector upnpManager = null;
    /**
     * Stays null until command 14 arrives, and is set back to null when that command's renderers
     * are ignored.
     */
    private MediaDevice[] renderers = null;
    /**
     * Stops command 14 from auto-launching again while a player is already running. It is cleared
     * only when a renderer player (request 11) returns.
     */
    private boolean launched = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result, kept unless a later path sets another.
        this.setResult(100);
        this.setContentView(R.layout.play_on_query);
        this.playLocally = this.getIntent().getBooleanExtra("play_locally", true);
        // If connect returns null, no listener is added and no renderer list ever arrives.
        this.upnpManager = ServerConnector.connect(this.getApplicationContext(), false);
        if (this.upnpManager != null) {
            this.upnpManager.addListener((MediaListener)this);
            this.upnpManager.requestRefresh();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.upnpManager != null) {
            this.upnpManager.removeListener(this);
        }
        this.upnpManager = null;
    }

    protected void onPause() {
        super.onPause();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key; a garbage collection is requested before normal back
        // handling.
        if (keyCode == 4) {
            System.gc();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Position 0 together with playLocally picks the local player, and rendererDevice is then not
     * read. Any other case reads rendererDevice.UDN, so it needs a non-null device.
     */
    public final void launchPlayer(int position, MediaDevice rendererDevice) {
        boolean fileEncrypted = false;
        boolean vulkanoEncrypted = false;
        this.launched = true;
        long fileSize = 0;
        Bundle extras = this.getIntent().getExtras();
        String fileToPlay = extras.getString("filepath");
        String recordingTitle = this.getIntent().getStringExtra("title");
        String recordingTime = this.getIntent().getStringExtra("time_of_show");
        String duration = this.getIntent().getStringExtra("duration");
        int containerId = this.getIntent().getIntExtra("container_id", 0);
        // An exception while reading the encryption extras is logged, and the values read so far
        // are kept. file_size stays 0 unless the header is encrypted.
        try {
            fileEncrypted = extras.getBoolean("encrypted_header");
            if (fileEncrypted) {
                fileSize = extras.getLong("file_size");
            }
            vulkanoEncrypted = extras.getBoolean("vulkano_encrypted_header");
        }
        catch (Exception ex) {
            Logger.logException(ex);
        }
        boolean launchDLNAPlayer = true;
        Intent intent = new Intent();
        intent.putExtra("filepath", fileToPlay);
        intent.putExtra("encrypted_header", fileEncrypted);
        intent.putExtra("vulkano_encrypted_header", vulkanoEncrypted);
        intent.putExtra("file_size", fileSize);
        intent.putExtra("title", recordingTitle);
        intent.putExtra("time_of_show", recordingTime);
        intent.putExtra("duration", duration);
        intent.putExtra("container_id", containerId);
        if (this.playLocally && position == 0) {
            launchDLNAPlayer = false;
            intent.setClass(this, MediaPlayerActivity.class);
        } else {
            launchDLNAPlayer = true;
            intent.putExtra("device_udn", rendererDevice.UDN);
            int childItemInd = this.getIntent().getIntExtra("child_position", 0);
            intent.putExtra("child_position", childItemInd);
            intent.setClass(this, MediaRendererUI.class);
        }
        // Request 11 marks a renderer launch and 10 a local launch; onActivityResult tells the two
        // apart by these codes.
        this.startActivityForResult(intent, launchDLNAPlayer ? 11 : 10);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error("requestCode = " + requestCode + " resultCode = " + resultCode);
        switch (requestCode) {
            case 10: {
                // After local playback the activity stays open when renderers are listed, so the
                // user can choose again. Otherwise it reports 10 and closes.
                if (this.renderers != null && this.renderers.length > 0) {
                    this.setResult(resultCode);
                    break;
                }
                this.setResult(10);
                this.finish();
                break;
            }
            case 11: {
                this.launched = false;
                this.setResult(resultCode);
                int containerId = this.getIntent().getIntExtra("container_id", 0);
                // Stays open only when the player returned 10 and either there is no container or
                // more than one renderer is listed. For example, container 5 with one renderer and
                // result 10 finishes.
                if (resultCode == 10 && (containerId == 0 || this.renderers != null && this.renderers.length > 1)) break;
                this.finish();
            }
        }
    }

    @Override
    public final void onNotified(int _notification, Object message) {
    }

    @Override
    public final void onCommand(int _command, Object message) {
        int containerId = this.getIntent().getIntExtra("container_id", 0);
        switch (_command) {
            case 14: {
                // Renderers are dropped when isSupportedCount(containerId) is true and containerId
                // is 0; the code then goes to the no-renderer path.
                this.renderers = MediaRendererUI.isSupportedCount(containerId) && containerId == 0 ? null : (MediaDevice[])message;
                if (this.renderers != null && this.renderers.length > 0) {
                    // With a container and exactly one renderer the list is skipped. Position 1 is
                    // passed so the local branch of launchPlayer is never taken, even when
                    // playLocally is true.
                    if (!this.launched && this.renderers.length == 1 && containerId != 0) {
                        this.launchPlayer(1, this.renderers[0]);
                        break;
                    }
                    ListView renderersList = (ListView)this.findViewById(R.id.media_renderer_list);
                    // The adapter holds no list of its own; it reads renderers and playLocally
                    // from this activity whenever it draws a row.
                    RendererAdapter adapter = new RendererAdapter(this.getApplicationContext());
                    renderersList.setAdapter(adapter);
                    renderersList.setOnItemClickListener(adapter);
                    break;
                }
                Logger.error("Not able to locate any renderer");
                // No renderers and no container: falls back to local playback once, when allowed.
                if (!this.launched && containerId == 0 && this.playLocally) {
                    this.launchPlayer(0, null);
                    break;
                }
                // No renderer and no local fallback possible: reports 11 and closes.
                this.setResult(11);
                this.finish();
                break;
            }
        }
    }

    /**
     * Row count and row contents come from the outer fields rather than from the ArrayAdapter's
     * backing list, which is passed as null.
     */
    private final class RendererAdapter
    extends ArrayAdapter<Vector> implements AdapterView.OnItemClickListener
    {
        int layoutId = 0;
        int nameViewId = 0;

        public RendererAdapter(Context context) {
            super(context, R.layout.renderer_list, R.id.renderer_name, (List)null);
            this.layoutId = R.layout.renderer_list;
            this.nameViewId = R.id.renderer_name;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a new row only when no recycled view is given.
                LayoutInflater inflater = (LayoutInflater)PlayOnQuery.this.getSystemService("layout_inflater");
                convertView = inflater.inflate(this.layoutId, null);
            }
            TextView titleView = (TextView)convertView.findViewById(this.nameViewId);
            String renderDeviceName = null;
            if (PlayOnQuery.this.playLocally && position == 0) {
                renderDeviceName = PlayOnQuery.this.getString(R.string.play_video_on_phone);
            } else {
                // The first row is the phone itself when local playback is offered
                MediaDevice rendererDevice = PlayOnQuery.this.renderers[position - (PlayOnQuery.this.playLocally ? 1 : 0)];
                renderDeviceName = rendererDevice.friendlyName;
                // The tag is how onItemClick recovers the device for the row that was clicked.
                convertView.setTag(rendererDevice);
            }
            titleView.setText(renderDeviceName);
            return convertView;
        }

        public final int getCount() {
            int remoteRenderers = PlayOnQuery.this.renderers != null ? PlayOnQuery.this.renderers.length : 0;
            // For example, three renderers with playLocally true give four rows: the phone, then
            // the renderers at rows 1 to 3.
            return (PlayOnQuery.this.playLocally ? 1 : 0) + remoteRenderers;
        }

        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The raw row position is passed, so row 0 means local playback exactly when
            // playLocally is true.
            int selectedDevice = position;
            MediaDevice rendererDevice = (MediaDevice)view.getTag();
            PlayOnQuery.this.launchPlayer(selectedDevice, rendererDevice);
        }
    }
}
