/*
 * Value object describing an operation's outcome: a code, a success flag, a message and an
 * optional payload. Codes 0 to 9 are general outcomes, and 181 to 188 are what isNetworkError
 * treats as network errors. Shared instances cover plain success, failure and timeout.
 * Constructors take either message text or a string resource id, which ResUtils resolves to text
 * at once. The copy constructors take code, message and flag from another result of any type, and
 * optionally a new payload.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class OperationResult<Data> implements Serializable {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_CANCELLED = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_FAILED = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;

    /**
     * The base value 180 lies outside isNetworkError's range: a result with code 180 returns
     * false, one with 185 returns true.
     */
    public static final int CODE_NETWORK_BASE = 180;
    public static final int CODE_NETWORK_181 = 181;
    public static final int CODE_NETWORK_182 = 182;
    public static final int CODE_NETWORK_183 = 183;
    public static final int CODE_NETWORK_184 = 184;
    public static final int CODE_NETWORK_185 = 185;
    public static final int CODE_NETWORK_186 = 186;
    public static final int CODE_NETWORK_187 = 187;
    public static final int CODE_NETWORK_188 = 188;


    public final static transient OperationResult<Void> SUCCESS_RESULT = new OperationResult<Void>(CODE_SUCCESS, true, "success");
    public static final transient OperationResult<Void> FAILED_RESULT = new OperationResult<Void>(CODE_FAILED, false, "failed");
    @SuppressWarnings("rawtypes")
    public static final transient OperationResult SUCCESS = SUCCESS_RESULT;
    @SuppressWarnings("rawtypes")
    public static final transient OperationResult STATUS_OK = SUCCESS_RESULT;
    @SuppressWarnings("rawtypes")
    public static final transient OperationResult STATUS_FAILED = FAILED_RESULT;
    /**
     * TIMEOUT shares CODE_FAILED with FAILED_RESULT, so only its message tells the two apart.
     */
    public static final transient OperationResult<Void> TIMEOUT = new OperationResult<Void>(CODE_FAILED, false, "timeout");
    private final int code;
    private final String message;
    private final boolean success;
    /**
     * The payload is transient, so a serialized and restored result has null data. Only the
     * constructors set it.
     */
    private transient Data data;

    public OperationResult(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    public OperationResult(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    public OperationResult(int code, boolean success, int msgRes) {
        // The resource is resolved here, so message holds the text, not the id.
        this(code, success, ResUtils.getStringById(msgRes));
    }

    public OperationResult(int code, boolean success, int msgRes, Data data) {
        this(code, success, msgRes);
        this.data = data;
    }

    /**
     * Copies code, message and flag but not data. This lets a result be re-wrapped under another
     * Data type, as WebPayHandler does with a failed JSON result.
     */
    public OperationResult(OperationResult<?> origin) {
        this.code = origin.code;
        this.message = origin.message;
        this.success = origin.success;
    }

    public OperationResult(OperationResult<?> origin, Data data) {
        this(origin);
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isNetworkError() {
        // Inclusive range 181 to 188.
        return code >= CODE_NETWORK_181 && code <= CODE_NETWORK_188;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public final Data getData() {
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return "Result{" +
                "mCode=" + code +
                ", mMessage='" + message + '\'' +
                ", mSuccess=" + success +
                ", mData=" + data +
                '}';
    }
}
