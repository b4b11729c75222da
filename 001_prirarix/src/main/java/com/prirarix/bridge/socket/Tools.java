/*
 * Formats the current local time and builds the log-line prefix and the short per-channel log tag.
 */
package com.prirarix.bridge.socket;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {

	public static String getDate()
	{
		long timeStamp = System.currentTimeMillis();
		Date curDate = new Date(timeStamp);
		// A new SimpleDateFormat is built on every call, so pool threads never share one instance.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeStampStr = fmt.format(curDate);
		return timeStampStr;
	}
	
	public static String logInfo(){
		return "["+getDate()+"] BOCBridge INFO ";
	}
	
	static String getLogNum() {
		String num = "";
		// Each call adds one hex digit from 0 to f, so the result looks like "000003b : ".
		num+= Integer.toHexString((int)Math.abs(Math.random()*16));
		num+= Integer.toHexString((int)Math.abs(Math.random()*16));
		return "00000"+num +" : ";
	}

	public static void main(String[] s)
	{
		System.out.println(System.getProperties());
		System.out.println(System.getenv());
		System.out.println(Thread.currentThread().getName());
		System.out.println(Tools.getDate());
	}
}
