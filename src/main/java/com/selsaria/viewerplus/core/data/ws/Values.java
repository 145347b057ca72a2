package com.selsaria.viewerplus.core.data.ws;

/**
 * Value constants sent to the purchases web services.
 */
public final class Values {

    /**
     * Kind of a receipt sent with sendReceipts; getValue() is the string sent to the server.
     */
    public enum ReceiptType {
        ISSUE("issue"),
        SUBSCRIPTION("subscription"),
        UNKOWN("unknown");

        private final String value;

        ReceiptType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
