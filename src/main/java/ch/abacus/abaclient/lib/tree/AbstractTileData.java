package ch.abacus.abaclient.lib.tree;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data representing an icon or a group, possibly nested in other groups.
 */
public abstract class AbstractTileData {

  /**
   * {@link Nonnull}<br>
   * Name of this tile
   */
  protected String mName = null;

  /**
   * {@link Nullable}<br>
   * Key to find the icon for this tile
   */
  protected String mIconName = null;

  /**
   * Position of this tile within its parent group
   */
  protected Point mCoordinates = null;

  /**
   * Color of this tile, {@link Color#blue} is used while unset
   */
  protected Color mColor;

  /**
   * Transient, so it is not saved with the tree and has to be rebuilt after loading, for example
   * with setParentToChilds.
   */
  private transient AbstractTileData mParentTile;

  /**
   * Holds a list of directly included tiles.
   * Their coordinates are used to show the icons the same way as it was stored.
   */
  private ArrayList<AbstractTileData> mChildTiles;


  /**
   * Transient state that only covers the 500 ms after registerFire and is not meant to be stored.
   */
  private transient volatile boolean mShortlyFired;
  /**
   * Transient and null until the first registerFire, which creates it as a daemon timer.
   */
  private transient Timer mTimer;
  /**
   * The reset scheduled by the last registerFire, cancelled by the next one.
   */
  private transient TimerTask mResetTask;

  /**
   * Creates a new tile and initializes it with name, color and iconName
   *
   * @param name     Name of the new tile.
   * @param color    Color Used while rendering this tile.
   * @param iconName Name of the icon for this tile.
   */
  public AbstractTileData(@Nonnull String name, @Nonnull Color color, @Nullable String iconName) {
    super();
    mName = name;
    mColor = color;
    mIconName = iconName;

    // Every tile starts with an empty child list, so iteration and equals never have to deal with
    // a null list.
    mChildTiles = new ArrayList<>();
    mShortlyFired = false;
    mTimer = null;
  }

  /**
   * Gets the Name of the tile
   *
   * @return Name of the tile
   */
  public String name() {
    return mName;
  }

  /**
   * Sets the Name of this tile.
   *
   * @param name Name of this tile.
   */
  public void setName(String name) {
    mName = name;
  }

  /**
   * Sets the iconName for this tile
   *
   * @param iconName the name to find the icon for this tile
   */
  public void setIconName(String iconName) {
    mIconName = iconName;
  }

  /**
   * gets the key of the icon for this tile
   *
   * @return name to get the icon
   */
  public String iconName() {
    return mIconName;
  }

  /**
   * The current place of the shown icon/group in the child of a parent group.
   *
   * @return Where the icon/group is shown.
   */
  public Point coordinates() {
    return mCoordinates;
  }

  /**
   * Sets the place of the icon/group in the parent group.
   *
   * @param coordinates New Point in the parent group for the icon/group.
   */
  public void setCoordinates(Point coordinates) {
    mCoordinates = coordinates;
  }

  /**
   * @return The {@link AbstractTileData} containing the {@link AbstractTileData}
   */
  public AbstractTileData parentTile() {
    return mParentTile;
  }

  /**
   * @param parentTile the {@link AbstractTileData} containing the {@link AbstractTileData}
   */
  public void setParentTile(AbstractTileData parentTile) {
    mParentTile = parentTile;
  }

  /**
   * Sets the parent of all its childs, recursively.
   */
  public void setParentToChilds() {
    // Walks the whole subtree and links each child to its direct parent.
    Iterator<AbstractTileData> iterator = this.childTilesIterator();
    while (iterator.hasNext()) {
      AbstractTileData child = iterator.next();
      child.setParentTile(this);
      child.setParentToChilds();
    }
  }

  /**
   * Gets all the child {@link AbstractTileData} of this tile
   *
   * @return child {@link AbstractTileData} of this tile
   */
  public ArrayList<AbstractTileData> childTiles() {
    return mChildTiles;
  }

