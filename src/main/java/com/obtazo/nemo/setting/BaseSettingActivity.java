/*
 * Abstract base for settings screens: it themes the activity, inflates a shared setting layout,
 * and forwards each lifecycle step and menu selection to one BaseActivityHelper. Subclasses plug
 * in through onSettingCreate, onSettingStart and onSettingResume instead of overriding the final
 * onCreate and onResume.
 */
package com.obtazo.nemo.setting;

import com.obtazo.nemo.theme.NemoResources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.obtazo.future.IFuture;
import com.obtazo.nemo.BaseActivityHelper;
import com.obtazo.nemo.R;
import com.obtazo.nemo.util.MoreFutures;

public abstract class BaseSettingActivity extends ActionBarActivity {

	private BaseActivityHelper helper;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated layout picks
		// it up.
		NemoResources.setSettingActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		helper = new BaseActivityHelper(this);
		helper.onCreate();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Subclass setup runs after the helper's onCreate and before onCreateFinished, so the
		// helper is already usable inside onSettingCreate.
		onSettingCreate(savedInstanceState);
		helper.onCreateFinished();
	}

	protected abstract void onSettingCreate(Bundle savedInstanceState);

	public final <T> IFuture<T> addToSession(IFuture<T> fu) {
		return helper.addToSession(fu);
	}

	protected final IFuture<Void> throttleOnce(String taskName, MoreFutures.Supplier<IFuture<?>> futureSupplier) {
		return helper.throttleOnce(taskName, futureSupplier);
	}

	protected final void throttleReset(String taskName) {
		helper.throttleReset(taskName);
	}

	@Override
	protected void onDestroy() {
		helper.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return helper.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		helper.onPause();
		super.onPause();
	}

	@Override
	protected final void onResume() {
		// The helper resumes after the framework and before the subclass hook.
		super.onResume();
		helper.onResume();
		onSettingResume();
	}

	protected void onSettingResume() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		helper.onStart();
		onSettingStart();

	}

	protected void onSettingStart() {

	}

	@Override
	protected void onStop() {
		helper.onStop();
		super.onStop();
	}

}
