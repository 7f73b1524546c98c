/*
 * A list adapter for choosing several friends, with one checkbox per row and a cap on how many can
 * be picked. Selection lives in selectedMember and is keyed by account id, not row position, so it
 * survives reset() refilling the list. getView copies that state into the row's checked and
 * selected look, and updateView fills in the names, state label, new-friend badge and icon.
 * Checkbox taps go through toggleChecked, which enforces memberLimit, tells the
 * OnFriendCheckedListener and redraws the rows. resetWithSearchKey also stores a lower-cased key
 * that is used to highlight names.
 */
package com.obtazo.nemo.friend;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.R;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.friend.model.AccountIconFactory;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.util.StringLean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MultipleSelectFriendListAdapter extends BaseAdapter {

  public interface OnFriendCheckedListener {
    void onFriendChecked();
  }

  protected final ImageLoader iconLoader;

  protected final Context context;

  protected final LayoutInflater mInflater;

  /**
   * This is the caller's list object, kept by reference; reset() clears and refills it in place.
   */
  protected final List<Account> friendList;

  /**
   * This caps only selections made through toggleChecked; setItemChecked can exceed it.
   */
  private final int memberLimit;
  /**
   * An entry set to false stays in the map, so counts must check each value and not use the map
   * size.
   */
  private final Map<String, Boolean> selectedMember;
  private OnFriendCheckedListener friendCheckedListener;
  private String highlightKey;

  public MultipleSelectFriendListAdapter(Context context, ImageLoader iconLoader, List<Account> friendList, int memberLimit) {
    this.context = context;
    this.iconLoader = iconLoader;
    this.mInflater = LayoutInflater.from(context);
    this.friendList = friendList;
    this.memberLimit = memberLimit;
    this.selectedMember = new HashMap<String, Boolean>();
  }

  @Override
  public int getCount() {
    return friendList.size();
  }

  @Override
  public Account getItem(int position) {
    return friendList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public int getSelectedCount() {
    int count = 0;
    for (Map.Entry<String, Boolean> entry : selectedMember.entrySet()) {
      if (entry.getValue()) {
        count++;
      }
    }
    return count;
  }

  public List<String> getSelectedMemberIds() {
    List<String> members = new ArrayList<String>();
    for (Map.Entry<String, Boolean> entry : selectedMember.entrySet()) {
      if (entry.getValue()) {
        members.add(entry.getKey());
      }
    }
    return members;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    BaseViewHolder holder;
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.item_selectable_friend, parent, false);

      holder = new BaseViewHolder();
      holder.name = (TextView) convertView.findViewById(R.id.itemFriendNameTextView);
      holder.nameFromContact = (TextView) convertView.findViewById(R.id.itemFriendNameFromContactTextView);
      holder.friendState = (TextView) convertView.findViewById(R.id.itemFriendStateTextView);
      holder.icon = (ImageView) convertView.findViewById(R.id.itemFriendIconImageView);
      holder.isNewFriendImageView = (ImageView) convertView.findViewById(R.id.isNewFriendImageView);
      holder.itemFriendMemberIcon = convertView.findViewById(R.id.itemFriendMemberIcon);
      holder.selectedBg = (ImageView) convertView.findViewById(R.id.itemSelectedBg);
      holder.checkBox = (CheckBox) convertView.findViewById(R.id.itemFriendSelectCheckBox);
      holder.checkBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is read from the tag set on every bind, because this listener is created
          // once per inflated view and reused when the view is recycled for other rows.
          int position = (Integer) v.getTag();
          toggleChecked(position);
        }
      });

      convertView.setTag(holder);
    }
    else {
      holder = (BaseViewHolder) convertView.getTag();
    }
    Account friend = getItem(position);
    // A missing entry means the account was never toggled, so it is treated as unselected.
    Boolean isSelected = selectedMember.get(friend.getId());

    isSelected = isSelected == null ? false : isSelected;
    holder.selectedBg.setSelected(isSelected);
    holder.checkBox.setChecked(isSelected);
    holder.checkBox.setTag(position);
    holder.name.setSelected(isSelected);
    holder.nameFromContact.setSelected(isSelected);

    updateView(friend, holder);
    return convertView;
  }

  public int getViewTypeCount() {
    return 1;
  }

  /**
   * A plain reset always removes any search highlight.
   */
  public void reset(List<Account> friendList) {
    this.friendList.clear();
    this.friendList.addAll(friendList);
    notifyDataSetChanged();
    highlightKey = null;
  }

  public void resetWithSearchKey(List<Account> friendList, String searchKey) {
    reset(friendList);

    // An empty or whitespace-only key turns highlighting off; any other key is stored lower-cased
    // using the default locale.
    if (StringUtils.isBlank(searchKey)) {
      this.highlightKey = null;
    }
    else {
      this.highlightKey = searchKey.toLowerCase(Locale.getDefault());
    }
  }

  public void setFriendCheckedListener(OnFriendCheckedListener friendCheckedListener) {
    this.friendCheckedListener = friendCheckedListener;
  }

  /**
   * This does not check memberLimit, call the listener, or refresh the rows; the caller must call
   * notifyDataSetChanged itself.
   */
  public void setItemChecked(Account account, boolean value) {
    selectedMember.put(account.getId(), value);
  }

  /**
   * A selected row is always deselected. Otherwise the limit is checked: with a limit of 3 and 3
   * rows already selected, getSelectedCount() returns 3, 3 >= 3, so a toast is shown and the
   * account is stored as false. The redraw then unticks the checkbox that the click had visually
   * ticked.
   */
  public void toggleChecked(int position) {
    Account account = getItem(position);
    Boolean selected = selectedMember.get(account.getId());
    if (selected != null && selected) {
      selectedMember.put(account.getId(), false);
    }
    else if (getSelectedCount() >= memberLimit) {
      Toast.makeText(context, String.format(context.getText(R.string.exceed_member_limit).toString(), Integer.toString
          (memberLimit)),
          Toast.LENGTH_SHORT).show();
      selectedMember.put(account.getId(), false);
    }
    else {
      selectedMember.put(account.getId(), true);
    }
    // This runs in all three branches and assumes setFriendCheckedListener was called before any
    // tap.
    friendCheckedListener.onFriendChecked();
    notifyDataSetChanged();
  }

  protected void updateView(Account friend, BaseViewHolder holder) {
    switch (friend.getFriendState()) {
      case NONE:
        holder.friendState.setText(R.string.friendstate_none);
        break;
      case WAIT_ACCEPT:
        holder.friendState.setText(R.string.friendstate_wait_accept);
        break;
      case WAIT_CONFIRM:
        holder.friendState.setText(R.string.friendstate_wait_confirm);
        break;
      case FRIEND:
        holder.friendState.setText(R.string.friendstate_friend);
        break;
    }

    // This view may be absent from the row layout, so it is only updated when present.
    if (holder.isNewFriendImageView != null) {
      if (friend.isNewFriend()) {
        holder.isNewFriendImageView.setVisibility(View.VISIBLE);
      }
      else {
        holder.isNewFriendImageView.setVisibility(View.GONE);
      }
    }

    if (friend.isFriend()) {
      holder.friendState.setVisibility(View.GONE);
    }
    else {
      holder.friendState.setVisibility(View.VISIBLE);
    }

    // The contact nickname is hidden when it is blank or matches the screen name after trimming
    // and ignoring case; for example, " Amy " and "amy" count as equal.
    if (StringLean.isBlank(friend.getNicknameFromContact()) ||
        friend.getNicknameFromContact().trim().equalsIgnoreCase(friend.getScreenName().trim())) {
      holder.nameFromContact.setVisibility(View.GONE);
    }
    else {
      Spannable nameFromContact = NemoUIs.getHighlightedSpannable(friend.getNicknameFromContact(), highlightKey);
      holder.nameFromContact.setText(nameFromContact, TextView.BufferType.SPANNABLE);
      holder.nameFromContact.setVisibility(View.VISIBLE);
    }


    Spannable name = NemoUIs.getHighlightedSpannable(friend.getScreenName(), highlightKey);
    holder.name.setText(name, TextView.BufferType.SPANNABLE);

    // Icons are requested at 52 by 52.
    iconLoader.loadImage(holder.icon, AccountIconFactory.create(friend, 52, 52));
  }

  /**
   * Caches the row's child views and is stored as the row's tag, so findViewById runs only when a
   * row is first inflated.
   */
  private static class BaseViewHolder {
    TextView name;

    TextView nameFromContact;

    ImageView icon;

    ImageView isNewFriendImageView;

    View itemFriendMemberIcon;

    TextView friendState;

    ImageView selectedBg;

    CheckBox checkBox;
  }
}
