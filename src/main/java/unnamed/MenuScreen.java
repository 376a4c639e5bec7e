/*
 * Runs data-driven menus whose pages, elements and actions come from a binary file loaded for each
 * menu. handleCommand loads a menu in ordered steps and ends by calling setScreen, which finds the
 * page in the file's header tables and prepares the scroll counters and variables. draw walks the
 * page's region tree to render elements from a patched copy of the element block, and on the way
 * records which selectable region has focus. update walks the same tree to hit-test touches, then
 * runs that region's action block against the input bits. All state is static: cursor and readPos
 * are two independent positions in the same bytes, vars holds per-screen values, and stats
 * outlives screens, holding the high scores that saveSettings and loadSettings keep in record 0.
 */
package unnamed;

final class MenuScreen {
	/**
	 * Frames still to be fully redrawn. draw repaints only while this is positive and lowers it by
	 * one per call. handleCommand's last step sets it to 10, while input, touches and screen
	 * changes set it to 1.
	 */
	public static int redrawCount;
	
	/**
	 * Menu number chosen by handleCommand command 1. It names the /menuNN.bin file and picks which
	 * per-menu branches of update, textSlot, setScreen and drawElement apply.
	 */
	private static int menuId;
	private static StringBuffer fileName;
	private static StringBuffer auxFileName;
	/**
	 * The whole menu file. Its header holds little-endian offsets: bytes 2–3 the page table, 4–5
	 * the template table, 6–7 the element block, 8–9 the font table and 12–13 the sprite list.
	 * Byte 16 is the default first screen.
	 */
	private static byte[] data;
	/**
	 * Read position for readDataByte, used by the sprite-list load and the draw path. It is
	 * separate from cursor, which readByte, readShort and readInt advance for setScreen, update
	 * and loadVariables, so a draw in between cannot move the other walk.
	 */
	private static int readPos;
	private static int cursor;
	/**
	 * Set by setScreen from the header. Template i's data position is the two-byte little-endian
	 * value at this offset plus 2 * i.
	 */
	private static int templateTableOffset;
	private static int elementsOffset;
	/**
	 * Start of six-byte entries, one per font. Entry byte 0 is an index into sprites, and bytes 1
	 * and 4 give the height that getFontHeight returns.
	 */
	private static int spriteTableOffset;
	/**
	 * Start of the current page in data, or -1 when the screen number is past the page count. draw
	 * and update skip all page work on -1.
	 */
	private static int pageOffset;
	/**
	 * Working copy of the element block, sized in handleCommand step 16. It begins with a table of
	 * two-byte element offsets indexed by element id. readElements patches bytes in it before
	 * drawElement reads them.
	 */
	private static byte[] decodedData;
	/**
	 * Text slot ids of the left and right soft keys. An id whose text is empty hides that key and
	 * disables its touch area.
	 */
	private static byte[] softKeyTexts = new byte[2];
	private static TextBuffer textBuffer;
	private static TextBuffer hudText;
	private static char[] charBuf;
	private static Graphics graphics;
	private static Sprite[] sprites;
	private static Sprite buttonSprite;
	private static Sprite scrollLrSprite;
	private static Sprite scrollUdSprite;
	private static boolean canScrollUp;
	private static boolean canScrollDown;
	private static Sprite enemiesSprite;
	private static Sprite qEnemiesSprite;
	private static SpriteSet pickupsSprites;
	private static SpriteSet qPickupsSprites;
	/**
	 * Filled by RecordStore.layoutText. Entry 0 is the line count that becomes scrollLimit, and
	 * drawLines starts reading at offset + 1.
	 */
	private static short[] lineStarts;
	/**
	 * First visible line of the laid-out text. It stays 0 or above, and update refuses a step that
	 * would reach scrollLimit.
	 */
	private static int scrollOffset;
	private static int scrollLimit;
	/**
	 * Lines that fit in the text box: the box height divided by the line height.
	 */
	private static int scrollStep;
	/**
	 * Key of the text element last laid out. A value of -1 forces the next type-8 element to lay
	 * out again.
	 */
	private static int lastDrawKey;
	/**
	 * 256 ints that outlive screens and menus. Index 0 holds the language choice, 10–14 the normal
	 * high scores and 15–19 the hard ones, each in descending order. Menu 3's screen 0 mirrors the
	 * five options into 0–4, and loadVariables copies linked variables in and out.
	 */
	private static int[] stats;
	/**
	 * Per-screen variables, zeroed by setScreen. Action opcodes step them, drawing reads them, and
	 * bit 0x40 in varFlags links one to a stats entry.
	 */
	private static int[] vars;
	/**
	 * Per-variable flags from the page's variable table. The low six bits give the value count,
	 * 0x80 makes stepping wrap instead of stopping at the ends, and 0x40 links the variable to
	 * stats.
	 */
	private static byte[] varFlags;
	/**
	 * Index of the focused selectable region. renderRegion compares it with each region number to
	 * choose the region whose action block becomes pendingPos.
	 */
	private static int selectedIndex;
	private static int selectableCount;
	/**
	 * True while a selected template instance is being rendered. It switches group nodes to their
	 * alternate sprite and applies the template's own patches.
	 */
	private static boolean inNested;
	/**
	 * Data position of the focused region's action block, found during draw or by a touch hit.
	 * setScreen sets -1, and update runs no actions until a positive value appears.
	 */
	private static int pendingPos;
	/**
	 * Screen saved by jump actions 0 and 1 and returned to by actions 2 and 3. It holds one level
	 * only.
	 */
	private static int previousScreen;
	private static int screenId;
	/**
	 * Two scroll counters of five ints each: [0]/[5] current index, [1]/[6] the offset read from
	 * the counter's table for that index, [2]/[7] the highest index or -1 when the page has none,
	 * [3]/[8] the visible span, and [4]/[9] the table's position in data.
	 */
	private static int[] scrollState = new int[10];
	/**
	 * Scratch rectangle for the region being walked. Entries 0–3 hold x, y, width and height, and
	 * group nodes copy them to 4–7.
	 */
	private static int[] cells = new int[8];
	/**
	 * Cleared in init when either purchase property reads "0". While it is set, setScreen
	 * redirects menu 1 screen 5 to 6 and menu 2 screen 1 to 2.
	 */
	private static boolean purchaseEnabled = true;
	private static Sprite menuBgSprite;
	private static Sprite hudSprite;
	private static Graphics menuGraphics;
	/**
	 * Zero until drawLoadingLabel has painted the label into hudSprite. drawMenuPanel shows that
	 * sprite only once this is positive.
	 */
	private static int menuHeight;
	private static int hudFont = 1;
	/**
	 * Language slot saved in record 0, or -1 before one is chosen.
	 */
	private static int savedSlot = -1;
	public static int volume;
	private static TextBuffer[][] textTables;
	private static int selectedRow;
	/**
	 * Boxes for up to 32 selectable regions, filled by parseRegions: [0] is the data position of
	 * the action block and [1]–[4] are x, y, width and height.
	 */
	private static int[][] hitBoxes = new int[32][5];
	/**
	 * A value of -1 means there is no touch to handle. update resets it after using a touch.
	 */
	private static int touchX = -1;
	private static int touchY;
	private static int touchInput;
	private static boolean touchHeld;
	private static boolean touchActive;
	private static TextBuffer[] activeText;
	private static TextBuffer[] textSlots;
	private static TextBuffer[] menuText;
	private static int frameCounter;
	/**
	 * Arrow hit areas added while drawing: [0] is the input bit the arrow stands for and [1]–[4]
	 * the enlarged rectangle. buttonCount restarts at zero on every full redraw.
	 */
	private static int[][] buttonRects;
	private static int buttonCount;
	private static Sprite[] charSprites;
	private static Sprite[] qCharSprites;
	private static Sprite charactersSprite;
	private static Sprite qCharactersSprite;

	/**
	 * Selects the hard-mode name table when GameState.isHard() is true, else the normal one. Each
	 * table has five rows in the same order as its score block in stats.
	 */
	private static TextBuffer[] currentTextTable() {
		if (GameState.isHard()) {
			return textTables[1];
		}
		return textTables[0];
	}

	/**
	 * Finds the first of five descending scores that the new score beats, shifts the lower rows
	 * and their names down one place, drops the last, and puts the score there with the name
	 * "AAA". With 5000, 4000, 3000, 2000, 1000 and a score of 3500, row 2 is taken and 1000 drops
	 * out. A tie does not insert because the test is strict. selectedRow stays set for name-entry
	 * command 40 and for textSlot; it is -1 when nothing was inserted, which also returns false.
	 */
	public static boolean insertScore(int score) {
		selectedRow = -1;
		int base = 10;
		if (GameState.isHard()) {
			base = 15;
		}
		for (int i = 0; i < 5; i++) {
			if (stats[base + i] < score) {
				selectedRow = i;
				break;
			}
		}
		if (selectedRow != -1) {
			for (int i = 4; i > selectedRow; i--) {
				stats[base + i] = stats[base + i - 1];
				// Row i is emptied before it takes row i-1's text, so the move replaces the old
				// name.
				currentTextTable()[i].setLength(0);
				currentTextTable()[i].copyFrom(currentTextTable()[i - 1]);
			}
			for (int i = 0; i < 3; i++) {
				currentTextTable()[selectedRow].setCharAt(i, 'A');
			}
			stats[base + selectedRow] = score;
		}
		if (selectedRow != -1) {
			return true;
		}
		return false;
	}

	/**
	 * A touch counts only once it has been set and is no longer held, that is, on release.
	 */
	private static boolean isTouchPending() {
		if (touchActive && !touchHeld) {
			return true;
		}
		return false;
	}

	/**
	 * Must run before any menu loads. It builds the buffers, the default score tables, the hud
	 * sprite and the shared sprites, then reads record 0 and the language list.
	 */
	public static void init() {
		String value;
		if ((value = AppProperties.get("PurchaseAct_Enable")) != null && value.compareTo("0") == 0) {
			purchaseEnabled = false;
		}
		if ((value = AppProperties.get("Subscription_Enable")) != null && value.compareTo("0") == 0) {
			purchaseEnabled = false;
		}
		fileName = new StringBuffer(32);
		auxFileName = new StringBuffer(32);
		menuGraphics = (hudSprite = Sprite.createHud()).getGraphics();
		// The defaults set here stay only when loadSettings finds no record or fails before
		// reaching the tables.
		stats = new int[256];
		for (int i = 0; i < 256; i++) {
			stats[i] = 0;
		}
		textTables = new TextBuffer[2][5];
		for (int i = 0; i < 2; i++) {
			for (int j2 = 0; j2 < 5; j2++) {
				textTables[i][j2] = new TextBuffer(3);
			}
		}
		textTables[0][0].append("CJV");
		textTables[0][1].append("S B");
		textTables[0][2].append("TIN");
		textTables[0][3].append("A N");
		textTables[0][4].append("N D");
		stats[10] = 5000;
		stats[11] = 4000;
		stats[12] = 3000;
		stats[13] = 2000;
		stats[14] = 1000;
		stats[15] = 5000;
		stats[16] = 4000;
		stats[17] = 3000;
		stats[18] = 2000;
		stats[19] = 1000;
		textTables[1][0].append("CJV");
		textTables[1][1].append("S B");
		textTables[1][2].append("TIN");
		textTables[1][3].append("A N");
		textTables[1][4].append("N D");
		// With a readable settings record the saved language slot is loaded; otherwise slot -1 is.
		loadLanguage(loadSettings() ? savedSlot : -1);
		// The language list keeps its choice in stats[0], and leaving it takes the language from there.
		stats[0] = MathUtil.max(savedSlot, 0);
		hudText = new TextBuffer(256);
		activeText = new TextBuffer[10];
		textSlots = new TextBuffer[10];
		// Only the first eight of the ten slots get buffers, and textSlot clears exactly those
		// eight.
		for (int i = 0; i < 8; i++) {
			textSlots[i] = new TextBuffer(128);
		}
		menuText = new TextBuffer[10];
		for (int i = 0; i < 8; i++) {
			menuText[i] = new TextBuffer();
		}
		menuBgSprite = Sprite.load("/menu_bg.png");
		scrollLrSprite = Sprite.load("/scroll_lr.png");
		scrollUdSprite = Sprite.load("/scroll_ud.png");
		buttonSprite = Sprite.load("/menu_button.spr");
		buttonRects = new int[16][5];
	}

