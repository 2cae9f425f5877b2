// Stand-in for BlurKit's BlurLayout (not served): a renderer, so a plain FrameLayout that shows
// its children and blurs nothing.
package io.alterac.blurkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurLayout extends FrameLayout
{
    public BlurLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Nothing to blur: the layout only shows its children. */
    public void startBlur()
    {
    }

    public void pauseBlur()
    {
    }
}
