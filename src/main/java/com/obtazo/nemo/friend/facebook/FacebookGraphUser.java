/*
 * Holds a social-graph user's id and name, read by Jackson with any "picture" property skipped,
 * plus an optional linked AccountDto and a friend flag that callers set. The picture address is
 * built from the id rather than stored, and whether an account is linked drives both the
 * connection check and the uid comparison.
 */
package com.obtazo.nemo.friend.facebook;

import com.obtazo.nemo.model.account.AccountDto;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({ "picture" })
public class FacebookGraphUser implements Serializable {

    private static final long serialVersionUID = 6476610737789362437L;

    private String id;
    private String name;

    private AccountDto account;

    private boolean cubieFriend;

    public boolean isCubieFriend() {
        return cubieFriend;
    }

    public void setCubieFriend(boolean cubieFriend) {
        this.cubieFriend = cubieFriend;
    }

    public FacebookGraphUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public FacebookGraphUser() {
    }

    // Built from the id on each call, so it always matches the current id.
    public String getPictureUrl() {
        return "https://graph.facebook.com/v2.1/" + this.id + "/picture";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setAccount(AccountDto account) {
        this.account = account;
    }

    public AccountDto getAccount() {
        return this.account;
    }

    public boolean isConnectedToFacebook() {
        return getAccount() != null;
    }

    // Returns false when no account is linked; otherwise compares the account's uid to the
    // argument with equals, so a null argument gives false.
    public boolean isSameCubieAccount(String accountUid) {
        return ((getAccount() == null) ? false : getAccount().getUid().equals(accountUid));
    }
}
