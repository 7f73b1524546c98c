/*
 * The start button moves the pager forward one page per press. Only on the last page does it
 * report RESULT_OK and finish. Closing with back leaves the result unset, which the caller
 * receives as RESULT_CANCELED.
 */
package com.obtazo.nemo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.obtazo.nemo.regist.IntroPagerAdapter;

/**
 * The four intro pages shown before registration; the last page's button, or back, closes it.
 */
public class IntroActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro);
    final ViewPager viewPager = (ViewPager) findViewById(R.id.introViewPager);
    final IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(adapter);
    findViewById(R.id.introStartBtn).setOnClickListener(v -> {
      // With n pages, a press on pages 0 to n-2 advances one page; a press on page n-1 ends the
      // activity.
      if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
      } else {
        setResult(RESULT_OK);
        finish();
      }
    });
  }
}
