import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class represents a scatterplot with best-fit lines. Each series of points may have one
 * fit-line, and each series' fit line and data points have a consistent color.
 */
public class SimpleGraph extends JPanel {
    // Arrays of data, best-fit lines, RGB colors, and variable names (shown in the equation labels
    // as "<var>' = ...")
    private List<List<DataPoint>> data = null;
    private Color[] color = null;
    private FitLine[] line = null;
    private char[] varName = null;
    private JLabel[] equationLabel = null;
    private JLabel[] r2Label = null;
    
    // Square graphs only... scaling factor that shrinks the 256x256 board down (we draw the graph
    // within these constraints)
    private static final double SCALE = 0.65;
    
    // Maximum horizontal and vertical coordinate size (and minimum coordinates are always just 0).
    private static final int COORD_MAX = 255;
    
    
    /**
     * Constructs a graph with the given number of data series, with variable named 'X' (by
     * default) and no data points. It assumes that you do not want to display equations on these
     * graphs.
     */
    public SimpleGraph(int numSeries) {
        this(numSeries, false);
    }
    
    /**
     * Constructs a graph with the given number of data series, with variable named 'X' (by
     * default) and no data points. You can have equations get automatically drawn below the graphs.
     */
    public SimpleGraph(int numSeries, boolean equation) {
        super();
        // Every series array is sized numSeries, so row arguments elsewhere must lie in 0 to
        // numSeries - 1.
        data = new ArrayList<List<DataPoint>>();
        color = new Color[numSeries];
        line = new FitLine[numSeries];
        varName = new char[numSeries];
        equationLabel = new JLabel[numSeries];
        
        for (int i = 0; i < numSeries; i++) {
            // Null entries give data.set(row, ...) an existing index to replace; null means a row
            // has no data.
            data.add(null);
            color[i] = Color.BLACK;
            varName[i] = 'X';
            // Labels exist even when not shown, so updateLabel works either way.
            equationLabel[i] = new JLabel();
        }
        
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        GraphPanel gp = new GraphPanel();
        
        layout.setHorizontalGroup(maybeAddLabels(equation, layout.createParallelGroup()
          .addComponent(gp)));
        layout.setVerticalGroup(maybeAddLabels(equation, layout.createSequentialGroup()
          .addComponent(gp)).addContainerGap(5, 5));
        
        revalidate();
    }
    
    
    /**
     * Appends the equation labels in row order when requested, and returns the same group so calls
     * can chain.
     */
    private <G extends GroupLayout.Group> G maybeAddLabels(boolean equation, G g) {
        if (!equation) return g;
        for (int i = 0, len = equationLabel.length; i < len; i++) {
            g.addComponent(equationLabel[i]);
        }
        return g;
    }
    
    
    /** Modifies data to include a series of (x, y) point pairs. */
    public void setDataSeries(int row, double[] x, double[] y) {
        // y must hold at least x.length values; extra y values are ignored. Values are plotted
        // times 255, so 0 to 1 spans the axes.
        List<DataPoint> rowData = new ArrayList<DataPoint>();
        for (int i = 0; i < x.length; i++) {
            // Add the point to the graph
            rowData.add(new DataPoint(x[i], y[i]));
        }
        
        // Set the data point row and redraw
        data.set(row, rowData);
        repaint();
    }
    
    /** Clears a series of data from the graph. */
    public void clearDataSeries(int row) {
        data.set(row, null);
        repaint();
    }
    
    
    /** Sets a best fit line for a series of data points. */
    public void setFitLine(int row, double slope, double intercept) {
        // A NaN slope or intercept clears the line instead; infinities are not caught.
        if (Double.isNaN(slope) || Double.isNaN(intercept)){
            clearFitLine(row);
            return;
        }
        
        line[row] = new FitLine(slope, intercept);
        updateLabel(row);
        repaint();
    }
    
    /** Clears the best fit line from a series of data points. */
    public void clearFitLine(int row) {
        line[row] = null;
        updateLabel(row);
        repaint();
    }
    
    
    /** Sets the color that is used to draw a series of data points and its fit line. */
    public void setColor(int row, Color color) {
        this.color[row] = color;
        repaint();
    }
    
