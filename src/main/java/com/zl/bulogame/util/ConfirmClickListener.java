/*
 * Dialog button handler that asks its UpdateChecker to record the check time, then closes the
 * dialog.
 */
package com.zl.bulogame.util;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final UpdateChecker owner;

	ConfirmClickListener(UpdateChecker owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.saveCheckTime();
		dialog.dismiss();
	}
}
