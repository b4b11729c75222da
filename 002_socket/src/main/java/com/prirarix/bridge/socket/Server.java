/*
 * Starts the socket bridge from the command line. main reads the port, the client config path and
 * a log file, and redirects System.out to that file. start() then builds one Channel with the
 * handler list and binds a ServerBootstrap on the port.
 */
package com.prirarix.bridge.socket;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Server {

	/**
	 * main always overwrites this, so 8080 takes effect only if start() runs without
	 * setDEFAULT_PORT.
	 */
	private int DEFAULT_PORT = 8080;

	public static PrintStream ps = null;

	/**
	 * @return the port
	 */
	public int getDEFAULT_PORT() {
		return DEFAULT_PORT;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setDEFAULT_PORT(int port) {
		DEFAULT_PORT = port;
	}

	public void start() throws IOException {
		 
		// The no-arg constructor also refreshes the static logNum that every log line uses.
		Channel channel = new Channel();
		channel.setChannelHandlers(getChannelHandlers());
		ServerBootstrap strap = new ServerBootstrap(DEFAULT_PORT);
		strap.setChannel(channel);
		System.out.println(Tools.logInfo() + "Bocomm Java Socket Bridge server start.");
		strap.bind();
	}

	/**
	 * 
	* @Title: getChannelHandlers 
	* @Description: 获取报文编解码处理器 
	* @return List<ChannelHandler>
	 */
	public List<ChannelHandler> getChannelHandlers() {
		List<ChannelHandler> list = new ArrayList<ChannelHandler>();
		// Channel.invoke runs these in list order, so decoding comes before encoding, and either
		// handler can stop the chain by calling close().
		list.add(new B2CDecode());
		list.add(new B2CEncode());
		return list;
	}

	public static void main(String[] args) throws IOException {
		int port = 8891;
		String logFile = "";
		
		// Three arguments give port, config path and log file, and one gives the port only. Any
		// other count keeps port 8891 and leaves ParseXml.xmlPath null. A non-numeric port throws
		// from parseInt and ends main.
		if (args.length == 3) {
			port = Integer.parseInt(args[0]);
			ParseXml.xmlPath = args[1];
			logFile = args[2];
			ps = new PrintStream(new File(logFile));
			// From here on, every System.out line, including ParseXml's request and response logs,
			// goes to the log file.
			System.setOut(ps);			
		} else if (args.length == 1) {
			port = Integer.parseInt(args[0]);
		}
					
		Server server = new Server();
		server.setDEFAULT_PORT(port);
		
		System.out.println(Tools.logInfo() + "java.vm.version        :"+System.getProperty("java.vm.version") + "@"+System.getProperty("java.vendor.url"));
		System.out.println(Tools.logInfo() + "Prirarix Bridge version   :" + "1.0");
		System.out.println(Tools.logInfo() + "logFile                :" + logFile);
		System.out.println(Tools.logInfo() + "default logLevel       :");
		System.out.println(Tools.logInfo() + "socket                 :" + port);
		System.out.println(Tools.logInfo() + "java.ext.dirs          :" + System.getProperty("java.ext.dirs"));
		System.out.println(Tools.logInfo() + "Config xml path        :" + ParseXml.xmlPath);
		
		server.start();
	}

}
