import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Lets the user pick pairs of image pixels and reports their colors. A left click on empty space
 * adds a pair, a left drag moves an end, and a right click on an end deletes its pair. Middle
 * presses are ignored here and left to the inherited panning.
 */
public class ColorMatchPanel extends ImagePanel {
    // Actual data in ImagePanel's coordinate system for selected points. Entries are addressed by
    // index, and each index matches the same index in the colors list.
    private List<PointPair> points = new ArrayList<PointPair>();
    
    // Collection of all the selected pixel colors. This is guaranteed to match up with the order
    // of the points list.
    private List<ColorPair> colors = new ArrayList<ColorPair>();
    
    // If non-null, this represents the point that is following the mouse. Otherwise, no point is
    // being dragged.
    private Point dragPoint = null;
    
    // If non-negative, this represents which index of the points array is currently having an end
    // dragged.
    private int selectIndex = -1;
    
    // Which end of the index of the points array is currently selected? (False -> the first point;
    // true -> the second point.)
    private boolean selectEnd = false;
    
    // The set of listeners that are currently listen to edits to selection anchors.
    private HashSet<ColorMatchChangeListener> listeners =
      new HashSet<ColorMatchChangeListener>();
    
    
    // Maximum squared distance away from a point that you can be to "grab" it
    private final static double POINT_GRAB_THRESHOLD = 50;
    
    /**
     * Initializes this panel as blank, with no image.
     */
    public ColorMatchPanel() {
        super();
        init();
    }
    
    /**
     * Initializes this panel with an existing image.
     * 
     * @param file the file in which to find the image
     */
    public ColorMatchPanel(File file) {
        this();
        loadImage(file);
    }
    
    /**
     * Initializes this panel with an existing image.
     * 
     * @param filename the name of a file in which to find the image
     */
    public ColorMatchPanel(String filename) {
        this();
        loadImage(filename);
    }
    
    private void init() {
        ColorMatchMouseListener listener = new ColorMatchMouseListener();
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }
    
    
    /**
     * Draws the image (if we have one) with the color sample points overlayed.
     * 
     * @param g this component's Graphics, which must be a Graphics2D
     */
    @Override
    public void paint(Graphics g) {
        // The image is drawn first so the markers and lines land on top of it.
        super.paint(g);
        
        for (PointPair pair : points) {
            // Points are kept in image coordinates and mapped to the screen on every paint, so
            // markers follow zoom and pan.
            Point p1 = transformPoint(pair.first);
            Point p2 = transformPoint(pair.second);
            
            g.setColor(Color.BLACK);
            g.drawLine(p1.x, p1.y, p2.x, p2.y);
            
            g.setColor(Color.RED);
            // A 5x5 oval at (x - 2, y - 2) covers x - 2 through x + 2, centring it on the point.
            g.fillOval(p1.x - 2, p1.y - 2, 5, 5);
            
            g.setColor(Color.BLUE);
            g.fillOval(p2.x - 2, p2.y - 2, 5, 5);
        }
    }
    
    /**
     * Begins trying to load an image from a file, clearing out color grabs in the progress.
     * After this method returns, it's entirely possible that the image hasn't finished loading.
     * 
     * @param f the file in which the image is located
     */
    public void loadImage(File f){
        // Stored points refer to the old image. They are dropped, and listeners told of the empty
        // list, before the new load starts.
        clearMatches();
        super.loadImage(f);
    }
    
    /**
     * Begins trying to load an image from a file, clearing out color grabs in the progress.
     * After this method returns, it's entirely possible that the image hasn't finished loading.
     * 
     * Actually runs "loadImage(new File(filename))".
     * 
     * @param filename the file in which the image is located
     */
    public void loadImage(String filename){
        clearMatches();
        super.loadImage(filename);
    }
    
    
    /**
     * Adds a ColorMatchChangeListener that listens for modifications to color matches.
     * 
     * @param l an implementation of ColorMatchChangeListener
     */
    public void addListener(ColorMatchChangeListener l) {
        listeners.add(l);
    }
    
