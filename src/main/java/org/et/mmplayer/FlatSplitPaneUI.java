package org.et.mmplayer;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane UI whose divider is the flat, dark FlatSplitPaneDivider.
 */
class FlatSplitPaneUI extends BasicSplitPaneUI {

  @Override
  public BasicSplitPaneDivider createDefaultDivider() {
    return new FlatSplitPaneDivider(this);
  }
}
