package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ca.vallania.nee_vo.services.models.Skin;

/**
 * Image button of a dealer contact (mail, website, Facebook, Messenger, fill request). Its icon is
 * tinted with the button color of the unit's skin, when the screen has one.
 */
public class CustomWebImageButton extends ImageButton
{
    public CustomWebImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Skin skin = CustomBrandedButton.getUnitSkin(context);
        if (skin != null)
            setColorFilter(skin.getButtonColor());
    }
}
