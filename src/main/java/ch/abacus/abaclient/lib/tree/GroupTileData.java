package ch.abacus.abaclient.lib.tree;

import ch.abacus.java.StringUtil;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data of a tile for groups.
 * {@link LinkTileData} will be just icons.
 */
public class GroupTileData extends AbstractTileData {

  public GroupTileData() {
    // Placeholder name, because name is required not to be null.
    this("NO_NAME_SET");
  }

  public GroupTileData(@Nonnull String name) {
    this(name, Color.WHITE, null);
  }

  /**
   * @param name     the name for this {@link AbstractTileData}
   * @param color    the color of this
   * @param iconName the name of the icon
   */
  public GroupTileData(@Nonnull String name, Color color, @Nullable String iconName) {
    super(name, color, iconName);
  }

  @Override
  public boolean canAddChildren() {
    // Groups always accept children.
    return true;
  }


  @Override
  protected boolean matchSearchPattern(String searchPattern) {
    // Groups match on their name only.
    return StringUtil.containsIgnoreCaseForSearch(mName, searchPattern);
  }
}
