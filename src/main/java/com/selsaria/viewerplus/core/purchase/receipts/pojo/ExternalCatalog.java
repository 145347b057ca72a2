package com.selsaria.viewerplus.core.purchase.receipts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The purchases server's answer to /user/getExternalCatalog, kept by the receipt manager. Nothing
 * in the app reads its content yet, so no property is mapped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalCatalog {
}
