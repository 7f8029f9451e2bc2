// The dialog on screen (GameCanvas.currentDialog)
public final class Dialog
{
    public int textId;

    public Dialog()
    {
    }

    /**
     * Id into GameCanvas.texts; showDialog sets the field directly instead.
     */
    public Dialog(int textId)
    {
        this.textId = textId;
    }
}
