/*
 * Pairs an account with a following flag in final fields, built by Jackson from the "account" and
 * "following" properties. equals and hashCode use just these two values.
 */
package com.obtazo.nemo.model.follow;

import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.rpc.IDataTransferObject;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class FollowerInfoDto implements IDataTransferObject {
    private final AccountDto account;
    private final boolean following;

    @JsonCreator
    public FollowerInfoDto(@JsonProperty("account") AccountDto account, @JsonProperty("following") boolean following) {
        this.account = account;
        this.following = following;
    }

    @Override
    public String toString() {
        return "FollowerInfoDto{" +
                "account=" + account +
                ", following=" + following +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;

        if (this == o) {
            equal = true;
        } else if (o == null || getClass() != o.getClass()) {
            equal = false;
        } else {

            FollowerInfoDto that = (FollowerInfoDto) o;

            // The flag is checked first, and the account is compared only when the flags match.
            // That comparison goes through AccountDto.equals, and two null accounts count as
            // equal.
            if (following != that.following) {
                equal = false;
            } else {
                if (account != null ? !account.equals(that.account) : that.account != null) {
                    equal = false;
                }
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // A null account hashes as 0 and the flag adds 1 or 0, so a null account with following
        // true gives 31 * 0 + 1 = 1.
        int result = account != null ? account.hashCode() : 0;
        result = 31 * result + (following ? 1 : 0);
        return result;
    }

    public AccountDto getAccount() {
        return account;
    }

    public boolean isFollowing() {
        return following;
    }
}
