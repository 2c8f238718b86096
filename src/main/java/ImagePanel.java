import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

/**
 * A simple image viewer. Allows images to be loaded (and reloaded after they have been loaded
 * previously), but not saved; also allows infinte panning and zooming.
 * 
 * Images are loaded on a background thread; the loaded image and load state are guarded by this
 * object's monitor.
 */
public class ImagePanel extends JComponent {
    // True if we have finished loading an image path
    private boolean doneLoading = true;
    
    // Blank until loaded
    private BufferedImage image = null;
    
    // Text shown while no image is loaded; after a load error, this contains the chain of
    // exceptions as a string
    private String loadError = "Press \"Load Image\" to begin.";
    
    // The point from which we view the image (a value of (0, 0) means that the upper left of the
    // image is also the upper left of the screen -- otherwise, the origin will represent some
    // image pixel)
    private Point origin = new Point(0, 0);
    
    // The current zoom level -- this is a better representation of what we're doing internally
    // than "zoomRatio" which is actually used in lots of places. The user sees a linear increase
    // in zoom level, but we multiply the scaling factor by Math.pow(ZOOM_STEP, zoomLevel).
    private int zoomLevel = 0;
    
    // If you want to convert on-screen pixel coordinates into image pixel coordinates, multiplying
    // or dividing by the zoom ratio will accomplish that (depending on whether you want the zoomed
    // on-screen coordinates or the actual image coordinates).
    private double zoomRatio = 1;
    
    // If we're currently dragging the image via mouse-drag stuff, this is set to the location at
    // which the drag began (and for each update to the position, it's changed to the drag's update
    // position). Otherwise, a drag is not going on.
    private Point lastDragPoint = null;
    private Rectangle lastVisibleRect = null;
    
    
    // A number that we multiply zoom levels by. Each zoom click increments/decrements the zoom
    // level (we multiply the current size by ZOOM_STEP each time).
    private final static double ZOOM_STEP = 1.2;
    
    /**
     * Initializes this panel as blank, with no image.
     */
    public ImagePanel() {
        super();
        
        addMouseListener(new ImageGrabListener());
        addMouseMotionListener(new ImageDragListener());
        addMouseWheelListener(new ImageZoomListener());
    }
    
    /**
     * Initializes this panel with an existing image.
     * 
     * @param file the file in which to find the image
     */
    public ImagePanel(File file) {
        this();
        loadImage(file);
    }
    
    /**
     * Initializes this panel with an existing image.
     * 
     * @param filename the name of a file in which to find the image
     */
    public ImagePanel(String filename) {
        this();
        loadImage(filename);
    }
    
    
    /**
     * Draws the image (if we have one) to the screen.
     * 
     * @param g this component's Graphics, which must be a Graphics2D
     */
    public void paint(Graphics g) {
        // Try to cast the graphics object to a Graphics2D
        Graphics2D g2d = (Graphics2D)g;
        
        BufferedImage img = null;
        String text = "";
        
        // State is copied to locals under the lock and drawn outside it. The loader thread cannot
        // change it mid-paint, and painting never holds the monitor while drawing.
        synchronized(this) {
            // Loading takes priority, so during a reload the previous image is hidden behind
            // "Loading...".
            if (!doneLoading) {
                text = "Loading...";
            } else if (image == null) {
                // A failed load leaves the previous image in place, so this text only shows when
                // no image is held.
                text = loadError;
            } else {
                img = image;
            }
        }
        
        // If we have no image, draw some text
        if (img == null){
            drawText(g, text);
        }
        // If we have an image, draw the image
        else {
            // We're going to want to undo some transformations in a little while, so save the old
            // affine transform for later
            AffineTransform transform = g2d.getTransform();
            
            // Translate -origin so that if you're viewing some image pixel (origin.x, origin.y),
            // that point ends up in the upper left corner of the screen
            g2d.translate(-origin.x, -origin.y);
            // Translating before scaling keeps origin in zoomed screen pixels. With zoom 1.44 and
            // origin (100, 0), image pixel (100, 0) lands at screen x 44.
            g2d.scale(zoomRatio, zoomRatio);
            
            // Draw the image itself now
            g.drawImage(img, 0, 0, null);
            
            // Reset the graphics object's AT so that we don't know have to do a bunch of matrix
            // inversions to take care of the transforms we did above
            g2d.setTransform(transform);
        }
    }
    
    
    /**
     * Begins trying to load an image from a file. After this method returns, it's entirely possible
     * that the image hasn't finished loading.
     * 
     * @param f the file in which the image is located
     */
    public void loadImage(File f) {
        // Makes paint show "Loading..." until the worker finishes. Each call starts its own
        // worker; if several overlap, the last to finish decides the image.
        doneLoading = false;
        new ImageLoader(f).execute();
        repaint();
    }
    
