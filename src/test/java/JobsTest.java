/*
 * Plays the game end to end on the headless phone: each test starts a fresh Phone, sends key codes
 * with press or keyReleased, and checks the game's private fields through reflection. The MIDlet
 * runs its own loop, so tests poll with Phone.waitFor until a frame has acted on a key or an edit.
 * Some tests rewrite the field or score during the countdown and let the loop finish the move. As
 * the asserts show, -1 and -2 move up and down, -3 moves left, -5 selects, and -6 and -7 open or
 * close menus.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import com.nokia.mid.sound.Sound;

/** One test for each job of the game, driven by the phone's keys. */
public class JobsTest {

    static final String TITLE = "\u73e0\u5b9d\u5927\u62fc\u56fe";
    static final String HIGH_SCORES = "\u6700\u9ad8\u7eaa\u5f55";
    static final String HELP = "\u6e38\u620f\u4ecb\u7ecd";

    Phone phone;

    BacteriaWarMenu menu() {
        return (BacteriaWarMenu) phone.screenField("bacteriaWarMenu");
    }

    /**
     * statusOfMenu is shared by every menu and can hold more rows than the open one, so only the
     * first menuItemCount item codes are copied.
     */
    byte[] rows() {
        byte[] status = (byte[]) phone.screenField("statusOfMenu");
        byte[] rows = new byte[((Byte) phone.screenField("menuItemCount")).intValue()];
        System.arraycopy(status, 0, rows, 0, rows.length);
        return rows;
    }

    int menuIndex() {
        return ((Byte) phone.screenField("menuIndex")).intValue();
    }

    boolean menuOpen() {
        return ((Boolean) phone.screenField("menu_open")).booleanValue();
    }

    /** Waits until the falling piece has moved below the given half-cell row. */
    void waitBelow(final int row) {
        Phone.waitFor("the piece to fall below " + row, new Phone.Until() {
            boolean done() {
                return phone.screen.boxRow > row;
            }
        });
    }

    /** Waits until a landing has dealt the piece that was previewed. */
    void waitDealt(final int[] preview) {
        Phone.waitFor("the preview to be dealt", new Phone.Until() {
            boolean done() {
                // The new piece is known by being unlocked, near the top and equal to the saved
                // preview, which tells it apart from the piece that just landed.
                return !phone.screen.locked && phone.screen.boxRow < 3
                        && Arrays.equals(preview, phone.screen.boxes);
            }
        });
    }

    @Test
    public void startLoadsResourcesThenBlinksThePrompt() {
        phone = new Phone();
        assertNotNull(phone.midlet.gems[8]);
        assertNotNull(phone.screen.faces[5]);
        final int frame = phone.screen.frameCounter;
        Phone.waitFor("the prompt to blink", new Phone.Until() {
            boolean done() {
                return phone.screen.frameCounter > frame + 3;
            }
        });
        assertNotNull(phone.screen.msgStrip);
        assertFalse(menu().isActive());
    }

    @Test
    public void mainMenuOpensMovesWithWrapAndCloses() {
        phone = new Phone();
        phone.press(Canvas.KEY_NUM0);
        assertTrue(menu().isActive());
        assertEquals(TITLE, menu().getTitle());
        // Row 0 starts a game, 1 shows help, 2 the high scores, 3 the settings and 4 exits, as the
        // other tests use them.
        assertArrayEquals(new byte[] {4, 5, 6, 7, 9}, rows());
        // Up from row 0 wraps to 4; KEY_NUM8 wraps back down to 0, and KEY_NUM2 moves up.
        phone.press(-1);
        assertEquals(4, menuIndex());
        phone.press(Canvas.KEY_NUM8);
        assertEquals(0, menuIndex());
        phone.press(-2);
        phone.press(Canvas.KEY_NUM2);
        phone.press(-2);
        assertEquals(1, menuIndex());
        // selected, previous and next catch up with menuIndex a frame later, so the test waits for
        // one.
        Phone.waitFor("the rows to be drawn", new Phone.Until() {
            boolean done() {
                return menu().selected == 1;
            }
        });
        assertEquals(0, menu().previous);
        assertEquals(2, menu().next);
        // A menu with one row (item 4, then -1) painted off-screen must leave more than one colour
        // in the 40×14 area at (24, 96).
        Image board = Image.createImage(128, 128);
        menu().paintMenu(board.getGraphics(), (byte) 0, (byte) 1, new byte[] {4, -1});
        int[] buttons = new int[40 * 14];
        board.getRGB(buttons, 0, 40, 24, 96, 40, 14);
        Arrays.sort(buttons);
        assertTrue("a one-row menu draws its buttons", buttons[0] != buttons[buttons.length - 1]);
        phone.press(-7);
        assertFalse(menu().isActive());
        assertEquals(Phone.GAMING, phone.state());
    }

