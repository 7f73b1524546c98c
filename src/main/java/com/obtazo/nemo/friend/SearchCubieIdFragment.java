/*
 * Looks up a user by id and opens the matching screen: own profile settings, a friend, wait-accept
 * or wait-confirm profile for a locally known account, or an invite screen for an account returned
 * by findFriendCandidateByUsername. Launched with a link in the intent data, it parses the link,
 * logs its tracking key and searches at once without inflating a layout, closing itself once the
 * result is handled. Otherwise it shows the user's own id and a search box whose search key and
 * button both call search. The lookup runs in an RpcAsyncTask that shows dialog 4 while it works.
 */
package com.obtazo.nemo.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtazo.nemo.BaseFragment;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.profile.ProfileSettingActivity;
import com.obtazo.nemo.profile.ViewFriendProfileActivity;
import com.obtazo.nemo.profile.ViewInviteFriendProfileActivity;
import com.obtazo.nemo.profile.ViewWaitAcceptFriendProfileActivity;
import com.obtazo.nemo.profile.ViewWaitConfirmFriendProfileActivity;
import com.obtazo.nemo.util.CubieProfileUrl;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.util.RpcAsyncTask;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SearchCubieIdFragment extends BaseFragment {
    private EditText findCubieIdEditText;
    private View fragmentView;
    /**
     * Milliseconds; enforced only when searchStartTime is set, which happens only on the link
     * path.
     */
    private static final int MIN_SEARCH_TIME = 1500;
    private long searchStartTime;
    /**
     * Set before the link search starts, so each result handler closes the activity afterwards.
     */
    private boolean isFromExternalIntent;

    private void initCubieIdView() {
        TextView cubieIdEditText = (TextView) fragmentView.findViewById(R.id.cubieId);
        cubieIdEditText.setText(Account.unambiguousCubieId(NemoManagers.pref.getUsername()));


        findCubieIdEditText = (EditText) fragmentView.findViewById(R.id.addFriendEditText);
        findCubieIdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action; any other editor action falls through
                // to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    NemoUIs.hideKeyboard(getActivity(), findCubieIdEditText.getWindowToken());
                    search(findCubieIdEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        Button searchFriendBtn = (Button) fragmentView.findViewById(R.id.searchFriendBtn);
        searchFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NemoUIs.hideKeyboard(getActivity(), findCubieIdEditText.getWindowToken());
                search(findCubieIdEditText.getText().toString());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On the link path fragmentView stays null, so onCreateView returns null and the progress
        // dialog and toasts are the only visible UI.
        if (((SearchCubieIdActivity)getActivity()).hasFriendUrl()) {
            isFromExternalIntent = true;
            CubieProfileUrl.Part url = CubieProfileUrl.parse(((SearchCubieIdActivity)getActivity()).getAddFriendUrl());
            // A null parse result means the link is unusable; the user gets the empty-result toast
            // and the screen closes.
            if (url != null) {
                AnalyticsServices.getInstance().cubieProfileUrl(url.getTrackingKey());
                // Recorded just before searching so delayReturn can measure how long the lookup
                // took.
                searchStartTime = System.currentTimeMillis();
                search(url.getCubieId());
            } else {
                NemoUIs.showToast(getActivity(), R.string.empty_search_result);
                finishIfFromExternalIntent();
            }

        } else {
            setTitle(getString(R.string.search_id_title));
            fragmentView = inflater.inflate(R.layout.fragment_search_cubie_id, container, false);
            initCubieIdView();
        }

        return fragmentView;
    }

    /**
     * The type says which field is filled: ME has neither, LOCAL has account, SERVER has
     * accountDto; a search that finds nobody returns null instead of a SearchResult.
     */
    private static class SearchResult {
        enum Type {ME, LOCAL, SERVER}
        Type type;
        Account account;
        AccountDto accountDto;

        public static SearchResult create() {
            return new SearchResult(Type.ME, null, null);
        }

        public static SearchResult create(Account account) {
            return new SearchResult(Type.LOCAL, account, null);
        }

        public static SearchResult create(AccountDto accountDto) {
            return new SearchResult(Type.SERVER, null, accountDto);
        }

        public SearchResult(Type type, Account account, AccountDto accountDto) {
            this.type = type;
            this.account = account;
            this.accountDto = accountDto;
        }
    }
    private void search(String cubieId) {
        if (!StringUtils.isBlank(cubieId)) {
            // Lowercased with a fixed locale so the result does not depend on the device locale;
            // the own-id check below is exact, so it matches only a lowercase stored username.
            final String searchCubieId = cubieId.toLowerCase(Locale.US);
            new RpcAsyncTask<Void, Void, SearchResult>(getActivity()) {
                private void delayReturn() {
                    // Example: start at 1000 ms, now 1600 ms gives interval 600, under 1500, so
                    // the thread sleeps 900 ms more; with searchStartTime still 0 on a manual
                    // search there is no wait.
                    long interval = System.currentTimeMillis() - searchStartTime;
                    if (searchStartTime > 0 && interval < MIN_SEARCH_TIME) {
                        try {
                            // An interrupt only shortens the wait; the result is still returned.
                            Thread.sleep(MIN_SEARCH_TIME - interval);
                        } catch (InterruptedException e) {
                            // It's Fine
                        }
                    }
                }

                @Override
                protected SearchResult doInBackground(Void... params) throws AsyncException {
                    // Searching for one's own id short-circuits before any lookup.
                    if (StringUtils.equals(searchCubieId, NemoManagers.pref.getUsername())) {
                        delayReturn();
                        return SearchResult.create();
                    }

                    Account accountDto = NemoManagers.friendManager.findFriendByUsername(searchCubieId);
                    // A local account with no state or state NONE is treated as not yet related,
                    // so the candidate lookup decides; a hit there is tagged SERVER.
                    if (accountDto == null || accountDto.getFriendState() == null || accountDto.getFriendState() == Account.FriendState.NONE) {
                        AccountDto candidate = NemoManagers.friendManager.findFriendCandidateByUsername(searchCubieId);
                        if (candidate == null) {
                            delayReturn();
                            return null;
                        }
                        delayReturn();
                        return SearchResult.create(candidate);
                    }

                    delayReturn();
                    return SearchResult.create(accountDto);
                }

                @Override
                protected void onPreExecute() {
                    // Dialog 4 is shown before the background work and removed in postExecute.
                    showDialog(4);
                }

                @Override
                protected void postExecute() {
                    removeDialog(4);
                }

                @Override
                protected void postExecuteSuccess(SearchResult result) {
                    // The fragment may have been detached while the lookup ran; with no activity
                    // there is nothing to show or start.
                    if (getActivity() == null) {
                        return;
                    }

                    if (result == null) {
                        NemoUIs.showToast(getActivity(), R.string.empty_search_result);
                        finishIfFromExternalIntent();
                    } else if (result.type == SearchResult.Type.ME) {
                        startActivity(new Intent(getActivity(), ProfileSettingActivity.class));
                        finishIfFromExternalIntent();
                    } else if (result.type == SearchResult.Type.SERVER) {
                        goToInviteFriend(result.accountDto);
                        finishIfFromExternalIntent();
                    } else {
                        Account account = result.account;
                        // BLOCK only shows a toast with the screen name and then reaches the empty
                        // default; unknown states open nothing.
                        switch (account.getFriendState()) {
                        case FRIEND:
                            startActivity(ViewFriendProfileActivity.createIntent(getActivity(), account.getId()));
                            break;
                        case WAIT_ACCEPT:
                            startActivity(ViewWaitAcceptFriendProfileActivity.createIntent(getActivity(), account.getId()));
                            break;
                        case WAIT_CONFIRM:
                            startActivity(ViewWaitConfirmFriendProfileActivity.createIntent(getActivity(), account.getId()));
                            break;
                        case BLOCK:
                            NemoUIs.showToast(getActivity(), String.format(getString(R.string.the_user_is_blocked), account.getScreenName()));
                        default:
                            // do nothing
                        }
                        // On the link path the screen closes whatever the friend state, even when
                        // no profile was opened.
                        finishIfFromExternalIntent();
                    }
                }

                private void goToInviteFriend(AccountDto accountDto) {
                    startActivity(ViewInviteFriendProfileActivity.createIntent(getActivity(), accountDto, IAnalyticsService.InviteFriendFrom.search_cubie_id));
                    finishIfFromExternalIntent();
                }
            }.execute();
        }
    }

    /**
     * A manual search leaves the screen open for another try; only the link path closes it.
     */
    private void finishIfFromExternalIntent() {
        if (isFromExternalIntent) {
            close();
        }
    }
}
