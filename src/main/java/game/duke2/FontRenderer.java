/*
 * Draws text from a bitmap font and runs a scrollable vertical menu of Label items on top of it.
 * The static side loads a normal and a highlighted font image, fills three 128-entry tables (image
 * row, advance, left offset) per character, and draws each glyph by offsetting the font image and
 * clipping a 12-pixel-high window onto it. Those tables also drive wrapText, which splits text
 * into lines. Each instance holds the menu's bounds, items, selection and title, and handles
 * input: paint draws the background, title, visible rows, blinking side arrows and a scrollbar.
 * handleInput moves the selection and passes FIRE to the GameScreen listener. loadFonts must
 * succeed before any text is measured or drawn, setTitle must run before setBounds for the title
 * to push the rows down, and paint draws nothing until show is called.
 */
package game.duke2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FontRenderer {
    /**
     * Menu entries. UP, DOWN and FIRE in handleInput index into this array without a null check,
     * so it must be set first.
     */
    Label[] items = null;
    /**
     * Kept within 0..items.length-1 by handleInput. paint scrolls the rows so that this entry is
     * visible.
     */
    int selectedIndex = 0;
    int backColor = 0;
    Image centerImage = null;
    Image arrowImage = null;
    /**
     * Frame time after which the arrows shift again. paint keeps it no more than 350 ms ahead.
     */
    long nextBlinkTime = 0;
    int x, y, width, height;
    int contentX, contentY, contentWidth, contentHeight;
    /**
     * X anchor passed to drawTextAligned for rows and title. It is the left edge, centre or right
     * edge of the content area, depending on alignment.
     */
    int labelX = LABEL_GAP;
    int paddingY = PADDING_Y;
    int paddingX = PADDING_X;
    /**
     * When true, moving past either end of the list jumps to the other end. When false, the
     * selection stops at that end.
     */
    boolean wrapAround = true;
    /**
     * 0, 1 or 2, read by setAlignment and drawTextAligned as left, centre or right. Other values
     * leave the anchor at the left edge.
     */
    int alignment = 0; // LEFT
    String[] titleLines = null;
    /**
     * Alignment used only for the title lines in paint. The rows use alignment.
     */
    int lineAlignment = 1; // CENTER
    /**
     * paint returns without drawing while this is false.
     */
    public boolean visible = false;
    GameScreen listener = null;
    
    /**
     * Switches between +1 and -1 every 350 ms. paint adds it to both arrows' x positions.
     */
    private int arrowOffset = 1;
    
    /**
     * The font images hold one glyph row of 12 pixels each, stacked vertically. glyphRows selects
     * the row and glyphOffsets the horizontal shift within it.
     */
    private static Image fontImage = null;
    private static Image highlightFontImage = null;
    public static Image splashImage = null;
    public static Image titleImage = null;
    
    /**
     * Fills the three glyph tables for codes 0-127. Every code without a glyph gets row 82 and
     * advance 0, so it takes no width in measuring, drawing or wrapping. It is called only from
     * loadFonts, with the space advance passed in.
     */
    private static void initGlyphTables(byte spaceAdvance) {
        int idx;
        // Control characters 0-31
        for (idx = 0; idx <= 31; idx++) {
            // Control characters, including newline, get zero advance. wrapText handles CR and LF
            // itself before it reads this table.
            glyphRows[idx] = (byte)82;
            glyphAdvances[idx] = 0;
            glyphOffsets[idx] = 0;
        }

        // Space (32)
        idx = 32; // Char code for ' ' is 32
        glyphRows[idx] = (byte)82;
        // The only entry whose advance comes from the caller. loadFonts passes 3.
        glyphAdvances[idx] = spaceAdvance;
        glyphOffsets[idx] = 0;

        // Punctuation 33-47
        glyphRows[33] = (byte)62;  glyphAdvances[33] = (byte)3;  glyphOffsets[33] = (byte)4;  // !
        glyphRows[34] = (byte)81;  glyphAdvances[34] = (byte)5;  glyphOffsets[34] = (byte)3;  // "
        glyphRows[35] = (byte)63;  glyphAdvances[35] = (byte)7;  glyphOffsets[35] = (byte)1;  // #
        glyphRows[36] = (byte)64;  glyphAdvances[36] = (byte)7;  glyphOffsets[36] = (byte)2;  // $
        glyphRows[37] = (byte)65;  glyphAdvances[37] = (byte)11; glyphOffsets[37] = (byte)0;  // %
        glyphRows[38] = (byte)67;  glyphAdvances[38] = (byte)8;  glyphOffsets[38] = (byte)2;  // &
        glyphRows[39] = (byte)73;  glyphAdvances[39] = (byte)4;  glyphOffsets[39] = (byte)3;  // '
        glyphRows[40] = (byte)68;  glyphAdvances[40] = (byte)5;  glyphOffsets[40] = (byte)3;  // (
        glyphRows[41] = (byte)69;  glyphAdvances[41] = (byte)5;  glyphOffsets[41] = (byte)2;  // )
        glyphRows[42] = (byte)66;  glyphAdvances[42] = (byte)7;  glyphOffsets[42] = (byte)2;  // *
        glyphRows[43] = (byte)71;  glyphAdvances[43] = (byte)7;  glyphOffsets[43] = (byte)1;  // +
        glyphRows[44] = (byte)74;  glyphAdvances[44] = (byte)4;  glyphOffsets[44] = (byte)2;  // ,
        glyphRows[45] = (byte)70;  glyphAdvances[45] = (byte)5;  glyphOffsets[45] = (byte)3;  // -
        glyphRows[46] = (byte)75;  glyphAdvances[46] = (byte)3;  glyphOffsets[46] = (byte)3;  // .
        glyphRows[47] = (byte)78;  glyphAdvances[47] = (byte)6;  glyphOffsets[47] = (byte)2;  // /

        // Digits 0-9 (codes 48-57) and characters 58-64
        glyphRows[48] = (byte)52;  glyphAdvances[48] = (byte)7; glyphOffsets[48] = (byte)2; // 0
        glyphRows[49] = (byte)53;  glyphAdvances[49] = (byte)5; glyphOffsets[49] = (byte)3; // 1
        glyphRows[50] = (byte)54;  glyphAdvances[50] = (byte)7; glyphOffsets[50] = (byte)2; // 2
        glyphRows[51] = (byte)55;  glyphAdvances[51] = (byte)7; glyphOffsets[51] = (byte)2; // 3
        glyphRows[52] = (byte)56;  glyphAdvances[52] = (byte)7; glyphOffsets[52] = (byte)2; // 4
        glyphRows[53] = (byte)57;  glyphAdvances[53] = (byte)7; glyphOffsets[53] = (byte)2; // 5
        glyphRows[54] = (byte)58;  glyphAdvances[54] = (byte)7; glyphOffsets[54] = (byte)2; // 6
        glyphRows[55] = (byte)59;  glyphAdvances[55] = (byte)7; glyphOffsets[55] = (byte)2; // 7
        glyphRows[56] = (byte)60;  glyphAdvances[56] = (byte)7; glyphOffsets[56] = (byte)2; // 8
        glyphRows[57] = (byte)61;  glyphAdvances[57] = (byte)7; glyphOffsets[57] = (byte)2; // 9
        glyphRows[58] = (byte)76;  glyphAdvances[58] = (byte)3; glyphOffsets[58] = (byte)3; // :
        glyphRows[59] = (byte)77;  glyphAdvances[59] = (byte)4; glyphOffsets[59] = (byte)2; // ;
        // '<' and '>' share the unmapped row and zero advance, so they take no space on screen.
        glyphRows[60] = (byte)82;  glyphAdvances[60] = (byte)0; glyphOffsets[60] = (byte)0; // <
        glyphRows[61] = (byte)72;  glyphAdvances[61] = (byte)7; glyphOffsets[61] = (byte)1; // =
        glyphRows[62] = (byte)82;  glyphAdvances[62] = (byte)0; glyphOffsets[62] = (byte)0; // >
        glyphRows[63] = (byte)79;  glyphAdvances[63] = (byte)6; glyphOffsets[63] = (byte)3; // ?
        glyphRows[64] = (byte)80;  glyphAdvances[64] = (byte)10;glyphOffsets[64] = (byte)1; // @

        // Uppercase A-Z (codes 65-90)
        glyphRows[65] = (byte)0;   glyphAdvances[65] = (byte)8; glyphOffsets[65] = (byte)2; // A
        glyphRows[66] = (byte)1;   glyphAdvances[66] = (byte)7; glyphOffsets[66] = (byte)2; // B
        glyphRows[67] = (byte)2;   glyphAdvances[67] = (byte)8; glyphOffsets[67] = (byte)2; // C
        glyphRows[68] = (byte)3;   glyphAdvances[68] = (byte)8; glyphOffsets[68] = (byte)2; // D
        glyphRows[69] = (byte)4;   glyphAdvances[69] = (byte)7; glyphOffsets[69] = (byte)2; // E
        glyphRows[70] = (byte)5;   glyphAdvances[70] = (byte)7; glyphOffsets[70] = (byte)2; // F
        glyphRows[71] = (byte)6;   glyphAdvances[71] = (byte)8; glyphOffsets[71] = (byte)2; // G
        glyphRows[72] = (byte)7;   glyphAdvances[72] = (byte)8; glyphOffsets[72] = (byte)2; // H
        glyphRows[73] = (byte)8;   glyphAdvances[73] = (byte)5; glyphOffsets[73] = (byte)3; // I
        glyphRows[74] = (byte)9;   glyphAdvances[74] = (byte)6; glyphOffsets[74] = (byte)2; // J
        glyphRows[75] = (byte)10;  glyphAdvances[75] = (byte)7; glyphOffsets[75] = (byte)3; // K
        glyphRows[76] = (byte)11;  glyphAdvances[76] = (byte)7; glyphOffsets[76] = (byte)2; // L
        glyphRows[77] = (byte)12;  glyphAdvances[77] = (byte)9; glyphOffsets[77] = (byte)1; // M
        glyphRows[78] = (byte)13;  glyphAdvances[78] = (byte)8; glyphOffsets[78] = (byte)2; // N
        glyphRows[79] = (byte)14;  glyphAdvances[79] = (byte)9; glyphOffsets[79] = (byte)2; // O
        glyphRows[80] = (byte)15;  glyphAdvances[80] = (byte)7; glyphOffsets[80] = (byte)2; // P
        glyphRows[81] = (byte)16;  glyphAdvances[81] = (byte)9; glyphOffsets[81] = (byte)2; // Q
        glyphRows[82] = (byte)17;  glyphAdvances[82] = (byte)7; glyphOffsets[82] = (byte)2; // R
        glyphRows[83] = (byte)18;  glyphAdvances[83] = (byte)7; glyphOffsets[83] = (byte)2; // S
        glyphRows[84] = (byte)19;  glyphAdvances[84] = (byte)9; glyphOffsets[84] = (byte)1; // T
        glyphRows[85] = (byte)20;  glyphAdvances[85] = (byte)8; glyphOffsets[85] = (byte)2; // U
        glyphRows[86] = (byte)21;  glyphAdvances[86] = (byte)8; glyphOffsets[86] = (byte)2; // V
        glyphRows[87] = (byte)22;  glyphAdvances[87] = (byte)9; glyphOffsets[87] = (byte)1; // W
        glyphRows[88] = (byte)23;  glyphAdvances[88] = (byte)7; glyphOffsets[88] = (byte)2; // X
        glyphRows[89] = (byte)24;  glyphAdvances[89] = (byte)7; glyphOffsets[89] = (byte)2; // Y
        glyphRows[90] = (byte)25;  glyphAdvances[90] = (byte)7; glyphOffsets[90] = (byte)2; // Z

        // Characters 91-96 (invalid/not mapped)
        glyphRows[91] = (byte)82; glyphAdvances[91] = (byte)0; glyphOffsets[91] = (byte)0; // [ and others
        glyphRows[92] = (byte)82; glyphAdvances[92] = (byte)0; glyphOffsets[92] = (byte)0;
        glyphRows[93] = (byte)82; glyphAdvances[93] = (byte)0; glyphOffsets[93] = (byte)0;
        glyphRows[94] = (byte)82; glyphAdvances[94] = (byte)0; glyphOffsets[94] = (byte)0;
        glyphRows[95] = (byte)82; glyphAdvances[95] = (byte)0; glyphOffsets[95] = (byte)0;
        glyphRows[96] = (byte)82; glyphAdvances[96] = (byte)0; glyphOffsets[96] = (byte)0;

        // Lowercase a-z (codes 97-122)
        glyphRows[97] = (byte)26;  glyphAdvances[97]  = (byte)6; glyphOffsets[97]  = (byte)2; // a
        glyphRows[98] = (byte)27;  glyphAdvances[98]  = (byte)6; glyphOffsets[98]  = (byte)2; // b
        glyphRows[99] = (byte)28;  glyphAdvances[99]  = (byte)6; glyphOffsets[99]  = (byte)3; // c
        glyphRows[100] = (byte)29; glyphAdvances[100] = (byte)6; glyphOffsets[100] = (byte)2; // d
        glyphRows[101] = (byte)30; glyphAdvances[101] = (byte)6; glyphOffsets[101] = (byte)2; // e
        glyphRows[102] = (byte)31; glyphAdvances[102] = (byte)6; glyphOffsets[102] = (byte)2; // f
        glyphRows[103] = (byte)32; glyphAdvances[103] = (byte)6; glyphOffsets[103] = (byte)2; // g
        glyphRows[104] = (byte)33; glyphAdvances[104] = (byte)6; glyphOffsets[104] = (byte)2; // h
        glyphRows[105] = (byte)34; glyphAdvances[105] = (byte)3; glyphOffsets[105] = (byte)4; // i
        glyphRows[106] = (byte)35; glyphAdvances[106] = (byte)5; glyphOffsets[106] = (byte)1; // j
        glyphRows[107] = (byte)36; glyphAdvances[107] = (byte)6; glyphOffsets[107] = (byte)2; // k
        glyphRows[108] = (byte)37; glyphAdvances[108] = (byte)3; glyphOffsets[108] = (byte)4; // l
        glyphRows[109] = (byte)38; glyphAdvances[109] = (byte)9; glyphOffsets[109] = (byte)1; // m
        glyphRows[110] = (byte)39; glyphAdvances[110] = (byte)6; glyphOffsets[110] = (byte)2; // n
        glyphRows[111] = (byte)40; glyphAdvances[111] = (byte)6; glyphOffsets[111] = (byte)2; // o
        glyphRows[112] = (byte)41; glyphAdvances[112] = (byte)6; glyphOffsets[112] = (byte)2; // p
        glyphRows[113] = (byte)42; glyphAdvances[113] = (byte)6; glyphOffsets[113] = (byte)2; // q
        glyphRows[114] = (byte)43; glyphAdvances[114] = (byte)5; glyphOffsets[114] = (byte)3; // r
        glyphRows[115] = (byte)44; glyphAdvances[115] = (byte)6; glyphOffsets[115] = (byte)3; // s
        glyphRows[116] = (byte)45; glyphAdvances[116] = (byte)6; glyphOffsets[116] = (byte)2; // t
        glyphRows[117] = (byte)46; glyphAdvances[117] = (byte)6; glyphOffsets[117] = (byte)2; // u
        glyphRows[118] = (byte)47; glyphAdvances[118] = (byte)6; glyphOffsets[118] = (byte)2; // v
        glyphRows[119] = (byte)48; glyphAdvances[119] = (byte)7; glyphOffsets[119] = (byte)1; // w
        glyphRows[120] = (byte)49; glyphAdvances[120] = (byte)6; glyphOffsets[120] = (byte)2; // x
        glyphRows[121] = (byte)50; glyphAdvances[121] = (byte)6; glyphOffsets[121] = (byte)2; // y
        glyphRows[122] = (byte)51; glyphAdvances[122] = (byte)5; glyphOffsets[122] = (byte)3; // z

        // Characters 123-127 (invalid/not mapped)
        glyphRows[123] = (byte)82; glyphAdvances[123] = (byte)0; glyphOffsets[123] = (byte)0; // { and others
        glyphRows[124] = (byte)82; glyphAdvances[124] = (byte)0; glyphOffsets[124] = (byte)0;
        glyphRows[125] = (byte)82; glyphAdvances[125] = (byte)0; glyphOffsets[125] = (byte)0;
        glyphRows[126] = (byte)82; glyphAdvances[126] = (byte)0; glyphOffsets[126] = (byte)0;
        glyphRows[127] = (byte)82; glyphAdvances[127] = (byte)0; glyphOffsets[127] = (byte)0;
    }
    
    /**
     * Indexed directly by character code. Any character at or above 128 in drawn or wrapped text
     * goes past the end of these arrays. Until loadFonts succeeds, every entry is 0.
     */
    private static byte[] glyphRows = new byte[128];
    private static byte[] glyphAdvances = new byte[128];
    private static byte[] glyphOffsets = new byte[128];
    
    /**
     * Height of one glyph row in the font image and of one text line. Literal 12s elsewhere in
     * this class use the same value.
     */
    static final int LINE_HEIGHT = 12;
    static final int PADDING_X = 2;
    static final int PADDING_Y = 2;
    static final int LABEL_GAP = 2;

    /**
     * Returns the value of the first matching item, or -1 when there are no items or nothing
     * matches.
     */
    public final int indexOf(String label) {
        if (items != null) {
            int idx;
            for (idx = 0; idx < items.length; ++idx) {
                if (items[idx].getText() == label) {
                    return items[idx].getValue();
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when there are no items or the selection lies past the end of the array.
     */
    public final Label getSelectedItem() {
        if (items != null && selectedIndex < items.length) {
            return items[selectedIndex];
        }
        return null;
    }

    /**
     * Sets the anchor for the chosen alignment from the current content rectangle. Any value other
     * than 0, 1 or 2 changes nothing, so setBounds sets labelX to contentX first as a fallback.
     */
    final void setAlignment(int align) {
        switch (align) {
            case 0: // LEFT
                alignment = align;
                labelX = contentX;
                break;
            case 1: // CENTER
                alignment = align;
                labelX = contentX + contentWidth / 2;
                break;
            case 2: // RIGHT
                alignment = align;
                labelX = contentX + contentWidth;
                break;
        }
    }

    /**
     * Resets the selection to the first entry. A shorter array would otherwise leave an index out
     * of range.
     */
    final void setItems(Label[] newItems) {
        items = newItems;
        selectedIndex = 0;
    }

    /**
     * Wraps the title to the current content width, with at most 8 lines. setBounds reads
     * titleLines to push the rows below the title, so call this first.
     */
    final void setTitle(String title) {
        titleLines = wrapText(title, contentWidth, 8);
    }

    /**
     * Changes only the content rectangle and label anchor. The outer x, y, width and height, which
     * paint uses for the background and clip, keep their constructor values.
     */
    final void setBounds(int x, int y, int w, int h) {
        contentX = x;
        contentY = y;
        contentWidth = w;
        contentHeight = h;
        contentX = x + paddingX;
        contentY = y + paddingY;
        contentWidth = w - paddingX / 2;
        contentHeight = h - paddingY / 2;
        if (titleLines != null) {
            // The title is drawn from y = 5 at 12 px per line, plus a margin. For 2 lines,
            // titleHeight is 31: with contentY at 4, diff is 27, rows start at 31 and
            // contentHeight shrinks by 27.
            int titleHeight = titleLines.length * LINE_HEIGHT + 7;
            if (contentY < titleHeight) {
                int diff = titleHeight - contentY;
                contentY = titleHeight;
                if (diff > 0) {
                    contentHeight -= diff;
                }
            }
        }
        // A fallback for when alignment holds a value that setAlignment ignores.
        labelX = contentX;
        setAlignment(alignment);
    }

    final void setArrowImage(Image image, int width) {
        arrowImage = image;
    }

    /**
     * Draws everything in a fixed order: background, centre image, title, visible rows, arrows,
     * then scrollbar. The scrollbar re-sets the clip because drawTextAligned leaves the clip at
     * full screen.
     */
    final void paint(Graphics g) {
        if (visible) {
            int lineHeight = LINE_HEIGHT;
            int firstVisibleIndex = 0;
            int availableHeight = contentHeight;
            
            g.setClip(x, y, width, height);
            g.setColor(backColor);
            g.fillRect(x, y, width, height);
            
            // Rows are 15 px apart instead of 12 only when the selected item is enabled. The
            // arrows and the highlighted row also depend on this flag.
            boolean selectedItemEnabled = false;
            if (items != null && items.length > 0) {
                selectedItemEnabled = items[selectedIndex].isEnabled();
            }
            if (selectedItemEnabled) {
                lineHeight = LINE_HEIGHT + 3;
            }
            
            // Draw center image if present
            if (centerImage != null) {
                g.drawImage(centerImage, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            // Draw title lines
            if (titleLines != null) {
                // The title always starts at y = 5 regardless of contentY. setBounds moves
                // contentY below it.
                drawLines(g, titleLines, labelX, 5, contentWidth, false, lineAlignment, false);
            }
            
            // Calculate visible items range
            if ((selectedIndex + 1) * lineHeight > availableHeight) {
                // Scrolls so that the selected row is the last one that fits. Example:
                // contentHeight 60 and lineHeight 15 give 4 rows. For selectedIndex 5, 6*15 = 90 >
                // 60, so first = 5 - (4 - 1) = 2 and rows 2..5 are drawn.
                firstVisibleIndex = selectedIndex - (availableHeight / lineHeight - 1);
            }
            
            // Draw menu items
            if (items != null) {
                int selectedRightX = 0;
                // Stops at the last item or at the last whole row that fits in contentHeight. A
                // partly visible row is never drawn.
                for (int i = firstVisibleIndex; i < items.length && (i - firstVisibleIndex + 1) * lineHeight <= availableHeight; ++i) {
                    if (items == null) return;
                    if (i == selectedIndex && selectedItemEnabled) {
                        // Only the selected, enabled row uses the highlight font. Its returned
                        // width positions the arrows.
                        selectedRightX = drawTextAligned(g, items[i].getText(), labelX, 
                            (i - firstVisibleIndex) * lineHeight + contentY, true, alignment, false);
                    } else {
                        drawTextAligned(g, items[i].getText(), labelX, 
                            (i - firstVisibleIndex) * lineHeight + contentY, false, alignment, false);
                    }
                }
                
                // Draw arrow indicator
                if (arrowImage != null && selectedItemEnabled) {
                    // Puts the left arrow one arrow-width left of half the row width measured from
                    // GameState.centerX. The right arrow sits at the mirrored position,
                    // screenWidth - arrowX.
                    int arrowX = GameState.centerX - selectedRightX / 2 - arrowImage.getWidth();
                    int arrowY = (selectedIndex - firstVisibleIndex) * lineHeight + contentY 
                        - (arrowImage.getHeight() / 2 - lineHeight / 2) - 1;
                    // Both arrows get the same arrowOffset, so they shift together by 2 px each
                    // time it flips.
                    g.drawImage(arrowImage, arrowX + arrowOffset, arrowY, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(arrowImage, GameState.screenWidth - arrowX + arrowOffset, arrowY, Graphics.TOP | Graphics.HCENTER);
                    
                    // Blink arrow animation
                    if (GameState.getLastFrameTime() > nextBlinkTime) {
                        // Flips the offset once the deadline has passed, then sets the next
                        // deadline 350 ms from the current frame time.
                        arrowOffset = -arrowOffset;
                        nextBlinkTime = GameState.getLastFrameTime() + 350L;
                    } else if (nextBlinkTime - GameState.getLastFrameTime() > 350L) {
                        // A deadline more than 350 ms ahead is pulled back to 350 ms, so a flip
                        // never waits longer than one interval.
                        nextBlinkTime = GameState.getLastFrameTime() + 350L;
                    }
                }
                
                // Draw scrollbar if items exceed visible area
                if (items != null && items.length > 0) {
                    // The scrollbar math keeps positions multiplied by 100 to hold fractions in
                    // integers.
                    int scrollTrackHeight = GameState.screenHeight - contentY - 4;
                    // Thumb length ×100. Example: a 100 px track with 20 items gives 500, which is
                    // 5 px.
                    int scrollThumbHeight = 100 * scrollTrackHeight / items.length;
                    
                    if (lineHeight * items.length > contentHeight) {
                        g.setClip(x, y, width, height);
                        // Scaled thumb position: each step down moves it by an equal share of the
                        // track, minus the thumb. With the example above, each index adds (10000 -
                        // 500) / 20 = 475.
                        int scrollPos = selectedIndex * ((100 * scrollTrackHeight - scrollThumbHeight) / items.length);
                        int scrollY;
                        if (scrollPos < 200) {
                            // Near the top (below 2 px scaled), the thumb is pinned 2 px from the
                            // top of the track.
                            scrollY = 2;
                        } else if (scrollPos > 100 * scrollTrackHeight - scrollThumbHeight - 100) {
                            // Near the bottom, the thumb is pinned against the lower end of the
                            // track.
                            scrollY = scrollTrackHeight - scrollThumbHeight / 100 - 1;
                        } else {
                            // Otherwise the scaled position is divided back to pixels. In the
                            // example, index 19 gives 9025 / 100 = 90.
                            scrollY = scrollPos / 100;
                        }
                        
                        // Draw scrollbar track and thumb
                        g.setColor(50, 0, 50);
                        g.fillRect(GameState.screenWidth - 7, contentY, 6, scrollTrackHeight);
                        g.setColor(200, 0, 0);
                        g.drawRect(GameState.screenWidth - 7, contentY, 6, scrollTrackHeight);
                        g.setColor(255, 0, 0);
                        
                        // The thumb is never shorter than 4 px, even with many items.
                        int thumbHeight = scrollThumbHeight < 400 ? 4 : scrollThumbHeight / 100;
                        if (scrollY + thumbHeight > scrollTrackHeight - 2) {
                            // Keeps the thumb and a 2 px margin inside the track when the minimum
                            // length would push it past the end.
                            scrollY = scrollTrackHeight - (2 + thumbHeight);
                        }
                        
                        g.fillRect(GameState.screenWidth - 5, scrollY + contentY, 3, thumbHeight);
                    }
                }
            }
        }
    }

    final void setSelected(int index) {
        // Ignores indexes at or past the end of items. It throws if items is null.
        if (index < items.length) {
            selectedIndex = index;
        }
    }

    final void handleInput(int key) {
        // UP and DOWN move, FIRE selects. Other keys do nothing. wrapAround decides
        // whether moving past either end wraps to the other end or stops at it.
        switch (key) {
            case Canvas.UP:
                --selectedIndex;
                if (selectedIndex < 0) {
                    if (wrapAround) {
                        selectedIndex = items.length - 1;
                    } else {
                        selectedIndex = 0;
                    }
                }
                break;
            case Canvas.DOWN:
                ++selectedIndex;
                if (selectedIndex >= items.length) {
                    if (wrapAround) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex = items.length - 1;
                    }
                }
                break;
            case Canvas.FIRE:
                if (listener != null) {
                    // Hands the selected Label to the listener. Nothing else happens on FIRE, and
                    // without a listener FIRE does nothing.
                    listener.onItemSelected(items[selectedIndex]);
                }
                break;
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void show() {
        visible = true;
    }

    public final void hide() {
        visible = false;
    }

    /**
     * Stores the outer rectangle and derives the content rectangle from the default padding. It
     * sets neither title nor items, so setTitle, setBounds and setItems follow as needed.
     */
    FontRenderer(int x, int y, int width, int height, GameScreen listener) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        contentX = this.x + paddingX;
        contentY = this.y + paddingY;
        contentWidth = this.width - paddingX / 2;
        contentHeight = this.height - paddingY / 2;
        labelX = contentX;
        this.listener = listener;
    }

    /**
     * Returns false and leaves splashImage unchanged if the image cannot be read.
     */
    public static boolean loadSplash(String path) {
        try {
            splashImage = Image.createImage(path);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static boolean loadTitle(String path) {
        try {
            titleImage = Image.createImage(path);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Centres the splash image on the screen. Without one, it only sets the colour to 0 and draws
     * nothing.
     */
    public static void drawSplash(Graphics g) {
        if (splashImage != null) {
            g.drawImage(splashImage, GameState.screenWidth / 2 - splashImage.getWidth() / 2, 
                GameState.screenHeight / 2 - splashImage.getHeight() / 2, 0);
        } else {
            g.setColor(0);
        }
    }

    /**
     * Both images must load. Only then are the glyph tables filled, with a 3 px space. On failure
     * the tables stay as they were, all zero if never filled.
     */
    public static boolean loadFonts(String normalFontPath, String highlightFontPath) {
        try {
            fontImage = Image.createImage(normalFontPath);
            highlightFontImage = Image.createImage(highlightFontPath);
        } catch (IOException e) {
            return false;
        }
        initGlyphTables((byte)3);
        return true;
    }

    /**
     * Left-aligned, unclamped shortcut for drawTextAligned.
     */
    public static void drawText(Graphics g, String text, int x, int y, boolean highlight) {
        drawTextAligned(g, text, x, y, highlight, 0, false);
    }

    /**
     * Draws one line and returns its width in pixels, or 0 without drawing when y is outside
     * 0..screenHeight. Every character must be below 128 to index the glyph tables. It always
     * leaves the clip set to the full screen.
     */
    public static int drawTextAligned(Graphics g, String text, int x, int y, boolean highlight, int alignment, boolean clampToScreen) {
        if (y >= 0 && y <= GameState.screenHeight) {
            int length = text.length();
            int[] charCodes = new int[length];
            int currentX = x;
            int textWidth = 0;
            
            // Convert string to char codes and calculate total width
            for (int i = 0; i < length; ++i) {
                // Sums the advances first because alignment and the clip both need the total width
                // before any glyph is drawn.
                charCodes[i] = text.charAt(i);
                textWidth += glyphAdvances[charCodes[i]];
            }
            // One extra pixel on the total. For "Hi", H 8 + i 3 = 11, giving 12. Centring then
            // shifts x left by 6.
            textWidth++;
            
            // Apply alignment
            if (alignment == 1) { // CENTER
                // Centre alignment treats x as the midpoint. Right alignment treats x as the right
                // edge.
                currentX -= textWidth / 2;
            } else if (alignment == 2) { // RIGHT
                currentX -= textWidth;
            }
            
            // Clamp to screen bounds if requested
            if (clampToScreen) {
                // With clamping, text that would run off the left edge starts at 0, and text
                // running off the right edge ends at screenWidth. Text wider than the screen still
                // starts off the left edge.
                if (currentX < 0) {
                    currentX = 0;
                } else if (currentX + textWidth > GameState.screenWidth) {
                    currentX = GameState.screenWidth - textWidth;
                }
            }
            
            // Draw each character
            g.setClip(currentX, y, textWidth, 12);
            int charIndex = 0;
            for (; charIndex < length; charIndex++) {
                int charCode = charCodes[charIndex];
                // Glyphs lying wholly more than one advance off either screen edge are skipped but
                // still advance currentX.
                byte advance = glyphAdvances[charCode];
                
                // Only draw if character is on screen
                if (currentX >= -advance && currentX <= GameState.screenWidth + advance) {
                    if (highlight) {
                        // The whole font image is drawn shifted up by row × 12 and left by the
                        // glyph's offset. The 12 px clip leaves only that glyph's row visible at
                        // currentX.
                        g.drawImage(highlightFontImage, currentX - glyphOffsets[charCode], 
                            y - glyphRows[charCode] * 12, 0);
                    } else {
                        g.drawImage(fontImage, currentX - glyphOffsets[charCode], 
                            y - glyphRows[charCode] * 12, 0);
                    }
                }
                
                // The pen moves by the advance, not by the drawn width, so the offset shift lets a
                // glyph extend left into the previous cell.
                currentX += advance;
                
                // Move the clip start past each space
                if (charCode == 32) {
                    // After a space, the clip's left edge moves to the new pen position, so the
                    // next word's left-shifted glyphs cannot paint into the gap.
                    g.setClip(currentX, y, textWidth, 12);
                }
            }
            
            // Reset clip to full screen
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            // Returns the width with the extra pixel. paint uses it to place the arrows.
            return textWidth;
        } else {
            return 0;
        }
    }

    public static void drawLines(Graphics g, String[] lines, int x, int y, int width, boolean bottomUp, int alignment, boolean highlight) {
        if (lines == null) return;
        if (width == 0) return;
        if (g == null) return;
        
        int lineCount = lines.length;
        int currentY = y;
        
        if (bottomUp) {
            currentY = y - lineCount * 12 - 1;
        }
        
        for (int i = 0; i < lineCount; i++) {
            drawTextAligned(g, lines[i], x, currentY, highlight, alignment, true);
            currentY += 12;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth using the glyph advances, so loadFonts must
     * have run first. Each word carries its trailing space. If everything fits on one line, the
     * original text is returned unchanged. Otherwise the array holds the lines used, up to
     * maxLines.
     */
    public static String[] wrapText(String text, int maxWidth, int maxLines) {
        String inputText = text;
        int textLength = text.length();
        int lastIndex = textLength - 1;
        
        int lineIndex = 0;
        int currentLineWidth = 0;
        int wordWidth = 0;
        // Fixed at maxLines entries. Extra slots are cut off by truncateArray at the end.
        String[] lines = new String[maxLines];
        lines[0] = "";
        String currentWord = "";
        
        for (int i = 0; i < textLength; i++) {
            char c = inputText.charAt(i);
            char spaceChar = c;
            char breakChar = c;
            
            // Handle line breaks
            if (c == '\n' || breakChar == '\r') {
                // A line break flushes the pending word onto the current line if it fits,
                // otherwise onto a new line, and then always starts a new empty line.
                if ((wordWidth + currentLineWidth) < maxWidth) {
                    lines[lineIndex] = new StringBuffer().append(lines[lineIndex]).append(currentWord).toString();
                } else if (currentWord != "") {
                    lineIndex++;
                    lines[lineIndex] = currentWord;
                }
                
                lineIndex++;
                lines[lineIndex] = "";
                currentWord = "";
                currentLineWidth = 0;
                wordWidth = 0;
                
                // Treat a CR/LF pair as a single line break
                if (i < lastIndex && (inputText.charAt(i + 1) + spaceChar) == 23) {
                    // Newline is 10 and carriage return is 13, so a sum of 23 after a break
                    // character matches only the other one of the pair, in either order, and skips
                    // it.
                    i++;
                }
            } else {
                // Every non-break character, including the space, is added to the word's width and
                // text.
                byte charWidth = glyphAdvances[breakChar];
                wordWidth += charWidth;
                currentWord = new StringBuffer().append(currentWord).append(spaceChar).toString();
                
                // Check if we reached end of word (space)
                if (breakChar == 32) {
                    if ((wordWidth - charWidth + currentLineWidth) < maxWidth) {
                        lines[lineIndex] = new StringBuffer().append(lines[lineIndex]).append(currentWord).toString();
                        currentLineWidth += wordWidth;
                        wordWidth = 0;
                        currentWord = "";
                    } else {
                        // The finished line loses its trailing space, and the word that did not
                        // fit starts the next line with its full width.
                        lines[lineIndex] = lines[lineIndex].trim();
                        lineIndex++;
                        lines[lineIndex] = currentWord;
                        currentWord = "";
                        currentLineWidth = wordWidth;
                        wordWidth = 0;
                    }
                }
            }
        }
        
        // Handle any remaining word
        if (currentWord != "") {
            if ((wordWidth + currentLineWidth) < maxWidth) {
                lines[lineIndex] = new StringBuffer().append(lines[lineIndex]).append(currentWord).toString();
            } else {
                lineIndex++;
                lines[lineIndex] = currentWord;
            }
        }
        
        // Prepare result array
        String[] result;
        // A single line returns the whole input, which may include CR and LF characters. Only the
        // multi-line case returns the built lines.
        if (lineIndex == 0) {
            result = new String[1];
            result[0] = text;
        } else {
            lineIndex++;
            // lineIndex becomes a count here: the last line used plus one.
            result = truncateArray(lines, lineIndex);
        }
        
        return result;
    }

    /**
     * Reads a resource one byte at a time and widens each byte to a char, so only single-byte
     * ASCII text comes through as the same characters. It returns null on any failure, including a
     * missing resource, because reading from the null stream throws and is caught.
     */
    public static String readTextResource(String path) {
        String content = "";
        byte[] buffer = new byte[1];
        
        try {
            // The resource is looked up through the Class object of a plain Object.
            InputStream is = ((new Object()).getClass()).getResourceAsStream(path);
            while (is.read(buffer) != -1) {
                // Each byte rebuilds the whole string, so time grows with the square of the
                // resource size.
                content = new StringBuffer().append(content).append((char)buffer[0]).toString();
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("LoadString: ").append(path).append(" could not be loaded.").toString());
            return null;
        }
        
        return content;
    }

    /**
     * Copies the first newSize entries, padding with nulls if newSize exceeds the source length. A
     * null source or a size below 1 gives a single empty string.
     */
    private static String[] truncateArray(String[] source, int newSize) {
        String[] result;
        if (source != null && newSize >= 1) {
            result = new String[newSize];
            if (newSize < source.length) {
                System.arraycopy(source, 0, result, 0, newSize);
            } else {
                System.arraycopy(source, 0, result, 0, source.length);
            }
        } else {
            result = new String[1];
            result[0] = "";
        }
        return result;
    }

    /**
     * A fixed 6 px per character that ignores the glyph tables, so it can differ from the width
     * drawTextAligned returns.
     */
    public static int measureText(String text) {
        return text.length() * 6;
    }
}
