/*
 * Two global mutable flags: billing enabled, default true, and item bought, default false.
 */
package ru.britevio.hairstyle;

public class BillingStatic {
	public static boolean billingEnabled = true;
	public static boolean itemBought = false;
}
