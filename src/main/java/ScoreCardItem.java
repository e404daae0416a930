/*
 * Draws one element of a scorecard-style screen and reports its size, choosing what to draw from
 * the item type held in the low four bits of flags. Text types draw pre-split lines from chars,
 * offsets and lineWidths, each centered in the box. Type 5 draws an image and type 6 draws a
 * scrollable score table from the midlet's hole, par and stroke arrays. Types 8, 10 and 11 draw a
 * stance picker, a 15-cell bonus grid and an 18-hole selector. paint sizes the highlight from
 * getContentWidth and getContentHeight, and setupScoreTable must run before a score table is
 * painted. wrapText is a static helper that splits a string into lines that fit a pixel width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------------------------------------------------------------------------
// ScoreCardItem -- an item drawn on a scorecard screen: text, an image or one
// of several tables.
//-----------------------------------------------------------------------------

class ScoreCardItem {
	// Miscellaneous.
	JavaGolfMIDlet midlet;
	private static boolean ready = true;
	/**
	 * Low four bits select the item type used by paint and both size methods; bit 0x10 marks the
	 * item highlighted and bit 0x20 grows the highlight two pixels upward.
	 */
	int flags;
	/**
	 * Picture for type 5; type 10 also draws it as a header above its grid and includes it in its
	 * height.
	 */
	Image image;
	/**
	 * Box width each text line is centered in, also reported as the item width for text types.
	 */
	int width; // Used for text.
	char[] chars; // Used for text.
	/**
	 * Holds one more entry than lineWidths: line q is the characters after offsets[q] up to but
	 * not including offsets[q + 1], so chars "ab cd" with offsets {-1, 2, 5} gives lines "ab" and
	 * "cd".
	 */
	int[] offsets; // Used for text.
	/**
	 * Pixel width of each text line; its length is the line count used by paint and
	 * getContentHeight.
	 */
	int[] lineWidths; // Used for text.
	int fontIndex; // Used for text.
	/**
	 * When set, paint shifts the whole item five pixels right; getContentWidth does not include
	 * the shift.
	 */
	boolean indented = false;
	/**
	 * Marks the loading screen's text item; set by screen 0 and cleared by screen 1.
	 */
	boolean loading;
	/**
	 * Score table scroll offset in columns, zero or negative; paint clamps it to between
	 * -maxScroll and 0 on each paint.
	 */
	int scrollColumn;
	/**
	 * Number of hole and subtotal columns that fit side by side in the score table.
	 */
	int visibleCount;
	
	public ScoreCardItem(JavaGolfMIDlet midlet) {
		this.midlet = midlet;
	}
	
	// Make this an image item.
	public void setImage(Image image) {
		// Type 5 with every highlight bit cleared.
		this.flags = 0x5;
		this.image = image;
	}
	
	public void setupScoreTable() {
		// Type 6 with highlight bits cleared. For example, with text 52 20 pixels wide, "888" 15
		// and "88" 10, (117 - 20 - 15) / 13 gives 6 visible columns.
		this.flags = 0x6;
		// Number of hole columns that fit beside the label and the total column.
		visibleCount = (117 - midlet.fonts[2].stringWidth(midlet.getText(52)) - midlet.fonts[2].stringWidth("888")) / (midlet.fonts[2].stringWidth("88") + 3);
		// -100 marks the scroll position as not yet set.
		this.scrollColumn = -100;
	}
	
	// Do the actual painting.
	public void paint(Graphics g, int x, int y) {
		if(indented) x += 5;
		
		int type = flags & 0xF;
		boolean highlighted = (flags & 0x10) != 0;
		
		// Draw the background first.
		int backgroundX = x - 1;
		int backgroundY = y;
		// The highlight is one pixel wider than the content on each side.
		int backgroundWidth = getContentWidth() + 2;
		int backgroundHeight = getContentHeight();
		
		// Type 2 never gets a background, and a type 5 highlight spans a fixed strip from x 3 to
		// 125 whatever the image width.
		if(highlighted && type != 2) {
			if(type == 5) {
				backgroundX = 3;
				backgroundWidth = 122;
			}
			if((flags & 0x20) != 0) {
				backgroundY -= 2;
				backgroundHeight += 2;
			}
			g.setColor(0x440000);
			g.fillRect(backgroundX, backgroundY, backgroundWidth, backgroundHeight);
		}
		
		switch(type) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
		case 13:
			// Centered lines of text, in highlighted colors where needed.
			if(type == 3) y++;
			// Type 1 and highlighted type 2 use orange, type 7 dark blue, plain 2 and 3 blue-grey,
			// and 4 and 13 grey; the last two groups turn white when highlighted.
			if(type == 1 || (type == 2 && highlighted)) {
				g.setColor(0xFFBB00);
			} else if(type == 7)
				g.setColor(0x223355);
			else if(type != 4 && type != 13)
				g.setColor(highlighted ? 0xFFFFFF : 0x88AACC);
			else
				g.setColor(highlighted ? 0xFFFFFF : 0xCCCCDD);
			for(int q = 0; q < lineWidths.length; q++) {
				g.setFont(midlet.fonts[fontIndex]);
				// Skips the separator character at offsets[q] and centers the line, so a 40-pixel
				// line in a 60-pixel box starts 10 pixels in.
				g.drawChars(chars, offsets[q] + 1, offsets[q + 1] - offsets[q] - 1, x + ((width - lineWidths[q]) >> 1), y + 1, Graphics.LEFT | Graphics.TOP);
				// Advances by font height plus one, the same step getContentHeight counts.
				y += midlet.fonts[fontIndex].getHeight() + 1;
			}
			
			break;
		
		case 5:
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
			
			break;
		
		case 6:
			// Score table: hole numbers, pars, strokes, opponent strokes and best strokes.
			byte holesReached = midlet.currentHole[midlet.board.currentPlayer];
			int totalVisibleHoles = 0, reachedColumns = 0, count = 0, showLeft = 0, showRight = 0;
			if(holesReached == -1) holesReached = 18;
			
			// Counts table columns: one per enabled hole, plus one subtotal column for each
			// nine-hole half (0-8, 9-17) that has any enabled hole. reachedColumns counts only the
			// columns up to the current progress.
			for(int q = 0; q < 18; q++) {
				// For example, with holes 1 to 9 enabled and 10 to 18 not, there are 9 hole
				// columns and one subtotal, so totalVisibleHoles is 10.
				if(midlet.holeEnabled[midlet.board.currentPlayer * 18 + q] == 1) {
					count++;
					totalVisibleHoles++;
					// The current hole's column counts as reached although its strokes are not yet
					// shown; a subtotal counts only once play is past it.
					if(holesReached >= q) reachedColumns++;
				}
				if(q == 8 || q == 17) {
					if(count != 0) {
						if(holesReached > q) reachedColumns++;
						totalVisibleHoles++;
						count = 0;
					}
				}
			}
			
			// Centers a narrow table: with room for 6 columns of 13 pixels and only 4 columns, (2
			// * 13) >> 1 moves x right by 13.
			if(visibleCount > totalVisibleHoles) x += (visibleCount - totalVisibleHoles) * (midlet.fonts[2].stringWidth("88") + 3) >> 1;
			
			// Everything below draws relative to the table's corner; the matching translate at the
			// end uses the same x and y, or later items would be drawn offset.
			g.translate(x, y);
			
			Font font = midlet.fonts[2];
			int labelWidth = font.stringWidth(midlet.getText(52));
			int fontHeight = font.getHeight();
			int rowHeight = fontHeight + 3;
			int twoDigitWidth = font.stringWidth("88");
			int threeDigitWidth = font.stringWidth("888");
			
			g.setFont(font);
			g.setColor(0xFFFFFF);
			// Row labels share a left column labelWidth wide; row 0 holds hole numbers and has no
			// label.
			g.drawString(midlet.getText(52), 0, rowHeight + 2, Graphics.LEFT | Graphics.TOP);
			g.drawString("P1", 0, rowHeight * 2 + 2, Graphics.LEFT | Graphics.TOP);
			
			// Label of the second player's row: "P2" or the opponent's initials.
			if(midlet.board.currentPlayer == 2) {
				g.drawString("P2", 0, rowHeight * 3 + 2, Graphics.LEFT | Graphics.TOP);
			} else if(midlet.board.currentPlayer == 1) {
				// Picks the opponent name text from roundSlot, one entry per four slots.
				String s = midlet.getText(217 + midlet.roundSlot / 4);
				
				char[] initials = new char[2];
				initials[0] = s.charAt(0);
				// Takes the first letter and the letter after the first space, so "Red Fox" gives
				// "RF"; with no space indexOf returns -1 and the first letter is used twice.
				initials[1] = s.charAt(s.indexOf(' ') + 1);
				g.drawString(new String(initials), 0, rowHeight * 3 + 2, Graphics.LEFT | Graphics.TOP);
			}
			
			if(midlet.currentScreen == 14) {
				// On screen 14 a fifth row holds best strokes, and titleImage sits in the label
				// column with its bottom at rowHeight * 5 - 1.
				g.drawImage(midlet.titleImage, 0, rowHeight * 5 - 1 - midlet.titleImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			
			// The first paint after setup scrolls so the last reached column is rightmost: with 6
			// visible and 8 reached, scrollColumn becomes -2 and two columns start off the left.
			if(scrollColumn == -100) scrollColumn = (reachedColumns > visibleCount) ? visibleCount - reachedColumns : 0;
			// maxScroll is how many columns can sit off the left edge.
			int maxScroll = totalVisibleHoles > visibleCount ? totalVisibleHoles - visibleCount : 0;
			
			if(scrollColumn > 0) scrollColumn = 0;
			else if(scrollColumn < -maxScroll) scrollColumn = -maxScroll;
			// Slot index of the next column, negative while left of the visible window.
			int displayX = scrollColumn;
			count = 0;
			
			// Loop through the table.
			for(int q = 0; q < 19; q++) for(int q2 = 0; q2 < 2; q2++) {
				// Each q takes two passes: q2 0 handles hole q, or the total when q is 18, and q2
				// 1 the subtotal after holes 9 and 18, so each subtotal follows its half.
				boolean draw = false;
				// Rows by index: 0 hole number, 1 par, 2 strokes, 3 second player's strokes, 4
				// best strokes; a 0 entry draws no cell at all.
				int[] tableElements = new int[5];
				
				// Determine whether this element is appropriate. If so, fill in tableElements.
				if(q2 == 0) {
					// The total is always drawn and sums every enabled hole, not just the visible
					// ones. Strokes count only for holes already reached.
					if(q == 18) {
						for(int w = 0; w < 18; w++) {
							if(midlet.holeEnabled[midlet.board.currentPlayer * 18 + w] == 1) {
								tableElements[1] += midlet.holePars[w];
								if(holesReached > w) {
									tableElements[2] += midlet.strokes[midlet.board.currentPlayer * 18 + w];
								}
								// The second player's strokes come from strokes[54..71] when
								// currentPlayer is 2 and from strokes[72..89] when it is 1.
								if(midlet.board.currentPlayer == 2) {
									tableElements[3] += midlet.strokes[54 + w];
								} else if(midlet.board.currentPlayer == 1) {
									tableElements[3] += midlet.strokes[72 + w];
								}
							}
						}
						
						draw = true;
					} else if(midlet.holeEnabled[midlet.board.currentPlayer * 18 + q] == 1) {
						// Columns past the right edge are not drawn but turn on the right arrow.
						if(displayX < visibleCount) {
							tableElements[0] = (q + 1);
							tableElements[1] = midlet.holePars[q];
							// Best strokes fill row 4 only on screen 14, so elsewhere that row
							// stays 0 and draws nothing.
							if(midlet.currentScreen == 14) tableElements[4] = midlet.bestStrokes[q];
							if(holesReached > q) {
								tableElements[2] = midlet.strokes[midlet.board.currentPlayer * 18 + q];
								if(midlet.board.currentPlayer == 2) tableElements[3] = midlet.strokes[54 + q];
								else if(midlet.board.currentPlayer == 1) tableElements[3] = midlet.strokes[72 + q];
							}
							draw = true;
						} else {
							showRight = 1;
						}
						// Counts enabled holes since the last subtotal, so a half with no enabled
						// hole gets no subtotal column.
						count++;
					}
				} else if((q == 8 || q == 17) && count != 0) {
					// Subtotal of holes q - 8 through q.
					if(displayX < visibleCount) {
						// A value below -100 marks a subtotal header, -109 after hole 9 and -118
						// after hole 18, drawn as text 187 or 188.
						tableElements[0] = -(q + 101);
						for(int w = 0; w < 18; w++) {
							if(midlet.holeEnabled[midlet.board.currentPlayer * 18 + w] == 1) {
								// Keeps holes q - 8 through q: 0 to 8 when q is 8, 9 to 17 when q
								// is 17.
								if(w <= q && w > q - 9) {
									tableElements[1] += midlet.holePars[w];
									if(holesReached > w) {
										tableElements[2] += midlet.strokes[midlet.board.currentPlayer * 18 + w];
									}
									if(midlet.board.currentPlayer == 2) {
										tableElements[3] += midlet.strokes[54 + w];
									}
									if(midlet.board.currentPlayer == 1) {
										tableElements[3] += midlet.strokes[72 + w];
									}
								}
							}
						}
						draw = true;
						// Resets so the next half counts its own enabled holes.
						count = 0;
					} else {
						showRight = 1;
					}
				}
				// A -1 cell still gets a background and frame but no number, unlike a 0 cell,
				// which is skipped entirely.
				if(tableElements[2] == 0) {
					tableElements[2] = -1; // No strokes yet: the cell stays empty.
					if(midlet.board.currentPlayer == 2 || midlet.board.currentPlayer == 1) tableElements[3] = -1; // The same for the second player's cell.
				}
				
				// Now draw what we found (maybe).
				if(draw) {
					// Columns scrolled off the left still advance displayX but only turn on the
					// left arrow.
					if(displayX >= 0) {
						int xPosition, columnWidth, maxValue;
						if(q == 18) {
							// The total sits just after the last visible column slot and is wide
							// enough for three digits.
							xPosition = labelWidth + 1 + (totalVisibleHoles < visibleCount ? totalVisibleHoles : visibleCount) * (twoDigitWidth + 3);
							columnWidth = threeDigitWidth;
							maxValue = 999;
						} else {
							xPosition = labelWidth + 1 + (displayX) * (twoDigitWidth + 3);
							columnWidth = twoDigitWidth;
							maxValue = 99;
						}
						
						for(int w = 0; w < 5; w++) {
							if(displayX >= 0 && w != 0 && tableElements[w] != 0) {
								// Draw in background color of cell.
								if(w == 1 || tableElements[w] < 0 || q2 == 1 || q == 18) {
									g.setColor(0x225577);
								} else if(tableElements[w] > tableElements[1]) {
									g.setColor(0xBB6677);
								} else if(tableElements[w] < tableElements[1]) {
									g.setColor(0x88CCFF);
								} else {
									g.setColor(0xDDDDEE);
								}
								g.fillRect(xPosition + 1, w * rowHeight + 1, columnWidth, rowHeight - 3);
							}
							// Values that do not fit, over 99 in a hole or subtotal column or over
							// 999 in the total, show as "!!".
							if(tableElements[w] > maxValue) {
								g.setColor(0xCCCCDD);
								g.drawString("!!", xPosition + (columnWidth >> 1) + 1, w * rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
							} else if(w == 0 && tableElements[w] < -100) {
								g.setColor(0xFFFFFF);
								g.drawString(midlet.getText(q == 8 ? 187 : 188), xPosition + (columnWidth >> 1) + 1, w * rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
							} else if(tableElements[w] > 0) {
								if(w == 0) g.setColor(0xFFFFFF); // Straight-up white for hole numbers.
								else if(w == 1 || tableElements[w] < 0 || q2 == 1 || q == 18) g.setColor(0xCCCCDD);
								else g.setColor(0x000000);
								// Only positive values print, so -1 cells stay blank.
								g.drawString(String.valueOf(tableElements[w]), xPosition + (columnWidth >> 1) + 1, w * rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
							}
							if(displayX >= 0 && w != 0 && tableElements[w] != 0) {
								// Draw border around cell.
								g.setColor(0xAABBBB);
								g.drawRect(xPosition, w * rowHeight, columnWidth + 1, rowHeight - 2);
							}
						}
					} else {
						showLeft = 1;
					}
					// Only drawn columns advance the slot, so holes that are not enabled leave no
					// gap.
					displayX++;
				}
			}
			
			// Draw arrows to show that the table can be scrolled.
			if(midlet.currentScreen == 14 || midlet.currentScreen == 26) {
				g.setColor(0xFFFFFF);
				for(int q = 0; q < 3; q++) {
					// Arrows are three-line triangles half a row down; (stateTicks >> 1) & 1
					// shifts them one pixel every two ticks, giving 0 for ticks 0 and 1 and 1 for
					// ticks 2 and 3.
					if(showLeft != 0) g.drawLine(q + (midlet.stateTicks >> 1 & 1), (rowHeight >> 1) - q, q + (midlet.stateTicks >> 1 & 1), (rowHeight >> 1) + q);
					// Measured from the table's reported width inside the translated origin.
					if(showRight != 0) g.drawLine(getContentWidth() - 1 - q - (midlet.stateTicks >> 1 & 1), (rowHeight >> 1) - q, getContentWidth() - 1 - q - (midlet.stateTicks >> 1 & 1), (rowHeight >> 1) + q);
				}
			}
			
			g.translate(-x, -y);
			
			break;
			
		case 8:
			// Three 32-pixel boxes 36 apart, filling the 104 pixels from getContentWidth; the
			// middle box gets the highlight fill.
			for(int q = 0; q < 3; q++) {
				// Rotates the three stance images so the current lie lands in the highlighted
				// middle box. For example, lieType 0 gives slots 2, 0, 1.
				int slot = (midlet.board.lieType[midlet.board.currentPlayer] + 2 + q) % 3;
				// With lieType 1 the boxes show images 0, 1 and 2 from left to right.
				g.setColor(0xAABBBB);
				g.drawRect(x, y, 31, 31);
				g.setColor(q == 1 ? 0x440000 : 0x225577);
				g.fillRect(x + 1, y + 1, 30, 30);
				g.setColor(0xFFFFFF);
				g.drawLine(x + 1, y + 22, x + 30, y + 22);
				g.drawImage(midlet.stanceImages[slot], x + 2, y + 22 - midlet.stanceImages[slot].getHeight(), Graphics.LEFT | Graphics.TOP);
				x += 36;
			}
			
			break;
		
		case 10:
			// Five columns each 7 pixels wider than bonusImage plus 6 pixels of border, the same
			// sum getContentWidth returns.
			int totalWidth = 6;
			totalWidth += 5 * (7 + midlet.bonusImage.getWidth());
			
			int cellInnerWidth = midlet.bonusImage.getWidth() - 1, cellInnerHeight = midlet.bonusImage.getHeight();
			// Column pitch 2 + cellWidth comes to bonusImage width + 7.
			int cellWidth = cellInnerWidth + 6, cellHeight = cellInnerHeight + 3;
			
			int totalHeight = 3;
			for(int q = 0; q < 3; q++) totalHeight += 3 + cellHeight;
			
			// The grid starts one pixel above the header image's bottom; the clip keeps its fill
			// inside the item until it is reset below.
			g.setClip(x, (y + this.image.getHeight() - 1), getContentWidth(), totalHeight);
			
			g.setColor(0x005522);
			g.fillRect(x, y + this.image.getHeight() - 1, totalWidth, totalHeight);
			
			g.setColor(0x003311);
			
			for(int q = 0; q < 15; q++) {
				int xPosition = x + 4 + (q % 5) * (2 + cellWidth);
				int yPosition = y + 3 + this.image.getHeight() - 1 + (q / 5) * (3 + cellHeight);
				g.fillRect(xPosition, yPosition, cellWidth >> 2, cellHeight);
				g.fillRect(xPosition, yPosition + 1, cellWidth, 4);
				
				// Bit q of purchasedMask marks cell q, counted left to right then top to bottom; a
				// marked cell gets a dark ellipse here and bonusImage in the second pass.
				if((midlet.purchasedMask & (1 << q)) != 0) g.fillArc(xPosition + 3 + (cellWidth >> 2), yPosition + 8, cellInnerWidth, cellInnerHeight, 0, 360);
			}
			
			// Sets a fixed 128 by 127 clip, not the clip the caller had.
			g.setClip(0, 0, 128, 127);
			
			g.setColor(0x552222);
			g.fillRect(x, (y + this.image.getHeight() - 1), 4, totalHeight);
			g.fillRect(x + getContentWidth() - 4, (y + this.image.getHeight() - 1), 4, totalHeight);
			
			// Four horizontal bars and four vertical bars frame the three rows and five columns.
			for(int q = 0; q < 4; q++) g.fillRect(x, (y + this.image.getHeight() - 1) + q * (3 + cellHeight), getContentWidth(), 3);
			for(int q = 0; q < 4; q++) g.fillRect(x + 3 + (q + 1) * (2 + cellWidth), (y + this.image.getHeight() - 1), 2, totalHeight);
			
			g.setColor(0x332222);
			g.drawLine(x + getContentWidth() - 1, (y + this.image.getHeight() - 1) + 1, x + getContentWidth() - 1, (y + this.image.getHeight() - 1) + totalHeight - 1);
			g.drawLine(x + 1, (y + this.image.getHeight() - 1) + totalHeight - 1, x + getContentWidth() - 1, (y + this.image.getHeight() - 1) + totalHeight - 1);
			g.setColor(0x554433);
			g.drawLine(x, (y + this.image.getHeight() - 1), x + getContentWidth() - 2, (y + this.image.getHeight() - 1));
			g.drawLine(x, (y + this.image.getHeight() - 1), x, (y + this.image.getHeight() - 1) + totalHeight - 2);
			
			for(int q = 0; q < 15; q++) {
				int topXPosition = x + 4 + (q % 5) * (2 + cellWidth);
				int topYPosition = y + 3 + this.image.getHeight() - 1 + (q / 5) * (3 + cellHeight);
				g.setColor(0x332222);
				g.drawLine(topXPosition - 1, topYPosition - 1, topXPosition + cellWidth - 1, topYPosition - 1);
				g.drawLine(topXPosition - 1, topYPosition - 1, topXPosition - 1, topYPosition + cellHeight - 1);
				g.setColor(0x554433);
				g.drawLine(topXPosition + cellWidth, topYPosition, topXPosition + cellWidth, topYPosition + cellHeight);
				g.drawLine(topXPosition, topYPosition + cellHeight, topXPosition + cellWidth, topYPosition + cellHeight);
				
				if((midlet.purchasedMask & (1 << q)) != 0) g.drawImage(midlet.bonusImage, topXPosition + 3, topYPosition + 3, Graphics.LEFT | Graphics.TOP);
			}
			
			// selectedIndex picks the outlined cell, so index 7 is row 1, column 2.
			int topXPosition = x + 4 + (midlet.selectedIndex % 5) * (2 + cellWidth);
			int topYPosition = y + 3 + this.image.getHeight() - 1 + (midlet.selectedIndex / 5) * (3 + cellHeight);
			
			g.setColor(0xBBAA22);
			g.drawLine(topXPosition, topYPosition - 1, topXPosition + cellWidth - 1, topYPosition - 1);
			g.drawLine(topXPosition - 1, topYPosition, topXPosition - 1, topYPosition + cellHeight - 1);
			g.drawLine(topXPosition + cellWidth, topYPosition, topXPosition + cellWidth, topYPosition + cellHeight - 1);
			g.drawLine(topXPosition, topYPosition + cellHeight, topXPosition + cellWidth - 1, topYPosition + cellHeight);
			
			g.drawLine(topXPosition, topYPosition, topXPosition, topYPosition);
			g.drawLine(topXPosition + cellWidth - 1, topYPosition, topXPosition + cellWidth - 1, topYPosition);
			g.drawLine(topXPosition, topYPosition + cellHeight - 1, topXPosition, topYPosition + cellHeight - 1);
			g.drawLine(topXPosition + cellWidth - 1, topYPosition + cellHeight - 1, topXPosition + cellWidth - 1, topYPosition + cellHeight - 1);
			
			// Centers the header over the grid, so a 60-pixel image over 100 pixels starts 20 in;
			// its top works out to y because the grid begins at y + height - 1.
			g.drawImage(this.image, x + (getContentWidth() - this.image.getWidth() + 1 >> 1), (y + this.image.getHeight() - 1) - this.image.getHeight() + 1, Graphics.LEFT | Graphics.TOP);
			
			break;
		
		case 11:
			// Boxes are sized from "18", the widest hole label, in font 0.
			int boxWidth = midlet.fonts[0].stringWidth("18"), boxHeight = midlet.fonts[0].getHeight();
			for(int q = 0; q < 18; q++) {
				// Hole 8 (q 7) lands in row 1, column 1.
				int xPosition = x + (q % 6) * (1 + 4 + boxWidth), yPosition = y + (q / 6) * (7 + boxHeight);
				// Six boxes per row for holes 1 to 18. Enabled holes get a light box and a red
				// number.
				g.setColor(midlet.holeEnabled[midlet.board.currentPlayer * 18 + q] == 1 ? 0xDDDDEE : 0x226688);
				g.fillRect(xPosition + 1, yPosition + 1, 2 + boxWidth, 4 + boxHeight);
				
				g.setColor(midlet.holeEnabled[midlet.board.currentPlayer * 18 + q] == 1 ? 0xFF0000 : 0x4488AA);
				g.drawString(String.valueOf(q + 1), xPosition + 2 + (boxWidth >> 1), yPosition + 4, Graphics.HCENTER | Graphics.TOP);
				
				// The selected hole gets a two-pixel orange frame in place of the one-pixel
				// border.
				if(q == midlet.selectedIndex) {
					g.setColor(0xFFBB00);
					for(int w = 0; w < 2; w++) {
						g.drawLine(xPosition, yPosition - w, xPosition + 3 + boxWidth, yPosition - w);
						g.drawLine(xPosition - w, yPosition, xPosition - w, yPosition + 5 + boxHeight);
						g.drawLine(xPosition, yPosition + 5 + boxHeight + w, xPosition + 3 + boxWidth, yPosition + 5 + boxHeight + w);
						g.drawLine(xPosition + 3 + boxWidth + w, yPosition, xPosition + 3 + boxWidth + w, yPosition + 5 + boxHeight);
					}
				} else {
					g.setColor(midlet.holeEnabled[midlet.board.currentPlayer * 18 + q] == 1 ? 0x223355 : 0x4488AA);
					g.drawLine(xPosition + 1, yPosition, xPosition + 2 + boxWidth, yPosition);
					g.drawLine(xPosition, yPosition + 1, xPosition, yPosition + 4 + boxHeight);
					g.drawLine(xPosition + 1, yPosition + 5 + boxHeight, xPosition + 2 + boxWidth, yPosition + 5 + boxHeight);
					g.drawLine(xPosition + 3 + boxWidth, yPosition + 1, xPosition + 3 + boxWidth, yPosition + 4 + boxHeight);
				}
			}
			
			break;
		}
	}
	
	// Get the content height as requested by this component.
	public int getContentHeight() {
		int contentHeight = 0;
		
		switch(flags & 0xF) {
		case 3:
			// paint also moves type 3 text down one pixel.
			contentHeight += 2;
			// Falls through.
		case 1:
		case 2:
		case 4:
		case 7:
		case 13:
			for(int q = 0; q < lineWidths.length; q++) contentHeight += midlet.fonts[fontIndex].getHeight() + 1;
			
			break;
			
		case 5:
			contentHeight = image.getHeight();
			
			break;
		
		case 6:
			int rows = 5;
			// Only screen 14 adds the best-strokes row: with a 10-pixel font, 5 rows give 62
			// pixels and 4 give 49.
			if(midlet.currentScreen != 14) rows = 4;
			
			contentHeight = midlet.fonts[2].getHeight() * rows + 3 * (rows - 1);
			
			break;
		
		case 8:
			contentHeight = 32;
			
			break;
			
		case 11:
			contentHeight = (7 + midlet.fonts[0].getHeight()) * 3 - 1;
			
			break;
			
		case 9:
			// Type 9 takes up space, but paint draws nothing for it.
			contentHeight = midlet.fonts[0].getHeight() >> 1;
			
			break;
		
		case 10:
			// Equals the header height less one plus paint's grid height of 3 + 3 * (bonusImage
			// height + 6).
			contentHeight = 20 + image.getHeight() + 3 * midlet.bonusImage.getHeight();
			
			break;
		}
		
		return contentHeight;
	}
	
	// Get the content width as requested by this component.
	public int getContentWidth() {
		int contentWidth = 0;
		
		switch(flags & 0xF) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
		case 13:
			contentWidth = width;
		
			break;
		
		case 5:
			contentWidth = image.getWidth();
			
			break;
		
		case 6:
			// Two-digit columns plus 3 pixels each, then label, total column and 3 pixels; with 6
			// columns, a 20-pixel label and 10- and 15-pixel digits, 116 pixels, within
			// setupScoreTable's 117 budget.
			contentWidth += visibleCount * (midlet.fonts[2].stringWidth("88") + 3);
			contentWidth += midlet.fonts[2].stringWidth(midlet.getText(52)) + midlet.fonts[2].stringWidth("888") + 3;
			
			break;
		
		case 8:
			contentWidth = 32 * 3 + 8;
			
			break;
			
		case 10:
			contentWidth = 6;
			contentWidth += 5 * (7 + midlet.bonusImage.getWidth());
			
			break;
			
		case 11:
			// Six boxes at a pitch of 5 + boxWidth, less the trailing pixel.
			contentWidth = (5 + midlet.fonts[0].stringWidth("18")) * 6 - 1;
			
			break;
		}
		
		return contentWidth;
	}
	
	public Graphics getImageGraphics() {
		// Image.getGraphics works only on mutable images and throws for immutable ones.
		return image.getGraphics();
	}
	
	// Split a string into lines no wider than width, breaking after spaces where possible.
	public static String[] wrapText(int width, String string, Font font) {
		String[] table;
		
		try {
			Vector stringVector = new Vector();
			
			char[] chars = string.toCharArray();
			int charsLength = chars.length;
			// Cached widths of the printable ASCII characters.
			int[] widthTable = new int[95];
			int x;
			
			// Each pass scans one line from lineStart and leaves x at the start of the next.
			for(int lineStart = 0; lineStart < charsLength; lineStart = x) {
				x = lineStart;
				int workingWidth = 0;
				int nextSpace = 0;
				boolean lineBreak = false;
				int charWidth;
				// The loop adds the width of the character just read before testing, so it exits
				// with x one past the character that pushed past width.
				for(; workingWidth <= width && x < charsLength && !lineBreak; workingWidth += charWidth, x++) {
					char c = chars[x];
					// Check for spaces (for word wrapping).
					if(c == ' ') nextSpace = x;
					if(c >= ' ' && c <= '~') {
						charWidth = widthTable[c - ' '];
						// Zero means not yet measured, so zero-width characters are measured again
						// each time.
						if(charWidth == 0) {
							charWidth = widthTable[c - ' '] = font.charWidth(c);
						}
					} else {
						charWidth = font.charWidth(c);
					}
				}
				
				// Too wide: break after the last space, or leave out the last character.
				if(workingWidth > width || lineBreak) {
					// A space at string index 0 counts as no space. At width 20 with 5-pixel
					// characters, "ab cd ef" gives "ab ", "cd " and "ef", each break keeping its
					// space at the line's end.
					if(nextSpace != 0) x = nextSpace + 1;
					else x--;
				}
				
				stringVector.addElement(new String(chars, lineStart, x - lineStart));
			}
			
			// An empty string gives an empty array.
			table = new String[stringVector.size()];
			stringVector.copyInto(table);
		} catch(Throwable t) {
			// Any failure, such as a null string, returns null in place of an exception.
			table = null;
		}
		
		return table;
	}
}
