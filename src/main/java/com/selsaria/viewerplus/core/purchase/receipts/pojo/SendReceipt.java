package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;

/**
 * One store receipt as the purchases server takes it (a JSON array of these is POSTed to
 * /sendReceipts). It is also the form in which an unsent receipt is kept in the preferences.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendReceipt {

    private static final Logger log = LoggerFactory.getLogger(SendReceipt.class);

    /** The store's own receipt, as the store gave it (usually JSON). */
    private String data;
    /** Values.ReceiptType value: issue, subscription or unknown. */
    private String type;
    /** The store's signature of data, when the store signs its receipts. */
    private String signature;
    private float price;
    private String currency;
    /** The store sku bought, when it differs from the catalog sku. */
    private String productSku;

    public SendReceipt() {
    }

    public SendReceipt(String data, String type, String signature, float price, String currency, String productSku) {
        this.data = data;
        this.type = type;
        this.signature = signature;
        this.price = price;
        this.currency = currency;
        this.productSku = productSku;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getProductSku() {
        return productSku;
    }

    public void setProductSku(String productSku) {
        this.productSku = productSku;
    }

    /**
     * @return the JSON form, or null if it cannot be written
     */
    public String toJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (IOException e) {
            log.error("cannot write SendReceipt as json: " + e);
            return null;
        }
    }

    /**
     * @return the receipt read from its JSON form, or null for null or unreadable JSON
     */
    public static SendReceipt fromJson(String json) {
        if (json == null) return null;
        try {
            return new ObjectMapper().readValue(json, SendReceipt.class);
        } catch (IOException e) {
            log.error("cannot read SendReceipt from json: " + e);
            return null;
        }
    }
}
