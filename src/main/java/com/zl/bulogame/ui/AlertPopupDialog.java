/*
 * A confirmation overlay inflated from layout, with cancel and OK buttons bound after inflation.
 * Cancel only hides it, while OK opens SplashScreen with extra "from" = 1 and then hides it.
 * show() reveals it, and the getters let callers relabel the hint or buttons. A caller that sets
 * its own click listener on a returned button replaces the handling here.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.jianhaoyly.R;

public class AlertPopupDialog extends RelativeLayout implements View.OnClickListener {
	
	private Context context;
	private ImageView matteView;
	private Button cancelButton;
	private Button okButton;
	private TextView hintText;

	public AlertPopupDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public AlertPopupDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AlertPopupDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		matteView = (ImageView) findViewById(R.id.iv_matte);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		hintText = (TextView) findViewById(R.id.hint);
		// Registering the root makes it clickable, so taps on the backdrop are taken by this view
		// instead of reaching views behind it.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View clickedView) {

		switch (clickedView.getId()) {
		case R.id.btn_cancel:
			setVisibility(View.GONE);
			break;
		case R.id.btn_ok:
			Intent intent = new Intent(context, SplashScreen.class);
			intent.putExtra("from", 1);
			context.startActivity(intent);
			setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}

	public Button getOk() {
		return okButton;
	}

	public Button getCancel() {
		return cancelButton;
	}
	
	public TextView getHint() {
		return hintText;
	}
}
