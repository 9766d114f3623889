/*
 * Checks single rules by calling the canvas's methods directly on one phone that the whole class
 * shares on its title screen. Before each test the 70-cell field (7 columns, 10 rows, index row ×
 * 7 + column) is emptied to -1, the marks are cleared, and score, level, face and frameDelay are
 * reset. Tests that move the screen state or menus put them back, because the next test shares
 * them.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, run on the title screen, where the game loop leaves the field
 * alone.
 */
public class RulesTest {

    static Phone phone;
    static JewelleryHexaN40.GameScreen screen;

    @BeforeClass
    public static void startPhone() {
        phone = new Phone();
        screen = phone.screen;
    }

    @Before
    public void emptyField() {
        for (int i = 0; i < 70; i++) {
            screen.field[i] = -1;
            screen.marked[i] = false;
        }
        screen.score = 0;
        screen.clearedCount = 0;
        screen.level = 1;
        screen.faceIndex = 0;
        screen.faceToggle = true;
        Phone.set(screen, "frameDelay", Integer.valueOf(400));
    }

    static void put(int kind, int[] cells) {
        for (int i = 0; i < cells.length; i++) {
            screen.field[cells[i]] = kind;
        }
    }

    static void assertMarked(int[] cells) {
        boolean[] expected = new boolean[70];
        for (int i = 0; i < cells.length; i++) {
            expected[cells[i]] = true;
        }
        assertArrayEquals(expected, screen.marked);
    }

    /** Finds one line alone on an otherwise empty field. */
    void assertLine(int[] cells) {
        emptyField();
        put(2, cells);
        assertTrue(screen.findMatches());
        assertMarked(cells);
    }

    @Test
    public void findMatchesMarksLinesOfThreeInEveryDirection() {
        // Steps of 1, 7, 8 and 6 cover the row, the column and both diagonals; the last four lines
        // touch the field's edges.
        assertLine(new int[] {30, 31, 32});
        assertLine(new int[] {17, 24, 31});
        assertLine(new int[] {10, 18, 26});
        assertLine(new int[] {12, 18, 24});
        assertLine(new int[] {66, 67, 68});
        assertLine(new int[] {4, 5, 6});
        assertLine(new int[] {0, 7, 14});
        assertLine(new int[] {48, 55, 62});
    }

    @Test
    public void findMatchesIgnoresBrokenLines() {
        // 65 breaks the bottom row, 14 is missing from column 0, and the diagonal 6, 12 has only
        // two cells.
        put(1, new int[] {63, 64, 66, 0, 7, 21, 6, 12});
        put(2, new int[] {65});
        assertFalse(screen.findMatches());
        assertEquals(0, screen.clearedCount);
    }

    @Test
    public void removeMarkedScoresCellsBeyondTwoTimesThePass() {
        // Five marked cells on pass 2 score 600, and 56 and 49 above cell 63 each fall one row.
        // The numbers fit (cells − 2) × 100 × pass, as do 0 for two cells below.
        put(3, new int[] {63, 64, 65, 66, 67});
        put(4, new int[] {56, 49});
        for (int i = 63; i < 68; i++) {
            screen.marked[i] = true;
        }
        screen.removeMarked(2);
        assertEquals(600, screen.score);
        assertEquals(4, screen.field[63]);
        assertEquals(4, screen.field[56]);
        assertEquals(-1, screen.field[49]);
        assertEquals(-1, screen.field[64]);

        emptyField();
        put(3, new int[] {69, 62});
        screen.marked[69] = true;
        screen.marked[62] = true;
        screen.removeMarked(1);
        assertEquals(0, screen.score);
    }

    @Test
    public void removeMarkedRaisesTheLevelOnceTheDelayIsShort() {
        // Each call shortens frameDelay by 10 even with nothing marked, so 200 gives 190; from 90
        // the level rises to 2 instead, frameDelay goes back to 390 and levelUpFrames becomes 7.
        Phone.set(screen, "frameDelay", Integer.valueOf(90));
        screen.removeMarked(1);
        assertEquals(2, screen.level);
        assertEquals(390, ((Integer) phone.screenField("frameDelay")).intValue());
        assertEquals(7, screen.levelUpFrames);

        Phone.set(screen, "frameDelay", Integer.valueOf(200));
        screen.removeMarked(1);
        assertEquals(2, screen.level);
        assertEquals(190, ((Integer) phone.screenField("frameDelay")).intValue());
    }

    @Test
    public void specialPiecesMarkTheirAreas() {
        // a bomb that landed on the block at row 5, column 0
        screen.boxes = new int[] {7, 7, 7};
        screen.boxColumn = 0;
        // boxRow counts half rows, so 10 / 2 = 5 is the row under the bomb's cells 14, 21 and 28.
        screen.boxRow = 10;
        put(0, new int[] {35, 36, 37, 38, 49, 50, 69, 0});
        put(7, new int[] {28, 21, 14});
        screen.explodeBomb();
        assertMarked(new int[] {35, 36, 37, 49, 50, 28, 21, 14});
        assertEquals(7, screen.clearedCount);

        // a column clearer on the floor of column 4
        emptyField();
        screen.boxes = new int[] {8, 8, 8};
        screen.boxColumn = 4;
        screen.boxRow = 20;
        put(1, new int[] {53, 60, 67, 66});
        screen.clearColumn();
        assertMarked(new int[] {53, 60, 67});

        // a rainbow piece on a jewel of kind 2, and on the floor
        emptyField();
        screen.boxes = new int[] {6, 6, 6};
        screen.boxColumn = 1;
        // 18 / 2 = 9: the rainbow rests on 64, kind 2, so every kind-2 cell is marked with it but
        // the kind-3 cell 63 is not; on the floor (boxRow 20) only the rainbow goes.
        screen.boxRow = 18;
        put(6, new int[] {43, 50, 57});
        put(2, new int[] {64, 0, 69});
        put(3, new int[] {63});
        screen.clearColor();
        assertMarked(new int[] {43, 50, 57, 64, 0, 69});
        emptyField();
        screen.boxRow = 20;
        put(6, new int[] {50, 57, 64});
        put(2, new int[] {0});
        screen.clearColor();
        assertMarked(new int[] {50, 57, 64});
    }

