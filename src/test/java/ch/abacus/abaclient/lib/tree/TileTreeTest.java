/*
 * Checks tile tree rules on small hand-built trees: where getEmptyPlace finds room for a tile
 * given a column count, that only registerFire starts a timer thread, how search matches names,
 * URIs and server versions regardless of case, how specificNodes collects one class in tree order,
 * and which server info a link keeps.
 */
package ch.abacus.abaclient.lib.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.java.Version;

import java.awt.Point;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tile tree rules: free places in a group, search, collecting one class and server info quality.
 */
class TileTreeTest
{
  /**
   * Takes consecutive x, y pairs, so group(0, 0, 2, 0) gives children at (0,0) and (2,0).
   */
  private static GroupTileData group(int... xy)
  {
    GroupTileData group = new GroupTileData("g");
    for (int i = 0; i < xy.length; i += 2)
    {
      GroupTileData child = new GroupTileData("c" + i);
      child.setCoordinates(new Point(xy[i], xy[i + 1]));
      group.addChildren(child, true);
    }
    return group;
  }

  @Test
  void emptyPlaceIsFirstHoleRowByRow()
  {
    // Rows are scanned left to right within the column count: with 3 columns and tiles at (0,0)
    // and (2,0) the first hole is (1,0), and the child at (-1,-1) changes nothing.
    assertEquals(new Point(1, 0), group(0, 0, 2, 0, -1, -1).getEmptyPlace(3));
    // A full first row moves the search to row 1, where (0,1) is taken, giving (1,1).
    assertEquals(new Point(1, 1), group(0, 0, 1, 0, 2, 0, 0, 1).getEmptyPlace(3));
    // a column past the count is never offered
    assertEquals(new Point(0, 1), group(0, 0, 1, 0, 4, 1).getEmptyPlace(2));
    // Two columns with rows 0 and 1 full gives the start of row 2.
    assertEquals(new Point(0, 2), group(0, 0, 1, 0, 0, 1, 1, 1).getEmptyPlace(2));

    GroupTileData occupied = group(0, 0);
    // A wished place that is free is returned as is, even beyond the column count; a taken one
    // falls back to the first hole.
    assertEquals(new Point(5, 5), occupied.getEmptyPlace(new Point(5, 5), 3));
    assertEquals(new Point(1, 0), occupied.getEmptyPlace(new Point(0, 0), 3));
    // a child whose coordinates were never set takes no place
    occupied.addChildren(new GroupTileData("unset"), true);
    assertEquals(new Point(1, 0), occupied.getEmptyPlace(3));
  }

  @Test
  void onlyAFiredTileStartsATimerAndItIsADaemon()
  {
    // New timer threads are found by name and by not being present before; creating a group alone
    // must add none.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    new GroupTileData("idle");
    new GroupTileData("fired").registerFire();
    List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).toList();
    assertEquals(1, timers.size());
    assertTrue(timers.get(0).isDaemon());
  }

  @Test
  void searchAndSpecificNodesWalkTheTree()
  {
    GroupTileData root = new GroupTileData("Root");
    GroupTileData finance = new GroupTileData("Finance");
    LinkTileData payroll = new LinkTileData("Payroll", URI.create("https://erp.example.com/abastart"));
    payroll.setServerInfo(new ServerInfo(ServerInfo.ServerLoginResultType.LoginResultTypeJnlp, new Version(2024, 3), null));
    LinkTileData crm = new LinkTileData("CRM", URI.create("https://crm.example.com"));
    root.addChildren(finance, true);
    finance.addChildren(payroll, true);
    root.addChildren(crm, true);

    // Matching ignores case and covers names, URI text and the server version, so 2024.3 finds the
    // link with Version(2024, 3); results come in tree order.
    assertEquals(List.of(finance), search(root, "FINANCE"));
    assertEquals(List.of(payroll), search(root, "erp.EXAMPLE"));
    assertEquals(List.of(payroll), search(root, "2024.3"));
    assertEquals(List.of(payroll, crm), search(root, "example.com"));
    assertEquals(List.of(), search(root, "nothing"));

    ArrayList<LinkTileData> links = new ArrayList<>();
    // The start node itself is included when it matches, as root heads the group list.
    root.specificNodes(LinkTileData.class, links);
    assertEquals(List.of(payroll, crm), links);
    ArrayList<GroupTileData> groups = new ArrayList<>();
    root.specificNodes(GroupTileData.class, groups);
    assertEquals(List.of(root, finance), groups);
  }

  private static List<AbstractTileData> search(AbstractTileData root, String text)
  {
    List<AbstractTileData> result = new ArrayList<>();
    root.search(text, result);
    return result;
  }

  @Test
  void serverInfoKeepsHigherQualityUntilReset()
  {
    LinkTileData link = new LinkTileData("L", URI.create("https://h"));
    // The asserts imply an order: a link result beats unreachable and unknown, even with a newer
    // version, and a jnlp result beats a link result, so lower ones are ignored.
    ServerInfo old = new ServerInfo(ServerInfo.ServerLoginResultType.LoginResultTypeLink, new Version(2023, 1), null);
    ServerInfo newer = new ServerInfo(ServerInfo.ServerLoginResultType.LoginResultTypeJnlp, new Version(2024, 0), null);
    ServerInfo unreachable = ServerInfo.serverNotReachable();

    link.setServerInfo(old);
    link.setServerInfo(unreachable);
    link.setServerInfo(new ServerInfo(ServerInfo.ServerLoginResultType.LoginResultTypeUnknown, new Version(2030, 0), null));
    assertSame(old, link.serverInfo());
    link.setServerInfo(newer);
    link.setServerInfo(old);
    assertSame(newer, link.serverInfo());

    // After a reset even the unreachable result is accepted.
    link.resetServerInfo();
    link.setServerInfo(unreachable);
    assertSame(unreachable, link.serverInfo());
  }
}