    @Test
    public void newGameShowsTheFieldThenCountsDownToPlay() {
        phone = new Phone();
        // A new game shows the information screen and starts sound1; state 0 means playing.
        phone.mainMenu(0);
        assertEquals(Phone.INFORMATION, phone.state());
        assertEquals(0, ((Sound) phone.screenField("sound1")).getState());
        // -6 opens the menu over the information screen without leaving it, and KEY_NUM0 then
        // starts the countdown.
        phone.press(-6);
        assertEquals(Phone.INFORMATION, phone.state());
        assertTrue(menu().isActive());
        phone.press(-7);
        assertFalse(menu().isActive());
        phone.press(Canvas.KEY_NUM0);
        assertEquals(Phone.COUNTDOWN, phone.state());
        phone.waitState(Phone.UPDATING);
        assertEquals(0, phone.screen.score);
        assertEquals(1, phone.screen.level);
        assertEquals(3, phone.screen.cheatsLeft);
    }

    @Test
    public void pieceFallsMovesRotatesAndDropsOntoTheFloor() {
        phone = new Phone();
        // A fixed seed deals the same pieces each run, so the vertical landing below never forms a
        // line by chance.
        phone.screen.rng = new Random(3);
        phone.newGame();
        assertEquals(400, ((Integer) phone.screenField("frameDelay")).intValue());
        int[] piece = (int[]) phone.screen.boxes.clone();
        int[] preview = (int[]) phone.screen.preview.clone();
        int row = phone.screen.boxRow;
        waitBelow(row);
        assertEquals(row + 1, phone.screen.boxRow);
        // Pieces are dealt in column 3 (see the end of this test), so -3 moves this one to 2;
        // KEY_NUM6 and KEY_NUM4 then go right and back.
        phone.press(-3);
        assertEquals(2, phone.screen.boxColumn);
        phone.press(Canvas.KEY_NUM6);
        phone.press(Canvas.KEY_NUM4);
        assertEquals(2, phone.screen.boxColumn);
        phone.press(-1);
        // Up rotates the bottom cell to the top: {a, b, c} becomes {c, a, b}.
        assertArrayEquals(new int[] {piece[2], piece[0], piece[1]}, phone.screen.boxes);
        phone.screen.keyReleased(-2);
        waitDealt(preview);
        int[] field = phone.screen.field;
        // Cells are row × 7 + column, so 51, 58 and 65 are column 2, rows 7 to 9, top to bottom.
        assertArrayEquals(new int[] {piece[2], piece[0], piece[1]},
                new int[] {field[7 * 7 + 2], field[8 * 7 + 2], field[9 * 7 + 2]});
        assertEquals(3, phone.screen.boxColumn);
    }

