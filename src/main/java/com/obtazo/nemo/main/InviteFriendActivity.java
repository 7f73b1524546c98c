/*
 * Hosts InviteFriendView as its single fragment under the "invite friend" title, and serves that
 * screen's permission requests through a PermissionManager. The manager both issues the requests
 * and receives the system's answers, which this activity forwards to it.
 */
package com.obtazo.nemo.main;

import android.os.Bundle;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.PermissionInterface;
import com.obtazo.nemo.PermissionManager;
import com.obtazo.nemo.R;
import com.obtazo.nemo.SingleFragmentActivity;

import java.util.List;

/**
 * Hosts InviteFriendView, and asks for the permissions its rows need.
 */
public class InviteFriendActivity extends SingleFragmentActivity implements PermissionInterface {

	/**
	 * Created once the user is logged in. Every permission call below goes through it.
	 */
	private PermissionManager permissionManager;

	@Override
	protected void onLoggedInCreate(Bundle savedInstanceState) {
		// Created before the superclass's onLoggedInCreate runs, so any permission request made
		// while that setup runs finds the manager ready.
		permissionManager = new PermissionManager(this);
		super.onLoggedInCreate(savedInstanceState);
	}

	@Override
	protected Class<? extends BaseFragment> getFragment() {
		return InviteFriendView.class;
	}

	@Override
	protected int getTitleId() {
		return R.string.invite_friend;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The system's answer goes to the manager, which issued the request and completes the
		// future that requestPermissions returned.
		permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public IFuture<PermissionManager.PermissionResult> requestPermissions(List<String> requests) {
		return permissionManager.requestPermissions(requests);
	}

	@Override
	public void gotoAppSetting(List<String> permanentDenys) {
		// Permissions denied permanently can no longer be requested in a dialog, so the manager
		// sends the user to the app's settings instead.
		permissionManager.gotoAppSetting(permanentDenys);
	}
}
