package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the purchases server's answer, a JSON object keyed by authorization id: the skus
 * that this authorization unlocks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReceiptResponse {

    private List<String> skus = new ArrayList<String>();

    public List<String> getSkus() {
        return skus;
    }

    public void setSkus(List<String> skus) {
        this.skus = skus != null ? skus : new ArrayList<String>();
    }

    @Override
    public String toString() {
        return "ReceiptResponse" + skus;
    }
}
