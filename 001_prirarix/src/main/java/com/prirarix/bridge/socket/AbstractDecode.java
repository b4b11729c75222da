/*
 * Turns each handler callback into a subclass-defined decode step whose result is returned
 * unchanged.
 */
package com.prirarix.bridge.socket;

/**
 * 解码器
 */
public abstract  class AbstractDecode implements ChannelHandler{

	@Override
	public Object messageReceived(Channel channel)
	{
		return decode(channel);
	}
	
	public abstract Object decode(Channel channel);

}
