/*
 * Callback interface that receives a WebDTO when an operation completes.
 */
package com.renralia.joshige.mirror.delegate;

import com.renralia.joshige.mirror.webapi.WebDTO;

public interface ServiceControlDelegate {
    void onCompleted(WebDTO dto);
}
