/*
 * An AlertDialog subclass whose constructor and onCreate only pass through to AlertDialog, adding
 * no behavior of their own.
 */
package com.dalvetec.infinitestudio.interpolators;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public class InterpolatorCreator extends AlertDialog {
	
	public InterpolatorCreator(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
