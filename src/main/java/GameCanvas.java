/*
 * Runs the whole game on one canvas: a thread loop in run calls updateState to move a numeric
 * state machine through logo, menus, loading, play, pause, results and text screens, then repaints
 * and waits for paint before holding each frame to frameDelay. Key callbacks only record edges in
 * pendingKey and keyState, which updateKeys promotes once per update, so every state sees a press
 * for exactly one update. A level loads across many updates from a sectioned resource while a
 * progress bar is drawn, and its tiles are cached in a wrap-around off-screen buffer that redraws
 * only newly exposed rows and columns. Progress, scores and settings live in one 50-byte record,
 * and sounds are preloaded MIDI players.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The game thread, paint and the key callbacks all share the static fields below. state codes: 0
 * play, 1 exit question, 2 main menu, 3 pause menu, 4 loading, 5 level result, 6 first logo, 7
 * new-game question, 8 level select, 9 story, 10 ending story, 11 controls, 12 about, 13 level
 * failed, 14 logo with legal text.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /**
     * Matches the eight labels per language in menuLabels; menu cursor moves wrap modulo this
     * count.
     */
    private static final byte MENU_ITEM_COUNT = 8;    
    /**
     * Sizes levelDone, levelScores and levelTimeBonus; index 7 is the last level, whose first win
     * leads to the ending story.
     */
    private static final byte LEVEL_COUNT = 8;        
    
    /**
     * Column indices into a uiLabels row for the three result lines.
     */
    private static final byte UI_TIME = 7;            
    private static final byte UI_HITS = 8;            
    private static final byte UI_SCORE = 9;           
    
    /**
     * In drawPageLine, a line wider than this gets 9 px added to its width before centring, which
     * moves it 4 px further left.
     */
    private static final byte TEXT_WIDTH = 108;        
    
    /**
     * The 128x116 drawing area; every clip, fill and centring calculation uses these bounds rather
     * than the canvas size.
     */
    static final int BUFFER_WIDTH = 128;		
    static final byte BUFFER_HEIGHT = 116;     
    static final byte BUFFER_X = 0;            
    static final byte BUFFER_Y = 0;            
    /**
     * Menu items are drawn at this y; the loading text and progress bar are placed relative to it.
     */
    private static final byte MENU_FRAME_Y = 68;
    /**
     * Horizontal centre of the drawing area, 128/2 = 64.
     */
    private static final byte MENU_X = BUFFER_WIDTH/2;
    
    /**
     * Base y of the centred question and title texts; one- and two-line messages are shifted
     * around it by lineHeight.
     */
    private static final byte CONFIRM_Y = 52;    
    
    
    /**
     * Starting score from which seconds and hits are subtracted in endLevel.
     */
    private static final short SCORES_MAX = 500;
    
    /**
     * The top-left icon is clipped to this size plus 2 px.
     */
    private static final byte ICON_SIZE = 13;
    
    /**
     * Number of slots UP through RIGHT_SK in keyState and pendingKey.
     */
    private static final byte KEY_NUM = 7;

    // key slots in keyState / pendingKey
    static final byte UP = 0;
    static final byte DOWN = 1;
    static final byte LEFT = 2;
    static final byte RIGHT = 3;
    static final byte MIDDLE = 4;
    static final byte LEFT_SK = 5;
    static final byte RIGHT_SK = 6;

    // icons for drawIcon
    private static final int ICON_RIGHT = 0;
    private static final int ICON_LEFT = 1;

    
    /**
     * Row index into every label table: 0 English, 1 German, 2 French, 3 Spanish, 4 Italian,
     * chosen in initGame.
     */
    static int language = 0;
    
    /**
     * Counted down once per painted play frame and set to 0 when any key other than MIDDLE is
     * released.
     */
    static int hintTimer = 0;
    
    static int counter = 0;

    /**
     * Player2's attack window: fireTimer counts down once per play update, and fireCount counts
     * the attacks started in the current window.
     */
    static int fireTimer;
    static int fireCount;
    /** Negative for two play updates, then not for two, so a hurt player blinks. */
    static int flicker;
    
    /**
     * True when the level being played was already finished when it started; a win then restores
     * the level-start powerups and the result screen leads to the level list.
     */
    static boolean replaying = false;
    
    /**
     * Copy of Player2.powerups taken when a level starts; it is written back when the level fails,
     * is left from the pause menu, or a replayed level is won.
     */
    static byte[] savedPowerups = new byte[10];
		
    
    Pop2MIDlet midlet;
		
    /**
     * Created in initGame and dropped in shutdown; loading, updating and rendering of the level go
     * through it.
     */
    static SceneCamera game;
        /**
         * The run loop continues while this is non-zero; the exit question, key code -11 and
         * shutdown set it to 0.
         */
        static byte running = 1;    
        /**
         * When true, cursor moves in menus do not play sound 9.
         */
        static boolean silentClicks = true;

    /**
     * soundCount is the number of entries in players; currentSound is the index of the player in
     * use, or -1 for none.
     */
    static int soundCount = 0;
    static int currentSound = -1;
        static Player[] players;
    
    /**
     * Per slot: 0 up, 1 pressed this update, 2 held, -1 released this update, 3 a quick second
     * press of LEFT or RIGHT during play. pendingKey holds a change that arrived before the
     * previous edge was seen, applied by the next updateKeys.
     */
    static byte[] keyState = new byte[KEY_NUM];
        static byte[] pendingKey = new byte[KEY_NUM];
        /**
         * lastKey is the most recently pressed slot or -1; keyAge counts updates since that press
         * and also times the logo screen.
         */
        static byte lastKey = -1;
        static byte keyAge;
        /**
         * The logo state sets this on every update and each update clears it first, so key events
         * are ignored only while the logo screen runs.
         */
        static boolean inputLocked = false;
        
        
    /**
     * Only valid during paint and set to null afterwards, so the static draw helpers may only be
     * called from inside paint.
     */
    static Graphics graphics;
    
    
    /**
     * Slot 0 holds a logo or the story background, slot 2 the menu image and slot 3 the ending
     * background; loadImageGroup works out which group is loaded from which slots are non-null.
     */
    static Image[] bgImages = new Image[4];
        static Image sandImage;
    static Image miscImage;
    static Image princeImage;
    static Image sandmanImage;
    static Image iconImage;
    /**
     * lineHeight is fixed at 20 px in the constructor, not taken from the font.
     */
    static Font font;
    static short lineHeight;
    /**
     * Off-screen wrap-around cache of map tiles, bufW x bufH, created when loading reaches step 12
     * and dropped when another image group is loaded.
     */
    Image frameBuffer;
    
    /**
     * tileImage is the tileset; tileData has 2 bytes per map cell in row-major order, mapWidth
     * cells per row.
     */
    static Image tileImage;
    static byte[] tileData;
        static int mapWidth, mapHeight;
    static int tileW = 8, tileH = 8;
    /**
     * Set when frameBuffer is created so the next drawMap redraws every visible tile instead of
     * only the new edges.
     */
    static boolean bufferDirty;
    /**
     * Index into strings of the tileset image file name, read from the playfield data.
     */
    static int tilesetIndex;
    /**
     * Tiles in one tileset row, from the tileset width divided by tileW.
     */
    int tilesPerRow;
    /**
     * Inclusive tile column and row range currently drawn in frameBuffer, compared with the
     * camera's range in drawMap.
     */
    int cacheCol0, cacheCol1, cacheRow0, cacheRow1;
    int bufW, bufH;
    
    /**
     * Text table from the level data file, read once and kept across level loads; it also holds
     * tileset file names.
     */
    static String[] strings;
    /**
     * Cycles 0 to 9 each time menu arrows are drawn; animFrame/2 pushes the arrows 0 to 4 px
     * outward.
     */
    static int animFrame = 0;
        /**
         * Index in strings of the message shown at the bottom, or -1 for none; messagePage is its
         * current page.
         */
        static int textIndex;
    static int messagePage;
    /**
     * When 0, a key press during a message moves to the next page; a non-zero time is cleared once
     * now passes it.
     */
    static long messageEnd;
    /**
     * Loading step 1 to 13 in state 4, also read by loadStep, loadStepImages and the progress bar;
     * 0 when not loading.
     */
    static int stepIndex;  
    /**
     * scrollOffset counts text lines scrolled in drawTextBox; atEnd is set by drawTextBox once the
     * last line has been reached.
     */
    static int scrollOffset;
    static boolean atEnd;    
        /**
         * -1 when no level data is loaded; set to selectedLevel by the last data step of a load.
         */
        static int currentLevel;
        static int hurtCount;
        /**
         * Stored as two bytes each, low byte first, in saveBuffer.
         */
        static short[] levelScores = new short[LEVEL_COUNT];
    static int state;
    static int selectedLevel;
    
    
    
    /**
     * -1 outside the pause menu; the exit question uses its sign to know whether it was reached
     * from the pause menu or the main menu.
     */
    static int pauseCursor = -1;
    static int menuCursor;  
    /**
     * While playing, the start time in ms; pause turns it into elapsed ms and resume back into a
     * start time, so paused time is not counted. Example: start 10000, pause at 25000 gives 15000,
     * resume at 40000 gives 25000. On a win it becomes whole seconds.
     */
    static long levelStart;  
    static long now;  
    /**
     * Minimum length of one frame in ms; run yields until this much time has passed since the
     * frame began.
     */
    static long frameDelay = 70;
    /**
     * In run, first the previous frame's start time, then the time spent on the current frame.
     */
    static long frameTime;
        /**
         * Set by run; paint returns at once until then.
         */
        static boolean started;
        
        
    /**
     * Level file reading state: sectionCount header entries, each a 4-byte big-endian end offset
     * counted from just after the header, sectionSize bytes of header, and streamOffset bytes
     * consumed so far.
     */
    int sectionCount;
    int streamOffset;
    int sectionSize;
    byte[] sectionHeader;
    
    
    /**
     * Open only from loading step 2 until step 7 closes it.
     */
    DataInputStream dataStream = null;
    
    
        /**
         * Rows are languages; columns follow the menuCursor cases 0 to 7 in updateState.
         */
        final String[][] menuLabels =
    {
        {
            "New Game", "Continue", "Levels", "Hints:", "Sound:", "Controls", "About", "Exit"
        },
        {
            "Neues Spiel", "Weiter", "Freies Spiel", "Tipps:", "Sound:", "Steuerung", "\u00dcber", "Ende"
        },  
        {
            "Nouveau jeu", "Continuer", "Niveaux", "Astuces:", "Son:", "Contr\u00f4les", "A propos", "Quitter"
        }, 
        {
            "Nuevo juego", "Continuar", "Acceso libre", "Consejos:", "Sonido:", "Controles", "Sobre", "Salir"
        },
        {
            "Nuova partita", "Continua", "Giro libero", "Suggerimenti:", "Audio:", "Comandi", "Info", "Esci"
        }
    };
        
        /**
         * Columns: 0 resume, 1 hints, 2 sound, 3 exit, 4 menu; column 4 also serves as a soft key
         * label on other screens.
         */
        static final String[][] pauseLabels =
    {
        {
            "Resume", "Hints:", "Sound:", "Exit", "Menu"
        }, 
        {
            "Fortsetzen", "Tipps:", "Sound:", "Ende", "Men\u00fc"
        },
        {
            "Reprendre", "Astuces:", "Son:", "Quitter", "Menu"            
        },
        {
            "Volver", "Consejos:", "Sonido:", "Salir", "Men\u00fa"            
        },
        {
            "Riprendi", "Suggerimenti:", "Audio:", "Esci", "Men\u00f9"            
        }  
    };
    

		
    /**
     * Columns 7 to 9 are the result lines (UI_TIME, UI_HITS, UI_SCORE), 14 and 15 the on and off
     * words, 10 "Next" and 16 "Back" for soft keys.
     */
    static final String[][] uiLabels =
    {
        {
            "Again", "No", "Yes", "LEVEL", "PAUSE", "Level", "Loading", 
            "TIME: ", "HURT: ", "SCORE: ", "Next", "Select level", "Empty", "Select", "On", "Off", "Back"
        }, 
        {
            "Nochmal", "Nein", "Ja", "LEVEL", "PAUSE", "Level", "Aufladen", 
            "ZEIT: ", "GETROFFEN: ", "PUNKTE: ", "N\u00e4chstes", "Level w\u00e4hlen", "Leer", "W\u00e4hlen", "An", "Aus", "Zuruck"
        },
        {
            "Rejouer", "Non", "Oui", "NIVEAU", "PAUSE", "Niveau", "Chargement", "TEMPS: ", "COUPS RE\u00c7US: ", "SCORE: ", 
            "Suivant", "Choisir le niveau", "Vide", "S\u00e9lect", "Oui", "Non", "Retour"
        },
        {
            "Reanudar", "No", "S\u00ed", "NIVEL", "PAUSA", "Nivel", "Cargando", 
            "TIEMPO: ", "VECES TOCADO: ", "PUNTOS: ", "Siguiente", "Selecc nivel", "Vac\u00edo", "Selecc", "S\u00ed", "No", "Atras"
        },
        {
            "Ancora", "No", "Si", "LIVELLO", "PAUSA", "Livello", "Caricamento", 
            "TEMPO: ", "COLPI: ", "PUNTEGGIO: ", "Successivo", "Seleziona Livello", "Vuoto", "Seleziona", "On", "Off", "Ind"
        }        
    };
    
    /**
     * In these texts '^' separates lines, '~' right after '^' makes a half-height gap and '#' at a
     * line start highlights it; paint appends the app version and then creditsText to this text.
     */
    final String[] infoText =
    {
        "^Info and support:^www.games.example^support@^games.example^^Prince of Persia^the Sands of Time^Version ",
        "^Info und support:^www.games.example^support@^games.example^^Prince of Persia^die Sands of Time^Version ",
        "^Aide et support:^www.games.example^support@^games.example^^Prince of Persia^Les Sables du Temps^Version ",
        "^Info y ayuda:^www.games.example^support@^games.example^^Prince of Persia^Las Arenas del Tiempo^Versi\u00f3n ",
        "^Info e supporto:^www.games.example^support@^games.example^^Prince of Persia^Le Sabbie del Tempo^Version "        
    };
    
    final String[] creditsText = 
    {
        "^^~Copyright 2004^Example Games^~^Credits^Porting Team^^~Producers:^Alex Reed^Sam Carter^~^^~Studio Director:^Chris Baker^^Developer:^Dana Fox^~^^~QA Manager:^K.L.Morris^^QA Leader:^Robin Hale^~^^^Quality Assurance:^Taylor Quinn^^^Original Team^Project Manager:^Morgan Blake^^~Producer:^Casey Lane^~^^~Sound Designer:^Jamie Ward^~^Game Designer:^Casey Lane^^^~Developers:^Pat Lee^Max Cole^Drew Ellis^Kim Stone^~^^Artists^Ray North^Lou Grant^Eve Hart^^^Quality Assurance^Ben Shaw^Tom Price^Ann Hill",
        "^^~Copyright 2004^Example Games^~^Credits^Port Team^^~Produzente:^Alex Reed^Sam Carter^~^^~Studio Director:^Chris Baker^^Programmierer:^Dana Fox^~^^~QA Manager:^K.L.Morris^^QA Leitende:^Robin Hale^~^^^Qualit\u00e4tssicherung:^Taylor Quinn^^^Urspr\u00fcngliches Team^Project Manager:^Morgan Blake^^~Produzent:^Casey Lane^~^^~Sound Designer:^Jamie Ward^~^Game Designer:^Casey Lane^^^~Programmierer:^Pat Lee^Max Cole^Drew Ellis^Kim Stone^~^^Grafiker^Ray North^Lou Grant^Eve Hart^^^Qualit\u00e4tssicherung^Ben Shaw^Tom Price^Ann Hill",
        "^^~Copyright 2004^Example Games^~^Cr\u00e9dits^Equipe Portage^^~Producteurs:^Alex Reed^Sam Carter^~^^~Resp. Studio:^Chris Baker^^D\u00e9veloppement:^Dana Fox^~^^~Responsable QA:^K.L.Morris^^Chef d'equipe QA:^Robin Hale^~^^^Assurance Qualit\u00e9:^Taylor Quinn^^^Equipe d'origine^Chef de Projet:^Morgan Blake^^~Producteur:^Casey Lane^~^^~Design Son:^Jamie Ward^~^Game Design:^Casey Lane^^^~D\u00e9veloppement:^Pat Lee^Max Cole^Drew Ellis^Kim Stone^~^^Graphismes^Ray North^Lou Grant^Eve Hart^^^Assurance Qualit\u00e9^Ben Shaw^Tom Price^Ann Hill",
        "^^~Copyright 2004^Example Games^~^Cr\u00e9ditos^Equipo de^Adaptaciones^Productores:^Alex Reed^Sam Carter^^~Jefe De Estudio:^Chris Baker^^Programaci\u00f3n:^Dana Fox^~^Jefe control^de calidad:^K.L.Morris^^~Jefe equipo calidad:^Robin Hale^~^^^Control de calidad:^Taylor Quinn^^^Equipo Original^Director de proyecto:^Morgan Blake^^~Productor:^Casey Lane^~^^~Dise\u00f1o de sonido:^Jamie Ward^~^Dise\u00f1o del juego:^Casey Lane^^^~Programaci\u00f3n:^Pat Lee^Max Cole^Drew Ellis^Kim Stone^~^^Grafismos^Ray North^Lou Grant^Eve Hart^^^Control de calidad^Ben Shaw^Tom Price^Ann Hill",
        "^^~Copyright 2004^Example Games^~^Crediti^Equipe Port^^~Produttori:^Alex Reed^Sam Carter^~^^~Manager Di Studio:^Chris Baker^^Programmazione:^Dana Fox^~^^^~Manager^Controllo Qualit\u00e0:^K.L.Morris^~^^Controllo^Qualit\u00e0 Capo:^Robin Hale^^~Controllo Qualit\u00e0:^Taylor Quinn^~^Original Team^Project Manager:^Morgan Blake^^~Produttore:^Casey Lane^~^^~Sound Design:^Jamie Ward^~^Game Design:^Casey Lane^^^~Programmazione:^Pat Lee^Max Cole^Drew Ellis^Kim Stone^~^^Grafica^Ray North^Lou Grant^Eve Hart^^^Controllo Qualit\u00e0^Ben Shaw^Tom Price^Ann Hill"
    };

        
    final String[] controlsText = 
    {
        "Controls^^~2: Jump, Climb Up^8: Climb Down^4: Move Left^6: Move Right^~^Right Soft Key:^Select in Menu^Pause in Game^^~5: Select in Menu^Attack in Game",
        "Steuerung^^~2: Springen, Klettern^8: Herunter Klettern^4: Nach Links^6: Nach Rechts^~^Rechte Men\u00fc-Taste:^Auswahl Men\u00fc^Pause im Spiel^^~5: Auswahl Men\u00fc^Attacke im Spiel",        
        "Contr\u00f4les^^~2: Sauter, Monter^8: Descendre^4: Aller \u00e0 Gauche^6: Aller \u00e0 Droite^~^^Touche de^s\u00e9lection droite:^S\u00e9lectionne le Menu^Pause en cours de jeu^^^~5: S\u00e9lectionne^le Menu^^~Attaque en^cours de jeu",
        "Controles^^~2: Saltar, Subir^8: Descender^4: Moverse a la izq^6: Moverse a la dcha^~^Seleccionar: men\u00fa:^Tecla men\u00fa Derecha^Pausar el Juego^^~5: Men\u00fa^Atacar el Juego",
        "Comandi^^~2:Saltare, Arrampicarsi^8: Scendere^4: Spostarsi a Sinistra^6: Spostarsi a Destra^~^^Select: Richiamare^il Men\u00f9:^Tasto men\u00f9 Destro^Pausa il Gioco^^^^5: Richiamare il Men\u00f9^Attacco il Gioco"
    };
        
        
    final String[] storyText = 
    {
        "Many moons ago, in^the ancient kingdom^of Persia, King^Shahraman and his^young son, the Prince,^were at war with the^Maharajah of India.^They were helped by^a Vizier who betrayed^the Maharajah and^allowed the Persian^army to sack the^palace. When the^palace was^plundered, the Vizier^asked the Prince to^steal a magic dagger^which was locked up^in the Maharajah's^vaults, under heavy^guard. Little did^the prince know,^however, that the^Vizier had his^^greedy eye on quite^another prize:^the Sands of Time!",
        "Vor vielen Monden,^im alten K\u00f6nigreich^Persien, lagen K\u00f6nig^Shahraman und sein^junger Sohn der^Prinz im Krieg mit^dem Maharajah von^Indien. Unterst\u00fctzt^wurden sie von einem^Wezir, der den^Maharajah verrriet,^so dass die persische^Armee den Palast^einnehmen konnte.^Als der Palast^des Maharjahs^gepl\u00fcndert wurde,^bat der Wesir den^Prinzen einen^magischen Dolch zu^stehlen, der sich^unter scharfer^Bewachung im^Tresorraum des^Palastes fand. Der^Prinz wusste jedoch^nicht, dass der^Wesir es auf etwas^ganz anderes^abgesehen hatte:^^^Die \"Sands of Time\"!",
        "'Il y a bien^longtemps, dans^l'ancien royaume^de Perse, le Roi^Shahraman et son^jeune fils, le^Prince, livraient^combat \u00e0 L'inde^et \u00e0 son^Maharadjah. Ils^\u00e9taient assist\u00e9s^par un Vizir qui^avait trahi le^Maharadjah pour^permettre \u00e0^l'arm\u00e9e Perse^d'attaquer le^palais. Quand^celui-ci fut^conquis, le Vizir^demanda au Prince^de voler une^dague magique des^coffres forts du^Palais. Ce que le^Prince ignorait,^c'est que le^Vizir \u00e9tait en fait^apr\u00e8s un tout^autre tr\u00e9sor:^^^Les Sables Du Temps.",
        "Hace ya muchas^lunas, en el^antiguo reino de^Persia, el rey^Shahraman y su joven^hijo, el Pr\u00edncipe,^estaban en guerra^con el Maharaj\u00e1 de^la India. Un visir^traicion\u00f3 al Maharaj\u00e1^y los ayud\u00f3 al^permitir que el^ej\u00e9rcito persa^saqueara el palacio.^Cuando los persas^conquistaron la^plaza, el visir^pidi\u00f3 al Pr\u00edncipe^que robara una^daga m\u00e1gica que^estaba fuertemente^custodiada en la^c\u00e1mara secreta del^palacio. Poco pod\u00eda^imaginarse el^Pr\u00edncipe que el^visir en realidad^andaba detr\u00e1s de^un tesoro bien^distinto:^^las Arenas^del Tiempo.",
        "Molte lune fa,^nell'antico regno di^Persia, il re^Shahraman e il^suo giovane figlio,^il Principe, entrarono^in guerra con^l'India e il^suo Maharajah.^Vennero aiutati^da un Visir,^che trad\u00ec il^Maharajah e consent\u00ec^all'esercito persiano^di saccheggiare il^palazzo. Durante^l'assalto, il^Visir chiese al^Principe di rubare^un Pugnale magico^custodito nei^forzieri del^Maharajah, tenuti^sotto stretta^sorveglianza. Quello^che il Principe^ignorava, tuttavia,^era che in realt\u00e0^il Visir aveva messo^i suoi occhi avidi^^su un altro tesoro:^\"le Sabbie^del Tempo\"!"
    };

		
    final String[] endingText = 
    {
        "And so it was that^the Prince's dagger^struck home and^the Vizier breathed^his last. The Sands^of Time came back to^bless the people of^India. And long may^those good souls^continue to live in^peace and felicity,^for our hero^^- the Prince -^dwells on, forever^in their hearts!",
        "Und so begab es^sich, das der^Dolch des Prinzen^zur\u00fcckschlug und^der Wesir seinen^Lebensatem^aushauchte. Die^\"Sands of Time\"^kamen zur\u00fcck nach^Indien und brachten^den Menschen die^Gl\u00fcckseligkeit.^M\u00f6gen ihre guten^Seelen f\u00fcr immer^in Gl\u00fcck und^Frieden leben,^auf dass unser Held^- der Prinz -^^ewig in ihren^Herzen verweilt!",
        "C'est ainsi que^la dague fut rendue^\u00e0 ses dignes^propri\u00e9taires, et^que le Vizir mourut^dans un dernier^souffle. Les Sables^Du Temps revinrent^prot\u00e9ger l'Inde et^son peuple. Que ces^bons esprits veillent^avec amour et^f\u00e9licit\u00e9, et que^notre h\u00e9ros, le^Prince, demeure^\u00e0 jamais en nos^c\u0153urs!",
        "As\u00ed fue como la^daga del Pr\u00edncipe^volvi\u00f3 al lugar que^le correspond\u00eda y^el visir exhal\u00f3^su \u00faltimo suspiro.^Las Arenas del^Tiempo volvieron a^proteger a la India^y a su pueblo.^Y que esas buenas^almas sigan^viviendo en paz y^felicidad, ya que^nuestro h\u00e9roe,^el Pr\u00edncipe,^\u00a1permanecer\u00e1 para^siempre en^^^sus corazones!",
        "E fu cos\u00ec che^il Pugnale del^Principe ritorn\u00f2^nelle mani giuste^e il Visir esal\u00f2^il suo ultimo^respiro. Le Sabbie^del Tempo tornarono^a vegliare sull'India^e sul suo popolo,^che a lungo vivr\u00e0^in pace e armonia.^^E il nostro eroe^- il Principe -^dimorer\u00e0 per sempre^nei loro cuori!"
    };
    
        /**
         * Picked by score/100 with a cap at 4; rankColors gives the colour for the same index.
         */
        final String[][] rankNames =
    {   
        {"Qualified", "Skilled", "Expert", "Master", "Grandmaster"},
        {"Ganz \u00fcbel", "D\u00fcrftig", "Gut", "Gro\u00dfartig", "Exzellent"},
        {"Novice", "Apprenti", "Expert", "Ma\u00eetre", "Grand ma\u00eetre"},
        {"Principiante", "Habilidoso", "Experto", "Maestro", "Gran Maestro"},
        {"Qualificato", "Abile", "Esperto", "Maestro", "Gran Maestro"}
    };
    
        final int[] rankColors = {0xfe, 0xfefe, 0xfefe00, 0xfe7e7e, 0xfe0000};
        /**
         * Added to the score of the level with the same index.
         */
        static final int[] levelTimeBonus = {50, 60, 60, 70, 100, 160, 160, 220};
    
        
        /**
         * Cleared by run before each repaint and set to 1 at the end of paint; run spins until it
         * is set so updates and paints alternate.
         */
        byte repaintDone;
        
        /**
         * levelDone, soundOn and hintsOn are persisted. saveBuffer layout: 0-9 powerups, 10-17
         * levelDone, 20 sound, 21 hints, 30-45 level scores, low byte first.
         */
        static byte[] levelDone = new byte[LEVEL_COUNT];
        static byte soundOn = 1;
        static byte hintsOn = 1;
        static byte[] saveBuffer = new byte[50];


		
    /**
     * Sets only the font and the unstarted flag; all loading waits for initGame, which run calls
     * on the game thread.
     */
    public GameCanvas(Pop2MIDlet midlet)
    {
    	this.midlet = midlet;
        GameCanvas.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = 20;
        started = false;
    }

		
    /**
     * Picks the language from a marker in the jar URL, creates the scene, loads the shared images,
     * sounds and saved records, then enters the logo state with the logo in slot 0. The starting
     * menu cursor is New Game with no progress, Levels once the last level is done, and Continue
     * otherwise.
     */
    void initGame()
    {
        String jar = midlet.getAppProperty("MIDlet-Jar-URL");
        if (jar.indexOf("_GE_")>0)
        {
            language = 1;
        }
        else if (jar.indexOf("_FR_")>0)
        {
            language = 2;
        }
        else if (jar.indexOf("_SP_")>0)
        {
            language = 3;
        }
        else if (jar.indexOf("_IT_")>0)
        {
            language = 4;
        }
        else
        {
            language = 0;
        }
    	game = new SceneCamera();
        resetKeys();
        loadStepImages(true);
        loadSounds();
        // A collection between loads frees space taken by the sound buffers before the record
        // store is read.
        System.gc();
		loadRecords();
        System.gc();
        currentLevel = -1;
        state = 14;
        loadImage(0, "/ubisoft.png");
         if (levelDone[0]==0)
        {
            menuCursor = 0;
        }
        else if (levelDone[7]>0)
        {
            menuCursor = 2;
        }
        else
        {
            menuCursor = 1;
        }
    }


    /**
     * Shows the first logo at once through state 6, repaint and serviceRepaints before the slow
     * initGame, then runs the frame loop until running is 0. During play, a frame that takes over
     * 1 s, such as after the app was suspended, opens the pause menu.
     */
    public void run()
    {
        setFullScreenMode(true);  
        started = true;
    	state = 6; //first load gameloft logo
    	repaint();
    	serviceRepaints();
    	initGame();
        while(running != 0)
        {    	    
            // frameTime briefly holds the previous frame's start, so now - frameTime is the gap
            // between frame starts.
            frameTime = now;
            now = System.currentTimeMillis();
            if (state == 0 && now - frameTime > 1000 ) pause();        
            updateState();
            repaintDone = 0;            
            repaint();            
            while (repaintDone==0) Thread.yield();            
            frameTime = System.currentTimeMillis() - now;
            if (state == 0 && frameTime > 1000 ) pause();               
            while (frameTime < frameDelay)
            {
                Thread.yield();
                frameTime = System.currentTimeMillis() - now;                
                if (state == 0 && frameTime > 1000 ) pause();
            }
    	}            
                
        // Reached only after running is set to 0; the app is told to end after the loop finishes.
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }
    
    
    /**
     * Acts only during play: puts the cursor on Resume, turns levelStart into elapsed time so the
     * paused time is not counted, and clears keys so the key that paused does not act in the menu.
     */
    void pause()
    {
        if (state == 0)
        {
            pauseCursor = 0;
            state = 3;
            levelStart = now - levelStart;
            resetKeys();        
        }
    }
    
    
    /** stop system */		
    void shutdown()
    {
    	// Stopping the loop first ends the run loop after its current frame; the records are saved
    	// before the scene and sounds are freed.
    	running = 0;
        saveRecords(); 
        for (int a=0;a<4;a++) bgImages[a] = null; 
        game=null;
        stopSound();
        // Each player is closed and cleared; a close failure is ignored so the rest are still
        // released.
        for (int a=0;a<soundCount;a++) if (players[a]!=null)
        {
            try { players[a].close(); } catch (Exception me) {}
            players[a] = null;
        }
        System.gc();
    }

    /**
     * On victory the elapsed time is turned into seconds. The score is SCORES_MAX minus seconds
     * minus 30 per hit, plus the level's time bonus, never below 0. For example, 200 s and 3 hits
     * on level 0 give 500-200-90+50 = 260. A replayed level gets its powerups restored, as a
     * failed one always does.
     */
    static void endLevel(boolean victory)
    {
        if (victory)
        {
            // levelDone is set before the save below, so the win is stored even for a replay.
            levelDone[currentLevel] = 1;
            levelStart = (now - levelStart)/1000;
            levelScores[currentLevel] = (short)(SCORES_MAX - levelStart - hurtCount*30 + levelTimeBonus[currentLevel]);
            if (levelScores[currentLevel]<0) levelScores[currentLevel] = 0;
            playSound(8, 1);
            if (replaying) System.arraycopy(savedPowerups, 0, Player2.powerups, 0, 10);
            saveRecords();
            state = 5;
        }
        else
        {
            System.arraycopy(savedPowerups, 0, Player2.powerups, 0, 10);
            state = 13;
        }
        // Level images are freed but the shared misc and icon images stay for the menus.
        releaseImages(false); 
    }
		
		
    /**
     * Called once at the end of each update, so a press (1) or release (-1) is seen for exactly
     * one update before it becomes held (2) or up (0). A queued change from pendingKey replaces
     * the state instead. Only slots up to MIDDLE are handled; both soft keys are cleared every
     * update, so they act as one-shot presses.
     */
    static void updateKeys()
    {
        keyAge ++;
        for (int a=0;a<=MIDDLE;a++)
        {
            if (pendingKey[a]==0)
            {
                if (keyState[a]==1) keyState[a] = 2;
                else if (keyState[a]==-1) keyState[a] = 0;
            }
            else
            {
                keyState[a] = pendingKey[a];
                pendingKey[a] = 0;
            }
        }
        keyState[LEFT_SK] = 0;
        keyState[RIGHT_SK] = 0;
    }    
    

    /**
     * Each case reads keyState and may set state; the matching screen is drawn by the following
     * paint, and keys are aged at the end whatever state ran.
     */
    void updateState()
    {
        if (inputLocked) inputLocked = false;
        switch (state)
        {
            // game play
            case 0:
            {
                // While a message is open the scene is frozen; paint pages and closes the message.
                if (textIndex < 0)
                {
                    // Either soft key pauses the game instead of updating it.
                    if (keyState[LEFT_SK]<1 && keyState[RIGHT_SK]<1)
                    {
                        game.update();
                        if (fireTimer > 0) fireTimer--;
                        // Runs the sequence 1, -2, -1, 0, 1, so flicker is negative for two of
                        // every four updates.
                        flicker = flicker > 0 ? -2 : flicker + 1;
                    }
                    else pause();
                }
            }
            break;

            ////////////////////////// exit confirmation ////////////////////////
            case 1:
            {
                if (keyState[LEFT_SK] >= 1)
                {
                    // "No" returns to the main menu when pauseCursor is -1, otherwise to the pause
                    // menu.
                    state = pauseCursor < 0 ? 2 : 3;
                }
                else if (keyState[RIGHT_SK] >= 1)
                {
                    // Only a question from the pause menu has a level-start snapshot to restore.
                    if (pauseCursor >= 0) System.arraycopy(savedPowerups, 0, Player2.powerups, 0, 10);
                    running = 0;
                }
            }
            break;

            ////////////////////////// main menu ////////////////////////
            case 2:
            {
                if (keyState[RIGHT_SK] >= 1)
                {
                    switch (menuCursor)
                    {
                        // start new
                        case 0:
                        {
                            // With saved progress, a new game first asks to reset data; without it
                            // the story starts directly.
                            if (levelDone[0] > 0)
                            {
                                state = 7;
                            }
                            else
                            {
                                scrollOffset= 0;
                                state = 9;
                            }
                            // The cursor moves on to Continue, so coming back lands on it; paint
                            // moves it to Levels if the last level is done.
                            menuCursor ++;
                        }
                        break;
                        
                        // continue
                        case 1:
                        {
                            // Continue loads the first unfinished level; when all are finished
                            // selectedLevel keeps its previous value.
                            for (int a=0; a<LEVEL_COUNT; a++)
                            {
                                if (levelDone[a] == 0)
                                {
                                    selectedLevel = a;
                                    break;
                                }
                            }
                            state = 4;
                        }
                        break;                  

                        // level select
                        case 2:
                        {
                            state = 8;
                        }
                        break;
                        
                        // hints
                        case 3:
                        {
                            hintsOn = (byte)(1-hintsOn);
                        }
                        break;
                        
                        // sound
                        case 4:
                        {
                            soundOn = (byte)(1-soundOn);
                        }
                        break;
                        
                        // controls
                        case 5:
                        {
                            scrollOffset= 0;
                            state = 11;
                        }
                        break;
                        
                        // info
                        case 6:
                        {
                            scrollOffset= 0;
                            state = 12;
                        }
                        break;
                        
                        // exit
                        case 7:
                        {
                            state = 1;
                        }
                        break;
                    }
                    // resetKeys stops the same press from also acting on the screen just entered.
                    playSound(11, 1);
                    resetKeys();
                }
                else if (keyState[UP] == 1 || keyState[LEFT] == 1)
                {
                    if (!silentClicks) playSound(9, 1);
                    // Adding 7 before the modulo wraps up from 0 to 7. Levels is skipped when no
                    // level is done, Continue when none or all are done. Example with no progress:
                    // from Hints, 2 becomes 1 and then 0, landing on New Game.
                    menuCursor = (menuCursor + MENU_ITEM_COUNT - 1) % MENU_ITEM_COUNT;
                    if (menuCursor == 2 && levelDone[0] == 0) menuCursor = 1;
                    if (menuCursor == 1 && (levelDone[0] == 0 || levelDone[7]>0)) menuCursor = 0;
                }
                else if (keyState[DOWN] == 1 || keyState[RIGHT] == 1)
                {
                    if (!silentClicks) playSound(9, 1);
                    menuCursor = (menuCursor + 1) % MENU_ITEM_COUNT;
                    // Example with no progress: from New Game, 1 is skipped to 2 and 2 to 3,
                    // landing on Hints.
                    if (menuCursor == 1 && (levelDone[0] == 0 || levelDone[7]>0)) menuCursor = 2;
                    if (menuCursor == 2 && levelDone[0] == 0) menuCursor = 3;
                }                
            }
            break;

			
            ////////////////////////// in game menu ////////////////////////
            case 3:
            {
                if (keyState[RIGHT_SK] >= 1)
                {
                    switch (pauseCursor)
                    {
                        case 0:
                        {
                            pauseCursor = -1;
                            state = 0;
                            // Turns the elapsed time back into a start time so the clock continues
                            // without the paused span.
                            levelStart = now - levelStart;
                        }
                        break;
                        
                        case 1:
                        {
                            hintsOn = (byte)(1-hintsOn);
                        }
                        break;                        
                        
                        case 2:
                        {
                            soundOn = (byte)(1-soundOn);
                        }
                        break;
                        
                        case 3:
                        {
                            state = 1;
                        }
                        break;
                        
                        case 4:
                        {
                            // Leaving to the menu undoes powerup changes made during the abandoned
                            // level.
                            System.arraycopy(savedPowerups, 0, Player2.powerups, 0, 10);
                            pauseCursor = -1;
                            releaseImages(false);
                            state = 2;
                        }
                        break;
                    }
                    playSound(11, 1);
                    resetKeys();
                }
                else if (keyState[UP] == 1 || keyState[LEFT] == 1)
                {
                    if (!silentClicks) playSound(9, 1);
                    // Five pause items; adding 4 before the modulo wraps from 0 to 4.
                    pauseCursor = (pauseCursor + 5 - 1) % 5;
                }
                else if (keyState[DOWN] == 1 || keyState[RIGHT] == 1)
                {
                    if (!silentClicks) playSound(9, 1);
                    pauseCursor = (pauseCursor + 1) % 5;
                }                
            }
            break;

            ////////////////////////// load level ////////////////////////
            case 4:
            {
                // One step per update so paint can show progress between steps: 1 frees the old
                // level, 2 to 7 read the data file, 8 to 10 load images, 11 resets the scene, 12
                // builds the frame buffer and 13 starts play. The bar shows stepIndex out of 12.
                switch (++stepIndex)
                {
                    // release all resources
                    case 1:
                    {
                        releaseImages(false);
                        clearLevel();
                        loadImageGroup(0); 
                    }
                    break;

                    // prepare data
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    {
                        loadStep();
                        if (stepIndex == 7)
                        {
                            // If the last data step did not set currentLevel to the selected
                            // level, loading stops and the main menu is shown.
                            if (currentLevel != selectedLevel)
                            {
                                state = 2;
                                stepIndex = 0;
                            }
                        }
                    }
                    break;
                    
                    // load images
                    case 8:
                    case 9:
                    case 10:
                    {
                        loadStepImages(false);
                    }
                    break;
                    
                    // reset game
                    case 11:
                    {
                        game.reset();
                    }
                    break;

                    // create frame buffer
                    case 12:
                    {
                        // Group 1 frees the menu backgrounds and allocates frameBuffer for the
                        // tileset read at step 10.
                        loadImageGroup(1); 
                    }
                    break;
                    
                    // start level
                    case 13:
                    {
                        state = 0;
                        stepIndex = 0;
                        textIndex = -1;
                        messagePage = -1;
                        messageEnd = 0;
                        hurtCount = 0;
                        levelStart = now;
                        resetKeys();
                        playSound(7, 1);
                        // The powerup snapshot is taken before expirePowerups changes a replayed
                        // level's powerups.
                        System.arraycopy(Player2.powerups, 0, savedPowerups, 0, 10);
                        replaying = levelDone[currentLevel] > 0;
                        if (replaying) SceneCamera.player.expirePowerups(currentLevel);
                    }
                    break;
                }
            }
            break;

                
            ////////////////////////// level complete ////////////////////////
            case 5:
            {
                if (keyState[RIGHT_SK] >= 1)
                {
                    // After a replay the level list opens with the next level preselected. The
                    // first win of the last level starts the ending story with sound 14; any other
                    // first win loads the next level at once.
                    if (replaying)
                    {
                        if (currentLevel != 7) selectedLevel = currentLevel+1;
                        state = 8;
                    }
                    else if (currentLevel == 7)
                    {
                        selectedLevel = 0;
                        scrollOffset= 0;
                        resetKeys();
                        state = 10;
                        playSound(14, 1);
                    }
                    else
                    {
                        selectedLevel = currentLevel+1;
                        state = 4;
                    }
                }
                else if (keyState[LEFT_SK] >= 1)
                {
                    // The left soft key, which has no label after the last level, only works
                    // before it and goes to the menu with the next level selected.
                    if (currentLevel != 7)
                    {
                        selectedLevel = currentLevel+1;
                        state = 2;
                    }
                }
            }
            break;

            // new game question
            case 7:
            {
                if (keyState[RIGHT_SK] >= 1)
                {
                    // Yes starts the story; the data reset happens when the story ends.
                    scrollOffset= 0;
                    state = 9;
                    resetKeys();
                }
                else if (keyState[LEFT_SK] >= 1)
                {
                    state = 2;
                }
            }
            break;

            // level select
            case 8:
            {
                if (keyState[LEFT_SK] >= 1)
                {
                    playSound(11, 1);
                    state = 2;
                }
                else if (keyState[RIGHT_SK] >= 1)
                {
                    // Only a finished level can be loaded from this list.
                    if (levelDone[selectedLevel]>0)
                    {
                        playSound(11, 1);
                        state = 4;
                    }
                }
                else if (keyState[UP] == 1 || keyState[LEFT] == 1)
                {
                    if (!silentClicks) playSound(9, 1);
                    // Moves to the previous finished level, stopping after a full cycle when no
                    // other one is finished.
                    int c = selectedLevel;
                    // Moves to the next finished level, stopping after a full cycle when no other
                    // one is finished.
                    do
                    {
                        selectedLevel = (selectedLevel + LEVEL_COUNT - 1) % LEVEL_COUNT;
                    } while (levelDone[selectedLevel] == 0 && selectedLevel != c);
                }
                else if (keyState[DOWN] == 1 || keyState[RIGHT] == 1)
                {
                    if (!silentClicks) playSound(9, 1);
                    int c = selectedLevel;
                    do
                    {
                        selectedLevel = (selectedLevel + 1) % LEVEL_COUNT;
                    } while (levelDone[selectedLevel] == 0 && selectedLevel != c);
                }
            }
            break;

            // story
            case 9:
            {
                // atEnd is set by drawTextBox once the last line is on screen, so any key after
                // that starts a fresh game from level 0.
                if (atEnd && lastKey != -1)
                {
                    resetRecords();
                    selectedLevel = 0;
                    state = 4;
                }
            }
            break;

            // game ending story
            case 10:
            {
                if (atEnd && lastKey != -1)
                {
                    state = 2;
                    // After the ending, the menu opens on Levels.
                    menuCursor = 2;
                }
            }
            break;

            // controls and about: leaving these screens happens in drawTextBox, which sets state 2
            // for scrollable boxes.
            case 11:
            case 12:
            break;

            ////////////////////////// level failed ////////////////////////
            case 13:
            {
                if (keyState[RIGHT_SK] >= 1)
                {
                    // Retry loads the same level again, since selectedLevel is unchanged.
                    state = 4;
                }
                else if (keyState[LEFT_SK] >= 1)
                {
                    state = 2;
                }
            }
            break;

            ////////////////////////// logo ////////////////////////
            case 14:
            {
                // Every 31 updates (at least about 2.2 s at 70 ms a frame) either leaves for the
                // main menu once the legal text reached its end, or fakes a MIDDLE press so
                // drawTextBox shows the next page and resets keyAge.
                inputLocked = true;
                if (keyAge > 30)
                {
                    keyAge = 0;
                    if (atEnd)
                    {
                        bgImages[0] = null;
                        state = 2;
                        playSound(12, 1);
                    }
                    else lastKey = MIDDLE;
                }
            }
            break;
        }
        // update keys after using them
        updateKeys();
    }


    /////////////////////////////////////////////
    ////////////           DRAW        //////////
    /////////////////////////////////////////////

    public void paint(Graphics g)
    {
        // Paint requests before run starts, or without a graphics context, are ignored.
        if (!started || g == null) return;
        graphics = g;
        graphics.setFont(font);
        switch (state)
        {
            // game
            case 0:
            {
                // Play falls through into the pause and exit-question drawing, which share the
                // scene rendering.
                if (hintTimer>0) hintTimer--;
            }
            case 3:
            case 1:
            {
                // An exit question from the main menu has no level behind it, so only the
                // background is drawn.
                if (state == 1 && pauseCursor < 0)
                {                
                    drawBackground(1); 
                }
                else 
                {
                    drawMap(SceneCamera.cameraX, SceneCamera.cameraY);
                    game.render();
                    drawIcon(ICON_LEFT);
                }
                if (state == 1)
                {
                    switch (language)
                    {
                        case 1:
                        {
                            drawText("Spiel verlassen?", -1, CONFIRM_Y - 5, 0xffebaf, -1);
                        }
                        break;
                        case 2:
                        {
                            drawText("Voulez-vous quitter", -1, CONFIRM_Y - lineHeight + 5, 0xffebaf, -1);
                            drawText("le jeu?", -1, CONFIRM_Y + 5, 0xffebaf, -1);
                        }
                        break;
                        case 3:
                        {
                            drawText("\u00bfQuiere abandonar", -1, CONFIRM_Y - lineHeight + 5, 0xffebaf, -1);
                            drawText("el juego?", -1, CONFIRM_Y + 5, 0xffebaf, -1);
                        }
                        break;
                        case 4:
                        {
                            drawText("Vuoi uscire", -1, CONFIRM_Y - lineHeight + 5, 0xffebaf, -1);
                            drawText("dal gioco?", -1, CONFIRM_Y + 5, 0xffebaf, -1);
                        }
                        break;
                        default:
                        {
                            drawText("Do you want to", -1, CONFIRM_Y - lineHeight + 5, 0xffebaf, -1);
                            drawText("quit game?", -1, CONFIRM_Y + 5, 0xffebaf, -1);
                        }
                        break;
                    }
                    drawSoftKeys(uiLabels[language][1], uiLabels[language][2]);
                }
                else
                {
                    if (state == 0)
                    {
                        if (textIndex>=0)
                        {
                            // drawPageLine returns true once messagePage is past the last page,
                            // which closes the message; closing message 6 plays sound 11.
                            if (drawPageLine(strings[textIndex], messagePage))
                            {
                                if (textIndex==6) playSound(11, 1);
                                textIndex = -1;
                                messagePage = -1;
                            }
                            else if (messageEnd==0 && lastKey > -1) messagePage ++;
                            else if (now > messageEnd) messageEnd = 0;
                            // Keys are cleared every frame while a message is open, so play
                            // resumes without pending input.
                            resetKeys();
                        }
                    } 
                    // pause menu
                    else
                    {                    
                        drawText(uiLabels[language][3] + " "+ (currentLevel+1), -1, CONFIRM_Y-lineHeight, 0xffebaf, 0);
                        drawText(uiLabels[language][4], -1, CONFIRM_Y + 2, 0xffebaf, 0);
                        drawMenuItem(MENU_FRAME_Y + 7, pauseCursor, 0xffebaf);
                    }
                    drawIcon(ICON_RIGHT);
                }
            }
            break;

            // main menu
            case 2:
            {                
                // Continue is not offered once the last level is done.
                if (menuCursor == 1 && levelDone[7]>0) menuCursor = 2;
                drawBackground(2);
                drawMenuItem(MENU_FRAME_Y, menuCursor, 0xffebaf);
                drawIcon(ICON_RIGHT);
            }
            break;

            // loading
            case 4:
            {
                // From step 12 on the menu backgrounds have been freed for the frame buffer, so
                // only the text and bar are drawn.
                if (stepIndex<12) drawBackground(2); 
                drawText(uiLabels[language][5] + " "+ (selectedLevel+1), -1, MENU_FRAME_Y-8, 0xffebaf, -1);
                drawText(uiLabels[language][6] + "...", -1, MENU_FRAME_Y + lineHeight + 2 - 8, 0xffebaf, -1);
                drawProgress(stepIndex, 12);
            }
            break;

            // level result
            case 5:
            {
                drawBackground(1);
                drawText(uiLabels[language][UI_TIME] + levelStart + "s", -1, 33-lineHeight, 0xffebaf, -1);
                drawText(uiLabels[language][UI_HITS] + hurtCount, -1, 33, 0xffebaf, -1);
                drawText(uiLabels[language][UI_SCORE] + levelScores[currentLevel], -1, 33 + lineHeight, 0xffebaf, -1);
                // Example: score 260 gives rank 2; scores of 500 and above all give rank 4. The
                // rank text blinks, shown in the second half of each second.
                int rank = levelScores[currentLevel]/100;
                if (rank > 4) rank = 4;
                if (now%1000>500) drawText(rankNames[language][rank], -1, 33 + lineHeight*2, rankColors[rank], -1);
                if (replaying)
                {
                    if (currentLevel==7) drawSoftKeys(null, menuLabels[language][2]);
                    else drawSoftKeys(pauseLabels[language][4], menuLabels[language][2]);
                }
                else
                {
                    if (currentLevel==7) drawSoftKeys(null, uiLabels[language][10]);
                    else drawSoftKeys(pauseLabels[language][4], uiLabels[language][10]);
                }
            }
            break;

            // logo
            case 6:
            {
                // The logo is loaded, drawn once and dropped within this single paint.
                loadImage(0, "/gameloft.png");
                if (bgImages[0] != null)
                {
                    g.setClip(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
                    g.setColor(0);
                    g.fillRect(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
                    g.drawImage(bgImages[0], MENU_X, BUFFER_HEIGHT/2, Graphics.HCENTER|Graphics.VCENTER);
                    bgImages[0] = null;
                }
            }
            break;
            
            // new game question
            case 7:
            {
                drawBackground(1);
                switch (language)
                {
                    case 1:
                    {
                        drawText("Daten zur\u00fccksetzen?", -1, CONFIRM_Y - 5, 0xffebaf, -1);
                    }
                    break;
                    case 2:
                    {
                        drawText("Confirmez-vous", -1, CONFIRM_Y - lineHeight - 5, 0xffebaf, -1);
                        drawText("l'effacement des", -1, CONFIRM_Y - 5, 0xffebaf, -1);
                        drawText("donn\u00e9es?", -1, CONFIRM_Y + lineHeight - 5, 0xffebaf, -1);
                    }
                    break;
                    case 3:
                    {
                        drawText("\u00bfQuiere borrar", -1, CONFIRM_Y - lineHeight + 5, 0xffebaf, -1);
                        drawText("los datos?", -1, CONFIRM_Y + 5, 0xffebaf, -1);
                    }
                    break;
                    case 4:
                    {
                        drawText("Vuoi resettare i dati?", -1, CONFIRM_Y - 5, 0xffebaf, -1);
                    }
                    break;
                    default:
                    {
                        drawText("Do you want to", -1, CONFIRM_Y - lineHeight + 5, 0xffebaf, -1);
                        drawText("reset data?", -1, CONFIRM_Y + 5, 0xffebaf, -1);
                    }
                    break;
                }
                drawSoftKeys(uiLabels[language][1], uiLabels[language][2]);
            }
            break;
            
            // select level
            case 8:
            {
                drawBackground(1); 
                final int c1 = 0xffebaf;
                int left, right, level;
                drawText(uiLabels[language][11], -1, CONFIRM_Y + 3 - lineHeight, c1, -1);
                // Walks down from selectedLevel to the nearest finished level; a value below 0
                // means no level is finished and "Empty" is shown.
                for (level = selectedLevel; levelDone[level]==0 && level >= 0; level --);
                if (level<0)
                {
                    drawText(uiLabels[language][12], -1, CONFIRM_Y + 3, c1, 0);
                    drawSoftKeys(pauseLabels[language][4], null);
                    left = (BUFFER_WIDTH - font.stringWidth(uiLabels[language][12]) + 1)/2;
                    right = left + font.stringWidth(uiLabels[language][12]) - 1;
                }
                else
                {
                    drawText(uiLabels[language][5] + " " +(level+1), -1, CONFIRM_Y + 3, c1, 0);
                    drawSoftKeys(pauseLabels[language][4], uiLabels[language][13]);
                    left = (BUFFER_WIDTH - font.stringWidth(uiLabels[language][5] + " " +(level+1)) + 1)/2;
                    right = left + font.stringWidth(uiLabels[language][5] + " " +(level+1)) - 1;                    
                }
                animFrame = (animFrame+1)%10;
                // Two 5x9 arrow slices from the misc image bracket the level text, moving out by
                // animFrame/2 px.
                graphics.setClip(left-5-3-animFrame/2, CONFIRM_Y+7, 5, 9);
                graphics.drawImage(miscImage, left-5-3-39-animFrame/2, CONFIRM_Y+7-69, Graphics.TOP|Graphics.LEFT);
                graphics.setClip(right+3+animFrame/2, CONFIRM_Y+7, 5, 9);
                graphics.drawImage(miscImage, right+3-39-4+animFrame/2, CONFIRM_Y+7-69, Graphics.TOP|Graphics.LEFT);
            }
            break;

            // story
            case 9:
            {
                drawBackground(1);
                drawTextBox(storyText[language], false);
                drawIcon(ICON_RIGHT);
            }
            break;
            
            // ending story
            case 10:
            {
                drawBackground(3);
                drawTextBox(endingText[language], false);
                drawIcon(ICON_RIGHT);
            }            
            break;
            
            // controls
            case 11:
            {
                drawBackground(1);
                drawTextBox(controlsText[language], true);
            }
            break;
            
            // about
            case 12:
            {
                drawBackground(1);
                drawTextBox(infoText[language] + midlet.getAppProperty("MIDlet-Version") + creditsText[language], true);
            }
            break;

            // level fail
            case 13:
            {
                drawBackground(1);
                switch (language)
                {
                    case 1:
                    {
                        drawText("Level gescheitert", -1, CONFIRM_Y - 5, 0xffebaf, -1);
                    }
                    break;
                    case 2:
                    {
                        drawText("Fin de la partie", -1, CONFIRM_Y - 5, 0xffebaf, -1);
                    }
                    break;
                    case 3:
                    {
                        drawText("Nivel incompleto", -1, CONFIRM_Y - 5, 0xffebaf, -1);
                    }
                    break;
                    case 4:
                    {
                        drawText("Livello non", -1, CONFIRM_Y - lineHeight + 5, 0xffebaf, -1);
                        drawText("completato", -1, CONFIRM_Y + 5, 0xffebaf, -1);
                    }
                    break;
                    default:
                    {
                        drawText("Level Failed", -1, CONFIRM_Y - 5, 0xffebaf, -1);
                    }
                    break;
                }
                drawSoftKeys(pauseLabels[language][4], uiLabels[language][0]);
            }
            break;
            
            // ubisoft logo
            case 14:
            {
                graphics.setClip(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
                // The legal text pages forward through the logo timer in updateState; the logo
                // image is drawn only once the last page is shown.
                drawTextBox("\u00a9 2004 Example Games.^Based on Prince^of Persia created^by Evan Marsh.^All Rights^Reserved.^Example Games and^the Example Games logo^are trademarks^of Example Games in^the US and/or^other countries.^Prince of Persia^The Sands of Time^is a trademark of^Evan Marsh^used under license^by Example Games.^^Available on^PlayStation 2,^PC CD-ROM and^GameBoyAdvance:^^^~www.^desert-game.^example", false);
                if (atEnd && bgImages[0] != null)
                {
                    graphics.setClip(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
                    graphics.drawImage(bgImages[0], BUFFER_WIDTH/2, BUFFER_HEIGHT - 7, Graphics.BOTTOM|Graphics.HCENTER);
                }
            }
            break;
        }
        // Lets the run loop continue, and drops the graphics reference so the helpers cannot be
        // used outside paint.
        repaintDone = 1;
        graphics = null;
    }

    /**
     * An x of -1 centres the text; a width of 40 gives (128-40+1)/2 = 44. A non-negative
     * frameColor draws a 1 px outline from four offset copies.
     */
    static void drawText(String txt, int x, int y, int fontColor, int frameColor)
    {
        if (x == -1) x = (BUFFER_WIDTH - GameCanvas.font.stringWidth(txt) + 1)/2;
        graphics.setClip(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
        if (frameColor>=0)
        {
            graphics.setColor(frameColor);
            graphics.drawString(txt, x+1, y, Graphics.TOP|Graphics.LEFT);
            graphics.drawString(txt, x-1, y, Graphics.TOP|Graphics.LEFT);
            graphics.drawString(txt, x, y+1, Graphics.TOP|Graphics.LEFT);
            graphics.drawString(txt, x, y-1, Graphics.TOP|Graphics.LEFT);
        }
        graphics.setColor(fontColor);
        graphics.drawString(txt, x, y, Graphics.TOP|Graphics.LEFT);
    }


    /** draws a background picture */
    private void drawBackground(int bgType)
    {
        // Type 0 fills black, 1 draws the story background, 2 adds menu image strips over it and 3
        // draws the ending background.
        switch (bgType)
        {
            // black
            case 0:
            {
                graphics.setClip(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
            }
            break;

            // menu
            case 1:
            case 2:
            {
                int x = (BUFFER_WIDTH - 65)/2;
                loadImageGroup(3);
                graphics.setClip(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
                graphics.drawImage(bgImages[0], BUFFER_X, BUFFER_Y, Graphics.TOP|Graphics.LEFT);
                // Type 1 stops after the full background.
                if (bgType == 1) break;
                loadImageGroup(2);
                // A 31 px strip of the menu image at y 20 shows image rows 10 to 40, since the
                // image is drawn from y 10.
                graphics.setClip(BUFFER_X, BUFFER_Y+20, BUFFER_WIDTH, 31);
                graphics.drawImage(bgImages[2], BUFFER_X, BUFFER_Y+10, Graphics.TOP|Graphics.LEFT);
                // The lower 65x10 strip is left out while loading, where the progress bar is drawn
                // instead.
                if (state != 4)
                {
                    graphics.setClip(x, 88+16, 65, 10);
                    graphics.drawImage(bgImages[2], x, 88+16, Graphics.TOP|Graphics.LEFT);
                }
            }
            break;

            // ending story
            case 3:
            {
                loadImageGroup(4);
                graphics.setClip(BUFFER_X, BUFFER_Y, BUFFER_WIDTH, BUFFER_HEIGHT);
                graphics.drawImage(bgImages[3], BUFFER_X, BUFFER_Y, Graphics.TOP|Graphics.LEFT);
            }
            break;
        }
    }



    /**
     * Shows only the item under the cursor, centred, with the on or off word added for hints and
     * sound. The pause menu version gets an outline, so its arrow bracket is widened by 1 px on
     * each side.
     */
    private void drawMenuItem(int y, int cursor, int fontColor)
    {
        String text = "";
        int x, right;
        if (state == 2)
        {
            // Adding the count before the modulo keeps the index in 0 to 7 even for a cursor of
            // -1.
            cursor = (cursor+MENU_ITEM_COUNT)%MENU_ITEM_COUNT;

            text = menuLabels[language][cursor];
            // hint on/off?
            if (cursor == 3)
            {
                text += " " + (hintsOn!=0 ? uiLabels[language][14] : uiLabels[language][15]);
                
            }
            // sound on/off?
            else if (cursor == 4)
            {
                text += " " + (soundOn!=0 ? uiLabels[language][14] : uiLabels[language][15]);
            }
            x = (BUFFER_WIDTH - GameCanvas.font.stringWidth(text) + 1)/2;
            right = x + GameCanvas.font.stringWidth(text) - 1;
            drawText(text, x, y, fontColor, -1);
        }
        else // pauseMenu
        {
            cursor = (cursor+5)%5;

            text = pauseLabels[language][cursor];
            // hint on/off?
            if (cursor == 1)
            {
                text += " " + (hintsOn!=0 ? uiLabels[language][14] : uiLabels[language][15]);
                
            }
            // sound on/off?
            else if (cursor == 2)
            {
                text += " " + (soundOn!=0 ? uiLabels[language][14] : uiLabels[language][15]);
            }
            x = (BUFFER_WIDTH - GameCanvas.font.stringWidth(text) + 1)/2;
            right = x + GameCanvas.font.stringWidth(text) - 1;
            drawText(text, x, y, fontColor, 0);
            x -= 1;
            right += 1;
        }
        animFrame = (animFrame+1)%10;
        graphics.setClip(x-5-3-animFrame/2, y+4, 5, 9);
        graphics.drawImage(miscImage, x-5-3-39-animFrame/2, y+4-69, Graphics.TOP|Graphics.LEFT);
        graphics.setClip(right+3+animFrame/2, y+4, 5, 9);
        graphics.drawImage(miscImage, right+3-39-4+animFrame/2, y+4-69, Graphics.TOP|Graphics.LEFT);
    }

    
    /**
     * The left label starts at x 2 and the right one ends 2 px from the right edge, both on the
     * bottom line; a null label is skipped.
     */
    private static void drawSoftKeys(String text0, String text1)
    {
        if (text0 != null) drawText(text0, 2, BUFFER_HEIGHT - lineHeight + 2, 0xffebaf, 0);
        if (text1 != null) drawText(text1, BUFFER_WIDTH - GameCanvas.font.stringWidth(text1) - 2, BUFFER_HEIGHT - lineHeight + 2, 0xffebaf, 0);
    }


    private static void drawIcon(int type)
    {
        switch (type)
        {
            case ICON_RIGHT:
            {
                // A 9x5 slice of the misc image at the bottom-right corner.
                graphics.setClip(BUFFER_WIDTH - 10, BUFFER_HEIGHT - 6, 9, 5);
                graphics.drawImage(miscImage, BUFFER_WIDTH - 22, 88 - 13, Graphics.TOP|Graphics.LEFT);
            }
            break;

            case ICON_LEFT:
            {
                graphics.setClip(1, 1, ICON_SIZE+2, ICON_SIZE+2);
                graphics.drawImage(iconImage, 1, 1, Graphics.TOP|Graphics.LEFT);
            }
            break;
        }
    }
    

    /**
     * The outline is 98x6 and the fill up to 96 px wide: step 6 of 12 fills 6*96/12 = 48 px.
     */
    private void drawProgress(int curIndex, int length)
    {
        graphics.setClip(15, MENU_FRAME_Y + lineHeight*2 - 3, 98, 6);
        graphics.setColor(0xfefefe);
        graphics.drawRect(15, MENU_FRAME_Y + lineHeight*2 - 3, 97, 5);
        graphics.setColor(0xffebaf);

        if (curIndex > 0) graphics.fillRect(16, MENU_FRAME_Y + lineHeight*2 - 2, curIndex*96/length, 4);
    }
	
    private static void drawTextBox(String scroll, boolean scrollable)
    {
        final int boxX = BUFFER_X;
        final int boxY = BUFFER_Y;
        final int boxWidth = BUFFER_WIDTH;
        final int lineSpace = -4;
        
        // TRANS_MIRROR marks the up arrow, TRANS_MIRROR_ROT180 the down arrow
        int pos = 0, arrows = 0;
        int boxLines = 6;
        int top = scrollable ? boxY+3 : boxY+10;
        // Starts above the box by the scrolled lines so earlier lines are walked but not drawn:
        // scrollOffset 6 with top 3 gives y = 3 - 96 = -93.
        int y = top - scrollOffset*(lineHeight + lineSpace);
        // The up arrow flag is set from the second page on; the down arrow flag stays set until
        // the end of the text is reached.
        if (scrollOffset/boxLines>0) arrows = Sprite.TRANS_MIRROR;
        arrows |= Sprite.TRANS_MIRROR_ROT180;
        atEnd = false;
        boolean cut = false;
        // Continues while y is within six lines of the top: top + 16*5 + 1.
        while (y < top + (lineHeight + lineSpace)*(boxLines-1) + 1)
        {
            int highlight = 0;
            if (scroll.charAt(pos) == '#') {
                highlight = 1;
                pos++;
            }
            int newPos = scroll.indexOf('^', pos);
            if (newPos < 0) newPos = scroll.length();
            else if (newPos + 1 < scroll.length() && scroll.charAt(newPos + 1) == '~') cut = true;
            String lineText = scroll.substring(pos, newPos);
            
            if (y >= top)
            {
                // Menu text gets a dark 1 px drop shadow; the story and ending screens use a full
                // outline instead.
                if (state != 10 && state != 9)
                {
                    drawText(lineText, boxX+(boxWidth - GameCanvas.font.stringWidth(lineText))/2+1, y+1, 0x444444, -1);
                    drawText(lineText, -1, y, highlight != 0 ? 0xfbad79 : 0xffebaf, -1);
                }
                else
                {
                    drawText(lineText, boxX+(boxWidth - GameCanvas.font.stringWidth(lineText))/2+1, y+1, highlight != 0 ? 0xfbad79 : 0xffebaf, 0x444444);
                }
            }
            if (cut)
            {
                cut = false;
                newPos ++;
                // Half step is (20 - 4 + 1)/2 = 8 px.
                y += (lineHeight + lineSpace + 1)/2;
            }
            else y += lineHeight + lineSpace;
		
            pos = newPos + 1;
            // pos passes the length only after the last segment, which has no '^': for "a^b"
            // (length 3) the second segment ends at 3 and pos becomes 4.
            if (pos > scroll.length())
            {
                atEnd = true;
                // remove down arrow
                arrows &= ~Sprite.TRANS_MIRROR_ROT180;
                break;
            }
        }
    
        if (scrollable) 
        {
            drawMenuFooter(arrows);
            // Up, LEFT and the left soft key page up when an up arrow shows and leave to the menu
            // from the first page of a longer text; otherwise they fall through. Other keys page
            // down while more text follows and leave to the menu otherwise.
            if (lastKey != -1)
            {
                boolean up = ((arrows&Sprite.TRANS_MIRROR) != 0);
                boolean down = ((arrows&Sprite.TRANS_MIRROR_ROT180) != 0);
                switch (lastKey)
                {
                    case UP:
                    case LEFT:
                    case LEFT_SK:
                    {
                        if (up)
                        {
                            scrollOffset -= boxLines;
                            atEnd = false;
                            break;
                        }
                        if (down)
                        {
                            atEnd = true;
                            state = 2;
                            break;
                        }
                    }
                    // falls through when no arrow is shown
                    default:
                    {
                        if (down)
                        {
                            scrollOffset += boxLines;
                        }
                        else
                        {
                            atEnd = true;
                            state = 2;
                        }
                    }
                    break;
                }
                resetKeys();
            }
        }
        else
        {
            // A fixed box stops at its last page; each key press before that moves six lines on.
            if (atEnd) return;
            if (lastKey != -1)
            {
                scrollOffset += boxLines;
                resetKeys();
            }
        }
    }


    /**
     * Groups: 0 frees backgrounds, 1 builds the frame buffer, 2 menu and story images, 3 story
     * image only, 4 ending image. The loaded group is inferred from the non-null slots in that
     * order, and asking for it again does nothing.
     */
    void loadImageGroup(int part)
    {
        // check last loaded group
        int last = 0;
        if (frameBuffer!=null) last = 1; 
        else if (bgImages[2] != null) last = 2; 
        else if (bgImages[0] != null) last = 3; 
        else if (bgImages[3] != null) last = 4;
        
        if (last == part) return;
        // Any other group first drops the frame buffer so its memory is free for the images.
        if (last == 1) 
        {
            frameBuffer = null;
            System.gc();
        }        
        switch (part)
        {
            // free some memory
            case 0: 
            case 1:
            {
                bgImages[2] = null;
                bgImages[0] = null;
                bgImages[3] = null;
                System.gc();
                // load frame buffer
                if (part == 1)
                {        
                    tilesPerRow = (tileImage.getWidth() / tileW);
                    // Rounds width and height plus two tiles down to a multiple of the tile size,
                    // which the mask does only for power-of-two tiles: 8x8 tiles give (144)&~7 =
                    // 144 and (132)&~7 = 128.
                    bufW = (BUFFER_WIDTH + tileW*2) & (~(tileW-1));
                    bufH = (BUFFER_HEIGHT + tileH*2) & (~(tileH-1));
                    frameBuffer = Image.createImage(bufW, bufH);
                    bufferDirty = true;    
                }
            }
            break;

            // menu bar + story border
            case 2:
            {
                // Falls through so group 2 also makes sure the story image is loaded.
                if (bgImages[2] == null) loadImage(2, "/menu.png");
            }
            // story border
            case 3:
            if (bgImages[0] == null) loadImage(0, "/story.png");
            break;

            // last story background
            case 4:
            {
                if (bgImages[3] == null) loadImage(3, "/storyend.png");
            }
            break;
        }
    }
    

    /**
     * Returns false on any load failure and leaves the slot unchanged.
     */
    static boolean loadImage(int index, String file)
    {
        try
        {
            bgImages[index] = Image.createImage(file);
            return true;
        }
        catch (Exception e)
        {                
        }
        return false;
    }
    
    
    static void loadRecords()
    {
		
	try
        {
            // Opening with create set to true makes sure the store exists for later saves.
            RecordStore records = RecordStore.openRecordStore("POP2RECORD", true);
            // Saved data is used only when record 1 holds exactly 50 bytes; anything else resets
            // progress.
            if (records.getNumRecords() > 0 && records.getRecord(1, saveBuffer, 0) == 50)
            {
                for (int a=0; a<10; a++) Player2.powerups[a] = saveBuffer[a];
                for (int a=0; a<LEVEL_COUNT; a++) levelDone[a] = saveBuffer[a+10];
                soundOn = saveBuffer[20];
                hintsOn = saveBuffer[21];
                // Scores are rebuilt low byte first: bytes 0x04 and 0x01 give 4 + 256 = 260.
                for (int a=0; a<LEVEL_COUNT; a++) levelScores[a] = (short)((saveBuffer[a*2+30]&0xff) + (saveBuffer[a*2+31]<<8));
            }
            else resetRecords();
            records.closeRecordStore(); 
        }
        catch (Exception e)
	{
        }  
    }
    

    /**
     * Clears powerups and finished levels only; scores and the sound and hints settings stay.
     */
    static void resetRecords()
    { 
        for (int a=0; a<10; a++) Player2.powerups[a] = 0;
        // level progress flags
        for (int a=0; a<LEVEL_COUNT; a++) levelDone[a] = 0;
    }

    static void saveRecords()
    {
        try
        {
            // Opened without create, so no save happens unless the store already exists;
            // loadRecords creates it at startup. Any failure is ignored.
            RecordStore records = RecordStore.openRecordStore("POP2RECORD", false); //open POP2RECORD for write
            for (int a=0; a<10; a++) saveBuffer[a] = Player2.powerups[a];
            for (int a=0; a<LEVEL_COUNT; a++) saveBuffer[a+10] = levelDone[a];
            saveBuffer[20] = soundOn;
            saveBuffer[21] = hintsOn;
            for (int a=0; a<LEVEL_COUNT; a++)
            {
                saveBuffer[a*2+30] = (byte)(levelScores[a]);
                // High byte of the score; together with the low byte above it matches what
                // loadRecords reads back.
                saveBuffer[a*2+31] = (byte)(levelScores[a]>>8);
            }
            if (records.getNumRecords() > 0) records.setRecord(1, saveBuffer, 0, 50);
            else records.addRecord(saveBuffer, 0, 50);
            records.closeRecordStore();
        } catch (Exception e) { }  
    }
	

    /**
     * Big-endian 16-bit value; 256 is added to negative bytes to read them as 0 to 255. Example:
     * 0x01, 0xF4 gives 256 + (-12 + 256) = 500.
     */
    static final int readUnsignedShort(byte[] buffer, int offset)
    {
        int data = buffer[offset++];
        if (data < 0) data += 256;
        data = (data << 8) + buffer[offset];
        if (buffer[offset++] < 0) data += 256;
        return data;
    }

    /**
     * Big-endian 32-bit value, corrected the same way for each of the four bytes.
     */
    static final int readInt(byte[] buffer, int offset)
    {
        int data = 0;
        int count = 0;
        while (count<4)
        {
            data = (data << 8) + buffer[offset];
            if (buffer[offset++] < 0) data += 256;
            count ++;
        }        
        return data;
    }
    

    /**
     * Reads from the last byte down, so the first byte is least significant: 2, 0, 0, 0 gives 2.
     */
    static int readLittleEndian(byte[] b, int offset, int numOfBytes)
    {
        int value = 0;
        for(int k = numOfBytes - 1; k>=0; k--)
        {
            value = value << 8;
            value += b[k + offset];
            if (b[k + offset]<0)
                value += 256;
        }
            return value;
    }   
 

    /**
     * File layout: a 16-bit section count, one 4-byte end offset per section counted from just
     * after this header, then the strings, playfield, scene and animation sections in that order.
     * Each step checks the bytes consumed against the header, and any error or mismatch ends the
     * app.
     */
    void loadStep()
    {
        try
        {                    
            switch (stepIndex)
            {
                // header
                case 2:
                {
					dataStream = new DataInputStream(getClass().getResourceAsStream("/o.bin"));
                    sectionCount = dataStream.readUnsignedShort();
                    sectionHeader = new byte[sectionCount*4];
                    dataStream.readFully(sectionHeader, 0, sectionCount*4);
                    sectionSize = 2 + sectionCount*4;
                    streamOffset += sectionSize;
                }
                break;
						
                // strings
                case 3:
                {
                    // Strings are read only on the first load; later loads skip that section,
                    // whose size equals the first end offset.
                    if (strings == null) 
                        streamOffset += readStrings(dataStream);
                    else 
                        streamOffset += dataStream.skipBytes(readInt(sectionHeader, 0));
                    if (streamOffset != readInt(sectionHeader, 0) + sectionSize)
                        throw new Exception("error string size");
                }
                break;
								
                // playfield
                case 4:
                {
                    streamOffset += readPlayfield(dataStream);
                    if (streamOffset != readInt(sectionHeader, 4) + sectionSize)
                        throw new Exception("error playfield size");
                }
                break;
						
				// scene
                case 5:
                {
                    streamOffset += readScene(dataStream);
                    if (streamOffset != readInt(sectionHeader, 8) + sectionSize)
                        throw new Exception("error scene size");
                }
                break;
						
				// animation
                case 6:
                {
                    streamOffset += readAnimations(dataStream);
                    if (streamOffset != readInt(sectionHeader, 12) + sectionSize)
                        throw new Exception("error animation size");
                }
				break;
						
                // clear
                case 7:
                {
                    // Marks the level as loaded and resets the counters so the next load starts
                    // from zero.
                    currentLevel = selectedLevel;
                    sectionCount = streamOffset = sectionSize = 0;
                    dataStream.close();
                    dataStream = null;
                    sectionHeader = null;
                    System.gc();
                }
			    break;
            }
        }
        catch (Exception ioe)
        {
            midlet.notifyDestroyed();
        }
    }
    

    /**
     * Section layout: a 16-bit count, 4 bytes per entry that are skipped, then that many UTF
     * strings. The returned size adds 2 + length() per string, which matches the bytes read only
     * for single-byte characters; accented letters come from ASCII sequences replaced afterwards.
     * An error returns 0, which fails the size check in loadStep.
     */
    int readStrings(DataInputStream stream)
    {
        try
        {            
            int size = 0;
            int c = stream.readUnsignedShort();
            stream.skipBytes(c*4);
            size += 2 + c*4;
            if (strings==null) strings = new String[c];
            for (int a=0;a<c; a++)
            {
                strings[a] = stream.readUTF();
                size += 2 + strings[a].length();
                strings[a] = replaceAll(strings[a], "a**", "\u00e4");
                strings[a] = replaceAll(strings[a], "o**", "\u00f6");
                strings[a] = replaceAll(strings[a], "u**", "\u00fc");
                strings[a] = replaceAll(strings[a], "a``", "\u00e0");
                strings[a] = replaceAll(strings[a], "e''", "\u00e9");
                strings[a] = replaceAll(strings[a], "e``", "\u00e8");
                strings[a] = replaceAll(strings[a], "i^^", "\u00ee");
                strings[a] = replaceAll(strings[a], "a''", "\u00e1");
                strings[a] = replaceAll(strings[a], "!''", "\u00a1");
                strings[a] = replaceAll(strings[a], "?''", "\u00bf");
                strings[a] = replaceAll(strings[a], "i''", "\u00ed");
                strings[a] = replaceAll(strings[a], "o''", "\u00f3");
                strings[a] = replaceAll(strings[a], "u''", "\u00fa");
                strings[a] = replaceAll(strings[a], "o``", "\u00f2");
            }
            return size;
        }
        catch (Exception ioe)
        {
            return 0;
        }
    }
    
    
    /**
     * Per-level table: a 16-bit level count and a cumulative end offset per level. Level N's data
     * starts at level N-1's end (0 for level 0); it skips there, reads five 16-bit values (10
     * bytes), the tile bytes, then skips the remaining levels so the stream ends at the section
     * end. An out-of-range level becomes 0.
     */
    int readPlayfield(DataInputStream stream)
    {
        try
        {            
            int start = 0;
            int size;
            int c = stream.readUnsignedShort();
            byte[] header = new byte[c*4];
            stream.readFully(header, 0, c*4);
            if (selectedLevel >= c || selectedLevel < 0) selectedLevel = 0;
            if (selectedLevel > 0) start = readInt(header, (selectedLevel-1)*4);
            size = readInt(header, selectedLevel*4) - start;
            int offset = 2 + c*4 + stream.skipBytes(start);
            // c now holds the bytes after this level's data. Example for level 1 with ends 100,
            // 250, 400: start 100, size 150, so 400 - 150 - 100 = 150 are skipped.
            c = readInt(header, (c-1)*4) - size - start;
            tilesetIndex = stream.readUnsignedShort();
            mapWidth = stream.readUnsignedShort();
            mapHeight = stream.readUnsignedShort();
            tileW = stream.readUnsignedShort();
            tileH = stream.readUnsignedShort();
            offset += 10;
            size -= 10;
            tileData = new byte[size];
            stream.readFully(tileData, 0, size);
            return offset + size + stream.skipBytes(c);
        }
        catch (Exception ioe)
        {
            return 0;
        }
    }
    
    
    /**
     * Same per-level table as the playfield; game.load reads this level's bytes and returns how
     * many it consumed, then the remaining levels are skipped.
     */
    int readScene(DataInputStream stream)
    {
        try
        {            
            int start = 0;
            int size;
            int c = stream.readUnsignedShort();
            byte[] header = new byte[c*4];
            stream.readFully(header, 0, c*4);
            if (selectedLevel > 0) start = readInt(header, (selectedLevel-1)*4);
            size = readInt(header, selectedLevel*4) - start;
            int offset = 2 + c*4 + stream.skipBytes(start);
            offset += game.load(stream, size);
            offset += stream.skipBytes(readInt(header, (c-1)*4) - size - start);
            return offset;
        }
        catch (Exception ioe)
        {
            return 0;
        }
    }
    
    
    /**
     * A count, then for each entry a 16-bit value that is read and ignored and a FrameSet; each
     * load replaces SceneCamera.frameSets.
     */
    int readAnimations(DataInputStream stream)
    {
        try
        {            
            int size = 0;
            int c = stream.readUnsignedShort();
            size += 2;
            SceneCamera.frameSets = new FrameSet[c];
            for (int a=0;a<c; a++)
            {
                stream.readUnsignedShort();
                size += 2;
                FrameSet fs = new FrameSet();
                SceneCamera.frameSets[a] = fs;
                size += fs.read(stream);
            }
            return size;
        }
        catch (Exception ioe)
        {
            return 0;
        }
    }
    
    
    void clearLevel()
    {
        currentLevel = -1;
        tileData = null;
        game.unload();
    }
    

    /**
     * Shared misc and icon images load once; with menus true nothing else loads. Loading steps 8
     * to 10 load character, sand and tileset images only if missing; the tileset file name comes
     * from strings[tilesetIndex]. Failures are ignored and leave the image null.
     */
    static void loadStepImages(boolean menus)
    {
        try
        {              
            if (miscImage == null) miscImage = Image.createImage("/misc.png");
            if (iconImage == null) iconImage = Image.createImage("/icon.png");
            if (menus) return;
            switch (stepIndex)
            {
                case 8: 
                {
                    if (princeImage == null) princeImage = Image.createImage("/prince.png");
                }
                break;
                // sand, sand man
                case 9:  
                {
                    if (sandImage == null) sandImage = Image.createImage("/sand.png");
                    if (sandmanImage == null) sandmanImage = Image.createImage("/sandman.png");
                }
                break;
                case 10: 
                {
                    if (tileImage == null) tileImage = Image.createImage("/" + strings[tilesetIndex]);
                }
                break;
            }
        }
        catch (Exception e)
        {
        }
    }
        
                
    /**
     * Clearing tileImage makes step 10 load the next level's tileset; all also drops the shared
     * images.
     */
    static void releaseImages(boolean all)
    {
        princeImage = null;
        sandImage = null;
        sandmanImage = null;
        tileImage = null;
        if (all)
        {
            miscImage = null; iconImage = null;
        }
        System.gc();
    }
    

    /**
     * Resource layout: a 4-byte little-endian value N, then N 4-byte little-endian entries whose
     * first is not used and whose others are cumulative end offsets, then the sound data. Example:
     * entries 300 and 800 give sounds of 300 and 500 bytes. Each becomes a MIDI player reporting
     * to this canvas.
     */
    void loadSounds()
    {              
        try
        {              
            String soundsFile = "/sound.bin";
            DataInputStream inputStream = new DataInputStream(soundsFile.getClass().getResourceAsStream(soundsFile));
            byte[] fileBuffer = null;            
            byte[] b = new byte[4];
            inputStream.readFully(b); 
            soundCount = readLittleEndian(b, 0, 4) - 1;
            players = new Player[soundCount];
            b = new byte[4*soundCount+4];

            inputStream.readFully(b, 0, 4*soundCount+4);
        
            int soundSize = 0;
            int prevSize = 0;
            for (int i=0; i<soundCount; i++)
            {
                soundSize = readLittleEndian(b, i*4+4, 4);
                soundSize -= prevSize;
                fileBuffer = new byte[soundSize];
                inputStream.readFully(fileBuffer, 0, soundSize);
                players[i] = Manager.createPlayer(new ByteArrayInputStream(fileBuffer), "audio/midi");
                players[i].addPlayerListener(this);
                prevSize += soundSize;
            }
            currentSound = -1;
            inputStream.close();
        }
        catch(Exception e)
        {
        }
    }

    
    /**
     * Does nothing with sound off or an index outside -1 to soundCount-1; -1 stops the current
     * sound.
     */
    public static void playSound(int index, int loop)
    {
        if (soundOn == 0) return;
        // check index range
        if (index < -1 || index >= soundCount) return;
        if (index == -1)
        {
            stopSound();
            return;
        }
        // The same sound again is stopped if running, given the new loop count and started again
        // without a new prefetch.
        if (currentSound == index)
        {
            if (players[currentSound].getState() == Player.STARTED) try { players[currentSound].stop(); } catch (Exception me) {}
            players[currentSound].setLoopCount(loop);
            try { players[currentSound].start(); } catch (Exception me) {}
            return;
        }
	 	
        // Switching sounds frees the current one first, then realizes and prefetches the new
        // player before starting it. Each step ignores its own exceptions.
        if (currentSound >=0 && currentSound < soundCount) stopSound();
        currentSound = index;
        if (players[currentSound].getState() == Player.UNREALIZED) try { players[currentSound].realize(); } catch (Exception me) {}
        try { players[currentSound].prefetch(); } catch (Exception me) {}
        players[currentSound].setLoopCount(loop);
        try { players[currentSound].start(); } catch (Exception me) {}
    }
    
   
    /**
     * Stops and deallocates the current player and marks no sound as current.
     */
    public static void stopSound()
    {
        if (currentSound < 0 || currentSound >= soundCount) return;
        if (players[currentSound].getState() == Player.STARTED) try { players[currentSound].stop(); } catch (Exception me) {}
        if (players[currentSound].getState() == Player.PREFETCHED) players[currentSound].deallocate();
        currentSound = -1;
    }
    
    
    /**
     * frameBuffer wraps in both directions: tile (x, y) sits at ((x*tileW)%bufW, (y*tileH)%bufH).
     * With 8x8 tiles the drawn range is 18 columns and 16 rows, exactly 144x128, so only newly
     * exposed columns or rows are drawn when the camera moves. The visible 128x116 window is then
     * copied in up to four pieces where it wraps past the buffer edges.
     */
    void drawMap(int cameraX, int cameraY)
    {
        Graphics g2d = frameBuffer.getGraphics();
        int x0, y0, x1, y1, newCol0, newCol1, newRow0, newRow1;
    	x0 = cameraX / tileW;
    	y0 = cameraY / tileH;
        newCol0 = x0;
        newRow0 = y0;
        newCol1 = x0+ BUFFER_WIDTH / tileW+1;
        newRow1 = y0+ BUFFER_HEIGHT / tileH+1;

///		redraw whole map
        if (bufferDirty)//frameBuffer cleared?
        {
            bufferDirty = false;

            drawTiles(g2d,x0,y0,newCol1,newRow1);
            cacheCol0 = newCol0;
            cacheRow0 = newRow0;
            cacheCol1 = newCol1;
            cacheRow1 = newRow1;
        }

        if (cacheCol0 != newCol0) // horizontal move
        {
            int start, end;
            //Moving right?
            if (cacheCol0 < newCol0)
            {
                // Moving right draws the columns after the old right edge up to the new one;
                // moving left draws from the new left edge up to the old one.
                start = cacheCol1+1;
                end = newCol1;
            }
            else // moving left
            {
                start = newCol0;
                end = cacheCol0-1;
            }
            drawTiles(g2d,start,y0,end,newRow1 );
            cacheCol0 = newCol0;
            cacheCol1 = newCol1;
        }

        if (cacheRow0 != newRow0)	// vertical move
        {
            int start, end;
            //Moving down?
            if (cacheRow0 < newRow0)
            {
                start = cacheRow1+1;
                end = newRow1;
            }
            else // moving up
            {
                start = newRow0;
                end = cacheRow0-1;
            }
            drawTiles(g2d, x0, start, newCol1, end);
            cacheRow0 = newRow0;
            cacheRow1 = newRow1;
        }

    /* copy buffer */
       x1 = cameraX%bufW;
       y1 = cameraY%bufH;
       int endX = (cameraX+BUFFER_WIDTH)%bufW;
       int endY = (cameraY+BUFFER_HEIGHT)%bufH;
       // endX greater than x1 means the window does not wrap horizontally. Example with bufW 144
       // and cameraX 100: endX is 228 % 144 = 84, so 44 px come from x 100 and 84 px from x 0.
       if (endX>x1)
       {
          if (endY>y1)
          {
             //Region 1
             copyBuffer(x1, y1, BUFFER_WIDTH, BUFFER_HEIGHT, 0, 0);
          }
          else
          {
             //Region 1
             copyBuffer(x1, y1, BUFFER_WIDTH, BUFFER_HEIGHT-endY, 0, 0);
             //Region 3
             copyBuffer(x1, 0, BUFFER_WIDTH, endY, 0, BUFFER_HEIGHT-endY);
          }
       }
       else
       {
          if (endY>y1)
          {
             //Region 1
             copyBuffer(x1, y1, BUFFER_WIDTH-endX, BUFFER_HEIGHT, 0, 0);
             //Region 2
             copyBuffer( 0, y1, endX, BUFFER_HEIGHT, BUFFER_WIDTH-endX, 0);
          }
          else
          {
             //Region 1
             copyBuffer(x1, y1, BUFFER_WIDTH-endX, BUFFER_HEIGHT-endY, 0, 0);
             //Region 2
             copyBuffer( 0, y1,  endX, BUFFER_HEIGHT-endY, BUFFER_WIDTH-endX, 0);
             //Region 3
             copyBuffer( x1, 0,  BUFFER_WIDTH-endX, endY, 0, BUFFER_HEIGHT - endY);
             //Region 4
             copyBuffer( 0, 0,  endX, endY, BUFFER_WIDTH-endX, BUFFER_HEIGHT- endY);
          }
       }
    }   

    /** draw the Tiled map*/
    void drawTiles(Graphics g2d, int x0, int y0, int x1, int y1)
    {
        // Draws the inclusive cell range at wrapped buffer positions. Cells outside the map, or
        // with a first byte of -1, are filled black. Bit 0 of the first byte is bit 8 of the tile
        // id and the second byte gives bits 0 to 7; bits 6 and 7 flip the tile.
        int dx, dy, gid, tx, ty, x, y, xsrc, ysrc, flip;
        dy = (y0 * tileH)%bufH;
        for (y = y0; y <= y1; ++y)
        {
            dx = (x0 * tileW)%bufW;
            for (x = x0; x <= x1; ++x)
            {
                int ti = tileIndex(x, y);
                g2d.setClip(dx,dy,tileW,tileH);
                if (ti < 0 || (gid = tileData[ti]) == -1)
                {
                    g2d.setColor(0x000000);
                    g2d.fillRect(dx,dy,tileW,tileH);
                }
                else
                {
//					calculate tile coordinates in tileset
                    gid = ((gid & 1) << 8) + (tileData[ti + 1] & 0xff);
                    // Example: first byte 0x41 and second byte 0x05 give id 256 + 5 = 261,
                    // mirrored; with 16 tiles per row that is row 16, column 5.
                    ty = gid / tilesPerRow;
                    tx = gid % tilesPerRow;
                    ysrc = ty * tileH;
                    xsrc = tx * tileW;

//					change orientation if needed
                    flip = Sprite.TRANS_NONE;
                    if ((tileData[ti] & (1 << 6)) != 0) flip |= Sprite.TRANS_MIRROR;	 //mirrored horizontally
                    if ((tileData[ti] & (1 << 7)) != 0) flip |= Sprite.TRANS_MIRROR_ROT180; //flipped vertically

                    g2d.drawRegion(tileImage,xsrc,ysrc,tileW,tileH,flip,dx,dy,Graphics.TOP|Graphics.LEFT);
                }
//				increment destination x coord by tile width
				dx += tileW;
                if (dx >= bufW ) dx -= bufW ;

           }
            dy += tileH;
            if (dy >= bufH) dy -= bufH;
       }
    }
    

    /**
     * Byte index of the cell's first byte in tileData, or -1 outside the map.
     */
    int tileIndex(int x, int y)
    {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return -1;
        return (y * mapWidth + x) * 2;
    }
    
    /**
     * Cell type from bits 1 to 5 of the first byte, with values 1 and 2 swapped; cells outside the
     * map report 3. Example: first byte 0x04 gives (0x04 & 0x3e) >> 1 = 2, returned as 1.
     */
    static byte tileType(int x, int y)
    {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return 3;
        byte t = (byte)((tileData[(y * mapWidth + x) * 2] & 0x3e) >> 1);
        if (t == 2) return 1;
        else if (t == 1) return 2;
        return t;
    }
    

    /**
     * Draws frameBuffer shifted so that buffer point (x0, y0) lands on screen point (dx, dy),
     * clipped to the piece's size and the drawing area.
     */
    void copyBuffer(int x0, int y0, int rectWidth, int rectHeight, int dx, int dy)
    {
        int clipX = Math.max(0,dx);
        int clipY = Math.max(0,dy);
    //clip image buffer
        rectWidth = Math.min(BUFFER_WIDTH-clipX,rectWidth);
        rectHeight = Math.min(BUFFER_HEIGHT-clipY,rectHeight);
    //clip screen buffer
        graphics.setClip(clipX,clipY,rectWidth,rectHeight);
    //draw the image
        graphics.drawImage(frameBuffer,dx-x0,dy-y0,Graphics.TOP|Graphics.LEFT);
    }

    
    /**
     * Clears every slot, queued change, lastKey and keyAge; screens call it after acting on a key
     * so one press is not used twice.
     */
    static void resetKeys()
    {
        for (int a=0; a<KEY_NUM; a++)
      	{
            keyState[a] = 0;
            pendingKey[a] = 0;
       	}
        lastKey = -1;
        keyAge = 0;
    }
    
    
    /**
     * Maps key codes to slots. The select codes mean MIDDLE during play and the right soft key
     * everywhere else; -11 ends the run loop. During play a second LEFT or RIGHT press within 4
     * updates of the same key sets slot state 3. A press on a slot whose release is still unseen
     * is queued so the release edge comes first.
     */
    protected void keyPressed(int keyCode)
    {
        if (inputLocked) return;
        int key = -1;
        switch (keyCode)
    	{
            case -1:
            case 1:
            case 50:
            {
                key = UP;
            }
            break;
                
            case -5:
            case 5:
            case 54:
            {
                key = RIGHT;
            }
            break;

            case -2:
            case 2:
            case 52:
            {
                key = LEFT;
            }
            break;
            
            case -6:
            case 6:
            case 56:
            {
                key = DOWN;
            }
            break;
             
            case -22:
            case 22:
            {
                key = RIGHT_SK;
            }
            break;
            
            case -21:
            case 21:
            {
                key = LEFT_SK;
            }
            break;
            
            case -20:
            case 20:
            case 53:
            {
                lastKey = -1;
                if (state == 0) key = MIDDLE;
                else key = RIGHT_SK;
     	    }
            break;
            
            case -11:
            {
                running = 0;
            }
            break;
            
            default:
    	    {
            }
            break;

    	}
        
        if (key > -1)
        {
            if (state == 0 && lastKey == key && (lastKey == LEFT || lastKey == RIGHT) && keyAge <= 4) keyState[key] = 3;
            else
            {
                lastKey = (byte)key;
                keyAge = 0;
                if (keyState[key] == -1) pendingKey[key] = 1;
                else
                {
                    keyState[key] = 1;
                    pendingKey[key] = 0;
                }
            }
        }
    }    
    

    /**
     * The soft keys have no release handling, since updateKeys clears them every update. A release
     * on a slot whose press is still unseen is queued so the press is not lost; releasing any key
     * other than MIDDLE clears hintTimer.
     */
    protected void keyReleased(int keyCode)
    {
        if (inputLocked) return;
        int key = -1;
        switch (keyCode)
        {
            case -1:
            case 1:
            case 50:
            {
                key = UP;
            }
            break;
                
            case -5:
            case 5:
            case 54:
            {
                key = RIGHT;
            }
            break;

            case -2:
            case 2:
            case 52:
            {
                key = LEFT;
            }
            break;
            
            case -6:
            case 6:
            case 56:
            {
                key = DOWN;
            }
            break;

            case -20:
            case 20:
            case 53:
            {
                if (state == 0) key = MIDDLE;
            }
            break;
                
            
        }
        if (key  > -1)
        {
            if (key != MIDDLE) hintTimer = 0;
            if (keyState[key] == 1) pendingKey[key] = -1;
            else
            {
                keyState[key] = -1;
                pendingKey[key] = 0;
            }
        }
    }    

    
    // event called when sound is finished
    public void playerUpdate(Player player, String event, Object eventData)
    {
        // Freeing the current player here means the next playSound takes the full realize,
        // prefetch and start path.
        if (event == PlayerListener.END_OF_MEDIA)
        {
            stopSound();
        }
    }
    
    
    /**
     * The right label is "Next" while more text follows and "Menu" otherwise; the left label is
     * "Back" when an up arrow shows, "Menu" on the first page of a longer text, and absent when
     * both arrows are off, matching the keys drawTextBox accepts.
     */
    private static void drawMenuFooter(int arrows)
    {
        boolean up   = ((arrows&Sprite.TRANS_MIRROR) != 0);
        boolean down = ((arrows&Sprite.TRANS_MIRROR_ROT180) != 0);
        String text = down ? uiLabels[language][10] : pauseLabels[language][4];

        String left = null;
        if(up)
        {
            left = uiLabels[language][16];
        }
        else if(down)
        {
            left = pauseLabels[language][4];
        }  
        drawSoftKeys(left, text);
    }
    

    /**
     * Pages are the '^'-separated parts of text; the page at pageIndex is drawn centred on the
     * bottom line with an outline. Returns true when no part has that index, including negative
     * ones: "a^b" has pages 0 and 1, so index 2 returns true.
     */
    static boolean drawPageLine(String text, int pageIndex)
    {
        int pos = 0;
        int page = 0;
        int w;
        boolean finished = true;
        do
        {
            int nextPos = text.indexOf('^', pos);
            if (nextPos==-1) nextPos = text.length();
            if (page == pageIndex)
            {
                String t = text.substring(pos, nextPos);
                w = GameCanvas.font.stringWidth(t) + 1;
                if (w > TEXT_WIDTH) w += 9;
                drawText(t, (BUFFER_WIDTH - w)/2, BUFFER_HEIGHT - lineHeight + 2, 0xffebaf, 0);
                finished = false;
                break;
            }
            pos = nextPos + 1;
            page ++;
        }
        while (pos<=text.length());
        return finished;
    }
    
   
    /**
     * Replaces every occurrence, searching again from index 0 after each one, so a replacement
     * containing the pattern would never finish; the single accented characters used by
     * readStrings do not contain their patterns.
     */
    static public String replaceAll(String source, String pattern, String replacement)
    {
        String tempString = source;
        int num = tempString.indexOf(pattern);
        while(num >= 0)
        {
        	tempString = tempString.substring(0, num) + replacement + tempString.substring(num + pattern.length());
        	num = tempString.indexOf(pattern, 0);
        }
        return tempString;
    }
}
