/*
 * A falling-jewel puzzle for MIDP phones that use the Nokia UI API. The MIDlet starts a thread
 * that runs GameScreen's loop, and each tick dispatches on screenState: loading, the title menu,
 * the ready screen, a countdown, play, and game over. Most drawing goes into an off-screen buffer
 * that paint copies to the screen, while the moving piece is drawn over it, either in paint or
 * straight onto a saved screen Graphics by nextFrame and rotate. A landed piece is stored in a
 * 7x10 int field; landPiece applies the bomb, column or rainbow effect, then repeats findMatches
 * and removeMarked until no line of three is left, raising a combo multiplier on each round. Key
 * events arrive on another thread and change the menus, the piece and the state, and ScoreMenu
 * shows text windows and keeps ten high scores in a RecordStore.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds the state that both inner classes share: screen size, jewel and background images, and
 * screenState. GameScreen's constructor and loader set these fields, not this class.
 */
public class JewelleryHexaN40 extends MIDlet {
    Display display = Display.getDisplay(this);
    /**
     * canvas is built during field initialization, and its constructor writes viewWidth,
     * viewHeight and screenState. Those fields have no initializers, so nothing overwrites the
     * values once GameScreen has set them; adding an initializer to any of them would reset it
     * after the canvas ran.
     */
    GameScreen canvas = new GameScreen(this);
    private int viewWidth;
    private int viewHeight;

    // Jewel block images
    Image[] gems;
    // Full screen background images
    Image[] panels;

    // Global screen state machine
    private int screenState;

    /**
     * internal variable "screenState" values
     */
    // Loading screen with the logo.
    private static final int LOGO = 0;
    // Title screen with the main menu
    private static final int GAMING = 1;
    // Game field shown before a game starts
    private static final int INFORMATION = 2;
    // Countdown before the pieces start to fall
    private static final int COUNTDOWN = 10;
    // Updating the game state
    private static final int UPDATING = 3;
    // Game Over
    private static final int GAMEOVER = 4;

    /**
     * The loop thread starts here, before startApp makes the canvas current. The first ticks only
     * draw into the off-screen buffer and request repaints.
     */
    public JewelleryHexaN40() {
        Thread t = new Thread(canvas);
        t.start();
    }

    /**
    * @see javax.microedition.midlet.MIDlet#pauseApp()
    */
    public void pauseApp() {
    }

    /**
    * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
    */
    public void destroyApp(boolean unconditional) {
    }

    /**
    * @see javax.microedition.midlet.MIDlet#startApp()
    */
    public void startApp() {
        display.setCurrent(canvas);
    }

    /**
     * A scrollable text window for help, credits and the high-score list, which also owns the ten
     * stored scores. Being an inner class, it reads screenState, panels and viewWidth of the
     * enclosing MIDlet. Each records row holds a rank string and a score string, and the score
     * string is either EMPTYSCORE or a decimal number.
     */
    class ScoreMenu {

        String title;
        String[] items;
        /**
         * selected is the index of the first visible line, not a highlighted item; drawMenu shows
         * up to four lines starting from it.
         */
        int selected = 0;
        String[][] records;
        String EMPTYSCORE = " - - - ";
	/**
	 * noScore marks an empty slot in insertScore's int list. insertScore drops scores of 0 or
	 * less, so -1 is below every accepted score and sorts to the end.
	 */
	int noScore = -1;
        String recordStoreName = "JewelleryHexaN40";
        RecordStore rs = null;
	byte numberLines = 10;

        /**
         * Ranks 1..10 with empty scores are set up front, so the list can be drawn before any load
         * succeeds.
         */
        public ScoreMenu() {
            records = new String[numberLines][2];
            for (int i = 0; i < records.length; i++) {
                records[i][0] = "" + (i + 1);
                records[i][1] = EMPTYSCORE;
            }
        }

        // Whether it has the focus
        boolean active;