    /** Sets a variable name character displayed in the equation of a best fit line. */
    public void setVariable(int row, char var) {
        varName[row] = var;
        updateLabel(row);
    }
    
    
    public void updateLabel(int row) {
        // %.3f uses the default locale, so the decimal separator can differ. Example: 'R', slope
        // 0.5, intercept 0.1 gives "R' = 0.500 * R + 0.100".
        String eq = "(not enough data)";
        FitLine f = line[row];
        if (f != null) {
            // Create the actual equation
            eq = String.format("%c' = %.3f * %c + %.3f\n",
              varName[row], f.slope, varName[row], f.intercept);
        }
        equationLabel[row].setText(eq);
    }
    
    
    /**
     * In order to make functions accessible for drawing the graph, we create an internal class.
     */
    private class GraphPanel extends JComponent {
        public GraphPanel() {
            super();
            // 255 * 0.65 + 10 = 175.75, rounded to a 176-pixel square. Equal minimum, preferred
            // and maximum sizes keep layouts from resizing it.
            Dimension dimen = new Dimension((int)Math.round(COORD_MAX*SCALE + 10),
              (int)Math.round(COORD_MAX*SCALE + 10));
            setMinimumSize(dimen);
            setPreferredSize(dimen);
            setMaximumSize(dimen);
        }
        
        @Override
        public void paint(Graphics g) {
            Graphics2D g2d = (Graphics2D)g;
            
            // We want 0,0 to be at the lower left corner, so invert the y coordinates and shift
            // things over by 5 and down to 5 pixels above the bottom edge
            g2d.translate(5, COORD_MAX * SCALE + 5);
            // The translation by 255 * 0.65 + 5 = 170.75 runs first. The negative y scale then
            // puts y = 0 about 5 pixels above the bottom and makes y grow upward.
            g2d.scale(SCALE, -SCALE);
            
            g2d.drawLine(0, 0, COORD_MAX, 0); // X axis
            g2d.drawLine(0, 0, 0, COORD_MAX); // Y axis
            
            // Draw each of the data series
            for (int i = 0; i < data.size(); i++) {
                // Draw the data series' color and best fit line
                g.setColor(color[i]);
                FitLine f = line[i];
                if (f != null) {
                    // Draw the actual line -- we want to extend to the left (-5 is a nice
                    // cutoff to allow half the dot to stick out, and COORD_MAX + 5 allows the
                    // other half of the dot to stick out on the right) and readjust y values
                    // so that the line extends off the image
                    int xmin = -5;
                    // Both axes span 0 to 255, so y = slope * x + intercept in unit terms becomes
                    // Y = slope * X + 255 * intercept, and the slope needs no scaling. Example:
                    // slope 1, intercept 0.1 gives Y = 20.5, rounded to 21, at X = -5.
                    int ymin = (int)Math.round(xmin * f.slope + (f.intercept)*COORD_MAX);
                    int xmax = COORD_MAX + 5;
                    int ymax = (int)Math.round(xmax * f.slope + (f.intercept)*COORD_MAX);
                    
                    // g and g2d are the same object, so the transform above applies to these calls
                    // too.
                    g.drawLine(xmin, ymin, xmax, ymax);
                }
                
                // Draw the data points
                List<DataPoint> series = data.get(i);
                if (series != null) {
                    for (DataPoint p : series) {
                        // A point at 0.5 lands at round(127.5) = 128, and its 5-pixel dot spans
                        // 126 to 130.
                        g.fillOval(
                          (int)Math.round(p.x * COORD_MAX) - 2,
                          (int)Math.round(p.y * COORD_MAX) - 2, 5, 5);
                    }
                }
            }
        }
    }
    
    
    // All that's needed for simple linear 2D best-fit lines
    private static class FitLine {
        public double slope;
        public double intercept;
        
        public FitLine(double slope, double intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }
    }
    
    // All that's needed for simple 2D data with points, basically
    private static class DataPoint {
        public double x;
        public double y;
        
        public DataPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
