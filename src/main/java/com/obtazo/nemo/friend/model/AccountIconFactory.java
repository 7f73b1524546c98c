/*
 * Picks the LoadableImage variant for an avatar request and passes the dp size through unchanged.
 * The current user, an AccountDto, a contact photo id and a fixed account id each map to their own
 * icon type, and the Account overload branches on the account itself.
 */
package com.obtazo.nemo.friend.model;

import com.obtazo.nemo.R;
import com.obtazo.nemo.message.view.DefaultAvatarThumbnail;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.util.LoadableImage;

public abstract class AccountIconFactory {

    public static final int ACCOUNT_ICON_FILE_WIDTH = 250;
    
	public static LoadableImage create(int dpWidth, int dpHeight) {
		return new MyAccountIcon(dpWidth, dpHeight);
	}
	
	public static LoadableImage create(AccountDto accountDto, int dpWidth, int dpHeight) {		
		return new AccountDtoIcon(accountDto, dpWidth, dpHeight);
	}
	
	public static LoadableImage create(Long photoId, int dpWidth, int dpHeight) {
	    return new ContactIcon(photoId, dpWidth, dpHeight);
	}
	
    public static LoadableImage createRobot(int dpWidth, int dpHeight) {
        return new AccountIcon("18e1df3b-d427-4ed2-885c-7f4510e853b2", dpWidth, dpHeight);
    }
	
	public static LoadableImage create(Account account, int dpWidth, int dpHeight) {
	    // A null account yields the bundled default member drawable. Otherwise an account whose
	    // icon exists loads by its id, and one without falls back to its contact photo id.
	    if(account == null)
	        return new DefaultAvatarThumbnail(R.drawable.default_member_icon, dpWidth, dpHeight);
	    
        return account.isIconExists() 
                    ? new AccountIcon(account.getId(), dpWidth, dpHeight)
                    : new ContactIcon(account.getPhotoId(), dpWidth, dpHeight);
	}
    
	
}
