/*
 * Saves praise records in FinalDb and lists those stored for one post, matched on both forum id
 * and post id; savePraise adds a row on every call.
 */
package com.zl.bulogame.data;

import android.content.Context;

import com.zl.bulogame.po.InvitationPraiseModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class InvitationPraiseDao {
	private final String tag = "InvitationPraiseDao";
	
	private FinalDb db;
	
	public InvitationPraiseDao(Context ctx){
		db=FinalDb.create(ctx);
	}
	
	public void savePraise(InvitationPraiseModel praise){
		db.save(praise);
	}
	
	
	public List findPraises(int discuzId,int invitationId){
		return db.findAllByWhere(InvitationPraiseModel.class, "discuzId="+discuzId+" and invitationId="+invitationId);
	}
}
