/*
 * Rebuilds the footer from the "footer" parameter. The constructor parses it into a list of
 * strings and stores that list on WebviewActivity, then run() passes the same list to a new
 * FooterButtonFactory and answers success.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;
import com.renralia.joshige.mirror.footer.FooterButtonFactory;

import java.util.ArrayList;

import org.json.JSONArray;

public class FooterOrderService extends BaseService {
    ArrayList<String> footerParams;

    public FooterOrderService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        footerParams = new ArrayList<String>();
        setFooterParams(dto);
    }

    @Override
    public void run() {
        FooterButtonFactory footerButtonFactory = new FooterButtonFactory(WebviewActivity.getInstance());
        // Errors while building the footer are only logged, and the page still gets a success
        // answer.
        try {
            footerButtonFactory.createFooterForParams(footerParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        onCompleted();
    }

    private void setFooterParams(WebDTO dto) throws Exception{
        // The value is read as text and parsed as a JSON array: for example, the text ["a","b"]
        // gives two entries. Text that does not parse throws and ends in UNHANDLED_ERROR.
        final JSONArray footerJsonArray =  new JSONArray(dto.getParams().getString("footer"));
        for(int idx=0; idx<footerJsonArray.length(); ++idx){
            footerParams.add(footerJsonArray.getString(idx));
        }
        WebviewActivity.getInstance().setFooterParams(footerParams);
    }
}
