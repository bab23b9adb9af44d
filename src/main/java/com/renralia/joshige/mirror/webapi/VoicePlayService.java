/*
 * Starts playback through VoicePlayer.getInstance() with "audioName" and an optional "volume",
 * then answers the page.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.bgm.VoicePlayer;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;

public class VoicePlayService extends BaseService {
    private String audioName;
    private float volume;

    public VoicePlayService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        audioName = "";
        volume = 1.0f;
        setAudioParams(dto);
    }

    @Override
    public void run() {
        if(!audioName.equals("")){
            // An invalid volume such as 2 does not fail the request; it switches to the
            // one-argument startPlay. Only an empty name gives PARAM_ERROR.
            if(0 <= volume && volume <= 1) {
                VoicePlayer.getInstance().startPlay(audioName, volume);
            } else {
                VoicePlayer.getInstance().startPlay(audioName);
            }
        } else {
            onError(WebApiStatus.PARAM_ERROR);
            return;
        }

        onCompleted();
    }

    private void setAudioParams(WebDTO dto) throws Exception {
        // A missing "audioName" makes getString throw, so the controller answers UNHANDLED_ERROR.
        // When "volume" is absent, it keeps the default of 1.0.
        audioName = dto.getParams().getString("audioName");
        if( dto.getParams().has("volume") )
        {
            volume = (float)dto.getParams().getDouble("volume");
        }
    }
}
