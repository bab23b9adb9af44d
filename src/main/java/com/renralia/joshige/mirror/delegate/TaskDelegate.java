/*
 * Generic completion callback that receives a result of type TResult.
 */
package com.renralia.joshige.mirror.delegate;

public interface TaskDelegate<TResult> {
    void onCompleted(TResult param);
}