    /**
     * Removes a ColorMatchChangeListener from the set of currently listening listeners.
     * 
     * @param l an implementation of ColorMatchChangeListener
     */
    public void removeListener(ColorMatchChangeListener l) {
        listeners.remove(l);
    }
    
    
    /** Converts a pixel in an image to a Color. */
    private static Color imageColor(BufferedImage image, Point p) {
        // Precondition: p lies inside the image, because getRGB does not accept coordinates
        // outside it.
        int rgb = image.getRGB(p.x, p.y);
        ColorModel model = ColorModel.getRGBdefault();
        return new Color(model.getRed(rgb), model.getGreen(rgb), model.getBlue(rgb));
    }
    
    /** Adds a color match to this panel. */
    private void addMatch(Point p1, Point p2) {
        // points and colors are appended together so index i names the same pair in both lists.
        // Listeners run only after both lists are updated.
        // Sampling comes first, so a point off the image throws before either list changes.
        BufferedImage image = getImage();
        Color c1 = imageColor(image, p1);
        Color c2 = imageColor(image, p2);
        
        // Update our selected point and color lists
        points.add(new PointPair(p1, p2));
        colors.add(new ColorPair(c1, c2));
        
        // Run the listeners notifying them about color data changes
        runListeners();
    }
    
    /** Removes a color match to this panel. */
    private void removeMatch(int index) {
        // Update our selected point and color lists
        points.remove(index);
        // The int argument selects List.remove by index. Both lists lose the same index, so later
        // entries shift down together.
        colors.remove(index);
        
        // Run the listeners notifying them about color data changes
        runListeners();
    }
    
    /** Called whenever a single point in a color match has moved. */
    private void updateMatch(int index) {
        // Both ends are resampled even though only one moved. The existing ColorPair is changed in
        // place, so anyone holding it sees the new colors.
        Point p1 = points.get(index).first;
        Point p2 = points.get(index).second;
        
        BufferedImage image = getImage();
        Color c1 = imageColor(image, p1);
        Color c2 = imageColor(image, p2);
        colors.get(index).a = c1;
        colors.get(index).b = c2;
        
        // Run the listeners notifying them about color data changes
        runListeners();
    }
    
    /** Removes all color matches. */
    private void clearMatches() {
        // Dropping dragPoint stops a running drag from writing into a Point that is no longer
        // stored.
        points.clear();
        colors.clear();
        dragPoint = null;
        runListeners();
    }
    
    /** Notify all listeners that they have a new set of color data. */
    private void runListeners() {
        // This is a read-only view of the live list, not a copy. Listeners cannot change it, but
        // later edits show through.
        List<ColorPair> pairs = Collections.unmodifiableList(colors);
        // HashSet gives no notification order, and a listener added twice is called once.
        for(ColorMatchChangeListener l : listeners) {
        
            l.colorMatchChanged(pairs);
        }
    }
    
