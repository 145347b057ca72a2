package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;

/**
 * The data of an Amazon purchase that goes into SendReceipt.data. Dates are epoch milliseconds as
 * strings; entitled items have none, and an open subscription has no end date.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AmazonReceipt {

    private static final Logger log = LoggerFactory.getLogger(AmazonReceipt.class);

    private String itemType;
    private String startDate;
    private String endDate;
    private String sku;
    private String purchaseToken;
    private String userId;

    public AmazonReceipt(String itemType, String startDate, String endDate, String sku, String purchaseToken, String userId) {
        this.itemType = itemType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.userId = userId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * @return the JSON form, or null if it cannot be written
     */
    public String toJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (IOException e) {
            log.error("cannot write AmazonReceipt as json: " + e);
            return null;
        }
    }
}
