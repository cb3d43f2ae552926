/*
 * Runs the game's screen state machine: loadGame reads images and data tables from the "/r"
 * archive, then handleKey, update and paint each switch on mode to drive the splash, title, menu,
 * help, about, story and end screens, and pass input and drawing to MapScreen in mode 16 and
 * MenuPanel in mode 6. setState is the single place where mode changes; it zeroes frame and phase
 * and runs each state's entry work, such as loading scroll text or decoding the title image.
 * showMessage opens a modal box that takes over input and drawing until applyAction or
 * cancelAction clears inSubScreen. The static archive stream and index are shared with Hero's
 * readers during loading. saveState and loadState move progress to and from the canvas save store
 * using the same keys in the same order.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

	/**
	 * Set on the Graphics at the start of every paint and used by drawStatus to measure row
	 * widths, so the measured widths match the drawn text.
	 */
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private Image splashImage;
	private Image scrollImage;
	/**
	 * Current state number that handleKey, update and paint switch on; -1 matches no case, so all
	 * three do nothing until loadGame calls setState(60).
	 */
	public int mode;
	/**
	 * setState writes and clears this in the same call, so it reads -1 after every setState
	 * returns.
	 */
	public int nextState = -1;
	/**
	 * Per-state tick counter, zeroed by every setState; the splash, blink and wipe animations read
	 * it in paint.
	 */
	public int frame;
	public int phase;
	private int menuIndex;
	public int startDelay;
	public GameCanvas canvas;
	private int pageIndex;
	private int pageCount;
	/**
	 * Lines per help page; with 14-pixel lines one page is 98 pixels, the step handlePageKey
	 * scrolls by.
	 */
	private int pageLines = 7;
	private int lineCount;
	public static Random random = new Random(System.currentTimeMillis());
	/**
	 * Raw bytes of archive entry 0, kept until state 0 first decodes them into backgroundImage and
	 * then drops them.
	 */
	private byte[] imageData;
	public static DataInputStream resourceStream;
	/**
	 * Byte offsets of each archive entry, measured from the end of the index header; filled by
	 * openResource.
	 */
	private static int[] resourceOffsets;
	private static int resourceCount;
	/**
	 * Characters taken from infoText for each of drawIntro's eight rows; they add up to 64.
	 */
	private byte[] lineWidths = new byte[] {5, 5, 7, 7, 10, 1, 13, 16};
	private String infoText = "三国侠客行-霸王大陆版本：V1.0中国大陆地区由示例游戏公司独家发行 (C) 示例工坊 2005Power by EXAMPLE";
	/**
	 * Five 4-character labels packed together; drawMenu reads option i at offset i * 4.
	 */
	private String menuLabels = "新的开始继续征程游戏说明关  于退出游戏";
	public SoundPlayer battleMusic;
	public SoundPlayer themeMusic;
	private Image backgroundImage;
	/**
	 * Obtained lazily in paint, so fillQuad can be used only after the first paint call.
	 */
	private DirectGraphics directGraphics;
	/**
	 * Scratch corner arrays reused by every fillQuad call to avoid allocating per draw.
	 */
	private int[] polyX = new int[4];
	private int[] polyY = new int[4];
	public Cell terrainLayer;
	public Cell fogLayer;
	public Cell overlayLayer;
	public TileMap tileMap;
	public Roster roster;
	public MapScreen mapScreen;
	public Hero playerHero;
	public Hero enemyHero;
	public MenuPanel menu;
	/**
	 * While true a message box is modal: handleKey sends keys only to applyAction or cancelAction,
	 * update does nothing, and paint draws the box first.
	 */
	public boolean inSubScreen = false;
	public int messageId;
	/**
	 * Number of paints that still draw the current mode's screen after the message box;
	 * showMessage sets 1.
	 */
	public int pendingFrames;
	public int firstRow;
	public int leftLabel;
	public int rightLabel;
	public int rowCount;
	private StringBuffer textBuffer = new StringBuffer();
	/**
	 * Lengths of the appended segments, four bits each with segment 0 in the low nibble;
	 * drawStatus unpacks them, so each segment must be 0 to 15 characters.
	 */
	private int packedLengths;
	private int segmentIndex;
	/**
	 * Per message row, the lengths of the fixed-text chunks, one per nibble; rowOffsets holds
	 * where the row starts in the fixed message text.
	 */
	private short[] rowChunks;
	private short[] rowOffsets;
	/**
	 * Width of the message box in 16-pixel tiles; drawStatus recomputes it from the widest row it
	 * drew.
	 */
	private int boxColumns;
	/**
	 * Characters per line of the loaded text; a 0 line draws nothing but still takes a 14-pixel
	 * row.
	 */
	private byte[] lineLengths;
	private String dialogText = "";
	/**
	 * drawLines places the first text line at scrollY and draws only lines whose y lies from
	 * minScroll to maxScroll.
	 */
	private int scrollY = 128;
	private int minScroll = 0;
	private int maxScroll = 128;
	/**
	 * Set by drawLines: true when the last paint drew no line, which the story and end states
	 * treat as the text having scrolled past.
	 */
	private boolean textClipped;
	/**
	 * Bits set by applyAction for messages 17 to 20 and saved as a single byte, so only bits 0 to
	 * 7 persist.
	 */
	public int unlockFlags = 0;

	public GameScreen(GameCanvas canvas) {
		this.canvas = canvas;
		GameCanvas.startLightPulse();
		// -1 keeps every switch idle until loadGame moves to state 60.
		mode = -1;
	}

	/**
	 * Returns a value from min to max inclusive: for min 2 and max 5 the remainder is taken mod 4
	 * and shifted, giving 2 to 5. Expects max >= min.
	 */
	public static int randomInt(int min, int max) {
		if (min == max) {
			return min;
		}
		return (Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
	}

	/**
	 * Entries 0, 1 and 2 are stored back to back, so after seeking to entry 0 each readFully takes
	 * the difference of neighbouring offsets and leaves the stream at entry 3. The table readers
	 * after them consume the same stream in a fixed order, so their calls must not be reordered.
	 * The archive index needs at least four offsets.
	 */
	public void loadGame() {
		GameScreen.openResource("/r");
		GameScreen.seekResource("/r", 0);
		try {
			imageData = new byte[(resourceOffsets[1] - resourceOffsets[0])];
			GameScreen.resourceStream.readFully(imageData);
			byte[] firstImage = new byte[(resourceOffsets[2] - resourceOffsets[1])];
			GameScreen.resourceStream.readFully(firstImage);
			splashImage = Image.createImage(firstImage, 0, firstImage.length);
			byte[] secondImage = new byte[(resourceOffsets[3] - resourceOffsets[2])];
			GameScreen.resourceStream.readFully(secondImage);
			scrollImage = Image.createImage(secondImage, 0, secondImage.length);
		} catch (Exception exception) {
		}
		mapScreen = new MapScreen(this);
		roster = new Roster();
		terrainLayer = new Cell();
		fogLayer = new Cell();
		fogLayer.setFill(fogLayer.value);
		overlayLayer = new Cell();
		// overlayLayer is filled with fogLayer's value, not with its own.
		overlayLayer.setFill(fogLayer.value);
		TileMap.data = new short[16384];
		tileMap = new TileMap(terrainLayer);
		battleMusic = new SoundPlayer(3);
		themeMusic = new SoundPlayer(4);
		// readTables, then Hero's grid, units, items and bonuses read from the stream exactly
		// where entry 2 ended.
		readTables(GameScreen.resourceStream);
		Hero.readGrid(GameScreen.resourceStream);
		Hero.readUnits(GameScreen.resourceStream);
		Hero.readItems(GameScreen.resourceStream);
		Hero.readBonuses(GameScreen.resourceStream);
		playerHero = new Hero();
		enemyHero = new Hero();
		menu = new MenuPanel(this);
		closeStream();
		// State 60 begins the splash run 60, 61, 62, which update ends in the title state 0.
		setState(60);
		System.out.println("loading end");
		startDelay = -100;
	}

	/**
	 * Can be called repeatedly; it ignores errors from close and always leaves the stream null.
	 */
	public static void closeStream() {
		if (GameScreen.resourceStream != null) {
			try {
				GameScreen.resourceStream.close();
			} catch (Exception exception) {
			}
		}
		GameScreen.resourceStream = null;
	}

	// Reads the archive index: an entry count followed by one offset per entry.
	public static void openResource(String path) {
		try {
			// Class.getResourceAsStream with a path starting with "/" loads from the root of the
			// application archive.
			GameScreen.resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
			GameScreen.resourceCount = GameScreen.resourceStream.readUnsignedByte();
			GameScreen.resourceOffsets = new int[GameScreen.resourceCount];
			for (int index = 0; index < GameScreen.resourceCount; index++) {
				GameScreen.resourceOffsets[index] = GameScreen.resourceStream.readInt();
			}
		} catch (Exception exception) {
		}
		// The stream is closed right after the index, so seekResource must reopen the file before
		// any entry can be read.
		GameScreen.closeStream();
	}

	// Reopens the archive and skips the index header to reach the given entry.
	public static void seekResource(String path, int id) {
		GameScreen.closeStream();
		try {
			GameScreen.resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
			GameScreen.resourceStream.skipBytes((GameScreen.resourceCount << 2) + 1 + GameScreen.resourceOffsets[id]);
		} catch (Exception exception) {
			// On failure the stream is left null, so the next read throws and is caught by its
			// reader.
			GameScreen.closeStream();
		}
	}

	/**
	 * Up (-1 or 2) and down (-2 or 8) move the highlight and stop at options 0 and 4 without
	 * wrapping; -6 or 5 acts on the highlighted option.
	 */
	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
			case -1:
			case Canvas.KEY_NUM2: {
			    menuIndex--;
			    if (menuIndex < 0) {
			        menuIndex = 0;
			    }
				break;
			}
			case -2:
			case Canvas.KEY_NUM8: {
			    menuIndex++;
			    if (menuIndex > 4) {
			        menuIndex = 4;
			    }
				break;
			}
			case -6:
			case Canvas.KEY_NUM5: {
			    switch (menuIndex) {
			        case 0:
			            // A new game clears progress and then plays the "/b" scroll text, which
			            // hands over to the map state 16.
			            resetState();
			            setState(17);
			            break;
			        case 1: {
			            // saveState writes 1 to this save byte, so 0 means nothing has been saved;
			            // message 13 is shown instead of loading.
			            if (canvas.readSaveByte(268500992) == 0) {
			                showMessage(13);
			            } else {
			                loadState();
			                setState(16);
			            }
						break;
			        }
			        case 2: {
			            setState(4);
			            break;
			        }
			        case 3: {
			            setState(3);
			            break;
			        }
			        case 4: {
			            canvas.stop();
			            break;
			        }
			    }
				break;
			}
		}
	}

	public void handleKey(int keyCode) {
	    // The modal box swallows every key except confirm (-6 or 5) and the right soft key -7.
	    if (inSubScreen) {
	        switch (keyCode) {
	            case -6:
	            case Canvas.KEY_NUM5:
	                applyAction();
	                break;

	            case -7:
	                cancelAction();
	                break;
	        }
	        return;
	    }
	    switch (mode) {
	        case 0:
	            // Any key other than this one value leaves the title screen for the menu.
	            if (keyCode != 268435455) {
	                GameCanvas.startLightPulse();
	                setState(1);
	            }
	            break;
	        case 1:
	            handleMenuKey(keyCode);
	            break;
	        case 3:
	            switch (keyCode) {
	                case -7:
	                    setState(1);
	                    break;
	            }
	            break;
	        case 4:
	            handlePageKey(keyCode);
	            break;
	        case 6:
	            menu.handleKey(keyCode);
	            break;
	        case 16:
	            mapScreen.handleKey(keyCode);
	            break;
	        case 17:
	    	    if (keyCode == -7) {
	    	        setState(16);
	    	    }
	    	    break;
	    	case 18:
	    	    // The end text can be left only after it has scrolled completely off.
	    	    if (textClipped && keyCode == -7) {
	    	        setState(1);
	    	    }
	    	    break;
	    	case 19:
	    	    if (keyCode == -7) {
	    	        setState(1);
	    	    }
	    	    break;
	    }
	}

	public void update() {
	    if (inSubScreen) {
	        return;
	    }
	    switch (mode) {
	        case 0:
	            // Counts 0 to 7 and wraps; paint shows the start prompt when frame is below 4, so
	            // it blinks four ticks on and four off.
	            frame++;
	            frame &= 7;
	            break;
	        case 5:
	            // The wipe grows until frame reaches 18 (an arc sweep of 18 * 20 = 360 degrees),
	            // then shrinks back to 0 and enters the menu panel state 6.
	            if (phase == 0) {
	                frame++;
	                if (frame >= 18) {
	                    phase = 1;
	                }
	            } else {
	                frame--;
	                if (frame == 0) {
	                    setState(6);
	                }
	            }
	            break;
	        case 6:
	            menu.update();
	            break;
	        case 16:
	            mapScreen.update();
	            break;
	        case 17:
	            scrollY--;
	            // Once a paint drew no line, the story text has passed the top and play moves to
	            // the map.
	            if (textClipped) {
	                setState(16);
	            }
	            break;
	        case 18:
	            scrollY--;
	            break;
	        case 19:
	            scrollY--;
	            break;
	        case 60:
	            frame++;
	            // frame reaches 21 after 21 ticks, so the logo stays alone that long.
	            if (frame > 20) {
	                setState(61);
	            }
	            break;
	        case 61:
	            // Each of the two phases lasts six ticks (frame 1 to 6) before the next phase or
	            // state starts.
	            if (phase == 0) {
	                frame++;
	                if (frame > 5) {
	                    phase = 1;
	                    frame = 0;
	                }
	            } else {
	                frame++;
	                if (frame > 5) {
	                    setState(62);
	                }
	            }
	            break;
	        case 62:
	            phase++;
	            // The settled splash holds for 20 ticks before the title state.
	            if (phase == 20) {
	                setState(0);
	            }
	            break;
	    }
	}

	public void checkPending() {
		if (nextState < 0) {
			return;
		}
	}

	/**
	 * Every state change resets frame and phase, so animations always restart at zero even when
	 * the state is re-entered.
	 */
	public void setState(int state) {
	    nextState = state;
	    mode = nextState;
	    nextState = -1;
	    frame = 0;
	    phase = 0;
	    switch (mode) {
	        case 0:
	            // The splash images are dropped here; imageData is decoded only while
	            // backgroundImage is null and is then released.
	            splashImage = null;
	            scrollImage = null;
	            if (backgroundImage == null) {
	                backgroundImage = Image.createImage(imageData, 0, imageData.length);
	                imageData = null;
	            }
	            GameCanvas.startLightFlash(50L);
	            themeMusic.play();
	            break;
	        case 1:
	            backgroundImage = null;
	            menuIndex = 0;
	            SoundPlayer.stopActive();
	            // The help text is loaded on entering the menu, and setState(4) is reached only
	            // from the menu, so the pager finds it loaded with scrollY reset.
	            loadText("/h");
	            scrollY = 11;
	            minScroll = 11;
	            // The window runs from y 11 to 108: lines at 11, 25, ..., 95 make seven, and the
	            // eighth at 109 is past maxScroll.
	            maxScroll = 10 + (pageLines * 14);
	            // Rounds up: 15 lines give 15 / 7 = 2 plus 1 for the remainder, so 3 pages.
	            pageCount = lineCount / pageLines;
	            if (lineCount % pageLines != 0) {
	                pageCount++;
	            }
	            break;
	        case 4:
	            pageIndex = 0;
	            break;
	        case 16:
	            mapScreen.resetPath();
	            break;
	        case 17:
	            loadText("/b");
	            // The story starts just below the bottom edge and update moves it up one pixel per
	            // tick.
	            scrollY = GameCanvas.screenHeight;
	            minScroll = 0;
	            maxScroll = GameCanvas.screenHeight;
	            break;
	        case 18:
	            loadText("/e");
	            scrollY = GameCanvas.screenHeight;
	            minScroll = 0;
	            maxScroll = GameCanvas.screenHeight;
	            break;
	    }
	}

	/**
	 * Uses DirectGraphics.fillPolygon because it takes an ARGB colour, so the alpha byte gives
	 * translucent fills that Graphics.fillRect cannot. The right edge is x + width - 1 while the
	 * bottom is y + height.
	 */
	public void fillQuad(int x, int y, int width, int height, int argb) {
		polyX[0] = x;
		polyX[1] = (x + width) - 1;
		polyX[2] = (x + width) - 1;
		polyX[3] = x;
		polyY[0] = y;
		polyY[1] = y;
		polyY[2] = y + height;
		polyY[3] = y + height;
		directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, argb);
	}

	/**
	 * Draws 8 by 8 tiles as a panel and lays infoText out as eight fixed-width rows 13 pixels
	 * apart.
	 */
	private void drawIntro(Graphics g) {
		drawTiles(g, 0, 0, 8, 8);
		g.setColor(0);
		int textY = 10;
		int textOffset = 0;
		for (int lineIndex = 0; lineIndex < 8; lineIndex++) {
			// textY advances 13 pixels per row, and textOffset is the character offset. The eight
			// rows use 64 characters of infoText.
			g.drawSubstring(infoText, textOffset, lineWidths[lineIndex], 5, textY, 20);
			textY += 13;
			textOffset += lineWidths[lineIndex];
		}
		drawExitHint(g, 2, 0);
	}

	private void fillBackground(Graphics g, int argb) {
		g.setColor(argb);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public void paint(Graphics g) {
	    // The DirectGraphics wrapper is taken from the first Graphics passed in and reused
	    // afterwards.
	    if (directGraphics == null) {
	        directGraphics = DirectUtils.getDirectGraphics(g);
	    }
	    g.setFont(font);
	    if (inSubScreen) {
	        drawStatus(g);
	        // After the box is drawn, the first paint following showMessage also draws the current
	        // mode's screen; later paints draw the box alone.
	        if (pendingFrames == 0) {
	            return;
	        }
	        pendingFrames--;
	    }
	    switch (mode) {
	        case 0:
	            fillBackground(g, 0);
	            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	            int promptY = 80;
	            if (frame < 4) {
	                // Drawing the prompt in black at four one-pixel offsets and then in white on
	                // top gives an outlined label; anchor 17 is TOP | HCENTER.
	                g.setColor(0);
	                g.drawString("按任意键开始", (GameCanvas.screenWidth >> 1) - 1, promptY, 17);
	                g.drawString("按任意键开始", (GameCanvas.screenWidth >> 1) + 1, promptY, 17);
	                g.drawString("按任意键开始", GameCanvas.screenWidth >> 1, promptY + 1, 17);
	                g.drawString("按任意键开始", GameCanvas.screenWidth >> 1, promptY - 1, 17);
	                g.setColor(0xFFFFFF);
	                g.drawString("按任意键开始", GameCanvas.screenWidth >> 1, promptY, 17);
	            }
	            g.setColor(0);
	            g.drawString("示例站", (GameCanvas.screenWidth >> 1) + 1, 103, 17);
	            g.drawString("www.games.example", (GameCanvas.screenWidth >> 1) + 1, 117, 17);
	            g.setColor(0xFFFFFF);
	            g.drawString("示例站", GameCanvas.screenWidth >> 1, 104, 17);
	            g.drawString("www.games.example", GameCanvas.screenWidth >> 1, 116, 17);
	            break;
	        case 1:
	            fillBackground(g, 0);
	            drawMenu(g);
	            break;
	        case 3:
	            drawIntro(g);
	            break;
	        case 4:
	            drawPager(g);
	            break;
	        case 5:
	            // The arc box is 1.5 times the screen and centred, so the pie slices reach the
	            // corners: a 128-pixel side gives 192 with an offset of -32.
	            int arcWidth = (GameCanvas.screenWidth * 3) / 2;
	            int arcHeight = (GameCanvas.screenHeight * 3) / 2;
	            int arcX = -((arcWidth - GameCanvas.screenWidth) >> 1);
	            int arcY = -((arcHeight - GameCanvas.screenHeight) >> 1);
	            if (phase == 0) {
	                g.fillArc(arcX, arcY, arcWidth, arcHeight, 45, frame * 20);
	                g.fillArc(arcX, arcY, arcWidth, arcHeight, 225, frame * 20);
	            } else {
	                menu.paint(g);
	                g.fillArc(arcX, arcY, arcWidth, arcHeight, 45, frame * 20);
	                g.fillArc(arcX, arcY, arcWidth, arcHeight, 225, frame * 20);
	            }
	            break;
	        case 6:
	            menu.paint(g);
	            break;
	        case 16:
	            mapScreen.paint(g);
	            break;
	        case 17:
	            fillBackground(g, 0);
	            drawLines(g, 0xE0E0E0);
	            // Bands 6 pixels high at the top and bottom edges, darker (alpha 0xD0) on the
	            // outside and lighter (0x90) inside, dim the text as it scrolls in and out.
	            fillQuad(0, 0, GameCanvas.screenWidth, 6, 0xD0000000);
	            fillQuad(0, 6, GameCanvas.screenWidth, 6, 0x90000000);
	            fillQuad(0, GameCanvas.screenHeight - 6, GameCanvas.screenWidth, 6, 0xD0000000);
	            fillQuad(0, GameCanvas.screenHeight - 12, GameCanvas.screenWidth, 6, 0x90000000);
	            drawExitHint(g, 7, 0xFFFFFF);
	            break;
	        case 18:
	            fillBackground(g, 0);
	            drawLines(g, 0xE0E0E0);
	            fillQuad(0, 0, GameCanvas.screenWidth, 6, 0xD0000000);
	            fillQuad(0, 6, GameCanvas.screenWidth, 6, 0x90000000);
	            fillQuad(0, GameCanvas.screenHeight - 6, GameCanvas.screenWidth, 6, 0xD0000000);
	            fillQuad(0, GameCanvas.screenHeight - 12, GameCanvas.screenWidth, 6, 0x90000000);
	            if (textClipped) {
	                g.setColor(0xFFFFFF);
	                g.drawString("～  终  ～", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33);
	                drawExitHint(g, 8, 0xFFFFFF);
	            }
	            break;
	        case 19:
	            drawTiles(g, 0, 0, 8, 8);
	            g.setColor(0);
	            g.drawString("我的梦想", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 4, 33);
	            g.drawString("破灭了. . . . . .", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 2, 17);
	            drawExitHint(g, 8, 0);
	            break;
	        case 60:
	            fillBackground(g, 0xFFFFFF);
	            g.drawImage(splashImage, 5, 5, Graphics.TOP | Graphics.LEFT);
	            break;
	        case 61:
	            fillBackground(g, 0xFFFFFF);
	            g.drawImage(splashImage, 5, 5, Graphics.TOP | Graphics.LEFT);
	            if (phase == 0) {
	                // Phase 0 slides the image in from the left 26 pixels per frame; phase 1 moves
	                // it left by frame from its resting x, and after frame 5 state 62 holds it at
	                // that same x.
	                g.drawImage(scrollImage, (frame * 26) - scrollImage.getWidth(), GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	            } else {
	                g.drawImage(scrollImage, (GameCanvas.screenWidth + 2) - scrollImage.getWidth() - frame, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	            }
	            break;
	        case 62:
	            fillBackground(g, 0xFFFFFF);
	            g.drawImage(splashImage, 5, 5, Graphics.TOP | Graphics.LEFT);
	            g.drawImage(scrollImage, (GameCanvas.screenWidth + 2) - scrollImage.getWidth() - 5, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	            break;
	    }
	}

	/**
	 * Each label is two characters starting at hint * 2, with hint 0 giving two spaces; drawn
	 * top-left aligned at the bottom-left corner.
	 */
	public void drawStartHint(Graphics g, int hint, int color) {
		g.setColor(color);
		g.drawSubstring("  确定开始征兵合并", hint << 1, 2, 6, GameCanvas.screenHeight - 14, 20);
	}

	/**
	 * Same two-characters-per-hint layout as drawStartHint, but anchored TOP | RIGHT at the
	 * bottom-right corner.
	 */
	public void drawExitHint(Graphics g, int hint, int color) {
		g.setColor(color);
		g.drawSubstring("  取消返回退出离开遣返征兵开始结束", hint << 1, 2, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 14, 24);
	}

	private void drawMenu(Graphics g) {
		int menuY = 30;
		drawTiles(g, (GameCanvas.screenWidth >> 1) - 32, menuY - 14, 6, 4);
		for (int optionIndex = 0; optionIndex < 5; optionIndex++) {
			g.setColor(0);
			// The continue option is greyed when no save exists; the highlight colour set next
			// overrides the grey when it is selected.
			if (optionIndex == 1 && canvas.readSaveByte(268500992) == 0) {
				g.setColor(12434106);
			}
			if (menuIndex == optionIndex) {
				g.setColor(255);
			}
			g.drawSubstring(menuLabels, optionIndex << 2, 4, GameCanvas.screenWidth >> 1, menuY + (14 * optionIndex), 17);
		}
	}

	private void drawPager(Graphics g) {
		drawTiles(g, 0, 0, 8, 8);
		// Each arrow appears only when there is a page in that direction and is drawn at three
		// adjacent x positions to look bold.
		if (pageIndex > 0) {
			g.setColor(0);
			g.drawString("<", 2, GameCanvas.screenHeight >> 1, 36);
			g.drawString("<", 4, GameCanvas.screenHeight >> 1, 36);
			g.setColor(0);
			g.drawString("<", 3, GameCanvas.screenHeight >> 1, 36);
		}
		if (pageIndex < pageCount - 1) {
			g.setColor(0);
			g.drawString(">", GameCanvas.screenWidth - 3, GameCanvas.screenHeight >> 1, 40);
			g.drawString(">", GameCanvas.screenWidth - 5, GameCanvas.screenHeight >> 1, 40);
			g.setColor(0);
			g.drawString(">", GameCanvas.screenWidth - 4, GameCanvas.screenHeight >> 1, 40);
		}
		drawLines(g, 0);
		g.drawString("(" + (pageIndex + 1) + "/" + pageCount + ")", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 14, 17);
		drawExitHint(g, 2, 0);
	}

	/**
	 * Paging moves scrollY by one page height (7 * 14 = 98 pixels) so drawLines shows the next or
	 * previous seven lines; at either end pageIndex is clamped and the text does not move.
	 */
	private void handlePageKey(int keyCode) {
		switch (keyCode) {
			case -4:
			case Canvas.KEY_NUM6:
			    pageIndex++;
			    if (pageIndex >= pageCount) {
			        pageIndex = pageCount - 1;
			        return;
			    }
			    scrollY -= pageLines * 14;
				break;
			case -3:
			case Canvas.KEY_NUM4:
			    pageIndex--;
			    if (pageIndex < 0) {
			        pageIndex = 0;
			        return;
			    }
			    scrollY += pageLines * 14;
				break;
			case -7:
				setState(1);
				break;
		}
	}

	// Soft key labels, message offset and row count are packed three bits per message id.
	public void showMessage(int message) {
	    clearText();
	    messageId = message;
	    // Each constant holds a 3-bit field per message id: the left and right soft key hint
	    // numbers, and the message's row count. A label of 0 draws no box.
	    leftLabel = (int) ((-7905747460161236407L >>> (message * 3)) & 7L);
	    rightLabel = (int) ((9664200720L >>> (message * 3)) & 7L);
	    firstRow = 0;
	    // The sum of the row counts of all lower ids is where this message's first row sits in
	    // rowChunks and rowOffsets.
	    for (int i = 0; i < message; i++) {
	        firstRow += (int) ((-3953517652271099311L >>> (i * 3)) & 7L);
	    }
	    rowCount = (int) ((-3953517652271099311L >>> (message * 3)) & 7L);
	    // A provisional width until drawStatus measures the text on the first paint.
	    boxColumns = 2;
	    inSubScreen = true;
	    pendingFrames = 1;
	}

	/**
	 * Confirm acts on the open message, and most ids just close the box. Some chain: 11 saves and
	 * opens 12, 4 opens 17 while unlock bit 0 is clear, and 17 sets that bit and opens 19, so 17
	 * appears once until resetState clears the flags.
	 */
	public void applyAction() {
	    switch (messageId) {
	        case 0:
	            inSubScreen = false;
	            break;
	        case 1:
	            inSubScreen = false;
	            mapScreen.pathIndex = 0;
	            break;
	        case 2:
	        case 3:
	            inSubScreen = false;
	            break;
	        case 4:
	            inSubScreen = false;
	            if ((unlockFlags & (1 << 0)) == 0) {
	                showMessage(17);
	            }
	            break;
	        case 5:
	            inSubScreen = false;
	            break;
	        case 6:
	            inSubScreen = false;
	            setState(1);
	            break;
	        case 7:
	            inSubScreen = false;
	            menu.selectOption(2);
	            break;
	        case 8:
	            inSubScreen = false;
	            menu.selectOption(0);
	            break;
	        case 9:
	            inSubScreen = false;
	            menu.selectOption(0);
	            break;
	        case 10:
	            inSubScreen = false;
	            menu.selectOption(1);
	            break;
	        case 11:
	            saveState();
	            showMessage(12);
	            break;
	        case 12:
	            inSubScreen = false;
	            break;
	        case 13:
	            inSubScreen = false;
	            break;
	        case 14:
	        case 15:
	        case 16:
	            inSubScreen = false;
	            mapScreen.finishAction(0);
	            break;
	        case 17:
	            unlockFlags |= (1 << 0);
	            showMessage(19);
	            break;
	        case 18:
	            inSubScreen = false;
	            unlockFlags |= (1 << 1);
	            break;
	        case 19:
	            inSubScreen = false;
	            unlockFlags |= (1 << 2);
	            break;
	        case 20:
	            inSubScreen = false;
	            unlockFlags |= (1 << 3);
	            break;
	        case 21:
	            inSubScreen = false;
	            break;
	    }
	}

	/**
	 * The cancel key closes the box for messages 1, 2, 3, 6, 10 and 11; any other id ignores it
	 * and needs the confirm key.
	 */
	public void cancelAction() {
	    switch (messageId) {
	        case 1:
	            inSubScreen = false;
	            break;
	        case 2:
	        case 3:
	            inSubScreen = false;
	            break;
	        case 6:
	            inSubScreen = false;
	            break;
	        case 10:
	            inSubScreen = false;
	            break;
	        case 11:
	            inSubScreen = false;
	            break;
	    }
	}

	/**
	 * Adds up the chunk nibbles of one row: 0x0042 gives 2 + 4 = 6 characters. Rows are signed
	 * shorts, so a top nibble of 8 or more makes the value negative and the sum 0.
	 */
	private int fixedLength(int index) {
	    int chunks = rowChunks[index];
	    int result = 0;
	    while (chunks > 0) {
	        result += chunks & 15;
	        chunks >>= 4;
	    }
	    return result;
	}

	/**
	 * showMessage calls this first, so text for a message must be appended after showMessage, not
	 * before.
	 */
	public void clearText() {
		textBuffer.delete(0, textBuffer.length());
		segmentIndex = 0;
		packedLengths = 0;
	}

	// Each appended segment's length is packed four bits wide into packedLengths.
	public void appendText(String text) {
	    int startLen = textBuffer.length();
	    textBuffer.append(text);
	    int endLen = textBuffer.length();
	    // Lengths 3 and then 12 pack as 3 + (12 << 4) = 0xC3.
	    packedLengths += (endLen - startLen) << (segmentIndex << 2);
	    segmentIndex++;
	}

	/**
	 * Packed exactly like appendText; the length counts the digits plus any minus sign.
	 */
	public void appendInt(int value) {
	    int startLen = textBuffer.length();
	    textBuffer.append(value);
	    int endLen = textBuffer.length();
	    packedLengths += (endLen - startLen) << (segmentIndex << 2);
	    segmentIndex++;
	}

	/**
	 * The border is drawn at width - 1 and height - 1 so it stays inside the filled area.
	 */
	public void drawBox(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		g.drawRect(x, y, width - 1, height - 1);
	}

	// Message chunks from the fixed text alternate with the appended segments on each row.
	public void drawStatus(Graphics g) {
	    int startY = 28;
	    // The panel is boxColumns tiles wide and centred: half of cols * 16 pixels is cols << 3.
	    // It gets one more tile row than the text has rows.
	    drawTiles(g, (GameCanvas.screenWidth >> 1) - (boxColumns << 3), startY - 10, rowCount + 1, boxColumns);
	    g.setColor(0);
	    int row = firstRow;
	    int textOffset = rowOffsets[row];
	    int segmentLengths = packedLengths;
	    int segmentStart = 0;
	    int maxWidth = 0;
	    // Each rowChunks row holds the lengths of fixed-text chunks, one per nibble with the low
	    // nibble first, and one appended segment is drawn between each pair of chunks. For 0x0042
	    // the row shows 2 fixed characters, then the next segment, then 4 fixed characters. Later
	    // rows carry on through the fixed text from where the previous row stopped.
	    for (int i = 0; i < rowCount; i++) {
	        int bits = rowChunks[row];
	        int rowWidth = fixedLength(row);
	        // Pixel width of all of this row's fixed chunks, which start at textOffset in the
	        // message text.
	        int prefixWidth = font.substringWidth("捡到  。前方有敌人要前进吗？无法移动到此处无法攻击此处第  天 开始不同兵种不能合并要退出游戏吗？全军覆没战斗胜利！！获得经验值！刘备等级--！战斗胜利！！获得经验值！真的撤退么？发现从前的存档要覆盖吗？记录完毕请继续游戏没有存档占领矿每天加2！获得！  获得！学会武功！按 2468 移动按 5 确定移动左软键打开菜单按 0 查看资源体力为 0无法继续移动左软键打开菜单选择移动结束按方向键移动地图现在只能在新野附近活动，随着你的前进将能到达新的区域2468 移动光标5 指令菜单3 队伍状态左软键打开菜单到达 ！", textOffset, rowWidth);
	        int lineWidth = 0;
	        // A row with n chunks holds n - 1 appended segments, so this takes that many nibbles
	        // of segmentLengths to count their characters, then measures them from segmentStart.
	        int widthBits = bits >> 4;
	        for (int offset = segmentLengths; widthBits > 0; widthBits >>= 4) {
	            lineWidth += offset & 15;
	            offset >>= 4;
	        }
	        lineWidth = font.substringWidth(textBuffer.toString(), segmentStart, lineWidth);
	        if (maxWidth < prefixWidth + lineWidth) {
	            maxWidth = prefixWidth + lineWidth;
	        }
	        // Centres the combined fixed and appended width; segmentLengths and segmentStart carry
	        // on into later rows.
	        int lineX = (GameCanvas.screenWidth - (prefixWidth + lineWidth)) >> 1;
	        int chunkIndex = 0;
	        while (bits > 0) {
	            int chunkLen = bits & 15;
	            g.drawSubstring("捡到  。前方有敌人要前进吗？无法移动到此处无法攻击此处第  天 开始不同兵种不能合并要退出游戏吗？全军覆没战斗胜利！！获得经验值！刘备等级--！战斗胜利！！获得经验值！真的撤退么？发现从前的存档要覆盖吗？记录完毕请继续游戏没有存档占领矿每天加2！获得！  获得！学会武功！按 2468 移动按 5 确定移动左软键打开菜单按 0 查看资源体力为 0无法继续移动左软键打开菜单选择移动结束按方向键移动地图现在只能在新野附近活动，随着你的前进将能到达新的区域2468 移动光标5 指令菜单3 队伍状态左软键打开菜单到达 ！", textOffset, chunkLen, lineX, startY, 20);
	            lineX += font.substringWidth("捡到  。前方有敌人要前进吗？无法移动到此处无法攻击此处第  天 开始不同兵种不能合并要退出游戏吗？全军覆没战斗胜利！！获得经验值！刘备等级--！战斗胜利！！获得经验值！真的撤退么？发现从前的存档要覆盖吗？记录完毕请继续游戏没有存档占领矿每天加2！获得！  获得！学会武功！按 2468 移动按 5 确定移动左软键打开菜单按 0 查看资源体力为 0无法继续移动左软键打开菜单选择移动结束按方向键移动地图现在只能在新野附近活动，随着你的前进将能到达新的区域2468 移动光标5 指令菜单3 队伍状态左软键打开菜单到达 ！", textOffset, chunkLen);
	            textOffset += chunkLen;
	            bits >>= 4;
	            chunkIndex++;
	            // No appended segment follows a row's last chunk.
	            if (bits == 0) {
	                break;
	            }
	            int segLen = segmentLengths & 15;
	            g.drawSubstring(textBuffer.toString(), segmentStart, segLen, lineX, startY, 20);
	            lineX += font.substringWidth(textBuffer.toString(), segmentStart, segLen);
	            segmentStart += segLen;
	            segmentLengths >>= 4;
	        }
	        startY += 14;
	        row++;
	    }
	    // Box width in 16-pixel tiles for the next paint, taken from this paint's widest row: 100
	    // pixels gives 6 + 2 = 8 tiles. showMessage starts it at 2 until the first measurement.
	    boxColumns = (maxWidth >> 4) + 2;
	    if (leftLabel > 0) {
	        // Soft key boxes sit at fixed pixel positions and are drawn only when the message has
	        // a label for that side.
	        drawBox(g, 2, 112, 32, 16, 0xFFEEBB, 0x775522);
	        drawStartHint(g, leftLabel, 0);
	    }
	    if (rightLabel > 0) {
	        drawBox(g, 94, 112, 32, 16, 0xFFEEBB, 0x775522);
	        drawExitHint(g, rightLabel, 0);
	    }
	}

	/**
	 * 44 rows are stored as interleaved pairs, chunk lengths then text offset. An error leaves the
	 * later rows zero, and a zero row draws no text.
	 */
	private void readTables(DataInputStream input) {
	    try {
	        rowChunks = new short[44];
	        rowOffsets = new short[44];
	        for (int i = 0; i < 44; i++) {
	            rowChunks[i] = input.readShort();
	            rowOffsets[i] = input.readShort();
	        }
	    } catch (Exception e) {
	    }
	}

	/**
	 * Fills a grid of 16-pixel tiles with cols across and rows down (note the parameter order),
	 * then outlines it in black.
	 */
	public void drawTiles(Graphics g, int originX, int originY, int rows, int cols) {
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				overlayLayer.drawSprite(g, originX + (x << 4), originY + (y << 4), 0, 14);
			}
		}
		g.setColor(0);
		g.drawRect(originX, originY, (cols << 4) - 1, (rows << 4) - 1);
	}

	/**
	 * Header: one byte, a short and a byte skipped, the line count, a short skipped, then the
	 * body's byte length. Each line then has a length byte followed by a skipped byte, and the
	 * body is decoded as UTF-8. Line lengths are used as character counts into the decoded string.
	 */
	public void loadText(String path) {
	    DataInputStream input = null;
	    try {
	        input = new DataInputStream("".getClass().getResourceAsStream(path));
	        input.readUnsignedByte();
	        input.readUnsignedShort();
	        input.readUnsignedByte();
	        lineCount = input.readByte();
	        input.readUnsignedShort();
	        int totalBytes = input.readUnsignedShort();
	        lineLengths = new byte[lineCount];
	        for (int index = 0; index < lineCount; index++) {
	            lineLengths[index] = input.readByte();
	            input.readByte();
	        }
	        dialogText = "";
	        byte[] rawData = new byte[totalBytes];
	        input.readFully(rawData);
	        dialogText = new String(rawData, 0, totalBytes, "UTF-8");
	    } catch (Exception e) {
	    }
	    // If the resource is missing, input is null and close throws; that error is caught as
	    // well.
	    try {
	        input.close();
	    } catch (Exception e) {
	    }
	}

	private void drawLines(Graphics g, int color) {
	    g.setColor(color);
	    textClipped = true;
	    int lineY = scrollY;
	    int bodyIndex = 0;
	    int index = 0;
	    while (index < lineCount) {
	        int lineLength = lineLengths[index];
	        if (lineLength > 0 && lineY >= minScroll) {
	            if (lineY > maxScroll) {
	                return;
	            }
	            textClipped = false;
	            g.drawSubstring(dialogText, bodyIndex, lineLength, GameCanvas.screenWidth >> 1, lineY, 17);
	        }
	        bodyIndex += lineLength;
	        index++;
	        lineY += 14;
	    }
	}

	/**
	 * Writes the saved-game marker first, then each field under its store key. loadState reads the
	 * same keys, so both methods must change together. unpackCount gives how many slots a key
	 * holds, and saveRecord commits the whole record at the end.
	 */
	public void saveState() {
	    canvas.writeSaveByte((byte) 1, 268500992);
	    // Bit 0 holds vibrationEnabled, and bit 1 holds whether SoundPlayer.volume is nonzero.
	    canvas.writeSaveByte((byte) ((GameCanvas.vibrationEnabled ? 1 : 0) + (SoundPlayer.volume == 0 ? 0 : 2)), 268500993);
	    canvas.writeSaveValue(MapScreen.turn, 536936451, 0);
	    canvas.writeSaveByte((byte) unlockFlags, 268500994);
	    int slotCount = canvas.unpackCount(537133061);
	    for (int index = 0; index < slotCount; index++) {
	        canvas.writeSaveValue(mapScreen.resources[index], 537133061, index);
	    }
	    canvas.writeSaveByte((byte) playerHero.level, 268501005);
	    canvas.writeSaveByte((byte) mapScreen.cursorX, 268501011);
	    canvas.writeSaveByte((byte) mapScreen.cursorY, 268501012);
	    canvas.writeSaveByte((byte) mapScreen.moveSteps, 268501013);
	    canvas.writeSaveValue(playerHero.points, 536936462, 0);
	    canvas.writeSaveByte((byte) playerHero.heroId, 268501008);
	    canvas.writeSaveValue(playerHero.extra, 536936465, 0);
	    canvas.writeSaveValue(Hero.ownedMask, 536936470, 0);
	    slotCount = canvas.unpackCount(268763160);
	    for (int index = 0; index < slotCount; index++) {
	        canvas.writeSaveValue(playerHero.slotKinds[index], 268763160, index);
	        canvas.writeSaveValue(playerHero.slotCounts[index], 537198621, index);
	        canvas.writeSaveValue(playerHero.slotPower[index], 537198631, index);
	    }
	    canvas.writeSaveValue(mapScreen.unlockedMask, 536936497, 0);
	    slotCount = canvas.unpackCount(537264179);
	    for (int index = 0; index < slotCount; index++) {
	        canvas.writeSaveValue(mapScreen.unitCounts[index], 537264179, index);
	    }
	    canvas.writeSaveValue(playerHero.progress, 1073807423, 0);
	    canvas.writeSaveValue(Hero.unlockedBits, 1073807427, 0);
	    for (int index = 0; index < roster.slots.length; index++) {
	        canvas.writeSaveValue(roster.slots[index], 269746247, index);
	    }
	    canvas.writeSaveByte((byte) mapScreen.spareValue, 268501083);
	    canvas.saveRecord();
	}

	public boolean loadState() {
	    if (canvas.readSaveByte(268500992) == 0) {
	        return false;
	    }
	    // Bit 1 restores SoundPlayer.defaultVolume, not the saved volume level.
	    byte flagsByte = canvas.readSaveByte(268500993);
	    GameCanvas.vibrationEnabled = (flagsByte & 1) == 1;
	    SoundPlayer.volume = (flagsByte & 2) == 2 ? SoundPlayer.defaultVolume : 0;
	    MapScreen.turn = canvas.readSaveValue(536936451, 0);
	    unlockFlags = canvas.readSaveByte(268500994);
	    int count = canvas.unpackCount(537133061);
	    for (int i = 0; i < count; i++) {
	        mapScreen.resources[i] = (short) canvas.readSaveValue(537133061, i);
	    }
	    playerHero.level = canvas.readSaveByte(268501005);
	    mapScreen.cursorX = canvas.readSaveByte(268501011);
	    mapScreen.cursorY = canvas.readSaveByte(268501012);
	    mapScreen.moveSteps = canvas.readSaveByte(268501013);
	    playerHero.points = canvas.readSaveValue(536936462, 0);
	    playerHero.heroId = canvas.readSaveByte(268501008);
	    playerHero.extra = canvas.readSaveValue(536936465, 0);
	    Hero.ownedMask = canvas.readSaveValue(536936470, 0);
	    count = canvas.unpackCount(268763160);
	    for (int i = 0; i < count; i++) {
	        playerHero.slotKinds[i] = (byte) canvas.readSaveValue(268763160, i);
	        playerHero.slotCounts[i] = (short) canvas.readSaveValue(537198621, i);
	        playerHero.slotPower[i] = (short) canvas.readSaveValue(537198631, i);
	    }
	    mapScreen.unlockedMask = canvas.readSaveValue(536936497, 0);
	    count = canvas.unpackCount(537264179);
	    for (int i = 0; i < count; i++) {
	        mapScreen.unitCounts[i] = (short) canvas.readSaveValue(537264179, i);
	    }
	    playerHero.progress = canvas.readSaveValue(1073807423, 0);
	    Hero.unlockedBits = canvas.readSaveValue(1073807427, 0);
	    for (int i = 0; i < roster.slots.length; i++) {
	        roster.slots[i] = (byte) canvas.readSaveValue(269746247, i);
	    }
	    // The roster is rebuilt on tileMap after its slots are restored, and restartTurn runs
	    // last, once every restored field is in place.
	    roster.build(tileMap);
	    mapScreen.spareValue = canvas.readSaveByte(268501083);
	    mapScreen.restartTurn();
	    return true;
	}

	/**
	 * Prepares a new game: clears unlocks and hero progress and rebuilds the roster on tileMap
	 * before MapScreen.startGame.
	 */
	public void resetState() {
	    unlockFlags = 0;
	    tileMap.setTile(0, 0);
	    playerHero.loadHero(0);
	    roster.reset();
	    roster.build(tileMap);
	    mapScreen.startGame();
	    Hero.unlockedBits = 0;
	    playerHero.progress = 0;
	}
}
