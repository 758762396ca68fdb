package com.bradanex.protobuf.imservice.network;

import com.bradanex.protobuf.protobuf.base.DataBuffer;
import com.bradanex.protobuf.protobuf.base.Header;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.GeneratedMessageLite;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * @desc 到消息服务器的TCP连接（Netty 3）。
 * Each packet starts with a 4-byte length of the whole packet, so the frame decoder hands the
 * handler one complete packet (header + body) per ChannelBuffer.
 */
public class SocketThread extends Thread {
    private static Logger logger = Logger.getLogger(SocketThread.class);

    /** Largest packet accepted from the server. */
    private static final int MAX_FRAME_LENGTH = 4 * 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    private ClientBootstrap clientBootstrap = null;
    private ChannelFactory channelFactory = null;
    private volatile Channel channel = null;
    private volatile boolean closed = false;
    private String strHost = null;
    private int nPort = 0;

    public SocketThread(String strHost, int nPort, SimpleChannelHandler handler) {
        this.strHost = strHost;
        this.nPort = nPort;
        init(handler);
    }

    /**
     * Connects, then keeps the thread until the connection is closed and frees the Netty threads.
     */
    @Override
    public void run() {
        if (doConnect()) {
            Channel current = channel;
            if (current != null) {
                current.getCloseFuture().awaitUninterruptibly();
            }
        }
        releaseResources();
    }

    protected void init(final SimpleChannelHandler handler) {
        channelFactory = new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        clientBootstrap = new ClientBootstrap(channelFactory);
        clientBootstrap.setOption("connectTimeoutMillis", CONNECT_TIMEOUT_MS);
        clientBootstrap.setOption("keepAlive", true);
        clientBootstrap.setOption("reuseAddress", true);
        clientBootstrap.setOption("tcpNoDelay", true);
        clientBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline pipeline = Channels.pipeline();
                // the channel is known from its opening, before channelConnected (which logs in)
                pipeline.addLast("channel", new SimpleChannelUpstreamHandler() {
                    @Override
                    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
                        channel = e.getChannel();
                        super.channelOpen(ctx, e);
                    }
                });
                // the length field covers the whole packet, itself included, hence -4
                pipeline.addLast("decoder", new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, -4, 0));
                if (handler != null) {
                    pipeline.addLast("handler", handler);
                }
                return pipeline;
            }
        });
    }

    /**
     * Blocks until the connection is made or has failed. A failure also reaches the handler's
     * exceptionCaught.
     *
     * @return true when connected
     */
    public boolean doConnect() {
        if (clientBootstrap == null || strHost == null || nPort <= 0) {
            logger.e("socket#doConnect, no server address, host:%s port:%d", strHost, nPort);
            return false;
        }
        Channel current = channel;
        if (current != null && current.isConnected()) {
            return true;
        }
        try {
            closed = false;
            logger.i("socket#doConnect, host:%s port:%d", strHost, nPort);
            ChannelFuture future = clientBootstrap.connect(new InetSocketAddress(strHost, nPort));
            channel = future.getChannel();
            future.awaitUninterruptibly();
            if (!future.isSuccess()) {
                logger.e("socket#doConnect failed: %s", String.valueOf(future.getCause()));
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.e("socket#doConnect error: %s", e.toString());
            return false;
        }
    }

    /**
     * Closes the connection without waiting; run then frees the Netty threads.
     */
    public void close() {
        closed = true;
        Channel current = channel;
        if (current != null) {
            current.close();
        }
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * True after close, and whenever there is no connected channel.
     */
    public boolean isClose() {
        Channel current = channel;
        return closed || current == null || !current.isConnected();
    }

    /**
     * Writes header + body. The header's length must already be the whole packet size. Returns
     * false when not connected; otherwise the write runs in the background.
     */
    public boolean sendRequest(GeneratedMessageLite requestMessage, Header header) {
        Channel current = channel;
        if (requestMessage == null || header == null || current == null || !current.isConnected()) {
            logger.e("socket#sendRequest, not connected");
            return false;
        }
        int bodySize = requestMessage.getSerializedSize();
        DataBuffer pdu = new DataBuffer(Header.HEADER_LENGTH + bodySize);
        pdu.writeDataBuffer(header.encode());
        pdu.writeBytes(requestMessage.toByteArray());
        current.write(pdu.getOriginalBuffer());
        return true;
    }

    private void releaseResources() {
        if (clientBootstrap != null) {
            clientBootstrap.releaseExternalResources();
        }
    }
}
