package com.calvabex.upnpserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import app.log.Logger;

import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.AppPreferences;

import java.util.Vector;

/**
 * Singleton bridge to the UPnP service over Messengers. Incoming messages are fanned out to all
 * registered listeners on the thread that created the instance.
 */
public final class ServerConnector extends Handler {

	// Messengers.
	private Messenger selfMessenger   = null;
	private Messenger serverMessenger = null;
	private static ServerConnector instance  = null;

	

	// Service Connection.
	private ServiceConnection serviceConnection = null;

	// Boolean Flag to check bound or not and register for event for activities.
	private boolean bound = false;
	
	// Registered listeners with us.
	Vector<MediaListener> listeners = new Vector<MediaListener>();
	
	/**
	 * Private constructor for the class as it is designed
	 * to be singleton.
	 */
	private ServerConnector() {
		selfMessenger = new Messenger(this);
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				serverMessenger = new Messenger(service);
				// Message 18 is sent first on connect, and then the info request.
				send(18,null);
				requestInfo();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serverMessenger = null;
			}
		};
		
	}

	/**
	 * We are communication with UpNP service using this handler and this
	 * handler callback gives us comes messages from UpNP service.
	 * Messages 0 to 8 are notifications, all others are commands.
	 */
	public void handleMessage(Message msg) {
		// Ids 0 to 8 go to onNotified and all others go to onCommand.
		if(listeners != null && listeners.size() > 0) {
			for(int i=0; i<listeners.size(); i++) {
				if(msg.what >= 0 &&
				   msg.what <= 8) {
				    listeners.elementAt(i).onNotified(msg.what, msg.obj);
				} else {
					listeners.elementAt(i).onCommand(msg.what, msg.obj);
				}
			}
		}
	}

	/**
	 * Sends message 1 to the server.
	 */
	public void requestInfo() {
		post(1, null);
	}
	
	/**
	 * Sends message 8 with the given flag to the server.
	 * 
	 * @param repeat
	 */
	public void sendFlag(final Boolean repeat) {
		post(8, repeat);
	}
	
	/**
	 * Sends message 14 to the server.
	 */
	public void requestRefresh() {
		post(14, null);
	}
	
	
	/**
	 * Send Custom async message.
	 * 
	 * @param what
	 */
	public void send(final int what,final Object item) {
		post(what, item);
	}
	
	
	/**
	 * Send the message to UPnP Media server
	 * 
	 * @param what
	 */
	private void post(final int what,final Object item) {

		// Before the service connects, messages are dropped silently; send failures are ignored as
		// well.
		if (serverMessenger != null) {
			try {
				Message msg = Message.obtain(null, what);
				// replyTo lets the service answer back into handleMessage.
				msg.replyTo = selfMessenger;
				msg.obj = item;
				serverMessenger.send(msg);
			} catch (Exception e) {

			}
		}
		
	}
	
	
	/**
	 *  Method to connect to starter service.
	 */
	public static ServerConnector connect(final Context context,final boolean reInit ) {
		
	      return(connectWithListener(context, reInit, null));	
	}
	
	/**
	 *  Method to connect to starter service.
	 */
	public static ServerConnector connectWithListener(final Context context,
		    final boolean reInit,final MediaListener listener) {

	      HavaEntry havaEntry = HavaManager.getInstance(context.getApplicationContext())
			                             .getSelectedEntry();
	    ServerConnector connector    = null;
	      // A connector exists only when an entry is selected, that entry is not local, and the
	      // UPnP preference is "1". Otherwise the result is null.
	      if(havaEntry != null && !havaEntry.isAslLocal() && AppPreferences.getUpnpServer(
			                      context.getApplicationContext()).equalsIgnoreCase("1")) {
				
			   Intent starterService = new Intent(context, UPnPServer.class);
			   context.startService(starterService);
    
		      if(instance == null) {
			    instance = new ServerConnector();
		      }
		      
		      // Add the listener to our local list.
		      if(listener != null) {
		    	   instance.addListener(listener);
		      }
		      
		
			  if(!instance.bound) {
				   // Flag 0 binds without auto-create, relying on the startService call above. The
				   // binding is made once per instance, so later calls re-request info only when
				   // reInit is set.
				   context.bindService(starterService, instance.serviceConnection, 0);
				   instance.bound = true;
			 } else if(reInit){
		    	   instance.post(1, null);
		     }
			  
			  connector = instance;
	      }
		
		return connector;	
	}
	
	/**
	 * Method to disconnect from UPnP Server Operation.
	 * 
	 */
	public static void disconnect(final Context context) {
		disconnectWithListener(context,null);
	}
	
	/**
	 * Method to disconnect from UPnP Server Operation.
	 * 
	 */
	public static void disconnectWithListener(final Context context,final MediaListener listener) {
		
		final Intent starterService = new Intent(context,UPnPServer.class);
		
		if(instance != null) {
		   if(instance.bound) {
			    context.unbindService(instance.serviceConnection);
			    instance.bound = false;
		   }
		   
		   // A null listener only logs a warning here.
		   instance.removeListener(listener);
		 
		   if(instance.listeners.size() > 0) {
			   Logger.error("At stopping time we have registered callback this is unlikely. FIXMEEEE");
		   }
		   // All listeners are dropped regardless, so a later connect starts with an empty list.
		   instance.listeners.removeAllElements();
		}
		
		// Stop the service now. 
		context.stopService(starterService);
	}
	
	/**
	 * Method to register the callback for status listener.
	 * 
	 * @param listener
	 */
	public void addListener(final MediaListener listener) {
		boolean alreadyRegistered = false;
		
		for(int i=0;i<listeners.size(); i++) {
			// Listeners are matched by identity, so registering the same listener twice is
			// ignored.
			if(listener == listeners.elementAt(i)) {
				alreadyRegistered = true;
				break;
			}
		}
		
		if(!alreadyRegistered) {
		    listeners.addElement(listener);
		} else {
			Logger.warning("Already registered for callback why again. FIXMEEE");
		}
	}
	
	
	/**
	 * Remove the callback from the current list.
	 * @param listener
	 */
	public void removeListener(final MediaListener listener) {
		int index = -1;
		for(int i=0; i<listeners.size(); i++) {
			if(listener == listeners.elementAt(i)) {
				index = i;
				break;
			}
		}
		
		if(index >= 0) {
			listeners.remove(index);
		} else {
			Logger.warning("Activity did not registered with us and trying to unregister. FIXMEEE");
		}
	}
	
	/*
	 * Description: Gets the class instance.
	 */
	public static ServerConnector getInstance(){
		// Returns null until connectWithListener has created the instance.
		return instance;
	}
}
