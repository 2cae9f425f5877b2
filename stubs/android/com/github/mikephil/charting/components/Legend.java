// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data
// and limit lines it is given so they can be read back, and ignores the rest.
package com.github.mikephil.charting.components;

public class Legend
{
    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
