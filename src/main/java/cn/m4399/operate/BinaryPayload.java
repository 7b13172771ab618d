/*
 * Pairs a byte array with a compressed flag. Code in the same package reads the fields directly,
 * because the constructor is the only public way to set them.
 */
package cn.m4399.operate;

public final class BinaryPayload {
    boolean compressed;
    byte[] data;

    public BinaryPayload(boolean compressed, byte[] data) {
        this.compressed = compressed;
        this.data = data;
    }

    private boolean isCompressed() {
        return compressed;
    }

    private void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    private byte[] getData() {
        return data;
    }

    private void setData(byte[] data) {
        this.data = data;
    }
}
