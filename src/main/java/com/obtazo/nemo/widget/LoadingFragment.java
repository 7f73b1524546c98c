/*
 * Builds a plain frame with an indeterminate spinner in its centre, to stand in a screen's place
 * until the real content can be shown.
 */
package com.obtazo.nemo.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obtazo.nemo.BaseFragment;

/**
 * Holds a screen's place with a spinner until its real content is ready.
 */
public class LoadingFragment extends BaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The frame is made in code from the inflater's context; no layout resource is needed.
    FrameLayout frame = new FrameLayout(inflater.getContext());
    ProgressBar progressBar = new ProgressBar(inflater.getContext());
    progressBar.setIndeterminate(true);
    // The spinner keeps its natural size, and the CENTER gravity in its layout params centres it
    // in the frame.
    frame.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    return frame;
  }
}
