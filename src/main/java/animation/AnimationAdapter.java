package animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter;
    public int duration = 250;
    public Interpolator interpolator = new LinearInterpolator();
    public int lastPosition = -1;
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
    public void n(RecyclerView view)
    {
        super.n(view);
        this.wrappedAdapter.n(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        this.wrappedAdapter.onBindViewHolder(holder, position);

        int holderPosition = holder.k();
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
    public void r(RecyclerView view)
    {
        super.r(view);
        this.wrappedAdapter.r(view);
    }

    @Override
    public void t(RecyclerView.ViewHolder holder)
    {
        super.t(holder);
        this.wrappedAdapter.t(holder);
    }

    @Override
    public void u(RecyclerView.ViewHolder holder)
    {
        super.u(holder);
        this.wrappedAdapter.u(holder);
    }

    @Override
    public void v(RecyclerView.ViewHolder holder)
    {
        this.wrappedAdapter.v(holder);
        super.v(holder);
    }

    @Override
    public void w(RecyclerView.AdapterDataObserver observer)
    {
        super.w(observer);
        this.wrappedAdapter.w(observer);
    }

    @Override
    public void y(RecyclerView.AdapterDataObserver observer)
    {
        super.y(observer);
        this.wrappedAdapter.y(observer);
    }

    public abstract Animator[] getAnimators(View view);
}