    @Test
    public void lineOfThreeVanishesScoresAndTheColumnFalls() {
        phone = new Phone();
        phone.screen.rng = new Random(3);
        phone.mainMenu(0);
        phone.press(-5);
        phone.waitState(Phone.COUNTDOWN);
        int[] piece = (int[]) phone.screen.boxes.clone();
        int[] preview = (int[]) phone.screen.preview.clone();
        // Row 9, columns 1 and 2, get the kind of the piece's bottom cell, so landing it in column
        // 3 completes three in that row.
        phone.screen.field[9 * 7 + 1] = piece[2];
        phone.screen.field[9 * 7 + 2] = piece[2];
        phone.waitState(Phone.UPDATING);
        phone.screen.keyReleased(Canvas.KEY_NUM8);
        waitDealt(preview);
        int[] field = phone.screen.field;
        // Three cells score 100; column 3 then falls one row, so piece[1] ends in row 9, piece[0]
        // in row 8 and row 7 empties. frameDelay goes from 400 to 390 while the level stays 1.
        assertEquals(100, phone.screen.score);
        assertEquals(-1, field[9 * 7 + 1]);
        assertEquals(-1, field[9 * 7 + 2]);
        assertEquals(piece[1], field[9 * 7 + 3]);
        assertEquals(piece[0], field[8 * 7 + 3]);
        assertEquals(-1, field[7 * 7 + 3]);
        assertEquals(390, ((Integer) phone.screenField("frameDelay")).intValue());
        assertEquals(1, phone.screen.level);
        assertEquals(1, phone.screen.faceIndex / 2);
    }

    @Test
    public void cheatKeyTurnsThePreviewIntoARainbowPiece() {
        phone = new Phone();
        phone.newGame();
        // -5 during play turns the preview into three rainbow cells (kind 6) and spends a cheat;
        // KEY_NUM2 spends none.
        phone.press(-5);
        assertArrayEquals(new int[] {6, 6, 6}, phone.screen.preview);
        assertEquals(2, phone.screen.cheatsLeft);
        phone.press(Canvas.KEY_NUM2);
        assertEquals(2, phone.screen.cheatsLeft);
        phone.screen.keyReleased(-2);
        waitDealt(new int[] {6, 6, 6});
    }

    @Test
    public void pieceOutOfTheTopEndsTheGameAndEntersTheScore() throws Exception {
        phone = new Phone();
        phone.mainMenu(0);
        phone.press(-5);
        phone.waitState(Phone.COUNTDOWN);
        // Alternating kinds 0 and 1 fill column 3 from row 2 down without a match, so the next
        // piece cannot fit.
        for (int row = 2; row < 10; row++) {
            phone.screen.field[row * 7 + 3] = row % 2;
        }
        phone.screen.score = 500;
        phone.waitState(Phone.UPDATING);
        phone.screen.keyReleased(-2);
        phone.waitState(Phone.GAMEOVER);
        // Opened with createIfNecessary false, so the table must already exist; it keeps ten text
        // records, the new score first and the empty marker last.
        RecordStore store = RecordStore.openRecordStore("JewelleryHexaN40", false);
        assertEquals("500", new String(store.getRecord(1)));
        assertEquals(" - - - ", new String(store.getRecord(10)));
        // Select does nothing just after game over; a frameDelay of 20 hurries frameCounter to 10,
        // after which select starts a new game.
        phone.press(-5);
        assertEquals(Phone.GAMEOVER, phone.state());
        Phone.set(phone.screen, "frameDelay", Integer.valueOf(20));
        Phone.waitFor("the game-over message", new Phone.Until() {
            boolean done() {
                return phone.screen.frameCounter >= 10;
            }
        });
        phone.press(-5);
        assertEquals(Phone.INFORMATION, phone.state());
    }

    @Test
    public void highScoreTableScrollsClosesAndOutlastsARestart() {
        phone = new Phone();
        phone.screen.menu.insertScore(300);
        phone.screen.menu.insertScore(500);
        phone.mainMenu(2);
        JewelleryHexaN40.ScoreMenu table = phone.screen.menu;
        assertTrue(table.isActive());
        assertEquals(HIGH_SCORES, table.title.trim());
        assertEquals("1. 500 \u5206", table.items[0]);
        assertEquals("2. 300 \u5206", table.items[1]);
        assertEquals("3.  - - - ", table.items[2]);
        phone.press(-2);
        assertEquals(1, table.selected);
        phone.press(-1);
        assertEquals(0, table.selected);
        phone.press(-7);
        assertFalse(table.isActive());
        assertTrue(menu().isActive());

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        phone = new Phone(phone.midlet);
        phone.mainMenu(2);
        assertEquals("1. 500 \u5206", phone.screen.menu.items[0]);
    }

