package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

/**
 * Button whose text takes the button color of the unit's skin, when the screen has one.
 */
public class CustomBrandedButton extends Button
{
    public CustomBrandedButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Skin skin = getUnitSkin(context);
        if (skin != null)
            setTextColor(skin.getButtonColor());
    }

    /**
     * The skin of the NeeVoActivity that holds the view, or null.
     */
    static Skin getUnitSkin(Context context)
    {
        while (!(context instanceof NeeVoActivity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof NeeVoActivity ? ((NeeVoActivity) context).getUnitSkin() : null;
    }
}
