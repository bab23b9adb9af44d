/*
 * Asks WebviewActivity.getInstance() to show its restart-incomplete-purchase dialog, then answers
 * success at once through onCompleted. No request parameters are read.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;

public class PurchaseRestartIncompleteService extends BaseService {

    public PurchaseRestartIncompleteService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
    }

    @Override
    public void run() {
        WebviewActivity.getInstance().showRestartIncompletePurchaseDialog();
        onCompleted();
    }
}
