package cn.m4399.operate;

/**
 * The accessors are private, so other classes read and write the package-private fields directly.
 */
public final class BinaryPayload {
    boolean flag;
    byte[] data;

    public BinaryPayload(boolean flag, byte[] data) {
        this.flag = flag;
        this.data = data;
    }

    private boolean isFlag() {
        return flag;
    }

    private void setFlag(boolean flag) {
        this.flag = flag;
    }

    private byte[] getData() {
        return data;
    }

    private void setData(byte[] data) {
        this.data = data;
    }
}