    /**
     * Listens for mouse press events on the image pane, so that you can grab control points and
     * drag them around.
     */
    private class ColorMatchMouseListener extends MouseAdapter implements MouseMotionListener {
        /**
         * Check to see if we pressed a point, and if so, start dragging it. Right clicking on an
         * existing point results in deletion.
         * 
         * Notable edge case:
         * If we are close to two points at the same time, we will start dragging the one that
         * appears earlier in the points array.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // Ignore events for anything but right or left clicks
            if (e.getButton() != MouseEvent.BUTTON1 && e.getButton() != MouseEvent.BUTTON3) return;
            
            // Only on events where an image is loaded
            if (getImage() == null) return;
            
            // Convert the event's screen coordinates to image coordinates
            Point screenPoint = e.getPoint();
            // Hit-testing below compares screen pixels, so the grab radius does not change with
            // zoom. imagePoint is only used to place a new pair.
            Point imagePoint = untransformPoint(e.getPoint());
            
            // Iterate over points to see if any of them are close to the event's point, and if so,
            // select them. (Notable edge case: if we are close to two points at the same time, we
            // will select and drag the one that appears earlier in the array)
            boolean selectNew = false;
            for (int i = 0; i < points.size(); i++) {
                PointPair pair = points.get(i);
                Point p1 = transformPoint(pair.first);
                Point p2 = transformPoint(pair.second);
                // A squared distance under 50 means closer than about 7.07 screen pixels. The
                // first end is tested before the second, so when both ends overlap, the first end
                // is grabbed.
                if (screenPoint.distanceSq(p1) < POINT_GRAB_THRESHOLD) {
                    // Select and switch into dragging mode, unless we right clicked
                    selectNew = true;
                    // dragPoint aliases the stored Point, so mouseDragged moves the pair by
                    // mutating it.
                    dragPoint = pair.first;
                    selectIndex = i;
                    selectEnd = false;
                    break;
                } else if (screenPoint.distanceSq(p2) < POINT_GRAB_THRESHOLD) {
                    // Select and switch into dragging mode, unless we right clicked
                    selectNew = true;
                    dragPoint = pair.second;
                    selectIndex = i;
                    selectEnd = true;
                    break;
                }
            }
            
            // Right clicking on a point implies deleting the point (whether or not something is
            // selected).
            if (e.getButton() == MouseEvent.BUTTON3) {
                // Only remove a point if we are right clicking on an existing one. We rely on the
                // iteration code above to do our code for us.
                if (selectNew) removeMatch(selectIndex);
                
                // Turn off any potential "dragging" since we deleted what we were dragging
                dragPoint = null;
                // Indices after a removal have shifted, so no stale index is kept.
                selectIndex = -1;

                // We did a draggy thing, so repaint
                repaint();
            }
            // When we click on an existing point, we want to select for the user.
            else if (selectNew) {
                // We changed selection state, so repaint
                repaint();
            }
            // On empty space, for a left click, add a new point.
            else {
                // On a left click, add a new point.
                // This is a separate Point object, so moving the second end leaves the first in
                // place. Both ends start on the clicked pixel.
                Point p2 = new Point(imagePoint.x, imagePoint.y);
                addMatch(imagePoint, p2);
                
                // The second end follows the mouse at once, so a press and drag draws a new pair
                // in one motion.
                dragPoint = p2;
                // This is the index of the pair just appended. It equals points.size() - 1 because
                // addMatch keeps both lists the same length.
                selectIndex = colors.size() - 1;
                
                // We did a new point thing, so repaint.
                repaint();
            }
        }

        /**
         * Only a left release ends a point drag; a right press has already cleared it.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            // We don't care about anything other than left clicks for this stuff
            if (e.getButton() != MouseEvent.BUTTON1) return;
            
            // Events only for images that are loaded
            if (getImage() == null) return;
            
            dragPoint = null;
        }
        
        @Override
        public void mouseMoved(MouseEvent e) {}
        
        /**
         * This is where we actually move points around.
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            // No point to move "nothing" around
            if (dragPoint == null) return;
            
            // Events only for images that are loaded
            if (getImage() == null) return;
            
            // Move whatever point we're currently "dragging" around
            Point p = untransformPoint(e.getPoint());
            // Writes through to the PointPair entry, kept on the image, then resamples its colors.
            dragPoint.x = Math.max(0, Math.min(p.x, getImage().getWidth() - 1));
            dragPoint.y = Math.max(0, Math.min(p.y, getImage().getHeight() - 1));
            updateMatch(selectIndex);
            
            // Redraw after we moved some points around
            repaint();
        }
    }
    
    
    /**
     * Represents a grab of two colors from an image -- one grabbed from "region 1" and another
     * grabbed from "region2."
     * 
     * This is a very simple public inner class that provides no means of data verification or
     * action, other than containing two colors.
     */
    public static class ColorPair {
        /**
         * a is sampled at the first end of the pair and b at the second. Both are overwritten in
         * place while an end is dragged.
         */
        public Color a;
        public Color b;
        
        public ColorPair(Color a, Color b) {
            this.a = a;
            this.b = b;
        }
    }
    
    
    /**
     * As above, but in the image's coordinate system.
     */
    private static class PointPair {
        /**
         * These are image coordinates; first is drawn red and second blue. Both Points are mutated
         * in place during drags.
         */
        public Point first;
        public Point second;
        
        public PointPair(Point first, Point second) {
            this.first = first;
            this.second = second;
        }
    }
}
