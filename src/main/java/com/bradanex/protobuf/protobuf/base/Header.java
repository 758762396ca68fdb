package com.bradanex.protobuf.protobuf.base;

/**
 * @desc 协议包头，16个字节，位于protobuf包体之前
 * <pre>
 * int   length     整个包的长度（包头 + 包体）
 * short version
 * short flag
 * short serviceId
 * short commandId
 * short seqnum
 * short reserved
 * </pre>
 * The short fields are read back as unsigned values (0..65535).
 */
public class Header {

    public static final int HEADER_LENGTH = 16;

    private int length;
    private int version;
    private int flag;
    private int serviceId;
    private int commandId;
    private int seqnum;
    private int reserved;

    /**
     * The length must be set beforehand to the whole packet size, header included.
     */
    public DataBuffer encode() {
        DataBuffer db = new DataBuffer(HEADER_LENGTH);
        db.writeInt(length);
        db.writeShort((short) version);
        db.writeShort((short) flag);
        db.writeShort((short) serviceId);
        db.writeShort((short) commandId);
        db.writeShort((short) seqnum);
        db.writeShort((short) reserved);
        return db;
    }

    /**
     * Reads the 16 header bytes from buffer, which then stands at the start of the body. Returns
     * false, reading nothing, when fewer than 16 bytes are left.
     */
    public boolean decode(DataBuffer buffer) {
        if (buffer == null || buffer.readableBytes() < HEADER_LENGTH) {
            return false;
        }
        length = buffer.readInt();
        version = buffer.readShort() & 0xFFFF;
        flag = buffer.readShort() & 0xFFFF;
        serviceId = buffer.readShort() & 0xFFFF;
        commandId = buffer.readShort() & 0xFFFF;
        seqnum = buffer.readShort() & 0xFFFF;
        reserved = buffer.readShort() & 0xFFFF;
        return true;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public int getSeqnum() {
        return seqnum;
    }

    public void setSeqnum(int seqnum) {
        this.seqnum = seqnum;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    @Override
    public String toString() {
        return "Header [length=" + length + ", version=" + version + ", flag=" + flag
                + ", serviceId=" + serviceId + ", commandId=" + commandId
                + ", seqnum=" + seqnum + ", reserved=" + reserved + "]";
    }
}
