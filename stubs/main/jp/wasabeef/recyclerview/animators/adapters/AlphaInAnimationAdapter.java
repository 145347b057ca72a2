// Stand-in for jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter
// (recyclerview-animators), whose build for the support library is not served. Written over support
// RecyclerView 23.2.1.
package jp.wasabeef.recyclerview.animators.adapters;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Wraps an adapter and fades each row in the first time it is bound below the rows already shown.
 * Data and change notifications are those of the wrapped adapter.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AlphaInAnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Fixed in this stub: the library's adapter also fades once per row for 300 ms by default, but
    // lets setDuration, setInterpolator, setFirstOnly and setStartPosition change that.
    private static final int DURATION = 300;

    private final RecyclerView.Adapter mAdapter;
    private int mLastPosition = -1;

    public AlphaInAnimationAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        this.mAdapter = adapter;
        setHasStableIds(adapter.hasStableIds());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mAdapter.onBindViewHolder(holder, position);

        ViewCompat.animate(holder.itemView).cancel();
        if (position > mLastPosition) {
            ViewCompat.setAlpha(holder.itemView, 0f);
            ViewCompat.animate(holder.itemView).alpha(1f).setDuration(DURATION).start();
            mLastPosition = position;
        } else {
            ViewCompat.setAlpha(holder.itemView, 1f);
        }
    }

    @Override
    public int getItemCount() {
        return mAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        mAdapter.onViewRecycled(holder);
        super.onViewRecycled(holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        mAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        mAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mAdapter.onDetachedFromRecyclerView(recyclerView);
    }
}
