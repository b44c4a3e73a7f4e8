import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static long frameStart = 0L;
    public static long frameEnd = 0L;
    private static long[] timeSamples = new long[5];
    public static int gameMode = 1;
    public static boolean active = true;
    private static Graphics screen;
    public static boolean paused;
    public static boolean soundEnabled;
    public static short[] shortData;
    public static boolean demoMode;
    public static int[] counters;
    public static int[][] tables;
    public static String[] strings;
    private static int loadStep;
    private static int[] offsets;
    private static byte[] buffer;
    public static int state;
    public static int subState;
    private static Image barImage;
    private static Image backgroundImage;
    private static Sprite panelSprite;
    private static Sprite versusSprite;
    public static int softKeyMode;
    public static boolean menuOpen;
    private static int tick;
    private static boolean clipText;
    public static int textClipX;
    public static int textClipWidth;
    public static int scrollTop;
    public static int introTimer;
    public static int canvasHeight;
    public static int screenX;
    public static int screenY;
    public static int loadProgress;
    public static String[] coachNames;
    private static boolean needsRepaint;
    public static int menuSelection;
    public static int menuIndex;
    public static int cameraX;
    public static int cameraY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int viewScale;
    public static String introText;
    public static int blinkTimer;
    public static int markerPos;
    public static boolean markerForward;
    public static int barLength;
    public static boolean showPowerBar;
    public static final byte[] fontSpacing;
    public static byte[] fontHeight;
    public static byte[] fontOffset;
    public static final int digitGlyphOffset;
    public static final int letterGlyphOffset;
    public static int lastTextWidth;
    // ring buffer of recorded frames (1290 shorts) used for replays
    private static short[] replayBuffer;
    public static int replayStart;
    public static int replayEnd;
    public static int replayPos;
    public static boolean replayHasData;
    private static short[] frameRecord;
    private static int recordLength;
    public static boolean replayPlaying;
    private static int replayStep;
    public static int keysHeld;
    public static int keysPressed;
    private static int keysReleased;
    public static int ticksSincePress;
    public static int lastPressedKey;
    public static int doubleTapKey;
    public static int keyState;
    // circular queue of key states (6 slots)
    private static int[] keyQueue;
    private static long[] keyTimes;
    private static byte keyQueueTail;
    private static byte keyQueueHead;
    public static int softKeyLayout;
    public static String[] teamNames;
    public static String[][] playerNames;
    public static boolean swapTeams;

    private static void drawTeamIntro(int phase) {
        if (phase == 2) {
            return;
        }
        if (phase != 0) {
            drawSoftKeyBar(121, false);
            if (Game.timer > 5 && Game.timer < 266 || Game.timer > 286 && Game.timer < 546) {
                screen.setClip(0, 0, 176, 204);
                screen.setColor(16753664);
                screen.fillRect(0, 154, 176, 24);
                screen.setColor(0);
                screen.drawRect(-1, 154, 178, 23);
            }
            if (Game.timer > 5 && Game.timer < 280) {
                drawBox(50, 166, 0, 3, 255);
            }
            if (Game.timer - 280 == 0) {
                refresh();
            }
            if (Game.timer > 286) {
                drawBox(50, 166, 0, 3, 255);
            }
        }
        // The first line-up runs on timer 10..270 and the second on 290..550. A phase-1 call
        // inside the second window is drawn as phase 2.
        if ((Game.timer < 10 || Game.timer > 270) && phase != 0) {
            if (Game.timer <= 290 || Game.timer >= 550) {
                return;
            }
            phase = 2;
        }
        if (phase == 0) {
            if (Game.timer < 10 || Game.timer >= 90) {
                if (Game.timer == 90) {
                    refresh();
                    return;
                }
                if (Game.timer > 90) {
                    drawTextBox(142, 32, 80, 16753664);
                    if (introTimer > 4 && introTimer < 75) {
                        int step = introTimer - 4;
                        // This gives 20 or 15 steps per text line. After 10 steps the first 9
                        // steps of each period scroll one pixel each (line height 9), then the
                        // text holds. For example, stepsPerLine 15 and step 30 give (20 % 15) +
                        // (20 / 15) * 9 = 14 px.
                        int stepsPerLine = 62 / (canvasHeight == 225 ? 3 : 4);
                        screen.setClip(0, 144, 176, 30);
                        screen.setColor(16753664);
                        screen.fillRect(0, 154, 176, 30);
                        scrollTop = 147;
                        drawParagraph(introText, 50,
                                147 - (step <= 10 ? 0
                                : (step - 10) % stepsPerLine < 9 ? (step - 10) % stepsPerLine + (step - 10) / stepsPerLine * 9 : (step - 10) / stepsPerLine * 9 + 9), 9,
                                0, 0, 3);
                        drawArrow(5, 121);
                    }
                }
                return;
            }
            introTimer++;
            // The lines grow 44 px per tick and are full width (88) from tick 2. From tick 47 the
            // start moves 44 then 88, so they shrink away. This only works while introTimer counts
            // one per tick.
            int lineEnd = (introTimer > 2 ? 2 : introTimer) * 44;
            int lineStart;
            if (introTimer < 47) {
                lineStart = 0;
            } else if (introTimer < 49) {
                lineStart = (introTimer - 2 - 45 + 1) * 44;
            } else {
                lineStart = 88;
            }
            if (lineEnd != lineStart) {
                screen.setColor(-40448);
                screen.drawLine(176 - lineEnd, 100, 176 - lineStart, 100);
                screen.setColor(-19712);
                screen.drawLine(lineStart, 106, lineEnd, 106);
                screen.setColor(0);
                screen.drawLine(176 - lineEnd, 101, 176 - lineStart, 101);
                screen.drawLine(lineStart, 107, lineEnd, 107);
            }
            if (introTimer > 2) {
                if (introTimer < 46) {
                    versusSprite.paint(screen, 1, 176 - versusSprite.moduleWidths[1] >> 1, 98, 0);
                }
                if (introTimer > 7 && introTimer < 47) {
                    int slide;
                    // The names slide in 12 px per tick from tick 8 and hold at slide 120 (home at
                    // x=20) for ticks 17..26. They then keep sliding in the same direction off
                    // screen. The away name mirrors this with a right anchor.
                    if (introTimer < 17) {
                        slide = (introTimer - 2 - 5) * 12;
                    } else if (introTimer < 27) {
                        slide = 120;
                    } else {
                        slide = (introTimer - 2 - 15) * 12;
                    }
                    drawText(screen, teamNames[Game.homeTeam], slide - 100, 85, 0, 0, 0);
                    drawTeamFlag(Game.homeTeam, slide - 100 - 18, 84);
                    drawText(screen, teamNames[Game.awayTeam], 176 - slide + 100, 117, 0, 2, 0);
                    drawTeamFlag(Game.awayTeam, 176 - slide + 100 + 5, 116);
                    return;
                }
            }
        } else {
            // Normally phase 1 shows team 1 and phase 2 shows team 0. swapTeams reverses this.
            int team = swapTeams ? phase - 1 : 2 - phase;
            drawBackground(16, 40, 144, 92);
            drawTeamBackground(team, 0, 0, 176, 220);
            int elapsed;
            // elapsed 0..17 shows the team name and 18..35 the coach. From 36, each player is
            // featured for 20 ticks, so all 11 are done by elapsed 256.
            if ((elapsed = phase == 1 ? Game.timer - 10 : Game.timer - 280 - 10) >= 0 && elapsed < 18) {
                drawText(screen, teamNames[team], 70, 154 + fontHeight[1], 2, 0, 0);
            } else if (elapsed >= 18 && elapsed < 36) {
                drawText(screen, new StringBuffer().append(getString(120)).append(": ").append(coachNames[team]).toString(), 70, 154 + fontHeight[1], 2,
                        0, 0);
            }
            for (int index = 0; index < 11; index++) {
                Player player;
                // formationX is halved about -16. For example, 48 gives -16 + 64/2 = 16. Both
                // coordinates are then scaled by 32, and X is negated for projectPosition.
                int offsetX = -16 + ((player = Game.teams[team].players[index]).formationX + 16) / 2;
                // Java division truncates toward zero, so current is also 0 for elapsed 17..35.
                // Player 0 therefore already blinks then, and the name text needs the elapsed >=
                // 36 guard below.
                int current = (elapsed - 36) / 20;
                projectPosition(team, -(offsetX << 5), player.formationY << 5);
                drawPlayerMarker(screenX, screenY, player.role, current == index && (team == 0 ? Game.timer % 10 < 5 : (Game.timer - 280) % 10 < 5));
                if (current == index && elapsed >= 36) {
                    drawText(screen, new StringBuffer().append(getString(122 + player.role)).append(getString(336)).append(playerNames[team][index]).toString(),
                            70, 154 + fontHeight[1], 2, 0, 0);
                }
            }
            if (Game.state - 11 > 0 && elapsed < 250) {
                drawArrow(5, 129);
                drawTeamFlag(team, 50, 160);
                screen.setClip(50, 159, 14, 11);
                screen.setColor(0);
                screen.drawRect(50, 159, 13, 10);
            }
        }
    }

    private static void drawPlayerMarker(int x, int y, int role, boolean highlighted) {
        Animation animation = Animation.playerAnim;
        if (gameMode == 2) {
            (animation = Animation.replayAnim).setAnimation(6 + role, true);
        } else if (role == 0) {
            animation.setAnimation(highlighted ? 1 : 6, false);
        } else if (role == 1) {
            animation.setAnimation(highlighted ? 4 : 9, false);
        } else if (role == 2) {
            animation.setAnimation(highlighted ? 3 : 8, false);
        } else {
            animation.setAnimation(highlighted ? 2 : 7, false);
        }
        if (highlighted && (gameMode != 2 || tick % 4 > 1 && state == 105)) {
            animation.advance();
        }
        animation.sprite.paintTransformed(screen, x, y, false, false, animation.frame, 0);
    }

    private static int drawTextById(Graphics graphics, int textId, int x, int y, int font, int anchor, int color) {
        return drawText(graphics, getString(textId), x, y, font, anchor, color);
    }

    private static int drawText(Graphics graphics, String text, int x, int y, int font, int anchor, int color) {
        if (text == null) {
            return 0;
        }
        return drawTextRange(graphics, text, 0, text.length(), x, y, anchor, font, color);
    }

    // lines are separated by '^'
    private static int countLines(String text) {
        int lines = 1;
        int index = -1;
        // Searching from index + 2 starts at position 1 and skips the character right after each
        // '^'. An empty string still counts as 1 line.
        while ((index = text.indexOf(94, index + 2)) > 0) {
            lines++;
        }
        return lines;
    }

    private static void drawMessage() {
        drawSoftKeyBar(softKeyMode < 2 ? 43 : 44, false);
        blinkTimer++;
        if (blinkTimer > 15) {
            blinkTimer = 0;
        }
        String message;
        String wrapped;
        countLines(wrapped = wrapText(message = getString(Game.messageId), 50, 174));
        // Each line takes 10 px plus a 5 px margin, and the box is placed so that it ends at
        // y=181.
        int height = countLines(wrapped) * 10 + 5;
        if (introTimer < 44) {
            drawTextBox(159 - height + 22, height, 50, 16753664);
            if (introTimer >= 44) {
                introTimer = 43;
            }
        }
        drawParagraphById(Game.messageId, 50, 164 - height + 23, 10, 1, 0, 0, -1);
        drawArrow(5, 134 - height + 22);
    }

    private static void drawSoftKeyBar(int labelId, boolean tall) {
        screen.setClip(0, 0, 176, 204);
        screen.setColor(0);
        screen.fillRect(0, 0, 176, 24);
        screen.fillRect(0, 204 - (tall ? 24 : 11), 176, tall ? 24 : 11);
        // Layout 6 puts the label on the left instead of the right. Messages 287 and 276 show both
        // labels.
        if (softKeyLayout == 6 && (Game.messageId == 287 || Game.messageId == 276)) {
            drawTextById(screen, 136, 8, 196, 1, 0, 0);
            drawTextById(screen, 135, 168, 196, 1, 2, 0);
            return;
        }
        if (labelId != -1) {
            drawTextById(screen, labelId, softKeyLayout == 6 ? 8 : 168, 196, 1, softKeyLayout == 6 ? 0 : 2, 0);
        }
    }

    private static void drawStateBars() {
        if (Game.state != 11 && Game.state != 14) {
            if (Game.state == 12) {
                drawSoftKeyBar(-1, false);
            }
            return;
        }
        drawSoftKeyBar(-1, true);
    }

    private static void drawPowerBar() {
        showPowerBar = (Game.state == 0 && menuSelection != 99 || Game.kickMode) && (Player.activePlayer == null || Player.activePlayer.action.type == 0) && Player.kicker != null && Player.kicker.isAiming()
                && Player.powerMin != Player.powerMax;
        if (!showPowerBar) {
            if (Game.state == 0) {
                markerForward = true;
                markerPos = 39;
            }
            return;
        }
        barLength = 61;
        // The power window from -9216 to +9216 (width 18432) is mapped onto the 61 px bar from x=9
        // to 70. For example, min=-18432 and max=18432 give span 30 and start 9 + 15 = 24.
        int span = 18432 * barLength / (Player.powerMax - Player.powerMin);
        int start;
        int length = (start = 9 + (-9216 - Player.powerMin) * barLength / (Player.powerMax - Player.powerMin)) + span <= 70 ? span : 70 - start;
        if (start < 9) {
            length = start + length - 9;
            start = 9;
        }
        // At least 2 px of the window stays visible. The black fills then cover the bar outside
        // [left, left + width).
        int width = length < 2 ? 2 : length;
        int left = start - 9 > 61 ? 70 : start;
        screen.setClip(9, 174, 62, 5);
        screen.drawImage(barImage, 9, 157, 0);
        screen.setClip(0, 0, 176, 204);
        screen.setColor(0);
        screen.fillRect(10, 175, left - 9, 3);
        screen.fillRect(left + width, 175, 71 - left - width - 1, 3);
        // The marker freezes only while (phase 3 or kicker mode 4) holds together with (state 0 or
        // subState 10).
        if (Player.phase != 3 && (Player.kicker == null || Player.kicker.mode != 4) || Game.state != 0 && Game.subState != 10) {
            // The marker bounces between 9 and 70 in 9 px steps. From the reset value 39 it runs
            // 48, 57, 66, then clamps to 70 and turns.
            markerPos += markerForward ? 9 : -9;
            if (markerPos >= 70) {
                markerPos = 70;
                markerForward = false;
            } else if (markerPos <= 9) {
                markerPos = 9;
                markerForward = true;
            }
        }
        screen.setClip(markerPos - 3, 173, 7, 7);
        screen.drawImage(barImage, markerPos - 3 - 49, 150, 0);
    }

    private static int drawTextRange(Graphics graphics, String text, int start, int end, int x, int y, int anchor, int font, int color) {
        if (text == null) {
            return 0;
        }
        if (clipText) {
            graphics.setClip(textClipX, 0, textClipWidth, 204);
        } else {
            graphics.setClip(0, 0, 176, 204);
        }
        Sprite fontSprite;
        (fontSprite = Sprite.sprites[9 + font]).palette = color;
        int count = 0;
        int height = fontHeight[font] - fontOffset[font];
        int width;
        lastTextWidth = width = stringWidth(text, font);
        // Anchor bit 2 right-aligns, bit 1 centres horizontally, and bit 4 centres vertically.
        if ((anchor & 2) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 4) != 0) {
            y -= height >> 1;
        }
        int spacing = font == 2 ? -1 : 0;
        for (int index = start; index < end; index++) {
            char ch;
            // The characters '~', '$' and '|' draw inline icons instead of glyphs. They do not
            // advance x, and stringWidth measures them as unknown characters.
            if ((ch = text.charAt(index)) != '~' && ch != '$' && ch != '|') {
                int glyph;
                if ((glyph = glyphIndex(ch)) == -1) {
                    x += 4;
                } else {
                    int advance = glyphWidth(fontSprite, glyph);
                    fontSprite.paintFrame(graphics, glyph, x, y, 0, 0, 0);
                    x += advance + spacing;
                }
            } else {
                // The clip is saved and restored because the icons below reset it to the full
                // screen.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if (ch == '|') {
                    drawMarker(x, y + 2, 16753664, 16740608);
                } else {
                    graphics.setClip(0, 0, 176, 204);
                    if (ch == '~') {
                        graphics.translate(0, 7);
                    }
                    Animation.iconAnim.sprite.paintModule(graphics, ch == '~' ? 13 : 33, 0, x + (ch == '~' ? 3 : 9), y, 0, 0, 0);
                    if (ch == '~') {
                        graphics.translate(0, -7);
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        // This returns the width of the whole string, even when only start..end was drawn.
        return lastTextWidth;
    }

    private static int glyphIndex(char ch) {
        int index;
        if (ch >= 'A' && ch <= 'Z') {
            index = ch - 65 + letterGlyphOffset;
        } else if (ch >= 'a' && ch <= 'z') {
            index = ch - 97 + letterGlyphOffset;
        } else if (ch >= '0' && ch <= '9') {
            index = ch - 48 + digitGlyphOffset;
        } else {
            index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
                    .indexOf(ch);
        }
        if (index == -1) {
            // In Latin-1, lowercase accented letters are the uppercase ones plus 32, so 'ä' maps
            // to the 'Ä' glyph.
            index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
                    .indexOf(ch - 32);
        }
        return index;
    }

    private static int stringWidth(String text, int font) {
        int width = 0;
        int length = text.length();
        Sprite fontSprite = Sprite.sprites[9 + font];
        int spacing = font == 2 ? -1 : 0;
        for (int index = 0; index < length; index++) {
            char ch;
            int glyph;
            if ((glyph = glyphIndex(ch = text.charAt(index))) == -1) {
                // Unknown characters count 4 plus fontSpacing[font] here, while drawTextRange
                // advances them by 4.
                width += 4 + fontSpacing[font];
            } else {
                width += glyphWidth(fontSprite, glyph) + spacing;
            }
        }
        return width;
    }

    private static int glyphWidth(Sprite fontSprite, int glyph) {
        // Each frame's module entries are 4 bytes, and the first byte is the module id. A glyph is
        // as wide as its first module.
        int module = fontSprite.frameModules[fontSprite.frameOffsets[glyph] << 2] & 0xff;
        return fontSprite.moduleWidths[module];
    }

    /**
     * This returns true when recording is off. Frames are recorded only in gameMode 4 during state
     * 0, subState 11, or the first 14 ticks of state 1/subState 0.
     */
    private static boolean recordingDisabled() {
        if (gameMode == 4 && (Game.state == 0 || Game.subState == 11 || Game.state == 1 && Game.subState == 0 && Game.timer <= 14)) {
            return false;
        }
        return true;
    }

    private static void beginFrameRecord() {
        if (recordingDisabled()) {
            return;
        }
        recordLength = 3;
        frameRecord[1] = (short) cameraX;
        frameRecord[2] = (short) cameraY;
    }

    public static void recordSprite(int spriteId, int x, int y, boolean flipX, boolean flipY, int frame, int palette) {
        if (recordingDisabled()) {
            return;
        }
        // The palette uses the low 8 bits and must stay within 0..255 so that the & 0xff in
        // playback recovers it.
        frameRecord[recordLength++] = (short) ((spriteId << 8) + palette);
        // x and y are shifted left to hold the flip flag in bit 0, so they must fit in 15 signed
        // bits (-16384..16383). Playback restores them with an arithmetic shift, which keeps
        // negatives.
        frameRecord[recordLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
        frameRecord[recordLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
        frameRecord[recordLength++] = (short) frame;
    }

    private static void endFrameRecord() {
        if (recordingDisabled()) {
            return;
        }
        int free;
        // When start <= end and data exists, the gap is the space between them. Otherwise, or when
        // the buffer is empty, the used part is end - start. For example, start=100 and end=1200
        // gives 1290 - 1200 + 100 = 190 free.
        if (replayStart >= replayEnd && replayHasData) {
            free = replayStart - replayEnd;
        } else {
            free = 1290 - replayEnd + replayStart;
        }
        // This extra slot is the trailing copy of the length, so an empty frame is 4 shorts and
        // one sprite makes 8.
        recordLength++;
        // drop the oldest frames until the new one fits
        while (free <= recordLength) {
            free += replayBuffer[replayStart];
            replayStart += replayBuffer[replayStart];
            if (replayStart >= 1290) {
                replayStart -= 1290;
            }
        }
        frameRecord[0] = (short) recordLength;
        frameRecord[recordLength - 1] = (short) recordLength;
        // A frame ending exactly at 1290 takes the else branch. That copies the whole frame as the
        // first part, copies nothing as the second, and sets replayEnd to 0, so replayEnd never
        // equals 1290.
        if (replayEnd + recordLength < 1290) {
            System.arraycopy(frameRecord, 0, replayBuffer, replayEnd, recordLength);
            replayEnd += recordLength;
        } else {
            int firstPart = 1290 - replayEnd;
            System.arraycopy(frameRecord, 0, replayBuffer, replayEnd, firstPart);
            System.arraycopy(frameRecord, firstPart, replayBuffer, 0, recordLength - firstPart);
            replayEnd = recordLength - firstPart;
        }
        replayHasData = true;
    }

    /**
     * Mask 68 is tested as 64|4, so holding either step key enters replay. This returns true only
     * when auto-play reaches the newest frame. Any exception is swallowed and gives false.
     */
    private static boolean playReplayFrame() {
        try {
            if (!replayPlaying && !wasKeyPressed(68) && !isKeyDown(68)) {
                return false;
            }
            if (replayPlaying) {
                // Busy-waits 80 ms so auto-play runs at a fixed pace.
                long waitUntil = System.currentTimeMillis() + 80L;
                while (System.currentTimeMillis() < waitUntil) {}
            }
            if (!replayPlaying && (wasKeyPressed(4) || isKeyDown(4)) || replayPlaying) {
                if (replayPos == replayEnd) {
                    replayPlaying = false;
                    return true;
                }
                recordLength = replayBuffer[replayPos];
                // replayStep counts forward steps, and stepping back stops when it reaches zero.
                replayStep++;
                if (replayPos + recordLength < 1290) {
                    System.arraycopy(replayBuffer, replayPos, frameRecord, 0, recordLength);
                } else {
                    int firstPart = 1290 - replayPos;
                    System.arraycopy(replayBuffer, replayPos, frameRecord, 0, firstPart);
                    System.arraycopy(replayBuffer, 0, frameRecord, firstPart, recordLength - firstPart);
                }
                replayPos += recordLength;
                if (replayPos >= 1290) {
                    replayPos -= 1290;
                }
            } else if (!replayPlaying && (wasKeyPressed(64) || isKeyDown(64))) {
                if (replayPos == replayStart) {
                    return false;
                }
                if (replayStep <= 0) {
                    return false;
                }
                replayStep--;
                int lastIndex;
                if ((lastIndex = replayPos - 1) < 0) {
                    lastIndex += 1290;
                }
                // Stepping back reads the trailing length stored just before replayPos, so it
                // copies the frame that ends at replayPos.
                recordLength = replayBuffer[lastIndex];
                if (replayPos - recordLength >= 0) {
                    System.arraycopy(replayBuffer, replayPos - recordLength, frameRecord, 0, recordLength);
                } else {
                    // The frame straddles the wrap. Its tail sits in [0, replayPos) and goes to
                    // the end of frameRecord. Its head is the last recordLength - replayPos shorts
                    // of the buffer.
                    System.arraycopy(replayBuffer, 0, frameRecord, recordLength - replayPos, replayPos);
                    System.arraycopy(replayBuffer, 1290 - (recordLength - replayPos), frameRecord, 0, recordLength - replayPos);
                }
                replayPos -= recordLength;
                if (replayPos < 0) {
                    replayPos += 1290;
                }
            }
            setCamera(frameRecord[1], frameRecord[2]);
            // The loop stops before the trailing length slot.
            for (int index = 3; index < recordLength - 1; index += 4) {
                int spriteId = frameRecord[index] >> 8;
                int palette = frameRecord[index] & 0xff;
                int x = frameRecord[index + 1] >> 1;
                int y = frameRecord[index + 2] >> 1;
                boolean flipX = (frameRecord[index + 1] & 1) == 1;
                boolean flipY = (frameRecord[index + 2] & 1) == 1;
                short frame = frameRecord[index + 3];
                Sprite.sprites[spriteId].paintTransformed(screen, x, y, flipX, flipY, frame, palette);
            }
        } catch (Exception e) {}
        return false;
    }

    private static void drawRecordedFrame() {
        setCamera(frameRecord[1], frameRecord[2]);
        for (int index = 3; index < recordLength - 1; index += 4) {
            int spriteId = frameRecord[index] >> 8;
            int palette = frameRecord[index] & 0xff;
            int x = frameRecord[index + 1] >> 1;
            int y = frameRecord[index + 2] >> 1;
            boolean flipX = (frameRecord[index + 1] & 1) == 1;
            boolean flipY = (frameRecord[index + 2] & 1) == 1;
            short frame = frameRecord[index + 3];
            Sprite.sprites[spriteId].paintTransformed(screen, x, y, flipX, flipY, frame, palette);
        }
    }

    public static void resetKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        doubleTapKey = 0;
        lastPressedKey = 0;
        ticksSincePress = 0;
        keyState = 0;
        for (int index = 0; index < 6; index++) {
            keyQueue[index] = 0;
            keyTimes[index] = 0L;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    private static boolean enqueueKey(int keys) {
        // One slot always stays empty so that full can be told from empty, so the queue holds at
        // most 5 entries. A new state is dropped when it is full.
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = keys;
        keyQueueTail = (byte) ((keyQueueTail + 1) % 6);
        return true;
    }

    private static int dequeueKey() {
        if (keyQueueTail == keyQueueHead) {
            // With the queue empty, the current keyState repeats, so held keys persist.
            return keyState;
        }
        int keys = keyQueue[keyQueueHead];
        keyQueueHead = (byte) ((keyQueueHead + 1) % 6);
        return keys;
    }

    private static void updateKeys() {
        int keys = dequeueKey();
        keysPressed = ~keysHeld & keys;
        keysReleased = keysHeld & ~keys;
        keysHeld = keys;
        ticksSincePress++;
        if (keysPressed != 0) {
            // A second press of the same key within 5 ticks, or within 10 for mask 256, counts as
            // a double tap. Clearing lastPressedKey makes a third press start a new pair.
            if (lastPressedKey != 0 && (keysPressed == 256 && ticksSincePress < 10 || ticksSincePress < 5) && lastPressedKey == keysPressed) {
                doubleTapKey = keysPressed;
                lastPressedKey = 0;
                return;
            }
            ticksSincePress = 0;
            doubleTapKey = 0;
            lastPressedKey = keysPressed;
            return;
        }
        // A double tap is reported for only one update.
        if (doubleTapKey != 0) {
            doubleTapKey = 0;
        }
    }

    public static boolean isKeyDown(int mask) {
        // In gameMode 2 at state 50, each of masks 1, 4, 0x10 and 0x40 also matches an extra key
        // bit.
        if (gameMode == 2 && state == 50) {
            if ((mask & 1) != 0) {
                mask |= 0x4000;
            }
            if ((mask & 4) != 0) {
                mask |= 0x8000;
            }
            if ((mask & 0x10) != 0) {
                mask |= 0x10000;
            }
            if ((mask & 0x40) != 0) {
                mask |= 0x20000;
            }
        }
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyDoubleTapped(int mask) {
        if ((doubleTapKey & mask) != 0) {
            return true;
        }
        return false;
    }
}
