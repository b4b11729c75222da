/*
 * Serves one accepted socket connection as a Runnable. run reads the request and builds the reply
 * through ParseXml.parseXml2, passes the channel through its handler list, and then writes the
 * reply as UTF-8 and closes the socket. Handlers share state through the channel: each handler's
 * return value is stored in object for the next one, write caches text in resBuffer, and close
 * sets a flag that stops the handler loop. The bytes sent to the client come from parseXml2 alone,
 * not from the handlers.
 */
package com.prirarix.bridge.socket;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

public class Channel implements Runnable{

	private Socket socket;
	private List<ChannelHandler> channelHandlers;
	private String resBuffer;
	/**
	 * Starts empty and is replaced only through setReqBuffer, so in run's flow the decode handler
	 * sees an empty string: decode yields "[parseXML]", and encode then yields
	 * "[returnXML[parseXML]]".
	 */
	private StringBuffer reqBuffer = new StringBuffer();
	private boolean flag=false;
	private Object object;
	/**
	 * Shared by every channel and reassigned by each no-arg constructor, so concurrent connections
	 * log whichever value was set last; the Socket constructor leaves it untouched.
	 */
	public static String logNum ;
	public Object getObject()
	{
		return object;
	}

	public void setObject(Object object)
	{
		this.object = object;
	}


	public void setChannelHandlers(List<ChannelHandler> channelHandlers)
	{
		this.channelHandlers = channelHandlers;
	}
	
	public Channel() {
		logNum = Tools.getLogNum();
	}

	public Channel(Socket socket)
	{
		this.socket = socket;
	}
	
	public Channel setSocket(Socket socket)
	{
		this.socket = socket;
		return this;
	}
	
	public Socket getSocket()
	{
		return socket;
	}

	private PrintWriter getWriter(Socket socket) throws IOException
	{
		OutputStream socketOut = socket.getOutputStream();
		return new PrintWriter(socketOut, true);
	}
	
	private DataOutputStream getOutputStream(Socket socket) throws IOException
	{
		OutputStream socketOut = socket.getOutputStream();
		return new DataOutputStream(socketOut);
	}
	
	private String getReply(Socket socket) throws IOException
	{
		InputStream socketIn = socket.getInputStream();
		ParseXml parse = new ParseXml();
		return parse.parseXml2(socketIn);
	}
	
	@SuppressWarnings("unused")
	private static void listXml(InputStream socketIn) throws IOException 
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(socketIn));   
		char[] c=new char[1000];
        br.read(c);
   
        String temp= new String(c);
       
        System.out.println("xml length --"+temp);
	}

	@Override
	public void run()
	{
		
		String reply = null;
		PrintWriter pw =null;
		DataOutputStream out = null;
		try 
		{
			System.out.println(Tools.logInfo()+"New connection accepted" + socket.getInetAddress() + ":" + socket.getPort());
			reply = getReply(socket);//获取请求的参数串,报文串
			System.out.println(Tools.logInfo()+logNum+"BOCOMB2COPReply=" + reply);
			out = getOutputStream(socket);
			
			invoke();//处理请求流水
			// A null reply covers the null returns of parseXml2 (missing tags, an unmatched
			// TranFlag, any exception, a null client result), so the client still gets an envelope
			// carrying the EBPY0000 code.
			if (reply == null) reply = "<BOCOMB2C><opRep><retCode>EBPY0000</retCode><errMsg>ERROR:报文处理失败</errMsg><opResult></opResult></opRep></BOCOMB2C>";//报文缺少标签、解析失败或与网关通讯失败
			out.write(reply.getBytes("utf-8"));
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if(pw != null)pw.close();
				if(socket != null)socket.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
		}
	}

	public void invoke()
	{
		if(channelHandlers != null && 
		   channelHandlers.size() > 0)
		{
			for (ChannelHandler handler : channelHandlers)
			{
				// Checked before each handler, so once a handler calls close, the remaining
				// handlers are skipped.
				if(flag)
				{
					return; //一次通讯结束
				}
					
				object = handler.messageReceived(this);
			}
		}
		
	}

	public void write(String msg)
	{
		//缓存消息
		resBuffer = msg;
	}
	
	public void close()
	{
		flag=true;
	}
	
	public StringBuffer getReqBuffer()
	{
		return reqBuffer;
	}

	public void setReqBuffer(StringBuffer reqBuffer) {
		this.reqBuffer = reqBuffer;
	}

}
