package com.obtazo.nemo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.forum.ForumDaemon;
import com.obtazo.nemo.forum.view.BoardCategoryActivity;
import com.obtazo.nemo.model.forum.BoardCategory;
import com.obtazo.nemo.util.Contexts;

import java.util.List;

/**
 * The forum's board categories; picking one opens its boards. Shown as the page of
 * MainCategoriesActivity, or over the current screen with {@link #show(FragmentManager, String)}.
 */
public class MainCategoriesView extends BaseFragment {

  private boolean shownOver;

  /**
   * Shows this view over the whole content of the activity; back or a pick closes it.
   */
  public void show(FragmentManager fragmentManager, String tag) {
    shownOver = true;
    fragmentManager.beginTransaction().add(android.R.id.content, this, tag).addToBackStack(tag).commit();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_main_categories, container, false);
    // Touches must not reach the screen below when shown over it.
    view.setClickable(true);
    final List<BoardCategory> categories = ForumDaemon.getBrowsableCategories();
    String[] titles = new String[categories.size()];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = getString(Contexts.getStringResourceId(getActivity(), categories.get(i).i18NKey()));
    }
    ListView listView = (ListView) view.findViewById(R.id.categoryListView);
    listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    listView.setOnItemClickListener((parent, itemView, position, id) -> {
      BoardCategory category = categories.get(position);
      AnalyticsServices.getInstance().onForumCategorySelect(category);
      startActivity(new BoardCategoryActivity.CreateIntent(getActivity(), category));
      if (shownOver) {
        getFragmentManager().popBackStack();
      }
    });
    return view;
  }
}
