package com.bradanex.protobuf.imservice.network;

import com.bradanex.protobuf.imservice.manager.IMHeartBeatManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.utils.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * @desc 消息服务器连接的事件处理，转给IMSocketManager（与MergeJanusAndIM的WebSocket通道相同）
 */
public class MsgServerHandler extends SimpleChannelHandler {
    private static Logger logger = Logger.getLogger(MsgServerHandler.class);

    private final String type;

    /**
     * @param type passed on to IMSocketManager.onMsgServerConnected, as the socket creator got it
     */
    public MsgServerHandler(String type) {
        this.type = type;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelConnected(ctx, e);
        logger.d("channel#channelConnected");
        IMSocketManager.instance().onMsgServerConnected(type);
    }

    /**
     * Only a connection that was made reports a disconnect; a failed connect goes through
     * exceptionCaught.
     */
    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelDisconnected(ctx, e);
        logger.d("channel#channelDisconnected");
        IMSocketManager.instance().onMsgServerDisconn();
        IMHeartBeatManager.instance().onMsgServerDisconn();
    }

    /**
     * Each message is one whole packet (header + body) cut by the frame decoder.
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        super.messageReceived(ctx, e);
        Object message = e.getMessage();
        if (message instanceof ChannelBuffer) {
            IMSocketManager.instance().packetDispatch((ChannelBuffer) message);
        }
    }

    /**
     * Before the connection is made the error is a failed connect. Afterwards the channel is
     * closed, which reports the disconnect.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        logger.e("channel#exceptionCaught: %s", String.valueOf(e.getCause()));
        if (e.getChannel().isConnected()) {
            e.getChannel().close();
        } else {
            IMSocketManager.instance().onConnectMsgServerFail();
        }
    }
}
