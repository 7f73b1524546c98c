/*
 * Domain error for exceeding the favorite-board limit; the limit is passed to DomainException as
 * its single argument.
 */
package com.obtazo.nemo.forum.model;

import com.obtazo.nemo.model.DomainException;

public class FavoriteBoardExceedLimitException extends DomainException{

	private static final long serialVersionUID = -2615214489461326011L;

	public FavoriteBoardExceedLimitException(int limit){
		super(new Object[]{limit});
	}
	@Override
	public String getI18nKey() {
		return "favorite_board_reach_limit";
	}

}
