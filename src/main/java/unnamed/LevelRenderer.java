/*
 * Draws each frame of a tile-based level onto a fixed 240 by 400 screen, and loads and frees the
 * sprites for it, keeping all state in static fields. Loading runs through loadForState, one call
 * per loading state. State 18 must come before 20, because 20 derives the map and tile sizes from
 * the viewport size that 18 sets. States 29 and 30 fill the arrays that 29 allocates, and 26 to 28
 * fill the array that 25 allocates. Each frame, tick advances the shake and the background
 * animation, updateViewBounds turns character positions into camera pixel and tile bounds, and
 * render uses those bounds to draw the background, a base tile pass, a top tile pass, entities,
 * projectiles and the HUD. Map positions use 64 units per 16-pixel tile, and the shift pair << 4
 * >> 6 converts them to pixels by dividing by 4.
 */
package unnamed;

/**
 * Renders the tile map, entities, projectiles, overlays and HUD, and loads and
 * releases the sprites used for them.
 */
final class LevelRenderer {

    // Dark wall palette ids, indexed by wall variant and wall palette.
    private static byte[][] wallPaletteIds;
    /**
     * Table loaded by loadLevelData from dragonyoffsets.bin and cleared by releaseTables; it is
     * public so code outside this class can read it.
     */
    public static byte[][] dragonOffsets;
    /**
     * Remaining shake ticks. tick post-decrements this on every call, so it keeps falling below
     * zero after a shake ends until setShake overwrites it.
     */
    private static int shakeTicks;
    private static int shakeAmount;
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    /**
     * Set by markRedraw and by loading state 31; render then clears the whole 240 by 400 screen to
     * black once and resets the flag.
     */
    private static boolean redrawAll;
    /**
     * Set by markRedraw and markHudRedraw; render repaints the button row and HUD panel only while
     * this is set or containerScreen is passed, then clears it.
     */
    private static boolean redrawHud;
    /**
     * Height in pixels of the bottom HUD panel, set to 55 in loading state 18; the button row and
     * the viewport are placed above it.
     */
    private static int hudHeight;
    private static GameSprite hudBackground;
    private static GameSprite pauseSprite;
    private static GameSprite hudIcons;
    private static GameSprite hudButton;
    private static GameSprite hudButtonIcons;
    /**
     * Width of one icon cell, an eighth of the hud_icons strip width; the HUD code draws item
     * icons from frames 0 to 5, the key from frame 6 and the bomb from frame 7.
     */
    private static int iconSize;
    private static int buttonWidth;
    private static int buttonHeight;
    /**
     * Top edge of the three-button row, 400 - hudHeight - buttonHeight, which is 300 with the
     * values set in state 18.
     */
    private static int buttonRowY;
    private static int button2X;
    private static int button3X;
    /**
     * Camera centre in map pixels, not tiles, recomputed by updateViewBounds and used as the
     * reference for the view edges and the view offset.
     */
    private static int viewTileX;
    private static int viewTileY;
    /**
     * Camera centre converted back to position units, four per pixel; for example 100 pixels gives
     * 400.
     */
    private static int mapPixelX;
    private static int mapPixelY;
    /**
     * Half the viewport width in position units plus one 64-unit tile; with a 224-pixel width this
     * is 448 + 64 = 512.
     */
    private static int centerX;
    private static int centerY;
    /**
     * Top-left corner of the viewport on the screen, centred by setViewSize.
     */
    private static int viewScreenX;
    private static int viewScreenY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Visible map rectangle in pixels. On wrapping axes the ends are brought back into the map, so
     * left can exceed right when the view crosses the seam; on other axes they are clamped to the
     * map.
     */
    private static int viewLeft;
    private static int viewRight;
    private static int viewTop;
    private static int viewBottom;
    /**
     * Visible tile bounds, which are the pixel bounds divided by 16; as with the pixel bounds, min
     * is greater than max when the view crosses a wrap seam.
     */
    private static int minTileX;
    private static int minTileY;
    private static int maxTileX;
    private static int maxTileY;
    /**
     * Viewport size in tiles plus two, which allows for partly shown tiles at both edges; 224
     * pixels gives 16.
     */
    private static int visibleTilesX;
    private static int visibleTilesY;
    /**
     * Tile box reaching 7 tiles each way from the EntityList focus tile, wrapped or clamped in the
     * same way as the view bounds.
     */
    private static int focusMinX;
    private static int focusMinY;
    private static int focusMaxX;
    private static int focusMaxY;
    /**
     * Map size in pixels at 16 per tile, set in loading state 20.
     */
    private static int mapWidthPx;
    private static int mapHeightPx;
    /**
     * Number of frames in bgTiles: 6 for palette 0 and 1 for the others. It stays 0 until a
     * non-compact QMode level sets it, and while it is 0 tick skips the background animation.
     */
    private static int bgVariantCount;
    private static int bgVariantIndex;
    /**
     * Background drift in pixels; on every 7th frame tick adds MathUtil.randomRange(-1, 2) to each
     * axis.
     */
    private static int waterOffsetX;
    private static int waterOffsetY;
    /**
     * Cell size of the door sprites, 24 in QMode and 32 otherwise, set in loading state 20.
     */
    private static int tileSize;
    /**
     * Offset from the dragon body at which drawEntity draws the head layer.
     */
    private static int headOffsetX = -45;
    private static int headOffsetY = -20;
    /**
     * QMode palette choice. It selects per-palette sprite files, compact sprite palettes and some
     * projectile tints, and keeps its earlier value unless state 20 resets it.
     */
    private static int paletteIndex;
    private static GameSprite wallSprites;
    private static GameSprite floorSprites;
    private static GameSprite doorSprites;
    private static GameSprite doorOpenSprites;
    private static GameSprite riverSprites;
    private static GameSprite darkWallA;
    private static GameSprite darkWallB;
    private static GameSprite shadowSprites;
    /**
     * River frame table with 9 bytes per river tile, indexed by tile variant and read as unsigned
     * frame numbers.
     */
    private static byte[] riverData;
    private static GameSprite[] bgTiles;
    private static SpriteSet pickupSprites;
    private static SpriteSet generatorSprites;
    private static SpriteSet objectSprites;
    private static SpriteSet forceFieldSprites;
    private static SpriteSet[] characterSprites;
    private static SpriteSet[] monsterSprites;
    private static SpriteSet[] projectileSprites;
    /**
     * Frame count advanced by tick. It drives character flicker, the background ping-pong, the
     * drift timing and most tile and pickup animations.
     */
    private static int frameCounter;

    /**
     * Loads the binary palettes and lookup tables shared by all levels.
     */
    public static void loadLevelData() {
        DataCodec.preloadBinary("/floorcolours.bin");
        // This must run before loadForState(20) outside QMode, because that state indexes
        // wallPaletteIds by wall variant and wall palette.
        wallPaletteIds = DataCodec.loadTable("/dwallpaletteids.bin", 7);
        dragonOffsets = DataCodec.loadTable("/dragonyoffsets.bin", 13);
        DataCodec.preloadResource("/qfloorcoloursd.bin");
        DataCodec.preloadResource("/qfloorcoloursc.bin");
    }

    /**
     * Releases the lookup tables used for wall colors and dragon offsets once
     * rendering no longer needs them.
     */
    public static void releaseTables() {
        // After this call, loadForState(20) outside QMode hits a null wallPaletteIds, and its
        // catch sets AppState.state to 1.
        wallPaletteIds = null;
        dragonOffsets = null;
    }

    /**
     * Starts a temporary screen shake effect.
     */
    public static void setShake(int length, int strength) {
        // length is counted in tick calls. On each of those calls both offsets come from
        // MathUtil.randomRange(-strength, strength + 1), and a length of zero or less gives no
        // shake.
        shakeTicks = length;
        shakeAmount = strength;
    }

    /**
     * Advances renderer animation state: screen shake, the animated background
     * frame and the background scroll offsets.
     */
    public static void tick() {
        frameCounter++;
        if (shakeTicks-- > 0) {
            // Shake reaches the camera only through updateViewBounds in multiplayer, and reaches
            // the background through render at half strength.
            shakeOffsetX = MathUtil.randomRange(-shakeAmount, (shakeAmount + 1));
            shakeOffsetY = MathUtil.randomRange(-shakeAmount, (shakeAmount + 1));
        } else {
            shakeOffsetX = (shakeOffsetY = 0);
        }
        if ((GameState.isCharacterView() || GameState.hasDragon() || GameState.isQuestMode()) && bgVariantCount > 0) {
            // Ping-pong frame index: (frameCounter >> 1) advances every second frame, and folding
            // the range 0 to 2n-1 back gives, for n = 6, the sequence 0,1,2,3,4,5,5,4,3,2,1,0.
            bgVariantIndex = MathUtil.abs((frameCounter >> 1) % (bgVariantCount << 1));
            if (bgVariantIndex >= bgVariantCount) {
                // Mirrors the upper half; for n = 6 the value 8 becomes 12 - 8 - 1 = 3.
                bgVariantIndex = (bgVariantCount << 1) - bgVariantIndex - 1;
            }
            if (frameCounter % 7 == 0) {
                waterOffsetX += MathUtil.randomRange(-1, 2);
                waterOffsetY += MathUtil.randomRange(-1, 2);
            }
        }
    }

