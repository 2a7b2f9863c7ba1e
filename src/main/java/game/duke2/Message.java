package game.duke2;

/**
 * The pending flag and count are cleared together with the text by reset.
 */
final class Message
{
    public String text = "";
    public byte type = 0;
    int count = 0;
    boolean pending = false;

    // reset all fields
    public final void reset()
    {
        text = "";
        type = 0;
        count = 0;
        pending = false;
    } // end of reset

} // end of class
