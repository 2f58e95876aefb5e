/*
 * Holds the application's shared colours, fonts, cursor and border width as static constants. Most
 * colours are taken once, at class load, from a default cloud palette in the static initializer;
 * the rest are fixed values. createGraphics returns an anti-aliased copy of a Graphics for custom
 * painting.
 */
package ch.abacus.abaclient.lib.view;

import ch.abacus.cloud.CloudColorsDefault;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class ThemeManager {

	/**
	 * Blank finals, assigned exactly once in the static initializer below.
	 */
	public static final Color BACKGROUND_COLOR_WHITE, BACKGROUND_COLOR_GRAY;
	public static final Color SELECTED_COLOR, HOVER_COLOR;
	public static final Color BORDER_COLOR;
	public static final Color TEXT_COLOR;

	public static final Color PATH_COLOR_LAST, PATH_COLOR;

	/**
	 * Color.blue and Color.BLUE are the same colour.
	 */
	public static final Color DEFAULT_LINK_COLOR = Color.blue;

	public static final Color DEFAULT_GROUP_COLOR = Color.BLUE;

	public static final Color NAVIGATION_COLOR;

	public static final Color DIALOG_TITLE_COLOR;
	public static final Color DIALOG_PART_COLOR;

	public static final Font DIALOG_TITLE_FONT = new Font("Arial", Font.BOLD, 24);
	public static final Font DIALOG_PART_FONT = new Font("Arial", Font.BOLD, 16);

	public static final Color COLOR_SUCCESS;
	public static final Color COLOR_FAILURE;

	// Tile colours, fonts
	public static final Font TILE_TITLE_FONT = new Font("Arial", Font.BOLD, 16);
	public static final Font TILE_FOOTER_FONT = new Font("Arial", Font.PLAIN, 11);
	/**
	 * Reuses the same Font instance as TILE_TITLE_FONT, so the two always match.
	 */
	public static final Font PATH_FONT = ThemeManager.TILE_TITLE_FONT;
	public static final Font PANEL_TITLE_FONT = ThemeManager.TILE_TITLE_FONT;
	public static final Font PANEL_TEXT_FONT = new Font("Arial", Font.PLAIN, 12);

	//Cloud Colors
	public static final Color TILE_TITLE_COLOR;
	public static final Color TILE_DESCRIPTION_COLOR;
	public static final Color TILE_FOOTER_COLOR;
	public static final Color TILE_BORDER_COLOR;

	public static final Cursor HOVER_CURSOR = new Cursor(Cursor.HAND_CURSOR);

	public static final int BORDER_WIDTH = 10;
	
	static {
		BACKGROUND_COLOR_WHITE = java.awt.Color.white;
		// One palette instance supplies every cloud colour; each getter is read once here.
		CloudColorsDefault defaultColors = new CloudColorsDefault();
		BACKGROUND_COLOR_GRAY = defaultColors.getAppBackground();
		SELECTED_COLOR = defaultColors.getAction();
		HOVER_COLOR = defaultColors.getSelectionBackground();
		BORDER_COLOR = defaultColors.getBorder();
		TEXT_COLOR = defaultColors.getLabelDark();
		NAVIGATION_COLOR = defaultColors.getInformation();
		// Must follow the TEXT_COLOR assignment, since it copies that value.
		PATH_COLOR_LAST = TEXT_COLOR;
		// Same grey as TILE_FOOTER_COLOR.
		PATH_COLOR = new Color(0x989898);
		TILE_TITLE_COLOR = defaultColors.getPanelExtenderText();
		TILE_DESCRIPTION_COLOR = new Color(0x69696D);
		TILE_FOOTER_COLOR = new Color(0x989898);
		TILE_BORDER_COLOR = defaultColors.getBorder();
		DIALOG_TITLE_COLOR = defaultColors.getPanelExtenderText();
		DIALOG_PART_COLOR = defaultColors.getLabel();
		COLOR_SUCCESS = defaultColors.getSuccess();
		COLOR_FAILURE = defaultColors.getBad();
	}

	public static Graphics2D createGraphics(final Graphics orgGraphics) {
		// Works on a copy made by create(), so the hint does not leak into the caller's Graphics;
		// callers should dispose the copy when done.
		final Graphics2D g2 = (Graphics2D) orgGraphics.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g2;
	}
}