  /**
   * Gets all the child {@link AbstractTileData} of this tile to iterate
   *
   * @return child {@link AbstractTileData} of this tile
   */
  public Iterator<AbstractTileData> childTilesIterator() {
    return mChildTiles.iterator();
  }

  /**
   * Appends the given tile to the children of this tile, if this tile can have children
   *
   * @param child            the child to add
   * @param setParentToChild if true set the child parent to this
   */
  public void addChildren(AbstractTileData child, boolean setParentToChild) {
    // Tiles that cannot have children ignore the add without a warning, but the parent link below
    // is still set.
    if (canAddChildren())
      mChildTiles.add(child);
    if (setParentToChild)
      child.setParentTile(this);
  }

  /**
   * Remove the given tile from the children of this tile
   *
   * @param child the child to remove
   */
  public void removeChild(AbstractTileData child) {
    mChildTiles.remove(child);
  }

  public abstract boolean canAddChildren();

  /**
   * Checks the coordinates of all children and returns a point with<br>
   * x: the highest x value of all children, y: the highest y value of all children
   */
  public Point extremePoint() {
    // Starts at 0, so children with negative coordinates never lower the result, and no children
    // gives (0, 0).
    int x = 0, y = 0;
    Iterator<AbstractTileData> iterator = childTilesIterator();
    while (iterator.hasNext()) {
      AbstractTileData abstractTileData = iterator.next();
      // Children without coordinates are skipped instead of throwing.
      if (abstractTileData.coordinates() == null) continue;
      x = Math.max(x, abstractTileData.coordinates().x);
      y = Math.max(y, abstractTileData.coordinates().y);
    }
    return new Point(x, y);
  }

  /**
   * looks for all children and maps their coordinates
   * so that the result is the first free position,
   * counted row by row from the top left position
   *
   * @param preferedXColumnCount How long should a row be when preferred
   */
  public Point getEmptyPlace(int preferedXColumnCount) {
    //check the biggest point
    int maxX = preferedXColumnCount - 1, maxY = 1;
    Iterator<AbstractTileData> iterator = childTilesIterator();
    while (iterator.hasNext()) {
      // Children without coordinates are skipped, as in extremePoint.
      Point curCor = iterator.next().coordinates();
      if (curCor == null) continue;
      maxX = Math.max(maxX, curCor.x);
      maxY = Math.max(maxY, curCor.y);
    }

    //mark all occupied positions
    iterator = childTilesIterator();
    // Sized to hold the largest occupied index, for example maxX 4 and maxY 2 give a 5 by 3 grid.
    boolean[][] mapEmptyPlaces = new boolean[maxX + 1][maxY + 1];

    Point occupiedPoint;
    while (iterator.hasNext()) {
      occupiedPoint = iterator.next().coordinates();
      // null or (-1, -1) marks unset coordinates
      if (occupiedPoint == null || occupiedPoint.equals(new Point(-1, -1)))
        continue;
      else if (occupiedPoint.x > maxX || occupiedPoint.y > maxY)
        continue;
      mapEmptyPlaces[occupiedPoint.x][occupiedPoint.y] = true;
    }

    //search next
    int x = 0, y = 0;
    // Scans row by row and wraps at the preferred column count, not at maxX, so columns past that
    // count are never offered.
    while (x <= maxX && y <= maxY) {
      if (!mapEmptyPlaces[x][y]) {
        return new Point(x, y);
      }
      x++;
      // With a preferred count of 3 the scan goes (0,0), (1,0), (2,0), then (0,1).
      if (x >= preferedXColumnCount) {
        x = 0;
        y++;
      }
    }
    //no free place found, so return the point where the search stopped
    return new Point(x, y);
  }

