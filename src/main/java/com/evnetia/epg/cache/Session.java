package com.evnetia.epg.cache;

import java.util.Vector;

/**
 * Process-wide singleton for the current viewing state. Fields start as null except the message
 * list.
 */
public final class Session {
    private static Session INSTANCE = new Session();

    // Current Tuned Channel 
    private Channel channel;

    // Current Tuned "On Screen" or focused program
    private Program program;

    // Detailed content of the program being viewed on screen
    private ProgramDetail detail;

    // Current set of display messages
    private Vector messages;


	private Session() {
		messages = new Vector();
	}

	
    /**
     * @return the channel
     */
    public final Channel getChannel() {
        return channel;
    }

    /**
     * @param c the channel to set
     */
    public final void setChannel(Channel c) {
        channel = c;
    }

    /**
     * @return the program
     */
    public final Program getProgram() {
        return program;
    }

    /**
     * @param p the program to set
     */
    public final void setProgram(Program p) {
        program = p;
    }

    /**
     * @return the detail
     */
    public final ProgramDetail getDetail() {
        return detail;
    }

    /**
     * @param d the detail to set
     */
    public final void setDetail(ProgramDetail d) {
        detail = d;
    }
    
	public final void clearMessages() {
		messages.removeAllElements();
	}
	
	public final void addMessage(String message) {
		messages.addElement(message);
	}
	
	/**
	 * Returns the live Vector, so clearMessages also empties any reference a caller is holding.
	 */
	public final Vector getMessages() {
		return messages;
	}
	
	/**
	 * Get Singleton Instance of this session
	 * 
	 * @return Session
	 */
	public static Session getInstance() {
	    return INSTANCE;
	}
}
