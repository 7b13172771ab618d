/*
 * Holds the inherited data payload together with the ParamStore that owns it, a status and an
 * operation type. A label and start and end times can be set after construction, and only the
 * owner can be read back here.
 */
package cn.m4399.operate;

public final class Packet extends BasePacket {
    public final ParamStore getOwner() {
        return owner;
    }

    private ParamStore owner;
    private int status;
    private String operationType;
    private String label;
    private long startTime;
    private long endTime;

    public Packet(ParamStore owner, int status, String operationType, byte[] data) {
        this.status = status;
        this.operationType = operationType;
        this.owner = owner;
        this.data = data;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
