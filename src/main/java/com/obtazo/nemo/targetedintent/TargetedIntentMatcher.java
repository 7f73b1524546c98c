/*
 * Finds which apps from a fixed list are installed and can receive a send of a given MIME type. It
 * returns one action per such app, bound to its activity and kept in the list's order. The public
 * methods build ordered maps from TargetIntent to action and hand them to getActions, which
 * queries the package manager once per distinct type and matches by package. Media share lists are
 * cast down to ShareAction.
 */
package com.obtazo.nemo.targetedintent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;

import com.obtazo.nemo.R;
import com.obtazo.nemo.targetedintent.TargetIntent.Type;
import com.obtazo.nemo.util.CubieProfileUrl;
import com.obtazo.nemo.util.CubieProfileUrl.TrackingKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TargetedIntentMatcher {

	/**
	 * For each map entry in order, takes the first resolved activity whose package equals the
	 * entry's and binds the action to it. A package already matched is skipped, so the first entry
	 * per package wins. A package whose info can't be loaded moves on to the next resolved
	 * activity. With only the second of two listed packages installed, one action comes back.
	 */
	private static List<TargetedAction> getActions(Context context, Map<TargetIntent, TargetedAction> targets) {
		PackageManager pkgMgr = context.getPackageManager();

		// A set, so each MIME type is queried once even when many targets share it.
		Set<Type> types = new HashSet<TargetIntent.Type>();
		for (TargetIntent targetIntent : targets.keySet()) {
			types.add(targetIntent.getType());
		}

		List<Intent> intents = new ArrayList<Intent>();
		for (Type type : types) {
			intents.add(type.toIntent(Intent.ACTION_SEND));
		}

		List<ResolveInfo> infos = new ArrayList<ResolveInfo>();
		for (Intent intent : intents) {
			infos.addAll(pkgMgr.queryIntentActivities(intent, 0));
		}

		// Keyed by package and insertion-ordered, so the result keeps the targets' order and holds
		// at most one action per package.
		Map<String, TargetedAction> invites = new LinkedHashMap<String, TargetedAction>();
		for (Entry<TargetIntent, TargetedAction> entry : targets.entrySet()) {
			TargetIntent targetIntent = entry.getKey();
			TargetedAction targetedAction = entry.getValue();
			String targetPackage = targetIntent.getPackageName();
			if (!invites.containsKey(targetPackage)) {
				for (ResolveInfo info : infos) {
					if (StringUtils.equals(targetPackage, info.activityInfo.packageName)) {
						ApplicationInfo applicationInfo;
						try {
							applicationInfo = pkgMgr.getApplicationInfo(info.activityInfo.packageName, 0);
						} catch (NameNotFoundException e) {
							continue;
						}
						LaunchableActivity launchableActivity = new LaunchableActivity(pkgMgr
								.getApplicationLabel(applicationInfo).toString(), pkgMgr
								.getApplicationIcon(applicationInfo), info.activityInfo.packageName,
								info.activityInfo.name);
						// Mutates the caller's action; the same object is returned.
						targetedAction.setTarget(launchableActivity);
						invites.put(targetPackage, targetedAction);
						break;
					}
				}
			}
		}

		return new ArrayList<TargetedAction>(invites.values());
	}

	/**
	 * Invite actions for two messaging packages, each with the profile URL built for its own
	 * tracking key.
	 */
	public static List<TargetedAction> getInviteFriendActivities(Context context) {
		final Map<TargetIntent, TargetedAction> inviteFriendMatchingPackages = new LinkedHashMap<TargetIntent, TargetedAction>();
		inviteFriendMatchingPackages.put(new TargetIntent("com.whatsapp", Type.PLAIN_TEXT), new TextInviteAction(
				context, CubieProfileUrl.getUrl(TrackingKey.whatsapp), "whatsapp", R.drawable.icon_invite_friend_whatsapp));
		inviteFriendMatchingPackages.put(new TargetIntent("jp.naver.line.android", Type.PLAIN_TEXT), new TextInviteAction(
				context, CubieProfileUrl.getUrl(TrackingKey.line), "line", R.drawable.icon_invite_friend_line));

		return getActions(context, inviteFriendMatchingPackages);
	}

	/**
	 * The same apps, all inviting with the given profile link.
	 */
	public static List<TargetedAction> getInviteFriendActivities(Context context, String profileUrl) {
		final Map<TargetIntent, TargetedAction> inviteFriendMatchingPackages = new LinkedHashMap<TargetIntent, TargetedAction>();
		inviteFriendMatchingPackages.put(new TargetIntent("com.whatsapp", Type.PLAIN_TEXT), new TextInviteAction(
				context, profileUrl, "whatsapp", R.drawable.icon_invite_friend_whatsapp));
		inviteFriendMatchingPackages.put(new TargetIntent("jp.naver.line.android", Type.PLAIN_TEXT), new TextInviteAction(
				context, profileUrl, "line", R.drawable.icon_invite_friend_line));

		return getActions(context, inviteFriendMatchingPackages);
	}

	/**
	 * Package and tracking key of each app a picture or a video can be shared to, in display order.
	 */
	private static final String[][] SHARE_MEDIA_APPS = {
			{ "com.facebook.katana", "facebook" },
			{ "com.instagram.android", "instagram" },
			{ "com.twitter.android", "twitter" },
			{ "com.whatsapp", "whatsapp" },
			{ "jp.naver.line.android", "line" } };

	public static List<ShareAction> getShareImageActivities(Context context) {
		final Map<TargetIntent, TargetedAction> targets = new LinkedHashMap<TargetIntent, TargetedAction>();
		for (String[] app : SHARE_MEDIA_APPS) {
			targets.put(new TargetIntent(app[0], Type.IMAGE), new ImageShareAction(app[1]));
		}
		return toShareActions(getActions(context, targets));
	}

	public static List<ShareAction> getShareVideoActivities(Context context) {
		final Map<TargetIntent, TargetedAction> targets = new LinkedHashMap<TargetIntent, TargetedAction>();
		for (String[] app : SHARE_MEDIA_APPS) {
			targets.put(new TargetIntent(app[0], Type.VIDEO), new VideoShareAction(app[1]));
		}
		return toShareActions(getActions(context, targets));
	}

	/**
	 * The cast holds only when every action is a ShareAction; any other type throws
	 * ClassCastException.
	 */
	private static List<ShareAction> toShareActions(List<TargetedAction> actions) {
		List<ShareAction> shareActions = new ArrayList<ShareAction>();
		for (TargetedAction action : actions) {
			shareActions.add((ShareAction) action);
		}
		return shareActions;
	}

	/**
	 * getActions passes 0, whereas MATCH_DEFAULT_ONLY counts only activities in the default
	 * category, as an implicit startActivity would resolve them.
	 */
	public static boolean hasMatchedActivity(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