        public void setActive(boolean b) {
            this.active = b;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * selected goes back to 0, so a window opened after scrolling another starts at its top.
         * Only the title that chooseAction passes for action 6 loads the stored scores and builds
         * the lines from them; that call passes null items, which the other branch alone would
         * read.
         */
        private void openMenu(String title, String[] items) {
            this.title = title;
            selected = 0;
            if (title.equals("\u6700\u9ad8\u7eaa\u5f55")) {
                loadRecords();
                String[] high = new String[numberLines];
                for (int i = 0; i < records.length; i++) {
                    // Empty slots show the placeholder alone; filled slots get a fixed unit string
                    // after the number.
                    if (records[i][1].equals(EMPTYSCORE)){
			high[i] = (records[i][0]) +
				 ". " + records[i][1];
		    }else {
			high[i] =  (records[i][0]) +
 				". " + records[i][1] + " \u5206" ;
		    }
                }

                this.items = high;

             } else {
                this.items = items;
             }
        }

        public void drawMenu(Graphics graph) {

            graph.setColor(0x000000);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                        Font.SIZE_SMALL);
            graph.setFont(font);
            // On the title screen the window covers the whole screen, using the background that
            // initScoreMenu loaded. In the other states that show it (ready screen, play, game
            // over) it is a framed box over the field, with a scroll bar.
            if (screenState == GAMING) {
                if (panels[0] != null) {
                    graph.drawImage(panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		}

                // Trimming before padding keeps one space on each side even though this runs every
                // frame; without the trim, two more spaces would be added on each draw.
                title = " " + title.trim() + " ";
		int tempWidth = 0;
		// The title width is the sum of its per-character widths. Half of it is taken from the
		// screen centre, so the title is centred.
		for (int i  =  0; i < title.length(); i++) {
		    tempWidth += font.stringWidth(title.substring(i, i+1 ));
		}

                graph.drawString(title, (viewWidth / 2 - tempWidth / 2),
				 24, Graphics.TOP | Graphics.LEFT);

                // Lines are 14 px apart. Indexes past the end of items are skipped, so when
                // selected is the last index only one line shows.
                for (int i0 = selected; i0 < selected + 4; i0++) {
                    if (i0 < items.length) {
                        graph.drawString(items[i0], 15, 48 + (i0 - selected) * 14,
					 Graphics.TOP | Graphics.LEFT);
		    }
                }
                graph.drawString("\u540e\u9000", 92, 111,
				 Graphics.TOP | Graphics.LEFT);

            } else {
                int px = 9;
                int py = 32;
                int pw = 110;
                int ph = 64;
                graph.setColor(0x0068cf);
                graph.drawRect(px, py, pw, ph);
                graph.setColor(0xffffff);
                graph.drawRect(px + 1, py + 1, pw - 2, ph - 2);
                graph.setColor(0xaccafc);
                graph.fillRect(px + 2, py + 2, pw - 3, ph - 3);
                graph.setColor(0x000000);

                for (int i = selected; i < selected + 4; i++) {
                    if (i < items.length) {
                        graph.drawString(items[i], 11, 37 + (i - selected) * 14,
					 Graphics.TOP | Graphics.LEFT);
		    }
                }
                // Draw handle on right side
                int sx = 108;
                // The track starts at y 41 and is 47 px tall. The two loops below draw five lines
                // each, 9 px wide narrowing to 1 px: an arrow head pointing up at y 35..39 and one
                // pointing down at y 89..93.
                int sy = 35;
                int SH = 89;
                graph.setColor(0x63a5E6);
                graph.fillRect(sx, sy + 6, 10, SH - sy + 5 - 12);
                graph.setColor(0x29a5e6);
                for (int i = 0; i < 5; i++) {
                    graph.drawLine(sx + i, SH + i, sx + i + (9 - i * 2), SH + i);
                    graph.drawLine(sx + i, sy + 4 - i, sx + i + (9 - i * 2), sy + 4 - i);
                }

                int sH = 50;
                int smX = sx + 1;
                int smW = 7;
                // The thumb is sH / items.length px tall and moves that far per line, with integer
                // division, so items must not be empty. Example: the 22 help lines give 2 px, and
                // selected 21 gives y 43 + 42 = 85, which the test below lowers to 89 - 5 - 2 = 82
                // so the thumb stays above the lower arrow.
                int smY = sy + 8 + selected * (sH / items.length);
                int smH = sH / items.length;
                graph.setColor(0, 0, 0);
                if (smY > SH - 5 - smH) {
                    smY = SH - 5 - smH;
                }
                graph.fillRect(smX, smY, smW, smH);
            }
        }

        public void moveUp() {
            selected--;
            if (selected < 0) {
                selected = 0;
            }
        }

        /**
         * selected stops at the last index, where only that one line is visible.
         */
        public void moveDown() {
            selected++;
            if (selected >= (items.length - 1)) {
                selected = items.length - 1;
            }
        }

        /**
         * Record IDs 1..10 are read into ranks 1..10 in order. Any exception, such as a fresh
         * store with no records, ends the loop, and the ranks not yet read keep their previous
         * text: EMPTYSCORE from the constructor, or whatever insertScore last wrote.
         */
        public void loadRecords() {
            try {
                rs = RecordStore.openRecordStore(recordStoreName, true);
                for (int i = 0; i < records.length; i++) {
                    records[i][0] = "" + (i + 1);
                    records[i][1] = new String(rs.getRecord(i + 1));
                }
            } catch (Exception e) {
            } finally {
                // The close runs on both paths. The inner catch swallows a failed close, which
                // includes the case where the open itself failed.
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }

        /**
         * Merges one score into the descending top ten and saves the list. A score of 0 or less
         * returns before anything is read or written, so a game ending without points stores
         * nothing.
         */
        public void insertScore(int score) {
            int[] scores = new int[numberLines];
            if (score <= 0) { return; }
            int v = score;
            loadRecords();
            // Every stored score must be EMPTYSCORE or a decimal number. Any other text makes
            // parseInt throw NumberFormatException, which this method does not catch.
            for (int i = 0; i < records.length; i++) {
                if (records[i][1].equals(EMPTYSCORE)) {
                    scores[i] = noScore;
                }else {
                    scores[i] = Integer.parseInt(records[i][1]);
                }
            }
            // One pass inserts v: each slot keeps the larger of v and its old value, and the
            // smaller value carries on down. Example: [500, 300, -1, ...] with v 400 becomes 500
            // (carry 400), then 400 (carry 300), then 300 (carry -1), and -1 onwards. The old
            // tenth value falls off the end.
            for (int i = 0; i < scores.length; i++) {
                int tmp = scores[i];
                scores[i] = Math.max(v, tmp);
                v = Math.min(v, tmp);
            }

            // Slots still holding noScore go back to the placeholder text, so the stored list
            // never holds "-1".
            for (int i = 0; i < scores.length; i++) {
                records[i][1] = (scores[i] == noScore) ? EMPTYSCORE : ("" + scores[i]);
            }

            saveRecords();
        }

        /**
         * Record IDs match ranks. getNextRecordID shows which IDs exist: below it, setRecord
         * overwrites; from it on, addRecord appends. Example: on a fresh store lastId is 1, so all
         * ten are added and RMS numbers them 1..10 in order; later lastId is 11 and every rank is
         * overwritten. Any exception ends the save silently.
         */
        public void saveRecords() {
            try {
                rs = RecordStore.openRecordStore(recordStoreName, true);
                int lastId = rs.getNextRecordID();
                for (int i = 1; i <= numberLines; i++) {
                    if (i >= lastId) {
                        rs.addRecord(records[i - 1][1].getBytes(), 0,
					       records[i - 1][1].getBytes().length);
                    } else {
                        rs.setRecord(i, records[i - 1][1].getBytes(), 0,
					records[i - 1][1].getBytes().length);
                    }
                }
                rs.closeRecordStore();
             } catch(Exception e) {}
        }
    }

    // Game canvas: runs the game loop and draws every screen.
    static class GameScreen extends FullCanvas implements Runnable {

        /**
         * The option list shown on the title screen and over the game. It receives optionsName
         * when built, and paintMenu gets menuIndex, menuItemCount and statusOfMenu on each frame.
         */
        private BacteriaWarMenu bacteriaWarMenu;

        // the current selected menu item
        private byte menuIndex;
        // the number of menu items
        private byte menuItemCount;
        // the option indices of each menu kind, terminated by -1
        private byte[][] menuOptionsTable;
        // the current status of all the menu items
        private byte[] statusOfMenu;
        // store the menu string
        private String[] optionsName;

        /**
         * Created at loading step 7, with master as its enclosing instance.
         */
        ScoreMenu menu;
        private String[] companyInfo;
        private String[] gameHelpInfo;
        // loading progress, counted up by the game loop
        private int loadStep;
        private int num1;
        /**
         * Selects the row of menuOptionsTable on show; keyPressed and chooseAction branch on it to
         * decide what the right soft key and "back" do.
         */
        private int menuKind;
        private boolean soundOn;
        private boolean vibrateOn;
        /**
         * True while play is paused by an open menu, a pause or the help window. While it is set,
         * dropStep does not move the piece, paint shows only the buffer, and the play keys are
         * ignored.
         */
        private boolean menu_open;

        /**
         * These are created at loading step 8 and used only by playSound, which picks one by index
         * 0..5.
         */
        private Sound sound0, sound1, sound2, sound3;
        private Sound sound4, sound5;

        /**
         * Byte arrays passed unchanged to the Sound constructor at loading step 8.
         */
        byte[] soundData0 = new byte[] {2, 74, 58, 64, 4, 0, -87, 28, -59, 24, 
			97, -122, 26, 97, -86, 26, -119, -58, 28, 98, -55, 
			-64, -116, 20, 114, 6, 32, 97, -122, 24, 105, -122, 
			-96, 113, -121, 24, -78, 112, 43, 2, -48, 49, 5, 26, 
			97, -90, 28, 97, -56, 28, -126, -56, -80, -117, 10, 
			-64, -100, 8, -63, 70, -96, 105, -122, -104, 114, 7, 
			40, 114, 43, 34, -62, 44, 43, 3, 16, 49, 3, 80, 48, -61, 
			12, 38, -62, -84, 38, -126, 108, 81, -90, 16, 97, -90,
			44, -101, 12, 48, -86, 9, -96, -85, 20, 113, -117, 42, 
			-61, 12, 42, -125, 76, 48, -61, 12, 42, -62, 108, 34, 
			-62, 12, 42, -62, 108 };

        byte[] soundData1 = new byte[] {2, 74, 58, 64, 4, 0, 57, 28, -59, 24, 
			73, -122, 24, 97, -122, 26, 97, -58, 44, -118, 20, 
			113, 11, 34, -126, 104, 81, -94, 16, 97, -90, 28, 98,
			-56, -80, -118, 20, 113, 6, -112, 97 };

        byte[] soundData2 = new byte[] {2, 74, 58, 64, 4, 0, 39, 32, -59, 21, 
			97, 56, 17, -126, 78, 49, 68, -40, 69, -119, 57, 3, 
			80, 56, -61, 76, 52, -126, 8, 32, 64 };

        byte[] soundData3 = new byte[] { 2, 74, 58, -128, 64, 1, -110, 77, -88 , 
			-126, -48, 39, 0, 0, 0, 0, 65, 39, 32, 0  };

        byte[] soundData4 = new byte[] { 2, 74, 58, -128, 64, 1, -110, 77, -88 , 
			-126, -48, 39, 0, 0, 0, 0, 65, 39, 32, 0 };

        byte[] soundData5 = new byte[] { 2, 74, 58, 64, 4, 0, 15, 36, -59, 22, 
			-127, -120, 21, -127, 104 };

        // the lowest frame delay before the level goes up
        private final int DOWNMINSPEED  = 90;
        // the frame delay at the start of a game
        private final int DOWNSTARTSPEED = 400;
        private final int BOXUPGOINGNUM  = 10;
        private final int BOXTOP  = 1;
        // the frame delay of the loading screen
        private final int LOGO_DELAY = 150;

        // delay between two frames in milliseconds
        private int frameDelay = 1;

        Image logo;
	Image bar;
	Image press;

	// The box behind the message strip
	Image msgBox;

	// message strip (string.png)
	Image msgStrip;

	// digits
        Image[] digits;

	// faces beside the field
        Image[] faces;

	// the falling piece, three blocks high
        Image pieceImage;

        // off-screen buffer
        Image buffer;
        /**
         * The loop thread draws nearly everything through this Graphics of buffer; paint only
         * copies the buffer and adds the piece and the level-up message.
         */
        Graphics bufferGraphics;
        /**
         * Saved from a paint during loading; nextFrame and rotate draw on it from outside paint.
         */
        Graphics screenGraphics;
        Random rng;

        final int JEWEL_KINDS = 6;
        final int CELL_WIDTH = 11;
        final int CELL_HEIGHT = 11;
        /**
         * The field is 7 columns by 10 rows of 11 px cells, with its top-left corner at (5, 10).
         * The cell index is row * 7 + column, 0..69.
         */
        final int COLUMNS = 7;
        final int ROWS = 10;
        final int FIELD_X = 5;
        final int FIELD_Y = 10;
        final int BOX_X  = 78;
        final int BOX_Y  = 111;
        final int BOXTO  = 87;
        final int BOX_LIMIT = 6;

        private final int WIDTH0  = 136;
        private final int HEIGHT0  = 105;
        private final int LAST_CHAR = 22;
        private final int NUMBER_STEP = 5;

        final int BLOCKDYNAMIC     = 6;
        final int NEWBLOCK = 7;
        final int BLOCKDRAIN  = 8;
        final int BOXBM = 3;

        // the next piece becomes bombs / column clearers
        boolean bombArmed   = false;
        /**
         * Set only in landPiece and reset at its end, with one gameNext call between, so an armed
         * flag affects exactly one piece.
         */
        boolean columnClearArmed  = false;
        // the field, 10 rows of 7 cells, -1 is empty
        int[] field;
        /**
         * Marks the cells chosen for removal. Each effect method and findMatches clears it before
         * marking, and removeMarked empties the marked cells.
         */
        boolean[] marked;
        // the falling piece, top to bottom
        int[] boxes;
        // the next piece
        int[] preview;
        byte mapSize;
        /**
         * Set by removeMarked before each repaint of its animation, and cleared by the next paint
         * in the playing state.
         */
        boolean redrawFlag;
        // column of the falling piece
        int boxColumn;
        // row of the falling piece in half cells
        int boxRow;
        int score;
        // remaining cheats
        int cheatsLeft;
        // level
        int level;
        /**
         * A counter shared by three states: the prompt blink on the title screen, the countdown
         * frames, and the game-over frames.
         */
        int frameCounter;
        /**
         * Cells marked since the piece landed, summed over the effect and every match round;
         * landPiece reads it to arm the next piece.
         */
        int clearedCount;
        int faceIndex;
        /**
         * Counts landings since the last clear, downwards: a landing with clears sets it to 5, and
         * every landing first subtracts 1.
         */
        int idleDrops;
        // frames left to show the level-up message
        int levelUpFrames;
        boolean faceToggle;
        boolean nextShown;
        /**
         * True while landPiece runs, so that moveX and rotate, which are called from the key
         * thread, ignore input during the landing animation.
         */
        boolean locked;
        /**
         * Set by keyReleased and cleared by the next dropStep after it drops the piece.
         */
        boolean fastDrop;
        String title;
        private final JewelleryHexaN40 master;

        /**
         * Only the two loading-screen images load here; setlogo loads the rest, one step per
         * frame.
         */
        public GameScreen(JewelleryHexaN40 master) {
            this.master = master;

            // Rows are menu kinds 0..3, and each row lists optionsName indexes ended by -1.
            // Example: row 3, the in-game menu, gives 8 items, which chooseAction's labels name
            // pause, resume, restart, sound, vibration, help, back and exit.
            menuOptionsTable = new byte[][] {
		{-1},
		{4,  5,  6,  7, 9,  -1},
		{0,  2, 13,  -1},
                {10, 11, 12, 0, 2,  5, 13, 9,  -1}
            };

	    // will be specified during the runtime
	    statusOfMenu = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

            // Indexed by option number. The numbers in menuOptionsTable and statusOfMenu point
            // into this list, and chooseAction uses the same numbers as actions.
            optionsName = new String[] {
		"\u5f00\u542f\u58f0\u97f3", //0 
		"\u5173\u95ed\u58f0\u97f3", 
		"\u9707\u52a8\u5f00", 
		"\u9707\u52a8\u5173", 
		"\u65b0\u6e38\u620f", 
		"\u6e38\u620f\u4ecb\u7ecd", 
                "\u6700\u9ad8\u7eaa\u5f55", 
		"\u8bbe\u7f6e",
                "\u79ef\u5206", 
		"\u9000\u51fa", //9
                "\u6682\u505c", //10
		"\u6062\u590d", // 11 
		"\u91cd\u65b0\u5f00\u59cb", 
		"\u8fd4\u56de\u83dc\u5355",
                "\u7b80\u5355", //14
                "\u666e\u901a", //15
                "\u8f83\u96be", //16
                "\u6e38\u620f\u6a21\u5f0f", //17
                "\u5f88\u96be"
            };

            companyInfo = new String[] {
                "\u793a\u4f8b\u8f6f\u4ef6",
                "\u5de5\u4f5c\u5ba4"
             };
            gameHelpInfo = new String[] {
                "\u8fd9\u662f\u4e00\u6b3e\u4e09\u4e2a\u7269\u4f53", //0
                "(\u5b9d\u77f3) \u7ed3\u5408\u5728\u4e00",
                "\u8d77\u4e0b\u843d\u7684\u6e38\u620f. ", //2
                "\u4f60\u9700\u8981\u628a\u4ed6\u4eec\u91cd\u65b0", //3
                "\u6392\u5217, \u4ee5\u81f3\u4e8e\u5c4f\u5e55", //4 
                "\u4e0d\u88ab\u586b\u6ee1. \u5f53\u7136\u8fd8", // 5
                "\u8981\u7559\u5fc3\u7279\u6b8a\u7684\u548c\u76f8",
                "\u540c\u7684\u7269\u4f53(\u5b9d\u77f3), ", //7
                "\u8fd9\u5bf9\u4f60\u5f88\u6709\u5e2e\u52a9. ",
                "\u4f60\u6bcf\u6b21\u5f97\u5230\u5b83\u4eec, ", // 9
                "\u9700\u8981\u76f8\u5e94\u7684\u84b8\u53d1\u6389",
                "7\u6b21\u76f8\u540c\u7c7b\u578b\u7684\u5b9d", //11
                "\u77f3.",
		"\u5de6: \u64cd\u7eb5\u6746\u5de6\u6216", //13
                "\u6570\u5b57\u952e4",
                "\u53f3: \u64cd\u7eb5\u6746\u53f3\u6216", //15
                "\u6570\u5b57\u952e6",
                "\u5feb\u901f\u4e0b\u843d: \u64cd\u7eb5\u6746", // 17
                "\u4e0b\u6216\u6570\u5b57\u952e8 ",
                "\u8f6c\u5411(\u53d8\u5f62): \u64cd", //19
                "\u7eb5\u6746\u4e0a\u6216\u6570\u5b57\u952e5",
		"\u6b3a\u9a97-\u6570\u5b57\u952e2" //21
            };

            num1 = 0;
            menuKind = 0;
            soundOn = true;
            vibrateOn = true;

            title = "\u73e0\u5b9d\u5927\u62fc\u56fe";

            master.viewWidth = getWidth();
            master.viewHeight = getHeight();

            // A failed load leaves the image null, and setlogo tests both images before drawing
            // them.
            try {
                logo = Image.createImage("/ldc.png");
                bar = Image.createImage("/bar.png");
            } catch (IOException exception) {
                System.out.println("Image load error");
            }

            // The buffer matches the canvas size, so copying it at (0, 0) fills the screen.
            buffer = Image.createImage(master.viewWidth, master.viewHeight);
            bufferGraphics = buffer.getGraphics();
            master.screenState = LOGO;
        }

        /**
         * Called by the loop thread and by chooseAction on the key thread. Because it is
         * synchronized, one caller waits while the other's frame runs.
         */
        public synchronized void tick() {
            switch (master.screenState) {
                case LOGO:
                    // Set on every loading frame, so loading advances one step about every 150 ms.
                    frameDelay = LOGO_DELAY;
                    setlogo();
                    break;
                case GAMING:
                    setgaming();
                    break;
                case INFORMATION:
                    setInformation();
                    break;
		case COUNTDOWN:
		    countDown();
		    break;
		case UPDATING:
                    updating();
                    break;
                case GAMEOVER:
                    gameover();
                    break;
                default:
                    break;
            }
            this.repaint();
        }

        // Loading screen: logo, progress bar and one resource per frame
        public void setlogo() {
            if (logo != null) {
                bufferGraphics.drawImage(logo, master.viewWidth / 2, 43, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (bar != null) {
                bufferGraphics.drawImage(bar, master.viewWidth / 2, 82, Graphics.HCENTER | Graphics.VCENTER);
            }
            bufferGraphics.setColor(0x738ec6);
            bufferGraphics.fillRect(master.viewWidth / 2 - 36 - 1, master.viewHeight / 2 + 52 - 20, 74, 6);
            bufferGraphics.setColor(0xffffff);
            bufferGraphics.fillRect(master.viewWidth / 2 - 35 - 1, master.viewHeight / 2 + 53 - 20, 72, 4);
            bufferGraphics.setColor(0x738ec6);
            // The bar fills 8 px per step up to 72 px. Example: step 9 gives 72, and step 10 would
            // give 80, which the else branch caps at 72.
            if (loadStep * 8 <= 72) {
                bufferGraphics.fillRect(master.viewWidth / 2 - 35 - 1, master.viewHeight / 2 + 53 - 20, loadStep * 8, 4);
            } else {
                bufferGraphics.fillRect(master.viewWidth / 2 - 35 - 1, master.viewHeight / 2 + 53 - 20, 72, 4);
            }
            // loadStep selects one resource group per frame, and run() raises it after each frame.
            // Steps 0..8 load; step 10 leaves the loading screen.
            loadResources(loadStep);
            if (loadStep == 10) {
                // screenState changes before playSound, because playSound does nothing in the LOGO
                // state. The Sound objects it uses exist since step 8.
                master.screenState = GAMING;
                playSound(0);
                loadResources(100);
                frameDelay = LOGO_DELAY;
            } else {
                // On every loading frame except step 10, the logo and bar are dropped. They were
                // drawn on step 0, and the picture stays because setlogo never clears the buffer.
                logo = null;
                bar = null;
            }
            System.gc();
        }

        /**
         * Loads one group per step; steps 4, 5 and 9 load nothing. The gems, digits, faces and
         * msgStrip are later drawn without null checks, so their steps must come before step 10.
         * An IOException skips the rest of that step.
         */
        public void loadResources(int n) {
            try {
                switch (n) {
                    case 0:
                        // A single slot, whose content loadBackground swaps.
                        master.panels = new Image[1];
                        loadBackground(0);
                        break;
		    case 1:
			// block.png is a strip of 11x11 jewels, and image i is cut out by drawing the strip
			// shifted 11 * i px left. i is the kind stored in the field: 0..5 jewels, 6 rainbow, 7 bomb,
			// 8 column clearer.
			master.gems = new Image[9];
			Image blockStrip = Image.createImage("/block.png");
			for (int i = 0; i < master.gems.length; i++) {
			    master.gems[i] = Image.createImage(CELL_WIDTH, CELL_HEIGHT);
			    master.gems[i].getGraphics().drawImage(blockStrip,  -CELL_WIDTH * i, 0, Graphics.TOP | Graphics.LEFT);
			}
			blockStrip = null;
                        break;
                    case 2:
                        // each number will occupy 4 * 7
                        digits = new Image[10];
                        Image digitStrip = Image.createImage("/num.png");
                        for (int i0 = 0; i0 < digits.length; i0++) {
                            digits[i0] = Image.createImage(4, 7);
                            digits[i0].getGraphics().drawImage(digitStrip,  -4 * i0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        digitStrip = null;
                        msgBox = Image.createImage("/box.png");
                        break;
                    case 3:
                         faces = new Image[6];
                         Image faceStrip = Image.createImage("/char.png");
                         for (int i0 = 0; i0 < faces.length; i0++) {
                             faces[i0] = Image.createImage(37, 33);
                             faces[i0].getGraphics().drawImage(faceStrip,  -37 * i0, 0, Graphics.TOP | Graphics.LEFT);
                         }
                         faceStrip = null;
                         break;
		    case 6:
                        // 70 cells make 10 rows of 7.
                        mapSize = 70;
                        field = new int[mapSize];
                        marked = new boolean[mapSize];
                        boxes = new int[3];
                        preview = new int[3];
                        rng = new Random(System.currentTimeMillis());
                        // An 11x33 image holds the three stacked blocks of the falling piece.
                        pieceImage = Image.createImage(CELL_WIDTH, 33);
                        break;
		    case 7:
			bacteriaWarMenu = new BacteriaWarMenu(optionsName);
                        initMenu(1);
                        bacteriaWarMenu.setTitle(title);
		        // ScoreMenu is an inner class, so it is created through master as its enclosing
		        // instance.
		        menu = master.new ScoreMenu();
			break;
		    case 8:
			sound0 = new Sound(soundData0, 1);
			sound1 = new Sound(soundData1, 1);
			sound2 = new Sound(soundData3, 1);
     			sound3 = new Sound(soundData4, 1);
			sound4 = new Sound(soundData5, 1);
			sound5 = new Sound(soundData2, 1);
			break;
		    case 100:
			msgStrip = Image.createImage("/string.png");
                        break;
                    default:
                        break;
                }
            } catch (IOException ex) {
                System.out.println("GameCanvas : Image load error");
            }
        }

        /**
         * Keeps one full-screen background in panels[0]. The slot is emptied and the collector
         * asked to run before the new image loads, so the old and new images need not be held
         * together. The number picks: 0 title with its press prompt, 1 text-window background, 2
         * game field, 3 game end. A failed load leaves panels[0] null, and each drawer of it
         * checks for that.
         */
        public void loadBackground(int n) {
            try {
                for (int i = 0; i < master.panels.length; i++) {
                    master.panels[i] = null;
                }
                System.gc();
                switch (n) {
                    case 0:
                        master.panels[0] = Image.createImage("/logo.png");
                        press = Image.createImage("/press.png");
                        break;
                    case 1:
                        // The press prompt is only drawn on the title screen, so it is dropped
                        // here.
                        press = null;
                        master.panels[0] = Image.createImage("/info.png");
                        break;
                    case 2:
                        master.panels[0] = Image.createImage("/field.png");
                        break;
                    case 3:
                        master.panels[0] = Image.createImage("/end.png");
                        break;
                    default:
                        break;
                }
            } catch (IOException ex) {}
        }

        public void setgaming() {
            // The text window covers the screen when active; otherwise the option list or the
            // blinking prompt is drawn over the title background.
            if (menu.isActive()) {
                menu.drawMenu(bufferGraphics);
            } else {
                if (master.panels[0] != null) {
                    bufferGraphics.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
                if (bacteriaWarMenu.isActive()) {
                    bacteriaWarMenu.paintMenu(bufferGraphics, menuIndex, menuItemCount, 
					      statusOfMenu);
                } else {
                    // blinking "press" prompt
                    frameCounter++;
                    // The prompt shows for 5 of every 10 frames and moves up and down by
                    // frameCounter % 5. Example: frameCounter 12 gives 2, so it is drawn 32 px
                    // above the bottom.
                    if (frameCounter % 10 < 5 && press != null) {
                        bufferGraphics.drawImage(press,  master.viewWidth / 2,
				     master.viewHeight - frameCounter % 5 - 30,
				     Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
	}

        public void setInformation() {
            if (master.panels[0] != null) {
                bufferGraphics.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
	    }
            drawMsg(1);
            drawPauseMsg();
            drawOpenMenu();
        }

        /**
         * The text window takes priority over the option list when both are active.
         */
        private void drawOpenMenu() {
            if (menu.isActive()) {
                menu.drawMenu(bufferGraphics);
            } else if (bacteriaWarMenu.isActive()) {
                bacteriaWarMenu.paintMenu(bufferGraphics, menuIndex, menuItemCount, statusOfMenu);
	    }
        }

        public void startGame() {
            // Every cell is set to -1, the empty value that the drop and match code tests for.
            for (int i = 0; i < mapSize; i++) {
                field[i] = -1;
            }
            score = 0;
            level = 1;
            cheatsLeft = 3;
            frameDelay = DOWNSTARTSPEED;
            locked = false;
            fastDrop = false;
            if (master.panels[0] != null) {
                bufferGraphics.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
	    }
            drawStatus();
            // The first call turns the previous preview into the piece and rolls a fresh preview;
            // the second deals that fresh preview. The piece and the preview are therefore both
            // newly rolled.
            gameNext();
            gameNext();
            master.screenState = COUNTDOWN;
            frameCounter = 4;
            levelUpFrames = 0;
            faceIndex = 0;
            idleDrops = 0;
            faceToggle = true;
        }

        /**
         * Example from frameCounter 4: the calls that see 4 and 3 show message 2, the call that
         * sees 2 shows message 3, and the call that sees 1 leaves the counter at 0 and starts
         * play.
         */
        public void countDown() {
            clearScreen();
            if (master.panels[0] != null) {
                bufferGraphics.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (frameCounter-- > 2) {
                drawMsg(2);
            } else if (frameCounter > 0) {
                drawMsg(3);
           } else {
                if (master.panels[0] != null) {
                    bufferGraphics.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
                // The background was just drawn over the status panel, so the status is drawn
                // again before play begins.
                drawStatus();
                master.screenState = UPDATING;
            }
        }

        // score, remaining cheats and level
        public void drawStatus() {
	    // Each fill covers one 30x8 value box, so a shorter number leaves no old digits behind.
	    bufferGraphics.setColor(0xffdeff);
            bufferGraphics.fillRect(BOX_X + 16, 42, 30, 8);
            bufferGraphics.fillRect(BOX_X + 16, 54, 30, 8);
            bufferGraphics.fillRect(BOX_X + 16, 66, 30, 8);
            bufferGraphics.setColor(0);
            drawNum(118, 43, Integer.toString(score));
            drawNum(118, 55, Integer.toString(cheatsLeft));
            drawNum(118, 67, Integer.toString(level));
        }

        // Redraws the top strip of the background over the falling piece.
        public void drawTopStrip(Graphics g) {
            // The piece is drawn from 33 px above its bottom edge, so while it enters it would
            // show above the field, which starts at y 10. Redrawing the background in the 82x9
            // strip at the top hides that part. Example: boxRow 2 draws the piece from y -12 to
            // 20, and the strip covers y 0..8.
            g.setClip(0, 0, 82, 9);
            if (master.panels[0] != null) {
                g.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
	    }
            g.setClip(0, 0, master.viewWidth, master.viewHeight);
        }

        // Shows line q of the message strip in the message box.
        public void drawMsg(int q) {
            // The message strip holds 13 px lines. The clip opens a 72x13 window at (8, 55), and
            // the strip is shifted up by q lines. Example: q 2 draws it at y 29, so rows 26..38 of
            // the strip appear. The clip is then reset because all later drawing uses
            // bufferGraphics.
            bufferGraphics.drawImage(msgBox, 3, 42, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setClip(8, 55, 72, 13);
            bufferGraphics.drawImage(msgStrip, 8, 55 - q * 13, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setClip(0, 0, master.viewWidth, master.viewHeight);
	}

        /**
         * The same as drawMsg(int), but on a given Graphics. paint uses it for the level-up
         * message, which is therefore never stored in the buffer.
         */
        public void drawMsg(Graphics g, int q) {
            g.drawImage(msgBox, 3, 42, Graphics.TOP | Graphics.LEFT);
            g.setClip(8, 55, 72, 13);
            g.drawImage(msgStrip, 8, 55 - q * 13, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, master.viewWidth, master.viewHeight);
        }

        public void showLevelUp() {
            levelUpFrames = 7;
        }

        public void drawLevelUp(Graphics g) {
            // Counted down once per paint in the playing state, so the message shows for seven
            // paints. The counter then keeps going below 0, which still means off.
            if (levelUpFrames-- <= 0) {
                return;
            }
            drawMsg(g, 5);
        }

        // Draws the digits right-aligned, ending at x.
        private void drawNum(int x, int y, String num) {
            int len = num.length();
            int i = 0;
            while (len > 0) {
                // Example: "1200" at x 118 draws 0 at 118, 0 at 113, 2 at 108 and 1 at 103. num
                // must hold only digits; a minus sign would make parseInt throw.
                int number = Integer.parseInt(num.substring(len - 1, len));
                bufferGraphics.drawImage(digits[number], x - i * NUMBER_STEP, y, Graphics.TOP | Graphics.LEFT);
                len--;
                i++;
            }
        }

        /**
         * Deals the previewed kinds as the falling piece and rolls a new preview. An armed flag
         * replaces all three kinds with 7 or 8, and the previewed kinds are lost. The piece starts
         * in column 3 with boxRow 0, wholly above the field.
         */
        public void gameNext() {
            for (byte i = 0; i < 3; i++) {
                if (bombArmed) {
                    boxes[i] = 7;
                } else if (columnClearArmed) {
                    boxes[i] = 8;
                } else {
                    boxes[i] = preview[i];
                }
                // nextInt % 6 lies in -5..5, and abs maps it to 0..5, the plain jewel kinds; kind
                // 6 only comes from cheat. Example: -13 % 6 is -1, giving kind 1.
                preview[i] = Math.abs(rng.nextInt() % JEWEL_KINDS);
            }

            // pieceImage holds the piece as one 11x33 image, top block first, so paint and nextFrame
            // draw it in one call.
            Graphics pieceGraphics = pieceImage.getGraphics();
            for (int i = 0; i < 3; i++) {
                pieceGraphics.drawImage(master.gems[boxes[i]], 0, i * CELL_HEIGHT, Graphics.TOP | Graphics.LEFT);
            }

            for (int i = 0; i < 3; i++) {
                bufferGraphics.drawImage(master.gems[preview[i]], 87, 6 + i * CELL_HEIGHT, 0);
	    }

            bufferGraphics.drawImage(pieceImage, 87, 6, 0);
            // Cleared so that the next dropStep draws the new preview again over whatever
            // background was drawn in between.
            nextShown = false;
            // Column 3 is both the starting column and the column whose overflow ends the game in
            // landPiece.
            boxColumn = 3;
            boxRow = 0;
        }

        /**
         * One playing frame. While paused, the whole board is drawn into the buffer, because paint
         * then shows the buffer alone.
         */
        public void updating() {
            dropStep(fastDrop);
            if (menu_open) {
                redrawBoard();
            }
            drawPauseMsg();
            drawOpenMenu();
        }

        public void redrawBoard() {
            if (master.panels[0] != null) {
                bufferGraphics.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            for (int i = 0; i < preview.length; i++) {
                bufferGraphics.drawImage(master.gems[preview[i]], 87, 6 + i * CELL_HEIGHT, Graphics.TOP | Graphics.LEFT);
            }
            // boxRow counts half cells from the field top to the piece's bottom edge, and y is
            // that edge minus 33. Example: boxRow 5 gives 10 + 55 / 2 - 33 = 4; multiplying before
            // dividing rounds the half cell down to 27 px.
            bufferGraphics.drawImage(pieceImage, FIELD_X + boxColumn * CELL_WIDTH, FIELD_Y + boxRow * CELL_HEIGHT / 2 - 33, 0);
            drawTopStrip(bufferGraphics);
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < COLUMNS; col++) {
                    int index = row * COLUMNS + col;
                    if (field[index] >= 0) {
                        bufferGraphics.drawImage(master.gems[field[index]], FIELD_X + col * CELL_WIDTH, FIELD_Y + row * CELL_HEIGHT, 0);
                    }
                }
            }
        }

        /**
         * Rebuilds the buffer without the piece, which paint adds on top. chooseAction calls it on
         * resume to wipe the menu and the pause message from the buffer.
         */
        public void refreshScreen() {
            sleep(10L);
            clearScreen();
            if (master.panels[0] != null) {
                bufferGraphics.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            for (int i = 0; i < preview.length; i++) {
                bufferGraphics.drawImage(master.gems[preview[i]], 87, 6 + i * CELL_HEIGHT, Graphics.TOP | Graphics.LEFT);
            }
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < COLUMNS; col++) {
                    int index = row * COLUMNS + col;
                    if (field[index] >= 0) {
                        bufferGraphics.drawImage(master.gems[field[index]], FIELD_X + col * CELL_WIDTH, FIELD_Y + row * CELL_HEIGHT, 0);
                    }
                }
            }
            drawStatus();
            this.repaint();
        }

        // Moves the piece down by half a cell, or straight down when fast.
        public void dropStep(boolean fast) {
            // Runs on every playing frame, paused or not, which is what makes the face alternate.
            updateFace();
            if (fast) {
                playSound(3);
                showNext();
                int row;
                // Scans down in half cells from the current row to the first row whose cell, at
                // row / 2, is filled, or to 20. Example: column 3 filled only at row 8 and boxRow
                // 4: rows 4..15 look at empty cells, and row 16 hits cell 59, so the piece moves
                // to 16 and its bottom meets the top of row 8.
                for (row = boxRow; row < 20 && field[row / 2 * COLUMNS + boxColumn] == -1; row++) {}
                nextFrame(boxColumn, row);
                // The landing itself happens on the next frame, when the normal branch finds the
                // filled cell or boxRow 20.
                fastDrop = false;
            } else {
                if (!nextShown) {
                    showNext();
                }
                // At 20 the piece rests on the floor. Testing the field first would read row 10, past the
                // field.
                if (boxRow == 20) {
                    landPiece();
                    return;
                }
                // When boxRow is even, the cell at row boxRow / 2 is the one under the piece, and a
                // filled cell there lands it.
                if (field[boxRow / 2 * COLUMNS + boxColumn] != -1) {
                    landPiece();
                } else if (!menu_open) {
                    nextFrame(boxColumn, boxRow + 1);
                }
            }
        }

        public void showNext() {
            // Draws the preview at most once per piece, until gameNext clears the flag.
            if (nextShown) {
                return;
            }
            for (int i = 0; i < preview.length; i++) {
                bufferGraphics.drawImage(master.gems[preview[i]], 87, 6 + i * CELL_HEIGHT, Graphics.TOP | Graphics.LEFT);
            }
            nextShown = true;
        }

        /**
         * Draws directly on the screen through screenGraphics. The piece is first erased at its old
         * position. While boxRow is below 6, part of the piece is above the field top at y 10, so
         * only the y pixels inside the field are filled. Example: boxRow 4 gives y 22, a 22 px strip.
         */
        public void nextFrame(int column, int row) {
            // x and y come from the old position, so the erase must happen before boxColumn and
            // boxRow are updated below.
            int x = boxColumn * CELL_WIDTH;
            int y = boxRow * CELL_HEIGHT / 2;
            if (boxRow < 6) {
                screenGraphics.fillRect(FIELD_X + x, FIELD_Y, CELL_WIDTH, y);
            } else {
                screenGraphics.fillRect(FIELD_X + x, FIELD_Y + y - 33, CELL_WIDTH, 33);
            }
            screenGraphics.drawImage(pieceImage, FIELD_X + column * CELL_WIDTH, FIELD_Y + row * CELL_HEIGHT / 2 - 33, 0);
            boxColumn = column;
            boxRow = row;
            this.repaint();
        }

        public void landPiece() {
            clearedCount = 0;
            // Blocks moveX and rotate from the key thread while this method sleeps through its
            // animations and replaces the piece.
            locked = true;
            // Taken before the effects run. A rainbow piece that sticks out above the field does
            // not end the game.
            boolean rainbow = boxes[2] == 6;
            // index starts at the cell under the piece, or at 70..76 on the floor. Stepping back 7
            // per block puts the bottom block boxes[2] in the row above it and boxes[0] two rows
            // higher. Example: boxRow 20 in column 3 gives 73, so the blocks go to 66, 59 and 52.
            int index = pieceIndex();
            int combo = 1;
            for (byte b = 2; b >= 0; b--) {
                index -= COLUMNS;
                // Blocks that would go above the field are dropped. This ends the game only for a
                // non-rainbow piece in column 3; anywhere else the extra blocks are lost and play
                // goes on. Example: a filled cell 10 with boxRow 2 in column 3 puts boxes[2] at 3,
                // and boxes[1] would go to -4, which ends the game.
                if (index < 0) {
                    // the piece sticks out at the drop column: game over
                    if (!rainbow && boxColumn == 3) {
                        playSound(5);
                        master.screenState = GAMEOVER;
                        bufferGraphics.drawImage(pieceImage, FIELD_X + boxColumn * CELL_WIDTH, FIELD_Y + boxRow * CELL_HEIGHT / 2 - 33, 0);
                        drawTopStrip(bufferGraphics);
                        // The score is stored before the end background replaces panels[0]; the
                        // RecordStore work runs on this thread within the frame.
                        menu.insertScore(score);
                        loadBackground(3);
                        return;
                    }
                } else {
                    field[index] = boxes[b];
                }
            }
            // Each landing shortens the frame delay by 10 ms while it is 90 or more. Example: from
            // 400, the delay reaches 90 after 31 pieces and 80 after the next one, and then stays
            // there until removeMarked changes it.
            if (frameDelay >= DOWNMINSPEED) {
                frameDelay -= 10;
            }
            // Special pieces hold three blocks of one kind, because gameNext and cheat fill all
            // three and rotation keeps that. Testing the bottom block here and using boxes[0] in
            // the effect methods therefore refer to the same kind.
            if (boxes[2] == 7) {
                vibrate();
                explodeBomb();
                removeMarked(combo++);
            }
            if (boxes[2] == 8) {
                vibrate();
                clearColumn();
                removeMarked(combo++);
            }
            if (rainbow) {
                vibrate();
                clearColor();
                removeMarked(combo++);
            }
            // Rows above a removal fall, which can form new lines, so matching repeats until none
            // is found. Each round raises combo, the score multiplier passed to removeMarked.
            while (findMatches()) {
                removeMarked(combo++);
            }
            // combo is 1 plus the number of removal rounds, so an odd number of rounds arms a bomb
            // and an even number arms a column clearer. Example: one match round of 7 cells leaves
            // combo 2 and arms a bomb. A rainbow preview set by cheat blocks arming, because
            // gameNext would otherwise replace it.
            if (clearedCount >= 7 && preview[0] != 6 && boxes[0] != 7 && boxes[0] != 8) {
                if (combo % 2 == 0) {
                    bombArmed = true;
                } else {
                    columnClearArmed = true;
                }
            }
            if (master.panels[0] != null) {
                bufferGraphics.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < COLUMNS; col++) {
                    int cell = row * COLUMNS + col;
                    if (field[cell] >= 0) {
                        bufferGraphics.drawImage(master.gems[field[cell]], FIELD_X + col * CELL_WIDTH, FIELD_Y + row * CELL_HEIGHT, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // The face pair follows idleDrops. Example: from the game start, at 0, the sixth
            // landing without a clear reaches -6 and selects pair 4-5; after a clear, which sets
            // 5, it takes eleven clear-free landings to get there.
            idleDrops--;
            if (clearedCount > 0) {
                faceIndex = 2;
                idleDrops = 5;
                faceToggle = true;
            } else if (idleDrops >= -5) {
                faceIndex = 0;
                faceToggle = true;
            } else if (idleDrops < -5) {
                faceIndex = 4;
                faceToggle = true;
            }
            // gameNext reads bombArmed and columnClearArmed to build the piece dealt now, so it
            // must run before they are cleared below. Clearing them afterwards limits the effect
            // to that one piece.
            gameNext();
            drawStatus();
            updateFace();
            this.repaint();
            clearedCount = 0;
            bombArmed = false;
            columnClearArmed = false;
            // Input is accepted again only after the new piece has been dealt.
            locked = false;
        }

        /**
         * Alternates between a face and the one after it, so faces holds three pairs: 0-1, 2-3 and
         * 4-5. landPiece sets the even one with faceToggle true. dropStep calls this every frame,
         * so the face flips each frame.
         */
        public void updateFace() {
            if (faceToggle) {
                faceIndex++;
                faceToggle = false;
            } else {
                faceIndex--;
                faceToggle = true;
            }
            bufferGraphics.drawImage(faces[faceIndex], 86, 87, Graphics.TOP | Graphics.LEFT);
        }

        public int pieceIndex() {
            // The cell under the piece. On the floor (boxRow 20) it is 70 + column, past the
            // field, and each effect method handles that case.
            return boxRow / 2 * COLUMNS + boxColumn;
        }

        // Marks the 5x5 area around the piece and every cell of the piece's kind.
        public void explodeBomb() {
            int index = pieceIndex();
            for (int i = mapSize - 1; i >= 0; i--) {
                marked[i] = false;
            }
            // Example: pieceIndex 59 gives row 8, column 3, so the area is rows 6..10 and columns
            // 1..5. That covers the two lower bomb blocks at rows 7 and 6; the top one at row 5 is
            // caught by the kind test. On the floor, index 73 gives row 10, so only rows 8 and 9
            // fall in the area.
            int row = index / COLUMNS;
            int col = index % COLUMNS;
            int cell = -1;
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLUMNS; c++) {
                    cell++;
                    // landPiece has already stored the piece's own blocks, so matching boxes[0]
                    // marks them for removal as well. These cells do not add to clearedCount; only
                    // cells in the area do.
                    if (field[cell] == boxes[0]) {
                        marked[cell] = true;
                    }
                    if (row - 2 <= cell / COLUMNS && cell / COLUMNS <= row + 2 && col - 2 <= cell % COLUMNS && cell % COLUMNS <= col + 2
                            && field[cell] > -1) {
                        marked[cell] = true;
                        clearedCount++;
                    }
                }
            }
        }

        // Marks the whole column of the piece.
        public void clearColumn() {
            int index = pieceIndex();
            for (int i = mapSize - 1; i >= 0; i--) {
                marked[i] = false;
            }
            // On the floor the index is 70..76, and % 7 still gives the right column.
            int col = index % COLUMNS;
            for (int row = 0; row < ROWS; row++) {
                int cell = row * COLUMNS + col;
                if (field[cell] >= 0) {
                    marked[cell] = true;
                    clearedCount++;
                }
            }
        }

        // Marks every jewel of the kind the piece landed on.
        public void clearColor() {
            int index = pieceIndex();
            int color;
            // On the floor there is no cell under the piece. 100 matches no kind, so only the
            // rainbow blocks themselves are marked.
            if (index >= mapSize) {
                color = 100;
            } else {
                color = field[index];
            }
            for (int i = mapSize - 1; i >= 0; i--) {
                marked[i] = false;
            }
            int cell = -1;
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < COLUMNS; col++) {
                    cell++;
                    // boxes[0] is the rainbow kind 6, so the three rainbow blocks stored by
                    // landPiece are removed together with the colour they landed on.
                    if (field[cell] == color || field[cell] == boxes[0]) {
                        marked[cell] = true;
                        clearedCount++;
                    }
                }
            }
        }

        // Blinks and removes the marked cells, scores them and lets the rest fall.
        public void removeMarked(int combo) {
            // A delay at or below 90 raises the level and resets the delay to 400 - level * 10.
            // Otherwise the delay changes by 10 - level * 10, which is 0 at level 1 and -20 at
            // level 3. Example: level 1 at 90 becomes level 2 at 390.
            if (frameDelay <= DOWNMINSPEED) {
                frameDelay = DOWNSTARTSPEED - level * 10;
                level++;
                showLevelUp();
            } else {
                frameDelay += 10 - level * 10;
            }
            playSound(4);
            // blink runs from 6 down to 0. On odd values the marked cells are painted over with
            // the field colour, and on even values they are drawn, so they vanish three times and
            // are shown at the end. Each step sleeps 50 ms, within this tick.
            for (int blink = 6; blink >= 0; blink--) {
                int cell = -1;
                bufferGraphics.setColor(0xffdeff);
                for (int row = 0; row < ROWS; row++) {
                    for (int col = 0; col < COLUMNS; col++) {
                        int x = FIELD_X + col * CELL_WIDTH;
                        int y = FIELD_Y + row * CELL_HEIGHT;
                        if (marked[++cell]) {
                            if ((blink & 1) != 0) {
                                bufferGraphics.fillRect(x, y, CELL_WIDTH, CELL_HEIGHT);
                            } else {
                                bufferGraphics.drawImage(master.gems[field[cell]], x, y, 0);
                            }
                        } else if (field[cell] >= 0) {
                            bufferGraphics.drawImage(master.gems[field[cell]], x, y, 0);
                        }
                    }
                }
                // The buffer now holds the whole frame, and the flag stops paint from drawing the
                // piece image over it.
                redrawFlag = true;
                drawStatus();
                updateFace();
                this.repaint();
                sleep(50L);
            }
            int removed = 0;
            for (int i = mapSize - 1; i >= 0; i--) {
                if (marked[i]) {
                    removed++;
                    field[i] = -1;
                }
            }
            // Only cells beyond the first two score, multiplied by combo. Example: 5 cells removed
            // in round 2 score (5 - 2) * 2 * 100 = 600; 2 cells score nothing.
            if (removed > 2) {
                score += (removed - 2) * combo * 100;
            }
            // offset stays 0, so cells above a gap are drawn where they are stored; the fall shows
            // through the shift at the end of each pass, one row per pass.
            int offset = 0;
            while (true) {
                bufferGraphics.setColor(0xffdeff);
                boolean moved = false;
                int x = 0;
                for (int col = 0; col < COLUMNS; col++) {
                    int row;
                    // Walks up from the bottom through the resting stack. row ends at the first
                    // empty cell, or at -1 for a full column.
                    for (row = 9; row >= 0; row--) {
                        int kind = field[row * COLUMNS + col];
                        x = FIELD_X + col * CELL_WIDTH;
                        int y = FIELD_Y + row * CELL_HEIGHT;
                        if (kind < 0) {
                            break;
                        }
                        bufferGraphics.drawImage(master.gems[kind], x, y, 0);
                    }
                    // Clears the column from the top down to the gap. Example: a gap at row 7
                    // clears 88 px, rows 0..7; a full column clears 0 px.
                    bufferGraphics.fillRect(x, FIELD_Y, CELL_WIDTH, (row + 1) * CELL_HEIGHT);
                    // moved becomes true if any filled cell sits above the gap, which means
                    // something still has to fall.
                    if (row != 0) {
                        for (; row >= 0; row--) {
                            int kind = field[row * COLUMNS + col];
                            int y = FIELD_Y + row * CELL_HEIGHT + offset;
                            if (kind >= 0) {
                                bufferGraphics.drawImage(master.gems[kind], x, y, 0);
                                moved = true;
                            }
                        }
                    }
                }
                redrawFlag = true;
                drawStatus();
                updateFace();
                this.repaint();
                // The pass only returns once nothing floats, so this loop ends when every column
                // is settled.
                if (!moved) {
                    return;
                }
                // Moves every floating cell down one row per pass. Working upwards, a stack above
                // a gap moves as a whole. Example: rows 9, 7 and 6 filled: row 8 takes row 7's
                // kind, row 7 takes row 6's, and the next pass finds nothing above the gap at row
                // 6.
                for (int col = 0; col < COLUMNS; col++) {
                    for (int row = 9; row > 0; row--) {
                        int cell = row * COLUMNS + col;
                        if (field[cell] == -1 && field[cell - COLUMNS] >= 0) {
                            field[cell] = field[cell - COLUMNS];
                            field[cell - COLUMNS] = -1;
                        }
                    }
                }
                sleep(50L);
            }
        }

        // Marks every line of three equal jewels; returns whether any was found.
        public boolean findMatches() {
            for (int i = 0; i < mapSize; i++) {
                marked[i] = false;
            }
            // Each inner cell, which has all 8 neighbours, is tested as the middle of a line in
            // four directions: both diagonals, vertical and horizontal. Lines whose middle lies on
            // an edge row or column can only run along that edge, so the loops below cover them.
            for (int row = 1; row < 9; row++) {
                for (int col = 1; col < 6; col++) {
                    int cell = row * COLUMNS + col;
                    int kind = field[cell];
                    if (kind != -1) {
                        if (field[cell - COLUMNS - 1] == kind && field[cell + COLUMNS + 1] == kind) {
                            marked[cell] = true;
                            marked[cell - COLUMNS - 1] = true;
                            marked[cell + COLUMNS + 1] = true;
                        }
                        if (field[cell - COLUMNS] == kind && field[cell + COLUMNS] == kind) {
                            marked[cell] = true;
                            marked[cell - COLUMNS] = true;
                            marked[cell + COLUMNS] = true;
                        }
                        if (field[cell - COLUMNS + 1] == kind && field[cell + COLUMNS - 1] == kind) {
                            marked[cell] = true;
                            marked[cell - COLUMNS + 1] = true;
                            marked[cell + COLUMNS - 1] = true;
                        }
                        if (field[cell - 1] == kind && field[cell + 1] == kind) {
                            marked[cell] = true;
                            marked[cell - 1] = true;
                            marked[cell + 1] = true;
                        }
                    }
                }
            }
            // horizontal lines in the top and bottom rows
            for (int col = 0; col < 5; col++) {
                // Row 0 starts at cell 0 and row 9 at cell 63; start columns 0..4 reach the last
                // three cells, 4..6. Example: a line at row 0, columns 2..4 has its middle on the
                // edge and is found here with col 2.
                int top = col;
                if (field[top] != -1 && field[top] == field[top + 1] && field[top] == field[top + 2]) {
                    marked[top] = true;
                    marked[top + 1] = true;
                    marked[top + 2] = true;
                }
                int bottom = col + 63;
                if (field[bottom] != -1 && field[bottom] == field[bottom + 1] && field[bottom] == field[bottom + 2]) {
                    marked[bottom] = true;
                    marked[bottom + 1] = true;
                    marked[bottom + 2] = true;
                }
            }
            // vertical lines in the leftmost and rightmost columns
            for (int row = 0; row < 8; row++) {
                // Start rows 0..7 reach rows 7..9; + 14 is two rows down. Example: column 0, rows
                // 3..5 is found with row 3.
                int left = row * COLUMNS;
                if (field[left] != -1 && field[left] == field[left + COLUMNS] && field[left] == field[left + 14]) {
                    marked[left] = true;
                    marked[left + COLUMNS] = true;
                    marked[left + 14] = true;
                }
                int right = left + 6;
                if (field[right] != -1 && field[right] == field[right + COLUMNS] && field[right] == field[right + 14]) {
                    marked[right] = true;
                    marked[right + COLUMNS] = true;
                    marked[right + 14] = true;
                }
            }
            // The count is taken after all lines are marked, so a cell shared by two lines counts
            // once.
            for (int i = 0; i < mapSize; i++) {
                if (marked[i]) {
                    clearedCount++;
                }
            }
            for (int i = 0; i < mapSize; i++) {
                if (marked[i]) {
                    return true;
                }
            }
            return false;
        }

        public void gameover() {
            // countDown leaves frameCounter at 0, and play does not change it. Seven frames show
            // message 4, then the end background; keyPressed ignores keys until the counter
            // reaches 10.
            if (frameCounter++ < 7) {
                bufferGraphics.drawImage(buffer, 0, 0, 0);
                drawMsg(4);
            } else if (master.panels[0] != null) {
                bufferGraphics.drawImage(master.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
	    }
            drawPauseMsg();
            drawOpenMenu();
        }
        
        public void paint(Graphics graphics) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, master.viewWidth, master.viewHeight);
            // During play the piece is drawn over the buffer unless removeMarked has just drawn a
            // complete frame. While paused, redrawBoard has already put the piece into the buffer.
            if (master.screenState == UPDATING) {
                if (!menu_open) {
                    if (redrawFlag) {
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        redrawFlag = false;
                    } else {
                        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(pieceImage, FIELD_X + boxColumn * CELL_WIDTH, FIELD_Y + boxRow * CELL_HEIGHT / 2 - 33, 0);
			drawTopStrip(graphics);
                    }
                    drawLevelUp(graphics);
                } else {
                    graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	        }
            } else if (master.screenState == LOGO) {
                // The screen Graphics from a paint during loading is kept in screenGraphics; nextFrame
                // and rotate draw the moving piece on it directly.
                screenGraphics = graphics;
                graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Key codes: -1 up, -2 down, -3 left, -4 right, -5 select,
        // -6 left soft key, -7 right soft key.
        public void keyPressed(int keyCode) {
            // playSound stops every playing Sound first, and -1 matches none of its cases, so a
            // key press only silences sound. It does nothing while loading, before the Sound
            // objects exist.
            playSound(-1);
            if (master.screenState == LOGO) {
                return;
            }
            getGameAction(keyCode);
            // On the title screen, the first key only opens the option list.
            if (master.screenState == GAMING && !bacteriaWarMenu.isActive()) {
                // Open the main menu at first.
                bacteriaWarMenu.setActive(true);
                return;
            }

            // COUNTDOWN is not included, and the state switch at the end has no case for it, so
            // keys do nothing during the countdown.
            boolean menuScreen = master.screenState == GAMING || master.screenState == INFORMATION
                    || master.screenState == UPDATING || master.screenState == GAMEOVER;

            // Score or text window
            if (menuScreen && menu.isActive()) {
                // While a text window is open, only close and scroll keys are handled.
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case 32:
                    case Canvas.KEY_NUM5:
                        menu.setActive(false);
                        // initScoreMenu swapped in the text-window background, so the title
                        // background is reloaded.
                        if (master.screenState == GAMING) {
                            loadBackground(0);
		        }
		        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        menu.moveDown();
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        menu.moveUp();
		        break;
                    default:
                        break;
                 }
                return;
            }

            // A soft key opens the menu
            if (menuScreen && !bacteriaWarMenu.isActive() && (keyCode == -6 || keyCode == -7)) {
                // Opening the menu also sets menu_open, which pauses the piece.
                menu_open = true;
                bacteriaWarMenu.setActive(true);
                return;
            }

            // Choose or leave the open menu
            if (menuScreen && bacteriaWarMenu.isActive()
                    && (keyCode == -6 || keyCode == -7 || keyCode == 32 || keyCode == -5)) {
                // The right soft key (-7) goes back to the main menu from the settings list; from
                // the main or in-game list it closes the list, and in-game it also resumes. The
                // other keys choose the highlighted option.
                if (keyCode != -6 && keyCode != 32 && keyCode != -5) {
                    if (menuKind != 1 && menuKind != 3) {
                        chooseAction(13);
                    } else {
                        menu_open = false;
                        bacteriaWarMenu.setActive(false);
                        if (menuKind == 3) {
                            chooseAction(11);
                        }
                    }
                } else {
                    // menu_open is cleared before the action runs; the actions that keep a list or
                    // window open set it again.
                    menu_open = false;
                    chooseAction(statusOfMenu[menuIndex]);
                }
                return;
            }

            // Move within the open menu
            if (menuScreen && bacteriaWarMenu.isActive() && keyCode != -6) {
                // Selection wraps at both ends. Example: with 8 items, down from 7 goes to 0 and
                // up from 0 goes to 7.
                switch (keyCode) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        menuIndex++;
                        if (menuIndex >= menuItemCount) {
                            menuIndex = 0;
		        }
		        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = (byte) (menuItemCount - 1);
		        }
		        break;
                    default:
                        break;
                }
                return;
            }

            if (menu_open) {
                return;
            }
            switch (master.screenState) {
                case INFORMATION:
                    // Any other key on the ready screen starts the game.
                    startGame();
                    break;
                case UPDATING:
                    switch (keyCode) {
                        case -5:
                        case Canvas.KEY_NUM2:
                            // A cheat is spent only if the preview is not already rainbow.
                            if (preview[0] != 6) {
                                cheat();
                                return;
                            }
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            moveX(1);
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            moveX(-1);
                            break;
                        case -1:
                        case Canvas.KEY_NUM5:
                            rotate();
                            break;
                        default:
                            break;
                    }
                    break;
                case GAMEOVER:
                    // Keys are ignored for the first 10 game-over frames, so a key held from play
                    // does not skip the end screen.
                    if (frameCounter < 10) {
                        return;
                    }
                    enterGame();
                    break;
                default:
                    break;
            }
        }

        public void keyReleased(int keyCode) {
            getGameAction(keyCode);
            if (master.screenState == UPDATING && !menu_open) {
                switch (keyCode) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        // The drop happens when the key is released, on the next frame.
                        fastDrop = true;
                        return;
                    default:
                        return;
                }
            }
        }

        public void moveX(int direction) {
            if (locked) {
                return;
            }
            // cellBelow is the cell under the piece, and the sideways test looks at its neighbour in
            // that row. On the floor cellBelow is 70 or more, so the piece cannot move.
            int cellBelow = boxRow / 2 * COLUMNS + boxColumn;
            if (cellBelow >= mapSize) {
                return;
            }
            if (direction < 0) {
                // The column bound is checked first because at column 0, cellBelow - 1 would be the
                // last cell of the row above; likewise cellBelow + 1 at column 6 is the first cell of
                // the next row.
                if (boxColumn <= 0) {
                    return;
	 	}

	        if (field[cellBelow - 1] != -1) {
                    return;
	        }
            } else {
                if (boxColumn >= 6) {
                    return;
		}

	        if (field[cellBelow + 1] != -1) {
                    return;
		}
            }
            // nextFrame erases the old position and draws the new one straight on the screen, from
            // the key thread.
            nextFrame(boxColumn + direction, boxRow);
        }

        // Rotates the blocks of the falling piece.
        public void rotate() {
            if (locked) {
                return;
            }
            // The pieces made by gameNext and cheat hold one kind in all three blocks, so rotating
            // them changes nothing visible.
            playSound(2);

            // index 0 -> 1 -> 2 -> 0
            int m = boxes[2];
            boxes[2] = boxes[1];
            boxes[1] = boxes[0];
            boxes[0] = m;

            // pieceImage is rebuilt from the rotated kinds and drawn to the screen at once; the buffer
            // is not touched.
            Graphics pieceGraphics = pieceImage.getGraphics();
            for (int i = 0; i < boxes.length; i++) {
                pieceGraphics.drawImage(master.gems[boxes[i]], 0, i * CELL_HEIGHT, 0);
            }
            // The piece is redrawn at the same place and size, so no erase is needed.
            screenGraphics.drawImage(pieceImage, FIELD_X + boxColumn * CELL_WIDTH, FIELD_Y + boxRow * CELL_HEIGHT / 2 - 33, 0);
        }

        // Cheat: the next piece becomes rainbow blocks.
        public void cheat() {
            // The preview turns rainbow, so the piece dealt after the current one lands is made of
            // three rainbow blocks.
            if (cheatsLeft <= 0) {
                return;
	    }
            for (int i = 0; i < 3; i++) {
                preview[i] = 6;
            }

            for (int i = 0; i < preview.length; i++) {
                bufferGraphics.drawImage(master.gems[preview[i]], 87, 6 + i * CELL_HEIGHT, 0);
            }
            cheatsLeft--;
            drawStatus();
            this.repaint();
        }

        public void run() {
            long t0 = 0; // The start point of the current frame
	    // The end point of the current frame
	    long t1 = 0; 
            long runTime = 0;
	    while (true) {
		t0 = System.currentTimeMillis();
		this.tick();
		t1 = System.currentTimeMillis();
		// Subtracting the work time starts frames about frameDelay ms apart, and the 20 ms floor
		// applies when a frame runs long. Example: at 400, a 30 ms frame sleeps 370 ms and a 395
		// ms frame sleeps 20 ms.
		runTime = frameDelay - (t1 - t0);
                // Sleep at least 20 ms.
                sleep(runTime > 20L ? runTime : 20L);
                // loadStep stops at 15; loading reads it only up to 10.
                if (loadStep < 15) {
                    // loadStep stops at 15, so the counter never overflows in the endless loop.
                    loadStep++;
		}
           }
        }

        private void initScoreMenu(String title, String[] items) {
            // On the title screen the window fills the screen and needs its own background; in the
            // other states it is drawn as a box over the game.
            if (master.screenState == GAMING) {
                loadBackground(1);
            }
            menu.openMenu(title, items);
            menu.setActive(true);
        }

        // menu kinds: 1 main menu, 2 settings, 3 in-game menu
        public void initMenu(int menuKind) {
            this.menuKind = menuKind;
            for (int i = 0; i < statusOfMenu.length; i++) {
                statusOfMenu[i] = -1;
            }
            // Example: kind 2, row {0, 2, 13, -1}, gives 3 items. The copy includes the -1, and
            // the slots after it stay -1 from the reset.
            menuItemCount = (byte) (menuOptionsTable[menuKind].length - 1);
	    System.arraycopy(menuOptionsTable[menuKind], 0, statusOfMenu, 0,
			     menuOptionsTable[menuKind].length);

            if (menuItemCount <= 0) {
                return;
	    }

            // The sound and vibration slots hold the option that switches to the other state. With
            // sound on, slot 0 of kind 2 or slot 3 of kind 3 holds 0, the action that turns sound
            // off; chooseAction swaps the slot after each switch.
            if (soundOn) {
                if (this.menuKind == 2) {
                    statusOfMenu[0] = 0;
                } else if (this.menuKind == 3) {
                    statusOfMenu[3] = 0;
                }
            } else {
                if (this.menuKind == 2) {
                    statusOfMenu[0] = 1;
                } else if (this.menuKind == 3) {
                    statusOfMenu[3] = 1;
                }
            }

            if (vibrateOn) {
                if (this.menuKind == 2) {
                    statusOfMenu[1] = 2;
                } else if (this.menuKind == 3) {
                    statusOfMenu[4] = 2;
                }
            } else {
                if (this.menuKind == 2) {
                    statusOfMenu[1] = 3;
                } else if (this.menuKind == 3) {
                    statusOfMenu[4] = 3;
		}
            }

            menuIndex = 0;
        }

        // action is an index into optionsName
        void chooseAction(int action) {
            switch (action) {
		case 0:         // sound off
                    // menu_open stays true, so the list remains open and play stays paused after a
                    // toggle.
                    menu_open = true;
                    soundOn = false;
                    if (menuKind == 2) {
                        statusOfMenu[0] = 1;
                        break;
                    }
                    if (menuKind == 3) {
                        statusOfMenu[3] = 1;
                    }
                    break;
		case 1:         // sound on
                    menu_open = true;
                    soundOn = true;
                    if (menuKind == 2) {
                        statusOfMenu[0] = 0;
                        break;
                    }
                    if (menuKind == 3) {
                        statusOfMenu[3] = 0;
		    }
                    break;
		case 2:         // vibration off
                    menu_open = true;
                    vibrateOn = false;
                    if (menuKind == 2) {
                        statusOfMenu[1] = 3;
                        break;
                    }
                    if (menuKind == 3) {
                        statusOfMenu[4] = 3;
                    }
                    break;
		case 3:         // vibration on
                    menu_open = true;
                    vibrateOn = true;
                    if (menuKind == 2) {
                       statusOfMenu[1] = 2;
                       break;
                    }
                    if (menuKind == 3) {
                        statusOfMenu[4] = 2;
                    }
                    break;
                case 4:         // new game
                    enterGame();
                    break;
                case 5:         // game help
                    menu_open = true;
                    initScoreMenu("\u6e38\u620f\u4ecb\u7ecd", gameHelpInfo);
                    break;
		case 6:         // high scores
                    // openMenu replaces the null items with the stored scores.
                    initScoreMenu("\u6700\u9ad8\u7eaa\u5f55", null);
                    break;
                case 7:         // settings
                    bacteriaWarMenu.setTitle("\u8bbe\u7f6e");
                    initMenu(2);
                    break;
                case 8:         // credits
                    initScoreMenu("\u79ef\u5206", companyInfo);
                    break;
		case 9:         // exit
                    bacteriaWarMenu.setActive(false);
                    quitApp();
                    break;
		case 10:        // pause
		    bacteriaWarMenu.setActive(false);
		    // The list closes but menu_open stays set, so play stays paused and drawPauseMsg shows
		    // message 0.
		    menu_open = true;
		    break;
		case 11:        // resume
		    bacteriaWarMenu.setActive(false);
		    menu_open = false;
     		    // Redraws the board without the menu and the pause message before play continues.
     		    refreshScreen();
		    break;
		case 12:        // restart
		    enterGame();
		    break;
		case 13:        // back to the main menu
                    // From settings the main list is shown again; from the in-game menu the list
                    // closes and the title screen with its prompt returns.
                    switch (menuKind) {
                        case 2:
                        case 4:
                            bacteriaWarMenu.setTitle(title);
                            initMenu(1);
                            break;
                        case 3:
                            bacteriaWarMenu.setTitle(title);
                            initMenu(1);
                            bacteriaWarMenu.setActive(false);
                            loadBackground(0);
                            menu_open = false;
                            break;
                        default:
                            break;
                    }
                    menuIndex = 0;
                    master.screenState = GAMING;
                    break;
		case 14:
		    map_menu(7);
		    break;
		case 15:
		    map_menu(5);
		    break;
		case 16:
		    map_menu(0);
		    break;
		case 17:
		    bacteriaWarMenu.setTitle("\u6e38\u620f\u6a21\u5f0f");
		    initMenu(4);
		    break;
                default:
                    break;
            }
            // Runs one frame at once, after any frame the loop is in, so the result is drawn without
            // waiting for the loop's sleep; in the playing state that frame can also move the piece.
            this.tick();
        }

        private void map_menu(int n) {
            bacteriaWarMenu.setTitle(title);
            initMenu(1);
        }

        // Shows the game field ready to start, with the in-game menu.
        public void enterGame() {
            menu_open = false;
            bacteriaWarMenu.setTitle(title);
            // The in-game menu is prepared but left closed, so a soft key on the ready screen or
            // during play opens it.
            initMenu(3);

            // The ready screen waits for a key, and keyPressed then calls startGame.
            master.screenState = INFORMATION;

            bacteriaWarMenu.setActive(false);
            loadBackground(2);
            playSound(1);
         }

        public void drawPauseMsg() {
            // Message 0 shows only while paused with no list open, which is the state after the
            // pause action.
            if (menu_open && !bacteriaWarMenu.isActive()) {
                    drawMsg(0);
	    }
        }

        public void clearScreen() {
            bufferGraphics.setColor(0xffffff);
            // Uses the canvas size, which is also the size of the buffer.
            bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }

        public void vibrate() {
            if (vibrateOn) {
                try {
                    // Vibrates for 50 ms. An IllegalStateException is ignored, so a failed
                    // vibration does not interrupt the landing.
                    DeviceControl.startVibra(50, 50L);
		}catch (IllegalStateException ex) {}
            }
        }

        public void sleep(long t) {
            try {
                // An interrupt only shortens the wait; the loop goes on.
                Thread.sleep(t);
            } catch (InterruptedException ex) {}
        }

        public void quitApp() {
            // notifyDestroyed does not call destroyApp, so destroyApp is called first.
            master.destroyApp(false);
            master.notifyDestroyed();
        }

        private void playSound(int index) {
            // At most one sound plays at a time, because every playing Sound is stopped before the
            // new one starts. An IllegalArgumentException from play is ignored.
            if (soundOn && master.screenState != LOGO) {
                // 0 is the playing state
                if (sound0.getState() == 0) {
                    sound0.stop();
                }
                if (sound1.getState() == 0) {
                    sound1.stop();
                }
                if (sound2.getState() == 0) {
                    sound2.stop();
                }
                if (sound3.getState() == 0) {
                    sound3.stop();
                }
                if (sound4.getState() == 0) {
                    sound4.stop();
                }
                if (sound5.getState() == 0) {
                    sound5.stop();
                }

                try {
                    switch (index) {
                        case 0 :
                            sound0.play(1);
		            break;
                        case 1 :
                            sound1.play(1);
		            break;
                        case 2 :
                            sound2.play(1);
		            break;
                        case 3 :
                            sound3.play(1);
		            break;
                        case 4 :
                            sound4.play(1);
		   	    break;
                        case 5 :
                            sound5.play(1);
			    break;
                        default:
                            break;
                    }
                } catch (IllegalArgumentException ex) {}
            }
	}
    }
}
