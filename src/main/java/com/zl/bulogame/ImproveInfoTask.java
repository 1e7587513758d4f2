/*
 * Pool task, queued by InternalService on IMPROVE_INFO, that sends the nickname, gender and photo
 * to the service's ProfileManager. One of the two text fields may be empty, but not both, as
 * InternalService checks.
 */
package com.zl.bulogame;

class ImproveInfoTask implements Runnable {

	final InternalService service;
	private final String nickname;
	private final int gender;
	private final String photo;

	ImproveInfoTask(InternalService service, String nickname, int gender, String photo) {
		this.service = service;
		this.nickname = nickname;
		this.gender = gender;
		this.photo = photo;
	}

	@Override
	public void run() {
		service.dataService.updateProfile(nickname, gender, photo);
	}

}