    /**
     * Marks the full playfield and HUD as needing a repaint on the next frame.
     */
    public static void markRedraw() {
        redrawAll = true;
        redrawHud = true;
    }

    /**
     * Draws the whole presentation for the current moment: background,
     * world, entities, overlays, and HUD. containerScreen forces the HUD frame
     * to be redrawn but leaves out the status panel and pause button.
     */
    public static void render(GameGraphics g, boolean containerScreen) {
        int i;
        // The full-screen clear runs before any viewport drawing, so it also wipes the HUD area,
        // which redrawHud repaints later in this call.
        if (redrawAll) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 400);
            redrawAll = false;
        }
        // Special views skip the map, entities and projectiles and only fill the viewport with the
        // state's background colour; the dragon bar and HUD below still draw.
        if (GameState.isSpecialView()) {
            clipToView(g);
            g.setColor(GameState.getBackgroundColor());
            g.fillRect(viewScreenX, viewScreenY, viewWidth, viewHeight);
        } else {
            clipToView(g);
            g.setColor(0);
            g.fillRect(viewScreenX, viewScreenY, viewWidth, viewHeight);
            boolean animatedBackground = GameState.isCharacterView() || GameState.hasDragon() || GameState.isQuestMode();
            if (animatedBackground) {
                i = bgTiles[bgVariantIndex].getWidth();
                // The remainder, reduced by one tile width when positive, puts the first backdrop
                // tile at or left of screen x 0, so the loops cover the whole viewport. Shake
                // moves the backdrop at half strength. With a 32-pixel tile and a remainder of 10,
                // the start is -22.
                int baseX = (waterOffsetX - viewTileX + shakeOffsetX / 2) % i;
                if (baseX > 0) {
                    baseX -= i;
                }
                i = bgTiles[bgVariantIndex].getHeight();
                int baseY = (waterOffsetY - viewTileY + shakeOffsetY / 2) % i;
                if (baseY > 0) {
                    baseY -= i;
                }
                // Limits the backdrop to the part of the viewport that the map covers, so the area
                // beyond a clamped map edge stays black.
                g.setClip(viewScreenX + getViewOffsetX(), viewScreenY + getViewOffsetY(), MathUtil.min(viewRight, mapWidthPx) - viewLeft, MathUtil.min(viewBottom, mapHeightPx) - viewTop);
                for (int baseYv = baseY; baseYv < viewScreenY + viewHeight; baseYv += bgTiles[bgVariantIndex].getHeight()) {
                    for (int baseXv = baseX; baseXv < viewScreenX + viewWidth; baseXv += bgTiles[bgVariantIndex].getWidth()) {
                        bgTiles[bgVariantIndex].draw(g, baseXv, baseYv, 0, 0, 20);
                    }
                }
                clipToView(g);
            }
            // The tile clip is the viewport shifted by the view offset, which is non-zero only
            // when a non-wrapping map edge falls inside the view.
            int clipX = viewScreenX + getViewOffsetX();
            int clipY = viewScreenY + getViewOffsetY();
            int clipW = viewWidth - getViewOffsetX();
            int clipH = viewHeight - getViewOffsetY();
            g.setClip(clipX, clipY, clipW, clipH);
            // tileRight comes from the left edge plus the clip width, not from viewRight, so on a
            // wrapping axis it can pass the map width and the modulo below folds it back.
            int tileLeft = viewLeft / 16;
            int tileTop = viewTop / 16;
            int tileRight = (viewLeft + clipW) / 16;
            int tileBottom = (viewTop + clipH) / 16;
            int firstCol;
            int lastCol;
            if (GameState.wrapsX()) {
                // Example with a 20-tile-wide map: viewLeft 280 gives tileLeft 17, and 280 + 224 =
                // 504 gives tileRight 31, so firstCol is 17 and lastCol is 11.
                firstCol = tileLeft % GameState.getMapWidthTiles();
                lastCol = tileRight % GameState.getMapWidthTiles();
            } else {
                firstCol = MathUtil.clamp(tileLeft, 0, GameState.getMapWidthTiles() - 1);
                lastCol = MathUtil.clamp(tileRight, 0, GameState.getMapWidthTiles() - 1);
            }
            int firstRow;
            int lastRow;
            if (GameState.wrapsY()) {
                firstRow = tileTop % GameState.getMapHeightTiles();
                lastRow = tileBottom % GameState.getMapHeightTiles();
            } else {
                firstRow = MathUtil.clamp(tileTop, 0, GameState.getMapHeightTiles() - 1);
                lastRow = MathUtil.clamp(tileBottom, 0, GameState.getMapHeightTiles() - 1);
            }
            int startCol = firstCol;
            int startRow = firstRow;
            int endCol = lastCol;
            int endRow = lastRow;
            int wrapEndCol = -1;
            int wrapEndRow = -1;
            // When an axis crosses the seam, the main block runs from the first tile to the map's
            // last column or row, and wrapEndCol or wrapEndRow marks the columns or rows from 0
            // that continue after it. A value of -1 makes the wrap loops run zero times.
            if (firstCol > lastCol && firstRow > lastRow) {
                endCol = GameState.getMapWidthTiles() - 1;
                endRow = GameState.getMapHeightTiles() - 1;
                wrapEndCol = lastCol;
                wrapEndRow = lastRow;
            } else if (firstCol > lastCol) {
                endCol = GameState.getMapWidthTiles() - 1;
                wrapEndCol = lastCol;
            } else if (firstRow > lastRow) {
                endRow = GameState.getMapHeightTiles() - 1;
                wrapEndRow = lastRow;
            }
            // Backs the start up by the sub-tile offset so that partly visible edge tiles line up;
            // viewLeft 283 starts the first tile 11 pixels left of the clip edge.
            int baseX = clipX - viewLeft % 16;
            int baseY = clipY - viewTop % 16;
            // Screen position just past the main block; in the example above, columns 17 to 19 are
            // 3 tiles, so the wrapped columns 0 to 11 start 48 pixels after baseX.
            int wrapStartX = baseX + (endCol - startCol + 1 << 4);
            int wrapStartY = baseY + (endRow - startRow + 1 << 4);
            // The four loops draw the main block, the part right of the x seam, the part below the
            // y seam, and the corner past both seams.
            int y1 = baseY;
            for (int row = startRow; row <= endRow; row++) {
                int x1 = baseX;
                for (int col = startCol; col <= endCol; col++) {
                    drawBaseTile(g, x1, y1, col, row);
                    x1 += 16;
                }
                y1 += 16;
            }
            int y2 = baseY;
            for (int row = startRow; row <= endRow; row++) {
                int x2 = wrapStartX;
                for (int col = 0; col <= wrapEndCol; col++) {
                    drawBaseTile(g, x2, y2, col, row);
                    x2 += 16;
                }
                y2 += 16;
            }
            int y3 = wrapStartY;
            for (int row = 0; row <= wrapEndRow; row++) {
                int x3 = baseX;
                for (int col = startCol; col <= endCol; col++) {
                    drawBaseTile(g, x3, y3, col, row);
                    x3 += 16;
                }
                y3 += 16;
            }
            int y4 = wrapStartY;
            for (int row = 0; row <= wrapEndRow; row++) {
                int x4 = wrapStartX;
                for (int col = 0; col <= wrapEndCol; col++) {
                    drawBaseTile(g, x4, y4, col, row);
                    x4 += 16;
                }
                y4 += 16;
            }
            // Top tiles are drawn only after every base tile. Door and object sprites are centred
            // on their tile and can reach into neighbouring tiles, so a later base tile would
            // otherwise cover them.
            int y5 = baseY;
            for (int row = startRow; row <= endRow; row++) {
                int x5 = baseX;
                for (int col = startCol; col <= endCol; col++) {
                    drawTopTile(g, x5, y5, col, row);
                    x5 += 16;
                }
                y5 += 16;
            }
            int y6 = baseY;
            for (int row = startRow; row <= endRow; row++) {
                int x6 = wrapStartX;
                for (int col = 0; col <= wrapEndCol; col++) {
                    drawTopTile(g, x6, y6, col, row);
                    x6 += 16;
                }
                y6 += 16;
            }
            int y7 = wrapStartY;
            for (int row = 0; row <= wrapEndRow; row++) {
                int x7 = baseX;
                for (int col = startCol; col <= endCol; col++) {
                    drawTopTile(g, x7, y7, col, row);
                    x7 += 16;
                }
                y7 += 16;
            }
            int y8 = wrapStartY;
            for (int row = 0; row <= wrapEndRow; row++) {
                int x8 = wrapStartX;
                for (int col = 0; col <= wrapEndCol; col++) {
                    drawTopTile(g, x8, y8, col, row);
                    x8 += 16;
                }
                y8 += 16;
            }
            if (!GameState.wrapsY() && !GameState.wrapsX()) {
                // With no wrapping, entities are clipped to the map area, so sprites at the map
                // edge do not spill into the black border.
                g.setClip(viewScreenX + getViewOffsetX(), viewScreenY + getViewOffsetY(), MathUtil.min(viewRight, mapWidthPx) - viewLeft, MathUtil.min(viewBottom, mapHeightPx) - viewTop);
            }
            // The marker sits under all entities at character 0's position, shifted by the same
            // -4, +4 that QMode applies to character sprites.
            boolean showMarker = GameState.isCompact() || GameState.hasDragon();
            boolean showTarget = GameState.isCharacterView() && GameState.isTargetHighlighted();
            if (showMarker || showTarget) {
                int hx = toScreenX(EntityList.getCharacterX(0)) - 4;
                int hy = toScreenY(EntityList.getCharacterY(0)) + 4;
                g.setColor(0xA10D0D);
                g.drawHighlight(hx - 12, hy - 12);
            }
            // The false pass draws the slots whose hidden flag is set, below the monsters; the
            // true pass after the dragon draws the rest on top.
            drawProjectiles(g, false);
            for (int slot = 0; slot < EntityList.getMonsterCount(); slot++) {
                int monsterId = EntityList.getMonsterId(slot);
                // In dragon levels the dragon is skipped here and drawn after the characters
                // instead.
                if (EntityList.isActiveEntity(monsterId) && (!GameState.hasDragon() || monsterId != EntityList.getDragonId())) {
                    drawEntity(g, monsterId);
                }
            }
            for (i = 0; i < EntityList.getCharacterCount(); i++) {
                // Every character uses the same frameCounter parity, so while flickering all
                // characters are drawn on even frames only.
                boolean visible = !GameState.isFlickering() || (frameCounter & 1) == 0;
                if (visible) {
                    int screenX = toScreenX(EntityList.getCharacterX(i));
                    int screenY = toScreenY(EntityList.getCharacterY(i));
                    if (GameState.isQMode()) {
                        screenX -= 4;
                        screenY += 4;
                    }
                    characterSprites[EntityList.getCharacterSprite(i)].draw(g, screenX, screenY, EntityList.getCharacterAnim(i), EntityList.getCharacterFrame(i), EntityList.getCharacterPalette(i), 0);
                }
            }
            if (GameState.hasDragon()) {
                drawEntity(g, EntityList.getDragonId());
            }
            drawProjectiles(g, true);
            if (GameState.isCharacterView() && GameState.getHighlightTilesW() > 0) {
                clipToView(g);
                g.setColor(0);
                // Tile coordinates are turned into position units with << 6 before toScreenX and
                // toScreenY. W << 6 << 4 >> 6 equals W times 16 pixels, so 3 tiles fill 48 pixels.
                g.fillRect(toScreenX(GameState.getHighlightTileX() << 6), toScreenY(GameState.getHighlightTileY() << 6), GameState.getHighlightTilesW() << 6 << 4 >> 6, GameState.getHighlightTilesH() << 6 << 4 >> 6);
            }
        }
        // Removes the viewport clip, since the dragon bar and the HUD are drawn outside the
        // viewport.
        g.setClip(0, 0, 240, 400);
        if (GameState.hasDragon()) {
            int health = 0;
            int maxHealth = 1;
            // The defaults 0 and 1 give an empty bar and a non-zero divisor when the dragon has
            // no type.
            if (EntityList.getMonsterType(EntityList.getDragonId()) != -1) {
                health = EntityList.getMonsterHealth(EntityList.getDragonId());
                maxHealth = EntityList.getMonsterMaxHealth(EntityList.getDragonId());
            }
            int barWidth = 140;
            if (GameState.isBossLevel()) {
                barWidth = 190;
            }
            int barSlotH = MenuScreen.getFontHeight(1);
            int panelY = viewScreenY + viewHeight - barSlotH;
            // Centres the label and bar in a 216-pixel span: (216 - 140) >> 1 = 38 puts the bar at
            // 62 to 202, and the boss width 190 gives 13 and a bar from 37 to 227.
            int barX = 216 - barWidth >> 1;
            g.setColor(0);
            g.fillRect(0, panelY, 240, barSlotH);
            MenuScreen.drawText(g, barX, panelY, 245, 0, 20);
            // Centres the 5-pixel bar in the font-height slot; a font height of 13 gives (13 - 4)
            // / 2 = 4.
            drawBar(g, health, maxHealth, barX + 24, panelY + (barSlotH - 5 + 1) / 2, barWidth, 5);
        }
        // The HUD is repainted only on request, because the viewport fill and clip leave the HUD
        // area untouched between requests.
        if (redrawHud || containerScreen) {
            // The button icon strip holds three equal frames; button i draws the frame starting at
            // i * iconW, centred horizontally on the button and anchored at its bottom edge.
            int iconW = hudButtonIcons.getWidth() / 3;
            MenuScreen.drawNineSlice(g, hudButton, 0, buttonRowY, buttonWidth, buttonHeight);
            hudButtonIcons.draw(g, 0, 0, iconW, hudButtonIcons.getHeight(), buttonWidth / 2, buttonRowY + buttonHeight, 33);
            MenuScreen.drawNineSlice(g, hudButton, button2X, buttonRowY, buttonWidth, buttonHeight);
            hudButtonIcons.draw(g, iconW, 0, iconW, hudButtonIcons.getHeight(), button2X + buttonWidth / 2, buttonRowY + buttonHeight, 33);
            MenuScreen.drawNineSlice(g, hudButton, button3X, buttonRowY, buttonWidth, buttonHeight);
            hudButtonIcons.draw(g, iconW << 1, 0, iconW, hudButtonIcons.getHeight(), button3X + buttonWidth / 2, buttonRowY + buttonHeight, 33);
            g.setClip(0, 0, 240, 400);
            // The panel is drawn after the buttons, and the text, bars and pause icon are drawn
            // over it.
            hudBackground.draw(g, 120, 400 - hudHeight, 17);
            if (!containerScreen) {
                if (GameState.isMultiplayer()) {
                    i = 400 - hudHeight;
                    // Player 0 has a large health bar and a bomb row on the left, and the other
                    // players get small bars stacked 9 pixels apart on the right.
                    MenuScreen.drawText(g, 4, i + 13, 155, EntityList.getCharacterSprite(0), 20);
                    drawBar(g, EntityList.getCharacterHealth(0), EntityList.getCharacterMaxHealth(0), 4, i + 23, 110, 8);
                    drawBombs(g, 4, i + 32, 110);
                    int rowY = 15;
                    for (int slot = 0; slot < EntityList.getCharacterCount(); slot++) {
                        if (slot != 0) {
                            MenuScreen.drawText(g, 168, i - 2 + rowY, 155, EntityList.getCharacterSprite(slot), 24);
                            drawBar(g, EntityList.getCharacterHealth(slot), EntityList.getCharacterMaxHealth(slot), 170, i + rowY, 50, 6);
                            rowY += 9;
                        }
                    }
                } else if (GameState.isQuestMode()) {
                    i = 400 - hudHeight;
                    MenuScreen.drawText(g, 4, i + 13, 155, EntityList.getCharacterSprite(0), 20);
                    drawBar(g, EntityList.getCharacterHealth(0), EntityList.getCharacterMaxHealth(0), 4, i + 23, 130, 8);
                    drawBombs(g, 4, i + 32, 128);
                    MenuScreen.drawText(g, 149, i + 13, 199, 0, 20);
                    MenuScreen.drawTextAt(149, i + 23, "" + GameState.getScore());
                    MenuScreen.drawText(g, 199, i + 13, 200, 0, 20);
                    // (steps + 14) / 15 rounds up to whole 15-step units, so 15 gives 1 and 16
                    // gives 2; max keeps the shown value from going below 0.
                    MenuScreen.drawTextAt(199, i + 23, "" + MathUtil.max((GameState.getStepCount() + 14) / 15, 0));
                } else {
                    drawStatusPanel(g);
                }
                // Bottom-right corner; getPauseX, getPauseY, getPauseWidth and getPauseHeight
                // return the same rectangle.
                pauseSprite.draw(g, 240 - pauseSprite.getWidth(), 400 - pauseSprite.getHeight(), 20);
            }
            redrawHud = false;
        }
    }
    
    public static void markHudRedraw() {
        redrawHud = true;
    }
    
    /**
     * The button getters from here to getButtonPanelSize all return one of buttonRowY,
     * buttonWidth, buttonHeight, button2X or button3X, which state 18 sets when isFullLoad()
     * holds.
     */
    public static int getButtonRowBottom() {
        return buttonRowY;
    }
    
    public static int getButtonWidth() {
        return buttonWidth;
    }
    
    public static int getButtonHeight() {
        return buttonHeight;
    }
    
    public static int getButton2X() {
        return button2X;
    }
    
    public static int getButtonRowTop() {
        return buttonRowY;
    }
    
    public static int getButtonSpacing() {
        return buttonWidth;
    }
    
    public static int getButtonPanelHeight() {
        return buttonHeight;
    }
    
    public static int getButton3X() {
        return button3X;
    }
    
    public static int getButtonRowY() {
        return buttonRowY;
    }
    
    public static int getButtonSize() {
        return buttonWidth;
    }
    
    public static int getButtonPanelSize() {
        return buttonHeight;
    }
    
    public static int getPauseX() {
        // Computed from the current pauseSprite, so this needs the sprite loaded and must not run
        // after releaseResources has cleared it.
        return 240 - pauseSprite.getWidth();
    }
    
    public static int getPauseY() {
        return 400 - pauseSprite.getHeight();
    }
    
    public static int getPauseWidth() {
        return pauseSprite.getWidth();
    }
    
    public static int getPauseHeight() {
        return pauseSprite.getHeight();
    }
    
    /**
     * Draws the single-player status panel: health, score, and either the
     * remaining time or the collected items, bombs and keys.
     */
    private static void drawStatusPanel(GameGraphics g) {
        int panelY = 400 - hudHeight;
        // Clips to the panel so that no status text spills into the viewport.
        g.setClip(0, panelY, 240, 400 - panelY);
        MenuScreen.drawText(g, 40, panelY + 13, 155, EntityList.getCharacterSprite(0), 17);
        MenuScreen.drawText(g, 3, panelY + 24, 198, 0, 20);
        MenuScreen.drawTextAt(3, panelY + 34, "" + EntityList.getCharacterHealth(0));
        MenuScreen.drawText(g, 48, panelY + 24, 199, 0, 20);
        MenuScreen.drawTextAt(48, panelY + 34, "" + GameState.getScore());
        // A completed level shows the remaining time; otherwise the right side shows item icons,
        // bombs and keys.
        if (GameState.isCompleted()) {
            MenuScreen.drawText(g, 90, panelY + 24, 200, 0, 20);
            MenuScreen.drawTextAt(90, panelY + 34, "" + MathUtil.max((GameState.getStepCount() + 14) / 15, 0));
        } else {
            for (int bit = 0; bit < 6; bit++) {
                // Each of bits 0 to 5 of player 0's item flags draws the icon with the same index,
                // spaced iconSize + 1 apart from x 170.
                if ((EntityList.getItemFlags(0) & 1 << bit) != 0) {
                    drawIcon(g, bit, 170 + bit * (iconSize + 1), panelY + 13);
                }
            }
            drawBombs(g, 170, panelY + 32, 50);
            drawKeys(g, panelY + 22);
        }
    }
    
    private static void drawIcon(GameGraphics g, int index, int x, int y) {
        // Frame index selects a cell of the icon strip: the source x is index * iconSize, across
        // the full strip height.
        hudIcons.draw(g, index * iconSize, 0, iconSize, hudIcons.getHeight(), x, y, 20);
    }
    
    private static void drawBombs(GameGraphics g, int x, int y, int maxWidth) {
        // Bombs are drawn one by one only if they all fit in maxWidth. With iconSize 10 and
        // maxWidth 50, 5 bombs take 50 and fit, while 6 draw one icon followed by "X6".
        if (GameState.getBombCount() * iconSize <= maxWidth) {
            for (int i = 0; i < GameState.getBombCount(); i++) {
                drawIcon(g, 7, x + i * iconSize, y);
            }
        } else {
            drawIcon(g, 7, x, y);
            MenuScreen.drawTextAt(x + iconSize, y + 2, "X" + GameState.getBombCount());
        }
    }
    
    private static void drawKeys(GameGraphics g, int y) {
        // Keys use a fixed 64-pixel limit and step iconSize + 1 per icon, while the fit check
        // counts only iconSize per key.
        if (GameState.getKeyCount() * iconSize <= 64) {
            for (int i = 0; i < GameState.getKeyCount(); i++) {
                drawIcon(g, 6, 170 + i * (iconSize + 1), y);
            }
        } else {
            drawIcon(g, 6, 170, y);
            MenuScreen.drawTextAt(170 + iconSize, y + 2, "X" + GameState.getKeyCount());
        }
    }
    
    private static void drawBar(GameGraphics g, int value, int max, int x, int y, int width, int height) {
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0xFF0000);
        // The fill has a 1-pixel border inset and is scaled by value / max, so max must be
        // non-zero; 50 of 100 on a 140-wide bar fills 50 * 138 / 100 = 69 pixels.
        g.fillRect(x + 1, y + 1, value * (width - 2) / max, height - 2);
    }
    
    /**
     * Clips drawing to the active world viewport before rendering world sprites.
     */
    private static void clipToView(GameGraphics g) {
        g.setClip(viewScreenX, viewScreenY, viewWidth, viewHeight);
    }
    
    public static int getMapPixelX() {
        return mapPixelX;
    }
    
    public static int getMapPixelY() {
        return mapPixelY;
    }
    
    public static int getCenterX() {
        return centerX;
    }
    
    public static int getCenterY() {
        return centerY;
    }
    
    public static int getMinTileX() {
        return minTileX;
    }
    
    public static int getMaxTileX() {
        return maxTileX;
    }
    
    public static int getMinTileY() {
        return minTileY;
    }
    
    public static int getMaxTileY() {
        return maxTileY;
    }
    
    public static int getFocusMinX() {
        return focusMinX;
    }
    
    public static int getFocusMaxX() {
        return focusMaxX;
    }
    
    public static int getFocusMinY() {
        return focusMinY;
    }
    
    public static int getFocusMaxY() {
        return focusMaxY;
    }
    
    public static int getVisibleTilesX() {
        return visibleTilesX;
    }
    
    public static int getVisibleTilesY() {
        return visibleTilesY;
    }
    
    public static boolean isColumnVisible(int x) {
        // Plain range test, or, when a wrapping view crosses the seam, the union of the two
        // pieces; with min 17 and max 11 on a 20-tile map, columns 17 to 19 and 0 to 11 are
        // visible.
        return (x >= minTileX && x <= maxTileX || (GameState.wrapsX() && minTileX > maxTileX && (x >= minTileX || x <= maxTileX)));
    }
    
    public static boolean isRowVisible(int y) {
        return (y >= minTileY && y <= maxTileY || (GameState.wrapsY() && minTileY > maxTileY && (y >= minTileY || y <= maxTileY)));
    }
    
    public static boolean isTileVisible(int x, int y) {
        return (isColumnVisible(x) && isRowVisible(y));
    }
    
    public static boolean isFocusTileVisible(int x, int y) {
        // Same range rule as isColumnVisible and isRowVisible, applied to the focus box instead of
        // the view tiles.
        boolean b = (x >= focusMinX && x <= focusMaxX || (GameState.wrapsX() && focusMinX > focusMaxX && (x >= focusMinX || x <= focusMaxX)));
        return b && (y >= focusMinY && y <= focusMaxY || (GameState.wrapsY() && focusMinY > focusMaxY && (y >= focusMinY || y <= focusMaxY)));
    }
    
    /**
     * Recomputes the camera position, visible pixel and tile bounds, and the
     * tile area around the focus point.
     */
    public static void updateViewBounds() {
        // The camera follows the average character position, so a count of zero would divide by
        // zero. Shake is added only in this branch.
        if (GameState.isMultiplayer()) {
            int sumX = 0;
            int sumY = 0;
            for (int i = 0; i < EntityList.getCharacterCount(); i++) {
                sumX += EntityList.getCharacterX(i);
                sumY += EntityList.getCharacterY(i);
            }
            // Averaged units become pixels: an average of 400 units gives 100 pixels before shake.
            viewTileX = (sumX / EntityList.getCharacterCount() << 4 >> 6) + shakeOffsetX;
            viewTileY = (sumY / EntityList.getCharacterCount() << 4 >> 6) + shakeOffsetY;
            if (GameState.isBossLevel()) {
                // Boss levels raise the camera by a third of the view height, 94 pixels for a 284
                // view, and then clamp it so the view stays inside the map.
                viewTileY -= viewHeight / 3;
                viewTileX = MathUtil.clamp(viewTileX, (viewWidth >> 1), mapWidthPx - (viewWidth >> 1) - 1);
                viewTileY = MathUtil.clamp(viewTileY, (viewHeight >> 1), mapHeightPx - (viewHeight >> 1) - 1);
            }
        } else {
            viewTileX = EntityList.getCharacterX(0) << 4 >> 6;
            viewTileY = EntityList.getCharacterY(0) << 4 >> 6;
        }
        // Edges before wrapping or clamping, half the view on each side of the camera centre.
        viewRight = (viewLeft = viewTileX - (viewWidth / 2)) + viewWidth;
        viewBottom = (viewTop = viewTileY - (viewHeight / 2)) + viewHeight;
        if (GameState.wrapsX()) {
            if (viewLeft < 0) {
                // A negative left edge wraps to the far side: -40 on a 320-pixel map gives -40 +
                // 320 = 280.
                viewLeft = viewLeft % mapWidthPx + mapWidthPx;
            }
            if (viewRight >= mapWidthPx) {
                viewRight %= mapWidthPx;
            }
        } else {
            // After clamping, viewLeft can move away from viewTileX - viewWidth / 2, and
            // getViewOffsetX makes up the difference when drawing.
            viewLeft = MathUtil.max(viewLeft, 0);
            viewRight = MathUtil.min(viewRight, (mapWidthPx - 1));
        }
        if (GameState.wrapsY()) {
            if (viewTop < 0) {
                viewTop = viewTop % mapHeightPx + mapHeightPx;
            }
            if (viewBottom >= mapHeightPx) {
                viewBottom %= mapHeightPx;
            }
        } else {
            viewTop = MathUtil.max(viewTop, 0);
            viewBottom = MathUtil.min(viewBottom, (mapHeightPx - 1));
        }
        mapPixelX = (viewTileX << 6) / 16;
        mapPixelY = (viewTileY << 6) / 16;
        // Tile bounds come from the wrapped or clamped pixel edges, so isColumnVisible and
        // isRowVisible see the same seam split as render.
        minTileX = viewLeft / 16;
        maxTileX = viewRight / 16;
        minTileY = viewTop / 16;
        maxTileY = viewBottom / 16;
        int focusCX = EntityList.getFocusX();
        int focusCY = EntityList.getFocusY();
        // The focus box is 15 tiles square before wrapping or clamping, and it is compared against
        // map tile counts.
        focusMinX = focusCX - 7;
        focusMinY = focusCY - 7;
        focusMaxX = focusCX + 7;
        focusMaxY = focusCY + 7;
        if (GameState.wrapsX()) {
            if (focusMinX < 0) {
                // Same wrap rule as the pixel edges: focus -3 on a 20-tile map becomes 17.
                focusMinX = focusMinX % GameState.getMapWidthTiles() + GameState.getMapWidthTiles();
            }
            if (focusMaxX >= GameState.getMapWidthTiles()) {
                focusMaxX %= GameState.getMapWidthTiles();
            }
        } else {
            focusMinX = MathUtil.max(focusMinX, 0);
            focusMaxX = MathUtil.min(focusMaxX, (GameState.getMapWidthTiles() - 1));
        }
        if (GameState.wrapsY()) {
            if (focusMinY < 0) {
                focusMinY = focusMinY % GameState.getMapHeightTiles() + GameState.getMapHeightTiles();
            }
            if (focusMaxY >= GameState.getMapHeightTiles()) {
                focusMaxY %= GameState.getMapHeightTiles();
            }
        } else {
            focusMinY = MathUtil.max(focusMinY, 0);
            focusMaxY = MathUtil.min(focusMaxY, (GameState.getMapHeightTiles() - 1));
        }
    }
    
    /**
     * Draws the floor or wall base layer for one world tile before any overlay or entity sprites.
     */
    private static void drawBaseTile(GameGraphics g, int screenX, int screenY, int tileX, int tileY) {
        int tile;
        int frame = tile = GameState.getTile(tileX, tileY);
        GameSprite sprite = null;
        // Tile 255 leaves sprite null, which the black fill below handles.
        if (tile != 255) {
            if (GameState.isQMode()) {
                int var = GameState.getTileVariant(tileX, tileY);
                if (GameState.isWallTile(tile)) {
                    sprite = wallSprites;
                    // Compact QMode levels keep the raw tile number as the wall frame; other modes
                    // subtract 57 for tall walls.
                    if (!GameState.isCompact() && GameState.isTallWall(tile)) {
                        frame -= 57;
                    }
                } else if (GameState.isRiverTile(tile)) {
                    sprite = riverSprites;
                    frame -= 37;
                    // Rows of 9 bytes per river tile: tile 39 with variant 4 reads byte (39 - 37)
                    // * 9 + 4 = 22, masked to 0 to 255.
                    frame = riverData[frame * 9 + var] & 0xFF;
                } else {
                    sprite = floorSprites;
                    // QMode floor frames add the variant to the tile offset, so tile 38 with
                    // variant 1 uses frame 3.
                    frame = tile - 36 + var;
                }
            } else if (GameState.isWallTile(tile)) {
                if (!GameState.isDoorTile(tile)) {
                    sprite = wallSprites;
                    if (GameState.isTallWall(tile)) {
                        frame -= 57;
                    }
                } else {
                    // Door-class tiles choose one of two dark wall palettes loaded from dwall.png
                    // by tile kind, and use frame tile - 78.
                    if (GameState.getTileKind(tileX, tileY) == 2) {
                        sprite = darkWallA;
                    } else {
                        sprite = darkWallB;
                    }
                    frame -= 78;
                }
            } else {
                sprite = floorSprites;
                int var = GameState.getTileVariant(tileX, tileY);
                // Tile 36 with a non-zero variant uses the variant itself as the frame; every
                // other floor tile uses tile - 36, so tile 40 gives 4.
                if (tile != 36 || var == 0) {
                    frame -= 36;
                } else {
                    frame = var;
                }
            }
        }
        if (sprite == null) {
            g.setColor(0);
            g.fillRect(screenX, screenY, 16, 16);
            return;
        }
        // A frame of 255, which a river byte of 0xFF also gives, draws nothing and leaves the
        // viewport fill showing.
        if (frame != 255) {
            sprite.draw(g, computeFrameX(frame, 16, sprite), computeFrameY(frame, 16, sprite), 16, 16, screenX, screenY, 20);
        }
    }
    
    /**
     * Draws the shadow and then the object, pickup, generator, door or force
     * field sprite that sits on top of a tile.
     */
    private static void drawTopTile(GameGraphics g, int screenX, int screenY, int tileX, int tileY) {
        int topTile = GameState.getTopTile(tileX, tileY);
        // The shadow goes under every top sprite and is drawn even when there is no top tile.
        drawShadow(g, screenX, screenY, tileX, tileY);
        if (topTile != 0) {
            if (GameState.isButtonTile(topTile)) {
                int fireVar;
                int frameIndex = fireVar = -1;
                // By default the object animates on frameCounter with palette variant 6; buttons
                // and doors replace these values below.
                int stateIndex = frameCounter;
                int state2 = frameCounter;
                int palVar = 6;
                // Only compact levels pass paletteIndex to the object sprites; all others use
                // palette 0.
                int pal = GameState.isCompact() ? paletteIndex : 0;
                switch (topTile) {
                    case 56:
                        frameIndex = 0;
                        break;
                    case 57:
                        frameIndex = 1;
                        break;
                    case 58:
                        frameIndex = 2;
                        break;
                    case 60:
                        frameIndex = 3;
                        break;
                    case 59:
                        frameIndex = 4;
                        break;
                }
                switch (topTile) {
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                        frameIndex = GameState.getButtonIndex(tileX, tileY);
                        stateIndex = 0;
                        palVar = 0;
                        // The pressed overlay appears only when the tile's own number matches its
                        // button index: tile 66 with index 2, pressed, draws frame 2 in state 0
                        // and then again in state 1.
                        if (topTile - 64 == GameState.getButtonIndex(tileX, tileY) && GameState.isButtonPressed(tileX, tileY)) {
                            fireVar = frameIndex;
                            state2 = 1;
                        }
                        break;
                    case 69:
                        frameIndex = 4;
                        break;
                    case 73:
                        frameIndex = 4;
                        stateIndex = (GameState.isOpenDoor(tileX, tileY) ? 1 : 0);
                        break;
                    case 75:
                        frameIndex = 0;
                        stateIndex = (GameState.isOpenDoor(tileX, tileY) ? 1 : 0);
                        break;
                    case 76:
                        frameIndex = 1;
                        stateIndex = (GameState.isOpenDoor(tileX, tileY) ? 1 : 0);
                        break;
                    case 77:
                        frameIndex = 2;
                        stateIndex = (GameState.isOpenDoor(tileX, tileY) ? 1 : 0);
                        break;
                    case 78:
                        frameIndex = 3;
                        stateIndex = (GameState.isOpenDoor(tileX, tileY) ? 1 : 0);
                        break;
                    case 79:
                        frameIndex = 5;
                        break;
                    case 81:
                    case 93:
                        frameIndex = 6;
                        break;
                    case 83:
                        frameIndex = 7;
                        break;
                    case 84:
                        frameIndex = 8;
                        break;
                    case 85:
                        frameIndex = 9;
                        break;
                    case 86:
                        frameIndex = 10;
                        break;
                    case 87:
                        frameIndex = 11;
                        break;
                    case 88:
                        frameIndex = 12;
                        break;
                    case 89:
                        frameIndex = 13;
                        break;
                    case 90:
                        frameIndex = 14;
                        break;
                }
                // Button-class values missing from both switches keep -1 and draw nothing.
                if (frameIndex != -1) {
                    objectSprites.draw(g, screenX + 8, screenY + 8, frameIndex, stateIndex, palVar, pal);
                    if (fireVar != -1) {
                        objectSprites.draw(g, screenX + 8, screenY + 8, fireVar, state2, palVar, pal);
                    }
                }
                return;
            }
            if (GameState.isPickupTile(topTile)) {
                // Pickup frames default to topTile - 94, so 100 gives 6; the switches below map
                // the listed values onto shared frames.
                int frameIndex = topTile - 94;
                switch (topTile) {
                    case 111:
                        frameIndex = 5;
                        break;
                }
                switch (topTile) {
                    case 123:
                    case 130:
                        frameIndex = 2;
                        break;
                    case 124:
                        frameIndex = 3;
                        break;
                    case 125:
                    case 131:
                        frameIndex = 1;
                        break;
                    case 126:
                    case 132:
                        frameIndex = 0;
                        break;
                }
                pickupSprites.draw(g, screenX + 8, screenY + 8, frameIndex, frameCounter);
                return;
            }
            if (GameState.isGeneratorTile(topTile)) {
                int genIdx = GameState.getGeneratorIndex(tileX, tileY);
                int frameIndex;
                // Tile value 1 uses the generator index as the frame and other generator tiles
                // shift it by 3, so index 2 gives frame 2 or 5.
                if (topTile == 1) {
                    frameIndex = genIdx;
                } else {
                    frameIndex = genIdx + 3;
                }
                generatorSprites.draw(g, screenX + 8, screenY + 8, frameIndex, frameCounter);
                return;
            }
            if (GameState.isSpecialTile(topTile)) {
                // Door cells are tileSize square and are centred on the 16-pixel tile: 24 gives an
                // offset of 4, and 32 gives 8.
                int offset = (tileSize - 16) / 2;
                GameSprite doorSprite = doorSprites;
                int doorFrame;
                if (GameState.isQMode()) {
                    doorFrame = topTile - 43;
                    // Lit QMode doors switch to the sheet loaded from qdoorsopen.png while keeping
                    // the same frame number.
                    if (GameState.isLit(tileX, tileY)) {
                        doorSprite = doorOpenSprites;
                    }
                } else {
                    doorFrame = topTile - 25;
                }
                doorSprite.draw(g, computeFrameX(doorFrame, tileSize, doorSprite), computeFrameY(doorFrame, tileSize, doorSprite), tileSize, tileSize, screenX - offset, screenY - offset, 20);
                return;
            }
            if (GameState.isDecorTile(topTile)) {
                // Decor values not listed in the switch draw frame 0; the force-field animation
                // cycles through 6 frames.
                int frameIndex = 0;
                switch (topTile) {
                    case 7:
                        frameIndex = 3;
                        break;
                    case 8:
                        frameIndex = 2;
                        break;
                    case 9:
                        frameIndex = 0;
                        break;
                    case 10:
                        frameIndex = 1;
                        break;
                    case 11:
                        frameIndex = 4;
                        break;
                    case 12:
                        frameIndex = 5;
                        break;
                    case 13:
                        frameIndex = 9;
                        break;
                    case 14:
                        frameIndex = 8;
                        break;
                    case 15:
                        frameIndex = 6;
                        break;
                    case 16:
                        frameIndex = 7;
                        break;
                    case 17:
                        frameIndex = 10;
                        break;
                    case 18:
                        frameIndex = 11;
                        break;
                    case 19:
                        frameIndex = 15;
                        break;
                    case 20:
                        frameIndex = 14;
                        break;
                    case 21:
                        frameIndex = 12;
                        break;
                    case 22:
                        frameIndex = 13;
                        break;
                    case 23:
                        frameIndex = 16;
                        break;
                    case 24:
                        frameIndex = 17;
                        break;
                }
                forceFieldSprites.draw(g, screenX + 8, screenY + 8, frameIndex, frameCounter % 6);
            }
        }
    }
    
    private static int computeFrameX(int frame, int size, GameSprite sprite) {
        // Frames fill the sheet row by row in size-square cells: on a 128-wide sheet with 16-pixel
        // cells, frame 11 gives x = 176 % 128 = 48.
        return size * frame % sprite.getWidth();
    }
    
    private static int computeFrameY(int frame, int size, GameSprite sprite) {
        // The integer division counts whole rows: frame 11 in that sheet gives row 176 / 128 = 1,
        // so y = 16.
        return size * (size * frame / sprite.getWidth());
    }
    
    public static int toScreenX(int tileCoord) {
        int px = tileCoord << 4 >> 6;
        // When the wrapped view crosses the seam, a point left of viewRight lies past the seam and
        // is shifted one map width to the right. With a 320-pixel map, viewLeft 280 and viewRight
        // 184, pixel 10 maps to 50 past viewScreenX.
        if (GameState.wrapsX() && viewLeft > viewRight && px < viewRight) {
            return px + mapWidthPx + viewScreenX - viewLeft;
        }
        // The view offset is added here only, and it is always 0 on a wrapping axis.
        return px + viewScreenX - viewLeft + getViewOffsetX();
    }
    
    public static int toScreenY(int tileCoord) {
        int px = tileCoord << 4 >> 6;
        if (GameState.wrapsY() && viewTop > viewBottom && px < viewBottom) {
            return px + mapHeightPx + viewScreenY - viewTop;
        }
        return px + viewScreenY - viewTop + getViewOffsetY();
    }
    
    private static int getViewOffsetX() {
        if (!GameState.wrapsX()) {
            // Zero while the camera is centred; near a clamped left edge the map shifts right
            // instead. For example, viewTileX 40 with viewLeft 0 gives 112 - 40 = 72.
            return (viewWidth >> 1) - (viewTileX - viewLeft);
        }
        return 0;
    }
    
    private static int getViewOffsetY() {
        if (!GameState.wrapsY()) {
            return (viewHeight >> 1) - (viewTileY - viewTop);
        }
        return 0;
    }
    
    /**
     * Draws the shadow overlay of a tile; shadow index 6 means no shadow.
     */
    private static void drawShadow(GameGraphics g, int screenX, int screenY, int tileX, int tileY) {
        int shadowFrame;
        if ((shadowFrame = GameState.getOverlay(tileX, tileY)) != 6) {
            shadowSprites.draw(g, computeFrameX(shadowFrame, 16, shadowSprites), computeFrameY(shadowFrame, 16, shadowSprites), 16, 16, screenX, screenY, 20);
        }
    }
    
    public static boolean isAtLastFrame(int id) {
        // True only on the exact last frame, whereas isAnimationDone also accepts any frame past
        // the frame count.
        return EntityList.getCharacterFrame(id) == characterSprites[EntityList.getCharacterSprite(id)].getLastFrame(EntityList.getCharacterAnim(id));
    }
    
    public static boolean isAnimationDone(int id) {
        return EntityList.getCharacterFrame(id) >= characterSprites[EntityList.getCharacterSprite(id)].getFrameCount(EntityList.getCharacterAnim(id));
    }
    
    public static boolean isMonsterAtLastFrame(int id) {
        // A monster with no type never reports its last frame but always reports its animation
        // done, so code waiting for the end does not stall.
        if (EntityList.getMonsterType(id) != -1) {
            return EntityList.getMonsterFrame(id) == monsterSprites[EntityList.getMonsterType(id)].getLastFrame(EntityList.getMonsterAnim(id));
        }
        return false;
    }
    
    public static boolean isMonsterAnimDone(int id) {
        if (EntityList.getMonsterType(id) != -1) {
            return EntityList.getMonsterFrame(id) >= monsterSprites[EntityList.getMonsterType(id)].getFrameCount(EntityList.getMonsterAnim(id));
        }
        return true;
    }
    
    public static boolean isDragonAtLastFrame() {
        // The dragon checks always read sprite set 8, using the dragon's own animation or state
        // indices.
        return EntityList.getDragonAnimFrame() == monsterSprites[8].getLastFrame(EntityList.getDragonAnimIndex());
    }
    
    public static boolean isDragonAnimDone() {
        return EntityList.getDragonAnimFrame() >= monsterSprites[8].getFrameCount(EntityList.getDragonAnimIndex());
    }
    
    public static boolean isDragonStateLast() {
        return EntityList.getDragonStateFrame() == monsterSprites[8].getLastFrame(EntityList.getDragonStateIndex());
    }
    
    public static boolean isDragonStateDone() {
        return EntityList.getDragonStateFrame() >= monsterSprites[8].getFrameCount(EntityList.getDragonStateIndex());
    }
    
    /**
     * Draws one monster, or the multi-part dragon when the monster type is 8.
     */
    private static void drawEntity(GameGraphics g, int id) {
        int monsterType;
        // The dragon is drawn in layers: body, head shifted by headOffsetX/Y, the state and layer
        // sprites, 7 segments, and then the separate dragon object. Animation 5 adds layer 6 on
        // top.
        if ((monsterType = EntityList.getMonsterType(id)) == 8) {
            int screenX = toScreenX(EntityList.getMonsterX(id));
            int screenY = toScreenY(EntityList.getMonsterY(id));
            int flags = EntityList.getMonsterFlags(id);
            monsterSprites[8].draw(g, screenX, screenY, 0, EntityList.getMonsterFrame(id), flags);
            monsterSprites[8].draw(g, screenX + headOffsetX, screenY + headOffsetY, 1, EntityList.getDragonHeadFrame(), flags);
            monsterSprites[8].draw(g, screenX, screenY, EntityList.getDragonStateIndex(), EntityList.getDragonStateFrame(), flags);
            monsterSprites[8].draw(g, screenX, screenY, EntityList.getDragonLayerIndex(), EntityList.getDragonStateFrame(), flags);
            for (int i = 0; i < 7; i++) {
                // Each of the 7 body segments is drawn at its own position with animation 2 and
                // shares the main monster's frame and flags.
                monsterSprites[8].draw(g, toScreenX(EntityList.getSegmentX(i)), toScreenY(EntityList.getSegmentY(i)), 2, EntityList.getMonsterFrame(id), flags);
            }
            monsterSprites[8].draw(g, toScreenX(EntityList.getDragonX()), toScreenY(EntityList.getDragonY()), EntityList.getDragonAnimIndex(), EntityList.getDragonAnimFrame(), EntityList.getDragonFlags());
            if (EntityList.getDragonAnimIndex() == 5) {
                monsterSprites[8].draw(g, toScreenX(EntityList.getDragonX()), toScreenY(EntityList.getDragonY()), 6, EntityList.getDragonAnimFrame(), EntityList.getDragonFlags());
            }
        } else if (monsterType != -1 && EntityList.isDrawable(id)) {
            int screenX = toScreenX(EntityList.getMonsterX(id));
            int screenY = toScreenY(EntityList.getMonsterY(id));
            monsterSprites[monsterType].draw(g, screenX, screenY, EntityList.getMonsterAnim(id), EntityList.getMonsterFrame(id), EntityList.getMonsterFlags(id), EntityList.getMonsterPalette(id));
        }
    }
    
    public static boolean isProjectileAtLastFrame(int id, int frame) {
        // Slot type -1 reports false without touching the sprite arrays.
        if (id != -1) {
            return frame == projectileSprites[getSpriteIndex(id)].getLastFrame(getSpriteVariant(id));
        }
        return false;
    }
    
    public static boolean isProjectileAnimDone(int id, int frame) {
        return frame >= projectileSprites[getSpriteIndex(id)].getFrameCount(getSpriteVariant(id));
    }
    
    private static void drawProjectiles(GameGraphics g, boolean hidden) {
        // 12 arrow slots are drawn first and 20 effect slots after, so within a pass effects
        // appear over arrows.
        for (int i = 0; i < 12; i++) {
            drawProjectile(g, EntityList.getArrowSlot(i), hidden);
        }
        for (int i = 0; i < 20; i++) {
            drawProjectile(g, EntityList.getEffectSlot(i), hidden);
        }
    }
    
    /**
     * Draws one projectile or effect slot when it is live and its hidden flag
     * differs from the requested pass.
     */
    private static void drawProjectile(GameGraphics g, int[] slot, boolean hidden) {
        // A slot is drawn in exactly one of the two passes, the one whose flag differs from its
        // own hidden flag.
        if (EntityList.isLive(slot) && hidden != EntityList.isHidden(slot)) {
            int slotType;
            int spriteIndex = getSpriteIndex(slotType = EntityList.getSlotType(slot));
            int spriteVariant = getSpriteVariant(slotType);
            int frame = EntityList.getSlotFrame(slot);
            int tint;
            // The QMode tint is 1 for type 4 and paletteIndex for type 14; every other case uses
            // tint 0.
            if (GameState.isQMode()) {
                switch (slotType) {
                    case 4:
                        tint = 1;
                        break;
                    case 14:
                        tint = paletteIndex;
                        break;
                    default:
                        tint = 0;
                        break;
                }
            } else {
                tint = 0;
            }
            switch (slotType) {
                case 4:
                case 6: {
                    // Types 4 and 6 ignore the slot's frame and choose it from how far the slot
                    // has moved toward its target monster, measured along the dominant axis.
                    int startX = GameState.getEdgeX(EntityList.getSlotDx(slot), EntityList.getSlotX(slot));
                    int startY = GameState.getEdgeY(EntityList.getSlotDy(slot), EntityList.getSlotY(slot));
                    int endX = GameState.getEdgeX(EntityList.getSlotDx(slot), EntityList.getMonsterX(EntityList.getSlotTarget(slot)));
                    int endY = GameState.getEdgeY(EntityList.getSlotDy(slot), EntityList.getMonsterY(EntityList.getSlotTarget(slot)));
                    int spriteRows = getSpriteIndex(spriteIndex);
                    int spriteCols = getSpriteVariant(spriteIndex);
                    int travel = 0;
                    // The first branch needs |endX| > |endY| >= 0, so endX is non-zero there; if
                    // both are zero, travel stays 0.
                    if (MathUtil.abs(endX) > MathUtil.abs(endY)) {
                        travel = (endX - startX) * projectileSprites[spriteRows].getFrameCount(spriteCols) / endX;
                    } else if (endY != 0) {
                        travel = (endY - startY) * projectileSprites[spriteRows].getFrameCount(spriteCols) / endY;
                    }
                    // With 8 frames, endX 100 and startX 25, travel is 75 * 8 / 100 = 6, which is
                    // kept within 0 to 7.
                    frame = MathUtil.clamp(travel, 0, projectileSprites[spriteRows].getFrameCount(spriteCols) - 1);
                    break;
                }
            }
            projectileSprites[spriteIndex].draw(g, toScreenX(EntityList.getSlotX(slot)), toScreenY(EntityList.getSlotY(slot)), spriteVariant, frame, EntityList.getSlotFlags(slot), tint);
        }
    }
    
    private static void releaseSprites(SpriteSet[] sprites) {
        // A null array is a no-op; otherwise each slot is released if set and then nulled.
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
            }
            sprites[i] = null;
        }
    }
    
    private static int getSpriteIndex(int slotType) {
        // Slot types 8, 9 and 10 share sprite set 5, 12 and 13 share set 3, 7 uses 6, 11 uses 7
        // and 14 uses 8; any other type uses the set with its own number.
        switch (slotType) {
            case 7:
                return 6;
            case 8:
            case 9:
            case 10:
                return 5;
            case 11:
                return 7;
            case 12:
            case 13:
                return 3;
            case 14:
                return 8;
            default:
                return slotType;
        }
    }
    
    private static int getSpriteVariant(int slotType) {
        // Variant within the chosen set: types 8, 9 and 10 pick 0, 1 and 2 of set 5, so type 9
        // gives set 5 variant 1; type 7 picks 1.
        switch (slotType) {
            case 8:
                return 0;
            case 9:
                return 1;
            case 10:
                return 2;
            case 7:
                return 1;
            default:
                return 0;
        }
    }
    
    /**
     * Loads the sprites and data needed for one step of level loading; any
     * failure switches the application to state 1.
     */
    public static void loadForState(int state) {
        // Both catches turn any failure while loading into AppState.state = 1.
        try {
            switch (state) {
                case 18:
                    // HUD sprites and button geometry are only set on a full load; otherwise the
                    // values from the last full load are kept.
                    if (isFullLoad()) {
                        hudBackground = GameSprite.load("/hud_bg.png");
                        hudHeight = 55;
                        pauseSprite = GameSprite.load("/pause.png");
                        // The icon strip is eight cells wide, so iconSize is one eighth of its
                        // width.
                        iconSize = (hudIcons = GameSprite.load("/hud_icons.png")).getWidth() / 8;
                        hudButton = GameSprite.load("/hud_button.spr");
                        hudButtonIcons = GameSprite.load("/hud_button_icons.png");
                        buttonWidth = 80;
                        buttonHeight = 45;
                        buttonRowY = 400 - hudHeight - buttonHeight;
                        button2X = buttonWidth;
                        button3X = 2 * buttonWidth;
                    }
                    // Viewport height fills the space above the buttons less 16: 400 - 55 - 45 -
                    // 16 = 284, with a width of 224.
                    setViewSize(224, 400 - hudHeight - buttonHeight - 16);
                    return;
                case 20:
                    if (GameState.isQMode()) {
                        // Multiplayer QMode takes the skin index as the palette, with values of 4
                        // or more falling back to 0; quest mode always uses 0, and other QMode
                        // games keep the earlier value.
                        if (GameState.isMultiplayer()) {
                            paletteIndex = GameState.getSkinIndex();
                            if (paletteIndex >= 4) {
                                paletteIndex = 0;
                            }
                        } else if (GameState.isQuestMode()) {
                            paletteIndex = 0;
                        }
                        if (isFullLoad()) {
                            doorSprites = GameSprite.load("/qdoors.png");
                            generatorSprites = SpriteSet.load("qgenerators");
                            doorOpenSprites = GameSprite.load("/qdoorsopen.png");
                        }
                        if (GameState.isCompact()) {
                            wallSprites = GameSprite.load("/qcwalls.png", paletteIndex);
                            floorSprites = GameSprite.load("/qcfloor.png", paletteIndex);
                            objectSprites = SpriteSet.load("qobjectsc", 1 << paletteIndex);
                        } else {
                            wallSprites = GameSprite.load("/qwalls" + paletteIndex + ".png");
                            floorSprites = GameSprite.load("/qfloor" + paletteIndex + ".png");
                            riverSprites = GameSprite.load("/qriver" + paletteIndex + ".png");
                            riverData = DataCodec.loadBytes("/qriver" + paletteIndex + ".bin");
                            // Palette 0 loads 6 animated backdrop frames through the index
                            // argument, and the other palettes load one image.
                            bgVariantCount = paletteIndex == 0 ? 6 : 1;
                            bgVariantIndex = 0;
                            bgTiles = new GameSprite[bgVariantCount];
                            if (bgVariantCount == 1) {
                                bgTiles[0] = GameSprite.load("/qbg" + paletteIndex + ".png");
                            } else {
                                for (int i = 0; i < bgVariantCount; i++) {
                                    bgTiles[i] = GameSprite.load("/qbg" + paletteIndex + ".png", i);
                                }
                            }
                            objectSprites = SpriteSet.load("qobjectsd");
                        }
                        if (isFullLoad()) {
                            forceFieldSprites = SpriteSet.load("qforcefield");
                            pickupSprites = SpriteSet.load("qpickups");
                        }
                    } else {
                        // Non-QMode levels choose wall and floor images by level variant and
                        // palette; floor variant 0 loads the plain image, and variant n loads
                        // index n - 1.
                        wallSprites = GameSprite.load("/walls" + GameState.getWallVariant() + ".png", GameState.getWallPalette());
                        if (GameState.getFloorVariant() == 0) {
                            floorSprites = GameSprite.load("/floor" + GameState.getFloorId() + ".png");
                        } else {
                            floorSprites = GameSprite.load("/floor" + GameState.getFloorId() + ".png", (GameState.getFloorVariant() - 1));
                        }
                        // Reads the table from loadLevelData; the two dark wall sprites use that
                        // palette id and the one after it.
                        byte paletteId = wallPaletteIds[GameState.getWallVariant()][GameState.getWallPalette()];
                        darkWallA = GameSprite.load("/dwall.png", paletteId);
                        darkWallB = GameSprite.load("/dwall.png", (paletteId + 1));
                        if (isFullLoad()) {
                            doorSprites = GameSprite.load("/doors.png");
                            pickupSprites = SpriteSet.load("pickups");
                            generatorSprites = SpriteSet.load("generators");
                        }
                        objectSprites = SpriteSet.load("levelfixtures");
                    }
                    if (isFullLoad()) {
                        shadowSprites = GameSprite.load("/shadows.png");
                    }
                    // These derived sizes need the viewport size from state 18 and the map size
                    // from GameState.
                    tileSize = GameState.isQMode() ? 24 : 32;
                    centerX = (viewWidth << 6) / 16 / 2 + 64;
                    centerY = (viewHeight << 6) / 16 / 2 + 64;
                    visibleTilesX = viewWidth / 16 + 2;
                    visibleTilesY = viewHeight / 16 + 2;
                    mapWidthPx = GameState.getMapWidthTiles() << 4;
                    mapHeightPx = GameState.getMapHeightTiles() << 4;
                    return;
                case 22:
                    return;
                case 23:
                    return;
                case 25:
                    if (isFullLoad()) {
                        // The monster array is allocated here, and states 26 to 28 write into it,
                        // so 25 must run first.
                        monsterSprites = new SpriteSet[9];
                    }
                    break;
                case 26:
                case 27:
                case 28:
                    break;
                case 29:
                    if (isFullLoad()) {
                        characterSprites = new SpriteSet[4];
                        projectileSprites = new SpriteSet[9];
                    }
                    // falls through to load the first sprite batch
                case 30:
                    // State 29 falls through to here with state still 29, so each state == 29 or
                    // state == 30 test selects one half of the sprite batch.
                    if (GameState.isQMode()) {
                        if (isFullLoad()) {
                            if (state == 29) {
                                characterSprites[0] = SpriteSet.load("qelf");
                                characterSprites[1] = SpriteSet.load("qvalkyrie");
                            }
                            if (state == 29) {
                                characterSprites[2] = SpriteSet.load("qwarrior");
                                characterSprites[3] = SpriteSet.load("qwizard");
                            }
                        }
                        // This is loaded once, in state 29, regardless of isFullLoad(). When
                        // isFullLoad() is false it relies on the projectileSprites array kept from
                        // an earlier load.
                        if (state == 29) {
                            projectileSprites[8] = SpriteSet.load("qgroundattack", 1 << paletteIndex);
                        }
                        if (isFullLoad()) {
                            if (state == 29) {
                                projectileSprites[4] = SpriteSet.load("rock", 2);
                                projectileSprites[0] = SpriteSet.load("arrow");
                                projectileSprites[1] = SpriteSet.load("sword");
                                projectileSprites[2] = SpriteSet.load("qaxe");
                            }
                            if (state == 30) {
                                projectileSprites[3] = SpriteSet.load("fireball");
                                projectileSprites[5] = SpriteSet.load("projectilehit");
                                projectileSprites[6] = SpriteSet.load("qbomb");
                                projectileSprites[7] = SpriteSet.load("qexplosion");
                            }
                        }
                    } else if (isFullLoad()) {
                        if (state == 29) {
                            // Outside QMode, only player 0's character set and its weapon
                            // projectile are loaded; type 3 loads no projectile here.
                            switch (EntityList.getCharacterSprite(0)) {
                                case 0:
                                    characterSprites[0] = SpriteSet.load("elf");
                                    projectileSprites[0] = SpriteSet.load("arrow");
                                    break;
                                case 1:
                                    characterSprites[1] = SpriteSet.load("valkyrie");
                                    projectileSprites[1] = SpriteSet.load("sword");
                                    break;
                                case 2:
                                    characterSprites[2] = SpriteSet.load("warrior");
                                    projectileSprites[2] = SpriteSet.load("axe");
                                    break;
                                case 3:
                                    characterSprites[3] = SpriteSet.load("wizard");
                                    break;
                            }
                        }
                        if (state == 30) {
                            projectileSprites[3] = SpriteSet.load("fireball");
                            projectileSprites[4] = SpriteSet.load("rock");
                            projectileSprites[5] = SpriteSet.load("projectilehit");
                        }
                    }
                    return;
                case 31:
                    // Forces a full-screen clear and re-centres the viewport using the current
                    // hudHeight and buttonHeight.
                    redrawAll = true;
                    setViewSize(viewWidth, viewHeight);
                    return;
                default:
                    return;
            }
            // States 25 to 28 load the monster sprites in batches.
            if (GameState.isClassicMode()) {
                if (isFullLoad()) {
                    if (state == 25) {
                        monsterSprites[0] = SpriteSet.load("ghost", -1);
                        monsterSprites[1] = SpriteSet.load("grunt", -1);
                    }
                    if (state == 26) {
                        monsterSprites[2] = SpriteSet.load("lobber", -1);
                        monsterSprites[3] = SpriteSet.load("demon", -1);
                    }
                    if (state == 27) {
                        monsterSprites[4] = SpriteSet.load("wizard", 7);
                        monsterSprites[5] = SpriteSet.load("death");
                    }
                    if (state == 28) {
                        monsterSprites[6] = SpriteSet.load("thief");
                    }
                }
            } else {
                // The dragon sprites in slots 7 and 8 are loaded regardless of isFullLoad(), into
                // whichever monsterSprites array exists.
                if (state == 25 && GameState.hasDragon()) {
                    if (GameState.isBossLevel()) {
                        monsterSprites[8] = SpriteSet.load("qdragon");
                    } else {
                        monsterSprites[7] = SpriteSet.load("qdk", 1 << GameState.getSkinIndex());
                    }
                }
                if (isFullLoad()) {
                    if (state == 26) {
                        monsterSprites[0] = SpriteSet.load("qghost", -1);
                    }
                    if (state == 27) {
                        monsterSprites[1] = SpriteSet.load("qgrunt", -1);
                    }
                    if (state == 27) {
                        monsterSprites[3] = SpriteSet.load("qdemon", -1);
                    }
                    if (state == 28) {
                        monsterSprites[2] = SpriteSet.load("qlobber", -1);
                        monsterSprites[4] = SpriteSet.load("qwizard", 7);
                    }
                }
            }
        } catch (Exception error) {
            AppState.state = 1;
        } catch (Throwable failure) {
            AppState.state = 1;
        }
    }
    
    // Sets the viewport size and centres it in the area above the HUD and buttons.
    private static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // (240 - 224) >> 1 = 8; the minus binds before the shift.
        viewScreenX = 240 - viewWidth >> 1;
        // With height 284 this gives (400 - 55 - 45 - 284) >> 1 = 8.
        viewScreenY = 400 - hudHeight - buttonHeight - viewHeight >> 1;
    }
    
    /**
     * Frees the level sprites; HUD, character, monster and projectile sprites
     * are only freed when isFullLoad() holds.
     */
    public static void releaseResources() {
        if (isFullLoad()) {
            doorSprites = null;
            pickupSprites = null;
            generatorSprites = null;
            shadowSprites = null;
            releaseSprites(characterSprites);
            characterSprites = null;
            releaseSprites(monsterSprites);
            monsterSprites = null;
            releaseSprites(projectileSprites);
            projectileSprites = null;
            hudBackground = null;
            hudButton = null;
            hudButtonIcons = null;
            pauseSprite = null;
            hudIcons = null;
            forceFieldSprites = null;
            doorOpenSprites = null;
        }
        wallSprites = null;
        floorSprites = null;
        darkWallA = null;
        darkWallB = null;
        objectSprites = null;
        // Monster slots 7 and 8 and projectile slot 8 are freed even when the arrays are kept,
        // because those slots are reloaded without the isFullLoad() check. When isFullLoad()
        // holds, the arrays are already null here.
        if (monsterSprites != null) {
            if (monsterSprites[7] != null) {
                monsterSprites[7].release();
                monsterSprites[7] = null;
            }
            if (monsterSprites[8] != null) {
                monsterSprites[8].release();
                monsterSprites[8] = null;
            }
        }
        if (projectileSprites != null && projectileSprites[8] != null) {
            projectileSprites[8].release();
            projectileSprites[8] = null;
        }
        riverSprites = null;
        riverData = null;
        // Backdrop frames are released on every call, since state 20 always reallocates them for
        // non-compact QMode levels.
        for (int i = 0; bgTiles != null && i < bgTiles.length; i++) {
            if (bgTiles[i] != null) {
                bgTiles[i].release();
            }
            bgTiles[i] = null;
        }
        bgTiles = null;
    }
    
    private static boolean isFullLoad() {
        // Everything gated by this check is loaded and freed only outside application state 9; in
        // state 9 the sprites from an earlier load are kept and reused.
        return AppState.getState() != 9;
    }
}
