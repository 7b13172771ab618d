/*
 * Runs a reflective RPC call for a method annotated with OperationType, and throws
 * IllegalStateException when the annotation is absent. It rejects the main thread, builds a
 * ParamsRpcRequest with a fresh id from the counter, and serializes it. SyncRequest then runs it
 * synchronously over the configured client, with the secure flag set by a Secure annotation.
 * ResponseDecoder decodes the reply into the method's generic return type. Per-thread holders
 * carry the result and extra parameters, and both are reset at the start of every call.
 */
package cn.m4399.operate;

import android.os.Looper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class RpcInvoker {
    // 调用结果的占位
    private static final ThreadLocal<Object> resultHolder = new ThreadLocal<>();
    // 附加的请求参数
    private static final ThreadLocal<Map<String, Object>> paramsHolder = new ThreadLocal<>();
    // 调用主控
    private byte disabled = 0;
    // 请求id计数
    private AtomicInteger requestCounter;
    private RpcConfig config;

    public RpcInvoker(RpcConfig config) {
        this.config = config;
        requestCounter = new AtomicInteger();
    }

    public final Object invoke(Method method, Object[] args) {
        // Threads without a Looper pass this check. Only the main thread is rejected.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalThreadStateException("can't in main thread call rpc .");
        }

        final OperationType operationType = method.getAnnotation(OperationType.class);
        final Annotation secure = method.getAnnotation(Secure.class);

        final Type returnType = method.getGenericReturnType();

        boolean isSecure = secure != null;

        resultHolder.set(null);
        paramsHolder.set(null);

        if (operationType != null) {
            String operation = operationType.value();
            // The id is taken before the disabled check, so a skipped call still uses up an id. A
            // non-zero disabled returns null without any request.
            int requestId = requestCounter.incrementAndGet();
            try {
                if (disabled != 0) return null;
                // 构建请求体
                RpcRequest rpcRequest = new ParamsRpcRequest(requestId, operation, args);

                Map<String, Object> extraParams = paramsHolder.get();
                if (extraParams != null) {
                    rpcRequest.setParams(extraParams);
                }
                // 转化请求体
                byte[] requestBytes = rpcRequest.toBytes();

                SyncRequest request = new SyncRequest(config.getClient(),
                        method, requestId, operation, requestBytes, isSecure);

                // The response is expected as raw bytes for the decoder.
                byte[] responses = (byte[]) request.execute();

                paramsHolder.set(null);

                // 解析返回
                ResponseDecoder decoder = new ResponseDecoder(returnType, responses);
                Object result = decoder.decode();

                // For void methods the holder stays null, so invoke returns null.
                if (returnType != void.class) {
                    resultHolder.set(result);
                }
            } catch (RpcException e) {
                e.setExtra(operation);
                throw e;
            }

            return resultHolder.get();

        } else {
            // 抛异常, 定义的错误
            throw new IllegalStateException("OperationType must be set.");
        }
    }

}
