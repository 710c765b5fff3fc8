/*
 * Carries one metric record as plain int and long fields, each read through a getter, and prints
 * all of them in toString for logging. Only packetType has a setter. The class assigns no other
 * field itself, so each one stays at the Java default of zero unless something outside this class
 * sets it.
 */
package io.arenadata.adcc.agent.ulp.jni;

public class NodeMetric {
    private int ReceiveResult;
    private int tmid;
    private int ssid;
    private int ccnt;
    private int nid;
    private int segid;
    private long rowsout;
    private long sec;
    private long usec;

    private int errno;
    private int packetType;

    public int getReceiveResult() {
        return ReceiveResult;
    }

    public int getErrno() {
        return errno;
    }
    public int getTmid() {
        return tmid;
    }
    public int getSsid() {
        return ssid;
    }
    public int getCcnt() {
        return ccnt;
    }
    public int getNid() {
        return nid;
    }
    public int getSegid() {
        return segid;
    }
    public long getRowsout() {
        return rowsout;
    }
    public long getSec() {
        return sec;
    }
    public long getUsec() {
        return usec;
    }

    /**
     * packetType is the only field that a public method can change after construction.
     */
    public int getPacketType() { return packetType; }
    public void setPacketType(int packetType) {
        this.packetType = packetType;
    }

    @Override
    public String toString() {
        // Lists all eleven fields by name in declaration order, so a new field shows in logs only
        // if it is added here.
        return "NodeMetric{" +
                "ReceiveResult=" + ReceiveResult +
                ", tmid=" + tmid +
                ", ssid=" + ssid +
                ", ccnt=" + ccnt +
                ", nid=" + nid +
                ", segid=" + segid +
                ", rowsout=" + rowsout +
                ", sec=" + sec +
                ", usec=" + usec +
                ", errno=" + errno +
                ", packetType=" + packetType +
                '}';
    }
}
