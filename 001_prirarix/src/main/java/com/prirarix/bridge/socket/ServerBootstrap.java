/*
 * Listens on a port and hands each accepted socket to a fixed thread pool as a new Channel with
 * its own decode-then-encode handler list. bind loops forever, printing accept failures and
 * continuing.
 */
package com.prirarix.bridge.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 服务器启动类
 */
public class ServerBootstrap
{
    private static final int DEFAULT_PORT = 8889;
    private ServerSocket serverSocket;
    private ExecutorService executorService;
    private final int POOL_SIZE = 10;// 单个CPU线程池大小
    private Channel channel;

    public ServerBootstrap() throws IOException
    {
        this(DEFAULT_PORT);
    }

    public ServerBootstrap(int port) throws IOException
    {
        // The port is bound here, so a port already in use fails at construction with an
        // IOException.
        serverSocket = new ServerSocket(port);
        // The pool has ten threads per available processor, so 4 processors give 40 threads;
        // further connections queue until a thread is free.
        executorService = Executors
            .newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
    }

    public void bind()
    {
        while (true)
        {
            Socket socket = null;
            try
            {
                socket = serverSocket.accept();
                Channel channel =new Channel();
                channel.setSocket(socket);
                channel.setChannelHandlers(getChannelHandlers());
                executorService.execute(channel);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public Channel getChannel()
    {
        return channel;
    }

    public void setChannel(Channel channel)
    {
        this.channel = channel;
    }
    
    public List<ChannelHandler> getChannelHandlers()
    {
        List<ChannelHandler> list = new ArrayList<ChannelHandler>();
        // Order matters: encode casts the object that decode left on the channel to String, and
        // then closes the channel.
        list.add(new B2CDecode());
        list.add(new B2CEncode());
        return list;
    }
}
