/*
 * Receives numbered notifications and commands, each with an optional payload object.
 */
package com.calvabex.upnpserver;

public interface MediaListener {
    public void onNotified(int type,Object object);
    public void onCommand(int resId,final Object item);
}
