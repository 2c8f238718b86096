/*
 * Builds and shows the main window: a ColorMatchPanel fills the center, and a control column on
 * the east holds a load button, two equation labels and three SimpleGraph plots. The panel, graphs
 * and labels are handed to a Solver before any layout is done. The load button's handler asks for
 * an image file and passes it to the panel, whose loadImage override clears the existing color
 * matches before the background load begins.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Main {
    public static void main(String[] args) {
        // GUI setup stuff
        JFrame frame = new JFrame("Alpha Solver");
        JPanel control = new JPanel();
        ColorMatchPanel image = new ColorMatchPanel();
        JButton loadButton = new JButton("Load Image");
        // Only the raw graph passes true, so only it shows an equation label per series below its
        // plot; the alpha graph holds a single series.
        SimpleGraph rawGraph = new SimpleGraph(3, true);
        SimpleGraph correctedGraph = new SimpleGraph(3);
        SimpleGraph alphaGraph = new SimpleGraph(1);
        JLabel colorEquation = new JLabel("Color: (not enough data)");
        JLabel alphaEquation = new JLabel("Alpha: (not enough data)");
        
        new Solver(image, rawGraph, correctedGraph, alphaGraph,
          colorEquation, alphaEquation);
        
        
        // Control components
        JLabel rawLabel = new JLabel("Raw data:");
        JLabel correctedLabel = new JLabel("Corrected data:");
        
        
        // Set up event handlers
        loadButton.addActionListener(new LoadImageHandler(frame.getRootPane(), image));
        
        
        // Control panel layout
        GroupLayout layout = new GroupLayout(control);
        control.setLayout(layout);
        
        // The load button's Short.MAX_VALUE maximum lets it stretch to the column's width, which
        // the widest component sets.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
          .addComponent(loadButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE)
          .addComponent(colorEquation)
          .addComponent(alphaEquation)
          .addComponent(rawLabel)
          .addComponent(rawGraph)
          .addComponent(correctedLabel)
          .addComponent(correctedGraph)
          .addComponent(alphaGraph));
        
        // The trailing gap can grow without limit, so spare height collects at the bottom and the
        // controls stay packed at the top.
        layout.setVerticalGroup(layout.createSequentialGroup()
          .addComponent(loadButton)
          .addGap(5)
          .addComponent(colorEquation)
          .addComponent(alphaEquation)
          .addGap(5)
          .addComponent(rawLabel)
          .addComponent(rawGraph)
          .addGap(5)
          .addComponent(correctedLabel)
          .addComponent(correctedGraph)
          .addComponent(alphaGraph)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE));
        
        
        // Main frame layout
        frame.setLayout(new BorderLayout());
        
        // CENTER takes whatever width the EAST control column leaves, so resizing the frame only
        // resizes the image view.
        frame.add(image, BorderLayout.CENTER);
        frame.add(control, BorderLayout.EAST);
        
        
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The control column wants about 180 x 710, so this leaves the image about 840 pixels wide.
        frame.setSize(1024, 768);
        frame.setVisible(true);
    }
    
    
    /**
     * Listens for load image events.
     */
    private static class LoadImageHandler implements ActionListener {
        private JComponent parent;
        private ImagePanel target;
        
        /**
         * The parent is used only to place the file dialog.
         */
        public LoadImageHandler(JComponent parent, ImagePanel target) {
            this.parent = parent;
            this.target = target;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter(
              "Images", "jpg", "jpeg", "gif", "png"));
            
            // Cancelling or closing the dialog leaves the current image and its color matches as
            // they are.
            if(chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                // Returns before the file is read; the panel shows "Loading..." until its worker
                // finishes.
                target.loadImage(chooser.getSelectedFile());
            }
        }
    }
}
