package org.zj2.lite.sdk.net.promise;

/**
 * 承诺完成监听
 */
public interface PromiseListener {
    /**
     * @param promise the completed promise
     * @param flag    the promise's flag, null when none was set
     */
    void onCompleted(Promise promise, Object flag);
}
