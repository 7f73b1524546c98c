/*
 * A button that reveals a sealed secret message. updateSecret binds a message and shows the button
 * only while it is sealed. A click on a sealed message opens it at once, or, the first time in the
 * chatting screen, shows a tip dialog whose OK opens it. Opening optionally marks the secret
 * through chattingManager, then always notifies the OnReadSecretListener. The ordinary click
 * listener is blocked so the internal handler stays in place.
 */
package com.obtazo.nemo.message.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.message.model.ISecret;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

public class ReadSecretButton extends Button {
	
	public interface OnReadSecretListener {
		void onRead(ISecret message);
	}
	
	/**
	 * A no-op default, so the listener is set before setOnReadSecretListener is ever called.
	 */
	private static final OnReadSecretListener DUMMY = new OnReadSecretListener() {
		@Override
		public void onRead(ISecret message) {
		}
	};
	private ISecret message;
	private OnReadSecretListener listener = DUMMY;
	/**
	 * When true, reading hides the button and calls chattingManager's openSecret and
	 * updateSecretMessage; when false, only the listener is told.
	 */
	private boolean openSecretOnRead = false;

	public ReadSecretButton(Context context) {
		super(context);
		init(context);
	}

	public ReadSecretButton(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ReadSecretButton(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(final Context context) {
		// Uses super because this class's own setOnClickListener throws.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(message != null){
					// Clicks do nothing when no message is bound or the message is not sealed.
					if (message.isState(ISecret.State.SEALED)) {
						if(NemoManagers.pref.isShowSecretMessageUnlockTips() && NemoUIs.isChattingActivity(context)){
							// The flag is cleared before the dialog shows, so the tip appears at
							// most once, even if the dialog is dismissed without OK.
							NemoManagers.pref.setShowSecretMessageUnlockTips(false);
							CustomAlertDialogBuilder.create(context)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openSecret();
								}
							}).setMessage(context.getString(R.string.secret_read_tip)).show();
							
						}else{
							openSecret();
						}
					}
				}
			}
		});
	}	
	
	private void openSecret() {
		if(openSecretOnRead){
			setVisibility(View.GONE);
			NemoManagers.chattingManager.openSecret(message);
			NemoManagers.chattingManager.updateSecretMessage(message);
		}
		// The listener runs in both modes, after any opening done above.
		listener.onRead(message);
	}

	@Override
	public final void setOnClickListener(OnClickListener l) {
		// Blocks replacing the internal handler; callers register through setOnReadSecretListener.
		throw new IllegalArgumentException("use setOnReadListener instead");
	}

	public void setOnReadSecretListener(OnReadSecretListener listener) {
		this.listener  = listener;
	}

	public void updateSecret(ISecret message, boolean openSecretOnRead) {
		this.openSecretOnRead = openSecretOnRead;
		this.message = message;
		// Visibility is recomputed on every bind, so a recycled button reappears for a new sealed
		// message.
		if (message.isState(ISecret.State.SEALED)) {
			setVisibility(View.VISIBLE);
		}else{
			setVisibility(View.GONE);
		}
	}
	
}
