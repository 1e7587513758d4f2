/*
 * Pool task, queued on GAME_SCAN, that runs ProfileManager's game scan with the application
 * context.
 */
package com.zl.bulogame;

class ScanGamesTask implements Runnable {

	final InternalService service;

	ScanGamesTask(InternalService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.dataService.startScan(service.getApplicationContext());
	}

}
