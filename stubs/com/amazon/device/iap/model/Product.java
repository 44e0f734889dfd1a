// Stand-in for the Amazon Appstore In-App Purchasing SDK (see PurchasingService): a catalog product.
package com.amazon.device.iap.model;

/**
 * Only SKU, type and price; the SDK's Product also has title and description.
 */
public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String price;

    public Product(String sku, ProductType productType, String price) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }
}
