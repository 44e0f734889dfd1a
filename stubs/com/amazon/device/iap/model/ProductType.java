// Stand-in for the Amazon Appstore In-App Purchasing SDK (see PurchasingService): the kinds of product.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
