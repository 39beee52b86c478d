package edu.gallavan.dining.menus.views;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import edu.gallavan.dining.menus.Application;
import edu.gallavan.dining.menus.Consumer;
import edu.gallavan.dining.menus.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} implementation interface which simplifies many things.
 *
 * @param <M> type of item the adapter takes
 * @param <VH> type of ViewHolder which will be used to represent each item of type <code>M</code>.
 *            {@code VH} must extend this classes {@link ViewHolder}
 */
public abstract class MenusRecyclerViewAdapter<M extends Parcelable, VH extends MenusRecyclerViewAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Context context;
    private OnClickListener<M> listener;
    /**
     * The only backing store for item counts and position lookups. updateList replaces it
     * wholesale.
     */
    private List<M> list;

    public MenusRecyclerViewAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    /**
     * Keeps the given list itself, not a copy. The caller's later changes show through, and
     * removeItemFromList modifies the caller's list.
     */
    MenusRecyclerViewAdapter(Context context, List<M> objects) {
        this.context = context;
        this.list = objects;
    }

    public List<M> getList() {
        // Read-only view of the current list. A view taken before updateList keeps showing the old
        // list.
        return Collections.unmodifiableList(list);
    }

    public void updateList(List<M> list) {
        this.list = Utils.cloneParcelableList(list);
        notifyDataSetChanged();
    }

    /**
     * Runs the consumer on every item, then redraws all rows once, so items can be edited in
     * place.
     */
    public void forEach(Consumer<M> consumer) {
        for (M item : list)
            consumer.accept(item);
        notifyDataSetChanged();
    }

    /**
     * The item must be in the list, because indexOf returns -1 otherwise and remove(-1) throws.
     * Only the first equal item is removed.
     */
    void removeItemFromList(M item) {
        final int index = list.indexOf(item);
        list.remove(index);
        notifyItemRemoved(index);
    }

    /* RecyclerView.Adapter standard implementation */

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(getViewIdentifier(), parent, false);
        return constructViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        populateViewHolder(holder, getModelAtPosition(position));
    }

    @Override
    public final int getItemCount() {
        return list.size();
    }

    /**
     * Final so subclasses override getItemId(M) instead. RecyclerView relies on these ids when
     * stable ids are enabled, as LocationsAdapter does.
     */
    @Override
    public final long getItemId(int position) {
        return getItemId(getModelAtPosition(position));
    }

    /**
     * Constructs a ViewHolder as necessary.
     *
     * @param itemView The inflated in {@code onCreateViewHolder(ViewGroup, int)}.
     * @return ViewHolder ViewHolder for this item.
     * @see RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)
     * @see #getViewIdentifier()
     */
    public abstract VH constructViewHolder(View itemView);

    M getModelAtPosition(int position) {
        return this.list.get(position);
    }

    /**
     * Default implementation of {@link RecyclerView.Adapter#getItemId(int)}.<br>
     * The default implementation returns {@link RecyclerView#NO_ID}. Override this method to return a de facto ID for the item.
     *
     * @param item Item for this method
     * @return the ID for the item.
     *         {@link RecyclerView#NO_ID} if this method not overriden.
     * @see #getItemId(int)
     */
    long getItemId(M item) {
        return RecyclerView.NO_ID;
    }

    public void setOnClickListener(@Nullable OnClickListener<M> listener) {
        this.listener = listener;
    }

    public Application getApplication() {
        return (Application) context.getApplicationContext();
    }

    /**
     * Binds the item to its {@link ViewHolder}.
     *
     * @param viewHolder {@link ViewHolder} for this item
     * @param item {@code M} for this item
     */
    public abstract void populateViewHolder(VH viewHolder, M item);

    /**
     * View identifier to be used with a {@link LayoutInflater}.<br>
     * usage: {@code inflater.inflate(getViewIdentifier(), parent, false);}
     *
     * @return the resID of this view identifier
     * @see ListViewAdapter#getViewIdentifier()
     */
    @LayoutRes
    public abstract int getViewIdentifier();

    /* Inner classes */

    /**
     * Listener to listen for clicks on an item.
     *
     * @param <M> the same type as the item
     */
    public interface OnClickListener<M> {
        void onClick(M item);
    }

    /**
     * {@link RecyclerView.ViewHolder} implementation to use with the {@link RecyclerView}.<br>
     * Adds a callback to the view passed via the constructor.
     */
    public abstract class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * An inner class so the callback reaches the adapter's listener and list. The listener is
         * read at click time, so setOnClickListener also covers holders already created.
         */
        protected ViewHolder(View itemView) {
            super(itemView);

            // Set callback
            itemView.setOnClickListener(v -> {
                // The adapter position is mapped to the model at click time, not at bind time. A
                // row that no longer has one, such as one just removed, is not passed on.
                if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onClick(getModelAtPosition(getBindingAdapterPosition()));
                }
            });
        }
    }
}
