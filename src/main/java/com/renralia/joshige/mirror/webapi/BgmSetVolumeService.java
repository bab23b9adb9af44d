/*
 * Sets the volume on BgmPlayer.getInstance() from the required "volume" parameter, and answers
 * PARAM_ERROR when the value lies outside 0 to 1.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.bgm.BgmPlayer;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;

public class BgmSetVolumeService extends BaseService {
    private float volume;

    public BgmSetVolumeService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        volume = 1.0f;
        setAudioVolume(dto);
    }

    @Override
    public void run() {
        // Both bounds are inclusive, so 0 and 1 are accepted while 1.01 is not.
        if(!(volume < 0) && !(volume > 1)) {
            BgmPlayer.getInstance().setVolume(volume);
            onCompleted();
        } else {
            onError(WebApiStatus.PARAM_ERROR);
        }
    }

    private void setAudioVolume(WebDTO dto) throws Exception {
        // A missing "volume" throws here and ends in UNHANDLED_ERROR from the controller.
        volume = (float)dto.getParams().getDouble("volume");
    }
}
