/*
 * Fragment base that expects its host to be a BaseFragmentActivity, casting getActivity() for
 * close, the image loader and the title. On attach it can register a broadcast receiver for the
 * subclass's actions and checks that the activity implements a required callback type; on detach
 * it unregisters the receiver and releases its FutureSession and TaskThrottler. Dialog calls are
 * passed to the activity and do nothing when detached.
 */
package com.obtazo.nemo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

import com.obtazo.future.FutureSession;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.MoreFutures;
import com.obtazo.nemo.util.TaskThrottler;

import java.util.Collections;
import java.util.List;

public abstract class BaseFragment extends Fragment{
	
	private TaskThrottler taskThrottler;
	
	private FutureSession futureSession;
	
	public BaseFragment(){
		
	}
	
	/**
	 * if return false application handler will take over, otherwise do nothing.
	 */
	public boolean backPressed(){
		return false;
	}
	
	protected void close(){
		// Does nothing while detached.
		if(getActivity() != null){
			((BaseFragmentActivity)getActivity()).close(this);
		}
	}
	
	protected BroadcastReceiver getBroadcastReceiver(){
		// Called again in onAttach and onDetach, so overrides must return the same receiver each
		// time for unregistering to match.
		return null;
	}
	
	/**
	 * Override if you need image loader.
	 */
	protected ImageLoader getImageLoader(){
		// Throws unless the host's hasImageLoader returns true, which BaseFragmentActivity's
		// default does not.
		if(!((BaseFragmentActivity) getActivity()).hasImageLoader()){
			throw new RuntimeException("no image loader for "+getActivity().getClass().getSimpleName());
		}
		return ((BaseFragmentActivity) getActivity()).getImageLoader();
	}
	
	protected List<String> getIntentFilterActions(){
		return Collections.emptyList();
	}
	
	/**
	 * Override the method to add the callback class that must be implemented in activity 
	 */
	protected Class<? extends BaseFragmentCallback> getMustImplementedCallback(){
		return null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A receiver is registered only when the subclass gives both actions and a receiver.
		if(!getIntentFilterActions().isEmpty() && getBroadcastReceiver() != null){
			IntentFilter intentFilter = new IntentFilter();
			for(String actionString : getIntentFilterActions()){
				intentFilter.addAction(actionString);
			}
			activity.registerReceiver(getBroadcastReceiver(), intentFilter);
		}
		Class<? extends BaseFragmentCallback> clazz = getMustImplementedCallback();
		// Null means no requirement; otherwise the host must be an instance of the class, and the
		// exception names both classes.
		if (clazz != null && ! clazz.isInstance(activity)) {
		  throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + clazz.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
	  if(getBroadcastReceiver() != null){
	    // Done before super.onDetach while getActivity still returns the host.
	    getActivity().unregisterReceiver(getBroadcastReceiver());
	  }
	  if (futureSession != null) {
	    futureSession.purge();
	    futureSession = null;
	  }
	  if (taskThrottler != null) {
	    taskThrottler.resetAll();
	    taskThrottler = null;
	  }
		super.onDetach();
	}
	
	protected final IFuture<Void> throttleOnce(String taskName, MoreFutures.Supplier<IFuture<?>> task) {
	  // The throttler is made on first use and reset and dropped in onDetach.
	  if (taskThrottler == null) {
	    taskThrottler = new TaskThrottler();
	  }
	  return taskThrottler.once(taskName, task);
	}

	protected final void throttleReset(String taskName) {
	  if (taskThrottler != null) {
	    taskThrottler.reset(taskName);
	  }
	}
	
	/**
	 * @return 傳進來的 future，除了做為傳回值以外，也加入到 FutureSession 內，
	 *    當這個 Fragment detach 時，自動把 session 內的 Future 都清除。
	 */
	public <T> IFuture<T> addToSession(IFuture<T> future) {
	  if (futureSession == null) {
	    futureSession = new FutureSession();
	  }
      futureSession.add(future);
      return future;
    }
	
	public final void removeDialog(int id) {
	  // Both dialog helpers do nothing while detached.
	  if (getActivity() != null) {
	    getActivity().removeDialog(id);
	  }
	}
	
	public void setTitle(String title) {
	  ((BaseFragmentActivity) getActivity()).getSupportActionBar().setTitle(title);
	}
	
	public final void showDialog(int id) {
	  if (getActivity() != null) {
	    getActivity().showDialog(id);
	  }
	}

}
