/*
 * Unchecked exception carrying an HTTP code, a reason and an optional extra string. The
 * constructor taking only a throwable leaves reason null, and the one taking only a message sets
 * code 0.
 */
package cn.m4399.operate;

public class RpcException extends RuntimeException {

    private static final long serialVersionUID = -2875437994101380406L;

    private int code;
    private String reason;
    private String extra;

    public RpcException(Integer httpCode, String httpMsg) {
        super(buildMessage(httpCode, httpMsg));

        code = httpCode;
        reason = httpMsg;
    }

    public RpcException(Integer httpCode, Throwable throwable) {
        super(throwable);

        code = httpCode;
    }

    public RpcException(Integer httpCode, String httpMsg, Throwable throwable) {
        super(buildMessage(httpCode, httpMsg), throwable);

        code = httpCode;
        reason = httpMsg;
    }

    public RpcException(String httpMsg) {
        super(httpMsg);
        code = 0;
        reason = httpMsg;
    }

    /**
     * Example: code 404 and message "Not Found" give "RPCException: [404] : Not Found"; a null
     * code drops the bracket part and a null message leaves the text after the colon empty.
     */
    private static String buildMessage(Integer httpCode, String httpMsg) {
        StringBuilder result = new StringBuilder();
        result.append("RPCException: ");
        if (httpCode != null) {
            result.append("[").append(httpCode).append("]");
        }
        result.append(" : ");
        if (httpMsg != null) {
            result.append(httpMsg);
        }
        return result.toString();
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
