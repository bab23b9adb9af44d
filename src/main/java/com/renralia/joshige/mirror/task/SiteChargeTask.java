/*
 * Sends the charge helper's site parameters to the next URL it holds, and passes the raw reply to
 * the delegate without parsing it.
 */
package com.renralia.joshige.mirror.task;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.delegate.TaskDelegate;
import com.renralia.joshige.mirror.util.JsgChargeHelper;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;

public class SiteChargeTask {

    private JsgChargeHelper mJoshigeChargeIf;

    public SiteChargeTask(JsgChargeHelper mJoshigeChargeIf) {
        this.mJoshigeChargeIf = mJoshigeChargeIf;
    }

    public void execute(final TaskDelegate<String> delegate) {

        final JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper( App.getInstance() );

        // Runs before returnSiteParamList and getResponseNextUrl, which read from the same helper.
        mJoshigeChargeIf.loadSiteResponseData();
        String sendData = mJoshigeChargeIf.returnSiteParamList();

        // CHARGE makes HttpRequestUrlType use getResponseNextUrl as the whole URL, with no base
        // prefix.
        final BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET,HttpRequestUrlType.CHARGE,mJoshigeChargeIf.getResponseNextUrl());

        Preference.loadAppStartData(mJoshigeCommonIf);

        request.addParams(App.getInstance().getString(R.string.param_send_data),sendData);
        request.setAddCookie();
        new BaseHttpRequestTask() {
            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                // The response is passed on as it is; checking it is left to the delegate.
                delegate.onCompleted(response);
            }
        }.execute(request);
    }
}
