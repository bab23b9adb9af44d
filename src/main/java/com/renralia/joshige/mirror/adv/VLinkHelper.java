/*
 * Thin static wrappers around the VLink SDK that pass the current activity and the platform and
 * contents ids from resources. They request the VLink access result or a unique id. They read back
 * stored identifiers, which ReportAdjust uses for its VID parameter, and delete stored results.
 */
package com.renralia.joshige.mirror.adv;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.util.JsgCommonHelper;
import com.renralia.joshige.mirror.util.Preference;
import com.renralia.vlink.sdk.VLinkManager;
import com.renralia.vlink.sdk.VLinkUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * VLinkAPIヘルパークラス
 */
public class VLinkHelper {

  public static void accessVLinkAPI() {
    JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
    // Start-up data must be loaded into the helper before getAppSnsId is read; with an empty SNS
    // id no request is made.
    Preference.loadAppStartData(jsgCommonHelper);
    // SnsIdが取得できていない場合は処理をスキップ
    if (jsgCommonHelper.getAppSnsId().length() <= 0) {
      return;
    }

    VLinkManager.accessVLinkAPI(App.getActivity(),
            App.getInstance().getString(R.string.plat_form_id),
            App.getInstance().getString(R.string.contents_id),
            jsgCommonHelper.getAppSnsId());
  }

  public static void accessGetUniqueID() {
    // A stored unique_id preference is cleared first, so the request starts without a previous
    // value.
    deletePreferenceIdIfNeeded();
    VLinkManager.accessGetUniqueID(App.getActivity(),
            App.getInstance().getString(R.string.plat_form_id),
            App.getInstance().getString(R.string.contents_id));
  }

    public static String getVID1() {
        return VLinkManager.getTerminalKey(App.getActivity());
    }

    public static String getVID3() {
        return VLinkManager.getVIDv3(App.getActivity());
    }

    public static String getVLinkAccd() {
        return VLinkManager.getVLinkAccd(App.getActivity());
    }

  public static void deleteVLinkData() {
    VLinkManager.deleteAccessVLinkAPIResult(App.getActivity());
    VLinkManager.deleteVLinkAccd(App.getActivity());
  }

  private static void deletePreferenceIdIfNeeded() {
    if (!StringUtils.isEmpty(VLinkUtil.getPreferences(App.getActivity(), "unique_id"))) {
      VLinkUtil.deletePreferences(App.getActivity(), "unique_id");
    }
  }
}
