/*
 * Shows the results of a keyword search sent to the EPG server and opens a detail screen for a
 * tapped result. onCreate reads the keywords from the launching intent, shows progress dialog 8
 * and asks EpgManager for results. The reply comes back through onResponse or onError, which move
 * to the UI thread, dismiss the dialog, and then either bind the list through SearchGroupAdapter
 * or show a toast and close. A tapped group row puts its channels in ListingsCache before opening
 * the expanded browser. A single row puts its channel and first program in Session before opening
 * the details screen.
 */
package com.evnetia.epg.android.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.common.HBaseHttpActivity;
import com.evnetia.androidplayer.R;
import com.evnetia.epg.EpgListener;
import com.evnetia.epg.EpgManager;
import com.evnetia.epg.EpgResponse;
import com.evnetia.epg.android.view.adapter.SearchGroupAdapter;
import com.evnetia.epg.cache.Channel;
import com.evnetia.epg.cache.ListingsCache;
import com.evnetia.epg.cache.Program;
import com.evnetia.epg.cache.Session;
import app.log.Logger;

import java.util.List;
import java.util.Vector;

public class SearchResultBrowser extends HBaseHttpActivity implements EpgListener {
	private ListView resultList;

	private TextView titleView;

	private ProgressDialog progressDialog;

	/**
	 * Set at the end of onCreate so that the first onResume after creation does not refresh the
	 * list. Each later resume, such as returning from a detail screen, calls notifyDataSetChanged
	 * on the current adapter.
	 */
	private boolean skipRefresh;

	/**
	 * Passed as the last argument of forwardQuery with the keywords.
	 */
	private int resultLimit = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_browser);
		logTag = "Search Result Browser";

		resultList = (ListView) findViewById(R.id.resultList);
		titleView = (TextView) findViewById(R.id.title);
		String query = this.getIntent().getStringExtra("search_keywords");
		titleView.setText(getString(R.string.search_result_string) + " "
				+ query);
		// Id 8 matches the case in onPrepareDialog. onCreateDialog stores the new dialog in
		// progressDialog so the response handlers can dismiss it.
		showDialog(8);
		resultList.setOnItemClickListener(itemClickListener);
		// This activity is the listener, so the reply arrives through onResponse with request id
		// 5, or through onError.
		EpgManager.getInstance().forwardQuery(this, havaIp, query,
				resultLimit);
		skipRefresh = true;

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public final void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			SearchGroupAdapter sga = (SearchGroupAdapter) resultList
					.getAdapter();
			// Each row item is a Vector of channels. A group row passes the whole vector on, while
			// a single row uses only its first channel.
			if (sga.getItemViewType(position) == SearchGroupAdapter.TYPE_GROUP) {
				Vector<Channel> chs = sga.getItem(position);

				// from search, if have group chanels, pass the group first
				// element channel name to activity ExpandedSearchResultBrowser
				Intent newIntent = new Intent(Intent.ACTION_MAIN, null);
				newIntent.setClass(SearchResultBrowser.this,
						ExpandedSearchResultBrowser.class);
				newIntent.putExtra("hava_name", havaName);
				newIntent.putExtra("hava_ip", havaIp);
				newIntent.putExtra("video_input", videoInput);
				newIntent.putExtra("search_keywords", getIntent()
						.getStringExtra("search_keywords"));
				// The event name comes from the first sibling of the first channel, cast to
				// Program, so this path expects both lists to be non-empty.
				newIntent.putExtra(
						"event_name",
						((Program) (chs.get(0).getSiblings().get(0)))
								.getName());
				// set channel and program data
				ListingsCache.getInstance().setChannels(chs);
				// The channels reach the next screen through ListingsCache rather than the intent,
				// so they are set before startActivity.
				startActivity(newIntent);      	

			} else if (sga.getItemViewType(position) == SearchGroupAdapter.TYPE_SINGLE) {
				Channel ch = sga.getItem(position).get(0);
				Intent newIntent = new Intent(Intent.ACTION_MAIN, null);
				newIntent.setClass(SearchResultBrowser.this,
						ShowInfoDetails.class);
				newIntent.putExtra("hava_name", havaName);
				newIntent.putExtra("hava_ip", havaIp);
				// set channel and program data
				Session.getInstance().setChannel(ch);
				// The program shown is the channel's first sibling.
				Session.getInstance().setProgram(
						(Program) ch.getSiblings().get(0));
				startActivity(newIntent);
			}
		}
	};

	/**
	 * Setting a new adapter replaces any rows that were shown before.
	 */
	protected final SearchGroupAdapter showResults(List<Vector<Channel>> list) {
		SearchGroupAdapter adapter = new SearchGroupAdapter(this, list);

		resultList.setAdapter(adapter);
		return adapter;
	}

	@Override
	public final void onResponse(int requestId, final EpgResponse response) {
		switch (requestId) {
		// Only request id 5 is handled; any other id is ignored.
		case 5:
			// The payload is used as a raw Vector whose elements showResults treats as
			// Vector<Channel> rows.
			final Vector list = (Vector) response.payload;

			if (list != null && list.size() != 0) {
				// View and dialog changes are posted to the UI thread with runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						showResults(list);

						if (progressDialog != null) {
							progressDialog.dismiss();
							// Setting the field to null lets any later handler skip a second
							// dismiss.
							progressDialog = null;
						}
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						String msg = getResources().getString(
								R.string.search_browser_empty_response);
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_LONG).show();
						// A null or empty result ends the screen after the toast.
						finish();
					}
				});
			}
			break;
		}
	}

	@Override
	public final void onError(int requestId, EpgResponse response) {
		Logger.error("EPG server query FAILED FAILED");
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(getApplicationContext(),
						R.string.epg_error_response, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!skipRefresh) {
			BaseAdapter adapter = (BaseAdapter) resultList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		skipRefresh = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the channel and program in Session before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Session.getInstance().setChannel(null);
			Session.getInstance().setProgram(null);
			System.gc();
		}
		return super.onKeyDown(keyCode, event);
	}

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public final void onCancel(DialogInterface dialog) {
			Logger.error("Cancel any pending requests");
			// Cancelling the dialog calls disable on EpgManager and then closes the screen.
			EpgManager.getInstance().disable();
			finish();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every id gets the same cancelable dialog; only id 8 gets its title and message in
		// onPrepareDialog.
		progressDialog = new ProgressDialog(this);

		// Let user cancel the dialog when they want
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(cancelListener);
		return progressDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 8:
			dialog.setTitle(R.string.fetch_data_message);
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.fetch_data_message));
			break;
		}
	}
}
