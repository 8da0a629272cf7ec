/*
 * Draws the divider of a JSplitPane as a flat dark-gray bar with two small triangle buttons that
 * move the divider to preset positions. The constructor installs FlatSplitPaneDividerLayout, which
 * positions the two one-touch buttons produced by the create methods, using the split pane,
 * orientation and buttons held in the protected fields of BasicSplitPaneDivider. LeftRightButton
 * draws its own triangle and, when clicked, sets the divider location from the split pane's width.
 * The layout and painting both derive button size from getDividerSize(), so changing the divider
 * size resizes the arrows.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

class FlatSplitPaneDivider extends BasicSplitPaneDivider {

  FlatSplitPaneDivider(BasicSplitPaneUI ui) {
    super(ui);
    this.setLayout(new FlatSplitPaneDividerLayout());
    this.setBackground(Color.darkGray);
    this.setForeground(Color.lightGray);
  }

  @Override
  public void paint(Graphics g) {
    g.setColor(getBackground());
    Rectangle r = g.getClipBounds();
    // Fills the whole clip area with the background first, then lets the superclass paint the
    // children on top.
    g.fillRect(r.x, r.y, r.width, r.height);
    
    super.paint(g);
  }

  protected JButton createLeftOneTouchButton() {
    JButton b = new LeftRightButton(true);
    b.setBackground(getBackground());
    b.setForeground(Color.lightGray);
    b.setRequestFocusEnabled(false);
    // The cursor hints at the direction the divider moves when this button is clicked.
    b.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
    b.setFocusPainted(false);
    b.setBorderPainted(false);
    return b;
  }

  protected JButton createRightOneTouchButton() {
    JButton b = new LeftRightButton(false);
    b.setBackground(getBackground());
    b.setForeground(Color.lightGray);
    b.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
    b.setFocusPainted(false);
    b.setBorderPainted(false);
    b.setRequestFocusEnabled(false);
    return b;
  }

  class FlatSplitPaneDividerLayout implements LayoutManager {  //layout manager responsible for placing the fold out arrows
    public void layoutContainer(Container c) {

      final JButton leftButton = getLeftButtonFromSuper();
      final JButton rightButton = getRightButtonFromSuper();
      final JSplitPane splitPane = getSplitPaneFromSuper();
      final int orientation = getOrientationFromSuper();
      final int oneTouchOffset = getOneTouchOffsetFromSuper();
      final Insets insets = getInsets();

      // Acts only once both buttons exist and only when laying out this divider itself.
      if(leftButton != null && rightButton != null && c == FlatSplitPaneDivider.this) {
        if(splitPane.isOneTouchExpandable()) {
          if(orientation == JSplitPane.VERTICAL_SPLIT) {
            // Example with divider size 10 and no insets: the left button gets (2,2,10,10) and the
            // right one (24,2,10,10), leaving a gap of one block.
            int blockSize = getDividerSize();
            if(insets != null) {
              blockSize -= insets.top + insets.bottom;
            }
            final int extraY = 2;
            leftButton.setBounds(oneTouchOffset, extraY, blockSize, blockSize);
            rightButton.setBounds(oneTouchOffset + blockSize * 2 + 2, extraY, blockSize, blockSize);
          } else {
            // Example with divider size 10 and no insets: the left button gets (0,2,10,10) and the
            // right one sits directly below at (0,12,10,10).
            int blockSize = getDividerSize();
            int extraX = (insets != null) ? insets.left : 0;
            if(insets != null) {
              blockSize -= (insets.left + insets.right);
            }
            leftButton.setBounds(extraX, oneTouchOffset, blockSize, blockSize);
            rightButton.setBounds(extraX, oneTouchOffset + blockSize, blockSize, blockSize);
          }
        } else {
          // Moves both buttons outside the visible area with a 1x1 size when one-touch expansion
          // is off.
          leftButton.setBounds(-5, -5, 1, 1);
          rightButton.setBounds(-5, -5, 1, 1);
        }
      }
    }

    public Dimension minimumLayoutSize(Container c) {
      return new Dimension(0, 0);
    }

    public Dimension preferredLayoutSize(Container c) {
      return new Dimension(0, 0);
    }

    public void removeLayoutComponent(Component c) {}

    public void addLayoutComponent(String string, Component c) {}
  }

  /**
   * Always returns a fixed 2-pixel offset rather than reading a value from the superclass.
   */
  private int getOneTouchOffsetFromSuper() {
    return 2;
  }

  private int getOrientationFromSuper() {
    return orientation;
  }

  private JSplitPane getSplitPaneFromSuper() {
    return splitPane;
  }

  private JButton getLeftButtonFromSuper() {
    return leftButton;
  }

  private JButton getRightButtonFromSuper() {
    return rightButton;
  }

  private class LeftRightButton extends JButton implements ActionListener {
    private final boolean left;

    LeftRightButton(boolean left) {
      this.left = left;
      super.addActionListener(this);
    }

    /**
     * Ignores any border, so the look and feel cannot add one to these buttons.
     */
    public void setBorder(Border border) {}

    public void addActionListener(ActionEvent ae) {}

    public void paint(Graphics g) {
      final JSplitPane splitPane = getSplitPaneFromSuper();
      if(splitPane != null) {
        // The drawing square is two pixels smaller than the divider. Example with divider size 10:
        // blockSize is 8, the left triangle is (6,2),(6,6),(2,5) pointing left, and the right one
        // is (3,2),(3,6),(7,5) pointing right.
        int blockSize = getDividerSize() - 2;
        //paint background
        g.setColor(getBackground());
        g.fillRect(0, 0, blockSize, blockSize);

        //draw a triangle
        if(getModel().isPressed()) g.setColor(Color.yellow);
        else g.setColor(getForeground());
        
        if(left) {
          int[] x = { blockSize - 2, blockSize - 2, 2 };
          int[] y = { 2, blockSize - 2, (blockSize / 2) + 1 };
          g.fillPolygon(new Polygon(x, y, x.length));
        } else {
          int[] x = { 3, 3, blockSize - 1 };
          int[] y = { 2, blockSize - 2, (blockSize / 2) + 1 };
          g.fillPolygon(new Polygon(x, y, x.length));
        }
      }
    }

    /**
     * Keeps the arrows out of keyboard focus traversal.
     */
    public boolean isFocusTraversable() {
      return false;
    }

    /**
     * Moves the divider to a fixed distance from the right edge
     * or to the right edge, depending on which arrow is pressed
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      if(left) {
        int size = Editor.EDITOR_SIZE;
        // On Mac a fixed 730-pixel width is used instead of Editor.EDITOR_SIZE. For example, a
        // pane 1200 wide puts the divider at 470.
        if(Bingford.isMac()) size = 730;
        getSplitPaneFromSuper().setDividerLocation(getSplitPaneFromSuper().getWidth() - size);
      } else getSplitPaneFromSuper().setDividerLocation(getSplitPaneFromSuper().getWidth());
    }
  }

}//class
