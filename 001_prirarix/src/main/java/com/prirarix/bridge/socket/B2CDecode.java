/*
 * Decodes by wrapping the channel's request buffer text in a bracketed prefix, logging it and
 * returning that string.
 */
package com.prirarix.bridge.socket;

public class B2CDecode extends AbstractDecode{

	@Override
	public Object decode(Channel channel)
	{
		String xmlbody = ParseXml.parseXml(channel.getReqBuffer().toString());
		System.out.println(Tools.logInfo()+"decode -- > parsexml success"+"["+xmlbody+"]");
		return xmlbody;
	}

}
