/*
 * Slides bound list items up into place by animating translationY from the view's measured height
 * down to 0.
 */
package animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SlideInAdapter extends AnimationAdapter
{
    public SlideInAdapter(RecyclerView.Adapter adapter)
    {
        super(adapter);
    }

    @Override
    public Animator[] getAnimators(View view)
    {
        // An item measured at 120 pixels starts 120 pixels below its slot.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{(float)view.getMeasuredHeight(), 0.0F});
        return new Animator[]{objectAnimator};
    }
}
