/*
 * Returns prices for a list of product IDs. The constructor parses "itemList", run starts an
 * ItemInfoService load, and the onLoaded callback turns the result into a JSON array of productId
 * and price pairs before answering the page.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.delegate.ItemInfoDelegate;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;
import com.renralia.joshige.mirror.util.ItemInfo;
import com.renralia.joshige.mirror.util.ItemInfoService;

import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductItemLoadDetailsService extends BaseService {

    ArrayList<String> requestItemList;
    public ProductItemLoadDetailsService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception{
        super(dto, serviceControlDelegate);
        requestItemList = new ArrayList<String>();
        setItemList(dto);
    }

    @Override
    public void run() {
        try {
            // The answer is sent later from onLoaded; run() itself answers only when starting the
            // load throws.
            new ItemInfoService(requestItemList).load(new ItemInfoDelegate() {
                @Override
                public void onLoaded(ItemInfo info) {
                    // The whole array is built before addParams runs. A failure while reading any
                    // entry's price therefore sends UNHANDLED_ERROR with no partial list.
                    try {
                        addParams(getAllItemInfo(info));
                        onCompleted();
                    } catch (Exception e) {
                        onError(WebApiStatus.UNHANDLED_ERROR);
                    }
                }
            });
        } catch (Exception ex) {
            onError(WebApiStatus.UNHANDLED_ERROR);
        }
    }

    private void setItemList(WebDTO dto) throws Exception{
        // The value is text parsed as a JSON array: for example, ["a","b"] gives two IDs. Missing
        // or unparsable text throws, and the controller answers UNHANDLED_ERROR.
        final JSONArray itemJsonArray =  new JSONArray(dto.getParams().getString("itemList"));
        for(int idx=0; idx<itemJsonArray.length(); ++idx){
            requestItemList.add(itemJsonArray.getString(idx));
        }
    }

    /**
     * Output order follows info.keys(). Each element is {"productId": key, "price": price}, with
     * the price read through getString.
     */
    private JSONArray getAllItemInfo(ItemInfo info)  throws Exception{
        final JSONArray jsonArray = new JSONArray();

        Enumeration<String> keys = info.keys();
        while(keys.hasMoreElements()) {
            String key = keys.nextElement();

            String price =  info.get(key).getString("price");

            JSONObject itemJson = new JSONObject();
            itemJson.put("productId", key);
            itemJson.put("price", price);

            jsonArray.put(itemJson);
        }

        return jsonArray;
    }
}
