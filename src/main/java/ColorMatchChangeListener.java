import java.util.List;

/**
 * Interface implemented by classes that want events from a ColorMatchPanel.
 */
public interface ColorMatchChangeListener {
    /**
     * Receives a read-only view of live panel data; copy it to keep a snapshot.
     */
    public void colorMatchChanged(List<ColorMatchPanel.ColorPair> colors);
}
