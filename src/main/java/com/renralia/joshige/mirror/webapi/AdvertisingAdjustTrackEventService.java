/*
 * Forwards the request's "token" and optional "param" JSON object to ReportAdjust.trackEvent with
 * a new AdvInfo, then answers the page through onCompleted, or through onError when the token is
 * empty.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.adv.AdvInfo;
import com.renralia.joshige.mirror.adv.ReportAdjust;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;

import org.json.JSONObject;

public class AdvertisingAdjustTrackEventService extends BaseService {

    private String token;
    private JSONObject param;

    public AdvertisingAdjustTrackEventService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        token = "";
        param = new JSONObject();
        // A missing "token" makes getString throw here, so the controller answers UNHANDLED_ERROR
        // instead of PARAM_ERROR. A missing "param" just leaves the empty JSONObject in place.
        setToken(dto);
        setParam(dto);
    }

    @Override
    public void run() {
        if(!token.equals("")){
            ReportAdjust.trackEvent(token, new AdvInfo(), param);
        } else {
            onError(WebApiStatus.PARAM_ERROR);
            return;
        }
        onCompleted();
    }

    private void setToken(WebDTO dto) throws Exception {
        token = dto.getParams().getString("token");
    }

    private void setParam(WebDTO dto) throws Exception {
        if(dto.getParams().has("param"))
        {
            param = dto.getParams().getJSONObject("param");
        }
    }
}
