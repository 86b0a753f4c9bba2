/*
 * Fades bound list items in by animating their alpha from a chosen start value up to 1, which is
 * fully opaque.
 */
package animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AlphaAdapter extends AnimationAdapter
{
    public final float alpha;

    public AlphaAdapter(RecyclerView.Adapter adapter)
    {
        // A start of 0 makes items fade in from fully transparent, and 0.5 would start them at
        // half opacity.
        this(adapter, 0.0F);
    }

    public AlphaAdapter(RecyclerView.Adapter adapter, float fromAlpha)
    {
        super(adapter);
        this.alpha = fromAlpha;
    }

    @Override
    public Animator[] getAnimators(View view)
    {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{this.alpha, 1.0F});
        return new Animator[]{animator};
    }
}
