/*
 * Abstract callback that receives a result of type ASResult when an operation completes.
 */
package com.renralia.joshige.mirror.delegate;

public abstract class ActivityServiceDelegate<ASResult> {
    public abstract void onCompleted(ASResult param);

}
