package unnamed;

/**
 * The score upload account: initLevel shows the upload row only once userName is no longer the
 * default one, and state 7 writes its result code.
 */
public class ScoreSubmitter {
    /**
     * initLevel compares against this default to decide whether the upload row is shown.
     */
    public String userName = "DEFAULTUSER";
    public String password = "";
    public boolean enabled;
    public int resultCode;
}
