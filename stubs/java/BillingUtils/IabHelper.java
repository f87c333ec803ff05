/*
 * A static set of owned SKUs, shared by every instance and guarded by the class lock, is the only
 * state; each listener is called before the method returns.
 */
package BillingUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the billing service's helper (stubs/): no store is reached. Set-up succeeds, every
 * purchase ends unpaid, and a product is owned only after a test's own call to setOwnedForTest.
 * Listeners are called at once.
 */
public class IabHelper {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final Set<String> ownedSkus = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** For tests only: the app never calls it. */
	public static synchronized void setOwnedForTest(String sku, boolean owned) {
		if (owned) {
			ownedSkus.add(sku);
		} else {
			ownedSkus.remove(sku);
		}
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				inventory.skuMap.put(sku, new SkuDetails(sku));
			}
		}
		synchronized (IabHelper.class) {
			for (String sku : ownedSkus) {
				inventory.purchaseMap.put(sku, new Purchase(sku));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// The real helper starts the store's purchase screen; here every flow is reported as
		// cancelled at once.
		listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "Not paid."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
