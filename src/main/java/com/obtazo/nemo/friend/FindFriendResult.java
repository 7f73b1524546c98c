/*
 * Result of looking up a friend candidate, tagged with where it was found: the current user, a
 * local Account, or a server AccountDto. Each factory sets only the field that matches its type
 * and leaves the other null. resolveUid reads the uid from the source that the type names.
 */
package com.obtazo.nemo.friend;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountDto;

public class FindFriendResult {

    enum Type {
        ME, LOCAL, SERVER
    }

    Type type;

    Account account;

    AccountDto accountDto;

    public static FindFriendResult me() {
        return new FindFriendResult(Type.ME, null, null);
    }

    public static FindFriendResult local(Account account) {
        return new FindFriendResult(Type.LOCAL, account, null);
    }

    public static FindFriendResult server(AccountDto accountDto) {
        return new FindFriendResult(Type.SERVER, null, accountDto);
    }

    public FindFriendResult(Type type, Account account, AccountDto accountDto) {
        this.type = type;
        this.account = account;
        this.accountDto = accountDto;
    }

    /**
     * ME reads the uid from preferences rather than from a stored field; SERVER with a null DTO
     * yields null. A null type would make the switch throw NullPointerException.
     */
    public String resolveUid() {
        String uid = null;
        switch (type) {
            case ME:
                uid = NemoManagers.pref.getUid();
                break;
            case LOCAL:
                uid = account.getId();
                break;
            case SERVER:
                if (accountDto != null) {
                    uid = accountDto.getUid();
                }
                break;
        }
        return uid;
    }
}
