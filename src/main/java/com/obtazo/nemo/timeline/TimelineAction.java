/*
 * Base class for the actions shown in a timeline item, all bound to one ActionViewHolder that
 * receives every message and button setter as a direct pass-through. The hosting TimelineActivity
 * is derived from the holder's item view on each call rather than stored. The shared dialogs
 * (block, remove friend, unfollow) and the follow button all follow one pattern: the friend
 * operation is wrapped with activity.addToSession, and its consume callback shows a toast, then
 * finishes or restarts the activity. Subclasses override bind, onPrepareOptionsMenu and
 * menuItemSelected, whose defaults do nothing or return false.
 */
package com.obtazo.nemo.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.future.Consumer;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.AccountInfoDto;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

class TimelineAction {
		
	/**
	 * The single view holder this action drives; every setter below forwards to it.
	 */
	protected final ActionViewHolder actionViewHolder;

	TimelineAction(ActionViewHolder actionViewHolder) {
		this.actionViewHolder = actionViewHolder;
	}
	
	/**
	 * The cast assumes the item view's context is a TimelineActivity; any other context throws
	 * ClassCastException.
	 */
	TimelineActivity getActivity() {
		return (TimelineActivity) actionViewHolder.itemView.getContext();
	}
	
	public void setMessage(int resId, String... args) {
		actionViewHolder.setMessage(resId, args);		
	}
	
	public void setMessage(String message) {
		actionViewHolder.setMessage(message);
	}

	public void setLeftMessage(String message) {
		actionViewHolder.setLeftMessage(message);
	}

	public void setRightMessage(String message) {
		actionViewHolder.setRightMessage(message);
	}

	public void setNegativeButton(int labelResourceId, OnClickListener onClickListener) {
		actionViewHolder.setNegativeButton(labelResourceId, onClickListener);
	}
	
	public void setPositiveButton(int labelResourceId, OnClickListener onClickListener) {
		actionViewHolder.setPositiveButton(labelResourceId, onClickListener);
	}

    public void setPositive2Button(int labelResourceId, boolean enabled) {
        actionViewHolder.setPositive2Button(labelResourceId, enabled);
    }

    public void setPositive2Button(int labelResourceId, OnClickListener onClickListener) {
        actionViewHolder.setPositive2Button(labelResourceId, onClickListener);
    }

	/**
	 * True when there is no activity or it is already finishing, so callers can skip UI work on a
	 * dying screen.
	 */
	protected boolean isActivityDestroyed() {
		return getActivity() == null || getActivity().isFinishing();
	}

	/**
	 * Default keeps the action out of the options menu; subclasses override to add items.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Default reports the item as not handled.
	 */
	public boolean menuItemSelected(MenuItem item) {
		return false;
	}
	
	/**
	 * A null account shows a try-later toast and returns without opening the dialog.
	 */
	protected final void showBlockAccountDialog(final AccountDto accountDto) {
		if (accountDto == null) {
			NemoUIs.showToast(getActivity(), R.string.error_please_try_later);
			return;
		}
		
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_block_stranger, null);
		
		TextView blockTextView = (TextView) dialogView.findViewById(R.id.blockTextView);
		// The account's nickname fills the placeholder in the block-confirmation text.
		blockTextView.setText(String.format(blockTextView.getContext().getString(R.string.delete_and_block_friend_content), accountDto.getNickname()));

		AlertDialog removeFriendDialog = CustomAlertDialogBuilder.create(getActivity())
            .setView(dialogView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    blockAccount(accountDto);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create();

		removeFriendDialog.show();
	}

