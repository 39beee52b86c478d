/*
 * Shows the user's favorite items in a pull-to-refresh list, opening an item's detail screen on
 * tap and an add-favorite screen from the floating button. onCreateView only inflates the layout
 * and looks up its views; onStart then builds a fresh adapter, subscribes to the favorites stream
 * from menusApiClient, and wires the refresh and add handlers, so it relies on the views
 * onCreateView set. A swipe calls favorites.fetch, and each list the stream emits replaces the
 * adapter contents and stops the spinner.
 */
package edu.gallavan.dining.menus.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import edu.gallavan.dining.menus.AddFavoriteActivity;
import edu.gallavan.dining.menus.ItemViewActivity;
import edu.gallavan.dining.menus.MenusBaseFragment;
import edu.gallavan.dining.menus.R;
import edu.gallavan.dining.menus.data.Favorite;

public class FavoritesFragment extends MenusBaseFragment {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private FloatingActionButton addButton;
    private FavoritesAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_list, container, false);

        this.refreshLayout = view.findViewById(R.id.swipe_refresh_favorites);
        this.listView = view.findViewById(R.id.favorites_list);
        this.addButton = view.findViewById(R.id.add_button);

        this.listView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Tells the RecyclerView its own size does not change with adapter contents, so list
        // updates need not relayout the parent.
        this.listView.setHasFixedSize(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new adapter is made on every start, so the click listener below is attached to that
        // new instance each time.
        this.adapter = new FavoritesAdapter(getContext());
        this.listView.setAdapter(adapter);
        this.adapter.setOnClickListener(favorite -> {
            Intent intent = new Intent(listView.getContext(), ItemViewActivity.class);
            // The extras are passed under plain string keys, which the receiving activity has to
            // read with the same names.
            intent.putExtra("itemId", favorite.getItemId());
            intent.putExtra("itemName", favorite.getItemName());
            startActivity(intent);
        });

        // Each emission both fills the list and ends any refresh in progress, so the spinner
        // started by a swipe stops once fetch delivers favorites.
        addSubscription(menusApiClient.favorites.observe().subscribe(favorites -> {
            adapter.updateList(favorites);
            refreshLayout.setRefreshing(false);
        }));
        this.refreshLayout.setOnRefreshListener(menusApiClient.favorites::fetch);
        this.addButton.setOnClickListener(this::addFavorite);
    }

    class FavoritesAdapter extends ListViewAdapter<Favorite> {

        FavoritesAdapter(Context context) {
            super(context);
        }

        @Override
        public void populateViewHolder(ListViewAdapter.ViewHolder holder, Favorite model) {
            holder.setText(model.getItemName());
        }
    }

    public void addFavorite(View view){
        startActivity(new Intent(view.getContext(), AddFavoriteActivity.class));
    }
}
