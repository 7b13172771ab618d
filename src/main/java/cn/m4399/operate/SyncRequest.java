/*
 * Performs one RPC call synchronously. execute builds an HTTP request from the client's URL, the
 * body, the retry flag and the form content type. It adds id, operation type and gzip parameters,
 * a random uuid header and any headers from the client options. It then sends the request through
 * the client's transport and blocks on the returned future. A non-null packet yields its result.
 * Every failure is thrown as an RpcException: a null response gives 9, and interruption or
 * cancellation gives 13. Transport errors are mapped through a fixed table, and any other
 * execution failure gives 9.
 */
package cn.m4399.operate;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public final class SyncRequest extends BaseRequest {
    private RpcClient client;

    public SyncRequest(RpcClient client, Method method, int id, String operationType, byte[] body, boolean allowRetry) {
        super(method, id, operationType, body, "application/x-www-form-urlencoded", allowRetry);
        this.client = client;
    }

    @Override
    public final Object execute() {
        HttpRequest request = new HttpRequest(client.getUrl());
        request.setContentType(contentType);
        request.setAllowRetry(allowRetry);
        request.setBody(body);
        request.addParam("id", String.valueOf(id));
        request.addParam("operationType", operationType);
        request.addParam("gzip", String.valueOf(client.isGzipEnabled()));

        // A new uuid is made on every execute call, so repeated calls never share one.
        request.addHeader(new BasicHeader("uuid", UUID.randomUUID().toString()));
        List<Header> headers = client.getOptions().getHeaders();
        if (headers != null && !headers.isEmpty()) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }

        try {
            // get() blocks the calling thread with no timeout until the transport finishes.
            BasePacket packet = (BasePacket) client.getTransport().send(request).get();
            if (packet == null) {
                throw new RpcException(9, "response is null");
            } else {
                return packet.getResult();
            }
        } catch (InterruptedException e) {
            throw new RpcException(13, "", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (null != cause && cause instanceof TransportException) {
                TransportException exception = (TransportException) cause;
                int errCode = exception.getErrorCode();

                // Translate transport error codes into rpc error codes; unknown codes pass through.
                switch (errCode) {
                    // Codes 1 to 7 each shift up by one, for example 3 becomes 4, while 8 and 9
                    // jump to 15 and 16.
                    case 1:
                        errCode = 2;
                        break;
                    case 2:
                        errCode = 3;
                        break;
                    case 3:
                        errCode = 4;
                        break;
                    case 4:
                        errCode = 5;
                        break;
                    case 5:
                        errCode = 6;
                        break;
                    case 6:
                        errCode = 7;
                        break;
                    case 7:
                        errCode = 8;
                        break;
                    case 8:
                        errCode = 15;
                        break;
                    case 9:
                        errCode = 16;
                        break;
                    default:
                        break;
                }
                throw new RpcException(errCode, exception.getErrorMessage());
            } else {
                // Execution failures not caused by the transport become code 9, with the
                // ExecutionException kept as the cause.
                throw new RpcException(9, "", e);
            }
        } catch (CancellationException e) {
            throw new RpcException(13, "", e);
        }
    }
}
