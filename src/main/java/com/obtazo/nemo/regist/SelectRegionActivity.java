/*
 * Shows a searchable list of countries with region codes and returns the tapped entry to the
 * caller. Each row is a map with "countryCode" and "countryName" keys, bound to two text views by
 * SimpleAdapter. Typing swaps in a new adapter over a filtered list, and a tap returns both values
 * as extras with RESULT_OK.
 */
package com.obtazo.nemo.regist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.NemoUIs;
import com.obtazo.nemo.widget.SearchBarWidget;
import com.obtazo.util.StringLean;

import java.util.List;
import java.util.Map;

public class SelectRegionActivity extends Activity implements SearchView.OnQueryTextListener {

  private ListView regionsListView;
  private SearchBarWidget searchRegionCodeEditText;
  /**
   * Full unfiltered list, kept so a blank query can restore it without reloading.
   */
  private List<Map<String,String>> regionDataList;

  private SimpleAdapter createSimpleAdapter(List<Map<String,String>> regionDataList) {
    return new SimpleAdapter(this, 
        regionDataList,
        R.layout.item_region_code,
        new String[] {"countryCode", "countryName"}, 
        new int[] {R.id.itemRegionCodeTextView, R.id.itemCountryNameTextView});
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_select_region);

    regionsListView = (ListView)findViewById(R.id.regionsListView);

    regionDataList = CountryNameRegionCodeUtils.getInstance().getDataList();
    SimpleAdapter simpleAdapter = createSimpleAdapter(regionDataList);

    searchRegionCodeEditText = (SearchBarWidget)findViewById(R.id.searchRegionCodeEditText);
    searchRegionCodeEditText.init(R.string.select_region_hint, this);

    regionsListView.setAdapter(simpleAdapter);
    regionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the adapter's list of maps, which makes the unchecked cast hold.
        @SuppressWarnings("unchecked")
        Map<String,String> result = (Map<String,String>)parent.getItemAtPosition(position);

        Intent intent = new Intent();
        intent.putExtra("countryCode", result.get("countryCode"));
        intent.putExtra("countryName", result.get("countryName"));
        
        setResult(RESULT_OK, intent);
        finish();
      }
    });
  }

  @Override
  public boolean onQueryTextSubmit(String s) {
    NemoUIs.hideKeyboard(this, searchRegionCodeEditText.getWindowToken());
    // Returning false leaves the search view free to run its default handling after the keyboard
    // is hidden.
    return false;
  }

  @Override
  public boolean onQueryTextChange(String key) {
    // A new adapter is built on every change, over the full list for a blank query and over
    // filterDataList's result otherwise.
    if (StringLean.isBlank(key)) {
      regionsListView.setAdapter(createSimpleAdapter(regionDataList));
    } else {
      regionsListView.setAdapter(createSimpleAdapter(CountryNameRegionCodeUtils.getInstance().filterDataList(key)));
    }

    return false;
  }
}
