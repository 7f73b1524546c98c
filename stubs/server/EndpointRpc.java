/*
 * Stand-in for the app's own servers: the RPC calls carried over the endpoint socket
 * ("<service>.<method>" with positional params), for the user logged in on the connection. A uid
 * param naming the caller must be that user.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class EndpointRpc {
  private final ServerState state;
  private final String uid;

  EndpointRpc(ServerState state, String uid) {
    this.state = state;
    this.uid = uid;
  }

  private static String param(List<Object> p, int i) {
    return i < p.size() ? Json.str(p.get(i)) : null;
  }

  /** Checks that param i names the logged-in user (a sub-account's "uid:subId" counts as the user). */
  private String self(List<Object> p, int i) {
    String given = param(p, i);
    if (given == null || !uid.equals(given.split(":", 2)[0])) {
      throw ServerError.security("uid param is not the logged-in user");
    }
    return uid;
  }

  @SuppressWarnings("unchecked")
  Object call(String method, List<Object> p) {
    switch (String.valueOf(method)) {
      case "accountService.connectFacebook":
        state.updateAccount(self(p, 0), "fbuid", param(p, 1));
        return null;
      case "accountService.connectPhone":
        return state.connectPhone(self(p, 0), param(p, 1), param(p, 2), param(p, 3), param(p, 4));
      case "accountService.connectTwitter":
        state.updateAccount(self(p, 0), "twitterId", p.get(1));
        return null;
      case "accountService.disableUser":
        state.updateAccount(self(p, 0), "disabled", true);
        return null;
      case "accountService.disconnectFacebook":
        state.updateAccount(self(p, 0), "fbuid", null);
        return null;
      case "accountService.disconnectTwitter":
        state.updateAccount(self(p, 0), "twitterId", 0);
        return null;
      case "accountService.findAccountByUsername":
      case "friendService.findFriendCandidateByUsername":
        return state.findAccount("username", param(p, 0));
      case "friendService.findFriendCandidateByUid":
        return state.findAccount("uid", param(p, 0));
      case "accountService.isExcludeInMutualFriends":
        return state.accountFlag(param(p, 0), "excludeMutual");
      case "accountService.isExcludeInRecommendFriends":
        return state.accountFlag(param(p, 0), "excludeRecommend");
      case "accountService.isPublicProfile":
        return state.accountFlag(param(p, 0), "publicProfile");
      case "accountService.setExcludeInMutualFriends":
        state.updateAccount(self(p, 0), "excludeMutual", p.get(1));
        return null;
      case "accountService.setExcludeInRecommendFriends":
        state.updateAccount(self(p, 0), "excludeRecommend", p.get(1));
        return null;
      case "accountService.updatePublicProfile":
        state.updateAccount(self(p, 0), "publicProfile", p.get(1));
        return null;
      case "accountService.listAccountsByFbuids":
        return state.listAccountsBy("fbuid", Json.strings(p.get(0)), null);
      case "accountService.listAccountsByPhones":
        return state.listAccountsBy("phone", Json.strings(p.get(0)), null);
      case "accountService.listAccountsByRawPhones":
        return state.listAccountsBy("rawPhone", Json.strings(p.get(0)), param(p, 1));
      case "accountService.listAccountsByTwitterIds":
        return state.listAccountsBy("twitterId", Json.strings(p.get(0)), null);
      case "accountService.listAccountsByUids":
        return state.listAccountsByUids(Json.strings(p.get(0)));
      case "accountService.listModifiedAccounts":
        return state.listModifiedAccounts((Map<String, Object>) p.get(0));
      case "accountService.migrateFromC2dmToGcm":
      case "accountService.updateGcmRegistrationId":
        state.updateAccount(self(p, 0), "gcm", param(p, 1));
        return null;
      case "accountService.updateC2dmRegistrationId":
        state.updateAccount(self(p, 0), "c2dm", param(p, 1));
        return null;
      case "accountService.updateIconExists":
        state.updateAccount(self(p, 0), "iconExists", p.get(1));
        return null;
      case "accountService.updateNickname":
        state.updateAccount(self(p, 0), "nickname", param(p, 1));
        return null;
      case "accountService.findProfile":
        return state.profileDto(state.account(self(p, 0)));
      case "activeService.submitActivation3":
        state.activation(self(p, 0), param(p, 1), param(p, 2), param(p, 3), param(p, 4), param(p, 5));
        return null;
      case "adwaysService.hasAnyCampaigns":
      case "adwaysService.isCampaignComplete":
        self(p, 0);
        return false;
      case "adwaysService.listCampaigns":
      case "adwaysService.listCampaignStickerItems":
        self(p, 0);
        return new ArrayList<Object>();
      case "awsSecurityService.getSessionCredentials":
        return state.sessionCredentials(self(p, 0));
      case "chatGroupService.addMemberByMember":
        return state.addMember(param(p, 0), param(p, 1), self(p, 2));
      case "chatGroupService.changeOwner":
        return state.changeOwner(param(p, 0), param(p, 1), self(p, 2));
      case "chatGroupService.createChatGroup":
        return state.createChatGroup(self(p, 0), param(p, 1), Json.strings(p.get(2)));
      case "chatGroupService.getGroup":
        return state.getGroup(param(p, 0));
      case "chatGroupService.removeMember":
        return state.removeMember(param(p, 0), uid, self(p, 1));
      case "chatGroupService.removeMemberByOwner":
        return state.removeMember(param(p, 0), param(p, 1), self(p, 2));
      case "chatGroupService.updateNameByMember":
        state.updateGroupName(param(p, 0), param(p, 1), self(p, 2));
        return null;
      case "friendService.addFriends":
        self(p, 0);
        for (String friendUid : Json.strings(p.get(1))) {
          state.setFriendState(uid, friendUid, "FRIEND", null);
        }
        return null;
      case "friendService.blockFriend":
        state.setFriendState(self(p, 0), param(p, 1), "BLOCK", param(p, 2));
        return null;
      case "friendService.unblockFriend":
        state.setFriendState(self(p, 0), param(p, 1), param(p, 2), null);
        return null;
      case "friendService.deleteFriend":
        state.setFriendState(self(p, 0), param(p, 1), "NONE", null);
        return null;
      case "friendService.setFriendWaitAccept":
        state.setFriendState(self(p, 0), param(p, 1), "WAIT_ACCEPT", null);
        return null;
      case "friendService.setFriendWaitConfirm":
        state.setFriendState(self(p, 0), param(p, 1), "WAIT_CONFIRM", null);
        return null;
      case "friendService.listRecommendFriendsWithMutualFriends":
        return state.recommendFriends(self(p, 0), (int) Json.num(p.get(1), 20));
      case "friendService.addFilteredRecommendFriend":
        state.filterRecommend(self(p, 0), param(p, 1));
        return null;
      case "pubChannelService.unsubscribe":
        state.setFriendState(self(p, 0), param(p, 1), "NONE", null);
        return null;
      case "purchaseService.purchaseViaGooglePlay":
        self(p, 0);
        throw ServerState.refuseGooglePlay(param(p, 1));
      default:
        throw ServerError.syntax("no such method " + method);
    }
  }
}
