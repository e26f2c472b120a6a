/*
 * Carries HandlerMessage values through the Android message queue: post wraps one in a Message,
 * and handleMessage unwraps it for onMessage, which subclasses override.
 */
package app.log;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler
{
	public final void post(HandlerMessage item)
	{
		Message message = new Message();
		message.what = item.code;
		message.obj = item.payload;
		sendMessage(message); // calls our handleMessage method below
	}

	@Override
	public void handleMessage(Message message)
	{
		onMessage(new HandlerMessage(message));
	}

	protected void onMessage(HandlerMessage item)
	{
	}
}
