package com.bradanex.protobuf.protobuf.base;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * @desc 数据缓冲区，对Netty的ChannelBuffer的简单封装（大端字节序）
 */
public class DataBuffer {

    private ChannelBuffer buffer;

    public DataBuffer() {
        buffer = ChannelBuffers.dynamicBuffer();
    }

    /**
     * Wraps a received buffer; reading starts at its reader index.
     */
    public DataBuffer(ChannelBuffer binaryBuffer) {
        buffer = binaryBuffer;
    }

    /**
     * The capacity is a first size only: the buffer grows if more is written.
     */
    public DataBuffer(int length) {
        buffer = ChannelBuffers.dynamicBuffer(length);
    }

    public ChannelBuffer getOriginalBuffer() {
        return buffer;
    }

    /**
     * A copy of the bytes not read yet, so exactly what was written when nothing was read.
     */
    public byte[] array() {
        byte[] data = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), data);
        return data;
    }

    public int readableBytes() {
        return buffer.readableBytes();
    }

    public void writeInt(int value) {
        buffer.writeInt(value);
    }

    public int readInt() {
        return buffer.readInt();
    }

    public void writeShort(short value) {
        buffer.writeShort(value);
    }

    public short readShort() {
        return buffer.readShort();
    }

    public void writeBytes(byte[] bytes) {
        buffer.writeBytes(bytes);
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return bytes;
    }

    /**
     * Appends the unread bytes of inputBuffer; inputBuffer itself is not consumed.
     */
    public void writeDataBuffer(DataBuffer inputBuffer) {
        if (inputBuffer == null) {
            return;
        }
        ChannelBuffer src = inputBuffer.buffer;
        buffer.writeBytes(src, src.readerIndex(), src.readableBytes());
    }
}
