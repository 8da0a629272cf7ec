/*
 * Collapses and expands a panel by changing its maximum and minimum sizes and calling revalidate,
 * triggered by a click near its titled border. The border text comes from Main.i18n, and the i18n
 * key is kept as the client property "i18n". The title's size is measured once from a JLabel with
 * the same text, and both the click hit-test and the collapsed height use that size.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * A collapsible Panel with a titled border; clicking the title toggles it
 */
public class JCollapsiblePanel extends JPanel {

  private TitledBorder border;

  private Dimension visibleSize;
  private Dimension titleLabelSize;

  private boolean collapsible = true;

  public JCollapsiblePanel(String i18nKey, Color titleCol) {
    border = new TitledBorder(Main.i18n.getProperty(i18nKey));
    putClientProperty("i18n", i18nKey);

    border.setTitleColor(titleCol);
    border.setBorder(new LineBorder(Color.white));

    setBorder(border);

    JLabel l=new JLabel(Main.i18n.getProperty(i18nKey));
    // Measured only here; setTitle does not update it, so the hit area and collapsed height stay
    // tied to the original text.
    titleLabelSize=l.getPreferredSize();

    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if(!collapsible) return;

        Insets i=JCollapsiblePanel.this.getBorder().getBorderInsets(JCollapsiblePanel.this);

        // A click counts only inside the box from the panel's origin to the border's insets plus
        // the title label size.
        if(e.getX()<i.left+titleLabelSize.width &&
           e.getY()<i.bottom+titleLabelSize.height) {
          toggle();
          e.consume();
        }

      }
    });
  }//JCollapsiblePanel(String)

  public void setCollapsible(boolean collapsible) {
    this.collapsible=collapsible;
  }

  /**
   * Set the title of the {@link TitledBorder}
   */
  public void setTitle(String title) {
    border.setTitle(title);
  }

  public boolean isCollapsed() {
    // True only when the height is exactly the title label height, as set by collapsing.
    return getHeight()==titleLabelSize.height;
  }

  /**
   * toggle expanded/collapsed
   */
  public void toggle() {
    // Records the expanded size the first time and whenever the panel is taller than its title, so
    // a later expand can restore it.
    if(visibleSize==null || getHeight()>titleLabelSize.height)
      visibleSize=getSize();

    // A height below the remembered size means the panel is collapsed, so it expands with a
    // 20000-pixel maximum height and the remembered size as its minimum. Otherwise the maximum
    // height drops to the title height.
    if(getSize().height<visibleSize.height) {
      setMaximumSize(new Dimension(visibleSize.width,20000));
      setMinimumSize(visibleSize);
    } else setMaximumSize(new Dimension(visibleSize.width,titleLabelSize.height));

    revalidate();
  }//toggle
}//class JCollapsiblePanel