    /**
     * Begins trying to load an image from a file. After this method returns, it's entirely possible
     * that the image hasn't finished loading.
     * 
     * Actually runs "loadImage(new File(filename))".
     * 
     * @param filename the file in which the image is located
     */
    public void loadImage(String filename) {
        loadImage(new File(filename));
    }
    
    
    /** Returns a reference to the current image. */
    protected synchronized BufferedImage getImage() {
        // Synchronized because the loader thread writes image.
        return image;
    }
    
    /** Converts a point in an image to a pixel on the screen. */
    protected Point transformPoint(Point p) {
        // Targets the centre of the image pixel. With zoom 2 and origin (0, 0), pixel (3, 4) maps
        // to screen (7, 9).
        return new Point(
          (int)Math.round((p.x + 0.5)*zoomRatio) - origin.x,
          (int)Math.round((p.y + 0.5)*zoomRatio) - origin.y);
    }
    
    /** Converts a pixel on the screen to a point in an image. */
    protected Point untransformPoint(Point p) {
        // Inverse of transformPoint: with zoom 2 and origin (0, 0), screen (7, 9) gives back (3,
        // 4). The result is not clamped and may lie outside the image.
        return new Point(
          (int)Math.round((p.x + origin.x)/zoomRatio - 0.5),
          (int)Math.round((p.y + origin.y)/zoomRatio - 0.5));
    }
    
    /**
     * Draws the specified string to the screen. If the string contains any newline characters, it
     * will be broken up into a series of multiple lines.
     * 
     * @param g the graphics object to use for figuring out fonts and stuff, as well as drawing
     *     actual text to the screen
     * @param text the string to write to the screen, which may contain newline escape sequences
     */
    private void drawText(Graphics g, String text) {
        // For every line in the string, draw that line at the correct location (calculated by a
        // running tally)
        String[] lines = text.split("\n");
        // The first baseline sits one ascent below y = 10, so the text starts 10 pixels down. Each
        // later line moves down one font height.
        FontMetrics fm = g.getFontMetrics();
        int x = 10;
        int y = 10 + fm.getAscent();
        for (String line : lines) {
            g.drawString(line, x, y);
            y += fm.getHeight();
        }
    }
    
    /**
     * Updates our zoom level, as well as current zoom factor and origin. This zooms around the
     * mouse position.
     * 
     * By convention, exponential backoff is defined by ZOOM_STEP -- incrementing the zoom level
     * multiplies by ZOOM_STEP each incremented level, decrementing it divides by ZOOM_STEP.
     * 
     * @param delta the number of zoom levels to change (can be positive or negative)
     * @param mousePosition the on-screen point to zoom around
     */
    private void zoomByClicks(int delta, Point mousePosition) {
        // Without an image, only the zoom level and ratio are updated
        BufferedImage img = null;
        synchronized(this) {
            img = image;
        }
        // Without an image only the zoom level changes; origin is left alone and nothing repaints.
        if (img == null) {
            zoomLevel += delta;
            zoomRatio = Math.pow(ZOOM_STEP, zoomLevel);
            return;
        }
        
        // First, update the zoom level and ratio
        double oldZoom = zoomRatio;
        zoomLevel += delta;
        zoomRatio = Math.pow(ZOOM_STEP, zoomLevel);
        // Equals ZOOM_STEP to the power delta, for example 1.2 for one click in.
        double scale = zoomRatio/oldZoom;
        
        // Now, update the origin -- we want it to stay fixed in image coordinates as the zoom
        // changes. That means translating it so that the origin is exactly the mouse position
        // (in order to "center" around that), increasing the coordinates by the proper amount,
        // and then translating the origin back as appropriate.
        origin.translate(mousePosition.x, mousePosition.y);
        // Keeps the image point under the mouse fixed. Example: origin (0, 0), mouse (100, 100),
        // one click in. Then (100, 100) * 1.2 = (120, 120), minus the mouse gives origin (20, 20),
        // and zoomed coordinate 120 shows again at screen 100. The compound assignment truncates
        // to int, so repeated zooms can drift by a pixel.
        origin.x *= scale;
        origin.y *= scale;
        origin.translate(-mousePosition.x, -mousePosition.y);
        
        // Once we've updated the zoom stuff, we need to trigger an update
        repaint();
    }
    
