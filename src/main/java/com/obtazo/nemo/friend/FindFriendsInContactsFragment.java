/*
 * Shows two sections in one list: a single row with an import button, and the device contacts that
 * can still be invited. Contacts load on a background task and fill the contact adapter when done,
 * so the section starts out empty. Tapping a contact row opens the invite dialog, and a receiver
 * for the SMS sent action turns each invitation's result code into a success or failure toast.
 * Importing shows a toast and hands a full contact sync to the background service.
 */
package com.obtazo.nemo.friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.android.provider.Contacts;
import com.obtazo.nemo.android.provider.StrequentContactInfo;
import com.obtazo.nemo.background.BackgroundIntentService;
import com.obtazo.nemo.background.SyncAllContactsTask;
import com.obtazo.nemo.friend.FriendListView.Type;
import com.obtazo.nemo.friend.view.InviteFriendDialogs;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FindFriendsInContactsFragment extends BaseFragment {
	private ContactListAdapter contactListAdapter;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the SMS sent action is handled; RESULT_OK from the sender means the text left
			// the device.
			if (StringUtils.equals(intent.getAction(), ContactListAdapter.SMS_SENT_ACTION)) {
				if (getResultCode() == Activity.RESULT_OK) {
					NemoUIs.showToast(getActivity(), R.string.sms_invitation_sent_successfully);
				} else {
					NemoUIs.showToast(getActivity(), R.string.sms_invitation_sent_failed);
				}
			}
		}

	};

	@Override
	protected BroadcastReceiver getBroadcastReceiver() {
		return receiver;
	}
	
	@Override
	protected List<String> getIntentFilterActions() {
		return Arrays.asList(ContactListAdapter.SMS_SENT_ACTION);
	}
	
	private void importFromContacts() {
		NemoUIs.showToast(getActivity(), R.string.syncing_friends_will_be_added);
		BackgroundIntentService.run(getActivity(), new SyncAllContactsTask(true));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_find_friends_in_contacts, container, false);

		// Reads the flag placed by CreateIntent, so opening the screen with importImmediately true
		// starts a sync before the list is built.
		if (FindFriendsInContactsActivity.CreateIntent.isImportImmediately(getArguments())) {
			importFromContacts();  
		}
		
		ListView listView = (ListView) fragmentView.findViewById(R.id.contactListView);

		SeparatedListAdapter separatedListAdapter = new SeparatedListAdapter();
		
		// Starts with an empty list so the section can be added right away; onPostExecute later
		// swaps in the loaded contacts.
		contactListAdapter = new ContactListAdapter(getActivity(), getImageLoader(), new ArrayList<StrequentContactInfo>());
		new AsyncTask<Void, Void, List<StrequentContactInfo>>() {

			@Override
			protected List<StrequentContactInfo> doInBackground(Void... params) {
				List<StrequentContactInfo> result = new ArrayList<StrequentContactInfo>();		
				// When the fragment is no longer attached, the task skips the contact query and
				// returns an empty list.
				if(getActivity() != null){
					List<String> lookupKeys = NemoManagers.friendManager.listNotInvitableFriendsLookupKeys();
					List<StrequentContactInfo>  infos = Contacts.listStrequentContactInfos(getActivity());
					// Drops contacts whose lookup key is in the friend manager's not-invitable
					// list; a contact with key "k1" is skipped when that list holds "k1".
					for(StrequentContactInfo info : infos){
						if(!lookupKeys.contains(info.getLookupKey())) 
							result.add(info);
					}
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(List<StrequentContactInfo> result) {
				// Runs on the main thread; reset keeps any current search key.
				contactListAdapter.reset(result);
			}

		}.execute();
		

		// Section tags are Type names, which the click listener maps back to enum constants.
		separatedListAdapter.addAdapter(getActivity().getString(R.string.find_cubie_friends), R.drawable.friend_icon, new ImportAdapter(getActivity()), Type.IMPORT.name());
		separatedListAdapter.addAdapter(getActivity().getString(R.string.friends_to_invite), R.drawable.recommend_friend_icon, contactListAdapter,
				Type.CONTACT.name());

		listView.setAdapter(separatedListAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				int itemViewType = adapter.getItemViewType(position);
				int typeId = -1;
				if (itemViewType == 0) {
					typeId = -1;
				} else {
					// Maps the row's section tag back to its Type ordinal, so a row in the section
					// tagged "CONTACT" gives CONTACT's ordinal 4.
					SeparatedListAdapter listAdapter = (SeparatedListAdapter) parent.getAdapter();
					String tag = listAdapter.getAdapterTag(position);
					typeId = FriendListView.Type.valueOf(tag).ordinal();
				}
				// Only contact rows react; rows of the import section match no case and do nothing
				// here.
				switch (FriendListView.Type.values()[typeId]) {
				case CONTACT:
					// The separated adapter's getItem yields the contact for this position in the
					// contact section.
					StrequentContactInfo contactInfo = (StrequentContactInfo) parent.getAdapter().getItem(position);
					InviteFriendDialogs.show(getActivity(), contactInfo, "find_friends");
					break;
				}
			}
		});
		
		return fragmentView;
	}

	/**
	 * Supplies the import section's only row; it has no data item, so getItem returns null and its
	 * id is 0.
	 */
	class ImportAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		public ImportAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if(convertView == null) {
				// The button listener is attached only when the row is inflated; a recycled view
				// already carries it.
				view = mInflater.inflate(R.layout.item_import_contact, parent, false);
				View importBtn = view.findViewById(R.id.importBtn);
				importBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						importFromContacts();
					}
				});
			} else {
				view = convertView;
			}
			return view;
		}
	}
	
}
