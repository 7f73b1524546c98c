/*
 * Answers icon questions from an AccountDto instead of a stored Account. The icon exists when the
 * DTO says so, and it is expired when the DTO's lastUpdateTime is later than the icon's creation
 * time.
 */
package com.obtazo.nemo.friend.model;

import com.obtazo.nemo.model.account.AccountDto;

class AccountDtoIcon extends AbstractAccountIcon {

    private final AccountDto accountDto;

    public AccountDtoIcon(AccountDto accountDto, int defaultIconWidth, int defaultIconHeight) {
        super(accountDto.getUid(), defaultIconWidth, defaultIconHeight);
        this.accountDto = accountDto;
    }

    @Override
    public boolean isIconExists() {
        return accountDto.isIconExists();
    }

    @Override
    public boolean isIconExpired(long iconCreateTime) {
        return accountDto.getLastUpdateTime() > iconCreateTime;
    }

}
