package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A floor the user has liked: invitationId is the topic, topicId the floor's tie_id.
 * Stored so the liked state shows again when the topic is reopened.
 */
@Table(name = "tb_invitation_praise")
public class InvitationPraiseModel {
	@Id
	private int id;
	@Property
	private int discuzId;
	@Property
	private int invitationId;
	@Property
	private int topicId;

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public void setInvitationId(int invitationId) {
		this.invitationId = invitationId;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}
}
