/*
 * Supplies @-mention suggestions to an AutoCompleteTextView. Candidates collect in an
 * insertion-ordered set without the current user. When the view filters, the filter ignores the
 * constraint and reads the text from the last '@' before the caret to the caret, keeping
 * candidates whose nickname starts with it, ignoring case. A chosen candidate is turned into a
 * MentionCharSequence holding its nickname and uid.
 */
package com.obtazo.nemo.forum.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class MentionTargetAdapter extends BaseAdapter implements Filterable {

  private final Filter filter;
  /**
   * A set, so candidates equal by uid and nickname are kept once, in first-added order.
   */
  private final LinkedHashSet<Mentionable> mentionables = new LinkedHashSet<Mentionable>();
  /**
   * The current suggestions; getCount, getItem and getView all read this list.
   */
  List<Mentionable> results = new ArrayList<Mentionable>();

  public MentionTargetAdapter(final AutoCompleteTextView inputEditText) {
    super();

    filter = new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence contraint) {
        // No work is done off the main thread; publishResults derives the results directly from
        // the field.
        return null;
      }

      @Override
      protected void publishResults(CharSequence contraint, FilterResults results) {
        // For "hi @Jo" with the caret at the end, the '@' is at 3, the prefix is "Jo", and both
        // "John" and "joanna" match.
        int position = inputEditText.getSelectionStart();
        String content = inputEditText.getText().toString();
        String fragment = content.substring(0, position);
        int index = fragment.lastIndexOf("@");
        if (index == -1) {
          MentionTargetAdapter.this.results.clear();
          MentionTargetAdapter.this.notifyDataSetChanged();
        } else {
          index++;
          // The caret sits right after the '@', so there is no prefix yet and the list is emptied.
          if (index == fragment.length()) {
            MentionTargetAdapter.this.results.clear();
            MentionTargetAdapter.this.notifyDataSetChanged();
          } else {
            String mention = content.substring(index, fragment.length());
            MentionTargetAdapter.this.results.clear();
            for (Mentionable mentionable : mentionables) {
              String name = mentionable.getNickname();
              if (name.toLowerCase().startsWith(mention.toLowerCase())) {
                MentionTargetAdapter.this.results.add(mentionable);
              }
            }

            MentionTargetAdapter.this.notifyDataSetChanged();
          }
        }
      }

      @Override
      public CharSequence convertResultToString(Object resultValue) {
        Mentionable mentionable = (Mentionable) resultValue;
        return new MentionCharSequence(mentionable.getNickname(), mentionable.getUid());
      }
    };
  }

  @Override
  public int getCount() {
    return results.size();
  }

  @Override
  public Object getItem(int position) {
    return results.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Reuses convertView and its holder when given, and inflates a new row otherwise.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    ViewHolder viewHolder;
    if (convertView == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mention_target, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.iconView = (CircleNetworkImageView) view.findViewById(R.id.candidateIconImageView);
      viewHolder.nameTextView = (TextView) view.findViewById(R.id.candidateNameTextView);
      view.setTag(viewHolder);
    } else {
      view = convertView;
      viewHolder = (ViewHolder) convertView.getTag();
    }

    Mentionable mentionable = (Mentionable) getItem(position);
    viewHolder.nameTextView.setText(mentionable.getNickname());
    viewHolder.iconView.setImageUrl(mentionable.getThumbnailUrl(), NemoManagers.imageLoader);

    return view;
  }

  @Override
  public Filter getFilter() {
    return filter;
  }

  /**
   * Entries for the current user are removed from the given list itself, so it must be modifiable.
   */
  public void addMentionablePals(List<Mentionable> pals) {
    Iterator<Mentionable> iterator = pals.iterator();
    while (iterator.hasNext()) {
      Mentionable mentionable = iterator.next();
      if(NemoManagers.pref.isMe(mentionable.getUid())) {
        iterator.remove();
      }
    }

    mentionables.addAll(pals);
  }

  static class ViewHolder {
    CircleNetworkImageView iconView;
    TextView nameTextView;
  }
}
