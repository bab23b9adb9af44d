/*
 * Holds the price and currency code attached to an Adjust event. The no-argument form stays at 0
 * and empty; the product form asks ItemInfo first and falls back to prices stored in app
 * resources.
 */
package com.renralia.joshige.mirror.adv;

import com.renralia.joshige.mirror.util.ItemInfo;
import com.renralia.joshige.mirror.util.ResGetter;

/**
 * 広告関連情報クラス
 */
public class AdvInfo {
    private int price = 0;
    private String currencyCode = "";

    public AdvInfo() {
    }

    public AdvInfo(String productId, ItemInfo itemInfo) throws Exception {

        // ・チュートリアル有料石/購入有料石 取得
        price = itemInfo.getItemPrice(productId);
        currencyCode = itemInfo.getPriceCurrencyCode(productId);

        // If either value is missing, both are replaced: e.g. a price of 120 with an empty
        // currency becomes the resource price in JPY.
        if (price == 0 || currencyCode.equals("")) {

            // 取得できない場合はアプリ内データから取得
            price = getAppItemData(productId);

            // 取得できない場合はありえないが0 JPYとする
            currencyCode = "JPY";
        }
    }

    public int getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * アプリ内の情報を元にproduct idから購入アイテムの値段を返す
     * 価格は日本円とする
     *
     * @param productId 購入アイテムのproduct id
     * @return productIdに対応する値段を返す
     */
    public int getAppItemData(String productId) {

        // Scans product_id_1 through product_id_N, N being product_quantity; a match at index 2
        // returns product_price_2, and no match gives 0.
        for (int i = 1; i <= ResGetter.getInteger("product_quantity"); i++) {
            if (productId.equals(ResGetter.getStr("product_id_" + String.valueOf(i)))) {
                return getItemPrice(i);
            }
        }
        return 0;
    }

    private int getItemPrice(int i) {
        String priceStr = "product_price_" + String.valueOf(i);
        return ResGetter.getInteger(priceStr);
    }
}
