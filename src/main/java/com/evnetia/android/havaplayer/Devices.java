/*
 * Lists the device entries kept by the HavaManager singleton and lets the user add, rename, remove
 * or open them, or jump to live TV, recorded TV or the guide through the Idle activity. onCreate
 * builds the list and its "add" footer and reads the launch extras, and onResume loads the entries
 * into a fresh adapter. Long-pressing a row records its position in selectedId, and the edit
 * dialog, onPrepareDialog and the context actions then read that field. The add and edit dialogs
 * are managed dialogs (ids 4 and 5) that check their input and reopen themselves after an error
 * alert. When launched with the "showAddDialogIfNoHavaExists" extra, the first successful save
 * forwards to the screen named by "openActivity".
 */
package com.evnetia.android.havaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.netaddr.TextTruncator;

import com.calvabex.common.HBaseActivity;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.InputValidator;
import com.evnetia.config.BrandConfig;
import com.evnetia.androidplayer.R;

import java.util.List;

public class Devices extends HBaseActivity
{

    /**
     * Shows one row per entry plus a footer text row. Row ids come from ArrayAdapter, so each id
     * equals the row's position in the HavaManager list.
     */
    private ListView deviceList;
    /**
     * Set only when the edit dialog (id 5) is created, and cleared by dismissListener. While it is
     * non-null, onResume does not reload the list.
     */
    private AlertDialog editDialog;
    /**
     * What the user last typed into the add dialog. onPrepareDialog puts it back when the dialog
     * reopens after a validation alert. Cancel and a successful add clear it to null.
     */
    private String pendingPassword;
    private String pendingName;
    /**
     * Read from the launch intent. When it is true and there are no entries, onResume opens the
     * add dialog. The first successful save clears it and launches pendingActivity.
     */
    private boolean addDialogIfEmpty;
    /**
     * Screen name handed to launchActivity after that first save. Only "LiveTV", "RecordedTV" and
     * "Guide" start anything, and null or other values do nothing.
     */
    private String pendingActivity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.devicelist);

        ((TextView) findViewById(R.id.deviceListTitle))
        	.setText(getString(R.string.devices_title, BrandConfig.getProductName(this.getApplicationContext())));
        
        logTag = "Devices";

        deviceList = (ListView) findViewById(R.id.deviceListView);
        // The footer row works as an "add device" button. It is styled here in code rather than
        // taken from a layout.
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.addDeviceText, BrandConfig.getProductName(this.getApplicationContext())));
        tv.setTypeface(Typeface.SANS_SERIF);
        tv.setTextSize(20);
        tv.setPadding(20, 10, 10, 10);
        tv.setTextColor(Color.WHITE);

        tv.setOnTouchListener(new View.OnTouchListener()
        {
            // Opens the add dialog for every touch event the footer gets, not just a completed
            // tap. Returning true consumes the event.
            public boolean onTouch(View view, MotionEvent event)
            {
                // open the add Hava dialog
                showDialog(4);
                return true;
            }
        });

        // The footer is added here, before showDevices first sets an adapter in onResume. Older
        // ListView versions accept footers only before setAdapter.
        deviceList.addFooterView(tv);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
				@Override
				public void onItemClick(AdapterView<?> parent,
										View v, 
										int position, 
										long identity)
				{
					// ListView reports footer rows with id -1, so tapping the footer opens nothing
					// here. Its own touch listener handles it instead.
					if (identity >= 0)
					{
				        Intent i = new Intent(Devices.this, DeviceActivity.class);

				        // The id passed on is the adapter position, so DeviceActivity gets the
				        // entry's index in the HavaManager list as a long.
				        i.putExtra("hava_id", identity);
				        startActivity(i);
					}
				}
	        });

        // Long-pressing a row calls onCreateContextMenu below.
        registerForContextMenu(deviceList);

        Intent intent = getIntent();

        addDialogIfEmpty = intent.getBooleanExtra("showAddDialogIfNoHavaExists", false);
        pendingActivity = intent.getStringExtra("openActivity");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // While the edit dialog exists the adapter is left as it is. The list is rebuilt on the
        // next resume after dismissListener clears editDialog.
        if (editDialog == null)
        {
        	List<HavaEntry> devices = HavaManager.getInstance(this.getApplicationContext()).getEntries();

        	showDevices(devices);

            // Example: launched with the extra set to true and nothing stored, getEntries() is
            // empty, so the add dialog opens on its own. With one or more entries the list is just
            // shown.
            if (devices.size() == 0 && addDialogIfEmpty)
        		showDialog(4);
        }
    }

    @Override
    public void onDestroy()
    {
        // Detaches the list background drawable from its view so the drawable keeps no reference
        // to the destroyed activity's views.
        deviceList.getBackground().setCallback(null);
        unregisterForContextMenu(deviceList);

        // restoring the select Hava
        HavaEntry entry = HavaManager.getInstance(this.getApplicationContext()).getSelectedEntry();
        // Opening a context menu sets these BrandConfig flags from the long-pressed entry. Here
        // they are set back from the selected entry. With no selected entry both flags are set to
        // true.
        BrandConfig.setServiceEnabled(entry != null ? entry.isAslLocal() : true);
        BrandConfig.setMobileEnabled(entry != null ? entry.isAutoSideload() : true);

        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back asks for garbage collection, and the key is still passed to the superclass, so
        // normal back handling follows.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            System.gc();

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Position of the row last long-pressed, or -1 until a context menu has opened on an entry
     * row. The edit dialog, onPrepareDialog and context items 3 to 5 read it, so it has to be set
     * before any of them runs.
     */
    private long selectedId = -1;

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        StringBuilder title = new StringBuilder(getString(R.string.deviceContextMenuTitle, BrandConfig.getMobileProductName(this.getApplicationContext())));

        // Determine selected item.
        AdapterView.AdapterContextMenuInfo info
                = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // The footer has id -1. Long-pressing it records nothing and adds no items, so the menu
        // stays empty.
        if (info.id >= 0)
        {
            selectedId = info.id;
            // The position doubles as the index for getEntryAt, because ArrayAdapter ids are
            // positions.
            HavaEntry entry = HavaManager.getInstance(this.getApplicationContext()).getEntryAt(selectedId);

            // Build current item description.
            if (entry.getName() != null)
                title.append(getResources().getString(R.string.colon)).append(" ").append(entry.getName());

    		// changing the selected Hava settings
            BrandConfig.setServiceEnabled(entry != null ? entry.isAslLocal() : true);
    		BrandConfig.setMobileEnabled(entry != null ? entry.isAutoSideload() : true);

	        // Determine context, and build appropriate context menu.
	        if (v instanceof ListView)
	        {
	            menu.setHeaderTitle(title);
	            menu.setHeaderIcon(R.drawable.icon);
	            // item ids: 1 edit, 2 remove, 3 live TV, 4 guide, 5 recorded TV
	            menu.add(0, 1, Menu.FIRST + 0, getResources().getString(R.string.hava_actions_edit));
	            menu.add(0, 2, Menu.FIRST + 1, getResources().getString(R.string.hava_actions_delete));
	            menu.add(0, 3, Menu.FIRST + 2, getResources().getString(R.string.home_live_tv_text));
	            // The guide item depends on the mobile flag just set from this entry's
	            // isAutoSideload. An auto-sideload entry therefore gets no guide item.
	            if (!BrandConfig.getMobileEnabled())
	               	menu.add(0, 4, Menu.FIRST + 3, getResources().getString(R.string.home_guide_text));
	            // Recorded TV is left out only when the entry is both ASL-local and remote. Any
	            // other mix of the two flags keeps it.
	            if (entry != null && !(entry.isAslLocal() && entry.isRemote()))
	            	menu.add(0, 5, Menu.FIRST + 4, getResources().getString(R.string.home_dvr_text));
	        }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
           // The first item of devices_menu gets a title built with the product name, which
           // matches the footer text.
           super.onCreateOptionsMenu(menu);
           MenuInflater inflater = getMenuInflater();
           inflater.inflate(R.menu.devices_menu, menu);
           menu.getItem(0).setTitle(getString(R.string.addDeviceText, BrandConfig.getProductName(this.getApplicationContext())));
           return true;
    }

    /**
     * Item ids 1 and 2 act on the row directly. Ids 3 to 5 first make the long-pressed entry the
     * selected one and then launch a screen.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        // Edit device
		if (item.getItemId() == 1)
		{
			// The edit dialog finds its entry through selectedId, which was set while this menu
			// was built.
			showDialog(5);
			return true;
		}

        // Delete device
		if (item.getItemId() == 2)
		{
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// The id is read from the menu info now and made final, so the confirm callback
			// removes this row even if selectedId changes later.
			final long id = menuInfo.id;

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);

	        HavaEntry entry = HavaManager.getInstance(this.getApplicationContext()).getEntryAt(id);

	        builder.setMessage(getResources().getString(R.string.remove_from_list_question, TextTruncator.ellipsize(entry.getName())))
	               .setCancelable(false)               
	               .setPositiveButton
	            		   (getResources().getString(R.string.delete_confirmation_yes),
	                        new DialogInterface.OnClickListener() 
	                        { 
	                            public void onClick(DialogInterface dialog, int id1) 
	                            {
	                                // After removing the entry, the list is reloaded and given a
	                                // new adapter, so the positions used as ids start again from
	                                // zero.
	                                HavaManager.getInstance(Devices.this.getApplicationContext()).removeEntry(id);
	                                List<HavaEntry> devices = HavaManager.getInstance(Devices.this.getApplicationContext()).getEntries();
	                                showDevices(devices);
	                            } 
	                        })             
	                .setNegativeButton
	                	(getResources().getString(R.string.delete_confirmation_no),
                        new DialogInterface.OnClickListener() 
                        {         
                            public void onClick(DialogInterface dialog, int id) 
                            {
                                 dialog.cancel();             
                            }         
			        });         
	        AlertDialog alert = builder.create();
	        // Ties the confirmation dialog to this activity. Cancel simply closes it and changes
	        // nothing.
	        alert.setOwnerActivity(Devices.this);
	        alert.show();
	        return true;
		}

		// This selection also runs for unknown item ids, which then fall through and return false.
		HavaEntry selectedEntry = HavaManager.getInstance(this.getApplicationContext()).getEntryAt(selectedId);
		HavaManager.getInstance(this.getApplicationContext()).selectEntry(selectedEntry);

		switch (item.getItemId())
        {
            case 3:
            {
                launchActivity("LiveTV");
                
                return true;
            }
            case 5:
            {
                launchActivity("RecordedTV");

                return true;
            }

            case 4:
            {                
                launchActivity("Guide");
                
                return true;
            }
        }

        return false;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is handled. Any other item returns false and is left to the rest of
        // the menu chain.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.add_hava_menu:

                showDialog(4);
                handled = true;
                break;
            default:
        }

        return handled;
    }

    /**
     * A new adapter is built on each call rather than updating the old one. The list shown is the
     * one getEntries() just returned.
     */
    private void showDevices(List<HavaEntry> devices)
    {
        DeviceAdapter adapter = new DeviceAdapter(getApplicationContext(), devices);
        deviceList.setAdapter(adapter);
    }

    /**
     * Shows each entry's name and a marker image that is visible only for the entry whose
     * isSelected() is true.
     */
    final class DeviceAdapter extends ArrayAdapter<HavaEntry>
    {
        List<HavaEntry> devices;

        public DeviceAdapter(Context context, List<HavaEntry> devices) {
            super(context, R.layout.device, devices);

            this.devices = devices;
        }

        @Override
        public final View getView(int p, View convertView, ViewGroup parent) {
            // Reuses a recycled row when ListView offers one, and otherwise inflates the device
            // layout. The marker's visibility is set on every call, so a recycled row never keeps
            // a stale marker.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.device, null);
            }
            // p is the position inside this adapter. The footer is outside the adapter, so p stays
            // within the devices list.
            HavaEntry o = devices.get(p);
            if (o != null) {
                ((TextView) v.findViewById(R.id.name)).setText(o.getName());
                ImageView v1 = (ImageView) v.findViewById(R.id.default_hava);
                if (o.isSelected())
                {
                    v1.setVisibility(View.VISIBLE);
                }
                else
                {
                    v1.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }


    /**
     * Builds the managed dialogs: 4 adds an entry and 5 edits the one at selectedId. The activity
     * creates each id once and reuses it, and onPrepareDialog refills the fields before every
     * showing. Any other id returns null.
     */
    protected Dialog onCreateDialog(int id)
    {
    	Dialog ret = null;
        switch (id)
        {
            case 4: // add Hava dialog
            {
            	// The add and edit dialogs share one layout. Only the titles, the buttons and how
            	// the fields are filled differ.
            	final View view = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.add_device_dialog, null);
                ((TextView)view.findViewById(R.id.havaname_view)).setText(
                		getString(R.string.addhava_dialog_havaname, BrandConfig.getProductName(this.getApplicationContext())));
                AlertDialog addDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.addhava_dialog_text_entry, BrandConfig.getProductName(this.getApplicationContext())))
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling drops the typed text, so the next time it opens the add
                            // dialog starts with empty fields.
                            pendingPassword = pendingName = null;
                        }})
                    .setPositiveButton(R.string.addhava_dialog_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int is)
                        {
                            EditText editView = (EditText)view.findViewById(R.id.havaname_edit);
                            EditText passView = (EditText)view.findViewById(R.id.password_edit);
                            
                            // Conceal keyboard
                            hideKeyboard((EditText)view.findViewById(R.id.havaname_edit));
	                            
                            // Despite its name, this holds the entry name the user typed, not a
                            // numeric id.
                            String id = editView.getText().toString();
                            String password = passView.getText().toString();

                            // Stored before validation, so that when an error alert closes and the
                            // dialog reopens, onPrepareDialog shows what the user had typed.
                            pendingName = id;
                            pendingPassword = password;

                            // 0: valid, 1: name length invalid, 2: password length invalid
                            switch (InputValidator.validateLengths(id, password))
                            {
                                case 1:
                                {
                                	// The positive button has already closed the add dialog. When
                                	// the alert is dismissed, dismissDialog(4) followed by
                                	// showDialog(4) brings the add dialog back, refilled through
                                	// onPrepareDialog.
                                	AlertDialog alert = null;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Devices.this);
                                    builder.setMessage(getResources().getString(R.string.msg_hava_length, BrandConfig.getProductName(Devices.this.getApplicationContext())));
                                    builder.setPositiveButton(getResources().getString(R.string.ok), null);
                                    alert = builder.create();
                                    alert.setOnDismissListener(
                                	        new DialogInterface.OnDismissListener()
                                	        {
                                	            @Override
                            	                public void onDismiss(DialogInterface arg0) 
                            	                {
                                                    dismissDialog(4);
                            	                    showDialog(4);
                            	                }
                                	        }
                                	); 
                        	        alert.show();
                                    return;
                                }
                                case 2:
                                {
                                	// Same reopen cycle for a password whose length
                                	// validateLengths rejects with code 2.
                                	AlertDialog alert = null;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Devices.this);
                                    builder.setMessage(getResources().getString(R.string.msg_password_length));
                                    builder.setPositiveButton(getResources().getString(R.string.ok), null);
                                    alert = builder.create();
                                    alert.setOnDismissListener(
                                	        new DialogInterface.OnDismissListener()
                                	        {
                                	            @Override
                            	                public void onDismiss(DialogInterface arg0) 
                            	                {
                                                    dismissDialog(4);
                            	                    showDialog(4);
                            	                }
                                	        }
                                	); 
                        	        alert.show();
                                    return;
                                }
                                case 0:
                                {
                        	        // The add path passes -1 as the second argument, while the
                        	        // edit path passes selectedId. A name that is already used
                        	        // shows an alert and reopens the dialog without saving.
                        	        if (HavaManager.getInstance(Devices.this.getApplicationContext()).isNameUsed(id, -1))
                        	        {
                        	        	AlertDialog alert = null;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Devices.this);
                                        builder.setMessage(getResources().getString(R.string.msg_hava_name_used, BrandConfig.getProductName(Devices.this.getApplicationContext())));
                                        builder.setPositiveButton(getResources().getString(R.string.ok), null);
                                        alert = builder.create();
                                        alert.setOnDismissListener(
                                    	        new DialogInterface.OnDismissListener()
                                    	        {
                                    	            @Override
                    	                            public void onDismiss(DialogInterface arg0) 
                                    	            {
                                                        dismissDialog(4);
                                    	                showDialog(4);
                                    	            }
                                    	        }
                                    	); 
                            	        alert.show();
                                        return;
                        	        }
                        	        else
                        	        {
                        	            // On success the new entry is stored and the pending text
                        	            // cleared, so the next add starts empty.
                        	            HavaManager.getInstance(Devices.this.getApplicationContext()).addEntry(id, password);
		                                pendingPassword = pendingName = null;
                        	        }
                            	
                                    List<HavaEntry> devices = HavaManager.getInstance(Devices.this.getApplicationContext()).getEntries();
                                    showDevices(devices);

	                                // Example: launched with the flag true and "openActivity" set
	                                // to "Guide", the first saved entry clears the flag and opens
	                                // the guide. A later add only refreshes the list.
	                                if (addDialogIfEmpty)
	                                {
	                                	addDialogIfEmpty = false;
	                                	launchActivity(pendingActivity);
	                                }
	                                
                                    break;
                                }
                            }
                        }})
                    .setNegativeButton(R.string.addhava_dialog_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int is)
                        {
                            pendingPassword = pendingName = null;
                                    
                            // Conceal keyboard
                            hideKeyboard((EditText)view.findViewById(R.id.havaname_edit));
                            dialog.cancel();
                        }})
                    .create();

                // Touching outside does not close the dialog. Only the buttons or back do, and
                // back runs the cancel listener.
                addDialog.setCanceledOnTouchOutside(false);
                ret = addDialog;
                break;
            }
            
            case 5: // edit Hava dialog
            {
            	final View view = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.add_device_dialog, null);
                ((TextView)view.findViewById(R.id.havaname_view)).setText(
                		getString(R.string.addhava_dialog_havaname, BrandConfig.getProductName(this.getApplicationContext())));

                // Kept in a field so onResume can tell that an edit is in progress.
                editDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.edithava_dialog_text_entry, BrandConfig.getProductName(this.getApplicationContext())))
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        // Cancelling the edit dialog needs no cleanup here. editDialog is cleared
                        // by the dismiss listener set below.
                        public void onCancel(DialogInterface dialog)
                        {
                        }})
                    .setPositiveButton(R.string.edithava_dialog_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int is)
                        {
                            EditText editView = (EditText)view.findViewById(R.id.havaname_edit);
                            EditText passView = (EditText)view.findViewById(R.id.password_edit);
                            
                            // Conceal keyboard  
                            hideKeyboard((EditText)view.findViewById(R.id.havaname_edit));
	                        
                            // Unlike the add path, typed text is not saved. After an error alert,
                            // showDialog(5) calls onPrepareDialog, which refills the fields from
                            // the stored entry.
                            String id = editView.getText().toString();
                            String password = passView.getText().toString();
 
                            switch (InputValidator.validateLengths(id, password))
                            {
                                case 1:
                                {
                                	AlertDialog alert = null;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Devices.this);
                                    builder.setMessage(getResources().getString(R.string.msg_hava_length, BrandConfig.getProductName(Devices.this.getApplicationContext())));
                                    builder.setPositiveButton(getResources().getString(R.string.ok), null);
                                    alert = builder.create();
                                    alert.setOnDismissListener(
                                	        new DialogInterface.OnDismissListener()
                                	        {
                                	            @Override
                            	                public void onDismiss(DialogInterface arg0) 
                            	                {
                                                    // Reopens the edit dialog after the name-length
                                                    // alert. It still targets the entry at selectedId.
                                                    dismissDialog(5);
                            	                    showDialog(5);
                            	                }
                                	        }
                                	); 
                        	        alert.show();
                                    return;
                                }
                                case 2:
                                {
                                	AlertDialog alert = null;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Devices.this);
                                    builder.setMessage(getResources().getString(R.string.msg_password_length));
                                    builder.setPositiveButton(getResources().getString(R.string.ok), null);
                                    alert = builder.create();
                                    alert.setOnDismissListener(
                                	        new DialogInterface.OnDismissListener()
                                	        {
                                	            @Override
                            	                public void onDismiss(DialogInterface arg0) 
                            	                {
                                                    dismissDialog(5);
                            	                    showDialog(5);
                            	                }
                                	        }
                                	); 
                        	        alert.show();
                                    return;
                                }
                                case 0:
                                {
                        	        // selectedId is passed here, while adding passes -1.
                        	        if (HavaManager.getInstance(Devices.this.getApplicationContext()).isNameUsed(id, selectedId))
                        	        {
                        	        	AlertDialog alert = null;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Devices.this);
                                        builder.setMessage(getResources().getString(R.string.msg_hava_name_used, BrandConfig.getProductName(Devices.this.getApplicationContext())));
                                        builder.setPositiveButton(getResources().getString(R.string.ok), null);
                                        alert = builder.create();
                                        alert.setOnDismissListener(
                                    	        new DialogInterface.OnDismissListener()
                                    	        {
                                    	            @Override
                    	                            public void onDismiss(DialogInterface arg0) 
                                    	            {
                                                        dismissDialog(5);
                                    	                showDialog(5);
                                    	            }
                                    	        }
                                    	); 
                            	        alert.show();
                                        return;
                        	        }
                        	        else
                        	        {
                        	        	// The entry at selectedId is updated in place with the new
                        	        	// name and password. The list is then rebuilt from the
                        	        	// manager.
                        	        	HavaEntry entry = HavaManager.getInstance(Devices.this.getApplicationContext()).getEntryAt(selectedId);
                        	        	HavaManager.getInstance(Devices.this.getApplicationContext()).updateEntry(entry, id, password);
                        	        }
                            	
                                    List<HavaEntry> devices = HavaManager.getInstance(Devices.this.getApplicationContext()).getEntries();
                                    showDevices(devices);

	                                // Follows the same first-save forwarding rule as the add
	                                // dialog. It runs only while addDialogIfEmpty is still true.
	                                if (addDialogIfEmpty)
	                                {
	                                	addDialogIfEmpty = false;
	                                	launchActivity(pendingActivity);
	                                }
	                                
                                    break;
                                }
                            }
                        }})
                    .setNegativeButton(R.string.edithava_dialog_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int is)
                        {
                            // Conceal keyboard
                            hideKeyboard((EditText)view.findViewById(R.id.havaname_edit));
                            dialog.cancel();
                        }})
                    .create();

            	editDialog.setCanceledOnTouchOutside(false);
            	// Each dismissal of this dialog resets editDialog to null, including the
            	// dismissDialog(5) calls made when an error alert closes. The following
            	// showDialog(5) reuses the managed instance rather than calling onCreateDialog
            	// again, so editDialog stays null from then on.
            	editDialog.setOnDismissListener(dismissListener);
                ret = editDialog;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Its only job is to clear editDialog, so that onResume reloads the list again.
     */
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog) 
        {
	    	editDialog = null;
        }
    };

    /**
     * Maps the three screen names onto the Idle activity with matching "called_activity" extras.
     * CLEAR_TOP closes any activities above an Idle instance already in the task. Unknown names
     * and null do nothing.
     */
    protected final void launchActivity(String activity)
    {
        if (activity != null)
        {
            if (activity.equals("LiveTV"))
            {
    	        Intent intent = new Intent(Devices.this, Idle.class);
    	        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    	        intent.putExtra("calling_activity", "Devices");
    	        intent.putExtra("called_activity", "LiveTV");
    	        startActivity(intent);
            }
            else if (activity.equals("RecordedTV"))
            {
    	        Intent intent = new Intent(Devices.this, Idle.class);
    	        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    	        intent.putExtra("calling_activity", "Devices");
    	        intent.putExtra("called_activity", "RecordedTV");
    	        startActivity(intent);
            }
            else if (activity.equals("Guide"))
            {
    	        Intent intent = new Intent(Devices.this, Idle.class);
    	        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    	        intent.putExtra("calling_activity", "Devices");
    	        intent.putExtra("called_activity", "Guide");
    	        startActivity(intent);
            }
        }
    }
    
    /**
     * Runs before each showing of a managed dialog. Both ids are refilled here because each dialog
     * instance is created once and reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case 4:
            {
                EditText name = (EditText)dialog.findViewById(R.id.havaname_edit);
                EditText pass = (EditText)dialog.findViewById(R.id.password_edit);

                // With no pending text the fields are cleared, so text from an earlier cancelled
                // attempt never shows.
                if (name != null)
                    name.setText(pendingName != null ? pendingName : "");
                if (pass != null)
                    pass.setText(pendingPassword != null ? pendingPassword : "");
                name.requestFocus();
                
                break;
            }

            case 5:
            {
                EditText name = (EditText)dialog.findViewById(R.id.havaname_edit);
                EditText pass = (EditText)dialog.findViewById(R.id.password_edit);
                
                // The edit fields are filled from the entry at selectedId, which is why that field
                // must be set before the edit dialog is shown.
                HavaEntry entry = HavaManager.getInstance(Devices.this.getApplicationContext()).getEntryAt(selectedId);

                name.setText(entry.getName()); 
                pass.setText(entry.getIp());
                name.requestFocus();
                
                break;
            }
        }
    }
    /**
     * Only delegates to the superclass. Nothing is rebuilt here when the configuration changes.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
