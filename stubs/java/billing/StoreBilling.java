/*
 * STAND-IN for the app store's in-app billing service, which cannot be had here. It keeps the
 * interface the app's PurchaseManager talks to and always answers unpaid: nothing is owned, and a
 * purchase flow ends at once, cancelled, with a note that the store is not available.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public class StoreBilling {

	private static final Set<String> owned = new HashSet<String>();

	public StoreBilling(Context context) {
	}

	/** Whether the user owns the product. */
	public boolean isOwned(String sku) {
		return owned.contains(sku);
	}

	/** Starts buying a product; returns whether the store took the request. */
	public boolean launchPurchaseFlow(Activity activity, String sku, int requestCode) {
		Toast.makeText(activity, "The store is not available.", Toast.LENGTH_LONG).show();
		return false;
	}

	public void dispose() {
	}
}
