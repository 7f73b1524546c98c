/*
 * Stores accounts through the database's account DAO and reads them back by id and by friend
 * state.
 */
package com.obtazo.nemo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.Account.FriendState;
import com.obtazo.nemo.message.model.MessageProcessor;
import com.obtazo.nemo.notice.NoticeMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDaoTest {

  @Test
  public void savedAccountsComeBackByStateAndAnUpdateReplacesTheRow() {
    AccountDao dao = Dao.getInstance(RuntimeEnvironment.getApplication(), MessageProcessor.getInstance(), NoticeMapper.getInstance()).accountDao;
    dao.save(new Account.Builder("u-bob", "Bob", 1L, FriendState.FRIEND, "bob").build());
    dao.save(new Account.Builder("u-amy", "Amy", 1L, FriendState.FRIEND, "amy").build());
    // insert refuses an id that already has a row and returns false. The save below, on the same
    // id, is what overwrites the row.
    assertFalse(dao.insert(new Account.Builder("u-bob", "Bob", 1L, FriendState.FRIEND, "bob").build()));

    dao.save(new Account.Builder("u-bob", "Bobby", 2L, FriendState.BLOCK, "bob").build());

    assertEquals("Bobby", dao.findById("u-bob").getName());
    // After the second save that account is blocked, so only the other account is listed as a
    // friend, and the blocked one is the first blocked entry.
    assertEquals(1, dao.listFriends().size());
    assertEquals("Amy", dao.listFriends().get(0).getName());
    assertEquals("u-bob", dao.listBlockedFriends().get(0).getId());
    assertTrue(dao.findById("u-amy").getFriendState() == FriendState.FRIEND);
  }
}
