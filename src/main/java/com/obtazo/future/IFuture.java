package com.obtazo.future;

/**
 * Executes the work asynchronously, returns result later.
 * The entry point of future chain is {@link FutureContext#async}.
 */
public interface IFuture<T> extends Skippable {
	/**
	 * 附加一個 consumer function 在此 future 之執行結果
	 * @param func 即將執行沒有回傳之函式
	 * @return 回傳一個 IFuture&lt;{@link Void}&gt; 物件
	 */
	IFuture<Void> consume(Consumer<? super T> func);

	/**
	 * 當此 future 有 exception 時，附加一個 consumer function 在此 exception
	 * @param exceptionClass 指明是哪一種 exception，決定執行 func 與否
	 * @param func 即將執行沒有回傳之函式
	 * @return 回傳一個新的 IFuture
	 */
	<E extends Exception> IFuture<T> consumeError(Class<E> exceptionClass, Consumer<E> func);

	/**
	 * 在此 future 之後直接轉接到另一個 future
	 * 可以用在條件轉接這功能的鏈結上
	 * 如果此 future 沒 exception 時，轉接到 func 所傳回的 IFuture
	 * 如果此 future 有 exception 時，本次不需要執行 func，直接卸載 exception 轉接到下一個 IFuture 
	 * @param func 需傳回一個 IFuture
	 * @return 回傳一個新的 IFuture，其結果取自 func 所回傳之 IFuture
	 */
	<R> IFuture<R> flatMap(FunctionWait<? super T, ? extends R> func);

	/**
	 * 實作處理 exception 之轉接功能
	 * 如果此 future 沒 exception 時，直接傳遞正常執行結果到下一個 IFuture
	 * 如果此 future 有 exception 時，且此 exception 跟指定之 exceptionClass 不同，直接傳遞 exception 到下一個 IFuture
	 * 如果此 future 有 exception 時，此 exception 會傳入 func 執行，然後依據 func 之回傳結果繼續轉接到新的 IFuture	 
	 */
	<E extends Exception> IFuture<T> flatMapError(Class<E> exceptionClass, FunctionWait<E, ? extends T> func);

	/**
	 * whenComplete with FunctionWait
	 * */
	IFuture<T> flatMapWhenComplete(FunctionWait<Void, ?> func);

	/**
	 * 對此 future 執行之結果進行一對一轉換具有回傳值之 function (有 IFuture 包住)
	 * @param func 即將執行之 function
	 * @return 回傳一個新的 IFuture
	 */
	<R> IFuture<R> map(Function<? super T, ? extends R> func);

	/**
	 * 對此 future 在執行時，發生 exception 時，指定執行另一個轉換 exception 的 function，樣子的硬拗一個執行結果
	 * @param func 即將執行之 function
	 * @return 回傳一個新的 IFuture
	 */
	<E extends Exception> IFuture<T> mapError(Class<E> exceptionClass, Function<E, ? extends T> func);

	/**
	 * 在此 future 成功執行後，附加執行一個 Runnable
	 * @param func 即將執行沒有回傳之函式
	 * @return 回傳一個 IFuture&lt;{@link Void}&gt; 物件
	 */

	IFuture<Void> run(Runnable func);

	/**
	 * Complete state notify
	 */
	IFuture<T> whenComplete(Runnable func);
}
