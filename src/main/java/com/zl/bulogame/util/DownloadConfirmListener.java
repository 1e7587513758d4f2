/*
 * Handles the confirm button of the update dialog: it closes the dialog, records the check time
 * through UpdateChecker, then opens the download dialog.
 */
package com.zl.bulogame.util;

import android.content.DialogInterface;

/** 确认下载按钮的点击监听 */
class DownloadConfirmListener implements DialogInterface.OnClickListener {
    
    final UpdateChecker manager;
    
    DownloadConfirmListener(UpdateChecker manager) {
        this.manager=manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        dialog.dismiss();
        
        manager.saveCheckTime();
        manager.showDownloadDialog();
    }
}