  /**
   * checks whether the desired point is already used by a child.
   * <br>
   * If it is used it looks for the next free point
   * with {@link AbstractTileData#getEmptyPlace}
   *
   * @param popUpCoordinates     Desired Coordinates
   * @param preferedXColumnCount How long should a row be when prefered
   */
  public Point getEmptyPlace(Point popUpCoordinates, int preferedXColumnCount) {
    Iterator<AbstractTileData> iterator = childTilesIterator();
    while (iterator.hasNext()) {
      Point curCor = iterator.next().coordinates();
      // The desired point is kept unless a child sits exactly on it.
      if (popUpCoordinates.equals(curCor)) {
        return this.getEmptyPlace(preferedXColumnCount);
      }
    }
    return popUpCoordinates;
  }

  /**
   * Defines with the help of the inherited {@link AbstractTileData} what the instance has to look for in a search
   *
   * @param searchPattern string to match
   * @return if the tiles matches the search pattern
   */
  protected abstract boolean matchSearchPattern(String searchPattern);


  /**
   * gets {@link AbstractTileData}s which have the same Class as the given parameter
   *
   * @param theClass the class which should be matched
   * @param retList  list with the matching tiles
   */
  public <T> void specificNodes(Class<T> theClass, ArrayList<T> retList) {
    // Only exact class matches are collected; subclasses of theClass are not.
    if (this.getClass() == theClass) {
      retList.add((T) this);
    }
    for (AbstractTileData abstractTileData : mChildTiles) {
      abstractTileData.specificNodes(theClass, retList);
    }
  }

  /**
   * @param searchString searchPattern for search
   * @param resultList   to set the matching entries
   */
  public void search(@Nonnull String searchString, @Nonnull List<AbstractTileData> resultList) {
    // Depth-first, with the parent added before its children.
    if (matchSearchPattern(searchString)) {
      resultList.add(this);
    }
    for (AbstractTileData child : mChildTiles) {
      child.search(searchString, resultList);
    }
  }

  /**
   * Returns the color of this tile,
   * if the color is not already set, {@link Color#blue} is returned
   *
   * @return the color or (if the color is not already set) {@link Color#blue}
   */
  public Color color() {
    if (mColor == null)
      return Color.blue;
    return mColor;
  }

  /**
   * Sets the color that will be used as background color of this tile
   *
   * @param color the new color of this tile
   */
  public void setColor(Color color) {
    mColor = color;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof AbstractTileData)) return false;
    AbstractTileData abstractTileData = (AbstractTileData) obj;

    // True only when both coordinates are null or both are set.
    boolean coordinatesAreEqual = !(mCoordinates == null ^ abstractTileData.mCoordinates == null);
    if (mCoordinates != null && coordinatesAreEqual) {
      coordinatesAreEqual = coordinatesAreEqual && mCoordinates.equals(abstractTileData.mCoordinates);
    }

    boolean colorIsEqual = !(mColor == null ^ abstractTileData.mColor == null);
    if (mColor != null && colorIsEqual) {
      colorIsEqual = colorIsEqual && mColor.equals(abstractTileData.mColor);
    }

    // Throws if this tile's name is null.
    boolean nameIsEqual = mName.equals(abstractTileData.mName);

    nameIsEqual = nameIsEqual && !(mIconName == null ^ abstractTileData.mIconName == null);
    if (mIconName != null) {
      nameIsEqual = nameIsEqual && mIconName.equals(abstractTileData.mIconName);
    }

    // Compares the whole child subtree in order; the parent and the fired flag are not part of
    // equality.
    return colorIsEqual && coordinatesAreEqual && mChildTiles.equals(abstractTileData.mChildTiles) && nameIsEqual;
  }

  /**
   * Stays true for 500 ms after the last registerFire.
   */
  public boolean isShortlyFired() {
    return mShortlyFired;
  }

  /**
   * Marks this tile as fired and resets the mark after 500 ms.
   */
  public void registerFire() {
    mShortlyFired = true;
    if (mTimer == null)
      mTimer = new Timer(true);
    // A new fire cancels the pending reset, so the flag stays set until 500 ms after the last fire.
    if (mResetTask != null)
      mResetTask.cancel();
    mResetTask = new TimerTask() {
      @Override
      public void run() {
        mShortlyFired = false;
      }
    };
    mTimer.schedule(mResetTask, 500);
  }


}
