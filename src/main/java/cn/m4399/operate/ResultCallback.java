package cn.m4399.operate;

/**
 * Receives the outcome of an asynchronous operation.
 */
public interface ResultCallback<T> {
    void onResult(OperationResult<T> result);
}