	public static void release() {
		menuBgSprite = null;
		buttonSprite = null;
		scrollLrSprite = null;
		scrollUdSprite = null;
		// Each loop tests for null first, so release may run more than once.
		for (int i = 0; textSlots != null && i < 8; i++) {
			textSlots[i] = null;
		}
		textSlots = null;
		for (int i = 0; menuText != null && i < 8; i++) {
			menuText[i] = null;
		}
		menuText = null;
		activeText = null;
		for (int i = 0; textTables != null && i < 2; i++) {
			for (int j = 0; textTables[i] != null && j < 5; j++) {
				textTables[i][j] = null;
			}
			textTables[i] = null;
		}
		textTables = null;
		hudText = null;
		stats = null;
		hudSprite = null;
		auxFileName = null;
		fileName = null;
		if (buttonRects != null) {
			for (int i = 0; i < 16; i++) {
				if (buttonRects[i] != null) {
					buttonRects[i] = null;
				}
			}
		}
	}

	/**
	 * Menus 1, 2 and 3 load sections 5, 6 and 7. Any other menu loads nothing.
	 */
	private static void loadMenuSection() {
		if (menuId == 1) {
			RecordStore.loadSection(5);
			return;
		}
		if (menuId == 2) {
			RecordStore.loadSection(6);
			return;
		}
		if (menuId == 3) {
			RecordStore.loadSection(7);
		}
	}

	/**
	 * Loads a menu in steps that must come in order: 1 names the file and makes buffers, 2 reads
	 * the file, 3 loads its section, 4 builds the sprite list, 5–15 load menu 1's extra pictures
	 * one per call, and 16 sizes the element copy and opens the first screen. Any exception or
	 * error only sets AppState.errorState to 1 and leaves that step half done.
	 */
	public static void handleCommand(int menu, int command, int arg) {
		try {
			switch (command) {
			case 1:
				menuId = menu;
				charBuf = new char[128];
				vars = new int[256];
				varFlags = new byte[256];
				lineStarts = new short[128];
				textBuffer = new TextBuffer();
				fileName.setLength(0);
				fileName.insert(0, "/menu00.bin");
				// the two zeros take the menu number
				fileName.setCharAt(5, (char) (48 + menuId / 10));
				// Menu 12, for example, puts '1' and '2' at indexes 5 and 6, giving "/menu12.bin".
				fileName.setCharAt(6, (char) (48 + menuId % 10));
				break;
			case 2:
				data = DataCodec.loadBytes(fileName.toString());
				break;
			case 3:
				loadMenuSection();
				break;
			case 4:
				// Each list entry is three zero-terminated strings. A non-empty second name loads
				// a data file whose bytes 4–5 hold the stride, and the frame count is (length - 8)
				// / stride, so 808 bytes with stride 100 give 8 frames. An empty first name leaves
				// that sprite slot null.
				readPos = data[12] & 0xFF | (data[13] & 0xFF) << 8;
				int count;
				sprites = new Sprite[count = readDataByte()];
				for (int idx = 0; idx < count; idx++) {
					readString(fileName);
					readString(auxFileName);
					if (fileName.length() > 0) {
						if (auxFileName.length() > 0) {
							byte[] bytes;
							int stride = ((bytes = DataCodec.loadBytes(auxFileName.toString()))[4] & 0xFF) | ((bytes[5] & 0xFF) << 8);
							int frames = (bytes.length - 8) / stride;
							sprites[idx] = Sprite.create(fileName.toString(), bytes, stride, (stride - 4) / 3, frames);
						} else {
							sprites[idx] = Sprite.load(fileName.toString());
						}
					}
					readString(fileName);
				}
				// The AppState reset for menu 1 comes after its sprites have loaded.
				if (menuId == 1) {
					AppState.resetAll();
				}
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				// Only menu 1 has extra pictures. Commands 5 and 9 create the four-slot arrays
				// that 6–8 and 10–12 fill, so those two must come first.
				switch (menuId) {
				case 1:
					if (command == 5) {
						(charSprites = new Sprite[4])[0] = Sprite.loadFrames("/menu_elf.spr", 3);
					}
					if (command == 6) {
						charSprites[1] = Sprite.loadFrames("/menu_val.spr", 3);
					}
					if (command == 7) {
						charSprites[2] = Sprite.loadFrames("/menu_war.spr", 3);
					}
					if (command == 8) {
						charSprites[3] = Sprite.loadFrames("/menu_wiz.spr", 3);
					}
					if (command == 9) {
						(qCharSprites = new Sprite[4])[0] = Sprite.load("/menu_qelf.png");
					}
					if (command == 10) {
						qCharSprites[1] = Sprite.load("/menu_qval.png");
					}
					if (command == 11) {
						qCharSprites[2] = Sprite.load("/menu_qwar.png");
					}
					if (command == 12) {
						qCharSprites[3] = Sprite.load("/menu_qwiz.png");
					}
					if (command == 13) {
						charactersSprite = Sprite.load("/menu_characters.spr");
						qCharactersSprite = Sprite.load("/menu_qcharacters.spr");
					}
					if (command == 14) {
						enemiesSprite = Sprite.load("/menu_enemies.spr");
						qEnemiesSprite = Sprite.load("/menu_qenemies.spr");
					}
					if (command == 15) {
						pickupsSprites = SpriteSet.load("pickups");
						qPickupsSprites = SpriteSet.load("qpickups");
					}
					break;
				}
				break;
			case 16:
				// The size is the distance between the element block and sprite-table offsets, the
				// same length copyDataBlock copies. All header offsets are little-endian.
				decodedData = new byte[((data[8] & 0xFF) | ((data[9] & 0xFF) << 8)) - ((data[6] & 0xFF) | ((data[7] & 0xFF) << 8))];
				// arg picks the first screen. Menu 2 always starts at 1, and zero or a negative
				// value falls back to header byte 16.
				int step = arg;
				switch (menuId) {
				case 2:
					step = 1;
					break;
				}
				if (step <= 0) {
					step = data[16] & 0xFF;
				}
				setScreen(step);
				// Ten frames of full redraw follow the load.
				redrawCount = 10;
				break;
			}
		} catch (Exception ex) {
			AppState.errorState = 1;
		} catch (OutOfMemoryError er) {
			AppState.errorState = 1;
		} catch (Error er) {
			AppState.errorState = 1;
		}
	}

