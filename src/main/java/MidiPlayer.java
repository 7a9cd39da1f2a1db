import javax.microedition.midlet.MIDlet;

/**
 * Created once by GameEngine.startEngine with the game thread; starting that thread is its work.
 */
public class MidiPlayer {
    public static boolean muted;

    public MidiPlayer(MIDlet midlet, GameView view, Thread gameThread, int leftSoftKey, int rightSoftKey,
            int width, int height, String mimeType) {
        // Thread.start throws if that thread was already started, so construct this once.
        gameThread.start();
    }
}
