package com.obtazo.nemo.db;

/**
 * To help cleaning useless data of Dao
 */
public class Cleaner {

	private final Dao dao;
	
	public Cleaner(Dao dao) {
		this.dao = dao;
	}

	/**
	 * Both clean-ups are passed on to the message DAO of the shared Dao.
	 */
	public void cleanOldUnknownMessage(){
		dao.messageDao.cleanOldUnknownMessage();
	}
	
	public void cleanReadAck() {
		dao.messageDao.cleanReadAck();
	}
}