	/**
	 * For menus 1–3 the loading label is painted into the hud while data is still present, because
	 * drawLoadingLabel reads the font table from it. Then every loaded sprite is released and
	 * nulled, and the per-menu buffers are freed so the next handleCommand starts from scratch.
	 */
	public static void unload() {
		if (data != null) {
			switch (menuId) {
			case 1:
				drawLoadingLabel();
				break;
			case 2:
				drawLoadingLabel();
				break;
			case 3:
				drawLoadingLabel();
				break;
			}
		}
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].release();
					sprites[i] = null;
				}
			}
		}
		sprites = null;
		data = null;
		textBuffer = null;
		decodedData = null;
		charBuf = null;
		lineStarts = null;
		vars = null;
		varFlags = null;
		if (charSprites != null) {
			for (int i = 0; i < charSprites.length; i++) {
				if (charSprites[i] != null) {
					charSprites[i].release();
					charSprites[i] = null;
				}
			}
		}
		charSprites = null;
		if (qCharSprites != null) {
			for (int i = 0; i < qCharSprites.length; i++) {
				if (qCharSprites[i] != null) {
					qCharSprites[i].release();
					qCharSprites[i] = null;
				}
			}
		}
		qCharSprites = null;
		if (charactersSprite != null) {
			charactersSprite.release();
			charactersSprite = null;
		}
		if (qCharactersSprite != null) {
			qCharactersSprite.release();
			qCharactersSprite = null;
		}
		enemiesSprite = null;
		pickupsSprites = null;
		qEnemiesSprite = null;
		qPickupsSprites = null;
	}

	/**
	 * Builds one input bitmask from the caller's key flags and any finished touch, then runs the
	 * focused region's action block against it. Arrows report bits 1 and 2 for left and right and
	 * 4 and 8 for up and down. A region tap and the left soft key give 0x40, and the right soft
	 * key gives 0x20.
	 */
	public static void update(int flags) {
		frameCounter++;
		// A 0x10 key also sets 0x40, so tests for 0x40 see it too.
		if ((flags & 0x10) != 0) {
			flags |= 0x40;
		}
		int regionFlags = 0;
		if (isTouchPending()) {
			// Arrows registered during the last draw are hit-tested first. Overlapping arrows add
			// their bits together, and any arrow hit skips the region test.
			for (int i = 0; i < buttonCount; i++) {
				if (MathUtil.inRect(touchX, touchY, buttonRects[i][1], buttonRects[i][2], buttonRects[i][3],
						buttonRects[i][4])) {
					regionFlags |= buttonRects[i][0];
				}
			}
		}
		if (regionFlags == 0) {
			int hit = 0;
			// touchInput lets a caller supply a hit without a position. parseRegions rebuilds
			// hitBoxes from the page's region tree and returns how many selectable regions it
			// counted.
			if (isTouchPending() && pageOffset >= 0 && (touchX > 0 || touchInput > 0)) {
				// skip the page header up to its region tree
				cursor = pageOffset;
				readByte(); cursor += 8; int len1 = readByte(); cursor = (cursor += len1) + 2;
				int len2 = readByte(); cursor += len2; int len3 = readByte(); cursor += len3;
				int regionCount = parseRegions(0, 0, 0, 0);
				// With one selectable region or none, taps on regions are ignored. In this pass
				// the last box containing the point wins.
				if (selectableCount > 1) {
					for (int i = 0; i < regionCount; i++) {
						if (touchX >= hitBoxes[i][1] && touchX < hitBoxes[i][1] + hitBoxes[i][3] && touchY >= hitBoxes[i][2] && touchY < hitBoxes[i][2] + hitBoxes[i][4]) {
							selectedIndex = i;
							redrawCount = 1;
							pendingPos = hitBoxes[i][0];
							// A value given through setTouchInput replaces the default select input
							// 64.
							if (touchInput > 0) {
								hit = touchInput;
							} else {
								hit = 64;
							}
						}
					}
				}
				// The same parse runs again. While scroll counter 1 is active, the search starts
				// at its current index, and it stops at the first match. A match here replaces the
				// first pass's result; otherwise that result stands.
				if (isTouchPending() && pageOffset >= 0 && (touchX > 0 || touchInput > 0)) {
					cursor = pageOffset;
					readByte(); cursor += 8; int len4 = readByte(); cursor = (cursor += len4) + 2;
					int len5 = readByte(); cursor += len5; int len6 = readByte(); cursor += len6;
					int regionCount2 = parseRegions(0, 0, 0, 0);
					if (selectableCount > 1) {
						int start = 0;
						int end = regionCount2;
						if (scrollState[7] > 0) {
							start = scrollState[5];
						}
						for (int k2 = start; k2 < end; k2++) {
							if (touchX >= hitBoxes[k2][1] && touchX < hitBoxes[k2][1] + hitBoxes[k2][3] && touchY >= hitBoxes[k2][2] && touchY < hitBoxes[k2][2] + hitBoxes[k2][4]) {
								selectedIndex = k2;
								redrawCount = 1;
								pendingPos = hitBoxes[k2][0];
								if (touchInput > 0) {
									hit = touchInput;
									break;
								} else {
									hit = 64;
									break;
								}
							}
						}
					}
				}
				// Soft keys are tested only when no region was hit, in the same 80 by 30
				// rectangles that draw uses for them. A key with empty text gives nothing.
				if (hit == 0) {
					if (MathUtil.inRect(touchX, touchY, 0, 370, 80, 30)) {
						if (textSlot(textBuffer, softKeyTexts[0] & 0xFF, 0).length() > 0) {
							hit = 64;
						}
					} else if (MathUtil.inRect(touchX, touchY, 160, 370, 80, 30) && textSlot(textBuffer, softKeyTexts[1] & 0xFF, 0).length() > 0) {
						hit = 32;
					}
				}
			}
			regionFlags = hit;
		}
		int combined;
		// combined keeps the raw bits, so a redraw is requested even when actions clear them.
		int input = combined = flags | regionFlags;
		actions: {
			// The action block is a four-byte little-endian word with the command in its top byte
			// and four step fields, then a byte count and the entries. Each entry is opA and opB.
			// opA bit 0x80 adds a variable slot and an alternate opB that is used when that
			// variable is 0, and kinds 7–9 add a stats index. remaining counts bytes, so it drops
			// by 2, by 2 more and by 1 more for these parts.
			if (pendingPos > 0) {
				cursor = pendingPos;
				int flagHit = 0;
				int action = 0; int jumpTarget = -1; int clearMask = 0;
				int opcodeWord; int command = (opcodeWord = readInt()) >>> 24;
				for (int remaining = readByte(); remaining > 0; remaining -= 2) {
					int opA = readByte();
					int opB = readByte();
					int extra = 0;
					if ((opA & 0x80) != 0) {
						int slot = readByte();
						extra = readByte();
						remaining -= 2;
						if (vars[slot] == 0) {
							opB = extra;
						}
					}
					// The low four bits pick the action kind, and bits 4–6 pick which input bit,
					// 0–7, triggers it.
					int kind = opA & 0xF;
					int bit = (opA >> 4) & 7;
					if (kind == 7 || kind == 9 || kind == 8) {
						extra = readByte();
						remaining--;
					}
					if ((input & 1 << bit) != 0) {
						// Kinds 0 and 2 store linked variables and fall through to kinds 1 and 3.
						// Kind 1 jumps to screen opB and remembers the current one; kind 3 goes
						// back to it. Kinds 4 and 5 step variable opB, kind 6 queues menu action
						// opB, and kinds 7–9 write opB into stats.
						switch (kind) {
						case 0:
							loadVariables(true);
						case 1:
							previousScreen = screenId;
							jumpTarget = opB;
							break;
						case 2:
							loadVariables(true);
						case 3:
							jumpTarget = previousScreen;
							break;
						case 4:
							vars[opB]++;
							// With flags 0x83 (three values, wrapping), a value of 2 steps to 3
							// and becomes 0. Without 0x80 it stays at 2.
							if (vars[opB] >= (varFlags[opB] & 0x3F)) {
								if ((varFlags[opB] & 0x80) == 0) {
									vars[opB] = (varFlags[opB] & 0x3F) - 1;
									break;
								}
								vars[opB] -= (varFlags[opB] & 0x3F);
							}
							break;
						case 5:
							vars[opB]--;
							if (vars[opB] < 0) {
								if ((varFlags[opB] & 0x80) == 0) {
									vars[opB] = 0;
									break;
								}
								// Wrapping below zero lands on the top value, which is the count
								// minus 1.
								vars[opB] = (varFlags[opB] & 0x3F) - 1;
							}
							break;
						case 6:
							flagHit = 1;
							action = opB;
							loadVariables(true);
							break;
						case 7:
						case 8:
						case 9:
							stats[extra] = opB;
							break;
						}
						// Every triggered bit is removed from input after the commands run, so it
						// does not also move the selection.
						clearMask |= 1 << bit;
					}
				}
				// Command 255 means the block has no menu-specific handling. A handler may also
				// zero the mask to swallow the input.
				if (command != 255) {
					int mask = input;
					switch (menuId) {
					case 1:
						switch (command) {
						case 10:
						case 11:
							// In menu 1 commands 10 and 11, up, down or select force the text to
							// lay out again. Left or right reset the scroll and swallow the input
							// when variable 0 is in use, except on screens 14 and 34.
							if ((mask & 0xC) != 0 || (mask & 0x40) != 0) {
								lastDrawKey = -1;
							}
							if (screenId != 14 && screenId != 34 && (mask & 0x3) != 0 && (vars[0] > 0 || (varFlags[0] & 0x3f) > 0)) {
								scrollOffset = 0;
								mask = 0;
							}
							break;
						case 40:
							// Command 40 edits one letter of the new high-score name: vars[0] is
							// the position, and vars[1] is the letter, 0–25 for A–Z and any higher
							// value for a space. Select, or 0x10 on position 2, ends editing by
							// moving to screen 35 in hard mode and 16 otherwise. With vars[1] = 2,
							// up or down writes 'C'.
							if ((mask & 0x40) != 0 || ((mask & 0x10) != 0 && vars[0] == 2)) {
								if (GameState.isHard()) {
									setScreen(35);
								} else {
									setScreen(16);
								}
							} else if ((mask & 0xC) != 0) {
								char ch = ' ';
								if (vars[1] < 26) {
									ch = (char) (65 + vars[1]);
								}
								currentTextTable()[selectedRow].setCharAt(vars[0], ch);
							} else if ((mask & 0x13) != 0) {
								// Moving to another position loads that position's letter back
								// into vars[1], with a space becoming 26.
								char cur = currentTextTable()[selectedRow].charAt(vars[0]);
								int letter = 26;
								if (cur != ' ') {
									letter = cur - 'A';
								}
								vars[1] = letter;
							} else if ((mask & 0x800) != 0) {
								currentTextTable()[selectedRow].setCharAt(vars[0], ' ');
							}
							break;
						default:
							switch (command) {
							case 1:
								// Commands 1–5 apply option variables 0–4 when left, right or
								// select arrives. Menu 3 repeats the same handling.
								if ((mask & 3) != 0 || (mask & 0x40) != 0) {
									AppState.setSoundOn(vars[0] == 1, true);
								}
								break;
							case 2:
								if ((mask & 3) != 0 || (mask & 0x40) != 0) {
									// Tunes paused is stored inverted: variable value 0 means
									// paused, matching vars[1] in setScreen.
									AppState.setTunesPaused(vars[1] == 0);
								}
								break;
							case 3:
								if ((mask & 3) != 0 || (mask & 0x40) != 0) {
									// A short vibration follows when vibration ends up on.
									AppState.setVibrationOn(vars[2] == 1);
									if (AppState.isVibrationOn()) {
										AppState.vibrate(100);
									}
								}
								break;
							case 4:
								if ((mask & 3) != 0 || (mask & 0x40) != 0) {
									volume = vars[3];
								}
								break;
							case 5:
								if ((mask & 3) != 0 || (mask & 0x40) != 0) {
									GameState.setMusic(vars[4] == 1);
								}
								break;
							}
							break;
						}
						break;
					case 3:
						switch (command) {
						case 1:
							if ((mask & 3) != 0 || (mask & 0x40) != 0) {
								AppState.setSoundOn(vars[0] == 1, true);
							}
							break;
						case 2:
							if ((mask & 3) != 0 || (mask & 0x40) != 0) {
								AppState.setTunesPaused(vars[1] == 0);
							}
							break;
						case 3:
							if ((mask & 3) != 0 || (mask & 0x40) != 0) {
								AppState.setVibrationOn(vars[2] == 1);
								if (AppState.isVibrationOn()) {
									AppState.vibrate(100);
								}
							}
							break;
						case 4:
							if ((mask & 3) != 0 || (mask & 0x40) != 0) {
								volume = vars[3];
							}
							break;
						case 5:
							if ((mask & 3) != 0 || (mask & 0x40) != 0) {
								GameState.setMusic(vars[4] == 1);
							}
							break;
						}
						break;
					}
					input = mask;
				}
				input &= ~clearMask;
				// The jump runs before the menu actions, so an action can follow a screen change.
				if (jumpTarget >= 0) {
					setScreen(jumpTarget);
				}
				// Menu actions end the step. In menu 1, most actions call a GameState method and
				// then AppState.setNext(5); 7 exits and 8 moves to state 8. Menu 2's action 0 sets
				// sound from stats[1], saves and moves on. In menu 3, actions 0, 1 and 3 reach
				// Game.resume, while the others leave through break actions before it.
				if (flagHit != 0) {
					switch (menuId) {
					case 1:
						switch (action) {
						case 0:
							GameState.reset();
							AppState.setNext(5);
							break;
						case 1:
						case 2:
							// stats[0] holds the value that a linked variable stored there. Action
							// 1 passes true and action 2 passes false.
							GameState.setLevel(stats[0], action == 1);
							AppState.setNext(5);
							break;
						case 3:
							GameState.nextLevel();
							AppState.setNext(5);
							break;
						case 4:
							GameState.prevLevel();
							AppState.setNext(5);
							break;
						case 5:
							GameState.skipStage();
							AppState.setNext(5);
							break;
						case 6:
							GameState.setPlayer(vars[0]);
							AppState.setNext(5);
							break;
						case 7:
							AppProperties.exit();
							break;
						case 8:
							AppState.setNext(8);
							break;
						}
						break;
					case 2:
						switch (action) {
						case 0:
							AppState.setSoundOn(stats[1] == 0, true);
							saveSettings();
							AppState.setNext(2);
							break;
						}
						break;
					case 3:
						switch (action) {
						case 0:
							saveSettings();
							// When tunes are not paused, tune 15 plays if it can be played and
							// the game is extended, hard or cannot play 6. Otherwise tune 6
							// plays.
							if (!AppState.isTunesPaused()) {
								AppState.stopTune();
								if (AppState.hasTune(15)
										&& (GameState.isExtended() || GameState.isHard() || !AppState.hasTune(6))) {
									AppState.playTune(15);
									break;
								}
								AppState.playTune(6);
							}
							break;
						case 1:
						case 3:
							break;
						case 2:
							AppState.setNext(3);
							break actions;
						case 4:
							AppState.setNext(5);
							break actions;
						// Action 5 calls GameState.fail and then runs action 10's step.
						case 5:
							GameState.fail();
						case 10:
							AppState.setNext(12);
							break actions;
						case 6:
							GameState.win();
							AppState.setNext(5);
							break actions;
						case 7:
							AppState.setNext(3);
							break actions;
						case 8:
							if (GameState.isOver()) {
								GameState.nextLevel();
							} else {
								GameState.prevLevel();
							}
							AppState.setNext(5);
							break actions;
						case 9:
							GameState.loseLife();
							AppState.setNext(3);
							break actions;
						default:
							break actions;
						}
						Game.resume();
						AppState.setNext(6);
						break;
					}
					break actions;
				}
				// Direction steps are clamped to 0 through selectableCount - 1.
				if (selectableCount != 0) {
					// each direction's step is a signed 6-bit field of the opcode word
					if (input == 1) {
						// Input 1 uses bits 12–17 of the word, input 2 bits 18–23, input 4 bits
						// 0–5 and input 8 bits 6–11, each sign-extended so that 0x3F is -1. Only
						// an input equal to exactly one of these bits moves the focus;
						// combinations do nothing.
						selectedIndex += (opcodeWord << 14) >> 26;
					}
					if (input == 2) {
						selectedIndex += (opcodeWord << 8) >> 26;
					}
					if (input == 4) {
						selectedIndex += (opcodeWord << 26) >> 26;
					}
					if (input == 8) {
						selectedIndex += (opcodeWord << 20) >> 26;
					}
					selectedIndex = MathUtil.clamp(selectedIndex, 0, selectableCount - 1);
					// With scroll counter 1 active, the table at [9] gives each item's position.
					// The window start [6] moves up while the item is above it, and down while the
					// item lies past the start plus the span [8], with index [5] kept within 0 to
					// [7].
					if (scrollState[7] > 0) {
						int pos = (data[scrollState[9] + (selectedIndex << 1)] & 0xFF) |
								((data[scrollState[9] + (selectedIndex << 1) + 1] & 0xFF) << 8);
						while (pos < scrollState[6] && scrollState[5] > 0) {
							scrollState[5]--;
							scrollState[6] = (data[scrollState[9] + (scrollState[5] << 1)] & 0xFF) |
									((data[scrollState[9] + (scrollState[5] << 1) + 1] & 0xFF) << 8);
						}
						while (pos > scrollState[6] + scrollState[8] && scrollState[5] < scrollState[7]) {
							scrollState[5]++;
							scrollState[6] = (data[scrollState[9] + (scrollState[5] << 1)] & 0xFF) |
									((data[scrollState[9] + (scrollState[5] << 1) + 1] & 0xFF) << 8);
						}
					}
				}
			}
			// Without scroll counter 1, up and down scroll the laid-out text by one page. An
			// offset below 0 becomes 0, and a step that would reach the last line count is
			// refused.
			if (scrollState[7] < 0) {
				if ((input & 4) != 0 && (scrollOffset -= scrollStep) < 0) {
					scrollOffset = 0;
				}
				if ((input & 8) != 0 && scrollOffset + scrollStep < scrollLimit) {
					scrollOffset += scrollStep;
				}
			}
			// Counter 0 follows left and right. Counter 1 follows up and down only when nothing is
			// selectable, because otherwise those keys move the focus.
			updateCounter(input, 1, 0);
			if (selectableCount == 0) {
				updateCounter(input, 4, 5);
			}
		}
		// A released touch is used once; its position and touchInput are cleared here.
		if (isTouchPending()) {
			touchActive = false;
			touchX = -1;
			touchY = -1;
			touchInput = 0;
		}
		if (combined != 0) {
			redrawCount = 1;
		}
	}

	/**
	 * Slots are reused from index 0 after each full redraw.
	 */
	private static void addHitRegion(int flag, int x, int y, int w, int h) {
		buttonRects[buttonCount][0] = flag;
		buttonRects[buttonCount][1] = x;
		buttonRects[buttonCount][2] = y;
		buttonRects[buttonCount][3] = w;
		buttonRects[buttonCount][4] = h;
		buttonCount++;
	}

	/**
	 * Stores a touch. update acts on it only once held is false.
	 */
	public static void setTouch(int x, int y, boolean held) {
		touchX = x;
		touchY = y;
		touchHeld = held;
		touchActive = true;
	}

	/**
	 * A positive value replaces the default 64 that a region hit produces.
	 */
	public static void setTouchInput(int input) {
		touchInput = input;
	}

	/**
	 * Walks one node of the page's region tree at cursor, in the layout renderRegion reads,
	 * without drawing, and stores the boxes of selectable template regions in hitBoxes. region is
	 * the running count of selectable regions and is returned updated. Flag 1 from a scrolling
	 * parent shifts children by the counters' offsets. Flag 2 marks children outside counter 1's
	 * window, so they are counted but get no box.
	 */
	private static int parseRegions(int region, int flags, int dx, int dy) {
		int opcode = readByte();
		for (int i = 0; i < 4; i++) {
			cells[i] = readShort();
		}
		if ((flags & 0x1) != 0) {
			flags = 0;
			cells[0] -= scrollState[1];
			cells[1] -= scrollState[6];
			if (scrollState[7] > 0 && (cells[1] < 0 || cells[1] >= scrollState[8])) {
				flags = 2;
			}
		}
		cells[0] += dx;
		cells[1] += dy;
		int x = cells[0];
		int y = cells[1];
		int children;
		// Opcodes with low bits 0 or 1 are groups with children. Bits 0x80, 0x40 and 0x20 each add
		// one byte, 0x20 also makes the children scroll, and 0x10 shifts the group by counter 0's
		// offset.
		if ((opcode & 3) < 2) {
			children = readByte();
			if ((opcode & 0x80) != 0) {
				cursor++;
			}
			if ((opcode & 0x40) != 0) {
				cursor++;
			}
			if ((opcode & 0x20) != 0) {
				cursor++;
				flags = 1;
			}
			if ((opcode & 0x10) != 0) {
				x -= scrollState[1];
			}
			System.arraycopy(cells, 0, cells, 4, 4);
		} else {
			// Low bits 3 mark a template instance: a template id and a patch list, then, when 0x80
			// is set, a selectable action block.
			if ((opcode & 3) == 3) {
				cursor++;
				// Each patch is skipped the way readElements reads it: two bytes and a flags byte,
				// then one variable byte for flag 0x80 or flags & 7 literal bytes.
				int count = readByte();
				for (int i = 0; i < count; i++) {
					cursor += 2;
					int sub;
					if (((sub = readByte()) & 0x80) != 0) {
						cursor++;
					} else {
						cursor += (sub & 7);
					}
				}
				// The box records the start of the action block, the same position renderRegion
				// gives pendingPos. Regions past the 32 boxes are still counted. The block is four
				// bytes followed by a length-prefixed entry list.
				if ((opcode & 0x80) != 0) {
					if ((flags & 2) == 0 && region < 32) {
						hitBoxes[region][0] = cursor;
						hitBoxes[region][1] = cells[0];
						hitBoxes[region][2] = cells[1];
						hitBoxes[region][3] = cells[2];
						hitBoxes[region][4] = cells[3];
					}
					cursor += 4;
					int skip = readByte();
					cursor += skip;
					region++;
				}
				return region;
			}
			// Low bits 2 mark a plain element of two bytes with no children.
			cursor += 2;
			children = 0;
		}
		// Children are placed relative to this node's own position.
		for (int i = 0; i < children; i++) region = parseRegions(region, flags, x, y);
		return region;
	}

	/**
	 * Repaints the whole screen only while redrawCount is positive. It reads the page header at
	 * readPos, renders the region tree from a fresh copy of the element block, draws the footer
	 * element flush with the bottom, then draws the soft keys.
	 */
	public static void draw(Graphics g) {
		updateScrollFlags();
		graphics = g;
		if (redrawCount > 0) {
			redrawCount--;
			buttonCount = 0;
			g.setClip(0, 0, 240, 400);
			// Menu 3 screens 2 and 3 keep whatever is already drawn beneath them.
			if (menuId != 3 || (screenId != 3 && screenId != 2)) {
				menuBgSprite.draw(g, 0, 0, 20);
			}
			if (pageOffset >= 0) {
				readPos = pageOffset;
				// Header byte 0 is the soft-key font and byte 1 their text style. Byte 6 names the
				// footer element, with 255 meaning none.
				int cnt1 = readDataByte();
				int cnt2 = readDataByte();
				readDataByte(); readDataByte();
				readDataByte(); readDataByte();
				int flagByte = readDataByte();
				readDataByte(); readDataByte();
				int len1 = readDataByte();
				readPos = (readPos += len1) + 2; int len2 = readDataByte(); readPos += len2;
				int len3 = readDataByte(); readPos += len3;
				// A fresh copy comes first, so patches from the last frame are gone.
				copyDataBlock();
				renderRegion(0, 0, 0, 0);
				int left = cnt2;
				int top = cnt1;
				// The footer's offset comes from the element table at the start of decodedData,
				// two bytes per id. It is drawn at its measured height at y = 400 - height.
				if (flagByte != 255) {
					copyDataBlock();
					int elementPos;
					int height = measureHeight(elementPos = ((decodedData[flagByte << 1] & 0xFF) |
							((decodedData[(flagByte << 1) + 1] & 0xFF) << 8)));
					drawElement(elementPos, true, 0, 400 - height, 240, height, 0, 0);
				}
				// Centres the font in the 30-pixel soft-key bar: a font 16 high gives 370 + 7 + 1
				// = 378.
				int yPos = 370 + (30 - getFontHeight(top)) / 2 + 1;
				graphics.setClip(0, 0, 240, 400);
				TextBuffer t1;
				if ((t1 = textSlot(textBuffer, softKeyTexts[0] & 0xFF, 0)).length() > 0) {
					drawTiled(0, 370, 80, 30);
					drawString(40, yPos, top, t1, t1.length(), left, 17);
				}
				TextBuffer t2;
				if ((t2 = textSlot(textBuffer, softKeyTexts[1] & 0xFF, 0)).length() > 0) {
					drawTiled(160, 370, 80, 30);
					drawString(200, yPos, top, t2, t2.length(), left, 17);
				}
			}
		}
	}

	/**
	 * Draws slot text with font 1 and style 0. sx is passed as the slot index and sy as the
	 * anchor.
	 */
	public static void drawText(Graphics g, int x, int y, int slot, int sx, int sy) {
		graphics = g;
		TextBuffer t1 = textSlot(textBuffer, slot, sx);
		drawString(x, y, 1, t1, t1.length(), 0, sy);
	}

	/**
	 * Reads zero-terminated bytes at readPos into the buffer, one char per byte, and leaves
	 * readPos past the zero.
	 */
	private static String readString(StringBuffer buffer) {
		buffer.setLength(0);
		int i = 0;
		char ch;
		while ((ch = (char) readDataByte()) != 0) {
			buffer.insert(i, ch);
			i++;
		}
		return buffer.toString();
	}

	/**
	 * readByte, readShort and readInt read little-endian values at cursor and advance it.
	 */
	private static int readByte() { int v1 = data[cursor] & 0xFF; cursor++; return v1; }

	private static int readShort() { int v1 = (data[cursor] & 0xFF) | ((data[cursor + 1] & 0xFF) << 8); cursor += 2; return v1; }

	private static int readInt() {
		int v1 = (data[cursor] & 0xFF) |
				((data[cursor + 1] & 0xFF) << 8) |
				((data[cursor + 2] & 0xFF) << 16) |
				((data[cursor + 3] & 0xFF) << 24);
		cursor += 4;
		return v1;
	}

	/**
	 * Same as readByte, but on readPos.
	 */
	private static int readDataByte() { int v1 = data[readPos] & 0xFF; readPos++; return v1; }

	/**
	 * Loads the text for slot + index into base, fills activeText with runtime values for the
	 * slots this menu handles, and merges them into the text through withParts. merge starts at 1,
	 * so every slot of menus 1 and 2 is merged with whatever activeText holds, while menu 3 slots
	 * without a case are not merged.
	 */
	private static TextBuffer textSlot(TextBuffer base, int slot, int index) {
		RecordStore.setText(slot + index, base);
		// All eight scratch slots are cleared, so numbers from an earlier call do not linger.
		for (int i = 0; i < 8; i++) {
			textSlots[i].setLength(0);
		}
		int merge = 1;
		switch (menuId) {
		case 1:
			switch (slot) {
			// These slots pull five more texts into menuText and pass them as parts.
			case -19:
			case -18:
			case -12:
				RecordStore.setText(34, menuText[0]);
				RecordStore.setText(35, menuText[1]);
				RecordStore.setText(36, menuText[2]);
				RecordStore.setText(79, menuText[3]);
				RecordStore.setText(80, menuText[4]);
				activeText[0] = menuText[0];
				activeText[1] = menuText[1];
				activeText[2] = menuText[2];
				activeText[3] = menuText[3];
				activeText[4] = menuText[4];
				break;
			case 40:
				textSlots[0].append(AppProperties.get("MIDlet-Version"));
				activeText[0] = textSlots[0];
				break;
			case 57:
				TextBuffer[] table = currentTextTable();
				// The name table of the current mode supplies the five names.
				for (int i = 0; i < table.length; i++) activeText[i] = table[i];
				break;
			case 62:
				if (GameState.isHard()) {
					// index picks the score row, 0–4.
					textSlots[0].setValue(stats[index + 15]);
				} else {
					textSlots[0].setValue(stats[index + 10]);
				}
				activeText[0] = textSlots[0];
				break;
			case 68:
				// With selectedRow at -1, the slot stays empty.
				if (selectedRow != -1) {
					if (GameState.isHard()) {
						textSlots[0].setValue(stats[15 + selectedRow]);
					} else {
						textSlots[0].setValue(stats[10 + selectedRow]);
					}
				}
				activeText[0] = textSlots[0];
				break;
			case 69:
				textSlots[0].setLength(1);
				// One letter of the name being entered. A selectedRow of -1 falls back to row 0.
				textSlots[0].setCharAt(0, currentTextTable()[MathUtil.max(selectedRow, 0)].charAt(index));
				activeText[0] = textSlots[0];
				break;
			case 111:
				// Only screen 39 with index 2 replaces the text with record text 128.
				if (screenId == 39 && index == 2) {
					RecordStore.setText(128, base);
				}
				break;
			}
			break;
		case 3:
			switch (slot) {
			case -15:
			case 219:
				// Indexes 0, 2, 5 and 8 swap in texts 249–252; other indexes keep the slot's text.
				switch (index) {
				case 0:
					RecordStore.setText(249, base);
					break;
				case 2:
					RecordStore.setText(250, base);
					break;
				case 5:
					RecordStore.setText(251, base);
					break;
				case 8:
					RecordStore.setText(252, base);
					break;
				}
				break;
			case -9:
			case 207:
				textSlots[0].setValue(GameState.getScore());
				activeText[0] = textSlots[0];
				break;
			case -8:
			case 205:
			case 246:
				textSlots[0].setValue(GameState.getGold());
				activeText[0] = textSlots[0];
				break;
			case 153:
				textSlots[0].setValue(GameState.getLevel() + 1);
				activeText[0] = textSlots[0];
				break;
			case 154:
				textSlots[0].setValue(GameState.getLives());
				activeText[0] = textSlots[0];
				break;
			case 159:
				switch (index) {
				case 0:
				case 1:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					textSlots[0].setValue(GameState.getMonstersLeft());
					activeText[0] = textSlots[0];
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					// The text shown is 155 plus the sprite number of character 0.
					RecordStore.setText(155 + EntityList.getCharacterSprite(0), menuText[0]);
					activeText[0] = menuText[0];
					break;
				default:
					merge = 0;
				}
				break;
			case 203:
				textSlots[0].setValue(GameState.getHealth());
				activeText[0] = textSlots[0];
				break;
			case 209: {
				int v = GameState.getStage() + 1;
				textSlots[0].setValue(v);
				activeText[0] = textSlots[0];
				break;
			}
			case 212:
				textSlots[0].setValue(GameState.getMaxLevel() + 1);
				activeText[0] = textSlots[0];
				break;
			case 213:
				textSlots[0].setValue(GameState.getLevel() + 1);
				activeText[0] = textSlots[0];
				break;
			case 247:
				textSlots[0].setValue(GameState.getLevelsWon() + 1);
				activeText[0] = textSlots[0];
				break;
			default:
				merge = 0;
				break;
			}
			break;
		}
		if (merge != 0) {
			base = base.withParts(activeText);
		}
		return base;
	}

	/**
	 * font is an index into the font table, not into sprites.
	 */
	private static void drawString(int x, int y, int font, TextBuffer text, int length, int style, int anchor) {
		getFont(font).drawGlyphs(text, length, graphics, x, y, style, anchor);
	}

	/**
	 * RecordStore.layoutText fills lineStarts for the given width, and its entry 0 becomes
	 * scrollLimit. scrollStep is lines per view, so a 120-pixel box with 15-pixel lines shows 8.
	 */
	private static void layoutText(int font, TextBuffer text, int length, int width, int height) {
		sprites[data[spriteTableOffset + font * 6] & 0xFF].getFrameData(0);
		scrollLimit = (lineStarts = RecordStore.layoutText(text, length, lineStarts, width))[0];
		scrollStep = height / RecordStore.getLineHeight();
		updateScrollFlags();
	}

	/**
	 * The height is byte 1 of the font entry plus signed byte 4, so 14 and -2 give 12.
	 */
	public static int getFontHeight(int index) {
		return (data[spriteTableOffset + index * 6 + 1] & 0xFF) + data[spriteTableOffset + index * 6 + 4];
	}

	/**
	 * Draws at most one view of lines starting at offset. With 10 lines, offset 8 and step 4, only
	 * 2 are drawn.
	 */
	private static void drawLines(int offset, int x, int y, int font, TextBuffer text, int anchor) {
		int lines = MathUtil.min(scrollStep, scrollLimit - offset);
		getFont(font).drawGlyphsAt(text, lineStarts, offset + 1, lines, graphics, x, y, anchor);
	}

	// lays out a grid of cells; the middle row and column repeat to fill the area
	private static void drawLayout(int pos, int x, int y, int w, int h, int cols, int rows, int focus) {
		// The first pass takes column widths from the first row and row heights from the first
		// column, while pos moves past every cell.
		int[] widths = new int[] {0, 0, 0};
		int[] heights = new int[] {0, 0, 0};
		pos += 2;
		int start = pos;
		for (int r = 0; r < rows; r++) {
			for (int col = 0; col < cols; col++) {
				if (r == 0) {
					widths[col] = measureCellWidth(pos);
				}
				if (col == 0) {
					heights[r] = measureHeight(pos);
				}
				pos += measureElement(pos);
			}
		}
		int rowPos = start;
		int colPos = y;
		for (int r = 0; r < rows; r++) {
			int reps = 1;
			// The middle row repeats to fill the space the outer rows leave. h = 100 with heights
			// 10, 20 and 10 gives 80 / 20 + 1 = 5 rows, the last one clipped or covered.
			if (r == 1) {
				reps = (h - (heights[0] + heights[2])) / heights[1] + 1;
			}
			int cellPos = rowPos;
			for (; reps > 0; reps--) {
				int cx = x;
				rowPos = cellPos;
				for (int col = 0; col < cols; col++) {
					int cnt = 1;
					if (col == 1) {
						cnt = (w - (widths[0] + widths[2])) / widths[1] + 1;
					}
					for (; cnt > 0; cnt--) {
						drawElement(rowPos, false, cx, colPos, widths[col], heights[r], 0, focus);
						cx += widths[col];
					}
					// After the middle column, the last column is pinned to the right edge, and
					// the last row likewise to the bottom.
					if (col == 1) {
						cx = x + w - widths[2];
					}
					rowPos += measureElement(rowPos);
				}
				colPos += heights[r];
			}
			if (r == 1) {
				colPos = y + h - heights[2];
			}
		}
	}

	/**
	 * Width of an element by type, for layout: a sprite frame, a stored width, three parts side by
	 * side, or a repeated sprite's width times its count. Unknown types give 0.
	 */
	private static int measureCellWidth(int p) {
		int width = 0;
		switch (decodedData[p] & 0xFF) {
		case 1:
			width = sprites[decodedData[p + 2] & 0xFF].getFrameWidth(decodedData[p + 3] & 0xFF);
			break;
		case 3:
			width = sprites[decodedData[p + 2] & 0xFF].getFrameWidth(0);
			break;
		case 4:
		case 10:
			p += 2;
			for (int i = 0; i < 3; i++) { width += measureCellWidth(p); p += measureElement(p); }
			break;
		case 5:
			width = decodedData[p + 2] & 0xFF;
			break;
		case 6:
			width = sprites[decodedData[p + 2] & 0xFF].getFrameWidth(0) * (decodedData[p + 3] & 0xFF);
			break;
		case 7:
		case 8:
		case 12:
			width = decodedData[p + 2] & 0xFF;
			break;
		case 11:
			p += 2;
			width = measureCellWidth(p);
			break;
		case 16:
			width = decodedData[p + 2] & 0xFF;
			break;
		}
		return width;
	}

	/**
	 * Height of an element by type. Type 4 adds the heights of its three rows, and type 11 of its
	 * three stacked parts.
	 */
	private static int measureHeight(int p) {
		int height = 0;
		switch (decodedData[p] & 0xFF) {
		case 1:
			height = sprites[decodedData[p + 2] & 0xFF].getFrameHeight(decodedData[p + 3] & 0xFF);
			break;
		case 3:
			height = sprites[decodedData[p + 2] & 0xFF].getFrameHeight(0);
			break;
		case 4:
			p += 2;
			for (int i = 0; i < 3; i++) {
				height += measureHeight(p);
				for (int j = 0; j < 3; j++) { p += measureElement(p); }
			}
			break;
		case 5:
			height = decodedData[p + 3] & 0xFF;
			break;
		case 6:
			height = sprites[decodedData[p + 2] & 0xFF].getFrameHeight(0);
			break;
		case 7:
		case 8:
		case 12:
			height = decodedData[p + 3] & 0xFF;
			break;
		case 10:
			p += 2;
			height = measureHeight(p);
			break;
		case 11:
			p += 2;
			for (int i = 0; i < 3; i++) {
				height += measureHeight(p);
				p += measureElement(p);
			}
			break;
		case 16:
			height = decodedData[p + 3] & 0xFF;
			break;
		}
		return height;
	}

	/**
	 * Draws element p clipped to the cell. Byte p+1 is a visible flag; 0 skips the element but not
	 * the focus decoration. alignMode 1 anchors at the right edge and 2 at the centre, others at
	 * the left. keepSize false lets a box use its own stored size.
	 */
	private static void drawElement(int p, boolean keepSize, int x, int y, int w, int h, int alignMode, int focus) {
		int align;
		graphics.setClip(x, y, w, h);
		if (alignMode == 1) {
			x += w;
			align = 8;
		} else if (alignMode == 2) {
			x += w / 2;
			align = 1;
		} else {
			align = 4;
		}
		switch (decodedData[p] & 0xFF) {
		case 1:
			if (decodedData[p + 1] != 0) {
				sprites[decodedData[p + 2] & 0xFF].drawFrame(graphics, x, y, decodedData[p + 3] & 0xFF, decodedData[p + 4] & 0xFF, align);
			}
			break;
		case 3:
			if (decodedData[p + 1] != 0) {
				sprites[decodedData[p + 2] & 0xFF].drawFrame(graphics, x, y, 0, decodedData[p + 3] & 0xFF, align);
			}
			break;
		case 4:
			if (decodedData[p + 1] != 0) {
				drawLayout(p, x, y, w, h, 3, 3, focus);
			}
			break;
		case 5:
			if (decodedData[p + 1] != 0) {
				if (!keepSize) {
					w = decodedData[p + 2] & 0xFF;
					h = decodedData[p + 3] & 0xFF;
				}
				graphics.setClip(0, 0, 240, 400);
				// shadow, fill, then border
				if (decodedData[p + 13] < 0) {
					// A negative byte 13 means its high bit is set, which turns the shadow on.
					graphics.setColor(packColor(decodedData[p + 10], decodedData[p + 11], decodedData[p + 12]));
					graphics.fillRect(x + 1, y + 1, w, h);
				}
				graphics.setColor(packColor(decodedData[p + 4], decodedData[p + 5], decodedData[p + 6]));
				graphics.fillRect(x, y, w, h);
				graphics.setColor(packColor(decodedData[p + 7], decodedData[p + 8], decodedData[p + 9]));
				graphics.drawRect(x, y, w - 1, h - 1);
			}
			break;
		case 6:
			if (decodedData[p + 1] != 0) {
				int limit;
				// A four-byte big-endian amount below the maximum in byte 4 shortens the row: an
				// amount of 3 out of 5 on a 100-pixel row leaves 60 pixels.
				if ((limit = (decodedData[p + 5] & 0xFF) << 24 | (decodedData[p + 6] & 0xFF) << 16 | (decodedData[p + 7] & 0xFF) << 8 | decodedData[p + 8] & 0xFF) < decodedData[p + 4]) {
					w = limit * w / decodedData[p + 4];
				}
				graphics.setClip(x, y, w, h);
				for (int i = decodedData[p + 3] & 0xFF; i > 0; i--) {
					sprites[decodedData[p + 2] & 0xFF].drawFrame(graphics, x, y, 0, decodedData[p + 9] & 0xFF, align);
					x += sprites[decodedData[p + 2] & 0xFF].getFrameWidth(0);
				}
			}
			break;
		case 7:
			if (decodedData[p + 1] != 0) {
				// The slot id is big-endian in bytes 4–5, the index is in byte 6, the font in 7
				// and the style in 8.
				TextBuffer t1 = textSlot(textBuffer, (decodedData[p + 4] & 0xFF) << 8 | decodedData[p + 5] & 0xFF, decodedData[p + 6] & 0xFF);
				drawString(x, y, decodedData[p + 7] & 0xFF, t1, t1.length(), decodedData[p + 8] & 0xFF, (0x10 | align));
			}
			break;
		case 8:
			if (decodedData[p + 1] != 0) {
				int key1 = (decodedData[p + 4] & 0xFF) << 8 | decodedData[p + 5] & 0xFF;
				int key2 = decodedData[p + 6] & 0xFF;
				TextBuffer t1 = textSlot(textBuffer, key1, key2);
				// re-layout only when the element or its text changed
				if (lastDrawKey != (p << 16 | key1 + key2)) {
					// The key joins the position with key1 + key2. The sum binds before the or, so
					// slot 5 with index 1 and slot 4 with index 2 share a key.
					lastDrawKey = p << 16 | key1 + key2;
					layoutText(decodedData[p + 7] & 0xFF, t1, t1.length(), w, h);
				}
				drawLines(scrollOffset, x, y, decodedData[p + 7] & 0xFF, t1, align);
			}
			break;
		case 10:
			if (decodedData[p + 1] != 0) {
				drawLayout(p, x, y, w, h, 3, 1, focus);
			}
			break;
		case 11:
			if (decodedData[p + 1] != 0) {
				drawLayout(p, x, y, w, h, 1, 3, focus);
			}
			break;
		case 12:
			if (decodedData[p + 1] != 0) {
				// Number box, with the digit count in byte 2 and a zero-pad flag in byte 3. With 4
				// digits, no pad and 57, the divisors 1000 down to 1 give "57", and with pad
				// "0057". The last digit is written in every case, so 0 shows "0", and a negative
				// value gets a leading '-'.
				int num = (decodedData[p + 6] & 0xFF) << 24 | (decodedData[p + 7] & 0xFF) << 16 | (decodedData[p + 8] & 0xFF) << 8 | decodedData[p + 9] & 0xFF;
				byte digits = decodedData[p + 2];
				byte pad = decodedData[p + 3];
				byte digitsLeft = digits;
				int rem = num;
				int len = 0;
				if (rem < 0) {
					charBuf[0] = 45;
					rem = -rem;
					len = 1;
				}
				int div = 1;
				for (int i = digitsLeft - 1; i > 0; i--) {
					div *= 10;
				}
				for (int i = digitsLeft; i > 0; i--) {
					int digit = rem / div % 10;
					if (i == 1 || pad != 0 || digit != 0) {
						charBuf[len] = (char) (digit + 48);
						pad = 1;
						len++;
					}
					div /= 10;
				}
				int n = len;
				drawString(x, y, decodedData[p + 4] & 0xFF, new TextBuffer(charBuf, n), n,
						decodedData[p + 5] & 0xFF, (0x10 | align));
			}
			break;
		case 16:
			if (decodedData[p + 1] != 0) {
				w = decodedData[p + 2] & 0xFF;
				h = decodedData[p + 3] & 0xFF;
				int kind = decodedData[p + 4] & 0xFF;
				int v1 = (decodedData[p + 5] & 0xFF) << 24 | (decodedData[p + 6] & 0xFF) << 16 | (decodedData[p + 7] & 0xFF) << 8 | decodedData[p + 8] & 0xFF;
				int v2 = (decodedData[p + 9] & 0xFF) << 24 | (decodedData[p + 10] & 0xFF) << 16 | (decodedData[p + 11] & 0xFF) << 8 | decodedData[p + 12] & 0xFF;
				// Kind 1 draws a button, kind 2 a picture chosen by screen and sub, and kind 10 a
				// scrolling text box with arrows.
				int sub = v1; int sh = h; int sw = w; int sx = x;
				switch (kind) {
				case 1:
					drawTiled(sx, y, sw, sh);
					break;
				case 2: {
					graphics.setClip(0, 0, 240, 400);
					int cy = y + sh / 2;
					switch (screenId) {
					case 20:
						enemiesSprite.drawFrame(graphics, sx, cy, sub, 0, 20);
						break;
					case 22:
						// Two-frame pickups are drawn half a width left and right of the centre.
						switch (sub) {
						case 0:
							pickupsSprites.drawFrame(graphics, sx - sw / 2, cy, 1, 0);
							pickupsSprites.drawFrame(graphics, sx + sw / 2, cy, 2, 0);
							break;
						case 1:
							pickupsSprites.drawFrame(graphics, sx, cy, 0, 0);
							break;
						case 2:
							pickupsSprites.drawFrame(graphics, sx - sw / 2, cy, 6, 0);
							pickupsSprites.drawFrame(graphics, sx + sw / 2, cy, 7, 0);
							break;
						case 3:
							pickupsSprites.drawFrame(graphics, sx - sw / 2, cy, 4, 0);
							pickupsSprites.drawFrame(graphics, sx + sw / 2, cy, 5, 0);
							break;
						case 4:
							pickupsSprites.drawFrame(graphics, sx, cy, 16, 0);
							break;
						case 5:
							pickupsSprites.drawFrame(graphics, sx - sw / 2, cy, 8, 0);
							pickupsSprites.drawFrame(graphics, sx + sw / 2, cy, 9, 0);
							break;
						case 6:
							pickupsSprites.drawFrame(graphics, sx - sw * 5 / 4, cy, 13, 0);
							pickupsSprites.drawFrame(graphics, sx - sw * 3 / 4, cy, 15, 0);
							pickupsSprites.drawFrame(graphics, sx - sw / 4, cy, 11, 0);
							pickupsSprites.drawFrame(graphics, sx + sw / 4, cy, 10, 0);
							pickupsSprites.drawFrame(graphics, sx + sw * 3 / 4, cy, 12, 0);
							pickupsSprites.drawFrame(graphics, sx + sw * 5 / 4, cy, 14, 0);
							break;
						}
						break;
					case 29:
					case 38:
						qEnemiesSprite.drawFrame(graphics, sx, cy, sub, 0, 20);
						break;
					case 30:
					case 39: {
						int frameIdx = 0;
						switch (sub) {
						case 0:
							frameIdx = 0;
							break;
						case 1:
							frameIdx = 1;
							break;
						case 2:
							frameIdx = 2;
							break;
						case 3:
							frameIdx = 3;
							break;
						}
						qPickupsSprites.drawFrame(graphics, sx, cy, frameIdx, 0);
						break;
					}
					}
					break;
				}
				case 10: {
					TextBuffer t1 = textSlot(textBuffer, sub, v2);
					if (lastDrawKey != 0) {
						lastDrawKey = 0;
						layoutText(0, t1, t1.length(), sw, sh);
					}
					int pad = (scrollUdSprite.getHeight() >> 1) + 2;
					// The box height is the text height, capped at the cell height, plus pad on
					// both sides. A 100-pixel cell with 4 visible lines of 15 and a pad of 6 gives
					// 60 + 12 = 72, centred on the cell.
					int span = MathUtil.min(sh, MathUtil.min(scrollStep, scrollLimit) * RecordStore.getLineHeight()) + (pad << 1);
					drawNineSlice(graphics, buttonSprite, sx - pad, y + (sh >> 1) - (span >> 1), sw + (pad << 1), span);
					if (canScrollUp) {
						drawScrollUp(sx + (sw >> 1) - (pad >> 1), y + (sh >> 1) - (span >> 1), pad, pad);
					}
					if (canScrollDown) {
						drawScrollDown(sx + (sw >> 1) - (pad >> 1), y + (sh >> 1) + (span >> 1) - pad, pad, pad);
					}
					drawLines(scrollOffset, sx + (sw >> 1), y + (sh >> 1) - (span >> 1) + pad, 0, t1, 17);
					break;
				}
				}
			}
			break;
		}
		// Focus values 1–6 draw arrows that also register hit areas, with 5 and 6 drawn only when
		// the text can scroll that way. Menu 1 adds bars, character pictures and value markers.
		if (focus != 0) {
			switch (focus) {
			case 1:
				drawScrollLeft(x, y, w, h);
				break;
			case 2:
				drawScrollRight(x, y, w, h);
				break;
			case 3:
				drawScrollUp(x, y, w, h);
				break;
			case 4:
				drawScrollDown(x, y, w, h);
				break;
			case 5:
				if (canScrollUp) {
					drawScrollUp(x, y, w, h);
				}
				break;
			case 6:
				if (canScrollDown) {
					drawScrollDown(x, y, w, h);
				}
				break;
			}
			switch (menuId) {
			case 1:
				switch (focus) {
				case 10:
					if (GameState.isExtended() || GameState.isHard()) {
						// Bars show a column of the character's row in EntityList.table. Extended
						// and hard modes use row vars[0] + 4 and a scale of 10.
						drawBar(x, y, w, h, EntityList.table[vars[0] + 4][9], 10);
					} else {
						drawBar(x, y, w, h, EntityList.table[vars[0]][9], 2);
						return;
					}
					return;
				case 11:
					if (GameState.isExtended() || GameState.isHard()) {
						drawBar(x, y, w, h, EntityList.table[vars[0] + 4][3], 10);
					} else {
						drawBar(x, y, w, h, EntityList.table[vars[0]][3], 2);
						return;
					}
					return;
				case 12:
					if (GameState.isExtended() || GameState.isHard()) {
						drawBar(x, y, w, h, EntityList.table[vars[0] + 4][7], 10);
					} else {
						drawBar(x, y, w, h, EntityList.table[vars[0]][7], 3);
						return;
					}
					return;
				case 13:
					if (GameState.isExtended() || GameState.isHard()) {
						drawBar(x, y, w, h, EntityList.table[vars[0] + 4][1], 32);
						return;
					}
					drawBar(x, y, w, h, EntityList.table[vars[0]][1], 32);
					return;
				case 14:
					if (GameState.isExtended() || GameState.isHard()) {
						drawBar(x, y, w, h, EntityList.table[vars[0] + 4][11], 30);
						return;
					}
					drawBar(x, y, w, h, EntityList.table[vars[0]][11], 30);
					return;
				case 15: {
					graphics.setClip(0, 0, 240, 400);
					int idx = vars[0];
					if (GameState.isExtended() || GameState.isHard()) {
						qCharactersSprite.drawFrame(graphics, x + w / 2, y + h / 2, idx, 0, 20);
					} else {
						charactersSprite.drawFrame(graphics, x + w / 2, y + h / 2, idx, 0, 20);
					}
					// Keeps at least one redraw pending while this picture is on screen.
					redrawCount = MathUtil.max(redrawCount, 1);
					return;
				}
				case 16:
					graphics.setClip(0, 0, 240, 400);
					for (int idx = 0; idx < 4; idx++) {
						int sel = 0;
						if (idx == vars[0]) {
							sel = 1;
						}
						charSprites[idx].drawFrame(graphics, x + w / 2, y + h / 2, 0, sel, 20);
					}
					// Side arrows sit a quarter sprite width outside the cell.
					drawScrollLeft(x - scrollLrSprite.getWidth() / 4, y, 0, h);
					drawScrollRight(x + w + scrollLrSprite.getWidth() / 4, y, 0, h);
					return;
				case 17: {
					graphics.setClip(0, 0, 240, 400);
					int idx = vars[0];
					qCharSprites[idx].drawRegion(graphics, 0, 0, qCharSprites[idx].getWidth(),
							qCharSprites[idx].getHeight(), x + w / 2, y + h / 2, 3);
					return;
				}
				case 45:
				case 46:
				case 47:
					// Marks the option whose value matches: focus 45 with vars[0] 0, focus 46 with
					// 1, and so on.
					if (focus - 45 == vars[0]) {
						drawScrollUp(x, y, w, h);
						return;
					}
					break;
				case 48:
				case 49:
				case 50:
					if (focus - 48 == vars[0]) {
						drawScrollDown(x, y, w, h);
					}
					break;
				}
				break;
			}
		}
	}

	private static void drawTiled(int x, int y, int w, int h) {
		drawNineSlice(graphics, buttonSprite, x, y, w, h);
	}

	/**
	 * Frames 0–8 run down each column: 0, 1, 2 on the left, 3, 4, 5 in the middle and 6, 7, 8 on
	 * the right. The centre and edges tile in steps of the frame size, then the corners go on top,
	 * so a box smaller than two frames shows only overlapping corners.
	 */
	public static void drawNineSlice(Graphics g, Sprite s, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		int sw = s.getFrameWidth(0);
		int sh = s.getFrameHeight(0);
		for (int px = x + sw; px < x + w - sw; px += sw) {
			for (int py = y + sh; py < y + h - sh; py += sh) {
				s.drawFrame(g, px, py, 4, 0, 20);
			}
		}
		for (int px = x + sw; px < x + w - sw; px += sw) {
			s.drawFrame(g, px, y, 3, 0, 20);
			s.drawFrame(g, px, y + h - sh, 5, 0, 20);
		}
		for (int py = y + sh; py < y + h - sh; py += sh) {
			s.drawFrame(g, x, py, 1, 0, 20);
			s.drawFrame(g, x + w - sw, py, 7, 0, 20);
		}
		s.drawFrame(g, x, y, 0, 0, 20);
		s.drawFrame(g, x + w - sw, y, 6, 0, 20);
		s.drawFrame(g, x, y + h - sh, 2, 0, 20);
		s.drawFrame(g, x + w - sw, y + h - sh, 8, 0, 20);
	}

	private static void drawScrollLeft(int x, int y, int w, int h) {
		scrollLrSprite.drawRegion(graphics, 0, 0, scrollLrSprite.getWidth() / 2,
				scrollLrSprite.getHeight(), x + w / 2, y + h / 2, 3);
		// The hit area reaches 10 pixels past each side and reports bit 1, the bit update treats
		// as left.
		addHitRegion(1, x - 10, y - 10, w + 20, h + 20);
	}

	private static void drawScrollRight(int x, int y, int w, int h) {
		scrollLrSprite.drawRegion(graphics, scrollLrSprite.getWidth() / 2, 0, scrollLrSprite.getWidth() / 2,
				scrollLrSprite.getHeight(), x + w / 2, y + h / 2, 3);
		addHitRegion(2, x - 10, y - 10, w + 20, h + 20);
	}

	private static void drawScrollUp(int x, int y, int w, int h) {
		scrollUdSprite.drawRegion(graphics, 0, 0, scrollUdSprite.getWidth(),
				scrollUdSprite.getHeight() / 2, x + w / 2, y + h / 2, 3);
		addHitRegion(4, x - 10, y - 10, w + 20, h + 20);
	}

	private static void drawScrollDown(int x, int y, int w, int h) {
		scrollUdSprite.drawRegion(graphics, 0, scrollUdSprite.getHeight() / 2, scrollUdSprite.getWidth(),
				scrollUdSprite.getHeight() / 2, x + w / 2, y + h / 2, 3);
		addHitRegion(8, x - 10, y - 10, w + 20, h + 20);
	}

	/**
	 * The fill width scales value to the inner width: a value of 5 out of 10 on an 84-pixel bar
	 * fills 40 pixels.
	 */
	private static void drawBar(int x, int y, int w, int h, int value, int max) {
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.fillRect(x + 2, y + 2, (value * (w - 4)) / max, h - 4);
	}

	/**
	 * Packs the three low bytes into 0xRRGGBB.
	 */
	private static int packColor(int r, int g, int b) { return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF); }

	/**
	 * Byte length of element p. Grids of type 4 are two header bytes plus nine cells, and rows or
	 * columns of types 10 and 11 are two bytes plus three. Unknown types give 0.
	 */
	private static int measureElement(int p) {
		int size = 0;
		switch (decodedData[p] & 0xFF) {
		case 1:
			size = 5;
			break;
		case 3:
			size = 4;
			break;
		case 4:
			p += 2;
			size += 2;
			for (int i = 0; i < 9; i++) { int child = measureElement(p); size += child; p += child; }
			break;
		case 5:
			size = 15;
			break;
		case 6:
			size = 10;
			break;
		case 7:
			size = 9;
			break;
		case 8:
			size = 13;
			break;
		case 12:
			size = 10;
			break;
		case 10:
		case 11:
			p += 2;
			size += 2;
			for (int i = 0; i < 3; i++) { int child = measureElement(p); size += child; p += child; }
			break;
		case 16:
			size = 21;
		}
		return size;
	}

	/**
	 * Copies the element block into decodedData, undoing every patch.
	 */
	private static void copyDataBlock() {
		int len = spriteTableOffset - elementsOffset;
		System.arraycopy(data, elementsOffset, decodedData, 0, len);
	}

	// patches element bytes, either with literal values or with bytes of a variable
	private static void readElements(boolean apply) {
		// Each patch names an element id and a byte offset, so pos is that element's start plus 1
		// plus the offset. flags & 7 bytes are written. With 0x80 they come from variable mask,
		// high byte first, so a count of 2 and a value of 0x1234 write 0x12 then 0x34. 0x20 ORs
		// instead of replacing, and apply false only skips the bytes.
		int count = readDataByte();
		for (int i = 0; i < count; i++) {
			int dst = readDataByte();
			int pos = readDataByte() + 1 +
					(decodedData[dst << 1] & 0xFF |
					(decodedData[(dst << 1) + 1] & 0xFF) << 8);
			int flags = readDataByte();
			int mask = 0;
			if ((flags & 0x80) != 0) {
				mask = readDataByte();
			}
			int bit = 0;
			while (bit < (flags & 7)) {
				int value;
				if ((flags & 0x80) != 0) {
					value = vars[mask] >> ((flags & 7) - 1 - bit << 3) & 0xff;
				} else {
					value = readDataByte();
				}
				if (apply) {
					if ((flags & 0x20) != 0) {
						decodedData[pos] |= (byte) value;
					} else {
						decodedData[pos] = (byte) value;
					}
				}
				bit++;
				pos++;
			}
		}
	}

	/**
	 * Draws one node of the region tree at readPos and its children, and returns the running
	 * selectable count. A template instance applies its patches, becomes the focused one when its
	 * number equals selectedIndex or nothing is selectable, draws the template's tree with those
	 * patches, then restores the element copy.
	 */
	private static int renderRegion(int region, int flags, int dx, int dy) {
		int opcode = readDataByte();
		for (int i = 0; i < 4; i++) {
			int v = (data[readPos] & 0xff) | ((data[readPos + 1] & 0xff) << 8);
			readPos += 2;
			cells[i] = v;
		}
		if ((flags & 0x1) != 0) {
			flags = 0;
			cells[0] -= scrollState[1];
			cells[1] -= scrollState[6];
			if (scrollState[7] > 0 && (cells[1] < 0 || cells[1] >= scrollState[8])) {
				flags = 2;
			}
		}
		cells[0] += dx;
		cells[1] += dy;
		int x = cells[0];
		int y = cells[1];
		int sprite;
		int children;
		int state;
		if ((opcode & 3) < 2) {
			int alt = 255;
			sprite = 255;
			children = readDataByte();
			if ((opcode & 0x80) != 0) {
				sprite = readDataByte();
			}
			if ((opcode & 0x40) != 0) {
				alt = readDataByte();
			}
			// Inside the focused instance, an alternate sprite id replaces the group's sprite.
			if (inNested && alt != 255) {
				sprite = alt;
			}
			if ((opcode & 0x20) != 0) {
				readDataByte();
				flags = 1;
			}
			if ((opcode & 0x10) != 0) {
				x -= scrollState[1];
			}
			System.arraycopy(cells, 0, cells, 4, 4);
			state = 0;
		} else {
			if ((opcode & 3) == 3) {
				int sub = readDataByte();
				copyDataBlock();
				readElements(true);
				if ((opcode & 0x80) != 0) {
					if (selectableCount == 0 || selectedIndex == region) {
						inNested = true;
						pendingPos = readPos;
					}
					readPos += 4;
					int skip = readDataByte();
					readPos += skip;
					region++;
				}
				int saved = readPos;
				// The template table holds two-byte offsets. The template's first byte is skipped
				// before its patch list.
				readPos = (data[templateTableOffset + (sub << 1)] & 0xFF) |
						((data[templateTableOffset + (sub << 1) + 1] & 0xFF) << 8);
				readDataByte();
				// Template patches apply only for the focused instance.
				readElements(inNested);
				renderRegion(region, flags, x, y);
				inNested = false;
				copyDataBlock();
				readPos = saved;
				return region;
			}
			sprite = readDataByte();
			state = readDataByte();
			children = 0;
		}
		// A node draws its element into the cell rectangle. State 2 draws it at the element's own
		// size, state & 3 gives the alignment and state >> 2 the focus decoration. Rows hidden by
		// flag 2 draw nothing.
		if (sprite != 255 && (flags & 0x2) == 0) {
			drawElement((decodedData[sprite << 1] & 0xff) | (decodedData[(sprite << 1) + 1] & 0xff) << 8,
					state != 2, cells[0], cells[1], cells[2], cells[3], state & 3, state >> 2);
		}
		for (int i = 0; i < children; i++) region = renderRegion(region, flags, x, y);
		return region;
	}

	// copies flagged variables to the stats table (store) or back from it
	private static void loadVariables(boolean store) {
		// The variable table starts at page byte 9 with its byte length. Each entry is six bytes
		// (slot, flags, four-byte stats index), so a length of 12 gives two entries. Every entry
		// sets varFlags, even when it is not linked.
		if (pageOffset >= 0) {
			int saved = cursor;
			cursor = (cursor = pageOffset) + 9;
			int count = readByte() / 6;
			for (int i = 0; i < count; i++) {
				int slot = readByte();
				int value = readByte();
				varFlags[slot] = (byte) value;
				int statIdx = readInt();
				if ((value & 0x40) != 0) {
					if (store) {
						stats[statIdx] = vars[slot];
					} else {
						vars[slot] = stats[statIdx];
					}
				}
			}
			cursor = saved;
		}
	}

	/**
	 * Changes screen. Leaving certain screens saves settings. Then scroll and focus state is
	 * reset, the page is found through the header's page table, the soft keys and both scroll
	 * counters are read, variables are zeroed and set up per menu and screen, and finally linked
	 * variables load from stats. Several cases call setScreen again to redirect; the inner call
	 * finishes the new screen, and the outer one then loads variables a second time for that same
	 * page.
	 */
	public static void setScreen(int screen) {
		if (purchaseEnabled) {
			if (menuId == 1 && screen == 5) {
				screen = 6;
			}
			if (menuId == 2 && screen == 1) {
				screen = 2;
			}
		}
		// This looks at the screen being left, before screenId changes, so leaving screens 5 or 6
		// (options) and 17 of menu 1 saves settings.
		switch (menuId) {
		case 1:
			switch (screenId) {
			case 5:
			case 6:
				saveSettings();
				if (AppState.isSoundOn()) {
					if (!AppState.hasTune(6)) {
						AppState.playTune(15);
					} else {
						AppState.playTune(6);
					}
				}
				break;
			case 17:
				saveSettings();
				break;
			}
			break;
		case 2:
			switch (screenId) {
			// Leaving menu 2's screen 0 stores the choice and reloads the language and the menu
			// section in it.
			case 0:
				savedSlot = stats[0];
				loadLanguage(savedSlot);
				loadMenuSection();
				break;
			}
			break;
		}
		// Demo mode skips screen 0 of menu 1.
		if (menuId == 1 && screen == 0 && AppState.isDemo()) {
			screen = 1;
		}
		scrollLimit = 0;
		scrollOffset = 0;
		scrollStep = 0;
		selectedIndex = 0;
		inNested = false;
		pendingPos = -1;
		lastDrawKey = -1;
		screenId = screen;
		redrawCount = 1;
		templateTableOffset = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
		elementsOffset = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
		spriteTableOffset = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8);
		// The page table is a count byte followed by two-byte offsets, so screen 3 reads the two
		// bytes 7 and 8 places after the count.
		cursor = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
		if (screenId < (data[cursor] & 0xFF)) {
			cursor++;
			pageOffset = (data[cursor + (screenId << 1)] & 0xFF) |
					((data[cursor + (screenId << 1) + 1] & 0xFF) << 8);
			// Page byte 8 is its selectable count and byte 9 the variable table length, which is
			// skipped along with two more bytes.
			cursor = pageOffset + 8;
			selectableCount = readByte();
			int tableLen = readByte();
			cursor = (cursor += tableLen) + 2;
			// Each soft-key id is the low byte of a big-endian word, so page bytes 3 and 5 are
			// used.
			int hdr2 = (data[pageOffset + 2] & 0xFF) << 8 | (data[pageOffset + 3] & 0xFF);
			int hdr3 = (data[pageOffset + 4] & 0xFF) << 8 | (data[pageOffset + 5] & 0xFF);
			softKeyTexts[0] = (byte) hdr2;
			softKeyTexts[1] = (byte) hdr3;
			// two scroll counters of five ints each
			int slotIdx = 0;
			int regIdx = 0;
			while (slotIdx < 2) {
				scrollState[regIdx] = 0;
				scrollState[regIdx + 1] = 0;
				scrollState[regIdx + 2] = -1;
				int regLen;
				// A block of length 0 leaves the counter disabled, with a maximum of -1. Otherwise
				// the block holds the maximum index, the span and the offset table, and its length
				// counts all three.
				if ((regLen = readByte()) > 0) {
					scrollState[regIdx + 2] = readByte();
					scrollState[regIdx + 3] = readShort();
					scrollState[regIdx + 4] = cursor;
					cursor += regLen - 3;
				}
				slotIdx++;
				regIdx += 5;
			}
		} else {
			pageOffset = -1;
		}
		// Cleared before the per-screen setup; loadVariables then overwrites the linked ones.
		for (int i = 0; i < 256; i++) { vars[i] = 0; varFlags[i] = 0; }
		switch (menuId) {
		case 1:
			if (!AppState.hasTune(6)) {
				AppState.playTune(15);
			} else {
				AppState.playTune(6);
			}
			// The options screens copy the current settings into variables 0–4, with variable 1
			// the inverse of tunes paused.
			switch (screenId) {
			case 5:
			case 6:
				vars[0] = AppState.isSoundOn() ? 1 : 0;
				vars[1] = AppState.isTunesPaused() ? 0 : 1;
				vars[2] = AppState.isVibrationOn() ? 1 : 0;
				vars[3] = volume;
				vars[4] = GameState.isMusicOn() ? 1 : 0;
				break;
			case 10:
				GameState.tick();
				if (GameState.isReady()) {
					setScreen(11);
				}
				break;
			case 18:
				GameState.tick();
				break;
			case 23:
				GameState.advance();
				if (GameState.isOver()) {
					setScreen(24);
				}
				break;
			case 27:
				GameState.advance();
				break;
			case 32:
				GameState.resetSession();
				break;
			case 36:
				GameState.resetSession();
				break;
			}
			break;
		case 2:
			switch (screenId) {
			case 1:
			case 2:
				selectedIndex = AppState.isSoundOn() ? 1 : 0;
				break;
			}
			break;
		case 3:
			switch (screenId) {
			case 0:
				stats[0] = (vars[0] = AppState.isSoundOn() ? 1 : 0);
				stats[1] = (vars[1] = AppState.isTunesPaused() ? 0 : 1);
				stats[2] = (vars[2] = AppState.isVibrationOn() ? 1 : 0);
				stats[3] = (vars[3] = volume);
				stats[4] = (vars[4] = GameState.isMusicOn() ? 1 : 0);
				break;
			case 1:
				// Screen 1 of menu 3 picks another screen by game flags in this order: hard, then,
				// in extended mode, special, key, bomb, shield, or screen 8. Otherwise vars[0] is
				// the level % 10, or 10 on the last level of a stage.
				if (GameState.isHard()) {
					setScreen(13);
					break;
				}
				if (GameState.isExtended()) {
					if (GameState.isSpecial()) {
						setScreen(6);
						break;
					}
					if (GameState.hasKey()) {
						setScreen(10);
						break;
					}
					if (GameState.hasBomb()) {
						setScreen(9);
						break;
					}
					if (GameState.hasShield()) {
						setScreen(7);
						break;
					}
					setScreen(8);
					break;
				}
				if (GameState.isLastOfStage()) {
					vars[0] = 10;
					break;
				}
				vars[0] = GameState.getLevel() % 10;
				break;
			case 3:
				vars[0] = GameState.getCursorX();
				vars[1] = GameState.getCursorY();
				break;
			case 5:
				if (GameState.isHard()) {
					setScreen(15);
				}
				break;
			case 11:
				if (GameState.hasKey()) {
					vars[0] = 1;
				}
				break;
			}
			break;
		}
		loadVariables(false);
	}

	/**
	 * Moves counter idx down with bit mask and up with 2 * mask, clamps it to 0 through its
	 * maximum, and reads the table entry for the new index. Counter 0 uses bits 1 and 2, counter 1
	 * bits 4 and 8. A disabled counter or one with a zero maximum is left alone.
	 */
	private static void updateCounter(int input, int mask, int idx) {
		if (scrollState[idx + 2] <= 0) { return; }
		if ((input & mask) != 0) {
			scrollState[idx]--;
			if (scrollState[idx] < 0) {
				scrollState[idx] = 0;
			}
		}
		if ((input & mask + mask) != 0) {
			scrollState[idx]++;
			if (scrollState[idx] > scrollState[idx + 2]) {
				scrollState[idx] = scrollState[idx + 2];
			}
		}
		scrollState[idx + 1] = (data[scrollState[idx + 4] + (scrollState[idx] << 1)] & 0xFF) | ((data[scrollState[idx + 4] + (scrollState[idx] << 1) + 1] & 0xFF) << 8);
	}

	/**
	 * Laid-out text decides the arrows first. Otherwise counter 1's position does: at the top only
	 * down is shown, at the last index only up, and in between both.
	 */
	private static void updateScrollFlags() {
		canScrollDown = false;
		canScrollUp = false;
		if (scrollLimit > 0) {
			canScrollUp = scrollOffset > 0;
			canScrollDown = scrollOffset + scrollStep < scrollLimit;
			return;
		}
		if (scrollState[7] > 0) {
			if (scrollState[6] == 0) {
				canScrollDown = true;
				return;
			}
			if (scrollState[5] >= scrollState[7]) {
				canScrollUp = true;
				return;
			}
			canScrollDown = true;
			canScrollUp = true;
		}
	}

	/**
	 * Record 0 holds savedSlot, sound, tunes paused, vibration, volume and music in bytes 0–5.
	 * Then, for each mode, come five entries of a length byte, two bytes per letter and a
	 * four-byte score. Any exception returns false, but values read before it stay applied.
	 */
	private static boolean loadSettings() {
		boolean ok = false;
		int count = 0;
		try {
			byte[] bs;
			if ((bs = RecordStore.loadRecord(0)) == null) {
				return false;
			}
			count++; savedSlot = bs[0];
			count++; AppState.setSoundOn((bs[1] & 1) != 0, false);
			count++; AppState.setTunesPaused((bs[2] & 1) != 0);
			count++; AppState.setVibrationOn((bs[3] & 1) != 0);
			count++; volume = bs[4];
			count++; GameState.setMusic((bs[5] & 1) != 0);
			for (int i = 0; i < 2; i++) {
				int baseIdx = 10;
				if (i == 1) {
					baseIdx = 15;
				}
				for (int j = 0; j < 5; j++) {
					textTables[i][j].setLength(0);
					byte len = bs[count++];
					for (int k = 0; k < len; k++) {
						char ch = (char) DataCodec.readChar(bs, count, false);
						textTables[i][j].append("" + ch);
						count += 2;
					}
					stats[baseIdx + j] = DataCodec.readInt(bs, count);
					count += 4;
				}
			}
			ok = true;
		} catch (Exception ex) {
		}
		return ok;
	}

	/**
	 * With three-letter names the record is 6 + 2 × 5 × (1 + 6 + 4) = 116 bytes, exactly the
	 * buffer size. Letters are written high byte first.
	 */
	public static void saveSettings() {
		int count = 0;
		byte[] bs = new byte[116];
		count++; bs[0] = (byte) savedSlot;
		count++; bs[1] = (byte) (AppState.isSoundOn() ? 1 : 0);
		count++; bs[2] = (byte) (AppState.isTunesPaused() ? 1 : 0);
		count++; bs[3] = (byte) (AppState.isVibrationOn() ? 1 : 0);
		// volume is stored as one signed byte, so only -128 to 127 round-trips.
		count++; bs[4] = (byte) volume;
		count++; bs[5] = (byte) (GameState.isMusicOn() ? 1 : 0);
		for (int i = 0; i < 2; i++) {
			int baseIdx = 10;
			if (i == 1) { baseIdx = 15; }
			for (int j = 0; j < 5; j++) {
				bs[count++] = (byte) textTables[i][j].length();
				for (int k = 0; k < textTables[i][j].length(); k++) {
					short ch = (short) textTables[i][j].charAt(k);
					bs[count] = (byte) (ch >> 8);
					bs[count + 1] = (byte) ch;
					count += 2;
				}
				DataCodec.writeInt(bs, count, stats[baseIdx + j]);
				count += 4;
			}
		}
		RecordStore.saveRecord(0, bs);
	}

	/**
	 * Paints the loading label once; menuHeight becomes nonzero afterwards and blocks repeats.
	 */
	private static void drawLoadingLabel() {
		if (menuHeight == 0) {
			(graphics = menuGraphics).setClip(0, 0, hudSprite.getWidth(), hudSprite.getHeight());
			drawTiled(0, 0, hudSprite.getWidth(), hudSprite.getHeight());
			TextBuffer t1 = textSlot(textBuffer, 12, 0);
			drawString(hudSprite.getWidth() / 2, (hudSprite.getHeight() - getFontHeight(0)) / 2 + 1, 0, t1, t1.length(), 0, 17);
			menuHeight = (data[spriteTableOffset + 1] & 0xFF) + data[spriteTableOffset + 4];
		}
	}

	/**
	 * A progress bar centred with the hud. Progress 3 of 4 fills 90 of 120 pixels, and values past
	 * total are clamped.
	 */
	public static void drawMenuPanel(Graphics g, int progress, int total) {
		g.setClip(0, 0, 240, 400);
		menuBgSprite.draw(g, 0, 0, 20);
		g.setColor(0x5A2010);
		int top = (400 - (menuHeight + 8)) / 2;
		if (menuHeight > 0) {
			hudSprite.draw(g, (240 - hudSprite.getWidth()) / 2, top, 20);
		}
		g.drawRect(58, top + 4 + 30, 123, 5);
		if (progress > 0) {
			if (progress > total) {
				progress = total;
			}
			g.fillRect(60, top + 6 + 30, progress * 120 / total, 2);
		}
	}

	/**
	 * Each step runs only if the earlier ones returned. Any exception stops the rest without a
	 * report.
	 */
	private static boolean loadLanguage(int slot) {
		try {
			RecordStore.setLanguageList(ResourceLoader.load("/hdr", null));
			RecordStore.setLanguageTexts(RecordStore.readLanguage(slot));
			RecordStore.loadSection(4);
		} catch (Exception ex) {
		}
		return false;
	}

	private static Sprite getFont(int index) { return sprites[data[spriteTableOffset + index * 6] & 0xFF]; }

	/**
	 * Collects frame data from font 0 and from hudFont. It reads the font table offset itself, so
	 * it does not depend on setScreen having run.
	 */
	public static Object[] getFonts() {
		spriteTableOffset = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8);
		Object[] os;
		(os = new Object[5])[0] = sprites[data[spriteTableOffset] & 0xFF].getFrameData(0);
		os[1] = sprites[data[spriteTableOffset + hudFont * 6] & 0xFF].getFrameData(4);
		os[2] = sprites[data[spriteTableOffset + hudFont * 6] & 0xFF].getFrameData(5);
		os[3] = sprites[data[spriteTableOffset] & 0xFF].getFrameData(0);
		os[4] = sprites[data[spriteTableOffset] & 0xFF].getFrameData(0);
		return os;
	}

	/**
	 * Draws a string with font 1 and anchor 20 into the graphics of the last draw call.
	 */
	public static void drawTextAt(int x, int y, String text) {
		hudText.setLength(0);
		hudText.append(text);
		getFont(1).drawGlyphs(hudText, hudText.length(), graphics, x, y, 0, 20);
	}
}
