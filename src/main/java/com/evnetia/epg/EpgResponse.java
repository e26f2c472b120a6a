/*
 * Pairs a response payload with the EpgRequest it answers.
 */
package com.evnetia.epg;

public final class EpgResponse 
	{
	public Object payload = null;
	public EpgRequest request = null;
	
	public EpgResponse(Object payload, EpgRequest r) 
		{
		this.payload = payload;
		request = r;
		}
	}
