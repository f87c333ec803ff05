package BillingUtils;

/**
 * Stand-in for an owned product (stubs/).
 */
public class Purchase {
	String sku;

	Purchase(String sku) {
		this.sku = sku;
	}
}
