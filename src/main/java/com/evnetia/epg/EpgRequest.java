/*
 * Holds one EPG request's argument, its type code and a done flag.
 */
package com.evnetia.epg;

public final class EpgRequest 
	{
	public Object argument = null;
	public int type = -1;
	public boolean done = false;
	
	public EpgRequest(Object arg, int type) 
		{
		this.argument = arg;
		this.type = type;
		}
	}
