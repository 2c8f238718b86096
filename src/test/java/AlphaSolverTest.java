import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job, through the classes joined as Main joins them. Images are 10x10 blocks, a row of
 * "top" colours over a row of "bottom" colours; block i of the top row is centred on (10i + 5, 5).
 */
public class AlphaSolverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    private static final Color[] PLAIN = {
        Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, new Color(120, 200, 30)};
    
    // The last pair list a panel's listeners were told of
    private List<ColorMatchPanel.ColorPair> told = null;
    
    @Test
    public void startOpensTheWindow() throws Exception {
        Main.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {});
        JFrame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && "Alpha Solver".equals(f.getTitle())) frame = (JFrame)f;
        }
        assertNotNull(frame);
        try {
            Container content = frame.getContentPane();
            Component image = content.getComponent(0);
            Container control = (Container)content.getComponent(1);
            assertTrue(image.getWidth() >= 400);
            assertTrue(control.getHeight() >= control.getPreferredSize().height);
            assertEquals("Color: (not enough data)", label(control, "Color:").getText());
            assertEquals("Alpha: (not enough data)", label(control, "Alpha:").getText());
        } finally {
            frame.dispose();
        }
    }
    
    @Test
    public void loadImage() throws Exception {
        File first = image(PLAIN, PLAIN);
        ColorMatchPanel panel = listened(new ColorMatchPanel());
        panel.loadImage(first);
        BufferedImage held = loaded(panel);
        assertEquals(60, held.getWidth());
        assertEquals(20, held.getHeight());
        
        // Loading again drops the pairs of the old image
        press(panel, MouseEvent.BUTTON1, 5, 5);
        assertEquals(1, told.size());
        panel.loadImage(first.getPath());
        assertEquals(0, told.size());
        held = loaded(panel);
        
        // A file that cannot be read keeps the previous image
        panel.loadImage(new File(tmp.getRoot(), "missing.png"));
        assertSame(held, loaded(panel));
        
        // Built from a file or a file name, the panel loads it and still takes pairs
        for (ColorMatchPanel built : new ColorMatchPanel[] {
              new ColorMatchPanel(first), new ColorMatchPanel(first.getPath())}) {
            listened(built);
            assertEquals(60, loaded(built).getWidth());
            press(built, MouseEvent.BUTTON1, 5, 5);
            assertEquals(1, told.size());
        }
    }
    
    @Test
    public void pickPairs() throws Exception {
        ColorMatchPanel panel = listened(new ColorMatchPanel());
        press(panel, MouseEvent.BUTTON1, 5, 5);
        assertEquals(null, told);
        
        panel.loadImage(image(PLAIN, PLAIN));
        loaded(panel);
        
        // A press on empty space adds a pair on that pixel, and the drag carries its second end
        press(panel, MouseEvent.BUTTON1, 15, 5);
        assertPair(Color.WHITE, Color.WHITE, 0);
        drag(panel, 25, 5);
        assertPair(Color.WHITE, Color.RED, 0);
        release(panel, MouseEvent.BUTTON1, 25, 5);
        drag(panel, 35, 5);
        assertPair(Color.WHITE, Color.RED, 0);
        
        // A press on an existing end drags that end
        press(panel, MouseEvent.BUTTON1, 16, 6);
        drag(panel, 45, 5);
        release(panel, MouseEvent.BUTTON1, 45, 5);
        assertPair(Color.BLUE, Color.RED, 0);
        assertEquals(1, told.size());
        
        // A press off the image stores nothing, and the next pair still drags its own end
        try {
            press(panel, MouseEvent.BUTTON1, 500, 500);
        } catch (RuntimeException e) {
            // Sampling off the image throws here; only the lists matter
        }
        press(panel, MouseEvent.BUTTON1, 5, 5);
        drag(panel, 55, 5);
        release(panel, MouseEvent.BUTTON1, 55, 5);
        assertEquals(2, told.size());
        assertPair(Color.BLACK, PLAIN[5], 1);
        
        // An end dragged past the image's corner stays on the corner pixel
        press(panel, MouseEvent.BUTTON1, 55, 5);
        drag(panel, -50, 500);
        release(panel, MouseEvent.BUTTON1, -50, 500);
        assertPair(Color.BLACK, Color.BLACK, 1);
        
        // A right press on an end deletes its pair; on empty space it does nothing
        press(panel, MouseEvent.BUTTON3, 26, 6);
        assertEquals(1, told.size());
        assertPair(Color.BLACK, Color.BLACK, 0);
        press(panel, MouseEvent.BUTTON3, 35, 15);
        assertEquals(1, told.size());
    }
    
    @Test
    public void solveColorAndAlpha() throws Exception {
        Color[] seen = new Color[PLAIN.length];
        for (int i = 0; i < PLAIN.length; i++) {
            seen[i] = new Color(blend(PLAIN[i].getRed(), 200), blend(PLAIN[i].getGreen(), 50),
              blend(PLAIN[i].getBlue(), 100));
        }
        ColorMatchPanel panel = new ColorMatchPanel();
        SimpleGraph raw = new SimpleGraph(3, true);
        JLabel color = new JLabel();
        JLabel alpha = new JLabel();
        new Solver(panel, raw, new SimpleGraph(3), new SimpleGraph(1), color, alpha);
        panel.loadImage(image(PLAIN, seen));
        loaded(panel);
        
        press(panel, MouseEvent.BUTTON1, 5, 5);
        assertEquals("Color: (not enough data)", color.getText());
        assertEquals("Alpha: (not enough data)", alpha.getText());
        for (int i = 0; i < PLAIN.length; i++) {
            if (i > 0) press(panel, MouseEvent.BUTTON1, 10 * i + 5, 5);
            drag(panel, 10 * i + 5, 15);
            release(panel, MouseEvent.BUTTON1, 10 * i + 5, 15);
        }
        
        double[] rgb = numbers(color.getText(), "Color: (\\d+), (\\d+), (\\d+)");
        assertEquals(200, rgb[0], 2);
        assertEquals(50, rgb[1], 2);
        assertEquals(100, rgb[2], 2);
        double[] a = numbers(alpha.getText(), "Alpha: (\\d+) \\((\\d+[.,]\\d)%\\)");
        assertEquals(64, a[0], 1);
        assertEquals(25, a[1], 0.5);
        
        // Each channel's own fit, y = 0.75 x + 0.25 * overlay, stands under the raw graph
        String[] channels = {"R", "G", "B"};
        double[] intercepts = {200 / 1020.0, 50 / 1020.0, 100 / 1020.0};
        for (int i = 0; i < 3; i++) {
            String v = channels[i];
            double[] fit = numbers(label(raw, v + "'").getText().trim(),
              v + "' = (-?\\d+[.,]\\d+) \\* " + v + " \\+ (-?\\d+[.,]\\d+)");
            assertEquals(0.75, fit[0], 0.005);
            assertEquals(intercepts[i], fit[1], 0.005);
        }
    }
    
    @Test
    public void panAndZoom() throws Exception {
        ColorMatchPanel panel = new ColorMatchPanel();
        panel.loadImage(image(PLAIN, PLAIN));
        loaded(panel);
        assertEquals(PLAIN[4].getRGB(), painted(panel, 41, 5));
        assertEquals(PLAIN[5].getRGB(), painted(panel, 57, 5));
        
        // The wheel without Ctrl changes nothing
        wheel(panel, 0, 25, 5);
        assertEquals(PLAIN[4].getRGB(), painted(panel, 41, 5));
        
        // Ctrl + wheel zooms in 1.2 times around the mouse: image x 25 stays at screen 25, and
        // screen x shows image (x + 5) / 1.2
        wheel(panel, InputEvent.CTRL_DOWN_MASK, 25, 5);
        assertEquals(PLAIN[2].getRGB(), painted(panel, 25, 5));
        assertEquals(PLAIN[3].getRGB(), painted(panel, 41, 5));
        assertEquals(PLAIN[4].getRGB(), painted(panel, 51, 5));
        assertEquals(PLAIN[5].getRGB(), painted(panel, 57, 5));
        
        // A middle drag moves the image with the mouse, to (x - 5) / 1.2; a later left drag does
        // not pan
        press(panel, MouseEvent.BUTTON2, 100, 100);
        drag(panel, 110, 100);
        release(panel, MouseEvent.BUTTON2, 110, 100);
        drag(panel, 200, 100);
        assertEquals(PLAIN[3].getRGB(), painted(panel, 51, 5));
        assertEquals(PLAIN[4].getRGB(), painted(panel, 57, 5));
    }
    
    
    private void assertPair(Color a, Color b, int index) {
        assertEquals(a, told.get(index).a);
        assertEquals(b, told.get(index).b);
    }
    
    private ColorMatchPanel listened(ColorMatchPanel panel) {
        told = null;
        panel.addListener(pairs -> told = new ArrayList<ColorMatchPanel.ColorPair>(pairs));
        return panel;
    }
    
    private static int blend(int under, int over) {
        return (int)Math.round(0.75 * under + 0.25 * over);
    }
    
    private File image(Color[] top, Color[] bottom) throws Exception {
        BufferedImage img = new BufferedImage(10 * top.length, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < 20; y++) {
                img.setRGB(x, y, (y < 10 ? top : bottom)[x / 10].getRGB());
            }
        }
        File f = tmp.newFile();
        ImageIO.write(img, "png", f);
        return f;
    }
    
    /** Waits until the panel paints something other than "Loading...", and returns its image. */
    private static BufferedImage loaded(ImagePanel panel) throws Exception {
        for (int i = 0; i < 1000 && (painted(panel, 0, 0) >>> 24) == 0; i++) Thread.sleep(10);
        SwingUtilities.invokeAndWait(() -> {});
        return panel.getImage();
    }
    
    /** The ARGB value the panel paints at a screen point; 0 where it paints nothing. */
    private static int painted(ImagePanel panel, int x, int y) {
        BufferedImage screen = new BufferedImage(400, 100, BufferedImage.TYPE_INT_ARGB);
        panel.paint(screen.getGraphics());
        return screen.getRGB(x, y);
    }
    
    private static void press(Component c, int button, int x, int y) {
        mouse(c, MouseEvent.MOUSE_PRESSED, InputEvent.getMaskForButton(button), button, x, y);
    }
    
    private static void release(Component c, int button, int x, int y) {
        mouse(c, MouseEvent.MOUSE_RELEASED, 0, button, x, y);
    }
    
    private static void drag(Component c, int x, int y) {
        mouse(c, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON, x, y);
    }
    
    private static void mouse(Component c, int id, int modifiers, int button, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, 0, modifiers, x, y, x, y, 1, false, button));
    }
    
    private static void wheel(Component c, int modifiers, int x, int y) {
        c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, modifiers, x, y, x, y, 0,
          false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
    }
    
    private static double[] numbers(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.matches());
        double[] result = new double[m.groupCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Double.parseDouble(m.group(i + 1).replace(',', '.'));
        }
        return result;
    }
    
    private static JLabel label(Container c, String prefix) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && ((JLabel)child).getText().startsWith(prefix)) {
                return (JLabel)child;
            }
        }
        throw new AssertionError("no label starting " + prefix);
    }
}
