/*
 * Carries one received packet as immutable values: the outcome of the receive, the header fields
 * and this part's bytes. UdsService builds one per parsed packet, and receive hands out the shared
 * NONE when nothing arrived, so callers test getReceiveResult before reading the other fields.
 */
package io.arenadata.adcc.agent.ulp.jni;

/**
 * One received packet: the ULP header (sig, cnt, seq), the packet header (type and length of the
 * whole message) and this part's bytes.
 */
public class AdbccPacket {
    /**
     * What receive gives when no packet came within its wait.
     */
    public static final AdbccPacket NONE = new AdbccPacket(-1, "", 0, 0, 0, 0, new byte[0]);

    /**
     * Positive for a packet, where UdsService sets it to header length plus data length, e.g. 36 +
     * 100 = 136; -1 for NONE.
     */
    private final int receiveResult;
    private final String ulpHeaderSig;
    private final int ulpHeaderCnt;
    private final int ulpHeaderSeq;
    private final int packetHeaderType;
    private final int packetHeaderLength;
    private final byte[] receivingDataBuffer;

    public AdbccPacket(int receiveResult, String ulpHeaderSig, int ulpHeaderCnt, int ulpHeaderSeq,
                       int packetHeaderType, int packetHeaderLength, byte[] receivingDataBuffer) {
        this.receiveResult = receiveResult;
        this.ulpHeaderSig = ulpHeaderSig;
        this.ulpHeaderCnt = ulpHeaderCnt;
        this.ulpHeaderSeq = ulpHeaderSeq;
        this.packetHeaderType = packetHeaderType;
        this.packetHeaderLength = packetHeaderLength;
        this.receivingDataBuffer = receivingDataBuffer;
    }

    public int getReceiveResult() {
        return receiveResult;
    }

    public String getULPHeaderSig() {
        return ulpHeaderSig;
    }

    public int getULPHeaderCnt() {
        return ulpHeaderCnt;
    }

    public int getULPHeaderSeq() {
        return ulpHeaderSeq;
    }

    public int getPacketHeaderType() {
        return packetHeaderType;
    }

    public int getPacketHeaderLength() {
        return packetHeaderLength;
    }

    /**
     * The array is returned as is, so changes by a caller show in this packet.
     */
    public byte[] getReceivingDataBuffer() {
        return receivingDataBuffer;
    }
}
