/*
 * Client-side RPC and text sending through an Android service. Outgoing frames are sent as intents
 * by IntentServiceHelper, and each pending call is stored in a shared concurrent map of
 * completers, keyed by its id. Frame listeners, once added to a receiver with
 * registToFrameReceiver, complete those entries when responses, RPC errors, acks or send errors
 * arrive. A shared single-thread scheduler fails a pending call after 30 seconds; on completion
 * its entry is removed, the frame is withdrawn from the service and the timer is cancelled. The
 * blocking variants run the future-based path on the event loop, wait on a latch, and turn the
 * stored outcome into a return value or a thrown exception.
 */
package com.obtazo.nemo.client.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.Constants;
import com.obtazo.nemo.android.service.IEpFrameReceiver;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.client.InterruptedErrorException;
import com.obtazo.nemo.client.NoSuchErrorCodeException;
import com.obtazo.nemo.client.PlatformErrorException;
import com.obtazo.nemo.client.ReceiveDataListener;
import com.obtazo.nemo.client.SecurityErrorException;
import com.obtazo.nemo.client.SyntaxErrorException;
import com.obtazo.nemo.client.TimeOutException;
import com.obtazo.nemo.client.UnknownException;
import com.obtazo.nemo.client.VersionIncompatibleErrorException;
import com.obtazo.nemo.client.mapper.ResultMapper;
import com.obtazo.nemo.endpoint.frame.IEpFrame;
import com.obtazo.nemo.endpoint.frame.RpcError;
import com.obtazo.nemo.endpoint.frame.RpcRequest;
import com.obtazo.nemo.endpoint.frame.RpcResponse;
import com.obtazo.nemo.endpoint.frame.SendAck;
import com.obtazo.nemo.endpoint.frame.SendError;
import com.obtazo.nemo.endpoint.frame.SendText;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.ExceptionMappingException;
import com.obtazo.nemo.model.JacksonDomainExceptionMapper;
import com.obtazo.nemo.rpc.RpcErrorCode;
import com.obtazo.nemo.util.Logger;
import com.obtazo.nemo.util.RemoteAccessLog;
import com.obtazo.util.DesignContract;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class NemoRpcService {

	/**
	 * Tags passed to remoteAccessLog to tell RPC requests apart from plain SendText frames.
	 */
	public static final String LOG_RPC = "RPC";
	public static final String LOG_NOT_RPC = "NOT_RPC";

	/**
	 * Used both for the scheduled timeout of each pending call and, plus 5 seconds, for the latch
	 * wait in the blocking methods.
	 */
	public static final int RPC_TIMEOUT_INTERVAL = 30; /* in seconds */
	/**
	 * Static, so every instance shares this one thread, and it runs all timeout callbacks.
	 */
	private final static ScheduledExecutorService timeoutScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

	private final RemoteAccessLog remoteAccessLog = RemoteAccessLog.RemoteAccessLogFactory.getLogger();

	private final IntentServiceHelper intentServiceHelper;

	/**
	 * Pending completers keyed by RPC id or message id
	 */
	private final ConcurrentHashMap<String, Completer<Object>> completers = new ConcurrentHashMap<String, Completer<Object>>();
	private final Logger logger = Logger.getInstance();

	
	public NemoRpcService(IntentServiceHelper intentServiceHelper) {
		this.intentServiceHelper = intentServiceHelper;
	}

	/**
	 * The id keys the completers map, so it must not repeat; a collision would let one reply
	 * complete another caller's request.
	 */
	private String generateRpcId() {
		return UUID.randomUUID().toString();
	}

	
	/**
	 * Delegates to the helper, which blocks for up to one second waiting for the service to
	 * answer.
	 */
	protected boolean isSendTextInSendQueue(String id) {
		return intentServiceHelper.askServiceIsSendTextExists(id);
	}
	
	/**
	 * All four listeners look up completers by id, so replies that arrive before this registration
	 * complete nothing.
	 */
	public void registToFrameReceiver(IEpFrameReceiver frameReceiver) {
		frameReceiver.addListener(RpcResponse.class, rpcListener);
		frameReceiver.addListener(RpcError.class, rpcErrorListener);
		
		frameReceiver.addListener(SendAck.class, sendAckListener);
		frameReceiver.addListener(SendError.class, sendErrorListener);
	}
	
	
	/**
	 * Fire-and-forget: no completer is registered and no timeout is scheduled, so no reply is
	 * awaited.
	 */
	public void sendFrame(IEpFrame frame) {
		intentServiceHelper.sendFrameToService(frame);
	}
	
	/**
	 * Blocks until the RPC completes or times out.
	 * 
	 * @param method
	 * @param params
	 * @param resultMapper
	 * @return
	 * @throws DomainException
	 * @throws AsyncException
	 */
	public <T> T sendFrameWithResult(String method, Object[] params,
			final ResultMapper<T> resultMapper) throws AsyncException, DomainException {
		
		// Blocking the UI thread for up to 35 seconds is rejected, but only in non-production
		// builds.
		checkNotMainThread();

		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicReference<Object> resultRef = new AtomicReference<Object>();
		// A success value and an error are both stored in the same reference, so the code after
		// the wait tells them apart by type.
		Futures.eventLoop(() -> {
			IFuture<T> future = sendFrameWithFuture(method, params, resultMapper);
			future.consume(resultRef::set)
					.consumeError(Exception.class, resultRef::set)
					.whenComplete(latch::countDown);
		});
		try {
			// Waits 35 seconds; the scheduled timeout fires at 30, so normally the future has
			// already failed with TimeOutException, and this branch only covers a completion that
			// never reaches countDown.
			boolean success = latch.await(RPC_TIMEOUT_INTERVAL+5 /* with additional 5 second grace time */, TimeUnit.SECONDS);
			if (!success) {
				throw new TimeOutException();
			}
		} catch (InterruptedException e) {
			throw new InterruptedErrorException();
		}
		// Order matters: DomainException and AsyncException are rethrown unchanged, and any other
		// exception, such as one from the result mapper, becomes UnknownException.
		Object result = resultRef.get();
		if (result instanceof DomainException) {
			throw (DomainException) result;
		}
		if (result instanceof AsyncException) {
			throw (AsyncException) result;
		}
		if (result instanceof Exception) {
			throw new UnknownException();
		}
		return (T) result;
	}
	
	private IFuture<Object> sendFrameWithFuture(String method, Object[] params) {
		long start = System.currentTimeMillis();

		remoteAccessLog.debug(method, LOG_RPC);

		final Completer<Object> completer = Futures.createCompleter();
		final String id = generateRpcId();
		
		// The request carries the client's protocol version, which lets the server answer with
		// VERSION_INCOMPATIBLE_CODE.
		final RpcRequest request = new RpcRequest(id, method, params, Constants.CURRENT_VERSION);

		@SuppressWarnings("rawtypes")
		final ScheduledFuture scheduledFuture = timeoutScheduledExecutorService.schedule(
			() -> {
				completer.completeError(new TimeOutException());
			}, 
				RPC_TIMEOUT_INTERVAL,
			TimeUnit.SECONDS);

		// The completer is registered before the frame is sent, so a fast reply can find it in the
		// map.
		completers.put(id, completer);
		intentServiceHelper.sendFrameToService(request);

		// This cleanup runs on success, on an error reply and on timeout alike, keeping the map
		// and the service queue from holding finished calls.
		IFuture<Object> future = completer.getFuture().whenComplete(() -> {
			completers.remove(id);
			logger.debug(method + " wastes " + (System.currentTimeMillis() - start) + "ms");
			intentServiceHelper.removeFrameFromService(request);
			scheduledFuture.cancel(true);
		});
		
		return future;
	}

	/**
	 * Wraps the raw call and converts the response's result object to T with the caller's
	 * resultMapper.
	 */
	public <T> IFuture<T> sendFrameWithFuture(String method, Object[] params, final ResultMapper<T> resultMapper) {
		
		IFuture<Object> future = sendFrameWithFuture(method, params);
		IFuture<T> mappedFuture = future.map((v) -> resultMapper.map(v));
		
		return mappedFuture;
	}

	
	/**
	 * Returns true when the server acknowledges the text and false when it reports a send error; a
	 * timeout or interruption is thrown instead.
	 */
	public boolean sendTextWithResult(final SendText frame) throws AsyncException {
		
		checkNotMainThread();
		
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicReference<Object> resultRef = new AtomicReference<Object>();
		Futures.eventLoop(() -> {
			IFuture<Boolean> future = sendTextWithFuture(frame);
			future.consume((v) -> resultRef.set(v))
					.consumeError(Exception.class, (v) -> resultRef.set(v))
					.whenComplete(() -> {
						latch.countDown();
					});
		});
		
		try {
			boolean success = latch.await(RPC_TIMEOUT_INTERVAL+5 /* with additional 5 second grace time */, TimeUnit.SECONDS);
			if(!success) {
				throw new TimeOutException();
			}
		} catch (InterruptedException e) {
			throw new InterruptedErrorException();
		}

		Object result = resultRef.get();
		if(result instanceof AsyncException) {
			throw (AsyncException) result;
		}
		if(result instanceof Exception) {
			throw new UnknownException();
		}
		return (Boolean) result;
	}

	/**
	 * Outside production, fails with a message naming the current thread and looper when called on
	 * the main looper.
	 */
	private void checkNotMainThread() {
		if(!Constants.SERVER_TYPE.isProduction()) {
			DesignContract.preCondition(!Looper.getMainLooper().equals(Looper.myLooper()), 
					"sendFrameWithResult must be called in non-ui thread:" + Thread.currentThread().getName()+"<>"+Looper.myLooper());			
		}
	}
	
	/**
	 * Be careful! this is not a RPC frame
	 * 
	 * @param frame
	 * @return
	 */
	private IFuture<Boolean> sendTextWithFuture(SendText frame) {
		// Logged as NOT_RPC: this frame is tracked by the caller's message id, not by a generated
		// RPC id.
		remoteAccessLog.debug(SendText.class.getSimpleName(), LOG_NOT_RPC);

		final long start = System.currentTimeMillis();
		final Completer<Object> completer = Futures.createCompleter();

		@SuppressWarnings("rawtypes")
		final ScheduledFuture scheduledFuture = timeoutScheduledExecutorService.schedule(
				new Runnable() {
					public void run() {
						completer.completeError(new TimeOutException());
					}
				}, NemoRpcService.RPC_TIMEOUT_INTERVAL, TimeUnit.SECONDS);

		// The caller-supplied message id shares the completers map with RPC UUIDs, so it must not
		// equal any pending key.
		final String id = frame.getMessageId();
		completers.put(id, completer);
		intentServiceHelper.sendFrameToService(frame);

		// The ack value (always null) becomes true, and SendErrorException becomes false, so a
		// refusal by the server is an ordinary result; timeouts and other errors stay errors.
		return completer.getFuture()
				.map((input) -> {
					// acknowledged by the server
					return true;
				})
				.mapError(SendErrorException.class, (input) -> {
					// send error reported by the server
					return false;
				})
				.whenComplete(() -> {
					completers.remove(id);
					logger.debug("sendText wastes " + (System.currentTimeMillis() - start) + "ms");
					intentServiceHelper.removeFrameFromService(frame);
					scheduledFuture.cancel(true);
				});
	}

	/**
	 * The SendError frame carries the original SendText, whose message id finds the pending
	 * completer.
	 */
	private final ReceiveDataListener<SendError> sendErrorListener = new ReceiveDataListener<SendError>() {
		public void onReceive(SendError frame) {
			Completer<Object> completer = completers.get(frame.getSendText().getMessageId());
			if (completer != null) {
				completer.completeError(new SendErrorException());
			}
		}
	};

	/**
	 * Marker error created only by sendErrorListener and turned into false by sendTextWithFuture.
	 */
	static class SendErrorException extends RuntimeException {
		private static final long serialVersionUID = -1610917508851167618L;

		private SendErrorException() {
		}
	}

	/**
	 * Completes with null; the value is ignored by the map to true in sendTextWithFuture.
	 */
	private final ReceiveDataListener<SendAck> sendAckListener = new ReceiveDataListener<SendAck>() {
		public void onReceive(SendAck frame) {
			Completer<Object> completer = completers.get(frame.getMessageId());
			if (completer != null) {
				completer.complete(null);
			}
		}
	};
	
	/**
	 * A response whose id is no longer pending, because it already timed out or finished, is
	 * dropped.
	 */
	private final ReceiveDataListener<RpcResponse> rpcListener = new ReceiveDataListener<RpcResponse>() {
		public void onReceive(RpcResponse frame) {
			Completer<Object> completer = completers.get(frame.getId());
			if(completer != null) {
				completer.complete(frame.getResult());
			}
		}
	};

	/**
	 * Maps error codes to exceptions: a null code gives NoSuchErrorCodeException, the version code
	 * is checked before the numeric codes, domain errors are decoded from the payload
	 * (UnknownException if decoding fails), and any unrecognised code gives
	 * NoSuchErrorCodeException.
	 */
	private final ReceiveDataListener<RpcError> rpcErrorListener = new ReceiveDataListener<RpcError>() {
		@Override
		public void onReceive(RpcError frame) {
			Completer<Object> completer = completers.get(frame.getId());
			if (completer != null) {
				Integer errorCode = frame.getCode();
				if (errorCode == null) {
					completer.completeError(new NoSuchErrorCodeException());
				} else if (RpcError.VERSION_INCOMPATIBLE_CODE.equals(frame.getCode())) {
					completer.completeError(new VersionIncompatibleErrorException());
				} else if (RpcErrorCode.DOMAIN_ERROR.getValue() == errorCode) {
					try {
						DomainException error = JacksonDomainExceptionMapper.getInstance().decode(frame.getError());

						completer.completeError(error);
					} catch (ExceptionMappingException e) {
						completer.completeError(new UnknownException());
					}
				} else if (RpcErrorCode.SYNTAX_ERROR.getValue() == errorCode) {
					completer.completeError(new SyntaxErrorException());
				} else if (RpcErrorCode.SECURITY_ERROR.getValue() == errorCode) {
					completer.completeError(new SecurityErrorException());
				} else if (RpcErrorCode.PLATFORM_ERROR.getValue() == errorCode) {
					completer.completeError(new PlatformErrorException());
				} else {
					completer.completeError(new NoSuchErrorCodeException());
				}
			}
		}
	};
	
	
	/**
	 * Sends frames and queries to the background service via intents.
	 */
	public static class IntentServiceHelper {

		/**
		 * Every intent built by this helper targets this component through this context.
		 */
		private final Context context;
		private final Class<?> serviceClass;

		public IntentServiceHelper(Context context, Class<?> serviceClass) {
			this.context = context;
			this.serviceClass = serviceClass;
		}
		
		/**
		 * Sync call: waits up to one second for the service to answer
		 * whether the text is still in its send queue.
		 */
		public boolean askServiceIsSendTextExists(String id) {
			// False is the answer whenever the service does not reply within one second or the
			// wait is interrupted.
			boolean result = false;
			Intent intent = new Intent(context, serviceClass);
			intent.setAction("com.obtazo.nemo.android.service.ChattingAndroidService.AskServiceIsSendTextExists");
			intent.putExtra("com.obtazo.nemo.android.service.ChattingAndroidService.SendTextId", id);
			CountDownLatch latch = new CountDownLatch(1);
			AtomicBoolean b = new AtomicBoolean(false);
			// With a null handler the callback runs on whatever thread delivers the result, so it
			// can count the latch down while this thread waits.
			ResultReceiver rr = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					b.set(resultData.getBoolean("com.obtazo.nemo.android.service.ChattingAndroidService.AskServiceIsSendTextExists.Result"));
					latch.countDown();
				}
			};

			intent.putExtra("com.obtazo.nemo.android.service.ChattingAndroidService.Callback", rr);
			context.startService(intent);
			try {
				// The await result is ignored; on timeout b still holds false.
				latch.await(1, TimeUnit.SECONDS);
				result = b.get();
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and falls through to return false.
				Thread.currentThread().interrupt();
			}

			return result;
		}
		
		/**
		 * Uses the same Frame extra as sending; the action tells the service to drop the frame
		 * from its queue.
		 */
		public void removeFrameFromService(IEpFrame frame) {
			Intent intent = new Intent(context, serviceClass);
			intent.setAction("com.obtazo.nemo.android.service.ChattingAndroidService.RemoveFrameAction");
			intent.putExtra("com.obtazo.nemo.android.service.ChattingAndroidService.Frame", frame);
			context.startService(intent);
		}
		
		/**
		 * Each outbound frame, RPC or text, reaches the service through startService with this
		 * action.
		 */
		public void sendFrameToService(IEpFrame frame) {
			Intent intent = new Intent(context, serviceClass);
			intent.setAction("com.obtazo.nemo.android.service.ChattingAndroidService.SendFrameAction");
			intent.putExtra("com.obtazo.nemo.android.service.ChattingAndroidService.Frame", frame);
			context.startService(intent);
		}
	
	}

}
