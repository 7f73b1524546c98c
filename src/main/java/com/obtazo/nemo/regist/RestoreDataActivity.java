/*
 * Restores the signed-in user's local data as a chain of asynchronous steps, where each step
 * starts the next one from its completion callback on the UI thread. Step 1 restores a local
 * backup if one exists for the account uid. Only when the profile is at least a day old does the
 * flow go on: it fetches and saves friends, creates one-to-one chat groups, fetches and saves
 * multi-member chat groups, and fetches group members missing locally. Failures reported by the
 * RPC steps go to failAndFinishApp, which offers a retry. On success the profile goes back to the
 * caller in the result Intent, and profileDto and accountDto, set at create time, are read by the
 * steps.
 */
package com.obtazo.nemo.regist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.crittercism.app.Crittercism;
import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.group.model.ChatGroup;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.model.account.ProfileDto;
import com.obtazo.nemo.model.friend.FriendDto;
import com.obtazo.nemo.model.group.ChatGroupDto;
import com.obtazo.nemo.util.DeviceUtil;
import com.obtazo.nemo.util.RpcAsyncTask;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.obtazo.util.CollectionsLean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RestoreDataActivity extends AbstractRegistActivity {
  /**
   * One key serves both the incoming extra written by CreateIntent and the result extra written by
   * successAndReturn.
   */
  private static final String PROFILE_DTO_KEY = "profileDto";
  private ProfileDto profileDto;
  private AccountDto accountDto;
  
  /**
   * Caller-side helper: data must be the result Intent delivered after this activity returned
   * RESULT_OK.
   */
  public static ProfileDto getProfileDtoFromResult(Intent data) {
    return (ProfileDto) data.getSerializableExtra(PROFILE_DTO_KEY);
  }

  
  /**
   * Hides the progress dialog and reports the exception, then lets the user choose. Both buttons
   * truncate the local DB and restart at step 1. Try again keeps the server sync, while skip
   * restores only the backup and then finishes through successAndReturn.
   */
  private void failAndFinishApp(Exception exception, final String failedMethod) {
    AnalyticsServices.getInstance().finishRestoringDataOnError();
    CrittercismService.getInstance().logException(exception);
    removeDialog(1);
    CustomAlertDialogBuilder.create(this)
      .setTitle(R.string.backup_restore_failed)
      .setMessage(R.string.backup_restore_failed_message)
      .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Clears what earlier steps wrote so the rerun starts from an empty local DB.
          NemoManagers.registrationManager.truncateNemoDb();
          step1RestoreBackup(true);
        }
      })
      .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          AnalyticsServices.getInstance().skipSyncingDataFromServer();
          NemoManagers.registrationManager.truncateNemoDb();
          step1RestoreBackup(false);
        }
      })
      .show();
  }

  @Override
  protected void onNotLoggedInCreate(Bundle savedInstanceState) {
    AnalyticsServices.getInstance().beginRestoringData();
    
    Intent intent = getIntent();
    // Decided once from the profile's create time, e.g. a profile created 25 hours ago syncs from
    // the server, one created 2 hours ago does not.
    final boolean needSync = CreateIntent.isNeedSync(intent);

    profileDto = CreateIntent.getProfileDto(intent);
    accountDto = profileDto.getAccount();
    // A blank nickname is only logged as a handled exception. Throwing and catching gives the
    // logged exception a stack trace, and the restore continues regardless.
    if (StringUtils.isBlank(accountDto.getNickname())) {
      try {
        throw new Exception("nickname is null");
      } catch (Exception e) {
        Crittercism.logHandledException(e);
      }
    }

    step1RestoreBackup(needSync);
  }

  @Override
  protected void onNotLoggedResume() {
  }

  
  /**
   * Dialog 1 shown here stays up through all later steps until successAndReturn or
   * failAndFinishApp removes it. A missing backup is not an error; the flow proceeds either way.
   */
  private void step1RestoreBackup(final boolean needSync) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        showDialog(1);
      }
      
      @Override
      protected Void doInBackground(Void... params) {
        if (NemoManagers.registrationManager.isBackupExists(accountDto.getUid())) {
          NemoManagers.registrationManager.restoreBackup(accountDto.getUid(), DeviceUtil.id(RestoreDataActivity.this));
        }
        return null;
      }
      
      @Override
      protected void onPostExecute(Void aVoid) {
        if (needSync) {
          step2ListFriendsFromServer();  
        } else {
          successAndReturn();
        }
        
      }
    }.execute();
  }
    


  private void step2ListFriendsFromServer() {
    // The empty postExecute leaves the dialog alone, so it keeps covering the whole chain.
    new RpcAsyncTask<Void, Void, List<FriendDto>>(this) {
      @Override
      protected List<FriendDto> doInBackground(Void... aVoid) throws AsyncException, DomainException {
        return NemoManagers.registrationManager.listFriendsWithState();
      }

      @Override
      protected void postExecuteSuccess(List<FriendDto> result) {
        step3RecoverFriends(result);
      }

      @Override
      protected void postExecute() {
      }
      
      @Override
      protected void postExecuteFail(DomainException exception) {
        failAndFinishApp(exception, "step2ListFriendsFromServer");
      }

      @Override
      protected void postExecuteFail(AsyncException exception) {
        failAndFinishApp(exception, "step2ListFriendsFromServer");
      }
    }.execute();
  }

  private void step3RecoverFriends(final List<FriendDto> result) {
    // With no friends there is nothing to save and no one-to-one groups to create, so steps 3 and
    // 4 are skipped.
    if (result.isEmpty()) {
      step5ListMultiChatGroupsFromServer();
    } else {
      new AsyncTask<Void, Void, List<Account>>() {
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected List<Account> doInBackground(Void... aVoid) {
          // The saved accounts returned here are the input for step 4's group creation.
          return NemoManagers.registrationManager.saveFriendsDataFromServer(result);
        }

        @Override
        protected void onPostExecute(List<Account> accounts) {
          step4RecoverOneToOneChatGroups(accounts);
        }
      }.execute();
    }
  }

  private void step4RecoverOneToOneChatGroups(final List<Account> accounts) {
    // Reached when saving yielded no accounts; group creation is skipped just as for an empty
    // friend list.
    if (accounts.isEmpty()) {
      step5ListMultiChatGroupsFromServer();
    } else {
      new RpcAsyncTask<Void, Void, Void>(this) {
        @Override
        protected Void doInBackground(Void... aVoid) throws AsyncException, DomainException {
          // createInvisibleOneToOneChatGroups is called once per sub-list that partition returns
          // for size 50, rather than once for all accounts.
          List<List<Account>> partition = CollectionsLean.partition(accounts, 50);
          for (List<Account> sub: partition) {
            NemoManagers.registrationManager.createInvisibleOneToOneChatGroups(sub, accountDto.getUid());
          }
          return null;
        }

        @Override
        protected void postExecuteSuccess(Void result) {
          step5ListMultiChatGroupsFromServer();
        }

        @Override
        protected void postExecute() {
        }

        @Override
        protected void postExecuteFail(DomainException exception) {
          failAndFinishApp(exception, "step4RecoverOneToOneChatGroups");
        }

        @Override
        protected void postExecuteFail(AsyncException exception) {
          failAndFinishApp(exception, "step4RecoverOneToOneChatGroups");
        }
      }.execute();
    }
  }

  /**
   * Reached from step 3 or 4 in every non-failing case. An empty group list ends the flow
   * successfully here.
   */
  private void step5ListMultiChatGroupsFromServer() {
    new RpcAsyncTask<Void, Void, List<ChatGroupDto>>(this) {
      @Override
      protected List<ChatGroupDto> doInBackground(Void... aVoid) throws AsyncException, DomainException {
        return NemoManagers.registrationManager.listMultiChatGroupsFromServer();
      }

      @Override
      protected void postExecuteSuccess(List<ChatGroupDto> result) {
        if (result.isEmpty()) {
          successAndReturn();
        } else {
          step6SaveMultiChatGroup(result);
        }
      }

      @Override
      protected void postExecute() {
      }

      @Override
      protected void postExecuteFail(DomainException exception) {
        failAndFinishApp(exception, "step5ListMultiChatGroupsFromServer");
      }

      @Override
      protected void postExecuteFail(AsyncException exception) {
        failAndFinishApp(exception, "step5ListMultiChatGroupsFromServer");
      }
    }.execute();
  }

  private void step6SaveMultiChatGroup(final List<ChatGroupDto> chatGroupDtos) {
    new AsyncTask<Void, Void, List<ChatGroup>>() {
      @Override
      protected List<ChatGroup> doInBackground(Void... aVoid) {
        // Groups are saved against the user's own uid and returned as ChatGroup models for the
        // member check in step 7.
        return NemoManagers.registrationManager.saveMultiChatGroups(chatGroupDtos, accountDto.getUid());
      }

      @Override
      protected void onPostExecute(List<ChatGroup> chatGroups) {
        step7ProcessMissingMultiChatGroups(chatGroups);
      }
    }.execute();
  }

  private void step7ProcessMissingMultiChatGroups(final List<ChatGroup> chatGroups) {
    // The set removes duplicates, so a member shared by three groups is looked up once.
    Set<String> allMemberIds = new HashSet<String>();
    for (ChatGroup chatGroup: chatGroups) {
      for (Account account: chatGroup.getMembers()) {
        allMemberIds.add(account.getId());
      }
    }
    // The user's own id is dropped so it is never requested as a missing account.
    allMemberIds.remove(accountDto.getUid());
    
    // Only ids with no local account are kept. This call runs before the task starts, on the
    // thread that called step 7.
    final List<String> missingAccountIds = NemoManagers.registrationManager.findLocalMissingAccount(new ArrayList<String>(allMemberIds));
    
    new RpcAsyncTask<Void, Void, List<AccountDto>>(this) {
      @Override
      protected List<AccountDto> doInBackground(Void... aVoid) throws AsyncException, DomainException {
        // No RPC is made when nothing is missing; the empty list then ends the flow through
        // successAndReturn.
        return missingAccountIds.isEmpty()? Collections.<AccountDto>emptyList() : NemoManagers.registrationManager.listAccountsByUids(missingAccountIds);
      }

      @Override
      protected void postExecuteSuccess(List<AccountDto> result) {
        if (result.isEmpty()) {
          successAndReturn();
        } else {
          List<Account> missingAccounts = new ArrayList<Account>();
          for (AccountDto accountDto: result) {
            // Each fetched member becomes an Account with FriendState.NONE and lastSyncTime set to
            // the current time.
            Account.Builder builder =
              new Account.Builder(accountDto.getUid(), accountDto.getNickname(), accountDto.getLastUpdateTime(), Account.FriendState.NONE, accountDto.getUsername())
              .phoneNumber(accountDto.getPhone())
              .iconExists(accountDto.isIconExists())
              .isBroadcaster(accountDto.isBroadcaster())
              .lastSyncTime(System.currentTimeMillis())
              .palPlusId(accountDto.getPalPlusId());
            missingAccounts.add(builder.build());
          }
          step8RecoverOneToOneChatGroupsAndStop(missingAccounts);
        }
      }

      @Override
      protected void postExecute() {
      }

      @Override
      protected void postExecuteFail(DomainException exception) {
        failAndFinishApp(exception, "step7ProcessMissingMultiChatGroups");
      }

      @Override
      protected void postExecuteFail(AsyncException exception) {
        failAndFinishApp(exception, "step7ProcessMissingMultiChatGroups");
      }
    }.execute();
  }
  
  /**
   * One-to-one groups are created first, and the accounts are saved only after that call succeeds.
   * A failure therefore goes to failAndFinishApp with none of them saved.
   */
  private void step8RecoverOneToOneChatGroupsAndStop(final List<Account> accounts) {
    new RpcAsyncTask<Void, Void, Void>(this) {
      @Override
      protected Void doInBackground(Void... aVoid) throws AsyncException, DomainException {
        NemoManagers.registrationManager.createInvisibleOneToOneChatGroups(accounts, accountDto.getUid());
        return null;
      }

      @Override
      protected void postExecuteSuccess(Void result) {
        NemoManagers.registrationManager.saveAccounts(accounts);
        successAndReturn();
      }

      @Override
      protected void postExecute() {
      }
      
      @Override
      protected void postExecuteFail(DomainException exception) {
        failAndFinishApp(exception, "step8RecoverOneToOneChatGroupsAndStop");
      }

      @Override
      protected void postExecuteFail(AsyncException exception) {
        failAndFinishApp(exception, "step8RecoverOneToOneChatGroupsAndStop");
      }
    }.execute();
  }

  /**
   * Single success exit: removes dialog 1, records analytics, logs a blank nickname, and returns
   * the profile with RESULT_OK.
   */
  private void successAndReturn() {
    removeDialog(1);
    AnalyticsServices.getInstance().finishRestoringData();
    
    if (StringUtils.isBlank(profileDto.getAccount().getNickname())) {
      try {
        throw new Exception("nickname is null");
      } catch (Exception e) {
        Crittercism.logHandledException(e);
      }
    }

    Intent intent = new Intent();
    intent.putExtra(PROFILE_DTO_KEY, profileDto);
    setResult(RESULT_OK, intent);
    finish();
  }
  
  /**
   * Launch Intent carrying the profile. Its private readers are used by the enclosing activity,
   * which may call them because it is a nested class.
   */
  public static class CreateIntent extends Intent {

    private static ProfileDto getProfileDto(Intent intent) {
      return (ProfileDto)intent.getSerializableExtra(PROFILE_DTO_KEY);
    }

    private static boolean isNeedSync(Intent intent) {
      ProfileDto profileDto = getProfileDto(intent);
      long oneDayMillis = 24 * 60 * 60 * 1000L; // 86400000
      // The boundary counts as a sync, e.g. createTime 1,000 and now 86,401,000 give exactly
      // 86,400,000, so this returns true.
      return System.currentTimeMillis() - profileDto.getCreateTime() >= oneDayMillis;
    }
    
    public CreateIntent(Context context, ProfileDto profileDto) {
      super(context, RestoreDataActivity.class);
      putExtra(PROFILE_DTO_KEY, profileDto);
    }
  }

}
