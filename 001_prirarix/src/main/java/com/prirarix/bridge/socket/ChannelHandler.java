package com.prirarix.bridge.socket;

/**
 * 通道处理接口定义
 */
public interface ChannelHandler {

	/**
	 * 宏观上对一次messageReceived的处理抽象
	 * @param channel 通道
	 */
	Object messageReceived(Channel channel);
	
}
