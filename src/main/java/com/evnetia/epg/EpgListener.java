/*
 * Callback pair through which EPG results and errors reach a caller, tagged with the request type.
 */
package com.evnetia.epg;

public abstract interface EpgListener
    {
    public void onResponse(int type, EpgResponse response);

    public void onError(int type, EpgResponse response); 
    }
