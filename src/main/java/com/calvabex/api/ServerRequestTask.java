package com.calvabex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;

import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import app.log.Logger;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Implement an asynchronous task for HAVA server requests. This implementation will be
 * used to generate the request, create a busy dialogue, and then invoke the callback
 * to process the response.
 *
 */
public final class ServerRequestTask extends AsyncTask<Object, Object, Object> {

  /**
   * Request, URL, callback and context are set once by a constructor and cleared again when the
   * task finishes or is cancelled, so an instance runs only once.
   */
  private ServiceRequestFactory request = null;
  private String serverUrl = null;
  private RequestCallback callback = null;
  private Context context = null;
  
  private PowerManager powerManager = null;
  private PowerManager.WakeLock wakeLock = null;
  
  /**
   * These flags are read in onPreExecute, so their setters must be called before execute().
   */
  private boolean showDialog = true;
  private boolean useWakeLock = true;
  private boolean screenWakeFlag = true;
  
  /**
   * Package-visible so that DismissDialogRunnable can dismiss the dialog and clear this field.
   */
  ProgressDialog progressDialog = null;
  private String dialogTitle = null;
  private String dialogMessage = null;
  private boolean fromVideoView = false;

  // Cancel dialog event handling
  private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

    // Cancelling the dialog cancels the task, which leads to onCancelled instead of onPostExecute.
    @Override
    public void onCancel(DialogInterface dialog) {

      cancel(true);
    }
  };
  
  /**
   * Maps transfer progress onto the dialog's int range; only type 8 requests attach this listener.
   */
  private Listeners.RangeListener progressListener = new Listeners.RangeListener() {
    
    @Override
    public void update(final long completed, final long total) {
      
      if (progressDialog != null) {
        // A total of zero or less means the size is unknown, so the bar shows 0 of 100.
        if (total > 0) {
          // Totals that fit in an int are shown directly as bytes completed out of total.
          if (total < Integer.MAX_VALUE) {
            progressDialog.setMax((int)total);
            progressDialog.setProgress((int)completed);
          }
          else {
            // Larger totals are scaled to a percentage, e.g. 2,500,000,000 of 5,000,000,000 gives
            // 50.
            int percentage = total != 0 ? (int)((float)completed * 100.0f / total) : 0;
            progressDialog.setMax(100);
            progressDialog.setProgress(percentage);
          }
        }
        else {
          progressDialog.setMax(100);
          progressDialog.setProgress(0);
        }
      }
    }
  };

  /* (non-Javadoc)
   * @see android.os.AsyncTask#doInBackground(Params[])
   */
  @Override
  protected final Object doInBackground(Object... arg0) {
    
    // Runs on the worker thread; the result is always null, and the outcome is passed on through
    // request.response.
    return performRequest();
  }

  /**
   * Construct a server request task. This will create the request as defined by
   * the input parameters.
   * 
   * @param type Type of request
   * @param url Base server url to use
   * @param callback Callback receiving the request and its response
   * @param context Android application context
   * @param title Default title for progress dialog, if there is one
   * @param message Default message for progress dialog, if there is one
   */
  public ServerRequestTask(int type, String url, RequestCallback callback,
      Context context, String title, String message) {

    // Type 10 requests never show a dialog, whatever the title and message are.
    serverUrl = url;
    this.callback = callback;
    this.context = context;
    request = new ServiceRequestFactory(type);
    dialogTitle = title;
    dialogMessage = message;
    
    // Request type 10 runs without a dialog
    if (request.type == 10) {
      
      showDialog = false;
    }
  }
  
  /**
   * Same as the constructor above; with fromVideoView set, the server is pinged before the request
   * is sent.
   */
  public ServerRequestTask(int type, String url, RequestCallback callback,
      Context context, String title, String message, boolean fromVideoView) {

    serverUrl = url;
    this.callback = callback;
    this.context = context;
    request = new ServiceRequestFactory(type);
    dialogTitle = title;
    dialogMessage = message;
    this.fromVideoView = fromVideoView;

    // Request type 10 runs without a dialog
    if (request.type == 10) {
      
      showDialog = false;
    }
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
   */
  @Override
  protected final void onPostExecute(Object arg) {

    // Pass the response to the callback
    callback.handleResponse(request.response);

    // Hide status dialog
    if (showDialog) {
      
      // Posted rather than run inline; DismissDialogRunnable dismisses the dialog and clears
      // progressDialog.
      Handler h = new Handler();  
      h.post (new DismissDialogRunnable(this)); 
    }
    
    // Free wake lock
    if (useWakeLock && wakeLock != null) {
    
      // The lock is released only if onPreExecute acquired it.
      wakeLock.release();
      wakeLock = null;
    }
    
    // Remove references to completed tasks, to facilitate garbage collection
    powerManager = null;
    // After this the task holds nothing, so the callback must not expect the task to be reused.
    request = null;
    serverUrl = null;
    callback = null;
    context = null;
    wakeLock = null;
    showDialog = false;
  }
  
  /**
   * Set whether progress dialog should be shown.
   * 
   * @param value True if dialog should be shown
   */
  public final void setShowDialog(boolean value) {
    
    // Has effect only before execute(); onPreExecute and the completion handlers read it.
    showDialog = value;
  }
  
  /**
   * Leave out the ON_AFTER_RELEASE flag from the wake lock that is held
   * for the duration of the request.
   */
  public final void disableScreenWake() {

    // Has effect only before execute(); the lock is created in onPreExecute.
    screenWakeFlag = false;
  }

  /**
   * Set whether a wake lock is held while the request runs.
   */
  public final void setUseWakeLock(boolean value) {

    useWakeLock = value;
  }

  /**
   * Set whether the wake lock includes the ON_AFTER_RELEASE flag.
   */
  public final void setScreenWakeFlag(boolean value) {

    screenWakeFlag = value;
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#onPreExecute()
   */
  @Override
  protected final void onPreExecute() {
    
    // Show 'working' dialog. Pass the context in which this event was
    // initiated as this is used when constructing a dialog.
    if (showDialog) {
    
      // The dialog is built from the context given to the constructor.
      progressDialog = new ProgressDialog(context);
      progressDialog.setTitle(dialogTitle);
      progressDialog.setMessage(dialogMessage);
      // Touches outside the dialog are ignored; only the cancel action stops the task.
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setOnCancelListener(cancelListener);
      
      // Only type 8 uses a horizontal bar, which progressListener then fills in.
      if (request.type == 8) {

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
      }
      
      // The dialog is shown through a posted message, after onPreExecute returns.
      Handler h = new Handler();
      h.post(new Runnable() {
        public void run() { progressDialog.show(); }
      }); 
    }
    
    // Hand the request to the callback; a negative result cancels the task
    if (callback.startRequest(request.envelope.request) < 0) {
      
      // Even after this cancel the wake lock below is still acquired; onCancelled releases it.
      System.err.println("Error: Could not set request data.");
      cancel(true);
    }
    
    // Hold a wake lock while the request runs
    if (useWakeLock) {
    
      // Holds the screen dim while the request runs; ON_AFTER_RELEASE is included unless
      // disableScreenWake was called.
      powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock((screenWakeFlag ? PowerManager.ON_AFTER_RELEASE : 0) |
          PowerManager.SCREEN_DIM_WAKE_LOCK, "HHttpManagerWakeLock");
      wakeLock.acquire();
    }
  }

  /**
   * Turns a failed fetch into a NullResponse. Type 0 requests are fetched once more; any other
   * type gets response code -3.
   */
  private void handleError(Exception e) {
    
    ConnectivityManager ConnManager;
    NetworkInfo NetInfo;
    
    // Requests of type 0 are fetched once more
    if (request.type == 0) {
    
      try {
        
        // Perform request again
        request.response = request.envelope.request.fetch(serverUrl);
      }
      catch (FileNotFoundException e1) {

        // Failed.
        request.response = new NullResponse();
        // The codes used here are -1 for not found, -11 for end of stream, -2 or -14 for
        // connection errors, -3 for parse errors and -7 for anything else; the status is always 1.
        request.response.statusCode = 1;
        request.response.responseCode = -1;
        Logger.logException(e1);
      }
      catch (EOFException e1) {

        // Failed.
        request.response = new NullResponse();
        request.response.statusCode = 1;
        request.response.responseCode = -11;
        Logger.logException(e1);
      }
      catch (IOException e1) {
        
        // Failed - on connection?
        request.response = new NullResponse();
        request.response.statusCode = 1;
        
        // -14 means a network is connected but the fetch still failed; -2 means no active
        // connected network.
        ConnManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetInfo = (ConnManager != null) ? ConnManager.getActiveNetworkInfo() : null;
        
        if ((NetInfo != null) && NetInfo.isConnected()) {
        
          request.response.responseCode  = -14;
        }
        else {
          
          request.response.responseCode  = -2;
        }
        
        Logger.logException(e1);
      }
      catch (ParserConfigurationException e1) {

        // Failed.
        request.response = new NullResponse();
        request.response.statusCode = 1;
        request.response.responseCode = -3;
        Logger.logException(e1);
      }
      catch (SAXException e1) {

        // Failed.
        request.response = new NullResponse();
        request.response.statusCode = 1;
        request.response.responseCode = -3;
        Logger.logException(e1);
      }
      catch (Exception e1) {

        // Failed.
        request.response = new NullResponse();
        request.response.statusCode = 1;
        request.response.responseCode = -7;
        Logger.logException(e1);
      }
    }
    else {

      request.response = new NullResponse();
      request.response.statusCode = 1;
      request.response.responseCode = -3;
      Logger.logException(e);
    }
  }
  
  /**
   * Perform a fetch to the server using the defined request. This function will process
   * the response and return an appropriate event if there is a failure.
   */
  private Void performRequest() {
    
    // Fills request.response on the worker thread; onPostExecute then hands it to the callback.
    ConnectivityManager ConnManager;
    NetworkInfo NetInfo;
    
    // Set null response
    request.response = null;
    
    // Request type 8 reports its progress to the dialog
    if (request.type == 8) {
      
      ((ConfigUpdateRequest)request.envelope.request).callback = progressListener;
    }
    
    // Requests from the video view ping the server first
    boolean status = true;
    
    if (fromVideoView) {
     
      // Only exceptions from the ping stop the request; the ping's parsed response is not checked.
      Logger.error("Request from the video view lets pin g first hostname = " + serverUrl);
      ServiceRequestFactory pingRequest = new ServiceRequestFactory(9);
      
      try {
        
        // Perform ping
        pingRequest.response = pingRequest.envelope.request.fetch(serverUrl);
      } 
      catch (IOException e) {
        
        // Failed - on connection?
        request.response = new NullResponse();
        // An IO failure on the ping produces response code -1. A parser failure leaves
        // request.response null, so the callback receives null.
        request.response.statusCode = 1;
        request.response.responseCode = -1;
        Logger.logException(e);
        
        // Skip the request
        status = false;
      }
      catch (ParserConfigurationException e) {

        Logger.logException(e);
       
        // Skip the request
        status = false;
      }
      catch (SAXException e) {

        Logger.logException(e);
        
        // Skip the request
        status = false;
      }
    }
    
    if (status == true ) {
 
      // A search request (type 3) in mode 4 first fetches a second search
      // request in mode 3; its results are appended to the main response.
      /////////////////////////////////////////////////////////////////
      ServiceRequestFactory requestRecording = null;
      
      if (request.type == 3) {
        
        // Mode 4 is split into two requests: the main request switches to mode 2, and a second
        // request in mode 3 shares the same recording profile and allowed profiles.
        RecordingsRequest requestRecordings = (RecordingsRequest)request.envelope.request;

        if (requestRecordings.mode == 4) {
          
          requestRecording = new ServiceRequestFactory(3);
          RecordingsRequest searchRecordingRequest = (RecordingsRequest)requestRecording.envelope.request;

          requestRecordings.mode = 2;
          searchRecordingRequest.mode = 3;
          searchRecordingRequest.recordingProfile = requestRecordings.recordingProfile;
          searchRecordingRequest.allowedProfiles = requestRecordings.allowedProfiles;

          try {
            
            // Perform request
            requestRecording.response = requestRecording.envelope.request.fetch(serverUrl);
          } 
          catch (FileNotFoundException e) {
            
            // Failed.
            requestRecording.response = new NullResponse();
            requestRecording.response.statusCode = 1;
            requestRecording.response.responseCode = -1;
            // The message text for a failure is filled in only for this second request.
            requestRecording.response.responseDetail = context.getString(R.string.http_server_error, 
                BrandConfig.getProductName(context));
            Logger.logException(e);
          }
          catch (IOException e) {
            
            // Failed - on connection?
            requestRecording.response = new NullResponse();
            requestRecording.response.statusCode = 1;

            ConnManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetInfo = (ConnManager != null) ? ConnManager.getActiveNetworkInfo() : null;
            
            if ((NetInfo != null) && NetInfo.isConnected()) {
            
              requestRecording.response.responseCode  = -14;
            }
            else {
              
              requestRecording.response.responseCode  = -2;
            }
            
            requestRecording.response.responseDetail = context.getString(R.string.http_network_connection_error);
            Logger.logException(e);
          }
          catch (ParserConfigurationException e) {

            // Failed.
            requestRecording.response = new NullResponse();
            requestRecording.response.statusCode = 1;
            requestRecording.response.responseCode = -3;
            requestRecording.response.responseDetail = context.getString(R.string.http_response_parse_error);
            Logger.logException(e);
          }
          catch (SAXException e) {

            // Failed.
            requestRecording.response = new NullResponse();
            requestRecording.response.statusCode = 1;
            requestRecording.response.responseCode = -3;
            requestRecording.response.responseDetail = context.getString(R.string.http_response_parse_error);
            Logger.logException(e);
          }
          catch (Exception e) {

            // Failed.
            requestRecording.response = new NullResponse();
            requestRecording.response.statusCode = 1;
            requestRecording.response.responseCode = -7;
            requestRecording.response.responseDetail = context.getString(R.string.http_unknown_error);
            Logger.logException(e);
          }
        }
      }
      /////////////////////////////////////////////////////////////////
 
      // If we are stopped or cancelled, just return
      synchronized (request.envelope.request.session.stopRequested) {
        
        // If a stop is requested before the main fetch, the task returns with request.response
        // still null.
        if (request.envelope.request.session.stopRequested) {

          return null;
        }
      }
   
      try {
        
        // Perform request
        request.response = request.envelope.request.fetch(serverUrl);
      } 
      catch (FileNotFoundException e) {

        // Failed.
        request.response = new NullResponse();
        request.response.statusCode = 1;
        request.response.responseCode = -1;
        Logger.logException(e);
      }
      catch (EOFException e) {

        // End-of-stream and SAX failures go through handleError, so type 0 requests are retried.
        handleError(e);
      }      
      catch (IOException e) {
        
        // Failed - on connection?
        request.response = new NullResponse();
        request.response.statusCode = 1;
        
        ConnManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetInfo = (ConnManager != null) ? ConnManager.getActiveNetworkInfo() : null;
        
        if ((NetInfo != null) && NetInfo.isConnected()) {
        
          request.response.responseCode  = -14;
        }
        else {
          
          request.response.responseCode  = -2;
        }
        
        Logger.logException(e);
      }
      catch (ParserConfigurationException e) {

        // Failed.
        request.response = new NullResponse();
        request.response.statusCode = 1;
        request.response.responseCode = -3;
        Logger.logException(e);
      }
      catch (SAXException e) {

        handleError(e);
      }
      catch (Exception e) {

        // Failed.
        request.response = new NullResponse();
        request.response.statusCode = 1;
        request.response.responseCode = -7;
        Logger.logException(e);
      }
      
      // If we are stopped or cancelled, just return
      synchronized (request.envelope.request.session.stopRequested) {
        
        // A stop requested during the fetch also skips the merge step below.
        if (request.envelope.request.session.stopRequested) {

          return null;
        }
      }
      
      // Append the results of the second search request
      if (request.type == 3) { 
             
        if (requestRecording != null) {

          // Results are merged only when the second request succeeded; a failed second request
          // leaves the main response as it is.
          if (requestRecording.response.statusCode == 0) {

            // Copy fields from recording response to full response
            SearchResponseParser searchResponse = (SearchResponseParser) requestRecording.response;
            SearchResponseParser actualResult = null;
           
            // Replace an error response with an empty search response
            if (request.response instanceof NullResponse) {

              // A failed main fetch is replaced by an empty search result, so the second request's
              // items are still delivered and reported as a success.
              request.response = new SearchResponseParser();
              actualResult = (SearchResponseParser)request.response;
              actualResult.results = new ItemList();
            }
            else {

              actualResult = (SearchResponseParser)request.response;
            }
            
            // The merged result always reports success, whatever code the main fetch returned.
            actualResult.responseCode = 0;
            actualResult.responseDetail = "Operation successful";
            actualResult.statusCode = 0;
            
            // Append both request and response
            actualResult.results.items.addAll(searchResponse.results.items);
          }
        }
      }
      /////////////////////////////////////////////////////////////////
    }
    
    return null;
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#onCancelled()
   */
  @Override
  protected final void onCancelled() {

    // If this is not cancelled by the session, notify them
    if ((request != null) && (request.envelope != null)) {

      if ((request.envelope.request != null) && (request.envelope.request.session != null)) {
        
        // Setting the shared stop flag lets other users of the same session see the cancellation.
        if (!request.envelope.request.session.stopRequested) {
          
          request.envelope.request.session.stopRequested  = true;
        }
      }
    }
    
    // Hide status dialog
    if (showDialog && (progressDialog != null)) {

      // Only the cancel path calls cancel() on the dialog directly; the success path uses
      // DismissDialogRunnable.
      progressDialog.cancel();
      progressDialog = null;
    }

    // Free wake lock
    if (useWakeLock && wakeLock != null) {
      
      wakeLock.release();
      wakeLock = null;
    }
    
    if (callback != null) {

      // The callback is told about the cancellation only if the task still holds it.
      callback.cancel();
    }

    // Remove references to completed tasks, to facilitate garbage collection
    request = null;
    serverUrl = null;
    callback = null;
    context = null;
    wakeLock = null;
    showDialog = false;
    
    // The framework's own handling runs last, after all local cleanup.
    super.onCancelled();
  }
}
/* EOF */
