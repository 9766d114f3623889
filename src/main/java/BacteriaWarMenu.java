/*
 * Paints a menu panel onto a Graphics context once setActive(true) has been called: a background
 * image at (x, y), the title, up to three item rows, and two fixed button labels. Rows are looked
 * up indirectly: itemIndexList maps each position to an entry of items. previous, selected and
 * next are recomputed on every paint. An out-of-range index abandons the rest of that paint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BacteriaWarMenu {

	boolean active = false;

	String[] items;

	String title;
	Image background;
	int x, y;
	int spacing;

	int previous, selected, next;

	public BacteriaWarMenu(String[] items) {
		this.items = items;
		this.title = "Bacteria war";
		this.x = 12;
		this.y = 14;
		this.spacing = 13;
		try {
			// If loading fails, the exception is ignored and background stays null.
			background = Image.createImage("/menuboard.png");
		} catch (IOException e) {
		}
	}

	void setActive(boolean active) {
		this.active = active;
	}

	boolean isActive() {
		return active;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	void paintMenu(Graphics g, byte selectedIndex, byte numItems,
			byte[] itemIndexList) {
		// A count of zero or less draws nothing, not even the background.
		if (numItems <= 0)
			return;

		if (active) {
			try {
				g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
				g.setColor(0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_SMALL));

				g.drawString(title, x + 1 + 15, y + 13 - 2,
						Graphics.TOP | Graphics.LEFT);

				// Three or more items: show the selection between its wrapped neighbours. For
				// example, with numItems 5 and selectedIndex 0, previous becomes 4 and next
				// becomes 1.
				if (numItems >= 3) {
					previous = selectedIndex - 1;
					selected = selectedIndex;
					next = selectedIndex + 1;

					if (previous < 0)
						previous = numItems - 1;
					if (next >= numItems)
						next = 0;

					g
							.drawString(items[itemIndexList[previous]], x + 1
									+ 15, y + 16 + 16, Graphics.TOP
									| Graphics.LEFT);
					// Rows sit at y+32, y+32+spacing and y+32+2*spacing. The selected row goes in
					// the middle slot.
					g.drawString(items[itemIndexList[next]], x + 1 + 15, y + 16
							+ 16 + (spacing * 2), Graphics.TOP | Graphics.LEFT);

					// The selected row is drawn in blue, after the black rows.
					g.setColor(3, 14, 248);
					g.drawString(items[itemIndexList[selected]], x + 1 + 15,
							y + 16 + 16 + spacing, Graphics.TOP
									| Graphics.LEFT);
				} else {
					// With one or two items the rows stay fixed at positions 0 and 1 (row 1 only
					// with two), and only the highlight follows selectedIndex.
					previous = 0;
					selected = 1;

					// selectedIndex 1 highlights the second row. Any other index highlights the
					// first row.
					if (selectedIndex == selected) {
						g
								.drawString(items[itemIndexList[previous]], x
										+ 1 + 15, y + 16 + 16, Graphics.TOP
										| Graphics.LEFT);
						g.setColor(3, 14, 248);
						g.drawString(items[itemIndexList[selected]], x + 1 + 15,
								y + 16 + 16 + spacing, Graphics.TOP
										| Graphics.LEFT);
					} else {
						g.setColor(3, 14, 248);
						g
								.drawString(items[itemIndexList[previous]], x
										+ 1 + 15, y + 16 + 16, Graphics.TOP
										| Graphics.LEFT);
						g.setColor(0);
						// With a single item, the second row is skipped.
						if (numItems > 1)
							g.drawString(items[itemIndexList[selected]], x + 1 + 15,
									y + 16 + 16 + spacing, Graphics.TOP
											| Graphics.LEFT);

					}
				}

				// Resets the colour to black, since a highlight may have left it blue.
				g.setColor(0);
				// 菜单按钮
				g.drawString("选择", x + 1 + 11, y + 17 + 65, Graphics.TOP
						| Graphics.LEFT);
				g.drawString("后退", x + 1 + 68, y + 17 + 65, Graphics.TOP
						| Graphics.LEFT);

			} catch (ArrayIndexOutOfBoundsException e) {

			}
		}
	}
}
