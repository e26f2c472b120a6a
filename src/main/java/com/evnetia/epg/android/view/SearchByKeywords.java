/*
 * Shows a keyword search form and, when the search button is released with non-blank text, opens
 * SearchResultBrowser with the trimmed keywords and this activity's device name, address and video
 * input. A ChannelButtonController drives the top panel; its button states are set on each resume
 * and reset when a video action finishes.
 */
package com.evnetia.epg.android.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.common.FontHelper;
import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.android.havaplayer.video.VideoActionListener;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;

public class SearchByKeywords extends HBaseHttpActivity implements VideoActionListener
{
	private EditText keywordsInput = null;
	private Button searchButton = null;
	private ChannelButtonController topPanel=null;
	
	
	// View listeners
	View.OnTouchListener searchClickListener = new View.OnTouchListener()
        {
                // Acts only on release and always returns false, so the button's own touch
                // handling still runs afterwards.
                public final boolean onTouch(View arg0, MotionEvent arg1) 
                {
                        if(arg1.getAction() == MotionEvent.ACTION_UP)
                        {
                                String keywords = keywordsInput.getEditableText().toString();
                                if(keywords != null)
                                {
                                	hideKeyboard(keywordsInput);
                                	
                                	// Trimming means input of only spaces counts as empty and
                                	// produces the toast instead of a search.
                                	String result = keywords.trim();
                                    if(result.length() > 0)
                                    {
                                               	// Open the search results
	       		 		   				   	Intent newIntent = new Intent(Intent.ACTION_MAIN, null);
	       		 		   				   	newIntent.setClass(SearchByKeywords.this, SearchResultBrowser.class);
						    				
						    				// The connection fields and video input held by this
						    				// activity are forwarded so the results screen works
						    				// against the same device.
						    				newIntent.putExtra("hava_name", havaName);
						    				newIntent.putExtra("hava_ip", havaIp);

									    	newIntent.putExtra("video_input", videoInput);
						    				newIntent.putExtra("search_keywords", result);
						    				
						    				startActivity(newIntent);
                                    } 
                                    else
                                    {
                                    	Toast.makeText(getApplicationContext(), getString(R.string.provide_valid_keyword_to_search), Toast.LENGTH_LONG).show();
                                    }
                                }
                        }
                        
                        return false;
                }
        };
        
        @Override
        protected void onCreate(Bundle savedInstanceState) 
	{
        	super.onCreate(savedInstanceState);
	        
	        // The brand flag picks the layout; the branded layout also gets the regular font on
	        // its title, input field and button.
	        setContentView(BrandConfig.oemBrand ? R.layout.belkin_new_search : R.layout.new_search);

	        if (BrandConfig.oemBrand) {
	            FontHelper.applyRegular(((TextView) findViewById(R.id.title_text)));
	            ((TextView) findViewById(R.id.title_text)).setIncludeFontPadding(false);
	            FontHelper.applyRegular(((TextView) findViewById(R.id.search_keywords)));
	            FontHelper.applyRegular(((TextView) findViewById(R.id.search_button)));
	        }

	        logTag = "Search";
	        this.searchButton = (Button) this.findViewById(R.id.search_button);
	        this.searchButton.setOnTouchListener(searchClickListener);
	        this.keywordsInput = (EditText) this.findViewById(R.id.search_keywords);
	        // The panel is created after the layout is set, since it is given the top_panel view
	        // found in that layout.
	        topPanel = new ChannelButtonController(this,findViewById(R.id.top_panel), 0,false);
	        
        }
        
        @Override
        protected void onPause()
        {
        	// Do not forget to call super
        	super.onPause();
        	
        }

        @Override
        protected void onResume() 
        {
        	super.onResume();
        	// The button states are applied on every resume, so they are restored after returning
        	// from the results screen.
        	topPanel.setButtonStates(false, false,true,false,false,false);
        }
        
        /**
         * Resets the top panel buttons
         */
		@Override
		public final void onFinished() {
				topPanel.resetButtonStates();				
			}
        
        @Override
        protected void onDestroy()
        {
        	// Do not forget to call super
    		super.onDestroy();
	    }
        
    	@Override
    	public boolean onKeyDown(int keyCode, KeyEvent msg) 
    	{
    		// For key code 4 a garbage collection is requested before the default key handling
    		// runs.
    		if (keyCode == 4)
    		{
    			System.gc();
    		}
    		return super.onKeyDown(keyCode, msg);
    	}
    	@Override 
        public void onConfigurationChanged(Configuration newConfig) 
        { 
                super.onConfigurationChanged(newConfig); 
        }
}
