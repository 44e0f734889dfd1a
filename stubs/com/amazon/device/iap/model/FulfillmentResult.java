// Stand-in for the Amazon Appstore In-App Purchasing SDK (see PurchasingService): how a receipt was fulfilled.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
