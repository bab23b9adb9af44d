/*
 * Fetches in-app product details from the Google Play billing service and passes them to a
 * delegate as an ItemInfo keyed by product ID. A constructor fixes the ID list, either as given or
 * built from the product_quantity and product_id_N resources. load binds to the billing service.
 * Once connected, getItemData queries that list with getSkuDetails and fills the ItemInfo. The
 * delegate receives an empty ItemInfo for a non-zero response code, or null if the query throws.
 */
package com.renralia.joshige.mirror.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.delegate.ItemInfoDelegate;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 商品情報取得を行うサービスクラス
 *
 */
public class ItemInfoService {

    // 現状のAndroidSDKの商品取得APIが3なので変更があった場合はVersionを変更する
    private static final int GOOGLE_API_VERTION = 3;		// 商品取得API version 3固定

    private ArrayList<String> requestIdList = new ArrayList<String>();
    /**
     * Set when the service connects and cleared when it disconnects. getItemData is only reached
     * from onServiceConnected, after it has been set.
     */
    private IInAppBillingService billingService = null;

    /**
     * 商品一覧
     * @throws Exception
     */
    public ItemInfoService() throws Exception {
        // If product_quantity is 0, the list is empty.
        this.requestIdList = this.getAllItemList();
    }

    /**
     * 商品IDを指定
     * @param requestIdList
     * @throws Exception
     */
    public ItemInfoService(ArrayList<String> requestIdList) throws Exception {
        this.requestIdList = requestIdList;
    }

    /**
     * 開始
     */
    public void load(final ItemInfoDelegate delegate) {
        // Android calls onServiceConnected on the main thread after the bind succeeds, so the
        // query and onLoaded both run there.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);

                ItemInfo info = null;
                try {
                    info = getItemData();
                } catch (Exception e) {
                    // エラー時は null を渡す
                }

                // Called on every connection, including after a failure, when info is null.
                delegate.onLoaded(info);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires from Android 5.0 on.
        serviceIntent.setPackage("com.android.vending");
        // The bind uses the application context and ignores the return value. If binding fails,
        // neither callback runs and the delegate gets nothing.
        App.getInstance().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    // 全商品のリストを作成
    private ArrayList<String> getAllItemList() {
        ArrayList<String> allItem = new ArrayList<String>();
        int productQuantity = ResGetter.getInteger("product_quantity");
        // Example: product_quantity 3 reads product_id_1, product_id_2 and product_id_3, in that
        // order.
        for (int i = 1; i <= productQuantity; i++) {
            allItem.add(ResGetter.getStr("product_id_" + String.valueOf(i)));
        }
        return allItem;
    }

    // 商品のデータを取得する
    private ItemInfo getItemData() throws Exception {
        Bundle itemDetail = new Bundle();
        itemDetail.putStringArrayList("ITEM_ID_LIST", this.requestIdList);

        Bundle skuDetails = this.billingService.getSkuDetails(GOOGLE_API_VERTION, App.getInstance().getPackageName() ,"inapp", itemDetail);
        String code = skuDetails.getInt("RESPONSE_CODE") + "";
        // A non-zero response code yields an empty ItemInfo, not null, so the delegate can tell it
        // apart from an exception.
        if (Integer.valueOf(code) != 0) {
            return new ItemInfo();
        }

        ArrayList<String> resultData = skuDetails.getStringArrayList("DETAILS_LIST");
        ItemInfo itemInfo = new ItemInfo();
        // Each entry is a JSON string keyed by its productId, and a repeated ID replaces the
        // earlier one. A missing DETAILS_LIST makes this loop throw, and the delegate then
        // receives null.
        for (String eachItem : resultData) {
            JSONObject object = new JSONObject(eachItem);
            itemInfo.put(object.getString("productId"), object);
        }

        return itemInfo;
    }
}
