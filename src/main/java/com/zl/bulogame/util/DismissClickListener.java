/*
 * Dialog button handler that closes the dialog and then sets the owning UpdateChecker's
 * downloading flag to true.
 */
package com.zl.bulogame.util;

import android.content.DialogInterface;

class DismissClickListener implements android.content.DialogInterface.OnClickListener {
	final UpdateChecker owner;

	DismissClickListener(UpdateChecker owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.downloading = true;
	}

}
