/*
 * Stops playback on SePlayer.getInstance() and answers success. Unlike BgmStopService, it has no
 * fade option and reads no parameter.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.bgm.SePlayer;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;

public class SeStopService extends BaseService {

    public SeStopService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
    }

    @Override
    public void run() {
        SePlayer.getInstance().stopPlay();
        onCompleted();
    }
}
