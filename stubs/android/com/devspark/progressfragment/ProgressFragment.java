// Stand-in for the ProgressFragment library, whose served build needs the old support library:
// a fragment whose view shows a progress indicator, its content or an empty text, one at a time.
package com.devspark.progressfragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ProgressFragment extends Fragment {
    private View progressView;
    private FrameLayout contentContainer;
    private TextView emptyView;
    private boolean contentShown;
    private boolean contentEmpty;

    /** Builds the frame: the progress indicator shows until setContentShown(true). */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        contentContainer = new FrameLayout(inflater.getContext());
        root.addView(contentContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        emptyView = new TextView(inflater.getContext());
        emptyView.setGravity(Gravity.CENTER);
        root.addView(emptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        progressView = new ProgressBar(inflater.getContext());
        root.addView(progressView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        contentShown = false;
        contentEmpty = false;
        updateViews();
        return root;
    }

    @Override
    public void onDestroyView() {
        progressView = null;
        contentContainer = null;
        emptyView = null;
        super.onDestroyView();
    }

    /** Puts the view into the content container, in place of any earlier content. */
    public void setContentView(View view) {
        if (contentContainer == null) {
            throw new IllegalStateException("The fragment's view has not been created.");
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    /** The text shown in place of the content when the content is empty. */
    public void setEmptyText(int resId) {
        if (emptyView == null) {
            throw new IllegalStateException("The fragment's view has not been created.");
        }
        emptyView.setText(resId);
    }

    /** Shows the content (or the empty text) if true, the progress indicator if false. */
    public void setContentShown(boolean shown) {
        contentShown = shown;
        updateViews();
    }

    /** Whether the empty text stands in for the content once the content is shown. */
    public void setContentEmpty(boolean empty) {
        contentEmpty = empty;
        updateViews();
    }

    /** Does nothing while there is no view; a new view starts with the progress indicator. */
    private void updateViews() {
        if (progressView == null) return;
        progressView.setVisibility(contentShown ? View.GONE : View.VISIBLE);
        contentContainer.setVisibility(contentShown && !contentEmpty ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(contentShown && contentEmpty ? View.VISIBLE : View.GONE);
    }
}
