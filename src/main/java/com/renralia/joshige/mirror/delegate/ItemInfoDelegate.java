/*
 * Callback interface that hands a loaded ItemInfo to its implementer.
 */
package com.renralia.joshige.mirror.delegate;

import com.renralia.joshige.mirror.util.ItemInfo;

public interface ItemInfoDelegate {
    void onLoaded(ItemInfo info);
}
