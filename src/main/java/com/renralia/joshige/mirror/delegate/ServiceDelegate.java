/*
 * Generic completion callback that receives a result of type SResult.
 */
package com.renralia.joshige.mirror.delegate;

public interface ServiceDelegate<SResult> {
    void onCompleted(SResult param);

}
