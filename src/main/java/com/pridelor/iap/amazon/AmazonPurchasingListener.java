/*
 * Receives the asynchronous responses from Amazon's PurchasingService and routes each to the
 * AmazonIapManager according to its request status. Successful user data, purchase update and
 * purchase responses each refresh the cached user id first, so receipts handled afterwards are
 * recorded under the current user. Purchase updates come in pages: while more remain, another
 * request is issued and its response returns here. Failure statuses become failure callbacks or
 * cleared state, except that failed purchase updates are only logged.
 */
package com.pridelor.iap.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

public class AmazonPurchasingListener implements PurchasingListener {

    static final String TAG            = "AmazonBillingListener";

    private AmazonIapManager m_iapManager;

    public AmazonPurchasingListener(AmazonIapManager iapManager) {
        this.m_iapManager = iapManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId()
                + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        // FAILED and NOT_SUPPORTED clear the user data, so subscription lookups return null until
        // a later response sets an id.
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG,"onUserDataResponse: get user id (" + response.getUserData().getUserId()
                                            + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                m_iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG,"onUserDataResponse failed, status code is " + status);
                m_iapManager.setAmazonUserId(null, null);
                break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG,"onProductDataResponse: successful.");
                m_iapManager.handleProductData(response.getProductData());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG,"onProductDataResponse: failed, should retry request");
                // Null makes the manager clear the handler's product map and report "false" to
                // Unity, so later purchases fail until products are requested again.
                m_iapManager.handleProductData(null);
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG,"onPurchaseUpdatesResponse: " + response.toString());
        PurchaseUpdatesResponse.RequestStatus status =
                response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
            // The user id is set before receipts are handled because saving subscription records
            // reads the manager's user data.
            m_iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
            m_iapManager.handleUpdateReceipt(response.getReceipts(), response.getUserData());
                if (response.hasMore()) {
                    // Requests the next page of updates; false continues from the last sync point
                    // rather than starting over, and this callback runs again for it.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG,"onProductDataResponse: failed, should retry request");
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG,"onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId
                + ") purchaseRequestStatus (" + status + ")");
        // A successful purchase is passed on whole; handleReceipt then separates canceled receipts
        // from paid ones.
        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                m_iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                Log.d(TAG,"onPurchaseResponse: receipt json:" + receipt.toJSON());
                m_iapManager.handleReceipt(receipt, response.getUserData());
                break;
            case ALREADY_PURCHASED:
                // Non-success outcomes carry no receipt, so the failure report has a null SKU and
                // only the error code and user id reach Unity.
                Log.d(TAG,"onPurchaseResponse: already purchased, should never get here for a consumable.");
                m_iapManager.purchaseFailed(null, "ItemAlreadyOwned", userId);
                break;
            case INVALID_SKU:
                Log.d(TAG,"onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                m_iapManager.purchaseFailed(null, "ItemNotOwned", userId);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG,"onPurchaseResponse: failed so remove purchase request from local storage");
                m_iapManager.purchaseFailed(null,"FAILED", userId);
                break;
        }
    }
}
