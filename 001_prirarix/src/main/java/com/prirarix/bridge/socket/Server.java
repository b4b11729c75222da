/*
 * Starts the bridge from the command line. Three arguments give the port, the client config path
 * and a log file that replaces System.out; one argument gives only the port; any other count keeps
 * port 8080. start then opens the listening socket through ServerBootstrap and blocks in its
 * accept loop, so main does not return normally.
 */
package com.prirarix.bridge.socket;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * BOCOMMJAVA端侦听服务
 */
public class Server
{

    public int getDEFAULT_PORT() {
		return DEFAULT_PORT;
	}

	public void setDEFAULT_PORT(int port) {
		DEFAULT_PORT = port;
	}

	private int DEFAULT_PORT = 8080;
    
    public static PrintStream ps = null;

    public void start() throws IOException
    {
    	// This channel and its handler list are only stored on the bootstrap, because bind creates
    	// a fresh Channel for each connection; this constructor call still sets the shared
    	// Channel.logNum.
    	Channel channel = new Channel();
    	channel.setChannelHandlers(getChannelHandlers());
        ServerBootstrap strap = new ServerBootstrap(DEFAULT_PORT);
        strap.setChannel(channel);// 设置通道
        System.out.println(Tools.logInfo()+"Bocomm Java Socket Bridge server start.");
        strap.bind();
    }

    public List<ChannelHandler> getChannelHandlers()
    {
        List<ChannelHandler> list = new ArrayList<ChannelHandler>();
        list.add(new B2CDecode());
        list.add(new B2CEncode());
        return list;
    }
    public static void main(String[] args) throws IOException
    {
        //输出信息设置
        int port=8080;
        String logFile = "";
        if (args.length==3)
        {
       	    // A non-numeric port makes parseInt throw NumberFormatException, which main does not
       	    // catch.
       	    port = Integer.parseInt(args[0]);
       	 	ParseXml.xmlPath=args[1];
       	 	logFile = args[2];
       	 	// PrintStream(File) creates or truncates the file, so each start overwrites the
       	 	// previous log.
       	 	ps = new PrintStream(new File(logFile));//输出内容到文件
       	    System.setOut(ps);
            
        }else if (args.length == 1) {
        	//不输出日志到文件
        	port = Integer.parseInt(args[0]);
        }
        
        Server server = new Server();
        server.setDEFAULT_PORT(port);
        
        System.out.println(Tools.logInfo()+"java.vm.version        :"+System.getProperty("java.vm.version")+"@"+System.getProperty("java.vendor.url"));
        System.out.println(Tools.logInfo()+"Prirarix Bridge version   :"+"1.0");
        System.out.println(Tools.logInfo()+"logFile                :"+logFile);
        System.out.println(Tools.logInfo()+"default logLevel       :"+"");
        System.out.println(Tools.logInfo()+"socket                 :"+port);
        System.out.println(Tools.logInfo()+"java.ext.dirs          :"+System.getProperty("java.ext.dirs"));
        System.out.println(Tools.logInfo()+"Config xml path        :"+ParseXml.xmlPath);
        server.start();
    }

}
