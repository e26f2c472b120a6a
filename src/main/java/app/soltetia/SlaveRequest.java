package app.soltetia;

import app.netaddr.LockHolder;

/* Request handled by the service timer. */
 
public final class SlaveRequest {
	public int code; 	//Slave Request code which is a message code
	/**
	 * onTimer also treats any other mode as a message request that falls through with no action.
	 */
	public int mode;	//0: write request, 1: command request
	/**
	 * Request 25 needs at least 4 bytes or the value is ignored.
	 */
	public int size;	//Size of the parameter in bytes
	public Object payload; // the request value
	public boolean enabled; //notification requested flag
	public int value; // parameter value
	public LockHolder info;	

	public SlaveRequest(){
		info = new LockHolder();
		// -1 means no parameter was given.
		value = -1;
	}
	public SlaveRequest(int code, boolean enabled){
		info = new LockHolder();
		this.code = code;
		mode = 1;
		// With mode 1 this makes a command request carrying no parameter.
		size = 0; //Zero as not used
		this.enabled = enabled; //notification requested flag
		value = -1;
	}
}
