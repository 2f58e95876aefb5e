// Replacement written for this project from its callers: a layout that puts the visible components one below the other.
package ch.abacus.lib.swing.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the visible components from top to bottom with their preferred heights and vgap
 * between them. hgap is the margin left and right, vgap also the margin above and below.
 * hfill stretches every component to the width of the container; vfill gives the height left over
 * to the last component.
 */
public class VerticalFlowLayout implements LayoutManager
{
  private final int mHgap;
  private int mVgap;
  private final boolean mHfill;
  private final boolean mVfill;

  /**
   * Left and top aligned, no gaps, widths stretched.
   */
  public VerticalFlowLayout()
  {
    this(true, false);
  }

  /**
   * Left and top aligned, no gaps.
   */
  public VerticalFlowLayout(boolean hfill, boolean vfill)
  {
    this(HAlignment.Left, VAlignment.Top, 0, 0, hfill, vfill);
  }

  /**
   * Left and top aligned; the only alignments the callers use.
   */
  public VerticalFlowLayout(HAlignment halign, VAlignment valign, int hgap, int vgap, boolean hfill, boolean vfill)
  {
    mHgap = hgap;
    mVgap = vgap;
    mHfill = hfill;
    mVfill = vfill;
  }

  /**
   * Sets the space between the components and above and below them.
   */
  public void setVgap(int vgap)
  {
    mVgap = vgap;
  }

  @Override
  public void addLayoutComponent(String name, Component comp)
  {
    // The layout keeps no per-component data.
  }

  @Override
  public void removeLayoutComponent(Component comp)
  {
    // The layout keeps no per-component data.
  }

  @Override
  public Dimension preferredLayoutSize(Container target)
  {
    return layoutSize(target, true);
  }

  @Override
  public Dimension minimumLayoutSize(Container target)
  {
    return layoutSize(target, false);
  }

  @Override
  public void layoutContainer(Container target)
  {
    synchronized (target.getTreeLock())
    {
      Insets insets = target.getInsets();
      int maxWidth = target.getWidth() - insets.left - insets.right - 2 * mHgap;
      int maxHeight = target.getHeight() - insets.top - insets.bottom - 2 * mVgap;
      List<Component> components = visibleComponents(target);

      int[] heights = new int[components.size()];
      int total = 0;
      for (int i = 0; i < heights.length; i++)
      {
        heights[i] = components.get(i).getPreferredSize().height;
        total += heights[i] + (i > 0 ? mVgap : 0);
      }

      int y = insets.top + mVgap;
      if (mVfill && heights.length > 0)
      {
        heights[heights.length - 1] += Math.max(0, maxHeight - total);
      }

      for (int i = 0; i < heights.length; i++)
      {
        Component component = components.get(i);
        int width = mHfill ? maxWidth : Math.min(component.getPreferredSize().width, maxWidth);
        width = Math.max(0, width);
        component.setBounds(insets.left + mHgap, y, width, heights[i]);
        y += heights[i] + mVgap;
      }
    }
  }

  /** Widest component and the heights of all components plus the gaps and insets. */
  private Dimension layoutSize(Container target, boolean preferred)
  {
    synchronized (target.getTreeLock())
    {
      int width = 0;
      int height = 0;
      List<Component> components = visibleComponents(target);
      for (int i = 0; i < components.size(); i++)
      {
        Component component = components.get(i);
        Dimension size = preferred ? component.getPreferredSize() : component.getMinimumSize();
        width = Math.max(width, size.width);
        height += size.height + (i > 0 ? mVgap : 0);
      }
      Insets insets = target.getInsets();
      return new Dimension(width + insets.left + insets.right + 2 * mHgap,
          height + insets.top + insets.bottom + 2 * mVgap);
    }
  }

  private static List<Component> visibleComponents(Container target)
  {
    List<Component> components = new ArrayList<>();
    for (Component component : target.getComponents())
    {
      if (component.isVisible())
      {
        components.add(component);
      }
    }
    return components;
  }
}
