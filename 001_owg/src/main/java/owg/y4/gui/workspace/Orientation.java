package owg.y4.gui.workspace;

/**
 * Horizontal : Children are arranged left to right<br>
 * Vertical : Children are Arranged top to bottom
 *
 */
public enum Orientation {

  /**
   * SplitPaneH reports HORIZONTAL and nests SplitPaneV panes.
   */
  HORIZONTAL,
  VERTICAL

}
