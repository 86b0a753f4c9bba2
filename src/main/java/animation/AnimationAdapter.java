/*
 * Wraps another RecyclerView adapter and forwards counts, IDs, view types, holder creation,
 * binding, lifecycle callbacks and observer registration to it. On each bind the wrapped adapter
 * fills the holder first, and then the subclass's animators start on the item view with the shared
 * duration and interpolator. lastPosition remembers the last animated position, so with
 * onlyAnimateNew set, items revisited by scrolling are not animated again.
 */
package animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import jp.wasabeef.recyclerview.internal.ViewHelper;

public abstract class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter;
    /**
     * Animation length in milliseconds, applied to every animator this adapter starts.
     */
    public int duration = 250;
    public Interpolator interpolator = new LinearInterpolator();
    /**
     * Starts at -1 so that position 0 counts as new on the first bind.
     */
    public int lastPosition = -1;
    /**
     * When false, every bind animates and lastPosition just follows the latest bound position,
     * which may move backwards.
     */
    public boolean onlyAnimateNew = true;

    public AnimationAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter)
    {
        this.wrappedAdapter = adapter;
    }

    @Override
    public int getItemCount()
    {
        return this.wrappedAdapter.getItemCount();
    }

    @Override
    public long getItemId(int position)
    {
        return this.wrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        return this.wrappedAdapter.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view)
    {
        super.onAttachedToRecyclerView(view);
        this.wrappedAdapter.onAttachedToRecyclerView(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        this.wrappedAdapter.onBindViewHolder(holder, position);

        // With onlyAnimateNew set, once positions 0 to 4 have animated, lastPosition is 4.
        // Scrolling back to bind position 2 takes the reset branch, while binding position 5
        // animates and moves lastPosition to 5.
        int holderPosition = holder.getAdapterPosition();
        // positions already shown are reset instead of animated again
        if (this.onlyAnimateNew && holderPosition <= this.lastPosition) {
            ViewHelper.clear(holder.itemView);
        } else {
            Animator[] animators = this.getAnimators(holder.itemView);
            int len = animators.length;

            for(int i = 0; i < len; ++i) {
                Animator animator = animators[i];
                animator.setDuration(this.duration).start();
                animator.setInterpolator(this.interpolator);
            }

            this.lastPosition = holderPosition;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return this.wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view)
    {
        super.onDetachedFromRecyclerView(view);
        this.wrappedAdapter.onDetachedFromRecyclerView(view);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);
        this.wrappedAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);
        this.wrappedAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        this.wrappedAdapter.onViewRecycled(holder);
        super.onViewRecycled(holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
    {
        super.registerAdapterDataObserver(observer);
        // Forwarding the observer lets notify calls made on the wrapped adapter reach the
        // RecyclerView that observes this wrapper.
        this.wrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer)
    {
        super.unregisterAdapterDataObserver(observer);
        this.wrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    /**
     * Subclasses return the animators to start on a freshly bound item view, and each one is given
     * the shared duration and interpolator.
     */
    public abstract Animator[] getAnimators(View view);
}
