package com.obtazo.future;

/**
 * 表示一個 consumer function
 * 此 function 沒有回傳值
 *
 */
public interface Consumer<T> {
	/**
	 * 執行一個沒有回傳值之函式
	 * @param result 傳入上一個 future 之執行結果
	 */
	void run(T result);
}
