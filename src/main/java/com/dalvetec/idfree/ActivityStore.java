/*
 * onCreate initialises PurchaseManager and builds an empty scrolling list once. onResume clears
 * the list and adds a title, description and button for each item, so ownership is read again
 * whenever the screen comes back, such as after a purchase. A button starts the purchase for its
 * sku, and the result that arrives in onActivityResult is handed to PurchaseManager.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvetec.design.PurchaseManager;

/** The store: each purchase with what it gives, and a button that buys it unless it is owned. */
public class ActivityStore extends Activity {

	private LinearLayout list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PurchaseManager is set up here, before onResume asks it which items are owned.
		PurchaseManager.init(this);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		int pad = getResources().getDimensionPixelSize(R.dimen.store_padding);
		list.setPadding(pad, pad, pad, pad);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first stops the items from being added again each time the activity resumes.
		list.removeAllViews();
		addItem(PurchaseManager.SKU_MASTER, R.string.store_master, R.string.store_master_description, PurchaseManager.hasMaster());
		addItem(PurchaseManager.SKU_ESSENTIALS, R.string.store_essentials, R.string.store_essentials_description, PurchaseManager.hasEssentials());
		addItem(PurchaseManager.SKU_GRADIENT_FILLS, R.string.store_gradient_fills, R.string.store_gradient_fills_description, PurchaseManager.hasGradientFills());
		addItem(PurchaseManager.SKU_PATTERN_TOOLS, R.string.store_pattern_tools, R.string.store_pattern_tools_description, PurchaseManager.hasPatternTools());
		addItem(PurchaseManager.SKU_PERSPECTIVE_GUIDES, R.string.store_perspective_guides, R.string.store_perspective_guides_description, PurchaseManager.hasPerspectiveGuides());
		addItem(PurchaseManager.SKU_TEXT, R.string.store_text, R.string.store_text_description, PurchaseManager.hasText());
		addItem(PurchaseManager.SKU_VECTORIZE_IMAGE, R.string.store_vectorize_image, R.string.store_vectorize_image_description, PurchaseManager.hasVectorizeImage());
	}

	/**
	 * The sku is final because the click listener captures it.
	 */
	private void addItem(final String sku, int title, int description, boolean owned) {
		TextView titleView = new TextView(this);
		titleView.setText(getString(title));
		titleView.setTextSize(20);
		list.addView(titleView);
		TextView descriptionView = new TextView(this);
		descriptionView.setText(getString(description));
		list.addView(descriptionView);
		Button button = new Button(this);
		button.setText(getString(owned ? R.string.owned : R.string.purchase));
		// An owned item's button is disabled, so it cannot be bought again from this screen.
		button.setEnabled(!owned);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PurchaseManager.purchase(ActivityStore.this, sku);
			}
		});
		list.addView(button);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Every result is passed on whatever its request code, leaving PurchaseManager to pick out
		// its own.
		PurchaseManager.onActivityResult(requestCode, resultCode, data);
	}
}
