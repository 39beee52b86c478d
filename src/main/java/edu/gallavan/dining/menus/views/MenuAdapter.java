/*
 * Shows an Android menu resource as a list of icon-and-title cells and sends the id of a tapped
 * cell to the hosting activity. The constructor inflates the resource into MyMenu, a minimal Menu
 * that records one MenuItem per inflated item with its id, title and icon, and hands that list to
 * the base adapter. MenuItem implements Parcelable, as the base adapter's item type requires, and
 * removeMenuItem drops cells by id afterwards. Most Menu and MenuItem methods either throw
 * UnsupportedOperationException or ignore their arguments; only what inflation and binding use is
 * stored.
 */
package edu.gallavan.dining.menus.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import edu.gallavan.dining.menus.R;
import edu.gallavan.dining.menus.Utils;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends MenusRecyclerViewAdapter<MenuAdapter.MenuItem, MenuAdapter.MenuViewHolder> {
    /**
     * Receives only menu ids; it is the activity passed to the constructor.
     */
    private final OnMenuItemClickListener listener;

    /**
     * The activity has to be both an Activity, for its MenuInflater, and an
     * OnMenuItemClickListener, which receives each tapped item's id.
     */
    public <A extends Activity & OnMenuItemClickListener> MenuAdapter(A activity, int menuRes) {
        super(activity);
        listener = activity;
        MyMenu menu = new MyMenu();
        // MenuInflater calls the four-argument add(groupId, itemId, order, title) for each item
        // and then setIcon with the icon resource when one is given, which is what MyMenu and
        // MenuItem store; a resource with submenus reaches addSubMenu and throws.
        activity.getMenuInflater().inflate(menuRes, menu);
        // The items are handed over only after inflation has finished, so the adapter starts with
        // every inflated item in resource order.
        updateList(menu.items);
    }

    /**
     * Utils.filter narrows a copy of the current items with the id test, and every item left in
     * that copy is then removed one by one, each with its own removal notification.
     */
    public void removeMenuItem(final int menuItemId) {
        // The copy keeps removal from changing the list being iterated, and it holds the adapter's
        // own instances, which indexOf needs because MenuItem does not override equals.
        List<MenuItem> modListCopy = new ArrayList<>(getList());
        Utils.filter(menuItem -> menuItem.id == menuItemId, modListCopy);
        for (MenuItem item : modListCopy)
            removeItemFromList(item);
    }

    @Override
    public MenuViewHolder constructViewHolder(View itemView) {
        return new MenuViewHolder(itemView);
    }

    @Override
    public void populateViewHolder(MenuViewHolder holder, MenuAdapter.MenuItem item) {
        holder.textView.setText(item.title);
        // An item inflated without an icon keeps iconRes 0, and setBackgroundResource(0) clears
        // the icon view's background, so recycled cells do not keep another item's icon.
        holder.iconView.setBackgroundResource(item.iconRes);
    }

    @Override
    public int getViewIdentifier() {
        return R.layout.bottom_sheet_menu_cell;
    }

    /**
     * Implemented by the activity given to the constructor; receives the id from the menu
     * resource, not a list position.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int menuId);
    }

    /**
     * Lightweight MenuItem holding an id, a title and an icon resource. Apart from setIcon(int),
     * setters ignore their argument and return this so MenuInflater's chained calls succeed;
     * getters return fixed defaults or throw UnsupportedOperationException.
     */
    static class MenuItem implements android.view.MenuItem, Parcelable {
        /**
         * Rebuilds items from a parcel through MenuItem(Parcel).
         */
        public static final Creator<MenuItem> CREATOR = new Creator<MenuItem>() {
            @Override
            public MenuItem createFromParcel(Parcel in) {
                return new MenuItem(in);
            }

            @Override
            public MenuItem[] newArray(int size) {
                return new MenuItem[size];
            }
        };

        /**
         * Menu id from the resource; this, not getItemId(), is what clicks and removeMenuItem use.
         */
        final int id;
        final CharSequence title;
        /**
         * Icon resource id, or 0 when none was set; not final because inflation sets it after
         * construction through setIcon(int).
         */
        int iconRes;

        MenuItem(int id, CharSequence title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads id, title and icon in the same order writeToParcel writes them; changing one side
         * without the other shifts every following field.
         */
        MenuItem(Parcel in) {
            id = in.readInt();
            title = in.readString();
            iconRes = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            // The title is flattened to a String, so styled spans do not survive a parcel round
            // trip.
            dest.writeString(title.toString());
            dest.writeInt(iconRes);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written.
            return 0;
        }

        @Override
        public char getAlphabeticShortcut() {
            return 0;
        }

        @Override
        public int getGroupId() {
            return 0;
        }

        @Override
        public Drawable getIcon() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Intent getIntent() {
            throw new UnsupportedOperationException();
        }

        /**
         * Always 0; the menu id lives in the id field.
         */
        @Override
        public int getItemId() {
            return 0;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            throw new UnsupportedOperationException();
        }

        @Override
        public char getNumericShortcut() {
            return 0;
        }

        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public SubMenu getSubMenu() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public CharSequence getTitleCondensed() {
            return title;
        }

        @Override
        public boolean hasSubMenu() {
            return false;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public android.view.MenuItem setAlphabeticShortcut(char c) {
            return this;
        }

        @Override
        public android.view.MenuItem setCheckable(boolean b) {
            return this;
        }

        @Override
        public android.view.MenuItem setChecked(boolean b) {
            return this;
        }

        @Override
        public android.view.MenuItem setEnabled(boolean b) {
            return this;
        }

        @Override
        public android.view.MenuItem setIcon(Drawable drawable) {
            throw new UnsupportedOperationException();
        }

        /**
         * The only setter that stores its argument; MenuInflater calls it with the item's icon
         * resource.
         */
        @Override
        public android.view.MenuItem setIcon(int i) {
            iconRes = i;
            return this;
        }

        @Override
        public android.view.MenuItem setIntent(Intent intent) {
            return this;
        }

        @Override
        public android.view.MenuItem setNumericShortcut(char c) {
            return this;
        }

        @Override
        public android.view.MenuItem setOnMenuItemClickListener(android.view.MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
            return this;
        }

        @Override
        public android.view.MenuItem setShortcut(char c, char c1) {
            return this;
        }

        @Override
        public void setShowAsAction(int i) {}

        @Override
        public android.view.MenuItem setShowAsActionFlags(int i) {
            return this;
        }

        @Override
        public android.view.MenuItem setTitle(int i) {
            return this;
        }

        @Override
        public android.view.MenuItem setTitle(CharSequence charSequence) {
            return this;
        }

        @Override
        public android.view.MenuItem setTitleCondensed(CharSequence charSequence) {
            return this;
        }

        @Override
        public android.view.MenuItem setVisible(boolean b) {
            return this;
        }

        @Override
        public android.view.MenuItem setActionView(View view) {
            return this;
        }

        @Override
        public android.view.MenuItem setActionView(int i) {
            return this;
        }

        @Override
        public View getActionView() {
            throw new UnsupportedOperationException();
        }

        @Override
        public android.view.MenuItem setActionProvider(ActionProvider actionProvider) {
            return this;
        }

        @Override
        public ActionProvider getActionProvider() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public android.view.MenuItem setOnActionExpandListener(android.view.MenuItem.OnActionExpandListener onActionExpandListener) {
            return this;
        }
    }

    /**
     * Collects items during inflation. Only add(groupId, itemId, order, title) is supported,
     * appending in call order; every other method declared here throws
     * UnsupportedOperationException.
     */
    private class MyMenu implements Menu {
        private final List<MenuItem> items = new ArrayList<>();

        @Override
        public android.view.MenuItem add(CharSequence titleCharSequence) {
            throw new UnsupportedOperationException();
        }

        @Override
        public android.view.MenuItem add(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public android.view.MenuItem add(int groupId, int itemId, int order, CharSequence title) {
            // Group and order are ignored; items keep the order in which inflation adds them.
            MenuItem item = new MenuItem(itemId, title);
            items.add(item);
            return item;
        }

        @Override
        public android.view.MenuItem add(int i, int i1, int i2, int i3) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SubMenu addSubMenu(CharSequence titleCharSequence) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SubMenu addSubMenu(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SubMenu addSubMenu(int i, int i1, int i2, CharSequence titleCharSequence) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SubMenu addSubMenu(int i, int i1, int i2, int i3) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int addIntentOptions(int i, int i1, int i2, ComponentName componentName, Intent[] intents, Intent intent, int i3, android.view.MenuItem[] menuItems) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeItem(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeGroup(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setGroupCheckable(int i, boolean b, boolean b1) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setGroupVisible(int i, boolean b) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setGroupEnabled(int i, boolean b) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasVisibleItems() {
            throw new UnsupportedOperationException();
        }

        @Override
        public android.view.MenuItem findItem(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            throw new UnsupportedOperationException();
        }

        @Override
        public android.view.MenuItem getItem(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean performShortcut(int i, KeyEvent keyEvent, int i1) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isShortcutKey(int i, KeyEvent keyEvent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean performIdentifierAction(int i, int i1) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setQwertyMode(boolean b) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Its own click listener replaces the one the base ViewHolder installs, so clicks on menu
     * cells go to the activity's OnMenuItemClickListener and never to a listener set through
     * setOnClickListener.
     */
    class MenuViewHolder extends MenusRecyclerViewAdapter.ViewHolder {
        private final TextView textView;
        private final ImageView iconView;

        MenuViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text);
            iconView = view.findViewById(R.id.icon);

            view.setOnClickListener(view1 -> {
                // The position is read at click time with getLayoutPosition and mapped back to the
                // item's menu id, so tapping the second cell sends the id of the second item in
                // the list.
                if (MenuAdapter.this.listener != null)
                    listener.onMenuItemClick(getModelAtPosition(getLayoutPosition()).id);
            });
        }
    }
}
