package ch.abacus.abaclient.lib.tree;

/**
 * Maintenance information of a server, stored with its {@link LinkTileData}.
 */
public class MaintenanceInfo {
}
