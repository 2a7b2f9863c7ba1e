/*
 * Holds a text and an integer value fixed at construction, plus an enabled flag that starts true
 * and is the only state that can change.
 */
package game.duke2;

final class Label
{
    private String text = "";
    private int value = -1;
    private boolean enabled = true;

    Label(String text, int value)
    {
        this.text = text;
        this.value = value;
    }

    public final String getText() { return text; }
    public final int getValue() { return value; }
    public final boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

} // end of class