    @Test
    public void helpScrollsFromTheMainMenuAndTheInGameMenu() {
        phone = new Phone();
        // Help is row 1: 22 rows under a padded title, hence trim; KEY_NUM8 scrolls and -5 closes
        // it.
        phone.mainMenu(1);
        JewelleryHexaN40.ScoreMenu text = phone.screen.menu;
        assertTrue(text.isActive());
        assertEquals(HELP, text.title.trim());
        assertEquals(22, text.items.length);
        phone.press(Canvas.KEY_NUM8);
        assertEquals(1, text.selected);
        phone.press(-5);
        assertFalse(text.isActive());

        phone.press(-1);
        phone.press(-5);
        phone.press(-3);
        phone.waitState(Phone.UPDATING);
        // Row 5 of the in-game menu holds item 5, which also opens help from the main menu; here
        // the title is unpadded and the menu stays open behind it.
        phone.press(-6);
        for (int i = 0; i < 5; i++) {
            phone.press(-2);
        }
        phone.press(-5);
        assertTrue(text.isActive());
        assertEquals(HELP, text.title);
        assertTrue(menuOpen());
        phone.press(-2);
        assertEquals(1, text.selected);
    }

    @Test
    public void settingsRowsFlipAndSoundOffPlaysNothing() {
        phone = new Phone();
        // Settings rows carry codes 0, 2 and 13; select flips 0 to 1 and 2 to 3, turning sound and
        // vibration off, and 13 returns to the main menu.
        phone.mainMenu(3);
        assertEquals("\u8bbe\u7f6e", menu().getTitle());
        assertArrayEquals(new byte[] {0, 2, 13}, rows());
        phone.press(-5);
        assertArrayEquals(new byte[] {1, 2, 13}, rows());
        phone.press(-2);
        phone.press(-5);
        assertArrayEquals(new byte[] {1, 3, 13}, rows());
        assertFalse(((Boolean) phone.screenField("soundOn")).booleanValue());
        assertFalse(((Boolean) phone.screenField("vibrateOn")).booleanValue());
        phone.press(-2);
        phone.press(-5);
        assertEquals(TITLE, menu().getTitle());
        assertArrayEquals(new byte[] {4, 5, 6, 7, 9}, rows());
        // With sound off, a new game leaves sound1 stopped (state 1).
        phone.press(-5);
        assertEquals(Phone.INFORMATION, phone.state());
        assertEquals(1, ((Sound) phone.screenField("sound1")).getState());
    }

    @Test
    public void inGameMenuStopsThePieceAndResumes() {
        phone = new Phone();
        phone.newGame();
        waitBelow(0);
        phone.press(-6);
        assertTrue(menu().isActive());
        assertTrue(menuOpen());
        // Eight rows, reusing the settings codes 0 and 2 and the exit code 9.
        assertArrayEquals(new byte[] {10, 11, 12, 0, 2, 5, 13, 9}, rows());
        final int row = phone.screen.boxRow;
        final int face = phone.screen.faceIndex;
        // faceIndex changes twice, so frames still run while the menu is open, yet boxRow holds:
        // only the fall pauses.
        Phone.waitFor("two frames", new Phone.Until() {
            int flips;
            int last = face;
            boolean done() {
                if (phone.screen.faceIndex != last) {
                    last = phone.screen.faceIndex;
                    flips++;
                }
                return flips >= 2;
            }
        });
        assertEquals(row, phone.screen.boxRow);
        phone.press(-7);
        assertFalse(menu().isActive());
        assertFalse(menuOpen());
        waitBelow(row);

        // -7, up twice and select leave play for GAMING with no menu showing.
        phone.press(-7);
        phone.press(-1);
        phone.press(-1);
        phone.press(-5);
        assertEquals(Phone.GAMING, phone.state());
        assertFalse(menu().isActive());
    }

    @Test
    public void exitEndsTheMidlet() {
        phone = new Phone();
        // Select, up (wrapping to row 4, exit) and select; the MIDlet has ended once MIDletBridge
        // reports another one.
        phone.press(-5);
        phone.press(-1);
        phone.press(-5);
        Phone.waitFor("the MIDlet to end", new Phone.Until() {
            boolean done() {
                return MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        });
    }
}
