package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line banner of the company's campaign. A text longer than the view scrolls by itself.
 */
public class CommStreamTextView extends TextView
{
    public CommStreamTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        // The marquee only runs on a selected (or focused) view.
        setSelected(true);
    }
}
