package com.dalvetec.design;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.UserManager;

import com.dalvetec.idfree.R;

import billing.StoreBilling;

/**
 * The app's in-app purchases. Each feature is owned on its own or through the master purchase
 * (everything), or for as long as a trial runs. A device in retail demo mode (a demo user) can
 * try the app but not keep work: open, save, share and export are closed to it.
 */
public class PurchaseManager {

	public static final String SKU_MASTER = "master";
	public static final String SKU_TRIAL = "trial";
	public static final String SKU_ESSENTIALS = "essentials";
	public static final String SKU_GRADIENT_FILLS = "gradient_fills";
	public static final String SKU_PATTERN_TOOLS = "pattern_tools";
	public static final String SKU_PERSPECTIVE_GUIDES = "perspective_guides";
	public static final String SKU_TEXT = "text";
	public static final String SKU_VECTORIZE_IMAGE = "vectorize_image";

	public static final int PURCHASE_REQUEST = 1001;

	private static StoreBilling billing;
	private static boolean demoUser;

	public static void init(Activity activity) {
		if(billing == null) billing = new StoreBilling(activity);
		UserManager users = (UserManager) activity.getSystemService(Context.USER_SERVICE);
		demoUser = users != null && users.isDemoUser();
	}

	public static void destroy() {
		if(billing != null) billing.dispose();
		billing = null;
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		return requestCode == PURCHASE_REQUEST;
	}

	private static boolean owns(String sku) {
		return billing != null && billing.isOwned(sku);
	}

	public static boolean isDemoUser() {
		return demoUser;
	}

	public static boolean inTrial() {
		return owns(SKU_TRIAL) && !owns(SKU_MASTER);
	}

	public static boolean hasMaster() {
		return owns(SKU_MASTER);
	}

	private static boolean has(String sku) {
		return owns(sku) || owns(SKU_MASTER) || inTrial();
	}

	public static boolean hasEssentials() {
		return has(SKU_ESSENTIALS);
	}

	public static boolean hasGradientFills() {
		return has(SKU_GRADIENT_FILLS);
	}

	public static boolean hasPatternTools() {
		return has(SKU_PATTERN_TOOLS);
	}

	public static boolean hasPerspectiveGuides() {
		return has(SKU_PERSPECTIVE_GUIDES);
	}

	public static boolean hasText() {
		return has(SKU_TEXT);
	}

	public static boolean hasVectorizeImage() {
		return has(SKU_VECTORIZE_IMAGE);
	}

	public static void promptDemo(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.demo_message))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void launchEssentialsDialog(Activity activity) {
		launchDialog(activity, SKU_ESSENTIALS, R.string.store_essentials, R.string.store_essentials_description);
	}

	public static void launchGradientFillsDialog(Activity activity) {
		launchDialog(activity, SKU_GRADIENT_FILLS, R.string.store_gradient_fills, R.string.store_gradient_fills_description);
	}

	public static void launchPatternToolsDialog(Activity activity) {
		launchDialog(activity, SKU_PATTERN_TOOLS, R.string.store_pattern_tools, R.string.store_pattern_tools_description);
	}

	public static void launchPerspectiveGuidesDialog(Activity activity) {
		launchDialog(activity, SKU_PERSPECTIVE_GUIDES, R.string.store_perspective_guides, R.string.store_perspective_guides_description);
	}

	public static void launchTextDialog(Activity activity) {
		launchDialog(activity, SKU_TEXT, R.string.store_text, R.string.store_text_description);
	}

	public static void launchVectorizeImageDialog(Activity activity) {
		launchDialog(activity, SKU_VECTORIZE_IMAGE, R.string.store_vectorize_image, R.string.store_vectorize_image_description);
	}

	/** The purchase dialog of one product: what it gives, and a button that buys it. */
	public static void launchDialog(final Activity activity, final String sku, int title, int description) {
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(title))
				.setMessage(activity.getString(description))
				.setPositiveButton(activity.getString(R.string.purchase), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						purchase(activity, sku);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void purchase(Activity activity, String sku) {
		if(billing == null) init(activity);
		billing.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST);
	}
}
