/*
 * Shows one stored device entry, chosen by the "hava_id" extra, as a screen of clickable rows for
 * edit, delete, live TV, guide and recorded TV. onCreate looks the entry up through the
 * HavaManager singleton and sets two BrandConfig flags from it. onResume fills the header and
 * either wires or removes the guide and DVR rows. onClick sends edit to a managed dialog built in
 * onCreateDialog and refilled in onPrepareDialog, sends delete to a confirmation that removes the
 * entry, and sends the content rows to openScreen after selecting the entry. onDestroy resets the
 * flags from whichever entry is selected at that point.
 */
package com.evnetia.android.havaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.netaddr.TextTruncator;

import com.calvabex.common.HBaseActivity;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.InputValidator;
import com.evnetia.config.BrandConfig;
import com.evnetia.androidplayer.R;

public class DeviceActivity extends HBaseActivity implements View.OnClickListener {

	/**
	 * Managed-dialog id shared by showDialog, dismissDialog, onCreateDialog and onPrepareDialog;
	 * all four must use this same value for the dialog to be found and refilled.
	 */
	private static final int DIALOG_EDIT_DEVICE_DATA = 5;

	/**
	 * Entry shown on this screen; null when the id has no entry, which onCreate, onClick and
	 * onResume check before using it.
	 */
	private HavaEntry hava = null;
	/**
	 * Id of the shown entry, kept for removeEntry and isNameUsed; 0 until onCreate reads the
	 * extra.
	 */
	long havaId = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.havascreen);
		
		// Callers must start this activity with a long extra "hava_id"; getLong returns 0 when the
		// key is absent from a present bundle.
		Bundle b = getIntent().getExtras();
		havaId = b.getLong("hava_id");
		hava = HavaManager.getInstance(getApplicationContext()).getEntryAt(havaId);
		logTag = "DeviceActivity";

		((TextView) findViewById(R.id.edit_clickable)).setOnClickListener(this);
		((TextView) findViewById(R.id.delete_clickable)).setOnClickListener(this);
		((TextView) findViewById(R.id.livetv_clickable)).setOnClickListener(this);

		// With no entry both flags default to true; otherwise they mirror the entry's ASL-local
		// and auto-sideload settings, the same rule onDestroy applies to the selected entry.
		BrandConfig.setServiceEnabled( hava != null ? hava.isAslLocal() : true );
		BrandConfig.setMobileEnabled( hava != null ? hava.isAutoSideload() : true ); 

	}

    @Override
    public void onClick(View v) {
        // A missing entry has nothing to edit, delete or open.
        if (hava == null)
            return;
        // Edit and delete are handled here; the second switch below breaks on those two ids, so
        // they never mark the entry as selected.
        switch(v.getId()) {
            case(R.id.edit_clickable): {
            	
            	showDialog(DIALOG_EDIT_DEVICE_DATA);	
            	
                break;
            }
            	
            case(R.id.delete_clickable): {

                   AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_hava_question, TextTruncator.ellipsize(hava.getName())))
               .setCancelable(false)
               .setPositiveButton(getResources().getString(R.string.delete_confirmation_yes), new DialogInterface.OnClickListener() {
                   // Removal goes by the stored id rather than the entry object, and finishing
                   // right after keeps the screen from showing an entry that no longer exists.
                   public final void onClick(DialogInterface dialog, int id) {

                   		HavaManager.getInstance(getApplicationContext()).removeEntry(havaId);
                   		DeviceActivity.this.finish();
                   }
               })
               .setNegativeButton(getResources().getString(R.string.delete_confirmation_no), new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                  }
               });
                AlertDialog alert = builder.create();
                alert.setOwnerActivity(this);
                alert.show();
                                   
                break;
            }
        }
       
       // Every row other than edit and delete marks this entry selected in HavaManager before
       // openScreen runs, so the started screen and later onDestroy see it as the selected entry.
       // Guide and DVR clicks only arrive here if onResume attached this listener to them.
       switch(v.getId()) {
        case(R.id.edit_clickable): { break; }
        case(R.id.delete_clickable): { break; }
        default: {
        	HavaManager.getInstance(getApplicationContext()).selectEntry(hava);
	        switch(v.getId()) {
	            case(R.id.livetv_clickable): openScreen("LiveTV"); break;
	            case(R.id.epg_clickable): openScreen("Guide"); break;
	            case(R.id.dvr_clickable): openScreen("RecordedTV"); break;
	        }
	        break;
        }
       }

       
       
    }

    
    @Override
    public void onResume() 
    {
        super.onResume();
        

        
    	// The header is rewritten on every resume, including the direct onResume call after a
    	// successful edit, so a renamed entry shows its new name at once.
    	if(hava != null)
    		((TextView) findViewById(R.id.hava_header)).setText(hava.getName());
    	

    	
    	// Missing or auto-sideload entries have no guide: the guide row and its border are removed from the
    	// parent layout instead of being wired up. onResume runs again after an edit, and removing
    	// a view that is already gone has no effect.
    	if(hava == null || hava.isAutoSideload()) 
        {
        	((LinearLayout)findViewById(R.id.havascreen_parent)).removeView(findViewById(R.id.epg_clickable));
        	((LinearLayout)findViewById(R.id.havascreen_parent)).removeView(findViewById(R.id.epg_border));
        }
        else
            ((TextView) findViewById(R.id.epg_clickable)).setOnClickListener(this);
    	
   		// The DVR row is removed when the entry is missing or is both ASL-local and remote;
   		// otherwise it gets this activity as its click listener. The name header and the
   		// guide check above also test hava for null before using it.
   		if ( hava == null || ( hava.isAslLocal() &&  hava.isRemote() ) ) 
   		{
       		((LinearLayout)findViewById(R.id.havascreen_parent)).removeView(findViewById(R.id.dvr_clickable));
        	((LinearLayout)findViewById(R.id.havascreen_parent)).removeView(findViewById(R.id.dvr_border));
   		}
   		else
   			((TextView) findViewById(R.id.dvr_clickable)).setOnClickListener(this);

    }
    
    
    @Override
    public void onPause() 
    {
        super.onPause();
      
    }
    
    /**
	 *
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_EDIT_DEVICE_DATA is built; any other id returns null. The activity keeps the
        // built dialog and calls onPrepareDialog each time it is shown.
        Dialog dialog = null;
        switch(id) {

            case DIALOG_EDIT_DEVICE_DATA : {
                // The layout is shared with the add-device dialog; its second field,
                // password_edit, holds the entry's IP address here.
                final View content = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.add_device_dialog, null);
                ((TextView) content.findViewById(R.id.havaname_view))
                        .setText(getString(R.string.addhava_dialog_havaname, BrandConfig.getProductName(getApplicationContext())));
                dialog = new AlertDialog.Builder(DeviceActivity.this)
                        
                        .setTitle(getString( R.string.edithava_dialog_text_entry, BrandConfig.getProductName(getApplicationContext())))
                        .setView(content)
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(final DialogInterface dialog) {
                            }
                        })
                        .setPositiveButton(
                                R.string.edithava_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(final DialogInterface dialog,
                                            final int whichButton) {
                                    	EditText nameEditText = ((EditText) content.findViewById(R.id.havaname_edit));
                                    	// The field named password_edit carries the IP, matching
                                    	// what onPrepareDialog writes into it.
                                    	EditText ipEditText = ((EditText) content.findViewById(R.id.password_edit));
                                        
                                        hideKeyboard((EditText) content.findViewById(R.id.havaname_edit));
                                        
                                        String name = nameEditText.getText().toString();
                                        String ip = ipEditText.getText().toString();
                    			    	
                    			    	// Cases 0, 1 and 2 are handled below; for any other result
                    			    	// the dialog has already closed from the button press and
                    			    	// nothing is saved.
                    			    	int response = InputValidator.validateLengths(name, ip); 
                    			    	
                    			    	AlertDialog.Builder builder = null;
                    			    	
                    			    	switch(response){
                    			    	case 0: // lengths accepted
                    			    		
                                            //check if the name is already used
                                            if(HavaManager.getInstance(getApplicationContext()).isNameUsed(name, havaId))
                                            {
                                    			builder = new AlertDialog.Builder(DeviceActivity.this);      	
                                            	builder.setMessage(DeviceActivity.this.getResources().getString(R.string.msg_hava_name_used, BrandConfig.getProductName(getApplicationContext())));

                                            	builder.setPositiveButton(DeviceActivity.this.getResources().getString(R.string.ok), null);
                                            	
                                    			AlertDialog alert = builder.create();
                                                alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

                        							@Override
                        							public void onDismiss(DialogInterface dialog) 
                        							{
                        								// Dismissing the error reopens the edit dialog.
                        								// Because onPrepareDialog runs on every showDialog,
                        								// the fields are refilled from the stored entry, so
                        								// the rejected text is replaced by the saved name
                        								// and IP.
                        								DeviceActivity.this.dismissDialog(DIALOG_EDIT_DEVICE_DATA);
                        								DeviceActivity.this.showDialog(DIALOG_EDIT_DEVICE_DATA);
                        							}
                                    			});
                                            	
                                            	alert.show();
     			    	            	
                                            }
                                            else
                                            {
                                                //update the entry
                                                HavaManager.getInstance(getApplicationContext()).updateEntry(hava, name, ip);
                                                
                                                //refresh the screen
                                                DeviceActivity.this.onResume();
                                            }

                    			    		break;
                    			    		
                    			    	// Same reopen-on-dismiss pattern as the used-name case,
                    			    	// with the product name inserted into the length message.
                    			    	case 1: { // name length rejected
                    			    		builder = new AlertDialog.Builder(DeviceActivity.this);
                    			    		
                                        	builder.setMessage(getResources().getString(R.string.msg_hava_length, BrandConfig.getProductName(getApplicationContext())));

                                        	builder.setPositiveButton(getResources().getString(R.string.ok), null);
                                        	
                                			AlertDialog alert = builder.create();
                                            alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

                    							@Override
                    							public void onDismiss(DialogInterface dialog) {
                    								
                    								DeviceActivity.this.dismissDialog(DIALOG_EDIT_DEVICE_DATA);
                    								DeviceActivity.this.showDialog(DIALOG_EDIT_DEVICE_DATA);
                    							}
                                			});
                                        	
                                        	alert.show();   		
                    			    		break;
                    			    	}
                    			    	// The IP field's length is reported with the
                    			    	// password-length message; once that alert is dismissed,
                    			    	// the edit dialog again reopens with the stored values.
                    			    	case 2: { // password length rejected

                    			    		builder = new AlertDialog.Builder(DeviceActivity.this);
                    			    		
                                        	builder.setMessage(getResources().getString(R.string.msg_password_length));

                                        	builder.setPositiveButton(getResources().getString(R.string.ok), null);
                                        	
                                			AlertDialog alert = builder.create();
                                            alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

                    							@Override
                    							public void onDismiss(DialogInterface dialog) {
                    								
                    								DeviceActivity.this.dismissDialog(DIALOG_EDIT_DEVICE_DATA);
                    								DeviceActivity.this.showDialog(DIALOG_EDIT_DEVICE_DATA);
                    							}
                                			});
                                        	
                                        	alert.show();  		
                    			    		break;
                    			    	}
                    			    	}
                                        
                                    }
                                })
                        
                        .setNegativeButton(R.string.edithava_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(final DialogInterface dialog,
                                            final int whichButton) {
                                        // The keyboard is hidden before cancelling so it does not
                                        // stay up over the screen after the dialog closes.
                                        hideKeyboard((EditText) content.findViewById(R.id.havaname_edit));
                                        dialog.cancel();
                                    }
                                }).create();
                // Outside taps do not close the dialog; the back key still cancels it because
                // setCancelable is true, and the cancel listener does nothing.
                dialog.setCanceledOnTouchOutside(false);
                break;
            }
        }
        return dialog;
    }
    
    /**
	 *
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {

            case DIALOG_EDIT_DEVICE_DATA: {
                // Runs before every display, so the fields always start from the stored IP and
                // name rather than earlier typed text. Requires hava to be non-null; onClick
                // returns before showDialog when it is null.
                final EditText passwordEditText = (EditText) dialog.findViewById(R.id.password_edit);
                final EditText haanameEditText = (EditText) dialog.findViewById(R.id.havaname_edit);
                
                passwordEditText.setText(hava.getIp());
                haanameEditText.setText(hava.getName());
                
              break;
            }
        }
   }
    
    /**
     * Maps the three screen names to one Idle launch each; the launches differ only in the
     * called_activity extra, and null or any other name starts nothing.
     */
    private void openScreen(String screen)
    {
		if(screen != null){
			
			if(screen.equals("LiveTV"))
			{
				Intent intent = new Intent(DeviceActivity.this, Idle.class);
				// If Idle is already in the task, CLEAR_TOP finishes the activities above it, this
				// one included, before delivering the intent.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("calling_activity", "DeviceActivity");
				intent.putExtra("called_activity", "LiveTV");
    	    	
    	    	startActivity(intent);
			}
			else if(screen.equals("RecordedTV"))
			{
				Intent intent = new Intent(DeviceActivity.this, Idle.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("calling_activity", "DeviceActivity");
				intent.putExtra("called_activity", "RecordedTV");
    	    	
    	    	startActivity(intent);
			}
			else if(screen.equals("Guide"))
			{
				Intent intent = new Intent(DeviceActivity.this, Idle.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("calling_activity", "DeviceActivity");
				intent.putExtra("called_activity", "Guide");
    	    	
    	    	startActivity(intent);
			}
		}

    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Uses the entry selected in HavaManager, which onClick sets before opening a screen, not
        // necessarily the one shown here; with no selection both flags revert to true.
        HavaEntry he = HavaManager.getInstance(getApplicationContext()).getSelectedEntry();
        BrandConfig.setServiceEnabled( he != null ? he.isAslLocal() : true );
        BrandConfig.setMobileEnabled( he != null ? he.isAutoSideload() : true ); 
        
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A back press requests garbage collection first; super is still called, so the default
        // back handling runs as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.gc();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /* notify us if the device is rotated */
    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
    	// Only passes the change on to the superclass; the layout and the entry are left as they
    	// are.
    	super.onConfigurationChanged(newConfig);
    }


}
