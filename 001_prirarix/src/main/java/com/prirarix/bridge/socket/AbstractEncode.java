/*
 * Turns each handler callback into a subclass-defined encode step and returns its result.
 */
package com.prirarix.bridge.socket;

public abstract class AbstractEncode implements ChannelHandler{

	@Override
	public Object messageReceived(Channel channel)
	{
		return encode(channel);
	}

	public abstract Object encode(Channel channel);

}