    /**
     * Updates our preferred and minimum size for the current zoom level and image
     * diemnsions. This isn't done automatically so that we can provide zooming and zoom
     * information.
     */
    private void updateSize(BufferedImage img) {
        // Set the new size of the JComponent... this will neccessitate some sort of relayout for
        // scrollpanes containing this class.
        Dimension size = new Dimension(
          (int)Math.round(img.getWidth()*zoomRatio),
          (int)Math.round(img.getHeight()*zoomRatio));
        setMinimumSize(size);
        setPreferredSize(size);
        revalidate();
    }
    
    
    /**
     * This controls loading of the image, and does all the necessary grunt work of telling the
     * user that something is happening and also that an error occurred if the error occurred.
     */
    private class ImageLoader extends SwingWorker<Void, Void> {
        File imageFile;
        BufferedImage img;
        
        public ImageLoader(File f) {
            super();
            imageFile = f;
        }
        
        @Override
        protected Void doInBackground() {
            try {
                // ImageIO.read returns null when no installed reader recognises the file. That
                // clears image and leaves loadError with its previous text.
                img = ImageIO.read(imageFile);
                // Both fields change in one locked block, so paint never sees doneLoading true
                // alongside a stale image.
                synchronized(ImagePanel.this) {
                    image = img;
                    doneLoading = true;
                }
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                StringBuilder buffer = new StringBuilder();
                Throwable exception = e;
                // Writes one line per exception in the cause chain, outermost first; drawText
                // breaks the text at each newline.
                while (exception != null) {
                    buffer.append(exception.toString());
                    buffer.append('\n');
                    exception = exception.getCause();
                }
                buffer.append("...when loading image from ");
                buffer.append(imageFile.toString());
                synchronized(ImagePanel.this) {
                    loadError = buffer.toString();
                    doneLoading = true;
                }
            }
            return null;
        }
        
        @Override
        protected void done() {
            // Runs on the event dispatch thread after doInBackground ends, so the final state is
            // painted.
            repaint();
        }
    }
    
    /**
     * Provides the image drag and move controls. A middle click starts dragging, and releasing
     * the middle button ends it.
     */
    private class ImageDragListener extends MouseMotionAdapter {
        /**
         * Moves the image around when the mouse is dragged. All this does is checks to see if
         * we're currently dragging, and if so, offsets the image by the amount the mouse moved
         * (and then redraws the screen).
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            // If we're not already dragging there's a problem... this shouldn't get called if
            // we're not dragging
            if (lastDragPoint == null) return;
            
            // Get the vector that the drag moved the point the mouse
            Point gp = e.getLocationOnScreen();
            // Both ends of each step use screen coordinates. Dragging 10 pixels right lowers
            // origin.x by 10, so the image follows the mouse.
            int xroff = gp.x - lastDragPoint.x;
            int yroff = gp.y - lastDragPoint.y;
            
            // Now move the origin after this pseudo-drag to make it look like we're doing thigns
            origin.x -= xroff;
            origin.y -= yroff;
            
            // Update the lastDragPoint, if only for the association between redrawing and dragging
            lastDragPoint = gp;
            
            // Redraw after we have moved things around
            repaint();
        }
    }
    
    /**
     * Listens for mouse press events on the image pane, so that you can drag the image around.
     * For now, this only responds to middle mouse clicks.
     */
    private class ImageGrabListener extends MouseAdapter {
        /**
         * Records the beginning point for a drag.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // Ignore anything but a middle click, for now
            if (e.getButton() != MouseEvent.BUTTON2) return;
            
            // Otherwise, grab the mouse location and visible rectangle
            lastDragPoint = e.getLocationOnScreen();
            lastVisibleRect = getVisibleRect();
        }
        
        /**
         * Cleans up for the next time we want to drag stuff around.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            // We don't care about anything other than middle clicks for this stuff
            if (e.getButton() != MouseEvent.BUTTON2) return;
            
            // Only a middle press sets this, so clearing it stops later drags with other buttons
            // from panning.
            lastDragPoint = null;
        }
    }
    
    /**
     * Zooms the image around the mouse position.
     */
    private class ImageZoomListener implements MouseWheelListener {
        /**
         * Magnifies the image when the user scrolls with the control key held. We take the
         * current origin and scale it by the appropriate amount given a zoom step defined by
         * ZOOM_STEP.
         */
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (!e.isControlDown()) return;
            
            // getWheelRotation is negative when the wheel turns away from the user, so that
            // direction zooms in. A rotation of -1 gives delta +1, a factor of 1.2.
            zoomByClicks(-e.getWheelRotation(), e.getPoint());
        }
    }
}
