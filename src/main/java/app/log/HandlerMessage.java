package app.log;

import android.os.Message;

/**
 * Utility class for composing messages to pass to a Handler.
 */
public final class HandlerMessage
{
	/**
	 * Mirrors Message.obj and Message.what.
	 */
	public Object payload = null;
	public int code = 0;

	public HandlerMessage()
	{
	}

	public HandlerMessage(Message message)
	{
		payload = message.obj;
		code = message.what;
	}
}
