/*
 * Stores purchase progress rows in the PURCHASE_STATE table, where each row is identified by a
 * product id together with a "to" value. changeToWaitingRPC pairs the two lists by index and moves
 * each matching row to phase 2 with the given signed data, signature and current time. A row can
 * be created first when firstTime is set. Reads go through a shared query-and-map path:
 * findByProductId or listAll run the query, and rawMapping builds the model objects. After most
 * writes, debug() logs the full table contents.
 */
package com.obtazo.nemo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.obtazo.nemo.purchase.model.GooglePlayPurchase;
import com.obtazo.nemo.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class GooglePlayPurchaseDao {
	
	static Logger debugLogger = Logger.getInstance(GooglePlayPurchaseDao.class);

	
	private final SQLiteDatabase sqLiteDatabase;

	public GooglePlayPurchaseDao(SQLiteDatabase sqLiteDatabase) {
		super();
		this.sqLiteDatabase = sqLiteDatabase;
	}


	/**
	 * Pairs productIds.get(i) with tos.get(i) and stops at the shorter list, so extra entries in
	 * the longer list are ignored. For example, 3 ids and 2 tos give 2 pairs. The result is the
	 * number of pairs that were written, because each pair adds either 0 or 1.
	 */
	public int changeToWaitingRPC(List<String> productIds,
			List<String> tos, String signedData, String signature,
			boolean firstTime) {
		int result = 0;
		for (int i = 0 ; i < productIds.size() && i < tos.size() ; i++){
			result += changeToWaitingRPC(productIds.get(i),tos.get(i),signedData,signature,firstTime);
		}
		return result;
	}
	
	/**
	 * If no row exists for this pair, one is inserted only when firstTime is true. Otherwise
	 * nothing is written and 0 is returned. The row that is found or created is then overwritten
	 * in memory and written back through update(), using the same productId/to key.
	 */
	private int changeToWaitingRPC(String productId, String to,
			 String signedData, String signature, boolean firstTime) {
		debugLogger.debug("changeToWaitingRPC: "+productId+" "+to+" firstTime:"+firstTime);
		GooglePlayPurchase ps = findByProductId(productId, to);
		if(ps == null){
			if(firstTime){
				ps = createPurchase(productId,to);
			}
			else{
				debugLogger.debug("changeToWaitingRPC: "+productId+" "+to+" firstTime:"+firstTime + " not found");
				return 0;
			}
		}
		ps.setPhaseNumber(2);
		ps.setSignedData(signedData);
		ps.setSignature(signature);
		ps.setTimestamp(System.currentTimeMillis());
		update(ps);
		debug();
		return 1;//number of item updated.
 	}

	
	public GooglePlayPurchase createPurchase(String productId, String to){
		debugLogger.debug("createGooglePlayPurchase: "+productId+" "+to);
		GooglePlayPurchase ps = new GooglePlayPurchase(productId,to);
		// The model builds its own content values, so the columns written here are whatever
		// GooglePlayPurchase.createContentValues supplies.
		sqLiteDatabase.insert("PURCHASE_STATE",null,ps.createContentValues());
		debug();
		// Reads the row back by the same key, so the caller gets the object as stored rather than
		// the one built locally.
		return findByProductId(productId, to);
	}
	
	/**
	 * Runs a full listAll() query on every call, so each write that calls it also reads and logs
	 * every row in the table.
	 */
	private void debug() {
		StringBuilder sb = new StringBuilder("vvvvvv GooglePlayPurchase vvvvvv\n");
		for (GooglePlayPurchase s : listAll()) {
			sb.append(s.toString());
			sb.append("\n");
		}
		sb.append("^^^^^^ GooglePlayPurchase ^^^^^^\n");
		debugLogger.debug(sb.toString());
	}


	/**
	 * Removes every row with no filter and returns the number of rows deleted.
	 */
	public int delete(){
		return sqLiteDatabase.delete("PURCHASE_STATE", null, null);
	}
	
	public int delete(String productId, String to) {
		debugLogger.debug("delete: productId:"+productId+" to:"+to);
		int i =
			sqLiteDatabase.delete("PURCHASE_STATE", "PS_PRODUCT_ID = ? AND PS_PRODUCT_TO = ?", new String[] { productId, to });
		debug();
		return i;
	}


	/**
	 * Returns the first matching row, or null when none matches. The finally block closes the
	 * cursor even if mapping throws.
	 */
	public GooglePlayPurchase findByProductId(String productId, String to) {
		GooglePlayPurchase purchase = null;
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("PURCHASE_STATE");
		String selection = "PS_PRODUCT_ID = ? AND PS_PRODUCT_TO = ?";
		String[] selectionArgs = { productId, to };
		Cursor cursor = sqBuilder.query(sqLiteDatabase, GooglePlayPurchase.PROJECTION, selection, selectionArgs, null, null, null, null);
		try {
			List<GooglePlayPurchase> list = rawMapping(cursor);
			if(list.size() == 0){
				return purchase;
			}
			return list.get(0);
		} finally {
			cursor.close();
		}
	}

	public List<GooglePlayPurchase> listAll() {
		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables("PURCHASE_STATE");
		Cursor cursor = sqBuilder.query(sqLiteDatabase, GooglePlayPurchase.PROJECTION, null, null, null, null, null, null);
		try {
			List<GooglePlayPurchase> list = rawMapping(cursor);
			if(list.size() == 0){
				// Collections.emptyList() cannot be modified, so callers must not add to the list
				// returned for an empty table.
				return Collections.emptyList();
			}
			return list;
		} finally {
			cursor.close();
		}
	}
	/**
	 * Builds one model per row in cursor order through GooglePlayPurchase.fromCursor. For zero
	 * rows the result is a new, modifiable empty list.
	 */
	private List<GooglePlayPurchase> rawMapping(Cursor cursor) {
		List<GooglePlayPurchase> purchaseStates ;
		if (cursor.getCount() == 0) {
			purchaseStates = new ArrayList<GooglePlayPurchase>();
		} else {
			purchaseStates = new ArrayList<GooglePlayPurchase>();
			while (cursor.moveToNext()) {
				GooglePlayPurchase group = GooglePlayPurchase.fromCursor(cursor);
				purchaseStates.add(group);
			}

		}
		return purchaseStates;
	}
	/**
	 * Matches the row by the state's own productId and to, so changing either on the object before
	 * calling this targets a different row.
	 */
	private void update(GooglePlayPurchase state)
	{
		sqLiteDatabase.update("PURCHASE_STATE", state.createContentValues(), "PS_PRODUCT_ID = ? AND PS_PRODUCT_TO = ?",new String[]{state.getProductId(),state.getTo()});
	}

	
}
