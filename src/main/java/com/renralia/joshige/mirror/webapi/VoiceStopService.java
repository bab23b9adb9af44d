/*
 * Stops playback on VoicePlayer.getInstance() and answers success. Like SeStopService, it reads no
 * parameter and offers no fade.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.bgm.VoicePlayer;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;

public class VoiceStopService extends BaseService {

    public VoiceStopService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
    }

    @Override
    public void run() {
        VoicePlayer.getInstance().stopPlay();
        onCompleted();
    }
}