    @Test
    public void landingSevenCellsArmsBombsOrColumnClearers() {
        screen.boxColumn = 3;
        // Landing 1, 2, 0 in column 3 puts 0 at 66, completing seven kind-0 cells in row 9, and
        // the next piece is a bomb instead of the preview.
        screen.boxRow = 20;
        screen.boxes = new int[] {1, 2, 0};
        screen.preview = new int[] {4, 4, 5};
        put(0, new int[] {63, 64, 65, 67, 68, 69});
        screen.landPiece();
        assertArrayEquals(new int[] {7, 7, 7}, screen.boxes);

        emptyField();
        screen.boxColumn = 3;
        screen.boxRow = 20;
        screen.boxes = new int[] {1, 2, 0};
        put(0, new int[] {63, 64, 65, 67, 68, 69});
        // With kind 2 also at 50 and 51, the same landing deals a column clearer; 64 is emptied
        // and the top cell, kind 1, falls to 66.
        put(2, new int[] {50, 51});
        screen.landPiece();
        assertArrayEquals(new int[] {8, 8, 8}, screen.boxes);
        assertEquals(-1, screen.field[64]);
        assertEquals(1, screen.field[66]);
    }

    @Test
    public void gameEndsOnlyWhenThePieceSticksOutOfTheDropColumn() {
        // boxRow 2 rests the piece on row 1, so only its bottom cell fits, at cell 2; outside
        // column 3, play goes on.
        put(1, new int[] {9, 16});
        screen.boxes = new int[] {3, 4, 5};
        screen.boxColumn = 2;
        screen.boxRow = 2;
        screen.landPiece();
        assertEquals(Phone.GAMING, phone.state());
        assertEquals(5, screen.field[2]);

        // In column 3, where pieces are dealt, the same landing ends the game and 700 heads the
        // table.
        put(1, new int[] {10, 17});
        screen.boxes = new int[] {3, 4, 5};
        screen.boxColumn = 3;
        screen.boxRow = 2;
        screen.score = 700;
        screen.landPiece();
        assertEquals(Phone.GAMEOVER, phone.state());
        assertEquals("700", screen.menu.records[0][1]);
        Phone.set(phone.midlet, "screenState", Integer.valueOf(Phone.GAMING));
        screen.loadBackground(0);
    }

    @Test
    public void insertScoreKeepsTheTableHighToLow() {
        // Its own store name keeps the game's table untouched.
        JewelleryHexaN40.ScoreMenu table = phone.midlet.new ScoreMenu();
        table.recordStoreName = "RulesTest";
        // 0 is not entered, so row 3 stays empty after 300, 0, 500 and 400.
        table.insertScore(300);
        table.insertScore(0);
        table.insertScore(500);
        table.insertScore(400);
        assertEquals("500", table.records[0][1]);
        assertEquals("400", table.records[1][1]);
        assertEquals("300", table.records[2][1]);
        assertEquals(table.EMPTYSCORE, table.records[3][1]);
        // 10 to 70 fill rows 3 to 9; 350 then goes in at row 2 and pushes 10 off the end, leaving
        // 20 last.
        for (int i = 1; i <= 7; i++) {
            table.insertScore(i * 10);
        }
        table.insertScore(350);
        assertEquals("350", table.records[2][1]);
        assertEquals("300", table.records[3][1]);
        assertEquals("20", table.records[9][1]);
    }

    @Test
    public void soundAndVibrationTogglesFlipTheirRowsInBothMenus() {
        byte[] rows = (byte[]) phone.screenField("statusOfMenu");
        // chooseAction takes the item code, not the row: codes 0 and 2 sit at rows 3 and 4 of menu
        // 3 and at rows 0 and 1 of menu 2, and a flip shows in both.
        screen.initMenu(3);
        screen.chooseAction(0);
        screen.chooseAction(2);
        assertEquals(1, rows[3]);
        assertEquals(3, rows[4]);
        assertFalse(((Boolean) phone.screenField("soundOn")).booleanValue());
        screen.initMenu(2);
        assertEquals(1, rows[0]);
        assertEquals(3, rows[1]);
        screen.chooseAction(1);
        screen.chooseAction(3);
        assertEquals(0, rows[0]);
        assertEquals(2, rows[1]);
        assertTrue(((Boolean) phone.screenField("vibrateOn")).booleanValue());
        screen.initMenu(3);
        assertEquals(0, rows[3]);
        assertEquals(2, rows[4]);
        screen.initMenu(1);
        Phone.set(screen, "menu_open", Boolean.FALSE);
    }
}
