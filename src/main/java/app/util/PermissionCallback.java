package app.util;

import app.ui2.BaseActivity;

/**
 * What a permission request keeps for its answer: whether a rationale was due, the activity, the
 * reasons and the requester.
 */
public final class PermissionCallback implements BaseActivity.PermissionCallback {
	public final boolean showRational;
	public final BaseActivity activity;
	public final String[] reasons;
	public final PermissionRequester requester;

	public PermissionCallback(boolean showRational, BaseActivity activity, String[] reasons, PermissionRequester requester) {
		this.showRational = showRational;
		this.activity = activity;
		this.reasons = reasons;
		this.requester = requester;
	}
}
