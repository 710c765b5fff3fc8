/*
 * Collects the parts of one message by sequence number and joins them in sequence order. A caller
 * adds each part, checks isComplete, then calls getData; type and total length travel alongside
 * for whoever decodes the joined bytes.
 */
package io.arenadata.adcc.agent.ulp;

import java.io.ByteArrayOutputStream;

/**
 * One message from the database, gathered from its cnt parts.
 */
public class UlpMessage {
    private final byte[][] parts;
    private int received;
    private int type;
    private int totalLength;

    public UlpMessage(String sig, int cnt, int totalLength) {
        this.parts = new byte[cnt][];
        this.totalLength = totalLength;
    }

    /**
     * seq runs from 1 to cnt; a part that comes again replaces the earlier one.
     */
    public void add(int seq, byte[] data) {
        // A seq outside 1..cnt throws ArrayIndexOutOfBoundsException.
        if (parts[seq - 1] == null) {
            // received counts filled slots, so a repeated seq cannot make the message complete
            // early.
            received++;
        }
        parts[seq - 1] = data;
    }

    public boolean isComplete() {
        return received == parts.length;
    }

    public byte[] getData() {
        // totalLength only sizes the starting buffer; the result's length is the sum of the part
        // lengths.
        ByteArrayOutputStream data = new ByteArrayOutputStream(totalLength);
        for (byte[] part : parts) {
            data.writeBytes(part);
        }
        return data.toByteArray();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }
}
