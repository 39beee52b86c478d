/*
 * Shows either a progress container or a RecyclerView container, fading between them when
 * setRefreshing is called, and inside the list container shows the empty text instead of the list
 * when the adapter has no items. View references are looked up in ensureList once the view exists
 * and dropped in onDestroyView, while the adapter, empty text and refreshing flag live on the
 * fragment, so values set before the view exists are applied when it is created. A data observer
 * on the adapter reruns the same visibility choice whenever the adapter reports a full data
 * change.
 */
package edu.gallavan.dining.menus.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.R;

public class ProgressRecyclerFragment extends Fragment {
    private final Handler mHandler = new Handler();
    /**
     * Posted from ensureList and removed in onDestroyView, so it does not run after recyclerView
     * has been set to null.
     */
    private final Runnable mRequestFocus = new Runnable() {
        @Override
        public void run() {
            recyclerView.focusableViewAvailable(recyclerView);
        }
    };
    private RecyclerView recyclerView;
    private TextView emptyView;
    private View progressContainer, recyclerContainer;
    private CharSequence emptyText;
    private RecyclerView.Adapter adapter;
    /**
     * Starts true, so a new view shows the progress container until setRefreshing(false) is
     * called.
     */
    private boolean refreshing = true;
    /**
     * Only onChanged is overridden, so notifyDataSetChanged rechecks emptiness but item-range
     * notifications such as notifyItemRemoved do not.
     */
    private final AdapterObserver observer = new AdapterObserver();
    /**
     * Resolves to the LinearLayoutManager(Context) constructor, giving a vertical list.
     */
    private final LayoutManagerProvider layoutManagerProvider = LinearLayoutManager::new;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_recycler, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacks(mRequestFocus);
        recyclerView = null;
        recyclerContainer = null;
        progressContainer = null;
        emptyView = null;
        super.onDestroyView();
    }

    public void setEmptyText(CharSequence text) {
        emptyText = text;

        if (emptyView != null)
            emptyView.setText(text);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        updateViews();
    }

    /**
     * Returns early without a view; once refreshing is false the list or the empty text is chosen
     * by item count, for example 0 items shows only the empty text.
     */
    private void updateViews() {
        if (recyclerView == null)
            return;

        if (refreshing) {
            progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            recyclerContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

            progressContainer.setVisibility(View.VISIBLE);
            recyclerContainer.setVisibility(View.GONE);
        } else {
            progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            recyclerContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

            progressContainer.setVisibility(View.GONE);
            recyclerContainer.setVisibility(View.VISIBLE);

            if (adapter.getItemCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unregistering first matters because ensureList passes the current adapter back in;
     * registering the same observer twice would make RecyclerView's observable throw
     * IllegalStateException.
     */
    public void setRecyclerAdapter(RecyclerView.Adapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterAdapterDataObserver(observer);

        this.adapter = adapter;
        adapter.registerAdapterDataObserver(observer);
        updateViews();
        if (recyclerView != null)
            recyclerView.setAdapter(adapter);
    }

    /**
     * Runs from onViewCreated; getView must already be non-null, and the recyclerView check makes
     * repeat calls do nothing.
     */
    private void ensureList() {
        if (recyclerView != null)
            return;

        View root = getView();
        if (root == null)
            throw new IllegalStateException("Content view not yet created");
        if (root instanceof RecyclerView) {
            recyclerView = (RecyclerView) root;
        } else {
            // Prepare views for transition
            emptyView = root.findViewById(android.R.id.empty);
            progressContainer = root.findViewById(R.id.progress_container);
            recyclerContainer = root.findViewById(R.id.recycler_container);
            recyclerView = root.findViewById(R.id.recycler_view);
        }

        // Set text
        if (emptyText == null)
            this.emptyView.setText(getString(R.string.no_info_available));
        else
            this.emptyView.setText(emptyText);

        // Re-applies an adapter set before the view existed, attaching it to the new RecyclerView.
        setRecyclerAdapter(adapter);
        this.recyclerView.setLayoutManager(layoutManagerProvider.getLayoutManager(getContext()));
        // Deferred through the handler so focus is requested after the current main-thread work
        // finishes.
        mHandler.post(mRequestFocus);
    }

    /* Inner classes */

    private class AdapterObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            updateViews();
        }
    }

    public interface LayoutManagerProvider {
        RecyclerView.LayoutManager getLayoutManager(Context context);
    }
}
