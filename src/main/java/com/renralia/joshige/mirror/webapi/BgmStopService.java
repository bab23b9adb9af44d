/*
 * Stops playback on BgmPlayer.getInstance() and answers success. It uses fadeOutStop unless the
 * request's "fadeOut" is false, in which case it uses stopPlay.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;

public class BgmStopService extends BaseService {

    boolean isFadeOut;

    public BgmStopService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        isFadeOut = true;
        setFadeOut(dto);
    }

    @Override
    public void run() {
        if(!isFadeOut){
            BgmPlayer.getInstance().stopPlay();
            onCompleted();
            return;
        }

        BgmPlayer.getInstance().fadeOutStop();
        onCompleted();
    }

    private void setFadeOut(WebDTO dto) {
        // A missing or unreadable "fadeOut" is caught and treated as fading out, so this step
        // cannot fail the request.
        try {
            isFadeOut = dto.getParams().getBoolean("fadeOut");
        } catch ( Exception ex ) {
            isFadeOut = true;
        }
    }
}