	/**
	 * The activity is captured once, so the success callback toasts and finishes that same
	 * instance; nothing is done here on failure.
	 */
	private void blockAccount(final AccountDto accountDto) {
		final TimelineActivity activity = getActivity();
		activity.addToSession(NemoManagers.friendDaemon.blockAccount(accountDto))
		.consume(new Consumer<Object>() {
			public void run(Object ignored) {
				Toast.makeText(activity, String.format(activity.getString(R.string.block_friend_success), accountDto.getNickname()), Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		});
	}
	
	/**
	 * The friend must be non-null, since its name is read right away.
	 */
	protected final void showRemoveFriendDialog(final Account friend) {

		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_remove_friend, null);

		TextView dialogMsg = (TextView) dialogView.findViewById(R.id.removeFrdDialogMsg);
		// The title message uses getName while the block line below uses getScreenName.
		dialogMsg.setText(String.format(getActivity().getString(R.string.delete_friend_content), friend.getName()));

		final CheckBox blockCb = (CheckBox) dialogView.findViewById(R.id.blockCheckBox);
		TextView blockTextView = (TextView) dialogView.findViewById(R.id.blockTextView);
		blockTextView.setText(String.format(blockTextView.getContext().getString(R.string.delete_and_block_friend_content), friend.getScreenName()));
		
		AlertDialog removeFriendDialog = CustomAlertDialogBuilder.create(getActivity())
            .setTitle(R.string.delete_friend_title)
            .setView(dialogView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    // The checkbox chooses between the two paths: blocking replaces deletion and
                    // does not run in addition to it.
                    if(blockCb.isChecked()) {
                        blockFriend(friend);
                    } else {
                        deleteFriend(friend);
                    }
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create();
		
		removeFriendDialog.show();
	}
	
	/**
	 * Same flow as blockAccount, but passes the Account itself and names the friend with getName.
	 */
	private void blockFriend(final Account friend) {
		final TimelineActivity activity = getActivity();
		activity.addToSession(NemoManagers.friendDaemon.blockAccount(friend))
		.consume(new Consumer<Object>() {
			public void run(Object ignored) {
				Toast.makeText(activity, String.format(activity.getString(R.string.block_friend_success), friend.getName()), Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		});
	}

	private void deleteFriend(final Account friend) {
		final TimelineActivity activity = getActivity();
		activity.addToSession(NemoManagers.friendManager.deleteFriend(friend.getId())).consume(new Consumer<Object>() {
            public void run(Object ignore) {
                Toast.makeText(activity, String.format(activity.getString(R.string.delete_friend_success), friend.getName()), Toast.LENGTH_SHORT).show();
                // Only the delete path broadcasts the removal, after the toast and before the
                // activity closes.
                NemoManagers.broadcastService.broadcastFriendDeleted(friend.getId());
                activity.finish();
            }
        });
	}
	
	/**
	 * Hook for subclasses to fill the item from the follow state and account info; the base does
	 * nothing.
	 */
	protected void bind(Boolean following, AccountInfoDto accountInfoDto) {
	}

    /**
     * Follow state is three-valued: null shows a disabled Follow button; true shows Following,
     * which opens the unfollow dialog; false shows an enabled Follow button that calls follow for
     * followingUid and restarts the activity.
     */
    protected final void bindFollowingHelper(final String followingUid, Boolean following, final String nickname) {
        if (following == null) {
            setPositive2Button(R.string.follow, false);
        } else if (following) {
            setPositive2Button(R.string.following, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUnfollowDialog(followingUid, nickname);
                }
            });
        } else {
            setPositive2Button(R.string.follow, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getActivity is read again at click time rather than captured when the button
                    // is bound.
                    getActivity().addToSession(NemoManagers.friendManager.follow(followingUid)).consume(new Consumer<Object>() {
                        @Override
                        public void run(Object ignore) {
                            // Restarting rebuilds the screen, so bind runs again with the new
                            // follow state.
                            getActivity().restart();
                        }
                    });
                }
            });
        }
    }

    /**
     * Built with the plain AlertDialog.Builder; Cancel sits on the positive button with an empty
     * listener that only dismisses, while Unfollow sits on the negative button.
     */
    private void openUnfollowDialog(final String followingUid, String nickname) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.asking_to_unfollow, nickname))
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setNegativeButton(R.string.unfollow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On success the activity restarts, so the follow button is rebuilt, the
                        // same as after following.
                        getActivity().addToSession(NemoManagers.friendManager.unfollow(followingUid)).consume(new Consumer<Object>() {
                            @Override
                            public void run(Object ignore) {
                                getActivity().restart();
                            }
                        });
                    }
                })
                .show();
    }
}
