/*
 * Activity that shows the dialog_hint layout when created and holds only a fixed guide string.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;
import android.view.View;

import com.zl.bulogame.jianhaoyly.R;

public class Subscription extends BaseActivity implements View.OnClickListener {
	private String guideText = "Guide";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.dialog_hint);
	}

	@Override
	public void onClick(View view) {

	}
}
