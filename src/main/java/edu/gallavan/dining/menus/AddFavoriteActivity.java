/*
 * Lets the user search for a menu item and mark one as a favorite. The options menu installs a
 * search view whose submitted query goes to performSearch. performSearch subscribes to the API
 * client's item search and loads the results into the list adapter. Tapping a listed item asks the
 * API client to add it as a favorite and closes the screen.
 */
package edu.gallavan.dining.menus;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.data.Item;
import edu.gallavan.dining.menus.views.ListViewAdapter;

public class AddFavoriteActivity extends MenusBaseActivity {

    private ItemAdapter itemAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favorite);
        itemAdapter = new ItemAdapter(this);
        // The favorite is requested and the activity finishes right away; nothing waits for a
        // result from addFavorite.
        itemAdapter.setOnClickListener(item -> {
            menusApiClient.addFavorite(item.getId());
            finish();
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // The list is wired up only when the layout contains the recycler view; otherwise the
        // adapter is built but never shown.
        if (recyclerView != null) {
            recyclerView.setAdapter(itemAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)searchItem.getActionView();
        // Not iconified means the search field opens expanded, ready for typing.
        searchView.setIconified(false);
        searchView.setBackgroundColor(getResources().getColor(R.color.search_view_background));
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.item_search_text));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                performSearch(s);
                // Returning false leaves the search view to do its own default submit handling as
                // well.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone never searches; results change only when the query is submitted.
                return false;
            }
        });
        return true;
    }

    private void performSearch(String queryText) {
        // The subscription is handed to addSubscription, and each emitted list replaces the
        // adapter's contents.
        addSubscription(menusApiClient.searchForItem(queryText).subscribe(itemAdapter::updateList));
    }

    private class ItemAdapter extends ListViewAdapter<Item> {
        ItemAdapter(Context context) {
            super(context);
        }
        @Override
        public void populateViewHolder(ListViewAdapter.ViewHolder holder, Item model) {
            // Each row shows only the item's name.
            holder.setText(model.getName());
        }
    }
}
