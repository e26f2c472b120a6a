/*
 * Pairs an adapter object with the callback that receives forwarded booster events.
 */
package app.soltetia;

import device.booster.BiCallback;

public final class Link {
	public Object adapter;
	public BiCallback address;
}
