/*
 * Encodes the previous handler's string result, caches it as the channel's response, and closes
 * the channel so that any later handlers are skipped.
 */
package com.prirarix.bridge.socket;

public class B2CEncode extends AbstractEncode{

	@Override
	public Object encode(Channel channel)
	{
		String str = (String) channel.getObject();
		String xmlbody = ParseXml.parseToChannel(str);
		channel.write(xmlbody);
		channel.close();
		System.out.println(Tools.logInfo()+"encode -- > parsetochannel success"+"["+str+"]");
		return xmlbody;
	} 

}
