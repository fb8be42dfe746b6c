/*
 * Runs the whole game on one MIDP GameCanvas. The constructor starts a thread that plays the
 * intro, the splash pages and the resource load, then loops at about fourteen frames a second,
 * forcing paint() each time. paint() samples the keys and calls the paint method that matches the
 * static state number. Menu screens push and pop (state, menu, item) triples on an eight-deep
 * stack. Play screens load a tile map from resource archives into a wrapping 13×17-tile image,
 * keep actors in per-layer lists, run byte-coded cutscene scripts and draw the HUD. Nearly all
 * data lives in static fields shared with Actor, Sprite and Texts, so each screen relies on
 * earlier steps having loaded the archives, font and sprites, and settings, unlocks and scores
 * persist in a single RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: intro, menus, level loading, tile-map rendering, actor lists,
 * scripted cutscenes, HUD and saved settings.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Shared random source for the intro flames, the rain, the vortex and the sparks; nothing
     * depends on a repeatable sequence.
     */
    public static Random random = new Random();
    public static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    /**
     * Name of the record store used by syncRecords; openRecordStore is called with create set, so
     * the first save makes the store.
     */
    private static String storeName = "POPWW";
    /**
     * Three pages that startup shows in turn for 3.5 s, 3.5 s and 2.5 s; paintSplash centres the
     * first two on the screen and draws the last one below splashSprite.
     */
    private static String[] splashTexts = {"\u00a9 2005 Example Author .\nAll Rights Reserved.\nExample Studio\nand the Example Studio logo\nare trademarks of Example Studio\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Example Publisher\nin the US\nand/or other countries.",
            "Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGameCube.",
            "www.game.example"};
    // Current screen (see paint()).
    public static int state;
    // Screen to return to after a message closes.
    public static int nextState;
    /**
     * Frames spent on the current screen. Most screens build their static picture into buffer when
     * this reaches 1 and only blit it afterwards, so setting it back to 0 or 1 forces a rebuild.
     * Screens entered with -1 see 0 on their first increment and run their one-time setup there.
     */
    public static int stateTicks = 0;
    /**
     * Set by hideNotify and cleared by showNotify; while true, paint only samples keys and run
     * skips its frame work.
     */
    public static boolean paused = false;
    /**
     * Re-entry guard: paint returns at once if it is already running, for example when
     * serviceRepaints is reached from code called inside paint.
     */
    public static boolean painting = false;
    /**
     * Intro logo from /d1, dropped by startup once the flame intro finishes.
     */
    public static Sprite logoSprite;
    public static Sprite splashSprite;
    /**
     * Bitmap font sprite; callers set font.palette before every string because the field keeps
     * whatever colour was used last.
     */
    public static Sprite font;
    /**
     * Four sprites from /s0: 0 is the title logo with a second, transformed palette; 1 is the HUD
     * frame; 2 is the border and pause frame; 3 stays null except while a story or ending image is
     * being drawn.
     */
    public static Sprite[] menuSprites;
    /**
     * Slot 0 holds background tiles, slot 1 foreground tile pixels and slot 2 the shade maps;
     * loadMap fills them and each slot is nulled again once its images are built.
     */
    public static Sprite[] tileSprites;
    /**
     * Eighteen sprites from /s2. loadResources prerenders each one and then drops its raw data,
     * palettes and offsets to save memory.
     */
    public static Sprite[] hudSprites;
    /**
     * Actor whose x and y hold the negated scroll position in 8-bit fixed point; Actor.camera
     * refers to the same object.
     */
    public static Actor camera;
    public static Actor hero;
    // Key sequence that toggles the cheat mode from the main or pause menu.
    private static int[] cheatKeys = {262144, 524288, 2, 8};
    /**
     * Position in cheatKeys of the next key expected. The keys map through keyMask to the star and
     * pound keys, then digits 1 and 3.
     */
    private static int cheatIndex = 0;
    /**
     * Time of the last matching key; a pause of more than 2 s restarts the sequence from the first
     * key.
     */
    private static long cheatTime = 0L;
    private static boolean cheatMode = false;
    // 0 while playing, 1 when the hero died, 2 when the time ran out.
    public static int endReason = 0;
    /**
     * Multiplier of the frame period in run: 1 gives 1000/14 = 71 ms per frame and 2 gives 142 ms.
     * resetPlayState puts it back to 1.
     */
    public static int frameScale = 1;
    /**
     * When not null, updateCameraGoal follows this actor instead of the hero and skips the facing
     * and crouch offsets.
     */
    public static Actor cameraTarget = null;
    public static boolean hintsOn = true;
    /**
     * Bit mask of the parts a screen must repaint; -1 asks for everything. Loading, messages and
     * cutscene bars use bit 1 for the background or top bar and bit 2 for the changing part.
     */
    public static int redraw = -1;
    // Menu layouts: title, entries, left soft key, right soft key.
    // Entry flag 0x10000 greys an entry out, 0x20000 hides it.
    public static int[][] menus = {{38, 1, 2, 3, 4, 5, 6, 7, 38, 32}, {1, 9, 8, 31, 32}, {2, 11, 10, 31, 32},
            {3, 12, 14, 16, 31, 32}, {5, 18, 19, 20, 31, 32}, {38, 22, 3, 20, 23, 24, 7, 31, 32}, {25, 26, 27, 31, 32},
            {28, 29, 30, 38, 32}};
    /**
     * Path of the open archive, kept so readEntry can reopen the resource when its data was not
     * kept in memory.
     */
    public static String archiveName;
    public static int entryCount;
    /**
     * Start offsets counted from the end of the header. Each entry's size is the gap to the next
     * offset, so only entries 0 to entryCount-2 can be read.
     */
    public static int[] entryOffsets;
    /**
     * Entry bytes read by openArchive when asked to keep data; releaseEntry nulls single entries
     * after they are turned into sprites or text.
     */
    public static byte[][] entryData;
    /**
     * Restored by syncRecords at start-up, then forced off by startup until the player answers the
     * sound question.
     */
    public static boolean soundOn = false;
    public static boolean vibrationOn = true;
    /**
     * Sound resources from /d2 entries 6 to 11. Each stream is reset before playing so the same
     * bytes can be reused for every play.
     */
    public static ByteArrayInputStream[] soundStreams;
    public static Player player;
    /**
     * Time of the last vibration; playSound(-1) ignores requests that come within 500 ms of it.
     */
    public static long lastVibration = 0L;
    /**
     * playSound always uses index 2 of this table.
     */
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    /**
     * Game frames; updateActors counts them unless Actor.frozen is set, checkpoints save and
     * restore the count, and the HUD animates item 1 from it.
     */
    public static int frameCount;
    /**
     * Start time of the current frame; loading screens also reset it so that waitSince measures
     * from the end of their work.
     */
    public static long frameStart;
    public static boolean frameFlag;
    /**
     * Graphics of the paint call in progress; it is only valid while paint runs and is set back to
     * null at its end.
     */
    public static Graphics graphics;
    /**
     * Intro step, run from -1 up to 128 by startup; paintIntro draws only on steps 10 to 19, so
     * the later steps just hold the logo.
     */
    public static int introStep = -1;
    public static int[] flameColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Eight bands of 20 rows, with two insets per row (left, then right), filled by initFlames and
     * read in the same order by drawFlames.
     */
    public static int[] flameData = new int[320];
    /**
     * Loading steps done so far; -1 turns advanceLoading into a no-op outside loadResources.
     */
    public static int loadProgress = -1;
    /**
     * Number of bar cells already lit, so paintLoading only fills cells that are new since the
     * last frame.
     */
    public static int loadBarDrawn = 0;
    /**
     * The three stack arrays move together in pushState and popState; index stackTop holds the
     * newest entry and -1 means the stack is empty.
     */
    public static int[] stackStates = new int[8];
    public static int[] stackMenus = new int[8];
    public static int[] stackItems = new int[8];
    public static int stackTop = -1;
    public static int menuId;
    /**
     * Index into menuItems of the highlighted entry, always between 1 and menuItems.length - 3
     * because the last two slots hold the soft-key actions.
     */
    public static int menuItem;
    public static int[] menuItems;
    /**
     * Entries without the hide flag; drawMenu uses it to centre the list vertically.
     */
    public static int menuVisible;
    /**
     * Entries that are neither hidden nor greyed. When it is 0 the cursor, the cursor movement and
     * the select key are all disabled.
     */
    public static int menuSelectable;
    public static int blinkTicks = 0;
    /**
     * First page of the help or gallery range; page wraps between pageFirst and pageLast. page
     * also picks the splash text during start-up.
     */
    public static int pageFirst = 0;
    public static int pageLast = 1;
    public static int page;
    /**
     * Cleared while a gallery scene page is drawn whose unlock bit is missing, so the lock text is
     * shown and the cutscene actors are not drawn.
     */
    private static boolean pageUnlocked;
    /**
     * Y of each credit line inside its image, or -1 for lines that only add spacing.
     */
    public static int[] creditOffsets;
    /**
     * Pixels the credits have scrolled; paintCredits wraps it to 0 at 925.
     */
    public static int creditScroll;
    public static String[] creditLines = new String[49];
    public static Image creditImage;
    public static Graphics creditGraphics;
    /**
     * Levels the player may choose, kept between 1 and 10 by syncRecords and paintLevelResults.
     */
    public static int levelsUnlocked = 1;
    public static int level = 0;
    public static int chapterMax;
    public static int chapter;
    /**
     * Frames played in the level, counted only while the HUD is drawn and no ending banner shows;
     * the results screen subtracts playTicks/10 points.
     */
    public static int playTicks;
    public static int killCount;
    public static int bonusCount;
    public static int deaths;
    public static int levelScore;
    /**
     * Best score per level; paintScores labels index i as i/3+1 "." i%3+1, so index 4 reads 2.2
     * and index 9 reads 4.1.
     */
    public static int[] bestScores = new int[10];
    /**
     * Per-level rank thresholds: a score below rankLow gets rank text 107, one below rankHigh gets
     * 108, and any other gets 109.
     */
    public static short[] rankLow = {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
    public static short[] rankHigh = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
    public static boolean survivalMode = false;
    /**
     * Survival waves allowed: finishing a wave at or above this number returns the player to the
     * menu. It is raised to 15 after the final level or by the cheat, and kept between 1 and 15.
     */
    public static int survivalUnlocked = 1;
    /**
     * Survival wave being played, from 1 to 15; it is saved so menu entry 11 can continue a run.
     */
    public static int survivalWave = 0;
    public static int survivalPhase = 0;
    public static int survivalTicks = 0;
    /**
     * savedHealth, savedSand, savedTime and savedScore carry the hero and the score from one
     * survival wave to the next and across sessions.
     */
    public static int savedHealth = 0;
    public static int savedSand = 0;
    public static int savedTime = 0;
    public static int savedScore = 0;
    /**
     * Survival time in frames, displayed as if ten frames made one second, so 600 reads 1:00.
     */
    public static int timeLeft = 0;
    public static int totalScore = 0;
    public static int highScore = 0;
    /**
     * Bonus pickups in the current wave; each one is worth 100 points in survivalResults.
     */
    public static int waveBonus = 0;
    public static int waveTime = 0;
    public static int waveScore = 0;
    /**
     * Makes paintGame blank the screen once, after the first world frame of a new play, and mark
     * the HUD for a full redraw.
     */
    public static boolean clearScreen = false;
    public static int storyIndex = 0;
    public static int storyPage = 0;
    /**
     * Indexed by story number: the first text id in bank 1, the page count and the story image
     * frame. For example story 4 shows texts 32 to 35 over frame 1.
     */
    public static final int[] storyTextStart = {22, 26, 28, 30, 32, 36, 40};
    public static final int[] storyPageCount = {4, 2, 2, 2, 4, 4, 3};
    public static final int[] storyImage = {0, 1, 3, 0, 1, 2, 0};
    public static boolean newRecord;
    /**
     * Text, timeout and start time of the message screen; messageStart stays -1 until the first
     * message frame.
     */
    private static String messageText;
    private static long messageDuration;
    private static long messageStart;
    /**
     * HUD dirty bits: 1 top frame, 2 message strip, 0x10000 bottom panel, 0x20000 health bar,
     * 0x40000 sand bar, 0x80000 power icon. -1 redraws everything, and drawHud clears the mask
     * after drawing.
     */
    public static int hudDirty = -1;
    /**
     * Item id drawn in each of the three top slots; -1 forces a redraw, and animated item 1 is
     * always stored as -1.
     */
    public static int[] hudItems = {0, 0, 0};
    /**
     * Gallery scene bits already shown once after unlocking, so the single-page gallery after a
     * level or the survival ending appears only the first time.
     */
    public static int bonusUnlocks = 0;
    /**
     * Bank 1 text id shown in the HUD strip, or -1; hudMessageTicks counts down its display and
     * hudMessageShown is what was drawn last.
     */
    public static int hudMessage = -1;
    public static int hudMessageShown = -1;
    public static int hudMessageTicks = 0;
    /**
     * Health bar width last drawn, 0 to 151; -1 makes the next draw happen without a flash.
     */
    public static int healthShown = -1;
    /**
     * Flash frames left; drawHud draws the white highlight on odd values, from healthFlashFrom to
     * healthFlashTo.
     */
    public static int healthFlash = 0;
    public static int healthFlashFrom;
    public static int healthFlashTo;
    public static int sandShown = -1;
    public static int sandFlash = 0;
    public static int sandFlashFrom;
    public static int sandFlashTo;
    public static boolean powerShown = false;
    /**
     * Height of the black panels in 8-pixel steps; panelMode 1 grows it to 4, mode 2 holds it and
     * mode 3 shrinks it to 0.
     */
    public static int panelHeight = 0;
    public static int panelMode = 0;
    /**
     * Bank 3 text shown in the bottom panel instead of the bars, or -1 for none; blitRegion and
     * renderWorld stop the world at y 256 while it is set.
     */
    public static int hintId = -1;
    /**
     * Layer -1 actors, at most 48; they are only drawn, never animated or updated.
     */
    public static Actor[] backActors;
    public static int backCount;
    /**
     * Layer 0 actors, at most 48; they are animated and drawn but do not think.
     */
    public static Actor[] propActors;
    public static int propCount;
    /**
     * Actors on any layer other than -1, 0 and 3, at most 128; these think each frame and are
     * drawn layer 1 first, then layer 2.
     */
    public static Actor[] actors;
    public static int actorCount;
    /**
     * Layer 3 actors, at most 128, drawn after everything else.
     */
    public static Actor[] frontActors;
    public static int frontCount;
    /**
     * Actors of type 458754 from the main list. A survival wave ends when enemyCount and
     * spawnerCount are both 0.
     */
    public static Actor[] enemies;
    public static int enemyCount;
    /**
     * Number of type-196621 actors in the main list.
     */
    public static int spawnerCount;
    /**
     * Type-10 actors from the main list; runCutscene zeroes their props 2 and 3 when a cutscene
     * freezes the scene.
     */
    public static Actor[] switches;
    public static int switchCount;
    /**
     * One flag byte per foreground tile id, read from /d2 entry 5; copied per cached tile into
     * cellFlags.
     */
    public static byte[] tileFlags = null;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int mapSize = 0;
    /**
     * Background tile ids per back-map value; backMap holds one byte per cell that indexes
     * backTileImages directly.
     */
    public static short[] backTileIds = null;
    public static byte[] backMap = null;
    public static short[] foreTileIds = null;
    public static byte[] foreMap = null;
    public static short[] shadeIds = null;
    public static byte[] shadeMap = null;
    /**
     * Per cell, an index into tileImages, or -1 for no foreground; cellFlags holds the tile flags
     * per cache index.
     */
    public static short[] cellTiles = null;
    public static byte[] cellFlags = null;
    /**
     * Tile images actually built, never more than 256, even when the map uses more distinct (tile,
     * shade) pairs.
     */
    public static int cachedTileCount;
    public static int[] tileKeys;
    public static Image[] tileImages;
    public static Image[] backTileImages;
    /**
     * Map held in memory, or -1. Map 11 is the menu backdrop, map 10 the survival arena, and 0 to
     * 9 are the levels.
     */
    public static int loadedMap = -1;
    /**
     * State arrays of the actors saved at the last checkpoint; element 0 of each array is matched
     * against the actor id on restore.
     */
    public static int[][] checkpointStates;
    public static int checkpointCount;
    /**
     * Level the checkpoint belongs to; restoreCheckpoint does nothing for any other level.
     */
    public static int checkpointLevel = -1;
    public static int checkpointFrame;
    /**
     * Respawn position in 8-bit fixed point; -1, -1 means no checkpoint, and the start position in
     * the actor data is then used.
     */
    public static int spawnX = -1;
    public static int spawnY = -1;
    public static boolean spawnFacing = false;
    /**
     * Event replayed through handleEvent with value 1 after spawning, so a checkpoint can restore
     * scripted state.
     */
    public static int spawnEvent = 0;
    /**
     * True while spawnActors runs; addActor then numbers the actors in data order and skips those
     * removed before the checkpoint.
     */
    public static boolean loadingActors;
    public static int nextActorId;
    public static int removedCount;
    /**
     * Ids of numbered actors removed since the level started, up to 128.
     */
    public static int[] removedIds = new int[128];
    public static int checkpointRemovedCount;
    /**
     * Copy of removedIds taken at the last checkpoint; actors with these ids are not created again
     * on respawn.
     */
    public static int[] checkpointRemovedIds = new int[128];
    public static int heroPlaced = 0;
    public static byte[] actorData = null;
    /**
     * Cutscene scripts of the loaded map: a first byte that is skipped, then records of a 16-bit
     * little-endian length followed by that many script bytes.
     */
    public static byte[] cutsceneData;
    public static boolean cutsceneActive = false;
    /**
     * Letterbox animation counter: 19 at start, lowered by 2 per drawCutsceneBars call down to 0.
     * While it is 9 or more the script waits, and at exactly 9 the scene is frozen.
     */
    public static int cutsceneBars;
    public static int cutsceneIndex;
    public static int cutsceneOffset;
    public static int cutsceneEnd;
    /**
     * Next script byte to run; cutsceneEnd points one past the last byte of the script.
     */
    public static int cutscenePos;
    /**
     * Opcodes executed so far; the gallery uses it to start the vortex after 30.
     */
    public static int cutsceneSteps;
    public static int cutsceneWait;
    /**
     * Scripted camera position and pan target, in the same negated fixed-point form as camera.x
     * and camera.y.
     */
    public static int cutsceneCameraX;
    public static int cutsceneCameraY;
    public static int cutsceneTargetX;
    public static int cutsceneTargetY;
    public static int cutscenePanTicks;
    /**
     * Sixteen script actors addressed by slot number. Slot 0 also enables skipping, the skip
     * soft-key label and the hero hand-over in endCutscene.
     */
    public static Actor[] cutsceneActors;
    /**
     * Thirty-two script variables, set by opcode 46 and added to animation ids by opcode 27.
     */
    public static int[] cutsceneVars;
    /**
     * Screen x of the "^" marker drawn above the cutscene text; a negative value hides it.
     */
    public static int cutsceneArrowX;
    public static int cutsceneTextTicks;
    public static int cutsceneText;
    /**
     * While true, updateCameraGoal walks the goal toward the negated locked position instead of
     * following an actor.
     */
    public static boolean cameraLocked = false;
    public static int lockedCameraX;
    public static int lockedCameraY;
    /**
     * Frames each direction key has been held; the look offset grows over 6 frames.
     */
    public static int lookLeftTicks = 0;
    public static int lookRightTicks = 0;
    public static int lookUpTicks = 0;
    public static int lookDownTicks = 0;
    /**
     * Position renderWorld eases the camera toward, clamped to the map edges before use.
     */
    public static int cameraGoalX;
    public static int cameraGoalY;
    /**
     * View position in whole logical pixels (16 per tile) last given to scrollBuffer; blitBuffer
     * takes the sub-tile scroll from it.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Map tile that sits at the logical origin of the buffer, and the buffer cell where that tile
     * is stored (0 to 12 across, 0 to 16 down); the buffer wraps around at those cell indices.
     */
    public static int bufferCol = 0;
    public static int bufferRow = 0;
    public static int bufferColOffset = 0;
    public static int bufferRowOffset = 0;
    /**
     * Makes the next scrollBuffer call repaint all 13×17 tiles. It must be set after anything else
     * has drawn into buffer.
     */
    public static boolean fullRedraw = false;
    // Wrapping 13x17 tile buffer of the visible map area.
    public static Image buffer = Image.createImage(260, 340);
    /**
     * Menu, score, help, gallery and result screens also compose whole pages in buffer, which
     * destroys the tiles; resetPlayState and the pause menu therefore set fullRedraw.
     */
    public static Graphics bufferGraphics = buffer.getGraphics();
    /**
     * One copy of the foreground tile palette per shade level; entry [l][c] is colour c lit by
     * light l.
     */
    public static int[][] shadedPalettes;
    /**
     * Scratch arrays for buildTileImage; only the first 400 entries (20×20 pixels) are used.
     */
    public static byte[] tilePixels = new byte[528];
    public static int[] tileRgb = new int[528];
    public static int shakeTicks = 0;
    /**
     * Camera position in whole pixels at the last change; cameraMoved tells renderWorld whether
     * the static layers need new screen positions.
     */
    public static int lastCameraX = -1;
    public static int lastCameraY = -1;
    public static boolean cameraMoved = true;
    /**
     * Positions of the 32 rain drops; rainReady becomes 1 once they have been scattered.
     */
    public static int[] rainX = new int[32];
    public static int[] rainY = new int[32];
    public static int rainReady = 0;
    /**
     * Vortex particle base offsets and remaining life, set up on first use.
     */
    public static int[] vortexLife = new int[40];
    public static int[] vortexX = new int[40];
    public static int[] vortexY = new int[40];
    public static int vortexReady = 0;
    /**
     * Spark directions and remaining life; drawSparks only moves them when the sparks are near the
     * screen and the game is not frozen.
     */
    public static int[] sparkLife = new int[40];
    public static int[] sparkX = new int[40];
    public static int[] sparkY = new int[40];
    public static int sparksReady = 0;
    /**
     * Key bits down at the last paint; keysPressed keeps the bits that went down since the
     * previous paint.
     */
    public static int keysHeld = 0;
    public static int keysPressed = 0;
    /**
     * Key bits set by the key callbacks; paint copies them into keysHeld once per frame.
     */
    public static int keysRaw = 0;
    /**
     * Keys released before paint had seen them. paint then clears keysRaw after the frame that
     * used them, so a quick tap still counts for one frame.
     */
    public static int keysReleased = 0;
    /**
     * Frames during which keyPressed and keyRepeated are ignored; run counts it down once per
     * frame.
     */
    public static int inputDelay = 0;
    /**
     * 0 means no tap; 1 and 2 are a single and a double tap of up, 3 and 4 the same for left, 5
     * and 6 for right. A double tap must come within 500 ms.
     */
    public static int tapState = 0;
    public static long tapTime = 0L;

    /**
     * GameCanvas(false) keeps key events coming to keyPressed and the other callbacks. The canvas
     * is shown at once and run starts on a new thread, so all loading happens off the caller's
     * thread.
     */
    public GameScreen() {
        super(false);
        Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void requestRepaint() {
        repaint();
    }

    /**
     * Stops the player and removes the canvas from the display.
     */
    public final void shutdown() {
        stopSound();
        Display.getDisplay(GameMIDlet.instance).setCurrent(null);
    }

    /**
     * Called when the canvas is hidden. Pausing, stopping sound and setting redraw and hudDirty to
     * -1 make everything repaint on return.
     */
    public final void hideNotify() {
        System.gc();
        paused = true;
        stopSound();
        redraw = -1;
        hudDirty = -1;
        switch (state) {
            // The loading screen asks for a repaint and leaves the rest of the setup as is.
            case 4:
                requestRepaint();
                return;
            case 10:
                // Credits: clearing keys stops the fast scroll that a held key would otherwise
                // keep going after the return.
                keysHeld = 0;
                keysPressed = 0;
                keysRaw = 0;
                break;
            case 16:
                // No pause menu while the death or time-out banner shows, because that banner
                // already waits for a soft key.
                if (endReason != 0) {
                    return;
                }
                // In survival, only the play phase opens the pause menu; the intro, results and
                // ending phases are left as they are.
                if (survivalMode && survivalPhase != 1) {
                    return;
                }
                // The game state is pushed so that the resume entry (22) pops back into play.
                pushState();
                state = 17;
                setMenu(5, 1);
                return;
            case 17:
                // Already paused: the menu is reset to its first entry.
                setMenu(5, 1);
                return;
            default:
                break;
        }
    }

    public final void showNotify() {
        System.gc();
        // Keys are cleared so a key held while hidden does not act when play returns.
        paused = false;
        keysHeld = 0;
        keysPressed = 0;
        keysRaw = 0;
    }

    // Archive layout: entry count (16 bit), entry offsets (32 bit each), entry data.
    private static boolean openArchive(String name, boolean keepData) {
        // Reads the header and, when keepData is set, every entry in order. A zero-size entry
        // leaves a null slot. On any failure it returns false with the fields only partly filled.
        closeArchive();
        archiveName = name;
        try {
            System.gc();
            // The lookup goes through the String class; absolute names starting with "/" work with
            // any class.
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(name));
            System.gc();
            // The entry count is 16-bit little-endian, low byte first.
            entryCount = in.read() & 0xff;
            entryCount += (in.read() & 0xff) << 8;
            entryOffsets = new int[entryCount];
            // Each offset is 32-bit little-endian; for example the bytes 10 2 0 0 give 522.
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = in.read() & 0xff;
                entryOffsets[i] += (in.read() & 0xff) << 8;
                entryOffsets[i] += (in.read() & 0xff) << 16;
                entryOffsets[i] += (in.read() & 0xff) << 24;
            }
            if (keepData) {
                entryData = new byte[entryCount][];
                // The loop stops one short because entry i's size is offsets[i+1] - offsets[i];
                // the last offset only marks where the data ends.
                for (int i = 0; i < entryCount - 1; i++) {
                    int size;
                    if ((size = entryOffsets[i + 1] - entryOffsets[i]) > 0) {
                        entryData[i] = new byte[size];
                        in.readFully(entryData[i]);
                    }
                }
            }
            in.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void closeArchive() {
        archiveName = null;
        entryOffsets = null;
        entryData = null;
        entryCount = 0;
        System.gc();
    }

    private static void releaseEntry(int index) {
        // Frees one kept entry after it has been turned into a sprite or text, so large archives
        // do not stay in memory.
        if (index >= 0 && index < entryCount - 1 && entryData != null) {
            entryData[index] = null;
        }
    }

    private static byte[] readEntry(int index, boolean copy) {
        // Returns null for out-of-range indexes and empty entries. Kept data is returned as the
        // shared array unless copy is set.
        if (index >= 0 && index < entryCount - 1) {
            int size;
            if ((size = entryOffsets[index + 1] - entryOffsets[index]) == 0) {
                return null;
            }
            if (entryData != null) {
                if (copy) {
                    byte[] result = new byte[size];
                    System.arraycopy(entryData[index], 0, result, 0, size);
                    return result;
                }
                return entryData[index];
            }
            byte[] result = null;
            try {
                DataInputStream in;
                (in = new DataInputStream("a".getClass().getResourceAsStream(archiveName))).skipBytes(2 + 4 * entryCount + entryOffsets[index]);
                result = new byte[size];
                in.readFully(result);
                in.close();
            } catch (Exception e) {}
            System.gc();
            return result;
        }
        return null;
    }

    public static final void loadSounds() {
        // Called while /d2 is open, so the sounds are entries 6 to 11 of that archive. A missing
        // entry makes the stream constructor throw, which is caught and leaves that slot null.
        soundStreams = new ByteArrayInputStream[6];
        for (int i = 0; i < 6; i++) {
            try {
                byte[] data = readEntry(6 + i, false);
                soundStreams[i] = new ByteArrayInputStream(data);
            } catch (Exception e) {}
            System.gc();
        }
    }

    public static final boolean isPlaying() {
        if (player != null) {
            try {
                // Only the STARTED state counts as playing; a prefetched or stopped player returns
                // false.
                if (player.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // -1 vibrates, other negative ids are silent.
    public static final void playSound(int id) {
        // Id -1 vibrates for 500 ms at most once every 500 ms and only when vibration is on. Ids 0
        // and up stop the current player, rewind that sound's stream and play it as MIDI at volume
        // 60, but only when sound is on. Any failure is ignored, so a missing device leaves the
        // game silent.
        if (id == -1) {
            if (vibrationOn && System.currentTimeMillis() - lastVibration > 500L) {
                Display.getDisplay(GameMIDlet.instance).vibrate(500);
                lastVibration = System.currentTimeMillis();
            }
            return;
        }
        if (soundOn && id >= 0) {
            // Only one player exists at a time, so each new sound cuts off the previous one.
            stopSound();
            try {
                soundStreams[id].reset();
                player = Manager.createPlayer(soundStreams[id], mimeTypes[2]);
                player.realize();
                player.prefetch();
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(60);
                player.start();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public static final void stopSound() {
        if (player != null) {
            try {
                player.close();
                player = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void loadIntro() {
        // Loads /d1: entry 0 is sprite data shared by Sprite, 1 the intro logo, 2 the splash image
        // and 3 the font. Font palettes 0, 8 and 9 are prerendered up front, the ones used for
        // text, menu entries and the cursor. A failure just returns, with whatever was already
        // loaded.
        try {
            Sprite.status[0] = 0;
            Actor.hero = null;
            System.gc();
            Display.getDisplay(GameMIDlet.instance).numAlphaLevels();
            openArchive("/d1", true);
            System.gc();
            Sprite.sharedData = readEntry(0, false);
            System.gc();
            logoSprite = new Sprite();
            logoSprite.load(readEntry(1, false), 0);
            splashSprite = new Sprite();
            splashSprite.load(readEntry(2, false), 0);
            System.gc();
            font = new Sprite();
            font.load(readEntry(3, false), 0);
            font.initialize();
            font.prerender(0, 0, 100, -1);
            font.prerender(8, 32, 58, -1);
            font.prerender(9, 32, 58, -1);
            System.gc();
            closeArchive();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void startup() {
        // Full screen is set before any drawing because all layout assumes a 240×320 canvas.
        setFullScreenMode(true);
        loadIntro();
        long time = System.currentTimeMillis();
        state = 1;
        // About 129 intro steps, each at least 20 ms, take roughly 2.6 s; paintIntro draws only on
        // steps 10 to 19.
        while (introStep < 128) {
            flush();
            introStep++;
            // Busy-waits with yields until 20 ms have passed since the last step.
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - time < 20L);
            time = System.currentTimeMillis();
        }
        // The logo is not needed after the intro, so it is released before the large load.
        logoSprite = null;
        System.gc();
        state = 2;
        long shown = System.currentTimeMillis();
        page = 0;
        flush();
        while (System.currentTimeMillis() - shown < 3500L) {
            Thread.yield();
        }
        shown = System.currentTimeMillis();
        page = 1;
        flush();
        while (System.currentTimeMillis() - shown < 3500L) {
            Thread.yield();
        }
        shown = System.currentTimeMillis();
        page = 2;
        flush();
        while (System.currentTimeMillis() - shown < 2500L) {
            Thread.yield();
        }
        // State 4 is set before loading so that each advanceLoading call repaints the progress
        // bar.
        state = 4;
        loadResources();
        state = 6;
        // syncRecords inside loadResources has restored soundOn; here it only picks the
        // preselected answer of the sound question (menu 7), and sound stays off until the player
        // answers.
        int choice = soundOn ? 1 : 2;
        soundOn = false;
        setMenu(7, choice);
        // Keys are ignored for 10 frames so a key still held from the splash does not answer the
        // question.
        blockInput(10);
    }

    private void loadResources() {
        // Settings and progress are loaded first because later steps, such as the credits and map
        // 11, do not depend on them but the first menu does.
        syncRecords(false);
        version = GameMIDlet.instance.getAppProperty(versionKey);
        System.gc();
        // Progress starts at 0 so that advanceLoading repaints; on a run with no failures the
        // calls below add up to 47 of the 48 steps the bar is scaled to.
        loadProgress = 0;
        try {
            openArchive("/s0", true);
            menuSprites = new Sprite[4];
            for (int i = 0; i < 4; i++) {
                // Entry 3 holds the story images and is only loaded when a story or ending screen
                // needs it.
                if (i != 3) {
                    menuSprites[i] = new Sprite();
                    menuSprites[i].load(readEntry(i, false), 0);
                    releaseEntry(i);
                    if (i == 0) {
                        // Palette 1 is a transformed copy of the logo palette; paintLoading draws
                        // it first and then reveals the palette-0 logo over it as loading
                        // advances.
                        menuSprites[0].palettes[1] = Sprite.transformPalette(4, menuSprites[0].palettes[0]);
                        menuSprites[0].paletteCount = 2;
                        // The loading screen repaints in full once the logo and the border sprites
                        // exist.
                        redraw = -1;
                    }
                    if (i == 2) {
                        redraw = -1;
                    }
                    advanceLoading();
                }
            }
            closeArchive();
        } catch (Exception e) {}
        // The second half of the credits is drawn here once, into its own 150×360 image.
        creditImage = Image.createImage(150, 360);
        creditGraphics = creditImage.getGraphics();
        creditGraphics.setColor(0);
        creditGraphics.fillRect(0, 0, 150, 360);
        advanceLoading();
        // Prerenders palette 0 of the HUD frame sprite.
        menuSprites[1].prerender(0, 0, 12, -1);
        System.gc();
        try {
            openArchive("/s2", true);
            hudSprites = new Sprite[18];
            // Eighteen HUD sprites come from entries 0 to 17; entries 18 to 25 hold data for the
            // eight palette variants of sprite 0.
            for (int i = 0; i < 18; i++) {
                hudSprites[i] = new Sprite();
                hudSprites[i].load(readEntry(i, false), 0);
                releaseEntry(i);
                advanceLoading();
            }
            byte[][] paletteData = new byte[8][];
            for (int i = 0; i < 8; i++) {
                paletteData[i] = readEntry(18 + i, false);
            }
            closeArchive();
            Sprite sprite;
            (sprite = hudSprites[0]).paletteCount = 9;
            for (int i = 1; i <= 8; i++) {
                sprite.palettes[i] = Sprite.transformPalette(4, sprite.palettes[0]);
            }
            sprite.prerender(0, 0, -1, -1);
            for (int i = 0; i < 8; i++) {
                sprite.prerender(i + 1, 0, -1, 0);
                sprite.applyData(i + 1, 0, paletteData[i]);
            }
            sprite.data = null;
            sprite.offsets = null;
            sprite.palettes = null;
            System.gc();
            advanceLoading();
            // The other sprites are prerendered once and stripped, so only their rendered form
            // stays in memory.
            for (int i = 1; i < 18; i++) {
                hudSprites[i].prerender(0, 0, -1, -1);
                hudSprites[i].data = null;
                hudSprites[i].offsets = null;
                hudSprites[i].palettes = null;
                System.gc();
                advanceLoading();
            }
        } catch (Exception e) {}
        openArchive("/d2", true);
        advanceLoading();
        // 181 signed 16-bit little-endian values, one per degree from 0 to 180.
        Actor.sineTable = new short[181];
        byte[] table = readEntry(0, false);
        for (int i = 0; i <= 180; i++) {
            Actor.sineTable[i] = (short) ((table[2 * i + 1] & 0xff) << 8 | table[2 * i] & 0xff);
        }
        advanceLoading();
        // Text banks 0 (menu labels) and 1 (screen texts), each built from two entries.
        Texts.load(0, readEntry(1, false), readEntry(2, false));
        releaseEntry(1);
        releaseEntry(2);
        advanceLoading();
        Texts.load(1, readEntry(3, false), readEntry(4, false));
        releaseEntry(3);
        releaseEntry(4);
        // Same credit layout as openCredits: empty lines add 12 pixels, lines starting with '*'
        // add 20 and '-' lines add 4, both without being drawn; any other line is drawn at the
        // running offset and then adds 12. The image is built now so the credits screen only
        // blits.
        creditOffsets = new int[49];
        int offset = 0;
        for (int line = 0; line < 49; line++) {
            creditOffsets[line] = -1;
            String s;
            if ((s = text(1, 110 + line)).length() == 0) {
                offset += 12;
            } else if (s.charAt(0) == '*') {
                offset += 20;
            } else if (s.charAt(0) == '-') {
                offset += 4;
            } else {
                creditOffsets[line] = offset;
                offset += 12;
            }
            creditLines[line] = s;
        }
        // Second half of the credits goes into its own image.
        for (int line = 24; line < 49; line++) {
            if (creditOffsets[line] != -1) {
                String s = creditLines[line];
                if (line == 2) {
                    s = new StringBuffer().append(s).append(version).toString();
                }
                // y - 340 places these lines as if the image continued below the 340-pixel buffer,
                // so both parts scroll as one column.
                font.palette = 0;
                font.drawString(creditGraphics, s, 75, creditOffsets[line] - 340, 17);
            }
        }
        advanceLoading();
        tileFlags = readEntry(5, false);
        loadSounds();
        advanceLoading();
        closeArchive();
        // The list sizes match the limits that addActor checks (48, 48 and 128).
        backActors = new Actor[48];
        propActors = new Actor[48];
        actors = new Actor[128];
        frontActors = new Actor[128];
        enemies = new Actor[128];
        switches = new Actor[128];
        camera = new Actor();
        Actor.camera = camera;
        // One hero object is created here and reused in every level; spawnActors only places it
        // again.
        hero = new Actor(262145, 0, 0, 0, null);
        Actor.hero = hero;
        // unloadLevel needs the camera and the lists above, which is why it comes after them.
        unloadLevel();
        advanceLoading();
        // Loads map 11 and paints the menu backdrop into buffer, ready for the first menu.
        drawBackdrop(bufferGraphics);
        advanceLoading();
        loadProgress = -1;
        frameStart = System.currentTimeMillis();
        System.gc();
        // Keeps the finished bar on screen for 400 ms after frameStart.
        waitSince(400L);
    }

    private static void waitSince(long millis) {
        // Spins with yields until the given time has passed since frameStart.
        while (System.currentTimeMillis() - frameStart < millis) {
            Thread.yield();
        }
    }

    public final void run() {
        // The display gets a chance to show the canvas before start-up draws.
        Thread.yield();
        startup();
        frameCount = 0;
        while (state != 0) {
            // While hidden, the loop spins without drawing until showNotify clears paused.
            if (paused) {
                continue;
            }
            Thread.yield();
            // Input blocks are counted in frames, here once per loop pass.
            if (inputDelay > 0) {
                inputDelay--;
            }
            long time = System.currentTimeMillis();
            if (frameFlag) {
                frameFlag = false;
            }
            frameStart = time;
            flush();
            // Waits for the frame period: frameScale * 1000 / 14 ms, so 71 ms at scale 1.
            while (System.currentTimeMillis() - time < frameScale * 1000 / 14) {
                Thread.yield();
            }
        }
        // State 0 (menu entry 26) ends the loop; progress is saved before the MIDlet is destroyed.
        syncRecords(true);
        GameMIDlet.instance.destroyApp(true);
    }

    private void flush() {
        // repaint followed by serviceRepaints makes paint finish before flush returns, so the
        // calling thread and paint never run a frame at the same time.
        System.gc();
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        // Edge detection: with keysHeld 0x20 and keysRaw 0x420, keysPressed becomes 0x400, the
        // newly pressed key only.
        keysPressed = ~keysHeld & keysRaw;
        keysHeld = keysRaw;
        if (paused) {
            painting = false;
            return;
        }
        graphics = g;
        // Every screen starts with the full-screen clip; the screens narrow it where needed.
        clipScreen(0, 0, 240, 320);
        switch (state) {
            case 1:
                paintIntro();
                break;
            case 2:
                paintSplash();
                break;
            case 4:
                paintLoading();
                break;
            case 5:
                paintPressKey();
                break;
            case 6:
                paintMainMenu();
                break;
            case 7:
                paintScores();
                break;
            case 8:
                paintGallery();
                break;
            case 9:
                paintHelp();
                break;
            case 10:
                paintCredits();
                break;
            case 11:
                paintChapterSelect();
                break;
            case 12:
                paintLevelSelect();
                break;
            case 14:
                paintSurvivalLoading();
                break;
            case 15:
                paintLevelLoading();
                break;
            case 16:
                paintGame();
                break;
            case 17:
                paintPauseMenu();
                break;
            case 18:
                paintStory();
                break;
            case 19:
                paintLevelResults();
                break;
            case 20:
                paintMessage();
                break;
            case 21:
                paintNotice();
                break;
            case 22:
                // Reached after the final level's notice. The first pass unlocks all 15 survival
                // waves and shows text 70, returning here; the next pass goes to the main menu
                // with credits pushed on top.
                if (survivalUnlocked < 15) {
                    stateTicks = 0;
                    survivalUnlocked = 15;
                    showMessage(text(1, 70), -1L, 22);
                    break;
                }
                stateTicks = 0;
                state = 6;
                pushState();
                openCredits();
                break;
            default:
                break;
        }
        // Releases that came before paint could see them clear keysRaw only now, after the frame
        // has used the key.
        if (keysReleased != 0) {
            keysRaw = 0;
        }
        keysReleased = 0;
        graphics = null;
        painting = false;
    }

    private static void initFlames() {
        // Each row gets two insets: a random 0–49, plus 20 per band, plus (row-10)², so the outer
        // rows are cut in by up to 100 more pixels than row 10, giving a rounded flame shape.
        int index = 0;
        for (int band = 0; band < 8; band++) {
            for (int row = 0; row < 20; row++) {
                int distance;
                if ((distance = row - 10) < 0) {
                    distance = -distance;
                }
                int curve = distance * distance;
                // Math.abs of a remainder by 50 keeps the random part between 0 and 49.
                flameData[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                flameData[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            }
        }
    }

    private static void drawFlames(int bands, int shift) {
        // Draws the first bands bands on rows 150 to 169, each line running from its left inset to
        // 240 minus its right inset, with both ends pushed outward by shift*10 pixels. Lines whose
        // ends cross are skipped.
        int index = 0;
        for (int band = 0; band < bands; band++) {
            graphics.setColor(flameColors[band]);
            for (int row = 0; row < 20; row++) {
                int left = flameData[index++] - shift * 10;
                int right = 240 - flameData[index++] + shift * 10;
                if (left < right) {
                    graphics.drawLine(left, 150 + row, right, 150 + row);
                }
            }
        }
    }

    private static void paintIntro() {
        // Steps 11 to 14 draw 2, 4, 6 and 8 bands with shifts 14, 10, 6 and 2, so the flame
        // narrows while gaining bands. Steps 15 to 18 redraw 2 to 8 bands with shifts 2 to 8, so
        // it widens again. Step 19 draws the logo over it.
        if (introStep == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (introStep == 10) {
            initFlames();
        }
        if (introStep >= 11 && introStep <= 19) {
            // The flame strip is cleared every step because each step draws a different number of
            // bands.
            graphics.setColor(0);
            graphics.fillRect(0, 140, 240, 40);
        }
        if (introStep >= 11 && introStep <= 14) {
            int bands;
            drawFlames(bands = (introStep - 10) * 2, 2 * (9 - bands));
        }
        if (introStep >= 15 && introStep <= 18) {
            int bands;
            drawFlames(bands = (introStep - 14) * 2, bands);
        }
        if (introStep == 19) {
            logoSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        }
    }

    private static void paintSplash() {
        // The screen is cleared every frame; the first two pages are centred and the last page is
        // placed under the splash image.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 320);
        font.palette = 3;
        if (page == 2) {
            splashSprite.drawFrame(graphics, 0, 120, 180, 0, 0, 0);
            font.drawText(graphics, splashTexts[page], 120, 192, 17);
            return;
        }
        font.drawText(graphics, splashTexts[page], 120, 160, 3);
    }

    public final void advanceLoading() {
        // Runs on the loading thread; flush repaints at once, so the bar moves while the load
        // blocks.
        if (loadProgress >= 0) {
            loadProgress++;
            flush();
        }
    }

    private static void paintLoading() {
        int filled;
        // Maps progress onto 31 cells: progress 24 lights 31*24/48 = 15 cells, and the result is
        // clamped to 0..31.
        if ((filled = 31 * loadProgress / 48) < 0) {
            filled = 0;
        }
        if (filled > 31) {
            filled = 31;
        }
        // New cells only need bit 2, which draws the additions without clearing the screen.
        if (loadBarDrawn != filled) {
            redraw |= 2;
        }
        // Bit 1 redraws the background, the dim logo, the borders and 31 unlit cells, then resets
        // the lit count so that bit 2 relights every cell.
        if ((redraw & 1) != 0) {
            clipScreen(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (menuSprites != null) {
                if (menuSprites[0] != null) {
                    menuSprites[0].palette = 1;
                    menuSprites[0].drawFrame(graphics, 0, 120, 140, 0, 0, 0);
                    menuSprites[0].palette = 0;
                }
                if (menuSprites[2] != null) {
                    menuSprites[2].drawFrame(graphics, 0, 120, 0, 0, 0, 0);
                    menuSprites[2].drawFrame(graphics, 1, 120, 320, 0, 0, 0);
                }
            }
            graphics.setColor(7798784);
            graphics.drawRect(41, 279, 157, 7);
            graphics.setColor(3342336);
            for (int i = 0; i < 31; i++) {
                graphics.fillRect(43 + i * 5, 281, 4, 4);
            }
            loadBarDrawn = 0;
        }
        if ((redraw & 2) != 0) {
            if (menuSprites != null && menuSprites[0] != null) {
                // Reveals the palette-0 logo over the dim copy from y 140 down, 20*progress/48
                // pixels tall: progress 24 shows 10 pixels.
                clipScreen(0, 140, 240, 20 * loadProgress / 48);
                menuSprites[0].drawFrame(graphics, 0, 120, 140, 0, 0, 0);
                clipScreen(0, 0, 240, 320);
            }
            graphics.setColor(13369344);
            for (int i = loadBarDrawn; i < filled; i++) {
                graphics.fillRect(43 + i * 5, 281, 4, 4);
            }
            loadBarDrawn = filled;
        }
        // Clearing redraw means later frames only add the cells that are new.
        redraw = 0;
    }

    private static void paintPressKey() {
        // The background is drawn once per redraw request; the prompt text is drawn every frame.
        if (redraw != 0) {
            redraw = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            menuSprites[0].drawFrame(graphics, 0, 120, 140, 0, 0, 0);
            menuSprites[2].drawFrame(graphics, 0, 120, 0, 0, 0, 0);
            menuSprites[2].drawFrame(graphics, 1, 120, 320, 0, 0, 0);
        }
        font.palette = 0;
        font.drawString(graphics, text(1, 159), 120, 288, 33);
        // Any held key opens the main menu; 10 blocked frames keep that key from also choosing an
        // entry.
        if (keysHeld != 0) {
            state = 6;
            setMenu(0, 1);
            stateTicks = 0;
            redraw = -1;
            blockInput(10);
        }
    }

    // Soft key labels; 38 means no label.
    private static void drawSoftKeys(Graphics g, int left, int right) {
        // The left label is drawn near x 2 and the right label near x 238, both along the bottom
        // row, in font palette 0.
        if (left != 38) {
            font.palette = 0;
            font.drawString(g, text(0, left), 2, 319, 36);
        }
        if (right != 38) {
            font.palette = 0;
            font.drawString(g, text(0, right), 238, 319, 40);
        }
    }

    public static final void pushState() {
        // Saves the current state, menu and cursor, then starts the next screen at item 1 and tick
        // 0. The stack has eight slots.
        stackTop++;
        stackStates[stackTop] = state;
        stackMenus[stackTop] = menuId;
        stackItems[stackTop] = menuItem;
        menuItem = 1;
        stateTicks = 0;
    }

    public static final void popState() {
        // Restoring through setMenu recomputes the counts, and a restored entry that has been
        // greyed since is moved past.
        state = stackStates[stackTop];
        setMenu(stackMenus[stackTop], stackItems[stackTop]);
        stackTop--;
        stateTicks = 0;
    }

    private static void openMenu(int id) {
        pushState();
        setMenu(id, 1);
    }

    /**
     * Makes id the current menu with item highlighted and counts the entries between the title
     * slot and the two soft-key slots.
     */
    private static void setMenu(int id, int item) {
        menuId = id;
        menuItem = item;
        menuItems = menus[id];
        menuVisible = 0;
        menuSelectable = 0;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) == 0) {
                menuVisible++;
                if ((menuItems[i] & 0x10000) == 0) {
                    menuSelectable++;
                }
            }
        }
        // The cursor moves forward, wrapping to 1, until it reaches an entry that is neither
        // greyed (0x10000) nor hidden (0x20000). For example, menu 1 with item 1 greyed starts on
        // item 2. The loop runs only when such an entry exists, because otherwise it would never
        // end.
        if (menuSelectable > 0) {
            while ((menuItems[menuItem] & 0x30000) != 0) {
                menuItem++;
                if (menuItem > menuItems.length - 3) {
                    menuItem = 1;
                }
            }
        }
    }

    // Option entries show the "off" text right after the "on" text.
    public static final String menuLabel(int id) {
        // For example, with sound off entry 12 shows text 13, and with hints on entry 16 shows
        // text 16.
        if (id == 12) {
            return text(0, soundOn ? id : id + 1);
        }
        if (id == 14) {
            return text(0, vibrationOn ? id : id + 1);
        }
        if (id == 16) {
            return text(0, hintsOn ? id : id + 1);
        }
        return text(0, id);
    }

    private static void drawSeparator(Graphics g, int y) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            int half = 120 - (i * 120 >> 4);
            g.drawLine(120 - half, y, 120 + half - 1, y);
        }
    }

    private static void drawMenu(Graphics g, int centerY) {
        // Draws the title and every visible entry, 16 pixels apart and centred around centerY. For
        // menu 0 (7 entries, no title) at centerY 155, y starts at 155 - 56 = 99, moves to 86, and
        // the rows fall at 102, 118 and so on down to 198.
        clip(g, 0, 0, 240, 320);
        int y = centerY - menuVisible * 16 / 2;
        // Title id 38 means no title; a real title moves the list down 10 pixels and sits above a
        // separator.
        if ((menuItems[0] & 0xffff) != 38) {
            y += 10;
            font.palette = 6;
            font.drawString(g, menuLabel(menuItems[0] & 0xffff), 120, y - 20, 17);
            drawSeparator(g, y - 4);
        }
        y -= 13;
        font.palette = 8;
        int row = 1;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            int entry;
            if (((entry = menuItems[i]) & 0x20000) == 0) {
                // Greyed entries use palette 7, and palette 8 is set back right after each one.
                if ((entry & 0x10000) != 0) {
                    font.palette = 7;
                }
                font.drawString(g, menuLabel(entry & 0xffff), 120, y + row * 16, 17);
                if ((entry & 0x10000) != 0) {
                    font.palette = 8;
                }
                row++;
            }
        }
    }

    private static void drawMenuCursor(Graphics g, int centerY) {
        // Redraws the highlighted label in palette 9 over the static copy. The row is found by
        // subtracting the hidden entries before the cursor, the same layout rule drawMenu uses.
        if (menuSelectable <= 0) {
            return;
        }
        int y = centerY - menuVisible * 16 / 2 - 13;
        if ((menuItems[0] & 0xffff) != 38) {
            y += 10;
        }
        int row = menuItem;
        for (int i = 1; i < menuItem; i++) {
            if ((menuItems[i] & 0x20000) != 0) {
                row--;
            }
        }
        font.palette = 9;
        font.drawString(g, menuLabel(menuItems[menuItem] & 0xffff), 120, y + row * 16, 17);
        blinkTicks++;
        clip(g, 0, 0, 240, 320);
    }

    private static void handleMenuInput() {
        // Up (codes -1 and 50, the 0x404 mask) and down (codes -2 and 56, the 0x900 mask) move the
        // cursor with wrap-around, skipping greyed and hidden entries. The loops end because
        // menuSelectable is above 0 here.
        if (menuSelectable > 0) {
            if ((keysPressed & 0x404) != 0) {
                playSound(-2);
                do {
                    menuItem--;
                    if (menuItem <= 0) {
                        menuItem = menuItems.length - 3;
                    }
                } while ((menuItems[menuItem] & 0x30000) != 0);
                blinkTicks = 0;
            } else if ((keysPressed & 0x900) != 0) {
                playSound(-2);
                do {
                    menuItem++;
                    if (menuItem > menuItems.length - 3) {
                        menuItem = 1;
                    }
                } while ((menuItems[menuItem] & 0x30000) != 0);
                blinkTicks = 0;
            }
        }
        // Key code -6 (0x8000) runs the entry in the left soft-key slot and code -7 (0x10000) the
        // one in the right slot; id 38 in a slot means no action.
        if ((keysPressed & 0x8000) != 0) {
            if (menuItems[menuItems.length - 2] != 38) {
                playSound(5);
                menuAction(menuItems[menuItems.length - 2]);
            }
        } else if ((keysPressed & 0x10000) != 0) {
            if (menuItems[menuItems.length - 1] != 38) {
                playSound(5);
                menuAction(menuItems[menuItems.length - 1]);
            }
        } else if ((keysPressed & 0x4020) != 0 && menuSelectable > 0) {
            playSound(5);
            menuAction(menuItems[menuItem]);
        }
        // Only the main menu (0) and the pause menu (5) listen for the cheat sequence.
        if (menuId == 0 || menuId == 5) {
            long now;
            // More than 2 s since the last matching key restarts the sequence.
            if ((now = System.currentTimeMillis()) - cheatTime > 2000L) {
                cheatTime = now;
                cheatIndex = 0;
            }
            if (keysPressed != 0) {
                // A matching key advances the sequence and any other key restarts it; the fourth
                // match toggles the cheat and shows text 73 or 74 for 3 s before returning to this
                // state.
                if ((keysPressed & cheatKeys[cheatIndex]) != 0) {
                    cheatTime = now;
                    cheatIndex++;
                    if (cheatIndex == cheatKeys.length) {
                        cheatIndex = 0;
                        toggleCheat();
                        if (cheatMode) {
                            showMessage(text(1, 73), 3000L, state);
                        } else {
                            showMessage(text(1, 74), 3000L, state);
                        }
                        setMenu(menuId, 1);
                        stateTicks = 0;
                        return;
                    }
                } else {
                    cheatTime = now;
                    cheatIndex = 0;
                }
            }
        }
    }

    private static void menuAction(int entry) {
        // Greyed entries do nothing. Entries that open menus push the current screen so that entry
        // 27 or 31 (back) can pop to it.
        if ((entry & 0x10000) != 0) {
            return;
        }
        switch (entry & 0xffff) {
            case 0:
            case 36:
                openMenu(0);
                return;
            case 1:
                // The locks are refreshed before the menu opens so its greyed entries match the
                // current progress.
                updateMenuLocks();
                openMenu(1);
                return;
            case 2:
                updateMenuLocks();
                openMenu(2);
                return;
            case 3:
                openMenu(3);
                return;
            case 4:
                pushState();
                state = 7;
                return;
            case 5:
                openMenu(4);
                return;
            case 6:
                pushState();
                openCredits();
                return;
            case 7:
                openMenu(6);
                // The exit question (menu 6) starts on its second entry, 27, which pops back
                // instead of quitting.
                menuItem = 2;
                return;
            case 8:
                pushState();
                // Entry 8 goes to chapter selection and entry 9 straight to loading the current
                // level.
                survivalMode = false;
                state = 11;
                return;
            case 9:
                pushState();
                survivalMode = false;
                state = 15;
                return;
            case 10:
                pushState();
                survivalMode = true;
                // Entry 10 resets the saved run to wave 1 before loading the arena; entry 11
                // continues from the saved wave.
                resetSurvival(1);
                state = 14;
                return;
            case 11:
                pushState();
                survivalMode = true;
                state = 14;
                return;
            case 12:
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(5);
                }
                // Every option change is saved at once; stateTicks 0 makes the menu screen rebuild
                // so the label shows the new value.
                syncRecords(true);
                stateTicks = 0;
                return;
            case 14:
                vibrationOn = !vibrationOn;
                if (vibrationOn) {
                    playSound(-1);
                }
                syncRecords(true);
                stateTicks = 0;
                return;
            case 16:
                hintsOn = !hintsOn;
                syncRecords(true);
                stateTicks = 0;
                if (!hintsOn) {
                    hideHint();
                    return;
                }
                break;
            case 18:
                pushState();
                openGallery(0, -1);
                return;
            case 19:
                pushState();
                openGallery(1, -1);
                return;
            case 20:
                pushState();
                state = 9;
                pageFirst = 0;
                pageLast = 2;
                page = 0;
                return;
            case 22:
                // Resume: the pause overlay covered the world and the HUD, so both repaint in full
                // after the pop.
                blockInput(10);
                redraw = -1;
                hudDirty = -1;
                popState();
                return;
            case 23:
                blockInput(10);
                // Restart: the pop returns to play, and 255 sets every bit, so the checkpoint and
                // actors are cleared, the actors respawn and play starts. In survival it resets
                // the saved run to wave 1 and restarts.
                popState();
                if (survivalMode) {
                    resetSurvival(255);
                    return;
                }
                resetLevel(255);
                return;
            case 24:
                // Quit: the level is freed and the pause and game screens are popped, plus level
                // select when level 9 was entered from chapter 3. Text 75 then shows with duration
                // 0, which paintMessage closes after a single frame.
                unloadLevel();
                updateMenuLocks();
                if (state == 17) {
                    popState();
                }
                if (state == 16) {
                    popState();
                }
                if (state == 12 && level == 9) {
                    popState();
                }
                blockInput(10);
                showMessage(text(1, 75), 0L, state);
                return;
            case 26:
                // State 0 ends the loop in run, which saves and destroys the MIDlet.
                state = 0;
                return;
            case 27:
            case 31:
                popState();
                return;
            case 29:
                // The answers to the start-up sound question go to the press-key screen; the yes
                // answer plays sound 0 at once.
                soundOn = true;
                playSound(0);
                syncRecords(true);
                state = 5;
                redraw = -1;
                blockInput(10);
                return;
            case 30:
                soundOn = false;
                syncRecords(true);
                state = 5;
                redraw = -1;
                blockInput(10);
                break;
            case 32:
                // Entry 32 is the select soft key: it runs the highlighted entry when there is
                // one.
                if (menuSelectable > 0) {
                    menuAction(menuItems[menuItem]);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void updateMenuLocks() {
        // Menu 2's first entry (11, continue survival) is greyed until a wave above 1 is saved.
        // Menu 1's first entry (9, continue the story) is greyed until a second level is unlocked.
        if (survivalWave <= 1) {
            menus[2][1] |= 0x10000;
        } else {
            menus[2][1] &= ~0x10000;
        }
        if (levelsUnlocked <= 1) {
            menus[1][1] |= 0x10000;
            return;
        }
        menus[1][1] &= ~0x10000;
    }

    private static void drawBackdrop(Graphics g) {
        // Loads map 11 when needed and draws every map row from row 1 down at 20 pixels per tile.
        // It then blacks out y 0–69 and 280–319 and draws the logo at the top.
        clip(g, 0, 0, 240, 320);
        if (loadedMap != 11) {
            unloadLevel();
            loadMap(11);
        }
        if (loadedMap == 11) {
            for (int row = 1; row < mapHeight; row++) {
                int cell = row * mapWidth;
                int y = row * 20;
                for (int col = 0; col < mapWidth; col++) {
                    drawTile(g, cell, col * 20, y);
                    cell++;
                }
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 70);
        g.fillRect(0, 280, 240, 40);
        if (menuSprites != null && menuSprites[0] != null) {
            menuSprites[0].drawFrame(g, 0, 120, 4, 0, 0, 0);
        }
    }

    private static void paintMainMenu() {
        // On the first frame the backdrop, the menu and the soft keys are composed into buffer;
        // later frames only copy buffer and draw the cursor.
        stateTicks++;
        if (stateTicks == 1) {
            System.gc();
            drawBackdrop(bufferGraphics);
            drawMenu(bufferGraphics, 155);
            clipBuffer(0, 0, 240, 320);
            drawSoftKeys(bufferGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
        }
        clipScreen(0, 0, 240, 320);
        graphics.drawImage(buffer, 0, 0, 20);
        drawMenuCursor(graphics, 155);
        handleMenuInput();
    }

    private static void toggleCheat() {
        // Turning the cheat on unlocks every gallery bit, 10 levels and 15 survival waves. Turning
        // it off resets those values and the survival run to their starting values. Either way the
        // result is saved at once.
        if (cheatMode) {
            cheatMode = false;
            Actor.unlocks = 1;
            bonusUnlocks = 0;
            levelsUnlocked = 1;
            survivalUnlocked = 1;
            resetSurvival(1);
        } else {
            cheatMode = true;
            Actor.unlocks = 65535;
            bonusUnlocks = 65535;
            levelsUnlocked = 10;
            if (0 + levelsUnlocked >= 12) {
                levelsUnlocked = 11;
            }
            survivalUnlocked = 15;
        }
        syncRecords(true);
    }

    private static void paintScores() {
        // The table is built into buffer on the first frame, then copied each frame until key -6
        // pops back.
        stateTicks++;
        if ((keysPressed & 0x8000) != 0) {
            playSound(5);
            popState();
            redraw = -1;
            return;
        }
        if (stateTicks == 1) {
            clipBuffer(0, 0, 240, 320);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 240, 320);
            menuSprites[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
            drawSeparator(bufferGraphics, 80);
            font.palette = 1;
            font.drawString(bufferGraphics, text(0, 4), 120, 52, 17);
            font.palette = 0;
            for (int i = 0; i < 10; i++) {
                // The label is chapter.level, computed from the index: i 5 reads 2.3.
                font.drawString(bufferGraphics, new StringBuffer().append("").append(i / 3 + 1).toString(), 25, 90 + i * 16, 17);
                font.drawString(bufferGraphics, ".", 35, 90 + i * 16, 17);
                font.drawString(bufferGraphics, new StringBuffer().append("").append(i % 3 + 1).toString(), 43, 90 + i * 16, 17);
                font.drawString(bufferGraphics, new StringBuffer().append("").append(bestScores[i]).toString(), 115, 90 + i * 16, 24);
                int rank;
                // For example, level 0 with best score 300 is at or above rankLow 110 but below
                // rankHigh 610, so it gets rank text 108.
                if (bestScores[i] < rankLow[i]) {
                    rank = 107;
                } else if (bestScores[i] < rankHigh[i]) {
                    rank = 108;
                } else {
                    rank = 109;
                }
                font.drawString(bufferGraphics, text(1, rank), 176, 90 + i * 16, 17);
            }
            drawSeparator(bufferGraphics, 258);
            font.drawString(bufferGraphics, new StringBuffer().append(text(1, 55)).append(highScore).toString(), 120, 266, 17);
            drawSoftKeys(bufferGraphics, 31, 38);
        }
        graphics.drawImage(buffer, 0, 0, 20);
    }

    // Gallery 0 shows moves, gallery 1 the unlockable scenes; a single page is shown when only != -1.
    private static void openGallery(int gallery, int only) {
        // Unless map 11 is loaded, the level is freed and only entry 23 of /l0b is read, which
        // loadMap would read as map 11's cutscenes (12 + 11); the gallery plays its pages from
        // those scripts.
        if (loadedMap != 11) {
            unloadLevel();
            openArchive("/l0b", false);
            cutsceneData = readEntry(23, false);
            closeArchive();
        }
        cameraGoalX = 0;
        // Fixed camera position for the gallery scenes, in the same negated fixed-point form
        // renderWorld uses.
        cameraGoalY = -3686;
        camera.x = cameraGoalX;
        camera.y = cameraGoalY;
        if (gallery == 0) {
            pageFirst = 0;
            pageLast = 6;
        } else {
            pageFirst = 7;
            pageLast = 15;
        }
        // Single-page mode comes after a level or the survival ending, and sound 4 plays with it.
        if (only != -1) {
            pageFirst = only;
            pageLast = only;
            playSound(4);
        }
        page = pageFirst;
        state = 8;
        stateTicks = 0;
        // Page numbers index cutscenes directly: page n runs script n.
        startCutscene(page);
    }

    private static void paintGallery() {
        stateTicks++;
        // A finished script starts again, so each page loops its scene.
        if (!cutsceneActive) {
            startCutscene(page);
        }
        // In single-page mode only key -7 acts: scene 15 (the survival ending) goes back to the
        // main menu, and any other scene continues with the next level.
        if (pageFirst == pageLast) {
            if ((keysPressed & 0x10000) != 0) {
                playSound(5);
                endCutscene();
                if (pageFirst == 15) {
                    unloadLevel();
                    while (menuId != 0) {
                        popState();
                    }
                } else {
                    level++;
                    state = 15;
                    stateTicks = 0;
                }
                return;
            }
        } else {
            if ((keysPressed & 0x8000) != 0) {
                playSound(5);
                endCutscene();
                popState();
                return;
            }
            // Left and right (masks 0x1010 and 0x2040) step through the pages with wrap-around and
            // restart the scene; stateTicks 1 makes the page text redraw.
            if ((keysPressed & 0x1010) != 0) {
                playSound(-2);
                endCutscene();
                page--;
                if (page < pageFirst) {
                    page = pageLast;
                }
                startCutscene(page);
                stateTicks = 1;
            } else if ((keysPressed & 0x2040) != 0) {
                playSound(-2);
                endCutscene();
                page++;
                if (page > pageLast) {
                    page = pageFirst;
                }
                startCutscene(page);
                stateTicks = 1;
            }
        }
        if (cutsceneActive) {
            // Setting the bars to 0 every frame skips the letterbox, so the script runs at once
            // and the actors are drawn.
            cutsceneBars = 0;
            runCutscene();
        }
        if (stateTicks == 1) {
            pageUnlocked = true;
            clipBuffer(0, 0, 240, 320);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 240, 320);
            if (loadedMap == 11) {
                for (int row = 4; row < mapHeight; row++) {
                    int cell = row * mapWidth;
                    int y = row * 20;
                    for (int col = 0; col < mapWidth; col++) {
                        drawTile(bufferGraphics, cell, col * 20, y);
                        cell++;
                    }
                }
            }
            menuSprites[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
            drawSeparator(bufferGraphics, 74);
            drawSeparator(bufferGraphics, 292);
            if (page >= 0 && page < 7) {
                font.palette = 0;
                font.drawText(bufferGraphics, text(1, 80 + page), 120, 40, 3);
            } else if (page >= 7 && page <= 15) {
                // Scene pages 7 to 15 check unlock bit 1 << (page - 7): completeLevel sets bits 2
                // to 128 for levels 0 to 6, and the survival ending sets bit 256.
                int bit = 0;
                switch (page) {
                    case 7:
                        bit = 1;
                        break;
                    case 8:
                        bit = 2;
                        break;
                    case 9:
                        bit = 4;
                        break;
                    case 10:
                        bit = 8;
                        break;
                    case 11:
                        bit = 16;
                        break;
                    case 12:
                        bit = 32;
                        break;
                    case 13:
                        bit = 64;
                        break;
                    case 14:
                        bit = 128;
                        break;
                    case 15:
                        bit = 256;
                        break;
                    default:
                        break;
                }
                if ((Actor.unlocks & bit) == 0) {
                    pageUnlocked = false;
                } else {
                    font.palette = 0;
                    font.palette = 0;
                    font.drawText(bufferGraphics, text(1, 96 + page - 7), 120, 40, 3);
                }
            }
            if (!pageUnlocked) {
                font.palette = 2;
                font.drawText(bufferGraphics, text(1, 105), 120, 40, 3);
            }
            if (pageFirst == pageLast) {
                font.palette = 2;
                font.drawString(bufferGraphics, text(1, 106), 120, 80, 17);
                drawSoftKeys(bufferGraphics, 38, 34);
            } else {
                drawPageNumber();
            }
        }
        graphics.drawImage(buffer, 0, 0, 20);
        // Cutscene actors are drawn straight to the screen over the page, clipped to y 65–307, and
        // only for unlocked pages.
        if (cutsceneActive && pageUnlocked) {
            clipScreen(0, 65, 240, 243);
            drawCutsceneActors();
            // Page 12 places the hero at a fixed spot so that drawVortex, which centres on the
            // hero, swirls there.
            if (page == 12 && cutsceneSteps > 30) {
                hero.x = 31488;
                hero.y = 53760;
                drawVortex();
            }
            clipScreen(0, 0, 240, 320);
        }
    }

    private static void paintHelp() {
        // Help pages 0 to 2 show texts 77 to 79; left and right page through them with
        // wrap-around.
        stateTicks++;
        if ((keysPressed & 0x8000) != 0) {
            playSound(5);
            popState();
            redraw = -1;
            return;
        }
        if ((keysPressed & 0x1010) != 0) {
            playSound(-2);
            page--;
            if (page < pageFirst) {
                page = pageLast;
            }
            stateTicks = 1;
        } else if ((keysPressed & 0x2040) != 0) {
            playSound(-2);
            page++;
            if (page > pageLast) {
                page = pageFirst;
            }
            stateTicks = 1;
        }
        if (stateTicks == 1) {
            clipBuffer(0, 0, 240, 320);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 240, 320);
            menuSprites[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
            font.drawText(bufferGraphics, text(1, 77 + page), 120, 53, 17);
            drawPageNumber();
        }
        graphics.drawImage(buffer, 0, 0, 20);
    }

    private static void drawPageNumber() {
        // Draws the page arrows, then "n / m" counted from pageFirst: help page 1 of 0..2 reads "2
        // / 3".
        hudSprites[9].drawFrame(bufferGraphics, 4, 100, 314, 0, 0, 0);
        hudSprites[9].drawFrame(bufferGraphics, 0, 140, 314, 0, 0, 0);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(100, 310, 41, 10);
        font.palette = 0;
        font.drawString(bufferGraphics, new StringBuffer().append("").append(page - pageFirst + 1).append(" / ").append(pageLast - pageFirst + 1).toString(), 120,
                318, 33);
        drawSoftKeys(bufferGraphics, 31, 38);
    }

    public static final void openCredits() {
        creditOffsets = new int[49];
        int offset = 0;
        for (int line = 0; line < 49; line++) {
            creditOffsets[line] = -1;
            String s;
            if ((s = text(1, 110 + line)).length() == 0) {
                offset += 12;
            } else if (s.charAt(0) == '*') {
                offset += 20;
            } else if (s.charAt(0) == '-') {
                offset += 4;
            } else {
                creditOffsets[line] = offset;
                offset += 12;
            }
            creditLines[line] = s;
        }
        creditScroll = 0;
        stateTicks = 0;
        redraw = -1;
        state = 10;
        clipBuffer(0, 0, 260, 340);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(0, 0, 260, 340);
        for (int line = 0; line < 24; line++) {
            if (creditOffsets[line] != -1) {
                String s = creditLines[line];
                if (line == 2) {
                    s = new StringBuffer().append(s).append(version).toString();
                }
                font.palette = 0;
                font.drawString(bufferGraphics, s, 130, creditOffsets[line], 17);
            }
        }
    }

    private static void paintCredits() {
        stateTicks++;
        if ((keysPressed & 0x8000) != 0) {
            creditOffsets = null;
            playSound(5);
            popState();
            return;
        }
        if (keysHeld == 0) {
            creditScroll += 2;
        } else {
            creditScroll += 6;
        }
        if (creditScroll >= 925) {
            creditScroll = 0;
        }
        if (redraw != 0) {
            redraw = 0;
            clipScreen(0, 0, 240, 320);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 240, 320);
            drawSeparator(graphics, 24);
            drawSeparator(graphics, 295);
            drawSoftKeys(graphics, 31, 38);
        }
        clipScreen(0, 25, 240, 270);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 25, 240, 270);
        // Buffer is drawn at x -10, so its 260-pixel centre (130) lands on screen x 120; the
        // 150-wide image at x 45 has its centre (75) there too.
        graphics.drawImage(buffer, -10, 270 - creditScroll + 20, 20);
        graphics.drawImage(creditImage, 45, 270 - creditScroll + 20 + 340, 20);
    }

    private static void paintChapterSelect() {
        // Chapters hold three levels: with 5 levels unlocked chapterMax is (5-1)/3 = 1, and the
        // cursor starts on the chapter of the current level.
        if (stateTicks == 0) {
            chapterMax = (levelsUnlocked - 1) / 3;
            chapter = level / 3;
        }
        // With one level unlocked there is nothing to choose, and level select loads level 0 at
        // once.
        if (levelsUnlocked < 2) {
            state = 12;
            paintLevelSelect();
            return;
        }
        // Fire, digit 5 or key -7 (mask 0x14020) opens the level list of the chapter.
        if ((keysPressed & 0x14020) != 0) {
            playSound(5);
            pushState();
            state = 12;
            return;
        }
        if ((keysPressed & 0x8000) != 0) {
            playSound(5);
            popState();
            return;
        }
        if ((keysPressed & 0x404) != 0) {
            playSound(-2);
            chapter--;
            if (chapter < 0) {
                chapter = chapterMax;
            }
        }
        if ((keysPressed & 0x900) != 0) {
            playSound(-2);
            chapter++;
            if (chapter > chapterMax) {
                chapter = 0;
            }
        }
        stateTicks++;
        if (stateTicks == 1) {
            drawBackdrop(bufferGraphics);
            font.palette = 6;
            font.drawString(bufferGraphics, text(1, 0), 120, 86, 17);
            drawSeparator(bufferGraphics, 103);
            for (int i = 0; i < 4; i++) {
                // Locked chapters are drawn in the grey palette 7; the selected chapter is drawn
                // again in palette 9 every frame.
                drawChapterTitle(bufferGraphics, 113 + 30 * i, i, i > chapterMax ? 7 : 8);
            }
        }
        graphics.drawImage(buffer, 0, 0, 20);
        drawChapterTitle(graphics, 113 + 30 * chapter, chapter, 9);
        blinkTicks++;
        drawSoftKeys(graphics, 31, 32);
    }

    private static void drawChapterTitle(Graphics g, int y, int index, int palette) {
        font.palette = palette;
        font.drawString(g, text(1, 1 + index), 120, y, 17);
        font.drawString(g, text(1, 5 + index), 120, y + 12, 17);
    }

    private static void paintLevelSelect() {
        // Lists levels chapter*3 to the last unlocked one: chapter 1 with 5 levels unlocked offers
        // levels 3 and 4. On entry the current level is clamped into that range.
        survivalMode = false;
        int first = chapter * 3;
        int last;
        if ((last = (chapter + 1) * 3 - 1) > levelsUnlocked - 1) {
            last = levelsUnlocked - 1;
        }
        if (stateTicks == 0) {
            if (level < first) {
                level = first;
            }
            if (level > last) {
                level = last;
            }
        }
        // Chapter 3 holds only level 9, so it skips the list and loads it directly, as does a
        // profile with only one level.
        if (chapter != 3 && levelsUnlocked >= 2) {
            if ((keysPressed & 0x14020) != 0) {
                playSound(5);
                pushState();
                // A level chosen from the list never uses a checkpoint left from an earlier visit.
                checkpointLevel = -1;
                state = 15;
                return;
            }
            if ((keysPressed & 0x8000) != 0) {
                playSound(5);
                popState();
                return;
            }
            if ((keysPressed & 0x404) != 0) {
                playSound(-2);
                level--;
                if (level < first) {
                    level = last;
                }
            }
            if ((keysPressed & 0x900) != 0) {
                playSound(-2);
                level++;
                if (level > last) {
                    level = first;
                }
            }
            stateTicks++;
            if (stateTicks == 1) {
                drawBackdrop(bufferGraphics);
                drawChapterTitle(bufferGraphics, 99, chapter, 6);
                font.palette = 6;
                font.drawString(bufferGraphics, text(1, 9), 120, 146, 17);
                drawSeparator(bufferGraphics, 163);
                for (int i = 0; i < 3; i++) {
                    font.palette = i + first > last ? 7 : 8;
                    font.drawString(bufferGraphics, text(1, 10 + i + first), 120, 169 + 16 * i, 17);
                }
            }
            graphics.drawImage(buffer, 0, 0, 20);
            int row = level - first;
            font.palette = 9;
            font.drawString(graphics, text(1, 10 + level), 120, 169 + 16 * row, 17);
            blinkTicks++;
            drawSoftKeys(graphics, 31, 32);
            return;
        }
        checkpointLevel = -1;
        state = 15;
        paintLevelLoading();
    }

    private static void paintSurvivalLoading() {
        // Frame 1 frees the level and draws the loading text, so that text is visible during the
        // slow load of map 10 in frame 2. Afterwards "press a key" (text 159) blinks in 3 frames
        // of every 8.
        stateTicks++;
        if (stateTicks == 1) {
            unloadLevel();
            System.gc();
        }
        if (stateTicks == 1 || redraw != 0) {
            clipScreen(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            font.palette = 0;
            font.drawString(graphics, text(1, 68), 235, 315, 40);
            font.palette = 8;
            font.drawString(graphics, text(1, 44), 120, 160, 17);
        }
        if (stateTicks == 2) {
            frameStart = System.currentTimeMillis();
            loadMap(10);
            syncRecords(true);
            blockInput(10);
        }
        if (stateTicks > 2) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 303, 240, 17);
            if (stateTicks % 8 > 4) {
                font.palette = 0;
                font.drawString(graphics, text(1, 159), 120, 315, 33);
            }
            if (keysHeld != 0) {
                resetSurvival(2);
            }
        }
    }

    // Bit 1 resets the saved survival run, bit 2 starts playing.
    private static void resetSurvival(int parts) {
        if ((parts & 1) != 0) {
            // Bit 1 sets the saved run to wave 1 with 100 health, 100 sand, 600 ticks (1:00) and
            // no score.
            survivalWave = 1;
            savedHealth = 100;
            savedSand = 100;
            savedTime = 600;
            savedScore = 0;
        }
        if ((parts & 2) != 0) {
            // Bit 2 blocks keys for 10 frames and forces a full world and screen redraw before
            // play.
            blockInput(10);
            fullRedraw = true;
            clearScreen = true;
            state = 16;
            survivalPhase = 0;
            survivalTicks = 0;
            playSound(3);
        }
    }

    private static void paintLevelLoading() {
        // Same sequence as survival loading, but the map number equals the level and the actors
        // are spawned during the load.
        stateTicks++;
        if (stateTicks == 1) {
            unloadLevel();
            System.gc();
        }
        if (stateTicks == 1 || redraw != 0) {
            clipScreen(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            font.palette = 0;
            font.drawString(graphics, text(1, 68), 235, 315, 40);
            chapter = level / 3;
            drawChapterTitle(graphics, 56, chapter, 8);
            font.palette = 8;
            font.drawString(graphics, text(1, 10 + level), 120, 172, 17);
        }
        if (stateTicks == 2) {
            frameStart = System.currentTimeMillis();
            loadMap(0 + level);
            resetLevel(2);
            syncRecords(true);
            blockInput(10);
        }
        if (stateTicks > 2) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 303, 240, 17);
            if (stateTicks % 8 > 4) {
                font.palette = 0;
                font.drawString(graphics, text(1, 159), 120, 315, 33);
            }
            if (keysHeld != 0) {
                resetLevel(4);
            }
        }
    }

    // Bit 1 clears the checkpoint and actors, bit 2 spawns the actors, bit 4 starts playing.
    private static void resetLevel(int parts) {
        if ((parts & 1) != 0) {
            // Bit 1 clears the checkpoint and the actors, bit 2 spawns the actors and zeroes the
            // level statistics, and bit 4 starts play with music 1 for levels 0 and 1, 2 for
            // levels 4 and 7 and 3 for the rest.
            clearCheckpoint();
            clearActors();
        }
        if ((parts & 2) != 0) {
            spawnActors();
            deaths = 0;
            killCount = 0;
            bonusCount = 0;
            playTicks = 0;
        }
        if ((parts & 4) != 0) {
            blockInput(10);
            fullRedraw = true;
            clearScreen = true;
            state = 16;
            switch (level) {
                case 0:
                case 1:
                    playSound(1);
                    return;
                case 4:
                case 7:
                    playSound(2);
                    return;
                default:
                    playSound(3);
                    break;
            }
        }
    }

    private static void paintSurvival() {
        // Phase 0 is the wave intro, 1 play, 2 results and 3 the ending after wave 15.
        switch (survivalPhase) {
            case 0:
                survivalIntro();
                return;
            case 1:
                survivalPlay();
                return;
            case 2:
                survivalResults();
                return;
            case 3:
                survivalEnding();
                break;
            default:
                break;
        }
    }

    private static void survivalIntro() {
        // On the first frame, survivalWave is set to 0 for one spawnActors pass. That pass creates
        // the actors listed before the first wave marker, including the hero. The second pass,
        // with the real wave, skips those and creates only the entries after this wave's marker.
        survivalTicks++;
        if (survivalTicks == 1) {
            clearCheckpoint();
            clearActors();
            int wave = survivalWave;
            survivalWave = 0;
            spawnActors();
            survivalWave = wave;
            spawnActors();
            // At least 1 health is given back, so a run saved at 0 does not start dead.
            if (savedHealth <= 0) {
                savedHealth = 1;
            }
            hero.health = savedHealth;
            hero.props[5] = savedSand;
            timeLeft = savedTime;
            totalScore = savedScore;
            syncRecords(true);
        }
        updateCameraGoal();
        renderWorld();
        drawHud();
        // Frames 1 to 19 show the wave number and the time left, frames 20 to 29 show text 62, and
        // fire skips ahead in either stage. After that, play begins with the wave counters
        // cleared.
        if (survivalTicks < 20) {
            if ((keysPressed & 0x4020) != 0) {
                survivalTicks = 20;
            }
            font.palette = 0;
            font.drawString(graphics, text(1, 44), 120, 135, 17);
            font.drawString(graphics, new StringBuffer().append(text(1, 45)).append(" ").append(survivalWave).append("/").append(15).toString(),
                    120, 150, 17);
            // Time is shown as if ten ticks made a second: 1234 ticks read 2:03.
            int minutes = timeLeft / 10 / 60;
            int seconds = timeLeft / 10 % 60;
            font.drawString(graphics,
                    new StringBuffer().append(text(1, 60)).append(minutes).append(":").append(seconds / 10).append(seconds % 10)
                    .toString(), 120, 165, 17);
            return;
        }
        if (survivalTicks < 30) {
            if ((keysPressed & 0x4020) != 0) {
                survivalTicks = 30;
            }
            font.palette = 0;
            font.drawString(graphics, text(1, 62), 120, 150, 17);
            return;
        }
        survivalPhase = 1;
        waveBonus = 0;
        waveTime = 0;
        waveScore = 0;
        endReason = 0;
        survivalTicks = 0;
    }

    private static void survivalPlay() {
        // Key -7 pauses, but not during a cutscene or while the end banner shows.
        if (!cutsceneActive && endReason == 0 && (keysPressed & 0x10000) != 0) {
            playSound(5);
            pushState();
            state = 17;
            setMenu(5, 1);
            redraw = -1;
            return;
        }
        waveTime++;
        if (timeLeft > 0) {
            timeLeft--;
        }
        updateActors();
        updateCameraGoal();
        renderWorld();
        drawHud();
        animateActors();
        if (endReason == 0) {
            // The run ends when the hero is in state 9 with its animation done (reason 1), or when
            // the time reaches 0 (reason 2). The banner shows text 63 or 64.
            if (hero.state == 9 && hero.isAnimDone()) {
                endReason = 1;
                playSound(-2);
            }
            if (timeLeft == 0) {
                endReason = 2;
                playSound(-2);
            }
        }
        if (endReason != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 262, 240, 58);
            graphics.setColor(7829367);
            graphics.drawLine(0, 261, 240, 261);
            graphics.setColor(16777215);
            graphics.drawLine(0, 260, 240, 260);
            font.palette = 0;
            font.drawText(graphics, text(1, 63 + endReason - 1), 120, 287, 3);
            drawSoftKeys(graphics, 24, 23);
            // Left soft key gives up: the run is reset and the player quits to the menu. Right
            // soft key restarts from wave 1 at once.
            if ((keysPressed & 0x8000) != 0) {
                resetSurvival(1);
                playSound(5);
                menuAction(24);
                return;
            }
            if ((keysPressed & 0x10000) != 0) {
                resetSurvival(255);
            }
            return;
        }
        // The wave is won when no enemies or spawners are left, or when the cheat is on and key 55
        // (mask 0x80) is pressed. A 10-frame banner then leads into the results.
        if (survivalTicks == 0 && (enemyCount == 0 && spawnerCount == 0 || cheatMode && (keysPressed & 0x80) != 0)) {
            survivalTicks = 10;
        }
        if (survivalTicks > 0) {
            font.palette = 0;
            font.drawString(graphics, new StringBuffer().append(text(1, 57)).append(survivalWave).append(text(1, 58)).toString(), 120, 150, 17);
            survivalTicks--;
            if (survivalTicks == 0) {
                survivalPhase = 2;
                blockInput(10);
            }
        }
    }

    private static void survivalResults() {
        // Runs once. The score is 1000 per wave number, 100 per whole second left and 100 per
        // bonus: wave 3 with 350 ticks left and 2 bonuses gives 3000 + 3500 + 200 = 6700.
        if (survivalTicks == 0) {
            survivalTicks = 1;
            waveTime = timeLeft / 10;
            waveScore = 1000 * survivalWave + 100 * waveTime + 100 * waveBonus;
            timeLeft += 400;
            totalScore += waveScore;
            if (highScore < totalScore) {
                highScore = totalScore;
                syncRecords(true);
            }
            // The hero's state is stored so the next wave's intro can restore it.
            savedHealth = hero.health;
            savedSand = hero.props[5];
            savedTime = timeLeft;
            savedScore = totalScore;
            clipBuffer(0, 0, 240, 320);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            menuSprites[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
            menuSprites[2].drawFrame(bufferGraphics, 1, 120, 320, 0, 0, 0);
            font.palette = 12;
            font.drawString(bufferGraphics, new StringBuffer().append(text(1, 57)).append(survivalWave).append(text(1, 58)).toString(), 120, 70, 17);
            font.palette = 0;
            drawScoreLine(bufferGraphics, 95, text(1, 59), 1000 * survivalWave);
            drawScoreLine(bufferGraphics, 110, new StringBuffer().append(text(1, 49)).append(waveBonus).toString(), 100 * waveBonus);
            drawScoreLine(bufferGraphics, 125, new StringBuffer().append(text(1, 60)).append(waveTime).append(text(1, 51)).toString(), 100 * waveTime);
            drawSeparator(bufferGraphics, 140);
            drawScoreLine(bufferGraphics, 145, text(1, 53), waveScore);
            font.drawString(bufferGraphics, new StringBuffer().append(text(1, 61)).append(40).append(text(1, 51)).toString(), 120, 170, 17);
            font.drawString(bufferGraphics, new StringBuffer().append(text(1, 56)).append(": ").append(totalScore).toString(), 120, 195, 17);
            if (highScore == totalScore) {
                font.palette = 12;
                font.drawString(bufferGraphics, text(1, 54), 120, 210, 17);
            }
            drawSoftKeys(bufferGraphics, 38, 34);
            redraw = -1;
        }
        if (redraw != 0) {
            redraw = 0;
            graphics.drawImage(buffer, 0, 0, 20);
        }
        // Confirming after wave 15 goes to the ending. A wave at or above survivalUnlocked resets
        // the run and returns to the menu with text 69 for 5 s. Any other wave moves on to the
        // next one.
        if ((keysPressed & 0x14020) != 0) {
            blockInput(10);
            if (survivalWave == 15) {
                resetSurvival(1);
                survivalTicks = 0;
                survivalPhase = 3;
                return;
            }
            if (survivalWave >= survivalUnlocked) {
                resetSurvival(1);
                checkpointLevel = -1;
                unloadLevel();
                while (menuId != 0) {
                    popState();
                }
                showMessage(text(1, 69), 5000L, state);
                return;
            }
            survivalWave++;
            survivalPhase = 0;
            survivalTicks = 0;
            hudDirty = -1;
        }
    }

    private static void survivalEnding() {
        // The ending image (story frame 0 from /s0 entry 3) is loaded, drawn into buffer and
        // dropped again, to keep memory low.
        if (survivalTicks == 0) {
            survivalTicks = 1;
            clipBuffer(0, 0, 240, 320);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            openArchive("/s0", false);
            byte[] data = readEntry(3, false);
            closeArchive();
            menuSprites[3] = new Sprite();
            menuSprites[3].load(data, 0);
            menuSprites[3].drawFrame(bufferGraphics, 0, 120, 160, 0, 0, 0);
            menuSprites[3] = null;
            System.gc();
            menuSprites[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
            menuSprites[2].drawFrame(bufferGraphics, 1, 120, 320, 0, 0, 0);
            font.palette = 0;
            font.drawText(bufferGraphics, text(1, 72), 120, 296, 33);
            drawSoftKeys(bufferGraphics, 38, 34);
            redraw = -1;
        }
        if (redraw != 0) {
            redraw = 0;
            graphics.drawImage(buffer, 0, 0, 20);
        }
        if ((keysPressed & 0x14020) != 0) {
            playSound(5);
            // The first time, unlock bit 256 opens gallery page 15 once; after that the player
            // returns to the main menu with a one-frame message.
            Actor.unlocks |= 0x100;
            if ((bonusUnlocks & 0x100) == 0) {
                bonusUnlocks |= 0x100;
                syncRecords(true);
                openGallery(1, 15);
            } else {
                syncRecords(true);
                unloadLevel();
                while (menuId != 0) {
                    popState();
                }
                showMessage(text(1, 75), 0L, state);
            }
            blockInput(10);
            redraw = -1;
        }
    }

    private static void paintGame() {
        // With the cheat on, key 42 (mask 0x40000) refills health and sand and sets power.
        if (cheatMode && endReason == 0 && (keysPressed & 0x40000) != 0) {
            hero.health = 100;
            hero.props[5] = 100;
            Actor.powered = true;
        }
        if (survivalMode) {
            paintSurvival();
            return;
        }
        if (!cutsceneActive && endReason == 0 && (keysPressed & 0x10000) != 0) {
            playSound(5);
            pushState();
            state = 17;
            setMenu(5, 1);
            redraw = -1;
            return;
        }
        updateActors();
        // updateActors can run an event that ends the level and changes state; the rest of the
        // frame is then skipped.
        if (state != 16) {
            return;
        }
        updateCameraGoal();
        renderWorld();
        // During cutscenes the letterbox replaces the HUD, and the play time only counts outside
        // them.
        if (cutsceneActive) {
            drawCutsceneBars();
        } else {
            drawHud();
            if (endReason == 0) {
                playTicks++;
            }
        }
        animateActors();
        if (clearScreen) {
            clearScreen = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            hudDirty = -1;
        }
        // Death is the hero in state 9 with its animation done; the banner then waits for a soft
        // key.
        if (endReason == 0 && hero.state == 9 && hero.isAnimDone()) {
            endReason = 1;
            playSound(-2);
        }
        if (endReason == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 262, 240, 58);
            graphics.setColor(7829367);
            graphics.drawLine(0, 261, 240, 261);
            graphics.setColor(16777215);
            graphics.drawLine(0, 260, 240, 260);
            font.palette = 0;
            font.drawText(graphics, text(1, 76), 120, 287, 3);
            drawSoftKeys(graphics, 24, 37);
            if ((keysPressed & 0x8000) != 0) {
                playSound(5);
                menuAction(24);
                return;
            }
            // Retry respawns from the last checkpoint: the actors are rebuilt (spawnActors
            // restores the saved states) and the death adds 500 to the penalty. In level 9 the
            // second death also starts cutscene 1.
            if ((keysPressed & 0x10000) != 0) {
                deaths++;
                clearActors();
                spawnActors();
                resetLevel(4);
                if (level == 9 && deaths == 2) {
                    startCutscene(1);
                }
            }
            return;
        }
        // With the cheat on, key 55 (mask 0x80) finishes the level.
        if (cheatMode && (keysPressed & 0x80) != 0) {
            completeLevel(0);
            return;
        }
    }

    private static void animateActors() {
        // While frozen only the hero animates. Otherwise actors animate only when on screen,
        // except main-list actors with flag 0x40000000, which always animate.
        if (Actor.frozen) {
            hero.animate();
            return;
        }
        for (int i = 0; i < propCount; i++) {
            if (propActors[i].isOnScreen(1)) {
                propActors[i].animate();
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].flags & 0x40000000) != 0 || actors[i].isOnScreen(1)) {
                actors[i].animate();
            }
        }
        for (int i = 0; i < frontCount; i++) {
            if (frontActors[i].isOnScreen(1)) {
                frontActors[i].animate();
            }
        }
    }

    private static void paintPauseMenu() {
        // On redraw the world is repainted, darkened with black diagonals every 2 pixels and
        // framed. The menu panel is composed in buffer at 53..186 × 102..217 and copied through a
        // clip every frame.
        stateTicks++;
        if (stateTicks == 1 || redraw != 0) {
            System.gc();
            if (redraw != 0) {
                renderWorld();
                if (cutsceneActive) {
                    drawCutsceneBars();
                } else {
                    drawHud();
                }
                clipScreen(0, 0, 240, 320);
                graphics.setColor(0);
                for (int x = -320; x < 240; x += 2) {
                    graphics.drawLine(x, 0, x + 320, 320);
                }
                menuSprites[2].drawFrame(graphics, 3, 120, 160, 0, 0, 0);
                drawSoftKeys(graphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
                redraw = 0;
            }
            bufferGraphics.setColor(2826511);
            bufferGraphics.fillRect(53, 102, 134, 116);
            drawMenu(bufferGraphics, 160);
            bufferGraphics.setColor(4207126);
            bufferGraphics.drawRect(53, 102, 133, 115);
            menuSprites[2].drawFrame(bufferGraphics, 3, 120, 160, 0, 0, 0);
            // The menu panel overwrote buffer's tiles, so the world buffer and the HUD are rebuilt
            // in full on resume.
            fullRedraw = true;
            hudDirty = -1;
        }
        clipScreen(53, 102, 134, 116);
        graphics.drawImage(buffer, 0, 0, 20);
        drawMenuCursor(graphics, 160);
        handleMenuInput();
    }

    private static void completeLevel(int value) {
        // Sets the gallery bit 2 << level for levels 0 to 6, saves, and goes to the story screen
        // with tick -1 so its first frame sees 0.
        if (cutsceneActive) {
            endCutscene();
        }
        int bit = 0;
        switch (level) {
            case 0:
                bit = 2;
                break;
            case 1:
                bit = 4;
                break;
            case 2:
                bit = 8;
                break;
            case 3:
                bit = 16;
                break;
            case 4:
                bit = 32;
                break;
            case 5:
                bit = 64;
                break;
            case 6:
                bit = 128;
                break;
            default:
                break;
        }
        Actor.unlocks |= bit;
        syncRecords(true);
        state = 18;
        stateTicks = -1;
    }

    private static void paintStory() {
        // Levels 0, 1, 2, 4, 5, 8 and 9 have a story (indexes 0 to 6); the others go straight to
        // the results screen.
        stateTicks++;
        System.gc();
        if (stateTicks == 0) {
            storyIndex = -1;
            storyPage = 0;
            if (level == 0) {
                storyIndex = 0;
            }
            if (level == 1) {
                storyIndex = 1;
            }
            if (level == 2) {
                storyIndex = 2;
            }
            if (level == 4) {
                storyIndex = 3;
            }
            if (level == 5) {
                storyIndex = 4;
            }
            if (level == 8) {
                storyIndex = 5;
            }
            if (level == 9) {
                storyIndex = 6;
            }
            if (storyIndex < 0) {
                state = 19;
                stateTicks = -1;
                return;
            }
            clipBuffer(0, 0, 240, 320);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 240, 320);
            // The level is freed first to make room for the story image, which is loaded, drawn
            // into buffer and dropped again.
            unloadLevel();
            openArchive("/s0", false);
            byte[] data = readEntry(3, false);
            closeArchive();
            menuSprites[3] = new Sprite();
            menuSprites[3].load(data, 0);
            menuSprites[3].drawFrame(bufferGraphics, storyImage[storyIndex], 120, 144, 0, 0, 0);
            menuSprites[3] = null;
            System.gc();
            menuSprites[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
            menuSprites[2].drawFrame(bufferGraphics, 1, 120, 320, 0, 0, 0);
        }
        if (stateTicks == 1) {
            playSound(0);
        }
        // Any new key turns the page; after the last page the results screen follows.
        if (keysPressed != 0) {
            storyPage++;
            if (storyPage >= storyPageCount[storyIndex]) {
                state = 19;
                stateTicks = -1;
                return;
            }
            stateTicks = 1;
        }
        if (stateTicks == 1 || redraw != 0) {
            graphics.drawImage(buffer, 0, 0, 20);
            font.palette = 8;
            font.drawText(graphics, text(1, storyTextStart[storyIndex] + storyPage), 120, 286, 33);
            drawSoftKeys(graphics, 38, 34);
        }
    }

    private static void drawScoreLine(Graphics g, int y, String label, int value) {
        // Label left-aligned at x 10 and value right-aligned at x 230.
        font.drawString(g, label, 10, y, 20);
        font.drawString(g, new StringBuffer().append("").append(value).toString(), 230, y, 24);
    }

    private static void paintLevelResults() {
        stateTicks++;
        // Score: 1000 × (level+1) + 50 per kill + 100 per bonus - play seconds - 500 per death,
        // never below 0. Level 2 with 10 kills, 3 bonuses, 1200 ticks and 1 death gives 3000 + 500
        // + 300 - 120 - 500 = 3180.
        if (stateTicks == 0) {
            levelScore = 1000 * (1 + level) + 50 * killCount + 100 * bonusCount - playTicks / 10 - 500 * deaths;
            if (levelScore < 0) {
                levelScore = 0;
            }
            newRecord = false;
            if (levelScore > bestScores[level]) {
                bestScores[level] = levelScore;
                newRecord = true;
                syncRecords(true);
            }
            // Finishing level n unlocks level n+1 (levelsUnlocked n+2), but never more than 10.
            if (levelsUnlocked <= level + 1) {
                levelsUnlocked = level + 2;
            }
            if (levelsUnlocked > 10) {
                levelsUnlocked = 10;
            }
            clipBuffer(0, 0, 240, 320);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            menuSprites[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
            menuSprites[2].drawFrame(bufferGraphics, 1, 120, 320, 0, 0, 0);
            font.palette = 12;
            font.drawString(bufferGraphics, text(1, 46), 120, 55, 17);
            font.palette = 0;
            drawScoreLine(bufferGraphics, 80, text(1, 47), 1000 * (1 + level));
            drawScoreLine(bufferGraphics, 95, new StringBuffer().append(text(1, 48)).append(killCount).toString(), 50 * killCount);
            drawScoreLine(bufferGraphics, 110, new StringBuffer().append(text(1, 49)).append(bonusCount).toString(), 100 * bonusCount);
            int seconds = playTicks / 10;
            drawScoreLine(bufferGraphics, 125, new StringBuffer().append(text(1, 50)).append(seconds).append(text(1, 51)).toString(), -seconds);
            drawScoreLine(bufferGraphics, 140, new StringBuffer().append(text(1, 52)).append(deaths).toString(), -500 * deaths);
            drawSeparator(bufferGraphics, 180);
            drawScoreLine(bufferGraphics, 165, text(1, 53), levelScore);
            font.palette = 12;
            int y = 190;
            if (newRecord) {
                font.drawString(bufferGraphics, text(1, 54), 120, 190, 17);
                y = 205;
            }
            int rank;
            if (levelScore < rankLow[level]) {
                rank = 107;
            } else if (levelScore < rankHigh[level]) {
                rank = 108;
            } else {
                rank = 109;
            }
            font.drawString(bufferGraphics, text(1, rank), 120, y, 17);
            drawSoftKeys(bufferGraphics, 38, 34);
            redraw = -1;
        }
        if (redraw != 0) {
            redraw = 0;
            graphics.drawImage(buffer, 0, 0, 20);
        }
        if ((keysPressed & 0x14020) != 0) {
            int bit = 0;
            int galleryPage = 0;
            switch (level) {
                case 0:
                    bit = 2;
                    galleryPage = 8;
                    break;
                case 1:
                    bit = 4;
                    galleryPage = 9;
                    break;
                case 2:
                    bit = 8;
                    galleryPage = 10;
                    break;
                case 3:
                    bit = 16;
                    galleryPage = 11;
                    break;
                case 4:
                    bit = 32;
                    galleryPage = 12;
                    break;
                case 5:
                    bit = 64;
                    galleryPage = 13;
                    break;
                case 6:
                    bit = 128;
                    galleryPage = 14;
                    break;
                default:
                    break;
            }
            // Each of levels 0 to 6 opens its gallery scene (pages 8 to 14) the first time only.
            // Level 9 returns to the main menu and shows notice text 71, which leads to state 22.
            // Any other level loads the next one.
            if ((bonusUnlocks & bit) != 0) {
                bit = 0;
            }
            bonusUnlocks |= bit;
            syncRecords(true);
            if (bit != 0) {
                openGallery(1, galleryPage);
                return;
            }
            if (level == 9) {
                while (menuId != 0) {
                    popState();
                }
                stateTicks = -1;
                showMessage(text(1, 71), -1L, 22);
                return;
            }
            level++;
            state = 15;
            stateTicks = 0;
        }
    }

    // A negative duration shows a notice that waits for a key.
    private static void showMessage(String message, long duration, int returnState) {
        // Any duration of 0 or more shows a timed banner; 0 itself closes after one frame.
        messageText = message;
        messageDuration = duration;
        messageStart = -1L;
        nextState = returnState;
        if (duration < 0L) {
            state = 21;
            redraw = -1;
            return;
        }
        state = 20;
        redraw = 1;
    }

    private static void drawBanner(int top, int bottom) {
        // Filled strip from top to bottom with a black line at each edge.
        graphics.setColor(-61167);
        graphics.fillRect(0, top, 240, bottom - top);
        graphics.setColor(-16777216);
        graphics.drawLine(0, top, 240, top);
        graphics.drawLine(0, bottom, 240, bottom);
    }

    private static void paintMessage() {
        // Bit 2 clears the screen. The first frame also darkens what is behind the banner with
        // diagonal lines.
        if ((redraw & 2) != 0) {
            redraw &= ~2;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (messageStart < 0L) {
            graphics.setColor(11154227);
            for (int x = -320; x < 240; x += 2) {
                graphics.drawLine(x, 0, x + 320, 320);
            }
        }
        if ((redraw & 1) != 0) {
            redraw &= ~1;
            // measure sets Sprite.textHeight, so the banner is 40 pixels taller than the text and
            // centred on y 160.
            font.measure(messageText);
            drawBanner(160 - Sprite.textHeight / 2 - 20, 160 + Sprite.textHeight / 2 + 20);
            font.palette = 0;
            font.drawText(graphics, messageText, 120, 160, 3);
        }
        long now = System.currentTimeMillis();
        if (messageStart < 0L) {
            messageStart = now;
        }
        // Any key closes the banner once it has been up for 1 s, and the timeout closes it
        // regardless.
        if (keysPressed != 0 && now - messageStart >= 1000L || now - messageStart >= messageDuration) {
            state = nextState;
            redraw = -1;
        }
    }

    private static void paintNotice() {
        // The notice page is composed once in buffer, then waits for fire, digit 5 or key -7.
        if (redraw != 0) {
            clipBuffer(0, 0, 240, 320);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 240, 320);
            menuSprites[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
            menuSprites[2].drawFrame(bufferGraphics, 1, 120, 320, 0, 0, 0);
            font.palette = 12;
            font.drawText(bufferGraphics, messageText, 120, 160, 3);
            drawSoftKeys(bufferGraphics, 38, 34);
        }
        if (redraw != 0) {
            redraw = 0;
            graphics.drawImage(buffer, 0, 0, 20);
        }
        if ((keysPressed & 0x14020) != 0) {
            playSound(5);
            state = nextState;
            redraw = -1;
        }
    }

    public static final void addBonus(int message) {
        // Survival pickups count toward the wave bonus and level pickups toward the level bonus;
        // both show a HUD text for 30 frames.
        if (survivalMode) {
            waveBonus++;
        } else {
            bonusCount++;
        }
        playSound(-2);
        setHudMessage(message, 30);
    }

    public static final void setHudMessage(int message, int ticks) {
        hudMessage = message;
        hudMessageTicks = ticks;
    }

    public static final void showHint(int id) {
        // Setting the high half of hudDirty redraws the bottom panel and all the bars.
        hintId = id;
        hudDirty |= 0xffff0000;
    }

    public static final void hideHint() {
        hintId = -1;
        hudDirty |= 0xffff0000;
    }

    private static void drawHud() {
        // Redraws only the parts whose bits are set or whose values changed since the last frame,
        // then clears hudDirty.
        if (hudMessageTicks > 0) {
            hudMessageTicks--;
        } else {
            hudMessage = -1;
        }
        if (hudMessageShown != hudMessage) {
            hudDirty |= 3;
        }
        int health;
        // Bars are 151 pixels for 100 points: health 40 draws 60 pixels, and the result is clamped
        // to 0..151.
        if ((health = hero.health * 151 / 100) < 0) {
            health = 0;
        }
        if (health > 151) {
            health = 151;
        }
        if (healthShown != health) {
            hudDirty |= 0x20000;
            // Any health change after the first draw starts a flash. Choosing 5 or 6 by the
            // current parity keeps the highlight's on/off phase continuous as the count falls.
            if (healthShown >= 0) {
                if ((healthFlash & 1) != 0) {
                    healthFlash = 5;
                } else {
                    healthFlash = 6;
                }
                healthFlashFrom = 0;
                healthFlashTo = health;
            }
        }
        if (healthFlash > 0) {
            healthFlash--;
            hudDirty |= 0x20000;
        }
        int sand;
        if ((sand = hero.props[5] * 151 / 100) < 0) {
            sand = 0;
        }
        if (sand > 151) {
            sand = 151;
        }
        if (sandShown != sand) {
            hudDirty |= 0x40000;
            // Sand flashes only on jumps of more than 4 pixels, so slow drain does not blink.
            if (sandShown >= 0 && Math.abs(sandShown - sand) > 4) {
                if ((sandFlash & 1) != 0) {
                    sandFlash = 5;
                } else {
                    sandFlash = 6;
                }
                sandFlashFrom = 0;
                sandFlashTo = sand;
            }
        }
        if (sandFlash > 0) {
            sandFlash--;
            hudDirty |= 0x40000;
        }
        if (powerShown != Actor.powered) {
            hudDirty |= 0x80000;
        }
        clipScreen(0, 0, 240, 320);
        if (panelMode != 0) {
            if (panelMode == 1) {
                panelHeight++;
                if (panelHeight >= 4) {
                    panelMode = 2;
                }
            }
            if (panelMode == 3) {
                panelHeight--;
                if (panelHeight <= 0) {
                    panelMode = 0;
                    hudDirty |= 0xffff0000;
                }
            }
            if (panelHeight > 0) {
                // The top panel grows down from y 18. The bottom panel rises from y 302, or fills
                // the area down to y 256 while a hint shows.
                int height = panelHeight * 8;
                int top = 302 - height;
                graphics.setColor(0);
                graphics.fillRect(0, 18, 240, height);
                if (hintId >= 0) {
                    height = 256 - top;
                }
                if (height > 0) {
                    graphics.fillRect(0, top, 240, height);
                }
            }
        }
        Sprite hud = menuSprites[1];
        if ((hudDirty & 1) != 0) {
            hud.drawFrame(graphics, 1, 118, 0, 0, 0, 0);
        }
        for (int slot = 0; slot < 3; slot++) {
            int item = 0;
            // Slots above the item count draw as empty (item 0).
            if (Actor.itemCount >= slot) {
                item = Actor.items[slot];
            }
            if ((hudDirty & 1) != 0) {
                hudItems[slot] = -1;
            }
            if (item != hudItems[slot]) {
                hud.drawPart(graphics, 1, 5 + slot * 20, 0, 0);
                Sprite icons = hudSprites[9];
                switch (item) {
                    case 1:
                        {
                            // Animated item: redrawn every frame.
                            item = -1;
                            // frameCount % 4 gives 0, 1, 2, 3, and folding 3 to 1 gives the frame
                            // sequence 0, 1, 2, 1.
                            int frame;
                            if ((frame = frameCount % 4) > 2) {
                                frame = 4 - frame;
                            }
                            hudSprites[15].drawFrame(graphics, frame, 17 + slot * 20, 10, 0, 0, 0);
                            break;
                        }
                    case 2:
                        icons.drawFrame(graphics, 2, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 4:
                        icons.drawFrame(graphics, 4, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 5:
                        icons.drawFrame(graphics, 8, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 6:
                        icons.drawFrame(graphics, 0, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 8:
                        icons.drawFrame(graphics, 6, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 9:
                        icons.drawFrame(graphics, 3, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 10:
                        icons.drawFrame(graphics, 1, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                hudItems[slot] = item;
            }
        }
        if ((hudDirty & 2) != 0) {
            // Without a full frame redraw, only the message strip is cleared before the new text.
            if ((hudDirty & 1) == 0) {
                graphics.setColor(2826511);
                graphics.fillRect(66, 0, 102, 11);
            }
            if (hudMessage >= 0) {
                font.palette = 13;
                font.drawString(graphics, text(1, hudMessage), 141, 1, 17);
            }
            hudMessageShown = hudMessage;
        }
        hud.drawFrame(graphics, 0, 118, 0, 0, 0, 0);
        if (survivalMode) {
            // The survival clock uses the system font at the top right, in the same
            // ten-ticks-a-second format as the intro.
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.setColor(16777215);
            int minutes = timeLeft / 10 / 60;
            int seconds = timeLeft / 10 % 60;
            graphics.drawString(new StringBuffer().append("").append(minutes).append(":").append(seconds / 10).append(seconds % 10)
                    .toString(), 236, 20, 24);
        }
        if (hintId >= 0) {
            // A hint replaces the bars with a panel from y 256, showing bank 3 text.
            if ((hudDirty & 0x10000) != 0) {
                graphics.setColor(2826511);
                graphics.fillRect(0, 256, 240, 64);
                graphics.setColor(6112796);
                graphics.drawLine(0, 257, 240, 257);
                graphics.setColor(0);
                graphics.drawLine(0, 256, 240, 256);
                font.palette = 0;
                font.drawText(graphics, text(3, hintId), 120, 288, 3);
                hud.drawPart(graphics, 18, 232, 314, 0);
            }
        } else {
            if ((hudDirty & 0x10000) != 0) {
                hud.drawFrame(graphics, 3, 118, 320, 0, 0, 0);
            }
            if ((hudDirty & 0x20000) != 0) {
                // Each bar is three lines: a bright middle between two darker edges. The filled
                // part runs from x 48, the rest up to x 201 in a dim colour, and a marker sits at
                // the end.
                if (health > 0) {
                    graphics.setColor(12255232);
                    graphics.drawLine(48, 308, 48 + health, 308);
                    graphics.drawLine(48, 310, 48 + health, 310);
                    graphics.setColor(16056320);
                    graphics.drawLine(48, 309, 48 + health, 309);
                }
                graphics.setColor(5177344);
                graphics.drawLine(48 + health, 308, 201, 308);
                graphics.drawLine(48 + health, 310, 201, 310);
                graphics.setColor(8781824);
                graphics.drawLine(48 + health, 309, 201, 309);
                // On odd flash frames a white highlight covers the bar from 0 to the new width
                // plus 2 pixels.
                if (healthFlash % 2 == 1) {
                    graphics.setColor(13421772);
                    graphics.drawLine(48 + healthFlashFrom, 308, 48 + healthFlashTo + 2, 308);
                    graphics.drawLine(48 + healthFlashFrom, 310, 48 + healthFlashTo + 2, 310);
                    graphics.setColor(16777215);
                    graphics.drawLine(48 + healthFlashFrom, 309, 48 + healthFlashTo + 2, 309);
                }
                if (health > 0) {
                    hud.drawFrame(graphics, 5, 48 + health, 308, 0, 0, 0);
                }
                healthShown = health;
            }
            if ((hudDirty & 0x40000) != 0) {
                if (sand > 0) {
                    graphics.setColor(47093);
                    graphics.drawLine(48, 313, 48 + sand, 313);
                    graphics.drawLine(48, 315, 48 + sand, 315);
                    graphics.setColor(36027);
                    graphics.drawLine(48, 314, 48 + sand, 314);
                }
                graphics.setColor(18822);
                graphics.drawLine(48 + sand, 313, 201, 313);
                graphics.drawLine(48 + sand, 315, 201, 315);
                graphics.setColor(11087);
                graphics.drawLine(48 + sand, 314, 201, 314);
                if (sandFlash % 2 == 1) {
                    graphics.setColor(13421772);
                    graphics.drawLine(48 + sandFlashFrom, 313, 48 + sandFlashTo + 2, 313);
                    graphics.drawLine(48 + sandFlashFrom, 315, 48 + sandFlashTo + 2, 315);
                    graphics.setColor(16777215);
                    graphics.drawLine(48 + sandFlashFrom, 314, 48 + sandFlashTo + 2, 314);
                }
                if (sand > 0) {
                    hud.drawFrame(graphics, 7, 48 + sand, 313, 0, 0, 0);
                }
                sandShown = sand;
            }
            if ((hudDirty & 0x80000) != 0) {
                hud.drawFrame(graphics, Actor.powered ? 8 : 9, 118, 320, 0, 0, 0);
                powerShown = Actor.powered;
            }
            hud.drawFrame(graphics, 2, 118, 320, 0, 0, 0);
        }
        hudDirty = 0;
    }

    private static int writeShort(byte[] data, int offset, short value) {
        // Writes the value low byte first and returns the next offset, so the calls can be chained
        // as in syncRecords.
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >>> 8 & 0xff);
        return offset;
    }

    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >>> 8 & 0xff);
        data[offset++] = (byte) (value >>> 16 & 0xff);
        data[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    private static short readShort(byte[] data, int offset) {
        // Reads little-endian; the short cast makes values above 32767 negative.
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    private static int readInt(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
    }

    // Saves (true) or loads (false) options, progress and scores.
    private static void syncRecords(boolean save) {
        // Only the first record of the store is used. The layout is 0 sound, 1 hints, 2 vibration,
        // 3–4 unlocks, 5–6 seen bonus bits, 7 wave, 8 waves allowed, 9 health, 10 sand, 11–12
        // time, 13–16 saved score, 17–20 high score, 21 chapter, 22 levels, 23 level, then 10
        // four-byte best scores from 24. That is 64 of the 65 bytes.
        RecordStore store = null;
        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore(storeName, true))
                    .enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[65];
                data[0] = soundOn ? (byte) 1 : (byte) 0;
                data[1] = hintsOn ? (byte) 1 : (byte) 0;
                data[2] = vibrationOn ? (byte) 1 : (byte) 0;
                // Unlocks are stored as 16 bits, so the cheat's 65535 reads back through readShort
                // as -1, which still has every low bit set.
                int pos = writeShort(data, writeShort(data, 3, (short) Actor.unlocks), (short) bonusUnlocks);
                data[pos++] = (byte) survivalWave;
                data[pos++] = (byte) survivalUnlocked;
                data[pos++] = (byte) savedHealth;
                data[pos++] = (byte) savedSand;
                pos = writeInt(data, writeInt(data, writeShort(data, pos, (short) savedTime), savedScore), highScore);
                data[pos++] = (byte) chapter;
                data[pos++] = (byte) levelsUnlocked;
                data[pos++] = (byte) level;
                for (int i = 0; i < 10; i++) {
                    pos = writeInt(data, pos, bestScores[i]);
                }
                // An existing first record is overwritten; a new store gets its first record.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                byte[] record = store.getRecord(records.nextRecordId());
                soundOn = record[0] != 0;
                hintsOn = record[1] != 0;
                vibrationOn = record[2] != 0;
                Actor.unlocks = readShort(record, 3);
                bonusUnlocks = readShort(record, 5);
                survivalWave = record[7] & 0xff;
                survivalUnlocked = record[8] & 0xff;
                savedHealth = record[9] & 0xff;
                savedSand = record[10] & 0xff;
                savedTime = readShort(record, 11);
                savedScore = readInt(record, 13);
                highScore = readInt(record, 17);
                chapter = record[21] & 0xff;
                levelsUnlocked = record[22] & 0xff;
                level = record[23] & 0xff;
                int pos = 24;
                for (int i = 0; i < 10; i++) {
                    bestScores[i] = readInt(record, pos);
                    pos += 4;
                }
            }
            records.destroy();
        } catch (Exception e) {}
        // Clamped whether the load failed, found no record, or read a bad value, so later screens
        // can rely on the ranges 1..15 and 1..10.
        if (survivalUnlocked < 1) {
            survivalUnlocked = 1;
        }
        if (survivalUnlocked > 15) {
            survivalUnlocked = 15;
        }
        if (levelsUnlocked < 1) {
            levelsUnlocked = 1;
        }
        if (levelsUnlocked > 10) {
            levelsUnlocked = 10;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        System.gc();
    }

    public static final void addActor(Actor actor) {
        // While spawning, actors get ids in data order and any id removed before the checkpoint is
        // not added. Actors added later get id -1 and are never recorded as removed.
        if (loadingActors) {
            actor.id = nextActorId++;
            for (int i = 0; i < checkpointRemovedCount; i++) {
                if (actor.id == checkpointRemovedIds[i]) {
                    return;
                }
            }
        } else {
            actor.id = -1;
        }
        // Layer -1, 0 and 3 actors go to their own lists; every other layer goes to the main list,
        // and some types are also indexed as enemies, spawners or switches. An actor is dropped
        // without notice when its list is full.
        if (actor.layer == -1) {
            if (backCount < 48) {
                backActors[backCount] = actor;
                backCount++;
                return;
            }
        } else if (actor.layer == 0) {
            if (propCount < 48) {
                propActors[propCount] = actor;
                propCount++;
                return;
            }
        } else if (actor.layer == 3) {
            if (frontCount < 128) {
                frontActors[frontCount] = actor;
                frontCount++;
                return;
            }
        } else if (actorCount < 128) {
            actors[actorCount] = actor;
            actorCount++;
            if (actor.type == 458754) {
                enemies[enemyCount] = actor;
                enemyCount++;
            }
            if (actor.type == 196621) {
                spawnerCount++;
            }
            if (actor.type == 10) {
                switches[switchCount] = actor;
                switchCount++;
            }
        }
    }

    public static final void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        // Numbered actors are recorded as removed, so a checkpoint can keep them gone after a
        // respawn.
        if (actor.id != -1 && removedCount < removedIds.length) {
            removedIds[removedCount++] = actor.id;
        }
        if (actor.layer == -1) {
            backCount = removeFromList(actor, backActors, backCount);
            return;
        }
        if (actor.layer == 0) {
            propCount = removeFromList(actor, propActors, propCount);
            return;
        }
        if (actor.layer == 3) {
            frontCount = removeFromList(actor, frontActors, frontCount);
            return;
        }
        // Enemies and switches are swap-removed, so order in those lists is not kept; the main
        // list keeps its order through removeFromList.
        if (actor.type == 458754) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i] == actor) {
                    enemies[i] = enemies[enemyCount - 1];
                    enemies[enemyCount - 1] = null;
                    enemyCount--;
                    break;
                }
            }
        }
        if (actor.type == 196621) {
            spawnerCount--;
        }
        if (actor.type == 10) {
            for (int i = 0; i < switchCount; i++) {
                if (switches[i] == actor) {
                    switches[i] = switches[switchCount - 1];
                    switches[switchCount - 1] = null;
                    switchCount--;
                    break;
                }
            }
        }
        actorCount = removeFromList(actor, actors, actorCount);
    }

    public static final int removeFromList(Actor actor, Actor[] list, int count) {
        // Removes every occurrence of actor and shifts the rest down, keeping order. i-- rechecks
        // the slot that received the next element. Removing B from [A, B, C] gives [A, C, null]
        // and returns 2.
        for (int i = 0; i < count; i++) {
            if (list[i] == actor) {
                list[i] = null;
                for (int j = i + 1; j < count; j++) {
                    list[j - 1] = list[j];
                }
                count--;
                list[count] = null;
                i--;
            }
        }
        return count;
    }

    private static void unloadLevel() {
        // Resets the camera and drops all map data, images, scripts and level texts. The
        // checkpoint survives only when the same level, outside survival, is loaded again.
        camera.x = 0;
        camera.y = 0;
        cameraGoalX = 0;
        cameraGoalY = 0;
        backTileIds = null;
        backMap = null;
        foreTileIds = null;
        foreMap = null;
        shadeIds = null;
        shadeMap = null;
        cellTiles = null;
        cellFlags = null;
        tileKeys = null;
        tileImages = null;
        backTileImages = null;
        cutsceneData = null;
        actorData = null;
        Texts.unload(3);
        loadedMap = -1;
        if (survivalMode || checkpointLevel != level) {
            clearCheckpoint();
        }
        System.gc();
        clearActors();
    }

    private static void clearActors() {
        // Nulls every slot so removed actors can be collected, then resets the per-play flags.
        for (int i = 0; i < 48; i++) {
            backActors[i] = null;
        }
        backCount = 0;
        for (int i = 0; i < 48; i++) {
            propActors[i] = null;
        }
        propCount = 0;
        for (int i = 0; i < 128; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        for (int i = 0; i < 128; i++) {
            frontActors[i] = null;
        }
        frontCount = 0;
        for (int i = 0; i < 128; i++) {
            enemies[i] = null;
        }
        enemyCount = 0;
        spawnerCount = 0;
        for (int i = 0; i < 128; i++) {
            switches[i] = null;
        }
        switchCount = 0;
        resetPlayState();
    }

    private static void resetPlayState() {
        // Returns every play setting that a new level, a respawn or the menu backdrop must not
        // inherit.
        endReason = 0;
        frameScale = 1;
        cameraTarget = null;
        panelHeight = 0;
        panelMode = 0;
        hudDirty = -1;
        fullRedraw = true;
        frameFlag = false;
        cutsceneActive = false;
        hudMessageTicks = 0;
        hudMessage = -1;
        cutsceneText = -1;
        hintId = -1;
        cameraLocked = false;
        System.gc();
    }

    private static void loadMap(int map) {
        // /l0a holds, per map m, entries m (background info), 12+m (background map), 24+m
        // (foreground info), 36+m (foreground map), 48+m (shade info) and 60+m (shade map). /l0b
        // holds the actors at m, the cutscenes at 12+m and the bank 3 texts at 24+m and 36+m.
        loadedMap = map;
        System.gc();
        openArchive("/l0a", true);
        backMap = readEntry(12 + map, false);
        foreMap = readEntry(36 + map, false);
        shadeMap = readEntry(60 + map, false);
        byte[] backInfo = readEntry(0 + map, false);
        byte[] foreInfo = readEntry(24 + map, false);
        byte[] shadeInfo = readEntry(48 + map, false);
        closeArchive();
        System.gc();
        // Info entries start with width, height and id count; only the foreground info sets the
        // map size.
        mapWidth = foreInfo[0] & 0xff;
        mapHeight = foreInfo[1] & 0xff;
        mapSize = mapWidth * mapHeight;
        // The three maps are stored packed and expand to one byte per cell.
        backMap = unpackRle(backMap, mapSize);
        foreMap = unpackRle(foreMap, mapSize);
        shadeMap = unpackRle(shadeMap, mapSize);
        System.gc();
        openArchive("/l0b", true);
        cutsceneData = readEntry(12 + map, false);
        actorData = readEntry(0 + map, false);
        Texts.load(3, readEntry(24 + map, false), readEntry(36 + map, false));
        closeArchive();
        System.gc();
        try {
            mapWidth = foreInfo[0] & 0xff;
            mapHeight = foreInfo[1] & 0xff;
            mapSize = mapWidth * mapHeight;
            int backCountIds;
            // Each id list is a count byte at offset 2 followed by 16-bit little-endian tile ids,
            // so the values 5 0 give id 5.
            backTileIds = new short[backCountIds = backInfo[2] & 0xff];
            int pos = 3;
            for (int i = 0; i < backCountIds; i++) {
                backTileIds[i] = (short) ((backInfo[pos++] & 0xff) + ((backInfo[pos++] & 0xff) << 8));
            }
            System.gc();
            int foreCountIds;
            foreTileIds = new short[foreCountIds = foreInfo[2] & 0xff];
            pos = 3;
            for (int i = 0; i < foreCountIds; i++) {
                foreTileIds[i] = (short) ((foreInfo[pos++] & 0xff) + ((foreInfo[pos++] & 0xff) << 8));
            }
            System.gc();
            int shadeCountIds;
            shadeIds = new short[shadeCountIds = shadeInfo[2] & 0xff];
            pos = 3;
            for (int i = 0; i < shadeCountIds; i++) {
                shadeIds[i] = (short) ((shadeInfo[pos++] & 0xff) + ((shadeInfo[pos++] & 0xff) << 8));
            }
            System.gc();
        } catch (Exception e) {}
        camera.x = 0;
        camera.y = 0;
        tileSprites = new Sprite[3];
        System.gc();
        // Order matters: the palettes need sprites 1 and 2, the cache frees them along with the
        // foreground and shade maps, and the background tiles come last and free sprite 0.
        loadTileSprite();
        loadShadeSprite();
        System.gc();
        buildShadedPalettes();
        buildTileCache();
        loadBackSprite();
        buildBackTiles();
    }

    // Run-length decoding: a set high bit copies the following bytes, otherwise repeats one byte.
    private static byte[] unpackRle(byte[] packed, int size) {
        // For example 0x83 a b c copies a b c, and 0x04 x writes x four times. The output is
        // always size bytes long, whatever the input holds.
        byte[] out = new byte[size];
        int length = packed.length;
        int src = 0;
        int dst = 0;
        while (src < length) {
            int head;
            if (((head = packed[src++] & 0xff) & 0x80) != 0) {
                int count = head & 0x7f;
                while (count-- > 0) {
                    out[dst++] = packed[src++];
                }
                continue;
            }
            int count = head & 0x7f;
            byte value = packed[src++];
            while (count-- > 0) {
                out[dst++] = value;
            }
        }
        return out;
    }

    private static void loadBackSprite() {
        try {
            // Background tile sprite from /s1sk; a failure leaves the slot empty and
            // buildBackTiles catches the result.
            openArchive("/s1sk", true);
            tileSprites[0] = new Sprite();
            tileSprites[0].load(readEntry(0, false), 0);
            closeArchive();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadTileSprite() {
        try {
            // Foreground tile pixels from /s1bk, decoded in buildTileImage.
            openArchive("/s1bk", true);
            tileSprites[1] = new Sprite();
            tileSprites[1].load(readEntry(0, false), 0);
            closeArchive();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadShadeSprite() {
        try {
            // Shade maps from /s1lm: its palette lists the light levels and its data holds a 4-bit
            // light index per pixel.
            openArchive("/s1lm", true);
            tileSprites[2] = new Sprite();
            tileSprites[2].load(readEntry(0, false), 0);
            closeArchive();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void buildBackTiles() {
        try {
            // One 20×20 image per background id; negative ids leave a null image, and drawTile
            // skips null images.
            backTileImages = new Image[backTileIds.length];
            if (loadedMap == 11) {
                // The menu backdrop uses a single-channel tinted palette.
                Sprite sprite;
                (sprite = tileSprites[0]).paletteCount = 2;
                sprite.palettes[1] = new int[sprite.palettes[0].length];
                for (int i = 0; i < sprite.palettes[1].length; i++) {
                    // For the menu backdrop, palette 1 puts the average of each colour's channels
                    // into the red channel alone and keeps alpha, giving a red monochrome.
                    int gray = (((sprite.palettes[0][i] & 0xff0000) >> 16) + ((sprite.palettes[0][i] & 0xff00) >> 8)
                            + (sprite.palettes[0][i] & 0xff)) / 3;
                    sprite.palettes[1][i] = sprite.palettes[0][i] & ~0xffffff | gray << 16;
                }
                sprite.palette = 1;
            }
            for (int i = 0; i < backTileIds.length; i++) {
                if (backTileIds[i] >= 0) {
                    backTileImages[i] = Image.createImage(20, 20);
                    tileSprites[0].drawPart(backTileImages[i].getGraphics(), backTileIds[i], 0, 0, 0);
                    System.gc();
                }
            }
        } catch (Exception e) {}
        // The images now hold everything drawn, so the sprite is released.
        tileSprites[0] = null;
        System.gc();
    }

    // Builds one image per distinct (tile, shade) pair used by the map.
    private static void buildTileCache() {
        // Counts each distinct (tile, shade) pair used by the map, sorts them by use (most first),
        // builds images for at most the 256 most used, and points each cell at its pair. Cells
        // whose pair was not built get no foreground image.
        short[] foreKeys = new short[mapSize];
        short[] shadeKeys = new short[mapSize];
        short[] uses = new short[mapSize];
        int unique = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int cell = col + row * mapWidth;
                short tile = foreTileIds[foreMap[cell] & 0xff];
                short shade = shadeIds[shadeMap[cell] & 0xff];
                int found = -1;
                for (int i = 0; i < unique; i++) {
                    if (foreKeys[i] == tile && shadeKeys[i] == shade) {
                        found = i;
                        break;
                    }
                }
                if (found < 0) {
                    found = unique;
                    unique++;
                    foreKeys[found] = tile;
                    shadeKeys[found] = shade;
                }
                uses[found]++;
            }
        }
        System.gc();
        // Selection sort on use counts, moving the tile and shade keys along with them.
        for (int i = 0; i < unique; i++) {
            int best = i;
            for (int j = i; j < unique; j++) {
                if (uses[j] > uses[best]) {
                    best = j;
                }
            }
            if (best != i) {
                short swapUses = uses[i];
                uses[i] = uses[best];
                uses[best] = swapUses;
                short swapTile = foreKeys[i];
                foreKeys[i] = foreKeys[best];
                foreKeys[best] = swapTile;
                short swapShade = shadeKeys[i];
                shadeKeys[i] = shadeKeys[best];
                shadeKeys[best] = swapShade;
            }
        }
        System.gc();
        cachedTileCount = unique;
        // Caps the images built at 256 while leaving the rarer pairs in the key list.
        for (int i = 0; i < unique; i++) {
            if (i >= 256) {
                cachedTileCount = i;
                break;
            }
        }
        try {
            System.gc();
            tileKeys = new int[unique];
            for (int i = 0; i < unique; i++) {
                // The key packs the tile in the low half and the shade above it.
                tileKeys[i] = foreKeys[i] | shadeKeys[i] << 16;
            }
            System.gc();
            // Only the built keys are sorted by value; the rest stay in use order.
            for (int i = 0; i < cachedTileCount; i++) {
                int lowest = i;
                for (int j = i; j < cachedTileCount; j++) {
                    if (tileKeys[j] < tileKeys[lowest]) {
                        lowest = j;
                    }
                }
                if (lowest != i) {
                    int swap = tileKeys[i];
                    tileKeys[i] = tileKeys[lowest];
                    tileKeys[lowest] = swap;
                }
            }
            tileImages = new Image[unique];
        } catch (Exception e) {}
        try {
            cellTiles = new short[mapSize];
            cellFlags = new byte[unique];
            System.gc();
            for (int cell = 0; cell < mapSize; cell++) {
                short tile = foreTileIds[foreMap[cell] & 0xff];
                int key = tile | shadeIds[shadeMap[cell] & 0xff] << 16;
                int index = -1;
                int i = 0;
                // Linear search of the keys; the match gives the cell's image index and copies the
                // tile's flags.
                while (i < unique) {
                    if (tileKeys[i] != key) {
                        i++;
                        continue;
                    }
                    index = i;
                    if (tile >= 0) {
                        cellFlags[i] = tileFlags[tile];
                    }
                    break;
                }
                cellTiles[cell] = (short) index;
            }
            // Only cellTiles and backMap are needed from here on, so the rest is released.
            foreMap = null;
            shadeMap = null;
            foreTileIds = null;
            shadeIds = null;
            System.gc();
        } catch (Exception e) {}
        try {
            for (int i = 0; i < cachedTileCount; i++) {
                short tile = (short) (tileKeys[i] & 0xffff);
                short shade = (short) (tileKeys[i] >> 16);
                // Negative tile ids get no image, and a negative shade is treated as shade 0.
                if (tile < 0) {
                    tileImages[i] = null;
                } else {
                    if (shade < 0) {
                        shade = 0;
                    }
                    tileImages[i] = buildTileImage(tile, shade);
                }
                System.gc();
            }
            tileKeys = null;
        } catch (Exception e) {}
        tileSprites[1] = null;
        tileSprites[2] = null;
        System.gc();
    }

    public static final int tileFlagAt(int col, int row) {
        // Returns -1 outside the map, 0 for a cell without a foreground tile, and the tile's flag
        // byte otherwise.
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            short index;
            if ((index = cellTiles[col + row * mapWidth]) < 0) {
                return 0;
            }
            return cellFlags[index];
        }
        return -1;
    }

    public static final void clearCheckpoint() {
        // Removes the spawn point, saved states and removed-id records, so the next spawn uses the
        // level's start.
        spawnX = -1;
        spawnY = -1;
        spawnFacing = false;
        spawnEvent = 0;
        checkpointStates = null;
        removedCount = 0;
        checkpointCount = 0;
        checkpointRemovedCount = 0;
    }

    public static final void saveCheckpoint() {
        // Saves main-list actors except enemies, switches and types 262145 and 196622, and copies
        // the removed ids and the frame counter. At most 128 states are kept.
        checkpointLevel = level;
        checkpointCount = 0;
        checkpointStates = new int[128][];
        System.gc();
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].type != 458754 && actors[i].type != 10 && actors[i].type != 262145 && actors[i].type != 196622) {
                checkpointStates[checkpointCount] = actors[i].saveState();
                checkpointCount++;
            }
        }
        for (int i = 0; i < removedCount; i++) {
            checkpointRemovedIds[i] = removedIds[i];
        }
        checkpointRemovedCount = removedCount;
        checkpointFrame = frameCount;
    }

    public static final void restoreCheckpoint() {
        // Copies the removed ids back and restores each actor whose id matches element 0 of a
        // saved state, then resets frameCount.
        if (checkpointLevel != level) {
            return;
        }
        for (int i = 0; i < checkpointRemovedCount; i++) {
            removedIds[i] = checkpointRemovedIds[i];
        }
        removedCount = checkpointRemovedCount;
        for (int i = 0; i < actorCount; i++) {
            for (int j = 0; j < checkpointCount; j++) {
                if (checkpointStates[j][0] == actors[i].id) {
                    actors[i].restoreState(checkpointStates[j]);
                }
            }
        }
        frameCount = checkpointFrame;
    }

    public static final void setCheckpoint(int x, int y, boolean facing, int event) {
        // The position comes in whole units and is stored shifted into 8-bit fixed point, as actor
        // positions are.
        spawnX = x << 8;
        spawnY = y << 8;
        spawnFacing = facing;
        spawnEvent = event;
        saveCheckpoint();
    }

    // Creates the level's actors; in survival mode kind 17 marks the start of a wave.
    public static final void spawnActors() {
        // Each record is a count byte and that many signed 16-bit values: kind, x, y, then up to
        // 14 parameters.
        nextActorId = 0;
        loadingActors = true;
        int pos = 0;
        int[] values = new int[17];
        int[] params = new int[14];
        byte[] data = actorData;
        heroPlaced = 0;
        int wave = 0;
        while (pos < data.length) {
            for (int i = 0; i < 17; i++) {
                values[i] = 0;
            }
            int count = data[pos++] & 0xff;
            for (int i = 0; i < count; i++) {
                values[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int kind = values[0];
            // Data positions use 20 pixels per tile and are scaled by 4/5 into the game's 16 units
            // per tile: x 100 becomes 80.
            int x = (values[1] << 2) / 5;
            int y = (values[2] << 2) / 5;
            for (int i = 0; i < 14; i++) {
                params[i] = values[i + 3];
            }
            int type = -1;
            int spriteIndex = -1;
            // In survival, entries before the current wave are skipped except for wave markers
            // (kind 17), and the first marker past the wave ends the loop.
            if (survivalMode) {
                if (wave < survivalWave && kind != 17) {
                    continue;
                }
                if (wave > survivalWave) {
                    break;
                }
            }
            switch (kind) {
                case 0:
                    heroPlaced = 1;
                    // The hero goes to the checkpoint if there is one, otherwise to this entry,
                    // with params[0] as the facing; the camera jumps there at once.
                    if (spawnX == -1 && spawnY == -1) {
                        spawnX = x << 8;
                        spawnY = y << 8;
                        spawnFacing = params[0] != 0;
                    }
                    addActor(hero);
                    hero.place(spawnX, spawnY, spawnFacing);
                    updateCameraGoal();
                    camera.x = cameraGoalX;
                    camera.y = cameraGoalY;
                    fullRedraw = true;
                    break;
                case 1:
                    type = 458754;
                    spriteIndex = 0;
                    break;
                case 4:
                    type = 5;
                    spriteIndex = -1;
                    break;
                case 5:
                    type = 131079;
                    spriteIndex = 3;
                    break;
                case 6:
                    type = 6;
                    spriteIndex = 4;
                    break;
                case 7:
                    type = 131080;
                    spriteIndex = 5;
                    break;
                case 8:
                    type = 9;
                    spriteIndex = 11;
                    break;
                case 9:
                    type = 10;
                    spriteIndex = 10;
                    break;
                case 10:
                    type = 11;
                    spriteIndex = -1;
                    break;
                case 11:
                    type = 524304;
                    spriteIndex = -1;
                    break;
                case 12:
                    type = 524305;
                    spriteIndex = -1;
                    break;
                case 13:
                    type = 524306;
                    spriteIndex = 9;
                    break;
                case 14:
                    type = 19;
                    spriteIndex = 9;
                    break;
                case 15:
                    type = 196621;
                    spriteIndex = 17;
                    break;
                case 16:
                    type = 15;
                    spriteIndex = 16;
                    break;
                case 17:
                    wave = params[0];
                    break;
                default:
                    break;
            }
            if (type >= 0) {
                // The Actor constructor is expected to add itself through addActor, which is why
                // nothing stores the result here.
                new Actor(type, spriteIndex, x, y, params);
            }
        }
        loadingActors = false;
        // Saved states are applied after every actor exists, and the checkpoint's event is
        // replayed afterwards.
        restoreCheckpoint();
        if (spawnEvent != 0) {
            handleEvent(spawnEvent, 1);
        }
        System.gc();
    }

    public static final void startCutscene(int index) {
        // Finds script index by walking the length-prefixed records from offset 1. For example,
        // with lengths 10 and 6, index 1 starts at 1 + 2 + 10 + 2 = 15 and ends at 21.
        cutsceneActive = true;
        cutsceneBars = 19;
        cutsceneIndex = 0;
        cutsceneOffset = 1;
        cutsceneEnd = (cutsceneData[cutsceneOffset] & 0xff) + ((cutsceneData[cutsceneOffset + 1] & 0xff) << 8);
        while (cutsceneIndex < index) {
            cutsceneIndex++;
            cutsceneOffset += 2 + cutsceneEnd;
            cutsceneEnd = (cutsceneData[cutsceneOffset] & 0xff) + ((cutsceneData[cutsceneOffset + 1] & 0xff) << 8);
        }
        cutsceneOffset += 2;
        cutsceneEnd += cutsceneOffset;
        cutscenePos = cutsceneOffset;
        cutsceneSteps = 0;
        cutsceneWait = 0;
        // This hero flag is cleared again in endCutscene.
        hero.flags |= 0x20000000;
        // The scripted camera starts at the current position with its fraction cleared.
        cutsceneCameraX = camera.x & ~0xff;
        cutsceneCameraY = camera.y & ~0xff;
        cutsceneTargetX = 0;
        cutsceneTargetY = 0;
        cutscenePanTicks = 0;
        cutsceneActors = new Actor[16];
        cutsceneVars = new int[32];
        hudDirty = -1;
        // Opening scenes of maps 0, 2 and 8 skip the letterbox: two immediate calls freeze the
        // scene and run the script's first step before the first frame is drawn.
        if (index == 0 && (loadedMap == 0 || loadedMap == 2 || loadedMap == 8)) {
            cutsceneBars = 9;
            runCutscene();
            cutsceneBars = 8;
            runCutscene();
        }
    }

    public static final void endCutscene() {
        // Hands control back to the hero: clears the cutscene flags from the hero and the enemies,
        // sets hero state 1 and resets the animation.
        if (!cutsceneActive) {
            return;
        }
        cutsceneActive = false;
        cutsceneText = -1;
        Actor.itemCount = -1;
        hero.flags |= 0x80000000;
        hero.flags &= 0xdfffffff;
        hero.flags &= ~0x800000;
        hero.flags &= ~0x80000;
        hero.state = 1;
        if ((hero.flags & 0x40000) != 0) {
            hero.setAnim(47);
        } else {
            hero.setAnim(0);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].flags &= ~0x800000;
        }
        // When slot 0 exists, the hero takes its facing and its position, 2048 fixed-point units
        // (8 pixels) higher. Some of its animations also put the hero into state 27.
        if (cutsceneActors != null && cutsceneActors[0] != null) {
            if ((cutsceneActors[0].flags & 1) != 0) {
                hero.flags |= 1;
            } else {
                hero.flags &= ~1;
            }
            hero.x = cutsceneActors[0].x;
            hero.y = cutsceneActors[0].y - 2048;
            int anim;
            if ((anim = cutsceneActors[0].animId) == 63 || anim == 107 || anim == 65) {
                hero.flags |= 0x80000;
                hero.state = 27;
                hero.pendingAnim = 63;
                hero.props[7] = -1;
                hero.props[6] = -1;
                hero.props[11] = -1;
                hero.props[12] = -1;
                hero.setAnim(hero.pendingAnim);
            }
        }
        cutsceneActors = null;
        cutsceneVars = null;
    }

    // Interprets the cutscene script until it waits or ends.
    public static final void runCutscene() {
        // At bars 9 the hero loses flag 0x80000000 and gains 0x800000, the enemies gain 0x800000
        // and the switches are reset, once, before the script starts.
        if (cutsceneBars == 9) {
            hero.flags &= 0x7fffffff;
            hero.flags |= 0x800000;
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].flags |= 0x800000;
            }
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].type == 10) {
                    actors[i].props[2] = 0;
                    actors[i].props[3] = 0;
                }
            }
        }
        if (cutsceneBars >= 9) {
            return;
        }
        // Once the bars are gone, timed text counts down and clears itself, and the bottom bar
        // repaints.
        if (cutsceneBars == 0 && cutsceneTextTicks > 0) {
            cutsceneTextTicks--;
            if (cutsceneTextTicks == 0) {
                cutsceneText = -1;
                redraw |= 2;
            }
        }
        // The script ends when it runs out with no wait pending, or is skipped with key -7 or
        // digit 5 once slot 0 exists. The opening scenes of levels 1, 3 and 9 and scene 2 of level
        // 4 then complete the level, except on the menu map.
        if (cutscenePos == cutsceneEnd && cutsceneWait == 0 || (keysHeld & 0x10020) != 0 && cutsceneActors[0] != null) {
            endCutscene();
            if ((level == 1 && cutsceneIndex == 0 || level == 3 && cutsceneIndex == 0 || level == 4 && cutsceneIndex == 2 || level == 9 && cutsceneIndex == 0) && loadedMap != 11) {
                handleEvent(255, 0);
            }
            return;
        }
        if (cutscenePanTicks > 0) {
            // Each frame the camera moves 1/ticks of the remaining distance, so it arrives exactly
            // on the last tick: 0 to 400 in 4 ticks steps 100, 200, 300, 400.
            cutsceneCameraX = ((cutscenePanTicks - 1) * cutsceneCameraX + cutsceneTargetX) / cutscenePanTicks;
            cutsceneCameraY = ((cutscenePanTicks - 1) * cutsceneCameraY + cutsceneTargetY) / cutscenePanTicks;
            cutscenePanTicks--;
        }
        for (int i = 0; i < 16; i++) {
            Actor actor;
            // Script actors animate here; actors with flag 0x20000000 are skipped, and flag
            // 0x8000000 stops an actor when its animation ends.
            if ((actor = cutsceneActors[i]) != null && (actor.flags & 0x20000000) == 0) {
                if ((actor.flags & 0x8000000) != 0 && actor.isAnimDone()) {
                    actor.stop();
                    actor.vx = 0;
                    actor.vy = 0;
                }
                actor.animate();
            }
        }
        // Runs opcodes until a wait or the end of the script. Every operand is read in order, so a
        // wrong length desynchronises the rest of the script. Unknown opcodes consume only their
        // own byte.
        do {
            if (cutsceneWait > 0) {
                cutsceneWait--;
                return;
            }
            if (cutscenePos >= cutsceneEnd) {
                return;
            }
            int opStart = cutscenePos;
            byte op = cutsceneData[cutscenePos++];
            cutsceneSteps++;
            switch (op) {
                case 11:
                    {
                        // Opcode 11 pans to (x, y) over the given ticks; 0 jumps at once.
                        // Coordinates are scaled by 4/5 and negated into camera form.
                        int x = (((cutsceneData[cutscenePos++] & 0xff) + ((cutsceneData[cutscenePos++] & 0xff) << 8)) << 2) / 5;
                        int y = (((cutsceneData[cutscenePos++] & 0xff) + ((cutsceneData[cutscenePos++] & 0xff) << 8)) << 2) / 5;
                        int ticks = cutsceneData[cutscenePos++] & 0xff;
                        cutsceneTargetX = -(x << 8);
                        cutsceneTargetY = -(y << 8);
                        if (ticks == 0) {
                            cutsceneCameraX = cutsceneTargetX;
                            cutsceneCameraY = cutsceneTargetY;
                        }
                        cutscenePanTicks = ticks;
                        break;
                    }
                case 21:
                    {
                        // Opcode 21 creates an actor in a slot; sprite 0 also gets flag 0x4000000.
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int type = cutsceneData[cutscenePos++] & 0xff;
                        int spriteIndex = cutsceneData[cutscenePos++] & 0xff;
                        int x = (((cutsceneData[cutscenePos++] & 0xff) + ((cutsceneData[cutscenePos++] & 0xff) << 8)) << 2) / 5;
                        int y = (((cutsceneData[cutscenePos++] & 0xff) + ((cutsceneData[cutscenePos++] & 0xff) << 8)) << 2) / 5;
                        int anim = cutsceneData[cutscenePos++] & 0xff;
                        cutsceneActors[slot] = new Actor(type, spriteIndex, x, y, anim);
                        if (spriteIndex == 0) {
                            cutsceneActors[slot].flags |= 0x4000000;
                        }
                        break;
                    }
                case 22:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        cutsceneActors[slot] = null;
                        break;
                    }
                case 23:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int mask = (cutsceneData[cutscenePos++] & 0xff) + ((cutsceneData[cutscenePos++] & 0xff) << 8)
                                + ((cutsceneData[cutscenePos++] & 0xff) << 16) + ((cutsceneData[cutscenePos++] & 0xff) << 24);
                        cutsceneActors[slot].flags |= mask;
                        break;
                    }
                case 24:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int mask = (cutsceneData[cutscenePos++] & 0xff) + ((cutsceneData[cutscenePos++] & 0xff) << 8)
                                + ((cutsceneData[cutscenePos++] & 0xff) << 16) + ((cutsceneData[cutscenePos++] & 0xff) << 24);
                        cutsceneActors[slot].flags &= ~mask;
                        break;
                    }
                case 25:
                    {
                        // Opcode 25 queues two animations, with 255 meaning none; when both are
                        // none the actor's animation mode is reset instead.
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int next;
                        if ((next = cutsceneData[cutscenePos++] & 0xff) == 255) {
                            next = -1;
                        }
                        int after;
                        if ((after = cutsceneData[cutscenePos++] & 0xff) == 255) {
                            after = -1;
                        }
                        if (next < 0 && after < 0) {
                            cutsceneActors[slot].animMode = 0;
                            break;
                        }
                        cutsceneActors[slot].animId = next;
                        cutsceneActors[slot].animAfter = after;
                        cutsceneActors[slot].animMode = -1;
                        break;
                    }
                case 26:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int anim = cutsceneData[cutscenePos++] & 0xff;
                        cutsceneActors[slot].setAnim(anim);
                        break;
                    }
                case 27:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int anim = cutsceneData[cutscenePos++] & 0xff;
                        int var = cutsceneData[cutscenePos++] & 0xff;
                        cutsceneActors[slot].setAnim(anim + cutsceneVars[var]);
                        break;
                    }
                case 29:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        cutsceneActors[slot].stop();
                        break;
                    }
                case 30:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int x = (((cutsceneData[cutscenePos++] & 0xff) + ((cutsceneData[cutscenePos++] & 0xff) << 8)) << 2) / 5;
                        int y = (((cutsceneData[cutscenePos++] & 0xff) + ((cutsceneData[cutscenePos++] & 0xff) << 8)) << 2) / 5;
                        cutsceneActors[slot].x = x << 8;
                        cutsceneActors[slot].y = y << 8;
                        break;
                    }
                case 33:
                    {
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        int anim = cutsceneData[cutscenePos++] & 0xff;
                        cutsceneActors[slot].pendingAnim = anim;
                        break;
                    }
                case 41:
                    {
                        // Waits until the actor's animation is done.
                        int slot = cutsceneData[cutscenePos++] & 0xff;
                        if (!cutsceneActors[slot].isAnimDone()) {
                            // The program counter goes back to the opcode, and the step is not
                            // counted, so the same wait is retried next frame.
                            cutscenePos = opStart;
                            cutsceneSteps--;
                            return;
                        }
                        break;
                    }
                case 42:
                    {
                        // Opcode 42 skips that many frames before the next opcode.
                        cutsceneWait = cutsceneData[cutscenePos++] & 0xff;
                        break;
                    }
                case 43:
                    // Opcode 43 passes an event and a value to handleEvent.
                    handleEvent(cutsceneData[cutscenePos++] & 0xff, cutsceneData[cutscenePos++] & 0xff);
                    break;
                case 46:
                    {
                        int var = cutsceneData[cutscenePos++] & 0xff;
                        int value = cutsceneData[cutscenePos++] & 0xff;
                        cutsceneVars[var] = value;
                        break;
                    }
                default:
                    break;
            }
        } while (cutscenePos != cutsceneEnd);
    }

    public static final void drawCutsceneActors() {
        // Drawn from slot 15 down to 0, so slot 0 ends up on top. Drawing waits until the
        // letterbox has closed.
        if (cutsceneBars >= 9) {
            return;
        }
        try {
            for (int i = 15; i >= 0; i--) {
                if (cutsceneActors[i] != null) {
                    cutsceneActors[i].draw(graphics);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void drawCutsceneBars() {
        // Letterbox size in pixels: while counting from 17 down to 9 both bars grow (24, 40, 56,
        // 72, 88); below 9 they shrink back to 16 at the top and 56 at the bottom. Each change
        // repaints both bars.
        clipScreen(0, 0, 240, 320);
        int top = 16;
        int bottom = 56;
        if (cutsceneBars > 0) {
            cutsceneBars -= 2;
            if (cutsceneBars < 0) {
                cutsceneBars = 0;
            }
            int size = (cutsceneBars >= 9 ? 20 - cutsceneBars : cutsceneBars + 2) * 8;
            if (cutsceneBars >= 9) {
                top = size;
                bottom = size;
            } else {
                if (size > 16) {
                    top = size;
                }
                if (size > 56) {
                    bottom = size;
                }
            }
            redraw |= 1;
            redraw |= 2;
        }
        if ((redraw & 1) != 0) {
            redraw &= ~1;
            graphics.setColor(0);
            // The top bar covers 18 + top pixels with a red edge line, and the bottom one starts
            // at 302 - bottom and holds the text.
            graphics.fillRect(0, 0, 240, 18 + top);
            graphics.setColor(-3407872);
            graphics.drawLine(0, 17 + top, 240, 17 + top);
            graphics.setColor(-8978432);
            graphics.fillRect(0, 15 + top, 240, 2);
        }
        if ((redraw & 2) != 0) {
            redraw &= ~2;
            graphics.setColor(0);
            graphics.fillRect(0, 302 - bottom, 240, bottom + 18);
            graphics.setColor(-3407872);
            graphics.drawLine(0, 302 - bottom, 240, 302 - bottom);
            graphics.setColor(-8978432);
            graphics.fillRect(0, 303 - bottom, 240, 2);
            if (cutsceneText != -1) {
                font.palette = 0;
                if (cutsceneArrowX >= 0) {
                    font.drawString(graphics, "^", cutsceneArrowX, 249, 17);
                }
                font.palette = 2;
                font.drawText(graphics, text(3, cutsceneText), 120, 282, 3);
            }
        }
        // The skip label shows only when slot 0 exists, the same condition runCutscene uses for
        // skipping.
        if (cutsceneActors != null && cutsceneActors[0] != null) {
            drawSoftKeys(graphics, 38, 35);
        }
    }

    public static final void handleEvent(int event, int value) {
        // Events 1 to 3 drive the cutscene text. Events 100 to 199 trigger the main and front
        // actors with the same trigger id. 241 to 244 change health or sand within 0..100. 250
        // plays a sound and 251 starts a cutscene. 254 locks the camera when its value is 1 and
        // unlocks it otherwise. 255 and 500 finish the level, and 400 to 450 start cutscene event
        // - 400.
        if (event == 1) {
            cutsceneArrowX = value;
            redraw |= 2;
        } else if (event == 2) {
            cutsceneTextTicks = value;
        } else if (event == 3) {
            cutsceneText = value;
            redraw |= 2;
        } else if (event >= 100 && event <= 199) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].triggerId == event) {
                    actors[i].trigger(value);
                }
            }
            for (int i = 0; i < frontCount; i++) {
                if (frontActors[i].triggerId == event) {
                    frontActors[i].trigger(value);
                }
            }
        } else if (event == 241) {
            hero.health -= value;
            if (hero.health < 0) {
                hero.health = 0;
            }
        } else if (event == 242) {
            hero.health += value;
            if (hero.health > 100) {
                hero.health = 100;
            }
        } else if (event == 243) {
            hero.props[5] -= value;
            if (hero.props[5] < 0) {
                hero.props[5] = 0;
            }
        } else if (event == 244) {
            hero.props[5] += value;
            if (hero.props[5] > 100) {
                hero.props[5] = 100;
            }
        } else if (event == 250) {
            playSound(value);
        } else if (event == 251) {
            startCutscene(value);
        } else if (event == 255) {
            completeLevel(value);
        } else if (event == 254) {
            cameraLocked = value == 1;
        }
        if (event >= 400 && event <= 450) {
            startCutscene(event - 400);
        }
        if (event == 500) {
            completeLevel(0);
        }
    }

    private static void updateActors() {
        try {
            // The game clock stops while the scene is frozen.
            if (!Actor.frozen) {
                frameCount++;
            }
            // While a script runs it replaces all actor logic.
            if (cutsceneActive) {
                runCutscene();
                return;
            }
            // Per-frame hero flag and props[0] are cleared first, so actors set them anew during
            // think.
            hero.flags &= ~0x100000;
            hero.props[0] = 0;
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].props[0] = 0;
            }
            // Only on-screen actors, or those with flag 0x40000000, think, which saves time on
            // large maps.
            for (int i = 0; i < actorCount; i++) {
                if ((actors[i].flags & 0x40000000) != 0 || actors[i].isOnScreen(1)) {
                    actors[i].think();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void updateCameraGoal() {
        // Locked mode moves the goal 1024 units (4 pixels) per frame toward the locked spot and
        // snaps once it is within 1024.
        if (cameraLocked) {
            if (Math.abs(cameraGoalX + lockedCameraX) > 1024) {
                if (cameraGoalX < -lockedCameraX) {
                    cameraGoalX += 1024;
                } else {
                    cameraGoalX -= 1024;
                }
            } else {
                cameraGoalX = -lockedCameraX;
            }
            if (Math.abs(cameraGoalY + lockedCameraY) > 1024) {
                if (cameraGoalY < -lockedCameraY) {
                    cameraGoalY += 1024;
                    return;
                }
                cameraGoalY -= 1024;
                return;
            }
            cameraGoalY = -lockedCameraY;
            return;
        }
        Actor target = hero;
        if (cameraTarget != null) {
            target = cameraTarget;
        }
        if (cameraTarget == null && ((target.flags & 0x80000) == 0 || Actor.attachFirst == null || Actor.attachSecond == null)) {
            // Goals are negated world positions plus a screen offset: 16384 puts the hero 64 units
            // (80 pixels) from the left, and facing flag 1 moves that to 128 units. Hero x 25600
            // gives goal -9216.
            cameraGoalX = -target.x + ((target.flags & 1) == 0 ? 16384 : 32768);
        } else {
            cameraGoalX = -target.x + 24576;
        }
        // 38656 places the target 151 units from the top, and flag 0x20000 raises the view by 32
        // units.
        cameraGoalY = -target.y + 38656;
        if (cameraTarget == null && (target.flags & 0x20000) != 0) {
            cameraGoalY -= 8192;
        }
        // A dead hero is centred and the view drops by 48 units.
        if (!cameraLocked && hero.health <= 0) {
            cameraGoalX = -target.x + 24576;
            cameraGoalY -= 12288;
        }
        // Holding a direction key pans the camera that way.
        if ((keysHeld & 0x1010) != 0) {
            lookLeftTicks++;
        } else {
            lookLeftTicks = 0;
        }
        if ((keysHeld & 0x2040) != 0) {
            lookRightTicks++;
        } else {
            lookRightTicks = 0;
        }
        if ((keysHeld & 0x404) != 0) {
            lookUpTicks++;
        } else {
            lookUpTicks = 0;
        }
        if ((keysHeld & 0x900) != 0) {
            lookDownTicks++;
        } else {
            lookDownTicks = 0;
        }
        cameraGoalX += lookLeftTicks < 6 ? 12288 * lookLeftTicks / 6 : 12288;
        cameraGoalX -= lookRightTicks < 6 ? 12288 * lookRightTicks / 6 : 12288;
        cameraGoalY += lookUpTicks < 6 ? 4096 * lookUpTicks / 6 : 4096;
        cameraGoalY -= lookDownTicks < 6 ? 12288 * lookDownTicks / 6 : 12288;
    }

    // Scrolls the wrapping tile buffer to map position (x, y) and redraws the uncovered tiles.
    public static final void scrollBuffer(int x, int y) {
        // x and y are logical pixels, 16 per tile. The buffer holds 13×16 = 208 units across
        // against a 192-unit (240-pixel) view, so the view may sit 0 to 16 units past bufferCol.
        // Across 17×16 = 272 units against 227 (284 pixels) it may sit 0 to 45 units down.
        boolean full;
        if (!(full = fullRedraw)) {
            int dx;
            // Moving left by dx pulls in (-dx+15)/16 columns: dx -20 brings in 2.
            if ((dx = x - bufferCol * 16) < 0) {
                int cols;
                if ((cols = (-dx + 15) / 16) >= 13) {
                    full = true;
                } else {
                    bufferCol -= cols;
                    bufferColOffset -= cols;
                    if (bufferColOffset < 0) {
                        bufferColOffset += 13;
                    }
                    redrawTiles(bufferCol, bufferRow, cols, 17);
                }
            } else if (dx > 16) {
                int cols;
                if ((cols = (dx - 1) / 16) >= 13) {
                    full = true;
                } else {
                    bufferCol += cols;
                    bufferColOffset += cols;
                    if (bufferColOffset >= 13) {
                        bufferColOffset -= 13;
                    }
                    redrawTiles(bufferCol + 13 - cols, bufferRow, cols, 17);
                }
            }
        }
        if (!full) {
            int dy;
            if ((dy = y - bufferRow * 16) < 0) {
                int rows;
                if ((rows = (-dy + 15) / 16) >= 17) {
                    full = true;
                } else {
                    bufferRow -= rows;
                    bufferRowOffset -= rows;
                    if (bufferRowOffset < 0) {
                        bufferRowOffset += 17;
                    }
                    redrawTiles(bufferCol, bufferRow, 13, rows);
                }
            } else if (dy > 45) {
                int rows;
                if ((rows = (dy - 17) / 16) >= 17) {
                    full = true;
                } else {
                    bufferRow += rows;
                    bufferRowOffset += rows;
                    if (bufferRowOffset >= 17) {
                        bufferRowOffset -= 17;
                    }
                    redrawTiles(bufferCol, bufferRow + 17 - rows, 13, rows);
                }
            }
        }
        // A full redraw rebuilds the buffer around the view, pinned to the last 13 columns and 17
        // rows of the map with the rest kept as an offset.
        if (full) {
            bufferCol = x / 16;
            bufferRow = y / 16;
            bufferColOffset = 0;
            bufferRowOffset = 0;
            if (bufferCol > mapWidth - 13) {
                bufferColOffset = bufferCol - (mapWidth - 13);
                bufferCol = mapWidth - 13;
            }
            if (bufferRow > mapHeight - 17) {
                bufferRowOffset = bufferRow - (mapHeight - 17);
                bufferRow = mapHeight - 17;
            }
            redrawTiles(bufferCol, bufferRow, 13, 17);
        }
        fullRedraw = false;
        scrollX = x;
        scrollY = y;
    }

    public static final void redrawTiles(int col, int row, int cols, int rows) {
        // Clamps the request to the tiles the buffer holds and maps them into wrapped buffer
        // cells: with bufferCol 10 and offset 3, column 12 goes to cell (12 + 3 - 10) % 13 = 5, x
        // 100.
        int endCol = col + cols;
        int endRow = row + rows;
        if (col < bufferCol) {
            col = bufferCol;
        }
        if (endCol > bufferCol + 13) {
            endCol = bufferCol + 13;
        }
        if (row < bufferRow) {
            row = bufferRow;
        }
        if (endRow > bufferRow + 17) {
            endRow = bufferRow + 17;
        }
        if (col < endCol && row < endRow) {
            clipBuffer(0, 0, 260, 340);
            int cell = row * mapWidth;
            int startX = (col + (bufferColOffset - bufferCol)) % 13 * 20;
            int startY = (row + (bufferRowOffset - bufferRow)) % 17 * 20;
            // Single columns and single rows get their own loops; both wrap back to the buffer
            // edge at 260 and 340 pixels.
            if (cols == 1) {
                int y = startY;
                for (int r = row; r < endRow; r++) {
                    if (y >= 340) {
                        y -= 340;
                    }
                    drawTile(bufferGraphics, col + cell, startX, y);
                    cell += mapWidth;
                    y += 20;
                }
            } else if (rows == 1) {
                int x = startX;
                for (int c = col; c < endCol; c++) {
                    if (x >= 260) {
                        x -= 260;
                    }
                    drawTile(bufferGraphics, c + cell, x, startY);
                    x += 20;
                }
            } else {
                int x = startX;
                for (int c = col; c < endCol; c++) {
                    if (x >= 260) {
                        x -= 260;
                    }
                    int rowCell = cell;
                    int y = startY;
                    for (int r = row; r < endRow; r++) {
                        if (y >= 340) {
                            y -= 340;
                        }
                        drawTile(bufferGraphics, c + rowCell, x, y);
                        rowCell += mapWidth;
                        y += 20;
                    }
                    x += 20;
                }
            }
            return;
        }
    }

    // Copies the wrapping buffer to the screen in up to four parts.
    public static final void blitBuffer() {
        // Turns the wrap offset plus the sub-tile scroll (units × 5/4) into the buffer pixel at
        // the view's top-left. The screen shows 240×284 pixels from y 18.
        int wrapX = bufferColOffset * 20;
        int wrapY = bufferRowOffset * 20;
        int srcX = bufferColOffset * 20 + ((scrollX - bufferCol * 16) * 5 >> 2);
        int srcY = bufferRowOffset * 20 + ((scrollY - bufferRow * 16) * 5 >> 2);
        if (srcX > 260) {
            srcX -= 260;
        }
        if (srcY > 340) {
            srcY -= 340;
        }
        // A 240-pixel window fits in the 260-pixel buffer only while it starts at 20 or less (56
        // or less down), so the copy needs 1, 2 or 4 clipped parts. With offset 5 and scroll 8,
        // srcX is 110: the first 150 pixels come from x 110 on, the last 90 from x 0.
        boolean singleX = !(srcX >= wrapX && srcX > 20);
        boolean singleY = !(srcY >= wrapY && srcY > 56);
        if (singleX) {
            if (singleY) {
                blitRegion(0, 18, 240, 284, 0 - srcX, 18 - srcY);
                return;
            }
            int height = 340 - srcY;
            blitRegion(0, 18, 240, height, 0 - srcX, 18 - srcY);
            blitRegion(0, 18 + height, 240, 284 - height, 0 - srcX, 18 + height);
            return;
        }
        if (singleY) {
            int width = 260 - srcX;
            blitRegion(0, 18, width, 284, 0 - srcX, 18 - srcY);
            blitRegion(0 + width, 18, 240 - width, 284, 0 + width, 18 - srcY);
            return;
        }
        int width = 260 - srcX;
        int height = 340 - srcY;
        blitRegion(0, 18, width, height, 0 - srcX, 18 - srcY);
        blitRegion(0 + width, 18, 240 - width, height, 0 + width, 18 - srcY);
        blitRegion(0, 18 + height, width, 284 - height, 0 - srcX, 18 + height);
        blitRegion(0 + width, 18 + height, 240 - width, 284 - height, 0 + width, 18 + height);
    }

    public static final void blitRegion(int x, int y, int width, int height, int imageX, int imageY) {
        // While the letterbox is open the world is limited to y 34–246, and while a hint shows to
        // above y 256, so neither is overdrawn.
        if (cutsceneActive && cutsceneBars == 0) {
            if (y + height < 34) {
                return;
            }
            if (y < 34) {
                height -= 34 - y;
                y = 34;
            }
            if (y > 246) {
                return;
            }
            if (y + height > 246) {
                height = 246 - y;
            }
        }
        if (hintId >= 0) {
            if (y > 256) {
                return;
            }
            if (y + height > 256) {
                height = 256 - y;
            }
        }
        clipScreen(x, y, width, height);
        // Drawing the whole buffer through a clip copies just one region of it.
        graphics.drawImage(buffer, imageX, imageY, 0);
    }

    private static int shadeChannel(int base, int light) {
        // Brightens a channel by light: base*256/(255-light), at most 255. Base 100 with light 128
        // gives 201, and light 0 leaves it about the same (100).
        if (light == 255) {
            return 255;
        }
        int value;
        if ((value = (base << 8) / (255 - light)) > 255) {
            return 255;
        }
        return value;
    }

    private static void buildShadedPalettes() {
        // Built only when the field is null, one palette per light level.
        if (shadedPalettes != null) {
            return;
        }
        int[] colors = tileSprites[1].palettes[0];
        int[] lights = tileSprites[2].palettes[0];
        int colorCount = colors.length;
        int lightCount;
        shadedPalettes = new int[lightCount = lights.length][];
        for (int i = 0; i < lightCount; i++) {
            shadedPalettes[i] = new int[colorCount];
        }
        for (int l = 0; l < lightCount; l++) {
            for (int c = 0; c < colorCount; c++) {
                int alpha = colors[c] & ~0xffffff;
                int red = shadeChannel((colors[c] & 0xff0000) >> 16, (lights[l] & 0xff0000) >> 16) << 16;
                int green = shadeChannel((colors[c] & 0xff00) >> 8, (lights[l] & 0xff00) >> 8) << 8;
                int blue = shadeChannel(colors[c] & 0xff, lights[l] & 0xff);
                shadedPalettes[l][c] = alpha | red | green | blue;
            }
        }
    }

    private static Image buildTileImage(int tile, int shade) {
        // The tile data is compressed: a byte above 127 is a run of (byte-128) copies of the next
        // byte, anything else is a single colour index. 0x85 7 3 gives five pixels of 7, then one
        // of 3.
        try {
            byte[] data = tileSprites[1].data;
            int pos = tileSprites[1].offsets[tile];
            int pixel = 0;
            while (pixel < 400) {
                int value;
                if ((value = data[pos++] & 0xff) > 127) {
                    byte color = data[pos++];
                    value -= 128;
                    while (value-- > 0) {
                        tilePixels[pixel++] = color;
                    }
                    continue;
                }
                tilePixels[pixel++] = (byte) value;
            }
        } catch (Exception e) {}
        try {
            byte[] data = tileSprites[2].data;
            int pos = tileSprites[2].offsets[shade];
            int pixel = 0;
            while (pixel < 400) {
                // Each shade byte lights two pixels: the high 4 bits the even one, the low 4 the
                // odd one; 0x2A uses light 2, then 10.
                tileRgb[pixel] = shadedPalettes[data[pos] >> 4 & 0xf][tilePixels[pixel] & 0xff];
                pixel++;
                tileRgb[pixel] = shadedPalettes[data[pos] & 0xf][tilePixels[pixel] & 0xff];
                pixel++;
                pos++;
            }
            // The menu backdrop moves the channel average into red, as in buildBackTiles.
            if (loadedMap == 11) {
                for (int i = 0; i < 400; i++) {
                    int gray = (((tileRgb[i] & 0xff0000) >> 16) + ((tileRgb[i] & 0xff00) >> 8) + (tileRgb[i] & 0xff)) / 3;
                    tileRgb[i] = tileRgb[i] & ~0xffffff | gray << 16;
                }
            }
        } catch (Exception e) {}
        boolean alpha = false;
        // Transparency is turned on only when some pixel is not fully opaque.
        for (int i = 0; i < 400; i++) {
            if ((tileRgb[i] & ~0xffffff) != -16777216) {
                alpha = true;
                break;
            }
        }
        return Image.createRGBImage(tileRgb, 20, 20, alpha);
    }

    private static void drawTile(Graphics g, int cell, int x, int y) {
        // Background tile first, then the foreground tile over it.
        if (cell >= 0 && cell <= mapSize) {
            Image image;
            if (backMap != null && (image = backTileImages[backMap[cell] & 0xff]) != null) {
                g.drawImage(image, x, y, 0);
            }
            short index;
            if ((index = cellTiles[cell]) >= 0 && tileImages[index] != null) {
                g.drawImage(tileImages[index], x, y, 0);
            }
            return;
        }
    }

    public static final void shake(int ticks) {
        // renderWorld shakes the view up and down for this many frames.
        shakeTicks = ticks;
    }

    private static void renderWorld() {
        // The camera may go from 0 to minus the map's size beyond the screen, in 4/5 fixed point:
        // a 30-column map allows (600-240)·256·4/5 = 73728.
        int minX = -(mapWidth * 20 - 240 << 8) * 4 / 5;
        int minY = -(mapHeight * 20 - 284 << 8) * 4 / 5;
        if (cutsceneActive) {
            camera.x = cutsceneCameraX;
            camera.y = cutsceneCameraY;
        } else {
            if (cameraGoalX > 0) {
                cameraGoalX = 0;
            }
            if (cameraGoalX < minX) {
                cameraGoalX = minX;
            }
            if (cameraGoalY > 0) {
                cameraGoalY = 0;
            }
            if (cameraGoalY < minY) {
                cameraGoalY = minY;
            }
            // Eases a quarter of the way to the goal each frame: from -4000 toward -8000 it moves
            // to -5000.
            camera.x = 3 * camera.x + cameraGoalX >> 2;
            camera.y = 3 * camera.y + cameraGoalY >> 2;
            if (shakeTicks > 0) {
                // The shake adds ±128 units per tick left, alternating with parity.
                camera.y += shakeTicks % 2 == 0 ? shakeTicks << 7 : -(shakeTicks << 7);
                shakeTicks--;
            }
        }
        // Snap the camera to whole screen pixels.
        camera.x = camera.x * 5 >> 2;
        // Example: -1000 becomes -1250 in pixel scale, -1280 once the fraction is cleared, and
        // -1024 back in unit scale. Sprites and tiles therefore shift by the same whole pixels.
        camera.x &= ~0xff;
        camera.x = (camera.x << 2) / 5;
        camera.y = camera.y * 5 >> 2;
        camera.y &= ~0xff;
        camera.y = (camera.y << 2) / 5;
        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < minX) {
            camera.x = minX;
        }
        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < minY) {
            camera.y = minY;
        }
        // Static layers only recompute screen positions when the camera changed by a whole pixel;
        // the main list always does, because its actors move.
        cameraMoved = camera.x >> 8 != lastCameraX || camera.y >> 8 != lastCameraY;
        if (cameraMoved) {
            lastCameraX = camera.x >> 8;
            lastCameraY = camera.y >> 8;
        }
        try {
            if (cameraMoved) {
                for (int i = 0; i < backCount; i++) {
                    backActors[i].updateScreenPos();
                }
            }
            if (cameraMoved) {
                for (int i = 0; i < propCount; i++) {
                    propActors[i].updateScreenPos();
                }
            }
            for (int i = 0; i < actorCount; i++) {
                actors[i].updateScreenPos();
            }
            if (cameraMoved) {
                for (int i = 0; i < frontCount; i++) {
                    frontActors[i].updateScreenPos();
                }
            }
        } catch (Exception e) {}
        try {
            // The negated camera in whole units is the view position the buffer scrolls to.
            scrollBuffer(-(camera.x >> 8), -(camera.y >> 8));
            blitBuffer();
        } catch (Exception e) {}
        try {
            int top = 18;
            int height = 284;
            // The actor clip matches blitRegion's letterbox and hint limits.
            if (cutsceneActive && cutsceneBars == 0) {
                top = 34;
                height = 212;
            }
            if (hintId >= 0 && top + height > 256) {
                height = 256 - top;
            }
            clipScreen(0, top, 240, height);
            for (int i = 0; i < backCount; i++) {
                if (backActors[i].isOnScreen(4)) {
                    backActors[i].draw(graphics);
                }
            }
            for (int i = 0; i < propCount; i++) {
                if ((propActors[i].flags & 0x80000000) != 0 || propActors[i].isOnScreen(4)) {
                    propActors[i].draw(graphics);
                }
            }
            // Main-list actors draw layer 1 then layer 2, after the background and props. Actors
            // with flag 0x80000000 draw even off screen.
            for (int layer = 1; layer <= 2; layer++) {
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i].layer == layer && ((actors[i].flags & 0x80000000) != 0 || actors[i].isOnScreen(4))) {
                        actors[i].draw(graphics);
                    }
                }
            }
            if (cutsceneActive) {
                drawCutsceneActors();
            }
            for (int i = 0; i < frontCount; i++) {
                if ((frontActors[i].flags & 0x80000000) != 0 || frontActors[i].isOnScreen(4)) {
                    frontActors[i].draw(graphics);
                }
            }
            // Weather per map: rain on level 1, the vortex while frozen, sparks on levels 4 and 7;
            // none in survival.
            if (!survivalMode && level == 1) {
                drawRain();
            }
            if (Actor.frozen) {
                drawVortex();
            }
            if (!survivalMode && (level == 4 || level == 7)) {
                drawSparks();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawRain() {
        // 32 drops scattered over x 0–479, wider than the screen because they drift left. The
        // first 16 are short two-part strokes and the last 16 longer three-part strokes.
        if (rainReady == 0) {
            rainReady = 1;
            for (int i = 0; i < 32; i++) {
                rainX[i] = 0 + Math.abs(random.nextInt()) % 480;
                rainY[i] = 18 + Math.abs(random.nextInt()) % 284;
            }
        }
        graphics.setColor(3355511);
        for (int i = 0; i < 16; i++) {
            graphics.drawLine(rainX[i], rainY[i], rainX[i] - 2, rainY[i] + 4);
        }
        graphics.setColor(5592473);
        for (int i = 0; i < 16; i++) {
            graphics.drawLine(rainX[i] - 2, rainY[i] + 4, rainX[i] - 4, rainY[i] + 8);
        }
        graphics.setColor(2237030);
        for (int i = 16; i < 32; i++) {
            graphics.drawLine(rainX[i], rainY[i], rainX[i] - 6, rainY[i] + 12);
        }
        graphics.setColor(4473992);
        for (int i = 16; i < 32; i++) {
            graphics.drawLine(rainX[i] - 6, rainY[i] + 12, rainX[i] - 8, rainY[i] + 16);
        }
        graphics.setColor(6710954);
        for (int i = 16; i < 32; i++) {
            graphics.drawLine(rainX[i] - 8, rainY[i] + 16, rainX[i] - 10, rainY[i] + 20);
        }
        // Drops fall 10 left and 20 down per frame and respawn above the top when they leave; they
        // freeze with the game.
        if (!Actor.frozen) {
            for (int i = 0; i < 32; i++) {
                rainX[i] -= 10;
                rainY[i] += 20;
                if (rainX[i] < 0 || rainY[i] > 302) {
                    rainX[i] = 0 + Math.abs(random.nextInt()) % 480;
                    rainY[i] = 18 + Math.abs(random.nextInt()) % 16 - 16;
                }
            }
        }
    }

    // Swirl of particles around the hero.
    private static void drawVortex() {
        // Centres on the hero 16 units up, in screen pixels (units × 5/4, plus 18 for the top
        // edge).
        int centerX = 0 + ((camera.x + hero.x >> 8) * 5 >> 2);
        int centerY = 18 + (((camera.y + hero.y >> 8) - 8 - 8) * 5 >> 2);
        if (vortexReady == 0) {
            vortexReady = 1;
            for (int i = 0; i < 40; i++) {
                int angle = Math.abs(random.nextInt()) % 360;
                vortexX[i] = 10 * Actor.cos(angle);
                vortexY[i] = 10 * Actor.sin(angle);
                vortexLife[i] = Math.abs(random.nextInt()) % 200;
            }
        }
        // Each particle lives up to 200 frames and respawns at a new random angle. Offsets follow
        // base + life·(cos, sin)(10·life) shifted right 9, so the particles spiral as life falls.
        for (int i = 0; i < 40; i++) {
            vortexLife[i]--;
            if (vortexLife[i] <= 0) {
                int angle = Math.abs(random.nextInt()) % 360;
                vortexX[i] = 10 * Actor.cos(angle);
                vortexY[i] = 10 * Actor.sin(angle);
                vortexLife[i] = 200;
            }
        }
        graphics.setColor(0);
        for (int i = 0; i < 40; i++) {
            int life = vortexLife[i];
            int x1 = vortexX[i] + life * Actor.cos(life * 10) >> 9;
            int y1 = vortexY[i] + life * Actor.sin(life * 10) >> 9;
            int next = vortexLife[i] + 1;
            int x2 = vortexX[i] + next * Actor.cos(next * 10) >> 9;
            int y2 = vortexY[i] + next * Actor.sin(next * 10) >> 9;
            graphics.drawLine(centerX + x1, centerY + y1, centerX + x2, centerY + y2);
        }
    }

    private static void drawSparks() {
        // Fixed spark origins in units for levels 4 and 7; the sparks run only when the origin is
        // within a screen's reach of the view.
        int originX = 0;
        int originY = 0;
        if (level == 4) {
            originX = 800;
            originY = 110;
        }
        if (level == 7) {
            originX = 36;
            originY = 1154;
        }
        int x = ((originX + (camera.x >> 8)) * 5 >> 2) + 0;
        int y = ((originY + (camera.y >> 8)) * 5 >> 2) + 18;
        if (x >= -240 && x <= 480 && y >= -266 && y <= 586) {
            if (sparksReady == 0) {
                sparksReady = 1;
                for (int i = 0; i < 40; i++) {
                    int angle = Math.abs(random.nextInt()) % 360;
                    sparkX[i] = 2 * Actor.cos(angle);
                    sparkY[i] = 2 * Actor.sin(angle);
                    sparkLife[i] = Math.abs(random.nextInt()) % 20;
                }
            }
            if (!Actor.frozen) {
                for (int i = 0; i < 40; i++) {
                    sparkLife[i]--;
                    if (sparkLife[i] <= 0) {
                        int angle = Math.abs(random.nextInt()) % 360;
                        sparkX[i] = 2 * Actor.cos(angle);
                        sparkY[i] = 2 * Actor.sin(angle);
                        sparkLife[i] = 20;
                    }
                }
            }
            // Sparks 0–19 use their remaining life as distance, so they move inward; 20–39 use 20
            // - life, so they burst outward. Each is drawn as a short line pointing outward.
            graphics.setColor(0);
            for (int i = 0; i < 10; i++) {
                int life;
                int dx = (life = sparkLife[i]) * sparkX[i] >> 8;
                int dy = life * sparkY[i] >> 8;
                graphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
            graphics.setColor(51);
            for (int i = 10; i < 20; i++) {
                int life;
                int dx = (life = sparkLife[i]) * sparkX[i] >> 8;
                int dy = life * sparkY[i] >> 8;
                graphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
            graphics.setColor(13421823);
            for (int i = 20; i < 30; i++) {
                int life;
                int dx = (life = 20 - sparkLife[i]) * sparkX[i] >> 8;
                int dy = life * sparkY[i] >> 8;
                graphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
            graphics.setColor(16777215);
            for (int i = 30; i < 40; i++) {
                int life;
                int dx = (life = 20 - sparkLife[i]) * sparkX[i] >> 8;
                int dy = life * sparkY[i] >> 8;
                graphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
            return;
        }
    }

    public static final void blockInput(int ticks) {
        // Clears every key bit and ignores new presses for ticks frames, so a key used to leave
        // one screen does not also act on the next.
        inputDelay = ticks;
        keysHeld = 0;
        keysPressed = 0;
        keysRaw = 0;
    }

    // Also tracks double taps on up, left and right.
    public final void keyPressed(int keyCode) {
        // Only one key is tracked at a time: each press replaces keysRaw. Presses during an input
        // block are dropped.
        if (inputDelay > 0) {
            return;
        }
        keysRaw = keyMask(keyCode);
        if ((keysRaw & 0x404) != 0) {
            long now = System.currentTimeMillis();
            // A second up within 500 ms moves from state 1 to 2 and zeroes the time, so a third
            // tap starts over.
            if (tapState == 1 && now - tapTime < 500L) {
                tapState = 2;
                tapTime = 0L;
            } else {
                tapState = 1;
                tapTime = now;
            }
        }
        if ((keysRaw & 0x1010) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 3 && now - tapTime < 500L) {
                tapState = 4;
                tapTime = 0L;
            } else {
                tapState = 3;
                tapTime = now;
            }
        }
        if ((keysRaw & 0x2040) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 5 && now - tapTime < 500L) {
                tapState = 6;
                tapTime = 0L;
                return;
            }
            tapState = 5;
            tapTime = now;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Repeats restore the held key, for example after a block cleared it.
        if (inputDelay > 0) {
            return;
        }
        keysRaw = keyMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Keys paint has already seen are cleared now. Others are marked so that paint clears them
        // after one frame.
        int mask = keyMask(keyCode);
        if ((keysHeld & mask) != 0) {
            keysRaw &= ~mask;
            return;
        }
        keysReleased |= mask;
    }

    private static int keyMask(int keyCode) {
        // Codes -1 to -7 map to the bits 1024 to 65536. The digit keys 48–57 (Canvas.KEY_NUM0 to
        // KEY_NUM9) map to bits 1 to 512, '#' (35) to 524288 and '*' (42) to 262144. Any other
        // code gives 0.
        switch (keyCode) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    public static final String text(int bank, int id) {
        // Bank 0 holds menu labels, 1 screen texts and 3 the level texts loaded by loadMap.
        return Texts.get(bank, id);
    }

    private static void clip(Graphics g, int x, int y, int width, int height) {
        // Clip helpers for any Graphics, for the screen Graphics of the current paint, and for
        // buffer.
        g.setClip(x, y, width, height);
    }

    private static void clipScreen(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void clipBuffer(int x, int y, int width, int height) {
        bufferGraphics.setClip(x, y, width, height);
    }
}
