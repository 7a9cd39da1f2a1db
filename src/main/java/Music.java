/**
 * Accepts a flag and ignores it, keeping no state.
 */
public class Music {
    public static void setFlag(boolean flag) {}
}
