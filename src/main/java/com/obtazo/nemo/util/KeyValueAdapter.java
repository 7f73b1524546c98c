package com.obtazo.nemo.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A one-line list of choices for dialogs. Each row shows its value, or its key when there are no
 * values; getItem gives the key.
 */
public class KeyValueAdapter extends BaseAdapter {

  private final String[] keys;
  private final String[] values;

  public KeyValueAdapter(String[] keys) {
    this(keys, keys);
  }

  public KeyValueAdapter(String[] keys, String[] values) {
    this.keys = keys;
    this.values = values;
  }

  @Override
  public int getCount() {
    return keys.length;
  }

  @Override
  public String getItem(int position) {
    return keys[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
    }
    ((TextView) view.findViewById(android.R.id.text1)).setText(values[position]);
    return view;
  }
}
