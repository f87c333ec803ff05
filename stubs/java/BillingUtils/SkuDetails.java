package BillingUtils;

/**
 * Stand-in for a product's store listing (stubs/).
 */
public class SkuDetails {
	String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}
}
