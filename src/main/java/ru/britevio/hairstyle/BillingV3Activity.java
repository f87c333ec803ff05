package ru.britevio.hairstyle;

import BillingUtils.IabHelper;
import BillingUtils.IabResult;
import BillingUtils.Inventory;
import BillingUtils.Purchase;
import BillingUtils.SkuDetails;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that wraps in-app billing for a single ads-removal product and reports ownership
 * to subclasses through updateOwned. onCreate loads the cached flag, then starts the helper's
 * setup asynchronously. On success it chains two inventory queries: the first stores the product
 * details, the second checks ownership. When ownership is found, it persists the flag and marks
 * ads removed. purchareItem starts the purchase flow, and the result returns through
 * onActivityResult to the helper. A successful purchase re-runs the ownership query, and onDestroy
 * disposes of the helper.
 */
public abstract class BillingV3Activity extends Activity {
    private static final String TAG = "photoframes-hd-Billing-Activity";
    
    /**
     * Becomes true only after setup succeeds, and it gates purchareItem.
     */
    private boolean isBillingSupported = false;
    /**
     * Loaded from preferences and set true once ownership is found. No shown code resets it.
     */
    public boolean isAdsRemoved = false;
    /**
     * Stays null until the first inventory query succeeds.
     */
    public SkuDetails skuDetails = null;
    
    
    private final String PRODUCT_ID = "hairstudio.ads.remover";
    
	/**
	 * Null before onCreate and after onDestroy. Callers check for null before use.
	 */
	private IabHelper mHelper;
    
	//---------------------------------------------------------	
    public boolean purchareItem ()
    {
    	// Returns false while setup is pending or failed, or after onDestroy.
    	if (isBillingSupported && mHelper!=null) {
    		mHelper.launchPurchaseFlow(this, PRODUCT_ID, 10001,
        			mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
    		return true; 
    	}
    	return false;
    }
    //---------------------------------------------------------	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Same key written in mGotInventoryListener, so a purchase found earlier is known at once
        // on the next launch.
        isAdsRemoved = settings.getBoolean("is_ads_removed", false);
         
		// Lets the subclass show the cached state before the asynchronous queries finish.
		updateOwned();

        String base64EncodedPublicKey = getResources().getString(R.string.license_key);
        
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.        

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
               
                // On failure a toast is shown and isBillingSupported stays false, so purchases
                // cannot start.
                if (!result.isSuccess()) {
                    Toast.makeText(BillingV3Activity.this, getResources().getString(R.string.error_billing_not_supported), Toast.LENGTH_SHORT).show();
                    return;
                }
                isBillingSupported = true;
                List<String> additionalSkuList = new ArrayList<String>();
                additionalSkuList.add(PRODUCT_ID);
                // The true argument asks for details of the listed product, which
                // mQueryFinishedListener reads.
                mHelper.queryInventoryAsync(true, additionalSkuList,mQueryFinishedListener);
            }
        });
    }
 
    
    //---------------------------------------------------------	
    // Listener that's called when the product details query finishes
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            }
            
            skuDetails = inventory.getSkuDetails(PRODUCT_ID);
            // Starts the ownership query only after the details query has finished, so the two run
            // one after the other.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    };     


    //---------------------------------------------------------	
  
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            
            // A failed query changes nothing and does not call updateOwned.
            if (result.isFailure()) {
            }
            else { 
                // does the user have the premium upgrade?
                if (inventory.hasPurchase(PRODUCT_ID)) {
                    inventory.getPurchase(PRODUCT_ID);
                    
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor ed = settings.edit();
                    ed.putBoolean("is_ads_removed", true);
                    // commit writes synchronously, so the flag is stored before updateOwned runs.
                    ed.commit();
                    
                    isAdsRemoved = true;
                }
                    
                // Runs on every successful query, whether or not the product is owned.
                updateOwned();
            }
        }
    };         
    
    
//---------------------------------------------------------
    protected abstract boolean updateOwned();
//---------------------------------------------------------
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        // Clearing the reference makes purchareItem and the purchase callback skip the helper from
        // here on.
        mHelper = null;
    }

    
    //---------------------------------------------------------
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "------------------------------------- ");
            
            if (result.isFailure()) {
            	Log.d(TAG,"Error purchasing: " + result);
            } else {
            	if (isBillingSupported && mHelper!=null) {
                    // Ownership is confirmed by re-querying inventory, which goes through the same
                    // persist path as at startup.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
            	}
            }
        }
    };
    //-----------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper != null){
            // The helper returns false for results that are not from its purchase flow, and those
            // go to the superclass.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }
}
