/*
 * Runs a side-scrolling platform game on a single full-screen canvas, with every piece of game
 * state held in static fields. A timer schedules GameTimerTask at a fixed period. updateGame
 * advances the logic for the current `state` and then forces a synchronous paint. paint draws
 * sprites and the overlay chosen by `nextState` into an off-screen back buffer, and also performs
 * some flow changes such as level advance, intro paging and dialog closing. Level maps come from
 * resource files into parallel tile and attribute byte arrays; positions are in thousandths of a
 * pixel. High scores and a paid-unlock byte are kept in record stores, and the unlock is bought
 * through an SMS sent from a confirmation dialog.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * All game state is static and shared by updateGame, paint and the helpers with no
 * synchronization, so the code expects one instance of this canvas.
 */
final class SnowGameCanvas extends Canvas
{
	/* Graphics methods currently attached to */
	Graphics currentGraphics;
	
	/* Counts overlay sprite draws; the main menu is shown once it passes a threshold */
	int spriteDrawCount=0;

	/* Music player object */
	Player musicPlayer; 
	/* Music enabled or not */
	boolean musicOn = true;
	
	/* Scrolling map buffer */
	static Image viewImage;
	/**
	 * viewImage is 16 pixels larger than the screen in each direction, so it holds one spare tile
	 * row and column. offsetX and offsetY, which range from 0 to -15, slide it under the screen
	 * for smooth scrolling between tile steps.
	 */
	static Graphics viewGraphics;

	/* Draw image */
	static Image backBuffer; 
	/**
	 * Each frame is composed here. paint copies backBuffer to the real screen only as its last
	 * drawing step.
	 */
	static Graphics backGraphics;

	/* Pointer to sprite images */
	static Image images[];  
	
	/* Key states */
	static int keyCode;
	static int keyHeld; 
	
	/* Physical screen dimensions */
	static int screenWidth=176; 
	/**
	 * The screen size is fixed here and not read from the canvas. The buffer sizes, the menu
	 * layouts and the sprite culling bounds all derive from these two numbers.
	 */
	static int screenHeight=208; 

	/* Parent class */
	static main midlet;  
	
	/**
	 * Each fade colour channel moves in steps of 25. State 70 walks it from 250 down to 0 in 10
	 * ticks, and state 71 walks it back up to 250.
	 */
	static int fadeRed;
	static int fadeGreen;
	static int fadeBlue;

	/* Misc variables */
	static int loopIndex; 

	/* Game states */
	static int state=0;
	/**
	 * updateGame switches on `state` for logic, while paint switches on `nextState` for the
	 * overlay it draws, so the two can differ. For example, the help choice runs logic state 802
	 * while drawing overlay 806, and pausing sets state 804 but leaves nextState at 20, so the
	 * gameplay frame keeps being drawn.
	 */
	static int nextState=0; 
	/**
	 * A per-state countdown. State 803 uses it as a three-tick key-repeat delay, and the intro
	 * uses it as a ten-tick pause before showing a page's text.
	 */
	static int stepDelay=0; 

	/* Save game high scores */
	static RecordStore scoreStore;

	/* Game timer */
	static Timer gameTimer;
	/**
	 * Timer period in milliseconds. All speeds below are counted per tick of this timer.
	 */
	static int tickPeriod=35;

	/* Player name when entering high score */
	static String playerName = "       ";
	
	/* Current player score */
	static int score = 0; 
	
	/* Game sound option */
	static String sfxSetting="YES"; 
	/* Game music option */
	static String musicSetting="YES";
	
	/* Main game menu selection */
	static int menuIndex=1;
	/* In-game pause menu selection */
	static int pauseMenuIndex=1;

	/* Stores top 6 highscores and their players */
	static String[] highScoreNames;
	static int[] highScores;
	
	/* Letter selection when entering name */
	static int nameCursor=0; 
	/**
	 * Holds the seven characters of the name being typed in state 803. Each character is stepped
	 * through the digits and upper-case letters and then joined into playerName.
	 */
	static char[] nameChars;
	
	/* Pseudorandom number generator */
	static Random random;

	/* Player lives */
	static int lives=3; 
	
	/* Sprite stuff */
	static int sprites[][]; // [id] [atribute]
		// Attributes: 0) Status 1) Frame 2) X 3) Y 4) Anchor 5) Mirror 6) Layer 7) Sprite type 8) N/A 9) N/A 10) N/A 
		// Status: 1=visible, 0=invisible, -1=free
	static int maxSprites=60; 
	/**
	 * addSprite recomputes this as the number of occupied slots. paintSprites scans only slots 0
	 * to spriteCount, so it relies on occupied slots being packed at low indexes, which
	 * addSprite's lowest-free-slot rule normally keeps true.
	 */
	static int spriteCount=0; 
	/**
	 * Tile set image made of 16-pixel tiles. Positive map bytes index its first row, and negative
	 * map bytes index its second row.
	 */
	static Image levelTiles; 
	/**
	 * Backdrop image, cut into 16-pixel cells and repeated behind empty tiles by drawBackdropTile.
	 */
	static Image backdrop;
	/**
	 * Width of the tile set in 16-pixel tiles, taken from the image width when it loads.
	 * drawTileRange needs it to locate second-row tiles.
	 */
	static int tilesPerRow=0; 
	static Image fontImage; 
	/**
	 * fontImage is a horizontal strip of glyphs each this many pixels wide. drawText shifts the
	 * strip so that glyph n falls inside an 8x8 clip.
	 */
	static int charWidth=8; 
	/**
	 * Player position in thousandths of a pixel. Divide by 1000 for pixels and by 16000 for the
	 * tile. For example, 48000 is pixel 48, which is tile column 3.
	 */
	static int playerX=0; 
	static int playerY=0;
	static int playerSprite=0; 
	/**
	 * movePlayer sets 1 when moving left and 0 when moving right. A thrown shot copies it into
	 * attribute 8, where 0 makes the shot fly right.
	 */
	static int facing=0;

	/**
	 * movePlayer clears keyRepeat when the direction changes. keyRepeat then alternates between 1
	 * and 0, so the walk frame advances on every second call.
	 */
	static int lastKey=-1; 
	static int keyRepeat=0; 
	
	/**
	 * menuSprite and transitionSprite are the first two slots allocated by loadImages. Both are on
	 * layer 1, which paintSprites draws in screen coordinates rather than map coordinates.
	 */
	static int menuSprite;
	/**
	 * Because it is allocated first, this is slot 0. paintSprites draws logoImage and then sleeps
	 * whenever slot 0 is a visible overlay sprite.
	 */
	static int transitionSprite;

	/**
	 * The single explosion sprite. showBubble moves it to the new spot, so a second explosion
	 * replaces the first.
	 */
	static int bubbleSprite;
	/**
	 * Slot of the most recent item knocked loose by a hit. updateDroppedStar moves it while
	 * flyingFlag is 1.
	 */
	static int droppedStarSprite;
	
	/* Level map data */
	static byte tileMap[]; 
	/**
	 * Parallel to tileMap, with one byte per map cell. Gameplay reads behaviour codes from here
	 * through getTileAt, while tileMap holds only the graphic index that drawTileRange paints.
	 */
	static byte tileAttr[];
	/**
	 * Map width and height in tiles, read from the first two bytes of the level file.
	 */
	static int mapWidth=0; 
	static int mapHeight=0; 

	/* Map scroll position in tiles */
	static int scrollTileX=0; 
	static int scrollTileY=0; 
	/**
	 * The tile position the last time the view edges were updated. scrollView redraws an edge
	 * strip only when the tile position differs from these values.
	 */
	static int lastScrollTileX=-1; 
	static int lastScrollTileY=-1; 
	
	/* Level data */
	static int[][] levelTable; 
	/**
	 * Ranges from 0 to 9 during play, and the value 10 marks a completed game on the game-over
	 * screen. It also scales the difficulty: time limit, bear speed, bear hit recovery and throw
	 * chance.
	 */
	static int levelIndex=0; 
	
	/* Attribute values */
	static byte startMarker = 84;
	static byte groundTile = 82;
	static byte wallTile = 81;
	static byte coinTile = 86;
	static byte ledgeTile = 83;
	
	/* View transition effect */
	static int transitionDir=0;
	/**
	 * Height in pixels of the black bars that slide in from the top and bottom. paint moves it by
	 * 8 between 0 and 112, and the states treat exactly 112 as "screen fully covered", since two
	 * 112-pixel bars exceed the 208-pixel screen.
	 */
	static int transitionProgress=0;
	/**
	 * View origin in thousandths of a pixel. scrollView derives scrollTileX, scrollTileY, offsetX
	 * and offsetY from it.
	 */
	static int scrollX=0;
	static int scrollY=0;
	/**
	 * Negated pixel remainder of the scroll within the current tile, so it ranges from 0 to -15.
	 * viewImage is drawn at this offset and world sprites are shifted by the same amount.
	 */
	static int offsetX=0;
	static int offsetY=0;
	/**
	 * Vertical speed in thousandths of a pixel per tick, where negative values move up. updateJump
	 * adds 500 to it every airborne tick.
	 */
	static int jumpOffset=0;
	/**
	 * Set to 1 while updateJump controls the player in the air. updateFall does its own ground
	 * probing only when this is 0.
	 */
	static int fallingFlag=0;
	/**
	 * The level code whose map is currently in memory. loadStage skips reloading when the code
	 * matches, and resetGame sets it to -1 to force a reload.
	 */
	static int loadedLevel=-1;

	/**
	 * Set when a jump starts, and cleared only once the player stands idle on the ground with no
	 * key, so holding the jump key does not repeat jumps.
	 */
	static int jumpLock=0;
	/**
	 * Set to 1 each tick while updateFall probes below the player. It is cleared on landing clear
	 * of a ledge or when falling, and the drop-down move requires it to be 0.
	 */
	static int standingFlag=0;
	
	/**
	 * Counts from 5 down to 1 while the explosion plays. The gameplay loop maps each count to
	 * image frames 3, 4, 5, 4, 3 and hides the sprite at 0.
	 */
	static int bubbleTimer=0;
	
	/**
	 * flyingFlag, flyVelocity and flyY drive the knocked-loose item. flyY is in thousandths of a
	 * pixel and flyVelocity is added to it every tick.
	 */
	static int flyingFlag=0; 
	static int flyVelocity=0;
	static int flyY=0;
	
	/**
	 * Number of hits the player can take before a life is lost. loseLife refills it to 3 when a
	 * life goes.
	 */
	static int hitsLeft=3; 
	/**
	 * Ticks of invulnerability after a hit. Every collision check requires this to be 0, and the
	 * gameplay loop blinks the player by toggling visibility while it runs.
	 */
	static int invulnTimer=0; 
	/**
	 * Length of the death spin in ticks. It counts down to 1 and holds there until the wipe is
	 * full, and at 10 it starts the wipe.
	 */
	static int stunTimer=0; 
	static int frameAnim=0; 
	static int frameDelay=0;
	/**
	 * savedX, savedY, savedScrollX and savedScrollY form the checkpoint written by saveCheckpoint
	 * on a safe landing. State 12 restores them after a death.
	 */
	static int savedX=0; 
	static int savedY=0;
	static int savedScrollX =0;
	static int savedScrollY =0; 
	
	static int pendingMove=-1;
	/**
	 * Negative values count up while the level-number banner shows; case 11 sets -40, so the
	 * banner shows for 40 frames. Positive values count down after a level is cleared, and while
	 * positive a full wipe advances to the next level.
	 */
	static int roundBanner=0;
	
	/**
	 * Horizontal speed in thousandths of a pixel per tick, stepped by 500 up to a size of 5000 in
	 * either direction.
	 */
	static int moveAccel=0;
	/**
	 * Number of idle ticks before moveAccel drops back to 0, so a brief release keeps the player's
	 * momentum.
	 */
	static int walkDelay=5;
	static int paused=0;
	/**
	 * popupTimer, popupValue, popupX and popupY show the points just earned. The position is in
	 * thousandths of a screen pixel so paint can raise it by 1.5 pixels per frame for popupTimer
	 * frames.
	 */
	static int popupTimer=0;
	static int popupValue=0;
	static int popupX=0;
	static int popupY=0;
	
	/**
	 * Time limit counter for the level. It drops by one every 51 ticks, and reaching 0 costs a
	 * life.
	 */
	static int timeLeft=0; 
	static int timeTick=0; 
	/**
	 * While this is non-zero the gameplay logic in updateGame is frozen but paint still draws the
	 * dialog. Values 11 to 16 come from signs, 50 and 51 are the delivery follow-ups, 52 is the
	 * payment dialog and 100 reports a theft.
	 */
	static int dialogId=0;
	/**
	 * blinkTimer and blinkFlag together flip blinkFlag once every four paints. blinkFlag drives
	 * the low-time warning and the intro prompt.
	 */
	static int blinkTimer=0; 
	static int blinkFlag=0;
	/**
	 * jumpPower grows by 1000 per tick, up to 8000, while the up key stays held during a jump, and
	 * each increase is copied into jumpOffset as upward speed. jumpHeld is cleared when no key is
	 * down in the air.
	 */
	static int jumpPower=0;
	static int jumpHeld=0;

	static int introPage=0;
	
	/**
	 * Slots of the six falling snowflakes. They are created right after slots 0 and 1, so they
	 * occupy slots 2 to 7, which resetGame keeps.
	 */
	static int[] snowSprites;
	/**
	 * Set to 1 when dropping through a floor, or 5 when dying. updateJump adds 2000 per unit to
	 * the terminal speed and skips landing while it is non-zero.
	 */
	static int fallBoost=0;
	/**
	 * Number of one-pixel steps updateFall probes per tick. It grows by 1 every falling tick, so
	 * unsupported falls accelerate, and landing resets it.
	 */
	static int groundProbe=4;
    /**
     * The three thrown-shot slots, one each for the player, the big bear and the small bear.
     * loadStage allocates them back to back, and the bear-shot collision loop depends on the two
     * bear shots being adjacent.
     */
    static int playerShotSprite, bigBearShotSprite, smallBearShotSprite;
    static int bearBigSprite, bearSmallSprite;
	static int bearSpeedY; //Used for AI functions
	static int bearDropping; //Used for AI functions
	static int bearFalling; //Used for AI functions
	static int bearFallSpeed; //Used for AI functions
	static int stolenFlag; //If evil bears have stolen an item from player
	/**
	 * AI values each bear keeps between ticks. Entries 0 and 1 are the big bear's vertical speed
	 * and drop flag, and entries 2 and 3 are the small bear's. Entries 4 to 7 hold falling state
	 * and fall speed for the big then the small bear, and entries 8 and 9 hold their stolen-item
	 * flags. updateSprites copies a bear's entries into the shared statics and writes them back
	 * afterwards.
	 */
	static int[] bearState;
	/**
	 * First of four crumbling-ice slots that loadStage allocates one after another. The gameplay
	 * loop scans indexes iceSpriteStart to iceSpriteStart+3.
	 */
	static int iceSpriteStart;
	static int starsHeld=0; //Number of items player is holding
	/**
	 * Count of pickups placed on the map, decreased by one on each delivery.
	 */
	static int starsOnMap=0; //Number of pickups placed on the map
	static int prevScrollX=0; //Previous scroll position to detect movement
	static int hitShake=0; //Vertical offset of a bear while it is hit
	static int bigBearStole, smallBearStole; //Which bear stole an item
	/**
	 * Frames remaining for the "you carry no star" message, set when the drop-off key is pressed
	 * with empty hands.
	 */
	static int noStarTimer=0;
	/**
	 * Number of drop-off tiles still empty, counted by loadStage. When it reaches 0, paint ends
	 * the level.
	 */
	static int housesLeft=0;
	static int deliveredFlag=0; //Set once the first item has been dropped off
	/**
	 * Set by the dialog being drawn. When the dialog closes, a non-zero value opens that dialog
	 * next, which chains 50 to 51 and 51 to 52.
	 */
	static int nextDialog=0;
	
	/**
	 * Set while dialog 14 shows. loadStage makes the big bear visible on the first level only when
	 * this is set; state 72 clears it.
	 */
	static int bearAlert=0;
	
	/**
	 * Ball spin frames for updateSprites. rollLeftFrame counts 0 to 3 upward and rollRightFrame
	 * counts downward, both wrapping.
	 */
	static int rollRightFrame=0;
	static int rollLeftFrame=0;
	static int animCooldown=0;
	
	/**
	 * Drawn full screen by paintSprites whenever slot 0 is a visible overlay sprite.
	 */
	static Image logoImage;
    /**
     * Starts at 1. The first paintSprites call moves it to 2, and the first overlay draw then
     * shows slot 0's frame once with a pause and moves it to 3.
     */
    static int splashPhase=1;
    /**
     * Hitting a bear scores only when this is true. The hit clears it, and the bear recovering
     * from the hit sets it again, so repeated hits on a stunned bear give no points.
     */
    static boolean scoreNextHit=true;

	/* Intro dialog text */
	static final String[] introLine1=	{"不知道哪个傻瓜", "把星星扔得满地", "都是，赚到了，"};
	static final String[] introLine2=	{"哈哈，先把这些", "星星存起来。不", "过萌萌怎么追来"};
	static final String[] introLine3=	{"了啊？？不能让", "她知道我在干什", "么！游戏中会有"};
	static final String[] introLine4=	{"路标提示你一些", "必要的信息.", "祝你游戏愉快！"};

	/* Game text scenarios */
	static final String[] dialogStarA=	{"拣起地上的星星，", "并要安安全全的", "把它带到小房子", "里去。"};		
	static final String[] dialogStarB=	{"站在小房子的门", "前面，然后按*", "键把星星放到小", "房子里面"};
	static final String[] dialogTipA=	{"长按方向键上到", "高一层的阶梯去", "按方向键下到下", "一层阶梯去"};
	static final String[] dialogTipB=	{"按开火扔出一个", "马桶盖，最好能", "扣在萌萌的头上", "注意!萌萌来了!"};
	static final String[] dialogBearA=	{"做的好，现在去", "找到所有的星星,", "每个房子里都要", "有星星哦"};
	static final String[] dialogBearB=	{"但是小心，萌萌", "和阿傻在偷星星", "把马桶盖扣在他", "们的头上来夺回", "他们偷去的星星"};
	static final String[] dialogEnd=	{"太棒了！做的非", "常好，你已经找", "到了所有的星星,", "歪歪熊现在可以", "安安稳稳的过新", "年了!"};

	/* Enter dialog vars */
	byte dialogParam=0;
	/**
	 * drawDialog breaks popup text every 9 characters onto 20-pixel lines.
	 */
	int charsPerLine=9;
	/**
	 * In-memory copy of the highest unlock known to be paid, checked by isPaid before it opens the
	 * record store.
	 */
	int paidLevel=0;
	int popupWidth=176;
	int popupHeight=208;
	int popupTop=40;
	/**
	 * One popup text for each dialogParam value from 1 to 3.
	 */
	String[] popupTexts = {
		"欲知大熊歪歪摘到了多少星星送给小情人，你又能过多少关呢？点击确定，1.5元即知",
		"欲知大熊能否通过这一关，点击确定1.5元即知",
		"欲知大熊能否通过这一关，点击确定1.5元即知"
	};	
    
	private static MessageConnection smsConnection;

	/**
	 * The order matters. loadImages must run first because it allocates the sprite table and the
	 * buffers and takes slots 0 and 1; the score store is opened before loadScores reads it; the
	 * timer starts before the music and logo are loaded.
	 */
	public SnowGameCanvas(main midlet) 
	{
		setFullScreenMode(true);
	
		/* Get references to & load images, sprites, dialogs */
		this.midlet = midlet;
		// Every later addSprite call depends on the sprite table this allocates.
		loadImages();
		
		/* Misc initializations */
		snowSprites = new int[6];
		bearState = new int[10];
		// Each row holds a level code and a backdrop number. The hundreds digit of the code picks
		// the tile set and the rest picks the map file. For example, 204 loads icons2.png and
		// level4.NOK, with back2.png behind them.
		levelTable = new int[10][2];
		levelTable[0][0] = 101;levelTable[0][1] = 1;
		levelTable[1][0] = 102;levelTable[1][1] = 1;
		levelTable[2][0] = 103;levelTable[2][1] = 2;
		levelTable[3][0] = 204;levelTable[3][1] = 2;
		levelTable[4][0] = 205;levelTable[4][1] = 2;
		levelTable[5][0] = 106;levelTable[5][1] = 2;
		levelTable[6][0] = 107;levelTable[6][1] = 1;
		levelTable[7][0] = 108;levelTable[7][1] = 3;
		levelTable[8][0] = 209;levelTable[8][1] = 3;
		levelTable[9][0] = 210;levelTable[9][1] = 3;
		highScoreNames = new String[6];
		highScores = new int[6];
		/* Open the high score store and load the saved scores */
		try {
			// The store is created if missing. If opening fails, scoreStore stays null and the try
			// blocks in loadScores and saveScores swallow the resulting exceptions, which leaves
			// the score table empty.
			scoreStore = RecordStore.openRecordStore("scores", true);
		} catch(RecordStoreException e) {}
		// Reads records 1 to 6. Any record that is missing leaves its name null and its score 0.
		loadScores();
		nameChars = new char[7];
		random = new Random();
	
		/* Get game timer */
		gameTimer = new Timer();
		// Uses a zero start delay and a fixed period of tickPeriod milliseconds.
		gameTimer.schedule(new GameTimerTask(midlet), 0, tickPeriod);

		/* Load music midi */
		initMusic();
		//Load logo img
		try {
			logoImage = Image.createImage("/logo1.png");
		}catch(IOException e) {};

	}  
	
	/* ===> User key presses START <=== */ 
	protected final void keyPressed(int keyCode)
	{
		if(state == 20 && dialogId == 52) {
			this.keyCode = 0;
		}
		// Keeps only the most recent key. Handlers compare it with game key codes or constants
		// such as KEY_NUM5 and KEY_STAR, and clear it to 0 once they have acted so that one press
		// acts once.
		this.keyCode = keyCode;
		System.out.println(keyCode);
	}
	
	protected final void keyReleased(int keyCode)
	{
		// Any key release clears both values, so only one key at a time is tracked.
		keyHeld = 0;
		this.keyCode = 0;
	}
	/* ===> User key presses END <=== */ 
	
	/* ===> Game logic START <=== */ 
	public final void updateGame()
	{
		// Handle soft keys of the payment dialog
		if(state == 20 && dialogId == 52) {
			// Payment soft keys are handled before the state switch. handleSoftKey clears keyCode
			// for the keys it uses, so those keys never reach the gameplay logic or paint's
			// dialog-close check.
			handleSoftKey(this.keyCode);
		}
		// After the switch, repaint and serviceRepaints make paint run before this method returns,
		// so each tick is one logic step followed by one frame.
		switch(state)
		{
			/* 0 - 9 SPLASH AND INSTRUCTIONS */
			
			case 0:
				// Starts the splash sequence: a fade to black in state 70, then the fade back in
				// state 71 with the splash sprite showing.
				stepDelay=1;
				state=70;
				nextState=71;
				fadeRed=250;
				fadeGreen=250;
				fadeBlue=250;
				
				if(musicSetting=="YES"){}
				break;

			/* 10-19 MAIN MENUS */

			case 10:   // Main Menu		
				updateSnowflakes();
				
				//Fly in logo
				if(getSpriteY(menuSprite) < 20)
					setSpritePosition(menuSprite,getSpriteX(menuSprite),getSpriteY(menuSprite) + 2);
			
				// Every state that shows the map copies viewImage into the back buffer here first,
				// and paint then layers sprites and menus on top.
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				backGraphics.drawImage(viewImage, offsetX, offsetY, 20);
				
				/* Move through menu to confirm request by KEY1 button */
				if(keyCode==6){
					// Menu choices wrap between 1 and 5 in both directions.
					if (menuIndex == 5)	menuIndex = 1; else	menuIndex++;
					keyCode=0;
				}
				if(keyCode==1){
					if (menuIndex == 1) menuIndex = 5; else	menuIndex--;
					keyCode=0;
				}
				
				// Choice 1 starts the black wipe, and state 300 waits for it to cover the screen.
				// Choices 2 to 4 open settings, help and about, pairing a logic state with a
				// different overlay state. Choice 5 exits through state 900.
				if(keyCode==21 || keyCode==KEY_NUM5){
					if(menuIndex == 1) {
						transitionDir=1;
						transitionProgress=0;
						state = 300;
						nextState = 300;
						stepDelay=0;
						// A new run starts with 99 time units, three lives, zero score and the
						// first level.
						timeLeft = 99;
						levelIndex=0;
						lives=3;
						score=0;
						hideSprite(menuSprite);
				}
					if(menuIndex == 2) {nextState = 800; state = 800;}
					if(menuIndex == 3) {nextState = 806; state = 802;}
					if(menuIndex == 4) {nextState = 802; state = 801;}
					if(menuIndex == 5) {nextState = 0; state = 900;}
					
					keyHeld=0; keyCode=0;
				}
				
				updateSnowflakes();
				/* Redraw scrolling map */
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				backGraphics.drawImage(viewImage, offsetX, offsetY, 20);

				break;
			/* Start new game transition */ 
			case 11:
				// Waits for the wipe to cover the screen, then frees the menu art, resets the run
				// and loads the level while it is hidden.
				if(transitionProgress==112)
				{
					hideSprite(menuSprite); //Hide logo
					
					//Clear existing logo
					images[0]=null;
					images[1]=null;
					//Recover memory before loading level
					System.gc();
					
					resetGame(); //Reset things
				
					transitionDir=2; //Trans dir
					// A negative banner value counts up once per paint, so -40 shows the level
					// number for 40 frames while the wipe opens.
					roundBanner=-40; //Add 'ROUND BANNER'
	
					//Draw first level
					state=20;
					nextState=20;
					// Must follow resetGame. resetGame frees sprite slots 8 and up, and loadStage
					// fills them again with this level's sprites.
					loadStage(levelIndex);
					// Scroll direction 0 repaints the whole 12 by 14 tile view into viewImage.
					drawScreenEdges(0);
				}
				break;
				
			/* Return from death state */
			case 12:
				//Go to next state if you really died
				if(transitionProgress==112 && lives > 0)
				{
					//Recover from checkpoint
					playerX = savedX;
					playerY = savedY;
					scrollX = savedScrollX;
					scrollY = savedScrollY;

					// A zero amount moves nothing but recomputes the tile position and pixel
					// offsets from the restored scrollX and scrollY.
					scrollView(4, 0); //Set views from map
					drawScreenEdges(0);
					
					backGraphics.setClip(0, 0, screenWidth, screenHeight);
					backGraphics.drawImage(viewImage, offsetX, offsetY, 20);
					/* Reinit player movements */
					stunTimer=0;
				
					/* Start gameplay */
					transitionDir=2; 
					state=20; 
					nextState=20;
				
					break;
				}
			
				/* No more lives: free level resources and show the game over screen */
				state=13;
				// State 12 is entered only after the dead check sees a full wipe, so reaching this
				// point means no lives are left. Level images, map arrays and all sprite slots
				// from 8 up are released, keeping the splash, logo and snowflake slots 0 to 7.
				nextState=13;
				images[20]=null;
				images[21]=null;
				images[23]=null;
				images[24]=null;
				images[25]=null;
				images[26]=null;
				images[27]=null;
				images[28]=null;
				images[29]=null;
				images[30]=null;
				images[31]=null;
				images[32]=null;
				images[33]=null;
				images[34]=null;
				images[35]=null;
				images[36]=null;
				levelTiles=null;
				tileMap=null;
				tileAttr=null;
				backdrop=null;
				System.gc();
				loopIndex=8;
				while(loopIndex < maxSprites) {
					freeSprite(loopIndex); loopIndex++;
				}
				spriteCount=8;
				transitionDir=2;
				break;
			/* Game over screen, wait for a key and return to the menu */
			case 13:
				// Any key returns to the menu through state 72. Setting the wipe to 112 makes the
				// menu open out of black.
				if(keyCode==0) break;
				keyCode=0;
				keyHeld=0;
				nextState=0;
				state=72;
				transitionProgress=112;
				break;
			/* Game completed screen, wait for a key */
			case 14:
				// Game-complete screen. A key leads on to the game-over screen, which shows the
				// final score.
				if(keyCode!=0) {
					state=13;
					nextState=13;
					keyCode=0;
				}
				break;
				
			case 20: //ACTION
				// Paused or dialog-open frames skip all of gameplay, which freezes timers, enemies
				// and input while paint still draws.
				if(paused==0 && dialogId==0) 
				{
					updateSnowflakes();
					
					/* Gameplay timer */
					if(timeTick > 0) timeTick--;
					else
					{
						// The time unit drops once every 51 ticks: 50 counting down plus the
						// reload tick. At 0, hitsLeft is forced to 1 so loseLife takes a whole
						// life, and the time is refilled to 50.
						timeTick=50; if(timeLeft > 0) timeLeft--;
						else {
							timeLeft=50;
							hitsLeft=1;
							loseLife();
						}
					}
										
					//Drop a carried item at a drop-off tile
					if(keyCode==KEY_STAR && getTileAt(playerX/1000,playerY/1000+10) == 90 && dialogId!=100)
					{
						// Delivery requires the drop-off attribute 90 at 10 pixels below the
						// player's position. The cell's attribute becomes 80 while its graphic is
						// kept (bg -1), so each house takes one item. The very first delivery of a
						// session opens dialog 50.
						if(starsHeld > 0) {
							if(deliveredFlag==0) {
								deliveredFlag =1;
								dialogId = 50;
							}
							starsHeld--; housesLeft--; starsOnMap--;
							setTileAt(playerX/1000,playerY/1000+10,(byte)-1,(byte)80);
							// drawTileRange takes view-relative tile coordinates. For example,
							// playerX 100000 lies in map column 6, and with scrollTileX 2 that
							// becomes view column 4, painted one tile wide.
							drawTileRange((playerX/16000)-scrollTileX,(playerX/16000)-scrollTileX+1,((playerY+10000)/16000)-scrollTileY,((playerY+10000)/16000)-scrollTileY+1);
							// Adds a blinking marker of type 700 centred on the house tile. Anchor
							// 17 is Graphics.HCENTER | Graphics.TOP.
							showSprite(addSprite(35,(playerX/16000)*16+7,(playerY/16000)*16-5,17,0,0,700,0,0,0));
							
							score = score + 250; 
							popupValue = 250; popupTimer=50; 
							// The popup position is relative to the tile-aligned view origin and
							// stored in thousandths, so paint can raise it by 1500 each frame.
							popupX = (getSpriteX(playerSprite) - (scrollTileX*16) - 10)*1000;
							popupY=  (getSpriteY(playerSprite) - (scrollTileY*16) - 15)*1000;
		
							if(sfxSetting=="YES"){}
						}else{
							noStarTimer=10;
							keyCode=0;
						}
					}
					
					// The explosion lasts 5 ticks; after that the sprite is hidden.
					if(bubbleTimer > 0) {
						bubbleTimer--;
						if(bubbleTimer == 5) setSpriteImage(bubbleSprite,3);
						if(bubbleTimer == 4) setSpriteImage(bubbleSprite,4);
						if(bubbleTimer == 3) setSpriteImage(bubbleSprite,5);
						if(bubbleTimer == 2) setSpriteImage(bubbleSprite,4);
						if(bubbleTimer == 1) setSpriteImage(bubbleSprite,3);
					}else hideSprite(bubbleSprite);
					
					// The blink is held while stunned, so the spin stays visible and
					// invulnerability lasts past the spin.
					if(invulnTimer > 0 && stunTimer==0) {
						invulnTimer--;
						if(getSpriteState(playerSprite) == 0) showSprite(playerSprite); else hideSprite(playerSprite);
					}
					
					// The spin stops decrementing at 1 and holds there. At 10 it starts the wipe,
					// which needs 14 paints to reach 112.
					if(stunTimer > 1) {
						stunTimer--;
						setSpriteImage(playerSprite,10);
						showSprite(playerSprite);
						//Spinning action
						if(frameDelay > 0) frameDelay--;
						else
						{
							frameDelay=1;
							if(frameAnim == 3) frameAnim=0; else
								frameAnim++;
						}
						setSpriteFlags(playerSprite,90*frameAnim);
						if(stunTimer==10) {
							transitionDir=1; //End action
							transitionProgress=0;
							
						}
					}
					
					//Dead check
					if(transitionProgress==112 && stunTimer==1)	{
						state=12;
						setSpriteFlags(playerSprite,0);
					}
					
					//Standing on crumbling ice
					if(getTileAt(playerX/1000,playerY/1000+25) == 89)
					{
						// Ice (attribute 89) is checked 25 pixels below the player, the same probe
						// used for ground. The first loop checks whether an active ice slot
						// already started from the player's tile, so standing still does not claim
						// every slot.
						int onElevator=0;
						for(int slot=iceSpriteStart; slot < iceSpriteStart+4; slot++) {
							if(sprites[slot][0]==1 && sprites[slot][8]/16000 == playerX/16000 && sprites[slot][9]/16000 == playerY/16000) {
								onElevator=1;
							}
						}
						/* Get free slots for ice blocks */
						for(int curSlot=iceSpriteStart; curSlot < iceSpriteStart+4; curSlot++) {
							// Claims the first hidden slot from the four. The stored player
							// position and a countdown of 20 are read by the type 600 code in
							// updateSprites, and setting curSlot past the range ends the loop
							// after one claim.
							if(sprites[curSlot][0] != 1 && onElevator==0) {
								sprites[curSlot][8] = playerX;
								sprites[curSlot][9] = playerY;
								sprites[curSlot][10] = 20; //Wait time for falling
								// Centres the block on the tile under the feet: tile index times
								// 16, plus 8.
								setSpritePosition(curSlot,(((playerX/1000)/16)*16)+8,(((playerY/1000)+25)/16)*16+8);
								setSpriteImage(curSlot,32);
								showSprite(curSlot);
								curSlot = iceSpriteStart+4;
							}
						}
					}
					
					/* Collision with projectiles thrown by bears */
					for(loopIndex=bigBearShotSprite; loopIndex < bigBearShotSprite+2; loopIndex++)
					{
						// A hit box 20 pixels wide and 27 pixels tall hanging from the player
						// sprite's top. The loop covers bigBearShotSprite and the adjacent slot,
						// which is the small bear's shot.
						if(getSpriteX(loopIndex) > getSpriteX(playerSprite)-10 && getSpriteX(loopIndex) < getSpriteX(playerSprite)+10 && 
								getSpriteY(loopIndex) > getSpriteY(playerSprite) && getSpriteY(loopIndex) < getSpriteY(playerSprite)+15+12 && invulnTimer==0) 
						{
							if(getSpriteState(loopIndex)!=0) {
								hideSprite(loopIndex);
								loseLife();
								// A hit while carrying costs one item, which is thrown upward at 4
								// pixels per tick as a type 40 pickup that anyone can collect.
								if (starsHeld > 0) {
									starsHeld--;
									//Throw it up into the air
									droppedStarSprite = addSprite(17,getSpriteX(playerSprite),getSpriteY(playerSprite)+20,3,0,0,40,0,0,0);
									flyingFlag =1;
									flyVelocity = -4000;
									flyY = getSpriteY(playerSprite) * 1000;
									setSpritePosition(droppedStarSprite, getSpriteX(playerSprite), flyY/1000);
									showSprite(droppedStarSprite);
								}
							}
						}
					}
								
					/* Dropped item flying up */
					updateDroppedStar();
					
					/* Check if you stepped on a sign
					 * and show dialog if needed
					 */
					if(getTileAt(playerX/1000,playerY/1000+10) == 116 && stunTimer==0)
					{
						// The dialog number comes from the attribute of the cell at the player's
						// own height, minus 100 plus 10, so attribute 101 opens dialog 11. Only 11
						// to 16 are accepted, and the sign is then cleared to attribute 80 so it
						// fires once.
						dialogId=((getTileAt(playerX/1000,playerY/1000) - 100)+10);
						if(dialogId >=11 && dialogId <= 16) {
							/* Delete sign after displaying */
							setTileAt(playerX/1000,playerY/1000+10,(byte)-1,(byte)80);
						}else dialogId=0;
					}
						
					/* Coin logic */
					if(getTileAt(playerX/1000,playerY/1000+10) == coinTile && stunTimer==0)
					{
						/* Replace coin */
						setTileAt(playerX/1000,playerY/1000+10,(byte)0,(byte)80);
						
						// Coins give 75 points. The cell's graphic is set to 0, which
						// drawTileRange leaves as backdrop, and its attribute to 80 so it cannot
						// be collected twice.
						score=score + 75; 
						popupValue = 75; popupTimer=50; 
						popupX = (getSpriteX(playerSprite) - (scrollTileX*16) - 10)*1000;
						popupY= (getSpriteY(playerSprite) - (scrollTileY*16) - 15)*1000;
						
						drawTileRange((playerX/16000)-scrollTileX,(playerX/16000)-scrollTileX+1,((playerY+10000)/16000)-scrollTileY,((playerY+10000)/16000)-scrollTileY+1);
						
					}
				
					/* User Input if not stunned */
					if(stunTimer==0)
					{
						/* Move right */
						if(keyCode==5 && (getTileAt((playerX/1000)+10,(playerY/1000)+10) != wallTile && 
											getTileAt((playerX/1000)+10,(playerY/1000)+10) != groundTile) && (playerX/1000) < (mapWidth*16-32))
						{
							// Moving right needs no wall or ground attribute 10 pixels to the
							// right, and the player more than 32 pixels from the right map edge.
							// For example, a 40-tile map is 640 pixels wide, so movement stops at
							// x 608.
							movePlayer(6);
						}
						/* Move left */
						if(keyCode==2 && (getTileAt((playerX/1000)-10,(playerY/1000)+10) != wallTile && 
										getTileAt((playerX/1000)-10,(playerY/1000)+10) != groundTile) && (playerX/1000) > 32) 
						{ 
							movePlayer(4); 
						}
						/* Extend jump while up is held */
						if(keyCode==1 && fallingFlag==1 && jumpPower < 8000 && jumpHeld==1)
						{ 
							// Each held tick raises the upward speed by a further 1000, up to
							// 8000, so holding the key gives a higher jump.
							jumpPower=jumpPower+1000; 
							jumpOffset = (jumpPower*-1); 
							jumpHeld=1;
						}
						
						/* Start jump */
						if(keyCode==1 && fallingFlag!=1 && jumpLock==0) 
						{ 
							// Starts the jump at 2000 upward through movePlayer(2), which sets
							// fallingFlag and jumpOffset.
							jumpLock=1; 
							jumpHeld=1; 
							moveAccel=0; 
							jumpPower=2000; 
							movePlayer(2); 
						}
						
						/* Drop down a level if
						 * we are standing still
						 * on solid ground 
						 */
						if(keyCode==6 && fallingFlag==0 && fallBoost==0 && (playerY/16000) < 10 && standingFlag == 0)
						{
							// Drop-down is allowed only while the player is above map row 10.
							// fallBoost stops updateJump from landing, so the player falls through
							// the floor beneath.
							fallBoost=1;
							movePlayer(8);
						}
						/* Throw a projectile */
						if((keyCode==20 && getSpriteState(playerShotSprite)==0) || ( keyCode==KEY_NUM5 &&  getSpriteState(playerShotSprite)==0))
						{
							// Only one player shot can be in flight, since the sprite must be
							// hidden. Attribute 9 starts at 500 and updateSprites adds 200 each
							// tick, so the shot first drops a pixel on its third tick (500, 700,
							// 900, 1100).
							setSpritePosition(playerShotSprite,getSpriteX(playerSprite),getSpriteY(playerSprite)+10);
							sprites[playerShotSprite][8]=facing;
							sprites[playerShotSprite][9]=500;
							showSprite(playerShotSprite);
							setSpriteImage(playerSprite,11);
						}
					}
					
					/* Handle jumping and falling */
					updateJump();
					// Runs after updateJump so that on the tick a jump ends it already probes for
					// ground under the player.
					updateFall();
					
					/* Return to standing, set facing based on direction */
					if(keyHeld==0 && keyCode==0 && fallingFlag==0 && standingFlag==0 && stunTimer==0)
					{
						// Idle pose. moveAccel is cleared only after walkDelay has counted its 5
						// idle ticks, so a short release keeps momentum.
						jumpLock=0; 
						lastKey=0;
						setSpriteImage(playerSprite,6);
						if(walkDelay > 0){ walkDelay--; }
						else{ walkDelay=5; moveAccel=0; }
						if(facing==6) setSpriteFlags(playerSprite,0);
						if(facing==4) setSpriteFlags(playerSprite,8192);
					}
					// Releasing all keys in the air stops further jump extension.
					if(keyHeld==0 && keyCode==0 && fallingFlag==1) jumpHeld=0;
					
					/* Redraw player sprites */
					setSpritePosition(playerSprite,playerX/1000,playerY/1000);
					//Hide player if currently invanurable
					if(invulnTimer==0) showSprite(playerSprite);
										
					/* Redraw scrolling map */
					backGraphics.setClip(0, 0, screenWidth, screenHeight);
						
					// Copies the map layer into the back buffer. paint then draws the sprites over
					// it.
					backGraphics.drawImage(viewImage, offsetX, offsetY, 20);
					// Also checked here because a sign or delivery earlier in this tick may have
					// just opened a dialog, and enemies must not move on that tick.
					if(dialogId==0) updateSprites();
					
				}
				break;
				
			/* Game loading */
			case 70:
				// Fades down by 25 per channel per tick until 0, then shows the splash sprite and
				// fades back up in state 71.
				if(fadeRed > 0)	{
					fadeRed -=25; fadeGreen -=25; fadeBlue -=25;
					backGraphics.setColor(fadeRed, fadeGreen, fadeBlue); 
					backGraphics.fillRect(0, 0, screenWidth, screenHeight); 
				}else	{
					state=71;
					nextState=71;
					/* Show scrolling logo */
					setSpritePosition(transitionSprite,45,95);
					// Slot 0 on the overlay layer. While visible, paintSprites also draws
					// logoImage and pauses.
					showSprite(transitionSprite);
				}
				break;
				
			case 71:
				// After ten steps up, the splash frame is released and the six snowflakes are
				// created, filling slots 2 to 7.
				if(fadeRed < 250) {
					fadeRed +=25; fadeGreen +=25; fadeBlue +=25;
					backGraphics.setColor(fadeRed, fadeGreen, fadeBlue); 
					stepDelay=50; 
				}else{ 
					/* Hide scrolling logo */
					hideSprite(transitionSprite);
					/* Recover memory */
					images[0]=null; System.gc();
					
					state=72; nextState=0; 
					// Flakes start 10 pixels below the screen. After their first move they pass
					// screenHeight+10, so updateSnowflakes respawns them at a random x above the
					// top.
					snowSprites[0]=addSprite(12,10,screenHeight+10,3,0,1,0,0,0,0);
					snowSprites[1]=addSprite(13,30,screenHeight+10,3,0,1,0,0,0,0);
					snowSprites[2]=addSprite(12,45,screenHeight+10,3,0,1,0,0,0,0);
					snowSprites[3]=addSprite(14,70,screenHeight+10,3,0,1,0,0,0,0);
					snowSprites[4]=addSprite(13,90,screenHeight+10,3,0,1,0,0,0,0);
					snowSprites[5]=addSprite(12,110,screenHeight+10,3,0,1,0,0,0,0);
				}
				break;
				
			case 72: //Init menu
				// Rebuilds the menu: the run state is reset, level0.NOK is loaded as the moving
				// backdrop and the logo is put into images[0], which menuSprite shows as frame 0.
				hideSprite(menuSprite);
				images[0]=null; System.gc(); 	
				resetGame(); 
				
				deliveredFlag=0;
				bearAlert=0;
				
				/* Load world resources */
				loadTileset("icons1.png");
				// The menu background is an ordinary map, so it uses the same scroll and tile
				// drawing code as gameplay.
				loadLevelData("level0.NOK");
				loadBackdrop(0);
				drawScreenEdges(0); 
				try {
					images[0] = Image.createImage("/logo.png");
				} catch (Exception e) {}
				
				//Start scroll in...
				state=10;
				nextState=10;
			
				// The logo starts 80 pixels above the screen. State 10 lowers it by 2 per tick
				// until y reaches 20, which takes 50 ticks.
				setSpritePosition(menuSprite,8,-80);
				showSprite(menuSprite);
				
				stepDelay=10; 
				break;
							
			case 300:
				//Go into intro
				if(transitionProgress ==112)
				{
					// Once the wipe covers the screen, the menu frames in images 0 and 1 are
					// swapped for the intro art and the wipe reopens.
					state=301;
					nextState=301;
					//Free menu images
					images[0]=null;
					images[1]=null;
					System.gc(); 
					try {
						images[0] = Image.createImage("/elk.png");
						images[1] = Image.createImage("/eyes.png");
					} catch (Exception e) {} 
					introPage=0; 
					transitionDir=2;
				}
				break;	
			/* Game introduction */
			case 301:
				// Intro logic only animates snow. Paging and the move to state 11 happen in paint.
				updateSnowflakes();
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				backGraphics.drawImage(viewImage, offsetX, offsetY, 20);
				break;
			
			case 800: //Music options
				// Key 22 returns to the menu and key 21 flips musicOn. Music itself changes only
				// when gameplay paint calls toggleMusic.
				if(keyCode == 22) {nextState = 10; state = 10;}
				if(keyCode==21) {musicOn = !musicOn; keyCode=0;}//Toggle music true/false
				break;
				
			/* About screen */
			case 801:
				// Key 22 returns to the menu. The overlay drawn for this logic state is 802.
				if(keyCode==22) {nextState = 10; state = 10; keyHeld = 0; keyCode = 0;}
				updateSnowflakes();
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				backGraphics.drawImage(viewImage, offsetX, offsetY, 20);
				break;
				
			case 802: //Help screen
				if(keyCode == 22) {nextState = 10; state = 10; keyHeld = 0; keyCode = 0;}
				updateSnowflakes();
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				backGraphics.drawImage(viewImage, offsetX, offsetY, 20);
				break;
				
			/* Type in hiscore name period */
			case 803:
				/* Key delay period */
				if(stepDelay > 0) {
					stepDelay--; 
				} else {
					// A three-tick delay between accepted keys keeps a held key from racing
					// through letters.
					stepDelay=3; 
					
					// Stepping up jumps from '9' straight to 'A' and wraps from 'Z' to '0';
					// stepping down does the reverse. Key codes 2 and 5 move the cursor through
					// keyHeld, which is kept between 0 and 6.
					int ch= nameChars[nameCursor];
					
					/* Move cursor left */
					if(keyHeld==2 && nameCursor!=0) nameCursor--;
					/* Move cursor right */
					if(keyHeld==5 && nameCursor!=6) nameCursor++;
					/* Show next letter in letter range */ 
					if(keyCode==6) { if(ch==57) ch=64; if(ch<90) ch++; else ch=48; nameChars[nameCursor]=(char)ch;}
					/* Show prev. letter in letter range */
					if(keyCode==1) {if(ch==65) ch=58; if(ch>48) ch--; else ch=90; nameChars[nameCursor]=(char)ch;}
					/* Save name and score if press done button */
					if(keyCode==21) { 
						// saveScores inserts the score and writes all six records. loadScores then
						// reads the table back from the store.
						saveScores();	// save new highscore
						loadScores();	// reloads highscore
						
						/* Throw into menu animation */
						nextState = 0;
						// Goes to the menu rebuild with the wipe fully covering the screen.
						state = 72;
						transitionProgress=112;
						keyCode = 0;
						keyHeld = 0;
						fadeRed = 255;
					}

					/* Extract letter codes and convert to string */
					playerName= "" + nameChars[0] + nameChars[1] + nameChars[2] + 
					nameChars[3] + nameChars[4] + nameChars[5] + 
					nameChars[6];
				}
				break;	
			
			/* Pause menu options */
			
			case 804: // PAUSE MENU
				// Pause choices wrap between 1 and 3.
				if(keyCode==6) {if(pauseMenuIndex==3) pauseMenuIndex=1; else pauseMenuIndex++; keyCode=0;}
				if(keyCode==1) {if(pauseMenuIndex==1) pauseMenuIndex=3; else pauseMenuIndex--; keyCode=0;}
				
				/* Confirm selection by KEY1 button */
				if(keyCode==21 && paused!=0) {
					// Resuming sets state back to 20. The next gameplay paint finds the stopped
					// player PREFETCHED and calls toggleMusic, which restarts it if musicOn.
					if(pauseMenuIndex==1) { //Resume 
						paused=0;
						state=20;
						keyCode=0;
					}
					// Only flips the flag; the player is started or stopped on the next gameplay
					// paint.
					if(pauseMenuIndex==2) { musicOn = !musicOn; keyCode=0; }
					if(pauseMenuIndex==3) { nextState = 0; state = 900; }
				}
				break;
				
			case 900: // leave the game
				// Leaving is handled by the midlet's exitGame.
				midlet.exitGame();
				break;
		}
		// serviceRepaints blocks until paint has run, so the flow changes made in paint take
		// effect before the next tick.
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Composes the frame in this order: sprites, blink timer, pause box, the overlay for
	 * nextState, wipe bars, level-clear handling, copy to screen, then the pause keys. Level
	 * advance, intro paging and dialog closing happen here, so they depend on paint running once
	 * per tick.
	 */
	public final void paint(Graphics g) 
	{ 
		/* Draw sprites if they are on */
		paintSprites(backGraphics);
		
		/* Blink anything you want */
		if(blinkTimer > 0) 	blinkTimer--;
		else
		{
			// blinkFlag flips every fourth paint: the timer counts 3, 2, 1, 0 and then the flag
			// toggles.
			blinkTimer=3;
			if(blinkFlag==0) blinkFlag=1;
			else blinkFlag=0;
		}
		
		/* Pause menu */
		if(paused==1)
		{		
			/* Draw menu */
			backGraphics.setColor(23,32,251);
			// The highlight bar sits at 42 + index*20, so index 1 puts it at y 62, just behind the
			// first text row at 64.
			backGraphics.fillRoundRect(42,60,90,63,10,10);
			backGraphics.setColor(16767534);
			backGraphics.drawRoundRect(42,60,90,63,10,10);
			backGraphics.setColor(16767534);
			backGraphics.fillRoundRect(43,42+pauseMenuIndex*20,89,20,10,10);
			/* Menu text */
			backGraphics.setColor(16767534);	
			backGraphics.drawString("返回游戏",55,64,0);
			if(musicOn){ backGraphics.drawString("音乐：开",55,84,0); }
			if(!musicOn) backGraphics.drawString("音乐：关",55,84,0);
			
			backGraphics.drawString("离开游戏",55,104,0);
			/* Menu image selection */
			backGraphics.setColor(23,32,251);
			backGraphics.fillRoundRect(0,183,35,19,5,5);
			backGraphics.setColor(16767534);
			backGraphics.drawRoundRect(0,183,35,19,5,5);
			/* Menu text buttons */
			backGraphics.drawString("确定",2,184,0);
			
			// The selected row is redrawn in the box colour so that it reads on the light
			// highlight bar.
			if(pauseMenuIndex==1){ backGraphics.setColor(23,32,251); backGraphics.drawString("返回游戏",55,64,0);} 
			if(pauseMenuIndex==2){
				backGraphics.setColor(23,32,251);
				backGraphics.fillRoundRect(0,183,35,19,5,5);
				backGraphics.setColor(16767534);
				backGraphics.drawRoundRect(0,183,35,19,5,5);
				backGraphics.drawString("修改",2,184,0);
				
				backGraphics.setColor(23,32,251);
				if(musicOn) { backGraphics.drawString("音乐：开",55,84,0); }
				if(!musicOn) {backGraphics.drawString("音乐：关",55,84,0); }
			}
			if(pauseMenuIndex==3){ backGraphics.setColor(23,32,251); backGraphics.drawString("离开游戏",55,104,0);}
		}
		
		switch(nextState)
		{
			
			case 10: // MAIN MENU 
				// A one-pixel blue strip on the bottom row of the screen.
				backGraphics.setColor(0, 100, 220); 
				backGraphics.fillRect(0,screenHeight-1, screenWidth, 14); 
				
				// The menu box waits until enough overlay draws have been counted. On first entry
				// this gives the logo and snow a moment alone before the menu appears.
				if(spriteDrawCount > 386) //Game logo is first-drawn
				{
					/* Draw menu */
					backGraphics.setColor(23,32,251);
					backGraphics.fillRoundRect(42,90,90,103,10,10);
					backGraphics.setColor(16767534);
					backGraphics.drawRoundRect(42,90,90,103,10,10);
					backGraphics.setColor(16767534);
					// Highlight at 72 + index*20; for example, index 1 gives y 92, level with the
					// first item at 91.
					backGraphics.fillRoundRect(43,72+menuIndex*20,89,20,10,10);
					
					/* Menu text */
					backGraphics.setColor(16767534);	
					backGraphics.drawString("开始游戏",55,91,0);
					backGraphics.drawString("设置游戏",55,111,0);
					backGraphics.drawString("游戏帮助",55,131,0);
					backGraphics.drawString("游戏关于",55,151,0);
					backGraphics.drawString("离开游戏",55,171,0);
					/* Menu image selection */
					backGraphics.setColor(23,32,251);
					backGraphics.fillRoundRect(0,183,35,19,5,5);
					backGraphics.setColor(16767534);
					backGraphics.drawRoundRect(0,183,35,19,5,5);
					/* Menu text buttons */
					backGraphics.drawString("确定",2,184,0);
					
					if(menuIndex==1){ backGraphics.setColor(23,32,251); backGraphics.drawString("开始游戏",55,91,0);} 
					if(menuIndex==2){ backGraphics.setColor(23,32,251); backGraphics.drawString("设置游戏",55,111,0);} 
					if(menuIndex==3){ backGraphics.setColor(23,32,251); backGraphics.drawString("游戏帮助",55,131,0);} 
					if(menuIndex==4){ backGraphics.setColor(23,32,251); backGraphics.drawString("游戏关于",55,151,0);} 
					if(menuIndex==5){ backGraphics.setColor(23,32,251); backGraphics.drawString("离开游戏",55,171,0);} 
				}
				
				break;
				
			case 13: //Game over screen
				backGraphics.setColor(23,32,251);
				backGraphics.fillRect(0,0,screenWidth,screenHeight);
				
				// levelIndex 10 is set only after the last level is cleared, so the same screen
				// shows either a game-over or a congratulation title.
				if (levelIndex!=10)
				{
					backGraphics.setColor(16767534);
					backGraphics.drawString("游 戏 结 束",48,40,0);
				} else 
				{
					backGraphics.setColor(16767534);
					backGraphics.drawString("恭 喜 你！",48,40,0);
				}
				
				if(score>0) {
					backGraphics.setColor(16767534);
					backGraphics.drawString("你的得分是",48,90,0);
					// Alignment 3 centres the bitmap digits on x 88.
					drawText(backGraphics, "" + score, 88, 115, 3);
				}
				backGraphics.setColor(16767534);
				backGraphics.drawString("请按任意键",48,170,0);
				break;
				
			case 14: //Game completed dialogue
				/* Draw menu */
				backGraphics.setColor(23,32,251);
				backGraphics.fillRoundRect(2,2,screenWidth-4,screenHeight-4,10,10);
				backGraphics.setColor(16766976);
				backGraphics.drawRoundRect(2,2,screenWidth-4,screenHeight-4,10,10);
				/* Menu text */
				for (int line = 0; line<=5; line++) 
				{
					// Draws the six lines of the ending text.
					backGraphics.drawString(dialogEnd[line],30,15+(line*19),0);
				}
				backGraphics.drawString("请按确定键",50,143,0);
				break;
				
/* ACTIONS STATE START */
			case 20: //actions
				// Gameplay overlays draw only while unpaused. The pause box drawn above remains on
				// screen.
				if(paused==0) {
					/* Check if music is playing */
					if(musicPlayer.getState() == Player.PREFETCHED) toggleMusic();
					
					/* Level complete when all drop-off tiles are filled */
					if(housesLeft==0 && roundBanner==0) {
						// Clearing every drop-off starts the wipe with a positive banner of 90.
						// The wipe fills after 14 paints, while the banner is still at 76, which
						// lets the level-advance code below fire.
						roundBanner=90;
						transitionProgress=0;
						transitionDir=1;
					}
					
					// Shows the "no star" message for the frames left in noStarTimer.
					if(noStarTimer > 0) { 
						noStarTimer--; 
						backGraphics.setColor(0,0,0);
						backGraphics.drawString("你身上没有星星",screenWidth/2 - 50,60,0);
					}
					
					/* Level number banner */
					if(roundBanner < 0)
					{
						/* Draw menu */
						backGraphics.setColor(23,32,251);
						// Box for the "level n" banner, shown while roundBanner is negative.
						backGraphics.fillRoundRect(50,90,screenWidth-100,screenHeight-180,10,10);
						backGraphics.setColor(16766976);
						backGraphics.drawRoundRect(50,90,screenWidth-100,screenHeight-180,10,10);
						// Counts the banner up toward 0, which hides it.
						roundBanner++;
						
						drawText(backGraphics, "" + (levelIndex+1), (screenWidth/2), 100, 3);
						backGraphics.drawString("第", (screenWidth/2)-25, 95,0);
						backGraphics.drawString("关", (screenWidth/2)+8, 95,0);
					}
					
					/* Low on time warning */
					if(timeLeft < 10 && blinkFlag==1)
					{
						backGraphics.setColor(0,0,0);
						backGraphics.drawString("时间要到啦",screenWidth/2 - 40,80,0);
					}
					
					// HUD: score right-aligned at x 165, lives beside their icon, time near the
					// centre, and the carried-item count at the bottom left.
					drawText(backGraphics, "" + score, 165, 3, 1);
					backGraphics.drawImage(images[2], 1, 2, 20);
					drawText(backGraphics, "" + lives, 20, 3, 0);
					backGraphics.drawImage(images[16], (screenWidth/2)-31, 2, 20);
					drawText(backGraphics, timeLeft + "", (screenWidth/2)-10, 3, 0);
					//Held items counter
					backGraphics.drawImage(images[17], 1, screenHeight-images[17].getHeight()-1, 20);
					drawText(backGraphics, starsHeld + "", 20, screenHeight-13, 1);
					
					if(popupTimer > 0 && popupValue > 0) {
						popupTimer--;
						// Raises the popup 1.5 pixels per frame for the 50 frames it lives.
						popupY = popupY-1500;
						drawText(backGraphics, "" + popupValue, popupX/1000, popupY/1000, 0);
					}
					
					// Level indexes 4 and 9 need unlocks 2 and 3. This is re-checked on every
					// frame, and dialog 52 holds the game until a send succeeds or the player
					// leaves.
					if(levelIndex==4 || levelIndex==9) {	// paid levels
						if(levelIndex==4) dialogParam = 2; else dialogParam = 3;
						if(!isPaid(dialogParam)) {
							dialogId=52;
						}
					}

					/* Ingame dialog popups */
					if(dialogId > 0)
					{
						/* Draw box */
						backGraphics.setColor(23,32,251);
						backGraphics.fillRoundRect(2,2,screenWidth-4,124,10,10);
						backGraphics.setColor(16766976);
						backGraphics.drawRoundRect(2,2,screenWidth-4,124,10,10);
						
						// Cleared every frame and set again only by the dialog drawn this frame,
						// so closing chains from the current dialog only.
						nextDialog=0;
						
						switch(dialogId)
						{
							case 11:
								/* Show sprite */
								backGraphics.drawImage(images[17], (screenWidth/2), 16, 3);
									
								for (int line = 0; line<=3; line++) //Draw dialog text
								{
									backGraphics.drawString(dialogStarA[line],30,25+(line*16),0);
								}
								backGraphics.drawString("请按确定键",50,105,0);
								break;
							case 12:
								/* Show sprite */
								backGraphics.drawImage(images[17], (screenWidth/2), 16, 3);
								
								for (int line = 0; line<=3; line++) //Draw dialog text
								{
									backGraphics.drawString(dialogStarB[line],30,25+(line*16),0);	
								}
								backGraphics.drawString("请按确定键",50,105,0);
								break;
							case 13:
								for (int line = 0; line<=3; line++) //Draw dialog text
								{
									backGraphics.drawString(dialogTipA[line],30,15+(line*19),0);
								}
								backGraphics.drawString("请按确定键",50,105,0);
								break;
							case 14:
								for (int line = 0; line<=3; line++) //Draw dialog text
								{
									backGraphics.drawString(dialogTipB[line],30,15+(line*19),0);
								}
								backGraphics.drawString("请按确定键",50,105,0);
								/* Bring in the big bear */
								bearAlert=1;
								// Showing this dialog also reveals the big bear. bearAlert lets a
								// later reload of the first level show it too.
								setSpriteImage(bearBigSprite,24);
								setSpriteFlags(bearBigSprite,8192);
								showSprite(bearBigSprite);
								break;
							case 50:
								for (int line = 0; line<=3; line++) //Draw dialog text
								{
									backGraphics.drawString(dialogBearA[line],30,15+(line*19),0);
								}
								backGraphics.drawString("请按确定键",50,105,0);
								// Closing the first bear dialog opens dialog 51 next.
								nextDialog=51;
								break;
							case 51:
								for (int line = 0; line<=4; line++) //Draw dialog text
								{
									backGraphics.drawString(dialogBearB[line],30,15+(line*16),0);
								}
								backGraphics.drawString("请按确定键",50,105,0);
								// Dialog 51 leads into the payment dialog for unlock 1 if it has
								// not been paid.
								dialogParam = 1;
								if(!isPaid(dialogParam)) {
									nextDialog=52;
								}
								break;
							case 52:
								// Draws the payment popup for dialogParam. Its keys are consumed
								// by handleSoftKey in updateGame rather than by the close check
								// below.
								drawDialog(backGraphics,dialogParam);
								break;
							case 100:
								// bigBearStole and smallBearStole choose the picture and name
								// shown. Both are cleared when the dialog closes.
								String bearTxt="";
								if(bigBearStole==1) {
									backGraphics.drawImage(images[20], (screenWidth/2), 16, 3);
									bearTxt="萌萌";
								}
								if(smallBearStole==1) {
									bearTxt="阿傻";
									backGraphics.drawImage(images[26], (screenWidth/2), 16, 3);
								}
								
								backGraphics.setColor(16767534);
								backGraphics.drawString(bearTxt + "已经偷了一",30,30,0);
								backGraphics.drawString("个星星，去找到",30,47,0);
								backGraphics.drawString("他并且把星星抢",30,64,0);
								backGraphics.drawString("回来",30,81,0);
								backGraphics.drawString("请按确定键",50,105,0);
								break;
						}
						
						/* Close dialog on confirm key */
						if(keyHeld == 8 || keyCode == 20 || keyCode == KEY_NUM5 || transitionProgress == 112)
						{
							// A full wipe also closes the dialog, so a level end or death never
							// leaves one open.
							dialogId=0; //Exit out of dialog
							if(nextDialog > 0) dialogId=nextDialog; //Next dialog if applicable
							keyHeld=0; keyCode=0;
							// Clears the theft markers so that the next theft dialog shows only
							// the newest thief.
							bigBearStole=0; smallBearStole=0;
						}
						
					}
				}
				
				break;
/* ACTION STATE END */


/* INTRODUCTION STATE START */
			case 301:
				/* Draw menu */
				backGraphics.setColor(0,100,220);
				// Intro overlay: a text box under the intro art drawn at the top of the screen.
				backGraphics.fillRect(0,screenHeight-1, screenWidth, 14);
				backGraphics.setColor(23,32,251);
				backGraphics.fillRoundRect(2,41,screenWidth-4,83,10,10);
				backGraphics.setColor(16767534);
				backGraphics.drawRoundRect(2,41,screenWidth-4,83,10,10);
				backGraphics.drawImage(images[0], 0, 0, 20); 
				
					// Draws and discards one random number per frame, so the sequence the game
					// later uses depends on how long the intro stays on screen.
					random.nextInt();
					
					/* Animated press key to play prompt */
					if(blinkFlag==1) drawText(backGraphics, "d", screenWidth/2, 115, 3);
					
					/* DELAY BEFORE TEXT IS SHOWN */
					if(stepDelay > 0) stepDelay--;
					else
					{
						// Each page waits for stepDelay, and any key then moves on with a fresh
						// ten-tick delay.
						switch(introPage)
						{
							case 0: //Draw intro page 1
								backGraphics.setColor(16767534);
								for (int line = 0; line<=2; line++) //Draw dialog text
								{
									backGraphics.drawString(introLine1[line],35,58+(line*19),0);
								}
								//Proceed key pressed, next page!
								if (keyCode != 0) { introPage++;	stepDelay=10; }
								break;
								
							case 1: //Page 2
								backGraphics.setColor(16767534);
								for (int line = 0; line<=2; line++) //Draw dialog text
								{
									backGraphics.drawString(introLine2[line],35,58+(line*19),0);
								}
								if (keyCode != 0) { introPage++;	stepDelay=10; }
								break;
								
							case 2: //Page 3
								backGraphics.setColor(16767534);
								for (int line = 0; line<=2; line++) //Draw dialog text
								{
									backGraphics.drawString(introLine3[line],35,58+(line*19),0);
								}
								if (keyCode != 0) { introPage++;	stepDelay=10; }
								break;
								
							case 3: //Page 4
								backGraphics.setColor(16767534);
								for (int line = 0; line<=2; line++) //Draw dialog text
								{
									backGraphics.drawString(introLine4[line],35,58+(line*19),0);
								}
								// The last page starts the wipe and case 11 loads the first level
								// once the screen is covered.
								if (keyCode != 0) {
									state=11;
									nextState=0;
									transitionDir=1;
									transitionProgress=0;
								}
								break;
						}
					}
					// Cleared every intro frame, so a key must be pressed again for each page.
					keyCode=0;
				break;
/* INTRODUCTION STATE END */

/* OTHER MENUS STATE START */				
			case 800: // Music option menu
				/* Draw menu */
				backGraphics.setColor(23,32,251);
				backGraphics.fillRoundRect(42,96,90,83,10,10);
				backGraphics.setColor(16767534);
				backGraphics.drawRoundRect(42,96,90,83,10,10);
				/* Menu text */
				backGraphics.drawString("音乐设置",55,110,0);
				/* Menu image selection */
				backGraphics.setColor(23,32,251);
				backGraphics.fillRoundRect(0,183,35,19,5,5);
				backGraphics.setColor(16767534);
				backGraphics.drawRoundRect(0,183,35,19,5,5);
				
				backGraphics.drawString("修改",2,184,0);
				
				backGraphics.setColor(23,32,251);
				backGraphics.fillRoundRect(141,183,35,19,5,5);
				backGraphics.setColor(16767534);
				backGraphics.drawRoundRect(141,183,35,19,5,5);
				/* Menu text buttons */
				backGraphics.drawString("返回",143,184,0);
				
				if(musicOn){ backGraphics.drawString("开",80,140,0); }
				if(!musicOn) backGraphics.drawString("关",80,140,0);

				break;			
			case 802: // Info about
				/* Draw menu */
				backGraphics.setColor(23,32,251);
				backGraphics.fillRoundRect(2,0,screenWidth-4,214,10,10);
				backGraphics.setColor(16766976);
				backGraphics.drawRoundRect(2,0,screenWidth-4,214,10,10);
				backGraphics.drawString("发行:示例发行商",6,37,0);
				backGraphics.drawString("00-0000-00000000",6,55,0);
				backGraphics.drawString("QQ:",6,73,0);
				backGraphics.drawString("10000000 20000000",6,91,0);
				backGraphics.drawString("Email:",6,109,0);
				backGraphics.drawString("service@publisher.example",6,127,0);
				
				backGraphics.drawString("返回",143,180,0);

				if(blinkFlag==1) {}
				break;
			case 803://Enter Name
				/* Draw menu */
				backGraphics.setColor(23,32,251);
				backGraphics.fillRect(0,0,screenWidth,screenHeight);
				backGraphics.setColor(16766976);
				/* Menu text */
				backGraphics.drawString("你的得分是",50,60,0);
				// Centres the bitmap score digits on the screen.
				drawText(backGraphics, "" + score, (screenWidth/2), 80, 3);
				backGraphics.drawString("请按任意键",50,140,0);
				break;				
			case 804: // Pause menu
				paused=0;
				keyCode=0;
				break;
				
			case 805: //Music On?
				/* Draw menu */
				backGraphics.setColor(23,32,251);
				backGraphics.fillRoundRect(42,92,90,70,10,10);
				backGraphics.setColor(16767534);
				backGraphics.drawRoundRect(42,92,90,70,10,10);
				/* Menu text */
				backGraphics.drawString("音乐：开",55,110,0);
				break;
				
			case 806: // Story and help
				/* Draw menu */
				backGraphics.setColor(23,32,251);
				backGraphics.fillRoundRect(2,0,screenWidth-4,214,10,10);
				backGraphics.setColor(16766976);
				backGraphics.drawRoundRect(2,0,screenWidth-4,214,10,10);
				/* Menu text */
				backGraphics.drawString("新年快到了，歪歪正筹",6,8,0);
				backGraphics.drawString("划着送什么礼物给萌萌",6,28,0);
				backGraphics.drawString("呢。不过，歪歪的思路",6,48,0);
				backGraphics.drawString("是非常人的，虽然他想",6,68,0);
				backGraphics.drawString("到摘星星送给萌萌，但",6,88,0);
				backGraphics.drawString("他摘星星的方式是.......",6,108,0);
				backGraphics.drawString("游戏中按方向键控制移",6,128,0);
				backGraphics.drawString("动，OK键是开火，*键",6,148,0);
				backGraphics.drawString("是把星星放到房子里", 6, 168,0);
				backGraphics.drawString("返回",143,186,0);
				break; 
/* OTHER MENUS STATE END */
		}

		/* Transition effect */
		if(transitionDir==1){
			// Closing wipe: grows both bars by 8 up to 112. At 112 the two bars overlap on the
			// 208-pixel screen, so it is fully black.
			if(transitionProgress < 112) transitionProgress+=8;
			backGraphics.setColor(0, 0, 0); 
			backGraphics.fillRect(0, 0, screenWidth, transitionProgress);
			backGraphics.fillRect(0, screenHeight-transitionProgress, screenWidth, screenHeight); 
		}
		if(transitionDir==2){
			// Opening wipe: shrinks the bars by 8 down to 0.
			if(transitionProgress > 0) transitionProgress-=8;
			backGraphics.setColor(0, 0, 0); 
			backGraphics.fillRect(0, 0, screenWidth, transitionProgress);
			backGraphics.fillRect(0, screenHeight-transitionProgress, screenWidth, screenHeight); 
		}

		/* Display round information */
		if(roundBanner > 0){
			// The level advances only while the banner is still positive and the wipe is fully
			// closed.
			roundBanner--;
			if(transitionProgress == 112){
				// Below index 9 the next level loads through state 11. Clearing index 9 frees the
				// level resources, sets levelIndex to 10 and shows the completion screen.
				if(levelIndex < 9) {state=11; nextState=0; levelIndex++;}else{
					//We have beat all levels!
					resetGame();	// End current game

					images[20] = null;
					images[21] = null;
					images[23] = null;
					images[24] = null;
					images[25] = null;
					images[26] = null;
					images[27] = null;
					images[28] = null;
					images[29] = null;
					images[30] = null;
					images[31] = null;
					images[32] = null;
					images[33] = null;
					images[34] = null;
					images[35] = null;
					images[36] = null;
					levelTiles = null;
					tileMap = null;
					tileAttr = null;
					backdrop = null;
					//Recover memory
					System.gc();
					
					// The completion screen opens out of black through the opening wipe.
					state=14; nextState=14; 
					levelIndex=10; 
					transitionDir=2; 
					roundBanner=0;
				}
			}
		}
		
		/* Our buffer complete now, draw to screen */
		g.setClip(0, 0, screenWidth, screenHeight); 
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(backBuffer,0, 0, 20);
		
		/* Reset pause menu */
		if(keyCode==22 && state==20 && paused!=0) { paused=0;	keyCode=0; }
		
		/* Pause game and show menu */
		if(keyCode==22 && state==20 && dialogId==0){ state=804; paused=1; keyCode=0;
		// Pausing sets state 804 but leaves nextState at 20, so the gameplay frame keeps being
		// drawn under the pause box. Stopping returns the player to PREFETCHED, the state the
		// gameplay paint waits for to restart it.
		try {
			musicPlayer.stop();
		}catch(Exception e) {}
		}		
		
	}  
	/* ===> Game logic END <=== */


	/* ===> Sprite logic START<=== */
	/* Loads all game images */
	public final void loadImages()
	{
		/* Setup sprite array */
		sprites=new int[maxSprites][11];
		// Status -1 marks every slot as free for addSprite.
		for(loopIndex=0; loopIndex < maxSprites; loopIndex++) sprites[loopIndex][0]=-1;
		/* Load images */
		images = new Image[37];
		try {
			images[0] = Image.createImage("/mobile.png");
			images[2] = Image.createImage("/lives.png");
			images[3] = Image.createImage("/explo1.png");
			images[4] = Image.createImage("/explo2.png");
			images[5] = Image.createImage("/explo3.png");
			images[6] = Image.createImage("/x0.png");
			images[7] = Image.createImage("/x1.png");
			images[8] = Image.createImage("/x2.png");
			images[9] = Image.createImage("/x3.png");
			images[10] = Image.createImage("/x4.png");
			images[11] = Image.createImage("/x5.png");
			images[12] = Image.createImage("/flake1.png");
			images[13] = Image.createImage("/flake2.png");
			images[14] = Image.createImage("/flake3.png");
			images[15] = Image.createImage("/snowball.png");
			images[16]= Image.createImage("/clock.png");
			images[17]= Image.createImage("/present1.png");
		}catch(IOException e) {};
		try {
			fontImage= Image.createImage("/font.png");
		} catch (Exception e) {}		
		//Create drawing buffers
		if(backGraphics == null)	{
			// The buffers are static and created only once, so a second canvas reuses them.
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();	
			currentGraphics = backGraphics;
		}
		if(viewGraphics == null) {
			viewImage = Image.createImage(screenWidth+16,screenHeight+16);
			viewGraphics = viewImage.getGraphics();
			currentGraphics = viewGraphics;
		}
		
		// On the fresh table these take slots 0 and 1, both on overlay layer 1; slot 0 is the one
		// that triggers the logo draw.
		transitionSprite = addSprite(0,0,0,20,0,1,0,0,0,0);
		menuSprite = addSprite(0,0,0,20,0,1,0,0,0,0);
	}

	/* Save game high scores */
	public final void saveScores() {
		/* Add score and name to the table */
		for(int slot=0; slot < 6; slot++) {
			/* if current score is the highest */
			if(score > highScores[slot]) {
				/* Format rest of the scores */
				for(int shift=5; shift > slot; shift--) {
					// Shifts the lower entries down by one, dropping the sixth.
					highScores[shift] = highScores[shift-1];
					highScoreNames[shift] = highScoreNames[shift-1];
				}
				/* Add score and name to the table */
				highScores[slot] = score;
				// The score is inserted at the first slot it beats. Clearing score afterwards
				// makes the remaining slots fail the test, so one entry is added. For example,
				// [500,300,100,0,0,0] with 350 becomes [500,350,300,100,0,0].
				highScoreNames[slot] = playerName;
				// The run's score is cleared as part of the insert, and a score of 0 never beats
				// the 0 defaults.
				score=0;
			}
		}
		/* Save highscores */
		for (int rec=1; rec < 7; rec++) {
			// Record ids 1 to 6 map to table entries 0 to 5. A store with fewer records gains new
			// ones through addRecord, whose ids follow in order.
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// Each record holds a UTF name followed by a 32-bit score, the layout loadScores
				// reads back.
				out.writeUTF(highScoreNames[rec-1]);
				out.writeInt(highScores[rec-1]);
				out.close();
				byte[] record = bytes.toByteArray();
				/* A new store gets its records one by one */
				if(rec > scoreStore.getNumRecords()) scoreStore.addRecord(record,0,record.length);
				else scoreStore.setRecord(rec,record,0,record.length);
				bytes.close();
			} catch(Exception e) {
				//Error saving high scores
			}
		}
	}

	/* Loads game high scores */
	public final void loadScores() {
		// A missing or unreadable record is skipped and keeps its previous value.
		for (int rec=1; rec < 7; rec++) {
				try {
				byte[] record = scoreStore.getRecord(rec);
				DataInputStream is = new DataInputStream(new   	ByteArrayInputStream(record));
				highScoreNames[rec-1] = is.readUTF();
				highScores[rec-1] = is.readInt();
				is.close();
			}catch(Exception e) {
				/* Recordstore exception */
			}
		}
	}
	
	/* Adds a sprite to the sprite list 
	 * returns sprite ID
	 */
	public final int addSprite(int _frame, int _x, int _y, int _anchor, int _mirror, int _layer, int _type, int _extra1, int _extra2, int _extra3) {
		/* Return internal ID and -1 if no free blocks found */
		int rt=-1;

		// The first loop counts the slots it passes; that count only feeds the error message.
		spriteCount=0;

		/* Create a free slot and put a sprite into it */
		for(loopIndex=0; loopIndex < maxSprites; loopIndex++) {
			// Takes the lowest free slot and marks it hidden (0), so the caller must call
			// showSprite to draw it.
			if(sprites[loopIndex][0] == -1) {
				sprites[loopIndex][0]=0;
				sprites[loopIndex][1]=_frame;
				sprites[loopIndex][2]=_x;
				sprites[loopIndex][3]=_y;
				sprites[loopIndex][4]=_anchor;
				sprites[loopIndex][5]=_mirror;
				sprites[loopIndex][6]=_layer;
				sprites[loopIndex][7]=_type;
				sprites[loopIndex][8]=_extra1;
				sprites[loopIndex][9]=_extra2;
				sprites[loopIndex][10]=_extra3;
				rt=loopIndex;
				// Ends the scan after the first free slot. loopIndex is a shared static, so any
				// caller iterating on loopIndex has its loop ended by this call.
				loopIndex=maxSprites;
			}
			spriteCount++;
		}
		if(rt==-1) System.out.println("E! NO MORE SPRITES // spritecount=" + spriteCount);
		// Recounts the occupied slots for paintSprites' scan limit.
		spriteCount=0;
		for(loopIndex=0; loopIndex < maxSprites; loopIndex++) {
			if(sprites[loopIndex][0] != -1) {
				spriteCount++;
			}
		}
		// Returns -1 when all 60 slots are in use.
		return rt;
	}

	/* Handles sprite animation and behavior */
	public final void updateSprites() {
		// Advances both roll counters each call; the left one counts 0 to 3 upward and the right
		// one counts downward.
		if(animCooldown > 0)	animCooldown--;
		else
		{	if(rollLeftFrame==3) rollLeftFrame=0; else rollLeftFrame++;
			if(rollRightFrame==0) rollRightFrame=3; else rollRightFrame--;
		}

		// Processes visible sprites and the hidden half of blinking markers (status -99).
		for(int id=0; id<maxSprites; id++) {
		if(sprites[id][0] == 1 || sprites[id][0] == -99) {
		// Sprites within one screen width left of the view or two widths right of it are updated.
		// Bears (500 to 519) and balls (800 to 819) are updated anywhere on the map.
		if(sprites[id][2] > (scrollTileX*16)-screenWidth && sprites[id][2] < (scrollTileX*16)+screenWidth+screenWidth || 
			sprites[id][7] >= 20 && sprites[id][7] < 30 || sprites[id][7] >= 800 && sprites[id][7] < 820 || 
			sprites[id][7] >= 500 && sprites[id][7] < 520 ) {

		/* type=700 blinking drop-off marker */
		if(sprites[id][7]==700) {
			// Type 700 markers switch between visible (1) and -99 every 5 ticks. paintSprites
			// draws status 1 only, so the marker blinks while staying in this update.
			if(sprites[id][10] > 0) {
				sprites[id][10]--;
			}else{
				sprites[id][10]=4;
				if(sprites[id][0]==-99){
					showSprite(id);
				}else{
					sprites[id][0]=-99;
				}
			}
		}

		/* type=900 icicle falls when the player passes below */		
		if(sprites[id][7]==900 && getSpriteX(playerSprite)>getSpriteX(id)-8 && getSpriteX(playerSprite)<getSpriteX(id)+8 && getSpriteY(playerSprite)>getSpriteY(id)) {
			// An icicle starts falling once the player is within 8 pixels sideways and below it.
			sprites[id][7]=901;
		}
		// Falls 3 pixels per tick until its position reaches a ground or ice attribute. It then
		// plays break frames 3, 4, 5, 4, 3 through types 902 to 906 and hides at 907.
		if(sprites[id][7]==901) {
			if(getTileAt(sprites[id][2],sprites[id][3])==groundTile || getTileAt(sprites[id][2],sprites[id][3])==89) {
				sprites[id][7]=902;
			}else{
				setSpritePosition(id ,getSpriteX(id) ,getSpriteY(id)+3);
			}
		}
		switch(sprites[id][7]) {
			case 902:
			setSpriteImage(id,3);
			sprites[id][7]=903;
			break;
			case 903:
			setSpriteImage(id,4);
			sprites[id][7]=904;
			break;
			case 904:
			setSpriteImage(id,5);
			sprites[id][7]=905;
			break;
			case 905:
			setSpriteImage(id,4);
			sprites[id][7]=906;
			break;
			case 906:
			setSpriteImage(id,3);
			sprites[id][7]=907;
			break;
			case 907:
			hideSprite(id);
			break;
		}
		// A falling icicle that meets the player breaks at once and costs a hit.
		if(sprites[id][7]==901 && getSpriteX(id)>getSpriteX(playerSprite)-8 && getSpriteX(id)<getSpriteX(playerSprite)+8 && getSpriteY(id)>getSpriteY(playerSprite) && getSpriteY(id)<getSpriteY(playerSprite)+15+10 && invulnTimer==0) {
			sprites[id][7]=902;
			loseLife();
		}

		/* type=600 falling ice */
		if(sprites[id][7]==600) {
			// A crumbling block's countdown starts at 20 and drops by 2 per tick. At 14 the floor
			// cell 25 pixels under the stored player position becomes empty (graphic 0, attribute
			// 80) and is redrawn. Below 14 the block sinks (20-n)/3 pixels per tick, so 2 at 14
			// and 4 at 8, changing frames at 10 and 6 until it hides at 0.
			if(sprites[id][10] > 0) {
				sprites[id][10]=sprites[id][10]-2;
				if(sprites[id][10] < 14) {
					setSpritePosition(id ,getSpriteX(id) ,getSpriteY(id)+((20-sprites[id][10])/3));
					setSpriteImage(id,32);
				}
				if(sprites[id][10] < 10) setSpriteImage(id,33);
				if(sprites[id][10] < 6) setSpriteImage(id,34);
				if(sprites[id][10] == 14) {
					setTileAt(sprites[id][8]/1000,sprites[id][9]/1000+25,(byte)0,(byte)80);
					drawTileRange(sprites[id][8]/16000-scrollTileX,sprites[id][8]/16000-scrollTileX+1,((sprites[id][9]+25000)/16000)-scrollTileY,((sprites[id][9]+25000)/16000)-scrollTileY+1);
				}
			}else{
				hideSprite(id);
			}
		}
		// Balls keep their y in milli-pixels in attribute 9, an in-air flag in attribute 8 and a
		// fall speed in attribute 10.
		if(sprites[id][7]>= 800 && sprites[id][7]<=820) {
			/* Set animation */
			if(sprites[id][7]==801) {
				setSpriteFlags(id,(90*rollLeftFrame));
			}
			if(sprites[id][7]==802) {
				setSpriteFlags(id,(90*rollRightFrame));
			}
			/* Trace gravity for big ball */
			for(int fall=0; fall < sprites[id][10]; fall++) {
				// Steps down one pixel at a time up to the fall speed, checking 21 pixels below.
				// Landing ends the loop, resets the speed to 4 and clears the in-air flag.
				if((getTileAt(getSpriteX(id), (sprites[id][9]/1000)+21) == groundTile || getTileAt(getSpriteX(id), (sprites[id][9]/1000)+21) == 89)) {
					fall=sprites[id][10];sprites[id][10]=4;sprites[id][8]=0;
				}else{
					sprites[id][9]=sprites[id][9]+1000;
					sprites[id][8]=1;
				}
			}
			// The fall speed grows by one each tick in the air, so balls accelerate.
			if(sprites[id][8]==1) sprites[id][10]++;

			switch(sprites[id][7]) {
				/* Ball moves left, turns at a wall */
				case 801:
				// Rolling 3 pixels per tick, a ball reverses when a wall is 20 pixels ahead.
				if(getTileAt(getSpriteX(id)-20, (sprites[id][9]/1000)) == wallTile) sprites[id][7]=802; 
				setSpritePosition(id ,getSpriteX(id)-3,sprites[id][9]/1000);
				break;
				/* Ball moves right, turns at a wall */
				case 802:
				if(getTileAt(getSpriteX(id)+20, (sprites[id][9]/1000)) == wallTile) sprites[id][7]=801; 
				setSpritePosition(id ,getSpriteX(id)+3,sprites[id][9]/1000);
				break;
			}
			/* Bumped into player */
			if(sprites[id][8]==0 && getSpriteX(id)>getSpriteX(playerSprite)-10 && getSpriteX(id)<getSpriteX(playerSprite)+10 && 
			   getSpriteY(id)>getSpriteY(playerSprite) && getSpriteY(id)<getSpriteY(playerSprite)+15+12 && invulnTimer == 0) {
				loseLife();
			}
			/* Reset position if dropped of screen */
			if(  (getSpriteY(id) > 160 && getSpriteX(id) > getSpriteX(playerSprite)+screenWidth+32) ||
			     (getSpriteY(id) > 160 && getSpriteX(id) < getSpriteX(playerSprite)-screenWidth-32)) {
				// A ball that fell below y 160 and is more than a screen width plus 32 pixels from
				// the player is moved 100 pixels above the map at a random column, with its
				// direction reversed.
				sprites[id][9] = -100000;
				// The unsigned shift clears the sign bit, so the remainder lies from 0 to n-1. The
				// same pattern is used for every random value here.
				setSpritePosition(id ,(random.nextInt() >>> 1) % (mapWidth * 16),sprites[id][9]/1000);
				if(sprites[id][7]==801) sprites[id][7]=802; else sprites[id][7]=801;
			}
		}
		// Bears keep their map position in milli-pixels in attributes 8 and 9 and an action timer
		// in attribute 10. When the timer expires, a new action is chosen.
		if(sprites[id][7]>= 500 && sprites[id][7]<=520) {
			if(sprites[id][10] > 0) {
				sprites[id][10]--;
			}else{
				/* Bear recovered from a hit, now return to idle! */
				if(id == bearBigSprite && sprites[id][7]==520) {
					// A bear recovering from a hit returns to its idle frame and can be scored
					// again.
					setSpriteImage(id,20); 
					scoreNextHit = true;
				}
				if(id == bearSmallSprite && sprites[id][7]==520){
					setSpriteImage(id,26);
					scoreNextHit = true;
				}

				if(sprites[id][7]==520) hitShake=0;

				// A new action lasts a random 0 to 74 ticks unless it sets its own duration below.
				sprites[id][10] = (random.nextInt() >>> 1) % 75;
				/* Pick a new random action when on the ground */
				if(bearFalling==0) {
					// A new action (500 stand, 501 and 502 walk, 503 jump, 504 drop) is drawn only
					// when the bear is on the ground.
					int pick=(random.nextInt() >>> 1) % 5;
					sprites[id][7]=500+pick;
				}
				/* Pick new direction and set rest timer */
				if(sprites[id][7]==500) sprites[id][10] = 5;
				// Walking turns toward the player unless the stolen flag is set.
				if(sprites[id][7]==501 && getSpriteX(id) < getSpriteX(playerSprite) && stolenFlag==0) sprites[id][7]=502; 
				if(sprites[id][7]==502 && getSpriteX(id) > getSpriteX(playerSprite) && stolenFlag==0) sprites[id][7]=501; 
				if(sprites[id][7]==503) {
					/* Set jump speed */
					if(getSpriteImage(id)>=26) { bearState[2]=-9000; bearState[3]=0; } else {
						bearState[0]=-9000; bearState[1]=0;
					}
					/* Only jump if there is ground one level up */
					sprites[id][10] = 200;
					// The jump goes ahead only if ground or ice lies 38 pixels above the bear's y
					// (+10-48). Otherwise the bear stands for 5 ticks.
					if(getTileAt(sprites[id][8]/1000,(sprites[id][9]/1000)+10-48) != groundTile && getTileAt(sprites[id][8]/1000,(sprites[id][9]/1000)+10-48) != 89) {
						sprites[id][7]=500; sprites[id][10]=5;
					}
				} 
				if(sprites[id][7]==504) {
					/* Set speed for dropping down */
					if(getSpriteImage(id)>=26) { bearState[2]=-3000; bearState[3]=1; } else {
						// A drop starts as a small hop of 3000 with the drop flag set. It is then
						// run as a 503 air move, which skips landing until terminal speed.
						bearState[0]=-3000;bearState[1]=1;
					}
					sprites[id][7]=503; 
					/* Falling one level */
					sprites[id][10] = 200;
					/* Only drop if there is ground below */
					if(getTileAt(sprites[id][8]/1000,(sprites[id][9]/1000)+10+80) != groundTile && getTileAt(sprites[id][8]/1000,(sprites[id][9]/1000)+10+80) != 89) {
						// A drop needs ground or ice 90 pixels below (+10+80); otherwise the bear
						// stands.
						sprites[id][7]=500; sprites[id][10]=5;
					}
				} 
			}

			/* Initialize bear movement and ai variable*/
			int rangeA=0;
			int rangeB=0;
			int side=0;

			/* Init bear movement & AI vars */
			bearSpeedY=0;
			bearDropping=0;

			// The small bear's frames sit 6 above the big bear's (26 against 20), so one code path
			// serves both.
			int frameOff=0;
			if(id == bearBigSprite) {
				frameOff=0;
				bearSpeedY = bearState[0];
				bearDropping = bearState[1];					
				bearFalling = bearState[4];
				bearFallSpeed = bearState[5];
				stolenFlag = bearState[8];
			}
			if(id == bearSmallSprite) {
				frameOff=6;
				bearSpeedY = bearState[2];
				bearDropping = bearState[3];
				bearFalling = bearState[6];
				bearFallSpeed = bearState[7];
				stolenFlag = bearState[9];
			}
			if(getSpriteState(playerShotSprite)!=0 && getSpriteX(playerShotSprite)>getSpriteX(id)-10 && 
					getSpriteX(playerShotSprite)<getSpriteX(id)+10 && getSpriteY(playerShotSprite)>getSpriteY(id) && getSpriteY(playerShotSprite)<getSpriteY(id)+15+12) 
			{
				sprites[id][7]=520;
				// Hit recovery shortens by 10 ticks per level, from 150 at index 0 to 60 at index
				// 9.
				sprites[id][10]=150-(levelIndex*10);
				hideSprite(playerShotSprite);
				showBubble(0,getSpriteX(id),getSpriteY(id)-5);
				/* Score only once per hit cycle */
				if(scoreNextHit){
					// Score and popup are given only once per hit cycle. Later hits show a popup
					// with value 0, which paint does not draw.
					score = score+150;
					popupValue = 150;
					scoreNextHit = false;
				}else{
					popupValue = 0;
				}
				popupTimer = 50;  
				popupX = (getSpriteX(playerSprite) - (scrollTileX*16) - 10)*1000;
				popupY=  (getSpriteY(playerSprite) - (scrollTileY*16) - 15)*1000;
				/* Drop stolen item if has one */
				if(stolenFlag> 0) {
					//Throw it up into the air
					droppedStarSprite = addSprite(17,getSpriteX(id),getSpriteY(id)+20,3,0,0,40,0,0,0);
					// A robbed bear drops its item into the air through the same flying path as a
					// player hit.
					stolenFlag = 0;
					flyingFlag =1;
					flyVelocity = -4000;
					flyY = getSpriteY(id) * 1000;
					setSpritePosition(droppedStarSprite, getSpriteX(id), flyY/1000);
					showSprite(droppedStarSprite);
				}
			}
			// Outside jump and drop actions the bear falls one pixel per step while no ground or
			// ice is 25 pixels below. Its fall speed grows each tick, and landing resets it to 4
			// before the increment.
			if(sprites[id][7]!=503 && sprites[id][7]!=504) {
				bearFalling=1;
				/* Fall until solid ground */
				for(int pushStep=0; pushStep < bearFallSpeed; pushStep++) {
					if(getTileAt(sprites[id][8]/1000,(sprites[id][9]/1000)+25) != groundTile && getTileAt(sprites[id][8]/1000,(sprites[id][9]/1000)+25) != 89) {
						sprites[id][9]=sprites[id][9]+1000; setSpriteImage(id,24+frameOff);
					}else{
						pushStep=bearFallSpeed; bearFallSpeed=4; bearFalling=0;
					}
				}
				// Raised by one on every tick, including the landing tick.
				bearFallSpeed++;
			}else{
				bearFalling=0; bearFallSpeed=4;
			}

			// Left walkers aim between 40 and 10 pixels left of themselves, right walkers between
			// 10 and 40 pixels right.
			if(sprites[id][7]==501) {
				rangeA=-40; rangeB=-10; side=1;
			}
			if(sprites[id][7]==502) {
				rangeA=10; rangeB=40; side=0;
			}
			/* Random chance of throwing */
			if(starsHeld > 0) {
				// loopIndex is reused as the random roll, and a throw needs a roll below 50. For
				// example, carrying 2 items at level index 3 gives raw 0 to 79 minus 25, so 75 in
				// 80 rolls pass. With empty hands at index 0, 50 in 150 rolls pass.
				loopIndex = ((random.nextInt() >>> 1) % 80) - (starsHeld*5) - (levelIndex*5);
			}else{
				loopIndex = ((random.nextInt() >>> 1) % 150) - levelIndex*10;
			}
			/* Make bear throw if player is near */
			if(getSpriteX(playerSprite)>getSpriteX(id)+rangeA && getSpriteX(playerSprite)<getSpriteX(id)+rangeB && 
				getSpriteY(playerSprite)+20>getSpriteY(id) && getSpriteY(playerSprite)+20<getSpriteY(id)+25 && 
				invulnTimer==0 && loopIndex < 50) 
			{
				// Each bear throws only when its own shot is hidden, so each bear has at most one
				// shot in flight.
				if(id == bearBigSprite && getSpriteState(bigBearShotSprite)==0) {
					setSpritePosition(bigBearShotSprite,getSpriteX(id),getSpriteY(id));
					sprites[bigBearShotSprite][8]=side;
					sprites[bigBearShotSprite][9]=500;
					showSprite(bigBearShotSprite);
				}
				if(id == bearSmallSprite && getSpriteState(smallBearShotSprite)==0) {
					setSpritePosition(smallBearShotSprite,getSpriteX(id),getSpriteY(id));
					sprites[smallBearShotSprite][8]=side;
					sprites[smallBearShotSprite][9]=500;
					showSprite(smallBearShotSprite);
				}
			}

			// Applies the chosen action for this tick.
			switch(sprites[id][7]) {
				case 500: //Stop
				setSpriteImage(id,20+frameOff);
				break;
				case 501: //Moving left
				/* Move along, reverse if wall */
				if(getTileAt(sprites[id][8]/1000-10,sprites[id][9]/1000) == wallTile) sprites[id][7]=502; 
				// Walking speed is 2500 plus 200 per level in milli-pixels, so 2.5 pixels per tick
				// at index 0 and 4.3 at index 9.
				sprites[id][8]=sprites[id][8]-(2500+(200*levelIndex));	
				setSpriteFlags(id,8192);
				// The walk cycle runs through frames 21 to 24 from the bear's base and wraps back
				// to 21.
				if(getSpriteImage(id) == 24+frameOff) setSpriteImage(id,21+frameOff); else
				//Walk animation
				setSpriteImage(id,getSpriteImage(id)+1);
				break;
				case 502: //Moving right
				/* Move along, reverse if wall */
				if(getTileAt(sprites[id][8]/1000+10,sprites[id][9]/1000) == wallTile) sprites[id][7]=501; 
				sprites[id][8]=sprites[id][8]+(2500+(200*levelIndex));	
				setSpriteFlags(id,0);
				if(getSpriteImage(id) == 24+frameOff) setSpriteImage(id,21+frameOff); else
				//Walk animation
				setSpriteImage(id,getSpriteImage(id)+1);
				break;
				case 503: //FLY THROUGH AIR
				/* Gravity */
				if(bearSpeedY < 5000+(bearDropping*2000)) { bearSpeedY+=500; } else 
				{ 
					// Air moves add 500 per tick until 5000, or 7000 while dropping, and then end.
					// Landing on ground or ice is checked only when not dropping, so a drop passes
					// through the floor it started on.
					sprites[id][7]=500; sprites[id][10]=0; bearSpeedY=0; bearDropping=0;
				}
				//Move up/down
				if(bearSpeedY < 0) {
					/* Moving up */
					for(int pushIdx=0; pushIdx < bearSpeedY*-1/1000; pushIdx++) {
						// Moves one pixel per 1000 of speed, so -9000 lifts the bear 9 pixels on
						// the first tick.
						sprites[id][9]=sprites[id][9]-1000;
					}
				}else{
					/* Moving down */
					for(int pushIdx=0; pushIdx < bearSpeedY/1000; pushIdx++) {
						sprites[id][9]=sprites[id][9]+1000;
						if(bearDropping==0 && (getTileAt(sprites[id][8]/1000,(sprites[id][9]/1000)+25) == groundTile && bearSpeedY > 0  ||
										getTileAt(sprites[id][8]/1000,(sprites[id][9]/1000)+25) == 89 && bearSpeedY > 0)) 
						{
							sprites[id][7]=500; sprites[id][10]=0;pushIdx=bearSpeedY/1000; bearSpeedY=0; bearDropping=0;
						}
					}
				}
				setSpriteImage(id,24+frameOff);
				break;
				case 520: //Hit
				/* Shake only while on the ground */
				if(bearFalling==0) {
					// A hit bear on the ground flips its mirror every tick and is drawn 15 pixels
					// lower through hitShake.
					setSpriteImage(id,18);
					/* Flip flop for animation */ 
					if(getSpriteFlags(id)==0) setSpriteFlags(id,8192); else setSpriteFlags(id,0);
					hitShake = 15;
				}			
				break;
			}
			// Writes the shared AI values back into this bear's entries before the next sprite
			// uses them.
			if(id == bearBigSprite) {
				bearState[0] = bearSpeedY;
				bearState[1] = bearDropping;
				bearState[4] = bearFalling;
				bearState[5] = bearFallSpeed;
				bearState[8] = stolenFlag;
			}
			if(id == bearSmallSprite) {
				bearState[2] = bearSpeedY;
				bearState[3] = bearDropping;
				bearState[6] = bearFalling;
				bearState[7] = bearFallSpeed;
				bearState[9] = stolenFlag;
			}
			bearSpeedY=0; bearDropping=0;

			/* Refresh location */	
			setSpritePosition(id,sprites[id][8]/1000,sprites[id][9]/1000+hitShake);
			// hitShake applies only to the position just set, and is cleared so the next sprite is
			// not offset.
			hitShake=0;
		}
		/* type 10: thrown projectile */
		if(sprites[id][7]==10) {
			// A shot's vertical speed grows by 200 per tick, so its path curves downward.
			sprites[id][9]=sprites[id][9]+200;
			int dx;
			// Attribute 8 is the direction: 0 flies right and anything else is checked 10 pixels
			// to the left.
			if(sprites[id][8]==0) dx=10; else dx=-10;
			/* Fly on, explode on solid ground or map edge */
			if(getTileAt(getSpriteX(id)+dx,getSpriteY(id)) != groundTile && getTileAt(getSpriteX(id)+dx,getSpriteY(id)) != 89 && 
					getSpriteX(id) > 0 && getSpriteX(id) < mapWidth * 16 && getSpriteY(id) < mapHeight * 16) 
			{
				// Shots move 6 pixels sideways per tick. They explode on reaching ground or ice or
				// on leaving the map.
				if(sprites[id][8]==0) { setSpriteFlags(id,0); setSpritePosition(id,getSpriteX(id)+6,getSpriteY(id)+sprites[id][9]/1000); }
				if(sprites[id][8]==1) { setSpriteFlags(id,8192); setSpritePosition(id,getSpriteX(id)-6,getSpriteY(id)+sprites[id][9]/1000); }
			}else{
				hideSprite(id);
				showBubble(0,getSpriteX(id),getSpriteY(id)-5);	
			}
		}
		/* type 40: item lying on the ground */
		if(sprites[id][7]==40) {
			/* Collision detection with player picking it up */
			if(getSpriteX(id) > getSpriteX(playerSprite)-10 && getSpriteX(id) < getSpriteX(playerSprite)+10 && 
					getSpriteY(id) > getSpriteY(playerSprite) && getSpriteY(id) < getSpriteY(playerSprite)+15+25 && invulnTimer == 0) 
			{
				// A pickup is collected when it lies within 10 pixels sideways and 40 pixels down
				// from the player sprite's top. Each one gives 25 points.
				starsHeld++;
				score = score+25;
				popupValue = 25;
				popupTimer = 50;  
				popupX = (getSpriteX(playerSprite) - (scrollTileX*16) - 10)*1000;
				popupY=  (getSpriteY(playerSprite) - (scrollTileY*16) - 15)*1000;
				hideSprite(id);
				freeSprite(id);
			}
			// Each bear can carry one item. A bear that is not in its hit state takes the item and
			// opens dialog 100.
			int bearSprite=-1;
			/* Collision detection with bears picking it up */
			for(loopIndex=0; loopIndex < 2; loopIndex++)
			{
				if(loopIndex == 0) bearSprite=bearBigSprite; else bearSprite=bearSmallSprite;

				if(getSpriteX(id) > getSpriteX(bearSprite)-10 && getSpriteX(id) < getSpriteX(bearSprite)+10 && 
						getSpriteY(id) > getSpriteY(bearSprite) && getSpriteY(id) < getSpriteY(bearSprite)+15+25 && sprites[bearSprite][7]!=520) 
				{
					/* Stolen by a bear */
					if(bearSprite == bearBigSprite && bearState[8] == 0) {
						bearState[8] = 1; hideSprite(id); freeSprite(id); dialogId = 100;
						bigBearStole=1;
					}
					if(bearSprite == bearSmallSprite && bearState[9] == 0) {
						bearState[9] = 1; 
						hideSprite(id);
						freeSprite(id); dialogId=100;
						smallBearStole=1;
					}
				}
			}
		}
		}}} /* type and visibility check */

	}
	
	/* Draws the sprite images */
	public final void paintSprites(Graphics g) {
		// Resets the clip on each call before drawing the sprites.
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// drawMirrored draws through currentGraphics, so it must point at the buffer being
		// painted.
		currentGraphics = g;
		if(splashPhase==1) splashPhase++;
			
		/* Draw all visible sprites */
		for(loopIndex=0; loopIndex < spriteCount+1; loopIndex++) {
			// Only status 1 is drawn; hidden (0), blinking-off (-99) and free (-1) slots are
			// skipped.
			if(sprites[loopIndex][0] == 1) {
				if(sprites[loopIndex][6] == 0) {
					// Layer 0 sprites are in map pixels and are turned into view pixels by
					// removing the tile-aligned scroll and adding the sub-tile offset.
					int x=sprites[loopIndex][2]-(scrollTileX*16)+offsetX;
					int y=sprites[loopIndex][3]-(scrollTileY*16)+offsetY;	
		
					// Sprites reaching more than 32 pixels past any screen edge are skipped whole;
					// 208 is screenWidth plus 32 and 240 is screenHeight plus 32.
					if(x < -32 || x+getSpriteWidth(loopIndex) > 208 || 
						y < -32 || y+getSpriteHeight(loopIndex) > 240) {				
					}else{
						// Mirror value 8192 draws a flipped copy and 0 draws normally; any other
						// value is not drawn.
						if(sprites[loopIndex][5]==8192){
							drawMirrored(images[sprites[loopIndex][1]],x,y,sprites[loopIndex][4]);
						}
						if(sprites[loopIndex][5]==0) {
							g.drawImage(images[sprites[loopIndex][1]],x,y,sprites[loopIndex][4]);
						}
					}
				}else{
	
					// While slot 0 is visible, every frame draws logoImage and sleeps 500 ms,
					// blocking the painting thread.
					if (loopIndex == 0){
						g.drawImage(logoImage,0,0,0);
					    try {
					        Thread.sleep(500);
					    } catch (Exception e) {
					    }
					}
					
					// On the first overlay pass, slot 0's own frame is shown once more with a 255
					// ms pause.
					if(splashPhase==2) {
						if(loopIndex==0) g.drawImage(images[sprites[loopIndex][1]],0,0,sprites[loopIndex][4]);
						splashPhase++;
				        try {
				            Thread.sleep(255);
				        } catch (Exception e) {
				        }
					}
					if(loopIndex > 0) 
					{
						
						// Overlay sprites use screen coordinates shifted 5 pixels left and 7
						// pixels up.
						g.drawImage(images[sprites[loopIndex][1]], sprites[loopIndex][2]-5,sprites[loopIndex][3]-7,sprites[loopIndex][4]);
						
						spriteDrawCount++;
					}
				}
			}
		}
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/* Hide a sprite */
	public final void hideSprite(int id)
	{
		sprites[id][0]=0;
	}
	
	/* Show a sprite */
	public final void showSprite(int id)
	{
		sprites[id][0]=1;
	}
	
	/* Free up space for other sprite */
	public final void freeSprite(int id)
	{
		// Marks the slot free and zeroes its attributes, so addSprite can reuse it from a clean
		// state.
		sprites[id][0]=-1;
		for(int attr=1; attr < 11; attr++) sprites[id][attr]=0;
	}
	
	/* Set new sprite position */
	public final void setSpritePosition(int id, int x, int y)
	{
		sprites[id][2]=x; sprites[id][3]=y;
	}
	
	/* Set sprite mirror flip */
	public final void setSpriteFlags(int id, int flags)
	{
		sprites[id][5]=flags;
	}
	/* Get sprite mirror flip info */
	public final int getSpriteFlags(int id)
	{
		return sprites[id][5];
	}
	
	/* Get sprite X */
	public final int getSpriteX(int id)
	{
		return sprites[id][2];
	}
	
	/* Get sprite Y */
	public final int getSpriteY(int id)
	{
		return sprites[id][3];
	}
	
	/* Change image frame */
	public final void setSpriteImage(int id, int frame)
	{
		sprites[id][1]=frame;
	}
	
	/* Get image frame used */
	public final int getSpriteImage(int id)
	{
		return sprites[id][1];
	}
	
	/* Get sprite height */
	public final int getSpriteHeight(int id)
	{
		// The sprite's size is the size of its current image, so that image must be loaded.
		return images[getSpriteImage(id)].getHeight();
	}
	
	/* Get sprite width */
	public final int getSpriteWidth(int id)
	{
		return images[getSpriteImage(id)].getWidth();
	}

	/* Get sprite status */
	public final int getSpriteState(int id)
	{
		return sprites[id][0];
	}
	/* ===> Sprite logic END<=== */

	/* ===> Resource Management START<=== */
	/* Dynamic backdrop loading */
	public final void loadBackdrop(int imageId)
	{
		try {
			// Releases the old image and collects garbage before loading, so the two never occupy
			// memory together. If loading fails, backdrop stays null.
			backdrop=null;
			System.gc();
			backdrop=Image.createImage("/back" + imageId + ".png");			
		} catch (Exception e) {}	
	}
	
	/* Loads the tile set image */
	public final void loadTileset(String filename)
	{
		// Frees the old tile set first, for the same peak-memory reason.
		levelTiles=null; System.gc();
		try { 
			levelTiles= Image.createImage("/" + filename); 
			// Tiles are 16 pixels wide, so for example a 160-pixel image gives 10 tiles per row.
			tilesPerRow=levelTiles.getWidth()/16;
		} catch (Exception e) {}
	}
	
	/* Draws a text string to position setting alignment */
	public final void drawText(Graphics g, String string, int x, int y, int align)
	{
		// The caller's clip is saved and restored at the end, since each glyph draw narrows it to
		// 8x8.
		int clipX = g.getClipX(); int clipY = g.getClipY();
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		// Centring shifts x left by half the string width; for example, "123" is 24 pixels wide,
		// so x moves 12 to the left.
		if (align==3){ x=x-((string.length()*charWidth)/2); align=0; }
		/* Align left */
		if (align==0){
			// loopIndex is the shared static, so callers must not be iterating on it.
			for (loopIndex=0; loopIndex < string.length(); loopIndex++){
				int ch=string.charAt(loopIndex);
				// '.' maps to glyph 36, and 'c' and 'd' map to the glyphs after it. The new codes
				// lie outside the digit and letter ranges tested next, so each character draws
				// once.
				if (ch=='.'){
					ch=36;
					g.setClip(x+(loopIndex*charWidth),y,8,8);
					g.drawImage(fontImage, x+(loopIndex*charWidth)-(charWidth*36), y, 20);
				}
				if (ch=='c' || ch=='d'){
					ch=ch-'>';
					g.setClip(x+(loopIndex*charWidth),y,8,8);
					g.drawImage(fontImage, x+(loopIndex*charWidth)-(charWidth*ch), y, 20);
				}
				// Digits map to glyphs 0 to 9 and upper-case letters to 10 to 35. Other characters
				// are not drawn but still use up a cell.
				if (ch > '/' && ch < ':') {
					ch=ch-'0';
					g.setClip(x+(loopIndex*charWidth),y,8,8);
					g.drawImage(fontImage, x+(loopIndex*charWidth)-(charWidth*ch), y, 20);
				}else if(ch > '@' && ch < '[') {
					ch=ch-'7';
					g.setClip(x+(loopIndex*charWidth),y,8,8);
					g.drawImage(fontImage, x+(loopIndex*charWidth)-(charWidth*ch), y, 20);
				}
			}
		}
		/* Align Right */
		if(align==1) {
			// Right alignment draws from the last character leftward, so the last glyph starts at
			// x.
			int pos=0;
			for (loopIndex=string.length()-1; loopIndex > -1; loopIndex--){
				int ch=string.charAt(loopIndex);
				if (ch=='.'){
					ch=36;
					g.setClip(x-((pos)*charWidth),y,8,8);
					g.drawImage(fontImage, x-((pos)*charWidth)-(charWidth*36), y, 20);
				}
				if (ch=='c' || ch=='d'){
					ch=ch-'>';
					g.setClip(x-((pos)*charWidth),y,8,8);
					g.drawImage(fontImage, x-((pos)*charWidth)-(charWidth*ch), y, 20);
				}
				if (ch > '/' && ch < ':') {
					ch=ch-'0';
					g.setClip(x-((pos)*charWidth),y,8,8);
					g.drawImage(fontImage, x-((pos)*charWidth)-(charWidth*ch), y, 20);
				}else if(ch > '@' && ch < '[') {
					ch=ch-'7';
					g.setClip(x-((pos)*charWidth),y,8,8);
					g.drawImage(fontImage, x-((pos)*charWidth)-(charWidth*ch), y, 20);
				}
				pos++;
			}
		}
		// Restores the caller's clip.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	/* ===> Resource Management END<=== */
	
	/* ===> Level Management START<=== */
	/* Load level data into byte buffer */
	public final void loadLevelData(String mapFile)
	{
		// Frees the old map before allocating the new one to lower peak memory.
		tileMap=null;
		tileAttr=null;
		System.gc();
		byte header1[] = new byte[1];
		byte header2[] = new byte[1];
		try {
			InputStream data=getClass().getResourceAsStream("/" + mapFile);
			// The file holds a width byte and a height byte, then width*height graphic bytes, then
			// the same count of attribute bytes. The bytes are signed, so sizes above 127 would
			// read negative.
			data.read(header1, 0, 1);
			data.read(header2, 0, 1);
			
			// For example, a 40 by 13 map holds 520 cells in each array.
			int size=header1[0]*header2[0];
			tileMap = new byte[size];
			tileAttr = new byte[size];
			data.read(tileMap, 0, size);
			data.read(tileAttr, 0, size);
			data.close();
		} catch (Exception e) {}
			
		/* Get map size */
		mapWidth=header1[0];
		mapHeight=header2[0];
			
		/* Reset viewpoint */
		scrollTileX=0;
		scrollTileY=0;
		System.gc();
	}

	/* Draws leftover pixels for any view movement on any sides */
	public final void drawScreenEdges(int scrollDir)
	{
		// Fills with the sky colour and moves existing pixels so that only the newly exposed tile
		// row or column has to be drawn.
		viewGraphics.setColor(7719423);
		int startX=0; int endX=0; int startY=0; int endY=0;

		// Direction 0 repaints the whole 12 by 14 tile view and syncs the last-drawn tile
		// position.
		if(scrollDir==0) {
			startX=0; endX=12; startY=0; endY=14;
			/* Reset to make sure scroll updates */
			lastScrollTileX=scrollTileX;
			lastScrollTileY=scrollTileY;
		}
		// Scrolling up copies the view down 16 pixels one strip at a time, starting from the
		// bottom, so each strip is read before the copy next to it overwrites it. Only the top row
		// is then drawn.
		if(scrollDir==2) { 
			startX=0; endX=12; startY=0; endY=1; 
			for(loopIndex=screenHeight; loopIndex > 0; loopIndex-=16) {
				viewGraphics.setClip(0,loopIndex,192,16);
				viewGraphics.drawImage(viewImage,0,16,20);
			}
		}
		// Scrolling down copies the view up 16 pixels and redraws the bottom row, row 13.
		if(scrollDir==8) { 
			startX=0; endX=12; startY=13; endY=14;
			viewGraphics.drawImage(viewImage,0,-16,20);
		}
		// Scrolling left copies columns right one strip at a time, starting from the right edge,
		// then draws column 0.
		if(scrollDir==4) { 
			startX=0; endX=1; startY=0; endY=14; 
			for(loopIndex=screenWidth; loopIndex > 0; loopIndex-=16) {
				viewGraphics.setClip(loopIndex,0,16,236);
				viewGraphics.drawImage(viewImage,16,0,20);
			}
		}
		// Scrolling right copies the view 16 pixels left and redraws column 11.
		if(scrollDir==6) { startX=11; endX=12; startY=0; endY=14; 
			viewGraphics.drawImage(viewImage,-16,0,20);
		}
		/* Redraw edges */
		drawTileRange(startX,endX,startY,endY);
		// Restores the full view clip for later drawing.
		viewGraphics.setClip(0,0,screenWidth+16,screenHeight+16);
	}
	
	/* Draws one backdrop tile, wrapping around the backdrop image */
	public final void drawBackdropTile(int x, int y)
	{
		// Width and height of the backdrop in whole 16-pixel cells.
		int w=backdrop.getWidth()/16;
		int h=backdrop.getHeight()/16;
		// The backdrop wraps using the absolute tile position. For example, a 64-pixel-wide
		// backdrop has 4 cells, so map column 7 shows cell 3.
		int cx=(scrollTileX+x)%w;
		int cy=(scrollTileY+y)%h;
		viewGraphics.setClip(x*16,y*16,16,16);
		viewGraphics.drawImage(backdrop,(x*16)-(cx*16),(y*16)-(cy*16),20);
	}
	
	/* Draws a rectangle of tiles to screen buffer */
	public final void drawTileRange(int startX, int endX, int startY, int endY)
	{
		// Coordinates are view tiles; adding scrollTileX and scrollTileY gives the map cell.
		byte ch=0; int ix=0; int iy=0; int i=0;

		try {
			for (iy=startY; iy < endY; iy++)
			{
				for (ix=startX; ix < endX; ix++)
				{
					/* Paint backdrop first */
					drawBackdropTile(ix,iy);
					viewGraphics.setClip(ix*16,iy*16, 16, 16);
					/* Only map rows 0 to 12 hold tiles */
					if (iy+scrollTileY < 0 || iy+scrollTileY >= 13)	{
						/* Paint backdrop if out of range */
						viewGraphics.drawImage(backdrop, ix * 16, iy * 16, 20);
					}else {
						// Map cells are stored row by row, so the index is row*mapWidth + column.
						ch=tileMap[((iy+scrollTileY)*mapWidth)+ix+scrollTileX];
						/* Paint tile only if not empty */
						if (ch != 0) {
							/* Negative values index the second row of the tile set */
							if(ch<0){
								// A negative byte picks a tile from the tile set's second row, at
								// tilesPerRow-(ch+128). For example, -125 with 10 tiles per row
								// gives column 7.
								i=tilesPerRow-(ch+128);
								viewGraphics.drawImage(levelTiles,(ix*16)-(i*16),(iy*16)-16, 20);
							}else{
								// Positive bytes are 1-based indexes into the first row.
								i=ch-1;
								viewGraphics.drawImage(levelTiles,(ix*16)-(i*16),iy*16, 20);
							}
						}
					}
				}
			}
		}catch(Exception e) {
			// Any failure stops the rest of the range and prints the cell where it stopped.
			System.out.println("ERR="+e+"ix="+ix+" iy="+iy);
		}
		viewGraphics.setClip(0,0,screenWidth+16,screenHeight+16);
	}
	
	/* Scrolls view and updates edges if needed */
	public final void scrollView(int scrollDir, int pixelAmount)
	{
		// Directions 2, 4, 6 and 8 move the scroll only when the player is past the view centre on
		// that side and the map edge allows it. Any other direction only recomputes the tile and
		// offset values.
		switch(scrollDir)
		{
			// #### UP
			case 2: 
				// Upward scrolling has no lower bound, so scrollY can go negative; the tile
				// rounding below allows for that.
				if((playerY/1000)-(scrollTileY*16) < (((screenHeight+16)/2) - getSpriteHeight(playerSprite)/2)) {
					scrollY=scrollY-pixelAmount;
				}
				break;
			// #### LEFT 
			case 4: 
				// Leftward scrolling keeps scrollX above 0.
				if((playerX/1000)-(scrollTileX*16) < (((screenWidth+16)/2) - getSpriteWidth(playerSprite)/2) && scrollX-pixelAmount > 0)
					scrollX=scrollX-pixelAmount;
				break;
			// #### RIGHT
			case 6: 
				// Rightward scrolling keeps the right screen edge inside the map width.
				if((playerX/1000)-(scrollTileX*16) > (((screenWidth+16)/2) - getSpriteWidth(playerSprite)/2) && 
						scrollX+pixelAmount+(screenWidth*1000) < (mapWidth*16000))
					scrollX=scrollX+pixelAmount;
				break;
				// #### DOWN
			case 8:
				// Downward scrolling keeps the bottom screen edge inside the map height.
				if((playerY/1000)-(scrollTileY*16) > (((screenHeight+16)/2) - getSpriteHeight(playerSprite)/2) && 
						scrollY+pixelAmount+(screenHeight*1000) < (mapHeight*16000))
					scrollY=scrollY+pixelAmount;
				break;
		}
		/* Align tiles and pixels */
		scrollTileX=scrollX/16000;
		scrollTileY=scrollY/16000;
		// Integer division truncates toward zero, so a negative scroll is rounded down by hand.
		// For example, -5000 gives tile -1 and remainder 11, so the offset is -11.
		if(scrollY < 0) scrollTileY--;
		offsetX=(scrollX/1000)-(scrollTileX*16);
		offsetY=(scrollY/1000)-(scrollTileY*16);
		// Negated because the view image is drawn shifted left and up by the remainder.
		offsetX=offsetX*-1;
		offsetY=offsetY*-1;
		
		/* Redraw screen borders */
		if (scrollTileX!=lastScrollTileX && scrollDir==6) drawScreenEdges(6);
		if (scrollTileX!=lastScrollTileX && scrollDir==4) drawScreenEdges(4);
		if (scrollTileY!=lastScrollTileY && scrollDir==8) drawScreenEdges(8);
		if (scrollTileY!=lastScrollTileY && scrollDir==2) drawScreenEdges(2);
		
		/* Update views */
		lastScrollTileX=scrollTileX;
		lastScrollTileY=scrollTileY;
	}
	
	/* Get current tile */
	public final int getTileAt(int x, int y)
	{
		// Takes pixel coordinates and returns an attribute. Coordinates at or below 0 and cells
		// off the map return 0, which is treated as empty.
		try {
			if(y > 0 && x > 0) {
				byte ch;
				// For example, pixel (40, 100) reads row 6, column 2.
				ch=tileAttr[(y/16)*mapWidth+(x/16)];
				/* Catch sides to convert to solid ground */
				if(ch>=124 && ch<=126) ch=wallTile;
				return ch;
			}else return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/* Set tile at grid coordinate position */
	public final void setTileAt(int x,int y,byte bg, byte attr)
	{
		// A value of -1 leaves that array untouched, so a caller can change only the attribute or
		// only the graphic.
		try {
			if(bg!=-1) tileMap[(y/16)*mapWidth+(x/16)] = bg;
			if(attr!=-1) tileAttr[(y/16)*mapWidth+(x/16)] = attr;
		} catch (Exception e) {
			/* Ignore if off map */
		}
	}
	
	/* Load level resources 
	 * NOTE: Map data is only reloaded if it changed
	 */
	public final void loadStage(int level)
	{
		// Reloads the tile set and map only when the level code changes, though sprites and images
		// are rebuilt every time. The time limit is the map width plus 10 minus 5 per level; for
		// example, a 60-tile map at index 2 gets 60.
		if(levelTable[level][0]!=loadedLevel) {
			loadedLevel=levelTable[level][0];

			// For example, code 108 gives tile set icons1.png and map level8.NOK.
			int ic=loadedLevel/100;
			int lev=loadedLevel-(ic*100);
			loadTileset("icons" + ic + ".png");
				
			/* Load map data */
			loadLevelData("level" + lev + ".NOK");
		}
		//Put time
		timeLeft = mapWidth + 10 - (levelIndex * 5);
		
		/* Load background pattern */
		loadBackdrop(levelTable[level][1]);
		
		/* Recover image memory */
		for(loopIndex=18; loopIndex < 37; loopIndex++) {
			// Frees all level art slots so the new level loads only the art it uses.
			images[loopIndex]=null;
		}
		System.gc();
		
		try {
			// Ice, sign and snow frames are needed by every level, so they load here
			// unconditionally.
			images[32] = Image.createImage("/ice1.png");
			images[33] = Image.createImage("/ice2.png");
			images[34] = Image.createImage("/ice3.png");
			images[35] = Image.createImage("/sign.png");
			images[18] = Image.createImage("/jmsnow.png");
		}catch(IOException e) { 
			System.err.println("ERROR: GFX LOADING " + e);
		}
		
		/* Add sprites found in the map */
		for(int iy=0; iy < mapHeight; iy++) {
			for(int ix=0; ix < mapWidth; ix++)
			{
				/* Add sprites if they are found and also create new images if they are not
				 * previously loaded
				 */
				if(tileAttr[(iy*mapWidth)+ix] == 87){
					// Bear art loads once, on the first bear tile found. Attribute 87 places the
					// big bear and 88 the small one.
					if(images[20]==null) {
						try {
							images[20] = Image.createImage("/j0.png");
							images[21] = Image.createImage("/j1.png");
							images[22] = Image.createImage("/j2.png");
							images[23] = Image.createImage("/j3.png");
							images[24] = Image.createImage("/j4.png");
						}catch(Exception e) { }
					}
					// The bear position is in milli-pixels, 9 pixels above the top of its tile.
					// The big bear stays hidden on the first level until dialog 14 sets bearAlert.
					bearBigSprite = addSprite(20, 0, 0, 17, 0, 0, 500, (ix * 16000), (iy * 16000)-9000, 0);
					if(bearAlert > 0 || levelIndex > 0) showSprite(bearBigSprite);
				}
				if(tileAttr[(iy*mapWidth)+ix] == 88){
					if(images[26]==null) {
						try {
							images[26] = Image.createImage("/m0.png");
							images[27] = Image.createImage("/m1.png");
							images[28] = Image.createImage("/m2.png");
							images[29] = Image.createImage("/m3.png");
							images[30] = Image.createImage("/m4.png");
						}catch(Exception e) { }
					}
					// The small bear is visible from the start on every level.
					bearSmallSprite = addSprite(26, 0, 0, 17, 0, 0, 500, (ix * 16000), (iy * 16000)-9000, 0);
					showSprite(bearSmallSprite);
				}
				/* Rolling big balls */
				if(tileAttr[(iy*mapWidth)+ix] == 91) {
					if(images[19]==null) {
						try {
							images[19] = Image.createImage("/bigball.png");
						}catch(Exception e) {  }
					}
					// A ball starts at its tile's column. Its y is in milli-pixels in attribute 9,
					// with an initial fall speed of 4.
					showSprite(addSprite(19, ix*16, 0, 17, 0, 0, 801, 0, (iy*16000)-5000,4));
				}
				
				if(tileAttr[(iy*mapWidth)+ix] == startMarker) { 
					// The start marker sets the player 8 pixels above the top of its tile; the
					// fall code then settles the player onto the floor.
					playerX = (ix*16000);
					playerY = (iy*16000);
					playerY = playerY - 8000;
				}
				
				/* Create pickups */
				if(tileAttr[(iy*mapWidth)+ix] == 85) {
					// Pickups sit at the tile centre, 12 pixels down, as type 40.
					showSprite(addSprite(17,(ix*16)+8,(iy*16)+12,3,0,0,40,0,0,0));
					starsOnMap++;
				}
				if(tileAttr[(iy*mapWidth)+ix] == 90) {
					// housesLeft accumulates here, so it relies on resetGame having cleared it.
					housesLeft++;
				}
				if(tileAttr[(iy*mapWidth)+ix] == 96) {
					if(images[36]==null) {
						try {
							images[36] = Image.createImage("/icetap.png");
						}catch(Exception e) { }
					}
					// Icicles are type 900, centred on their tile.
					showSprite(addSprite(36,(ix*16)+8,(iy*16)+8,3,0,0,900,0,0,0));
				}
			}
		}
		/* Add all existing sprites */
		playerSprite = addSprite(6,0,0,17,0,0,0,0,0,0);
		playerShotSprite = addSprite(15,0,0,3,0,0,10,0,0,1);
		bigBearShotSprite = addSprite(15,0,0,3,0,0,10,0,0,2);
		smallBearShotSprite = addSprite(15,0,0,3,0,0,10,0,0,3);
		// The four ice slots are allocated consecutively from this index.
		iceSpriteStart = addSprite(32,0,0,3,0,0,600,0,0,0);
		addSprite(32,0,0,3,0,0,600,0,0,0);
		addSprite(32,0,0,3,0,0,600,0,0,0);
		addSprite(32,0,0,3,0,0,600,0,0,0);
		bubbleSprite = addSprite(3,0,0,3,0,0,0,0,0,0);

		/* Adjust players X and Y to viewpoint */
		scrollX=playerX - ( (screenWidth/2) * 1000); 
		scrollY=playerY - ( (screenHeight/2) * 1000);

		// The lower clamp keeps the view inside the map. For example, playerX 40000 gives 40000 -
		// 88000 < 0, so scrollX becomes 0.
		if(scrollX < 0) 		scrollX=0;
		if(scrollY < 0) 		scrollY=0;
		// The upper clamp leaves the view 10 pixels short of the map's far edge.
		if(scrollX > (mapWidth * 16000) - (screenWidth*1000)) scrollX=(((mapWidth * 16) - screenWidth - 10)*1000);
		if(scrollY > (mapHeight * 16000) - (screenHeight*1000)) scrollY=(((mapHeight * 16) - screenHeight - 10)*1000);

		// Only recomputes tile and offset values; the caller paints the view with
		// drawScreenEdges(0).
		scrollView(0,0);
		
	}
	/* ===> Level Management END<=== */
	
	/* ===> Player Movement and Jumping START<=== */ 
	/* Move player in given direction 0-8 */
	public final void movePlayer(int dir)
	{
		/* Initialize key repeat */
		if(dir!=lastKey) keyRepeat=0;
		
		// Direction 2 starts a jump, 4 and 6 walk, and 8 drops through the floor. Other values
		// only record lastKey.
		switch(dir)
		{

				/* Going up */
			case 2: 
				// A jump starts only when grounded, using the current jumpPower as upward speed.
				if(fallingFlag != 1) { 
					fallingFlag = 1;
					jumpOffset = jumpPower*-1;
					pendingMove = -1;
				}
				break;
				/* Move left */
			case 4: 
				// Speed grows by 500 per call, up to 5000 leftward.
				facing=1;
				/* Increase speed */
				if(moveAccel > -5000) moveAccel=moveAccel-500;
				/* Collision detection before scrolling */
				if((getTileAt(((playerX+10000)/1000),(playerY/1000)+10) == wallTile && moveAccel > -5000) || 
										   (getTileAt(((playerX+10000)/1000),(playerY/1000)+10) == 112 && 
										    moveAccel > -5000)) 
				{
					// Meeting a wall or attribute 112 before full speed caps the speed at 2000.
					moveAccel=-2000;
				}
				// The view is scrolled by the speed before the player moves, so when scrolling is
				// allowed both shift by the same amount.
				if(moveAccel < 0) scrollView(4,moveAccel*-1); else scrollView(4,moveAccel);
				
				playerX=playerX+(moveAccel);
				// Walk frames 7 to 10 advance on every second call and mirror to face left.
				if(keyRepeat > 0)
				{
					keyRepeat--;
				}else
				{
					keyRepeat=1;
					/* Animate */
					setSpriteFlags(playerSprite,8192);
					
					/* Start quick animation loop */
					if(getSpriteImage(playerSprite)>=7 && getSpriteImage(playerSprite)<=10)
						if (getSpriteImage(playerSprite)==10) setSpriteImage(playerSprite,7); else
						setSpriteImage(playerSprite,getSpriteImage(playerSprite)+1); 
					else 
						setSpriteImage(playerSprite,7);
				}
				break;

				/* Move right */
			case 6:
				// Mirror of the left case: speed grows toward 5000 rightward.
				facing=0;
				/* Increase speed */
				if(moveAccel < 5000) moveAccel=moveAccel+500;
				/* Collision detection before scrolling */
				if((getTileAt(((playerX+10000)/1000)-10,(playerY/1000)+10) == wallTile && moveAccel < 5000) || 
						    (getTileAt(((playerX+10000)/1000)-10,(playerY/1000)+10) == 112 && moveAccel < 5000)) 
				{
					// A wall or attribute 112 caps the speed at 2000 rightward.
					moveAccel=2000;
				}
				if(moveAccel < 0) scrollView(6,moveAccel*-1); else scrollView(6,moveAccel);
				playerX=playerX+(moveAccel);
				if(keyRepeat > 0)
				{
					keyRepeat--;
				}else
				{
					keyRepeat=1;
					/* Animate */
					setSpriteFlags(playerSprite,0);
					
					/* Start quick animation loop */
					if(getSpriteImage(playerSprite)>=7 && getSpriteImage(playerSprite)<=10)
						if (getSpriteImage(playerSprite)==10) setSpriteImage(playerSprite,7); else
						setSpriteImage(playerSprite,getSpriteImage(playerSprite)+1); 
					else 
						setSpriteImage(playerSprite,7);
				}
				break;
			case 8: 
				// A drop starts with a small 3000 hop and sets fallBoost so that landing is
				// ignored.
				if(fallingFlag != 1) { 
					fallingFlag = 1;
					jumpOffset = -3000;
					pendingMove = -1;
					fallBoost=1;
				}
				break;
		}
		// Recorded so that a change of direction restarts the walk animation timing.
		lastKey = dir;
	}
	
	/* Jump */
	public final void updateJump()
	{
		// Gravity adds 500 per tick until the speed reaches 5000 plus 2000 per fallBoost, and the
		// air state then ends. A normal jump from 2000 rises for 4 ticks, then falls, ending 20
		// ticks after the start at 5000.
		if(fallingFlag == 1 && pendingMove == -1){
			//Thrown back from hit animation
			if(stunTimer > 0) {
				// While stunned the player is pushed 1 pixel left per tick along with the view.
				playerX=playerX-1000;
				scrollView(4,1000);
			}
			/* Gravity */
			if(jumpOffset < 5000+fallBoost*2000) {jumpOffset+=500;} else { fallingFlag=0; fallBoost=0; }
			/* Move up/down */
			if(jumpOffset < 0) {
				/* Moving up */
				for(int step=0; step < jumpOffset*-1/1000; step++) {
					// Moves one pixel per 1000 of speed; fractions below 1000 are dropped.
					playerY-=1000;
				}
			}else{
				/* Moving down */
				for(int step=0; step < jumpOffset/1000; step++) {
					// On the way down each pixel step checks 25 pixels below for ground or wall,
					// and for ice only while falling. Landing is skipped while stunned or while
					// fallBoost is set.
					playerY+=1000;
					/* Land on ground if not dead and not dropping down a level */
					if(stunTimer==0 && fallBoost==0 && (getTileAt(playerX/1000,(playerY/1000)+25) == groundTile || jumpOffset > 0 && getTileAt(playerX/1000,(playerY/1000)+25) == 89 || getTileAt(playerX/1000,(playerY/1000)+25) == wallTile)) { 
						// Setting step to the end value stops the remaining pixel steps for this
						// tick.
						fallingFlag=0; step=jumpOffset/1000; 
					}
				}
			}
			/* Scroll view with gravity */
			if(jumpOffset < 0) scrollView(2,jumpOffset*-1); else scrollView(8,jumpOffset);
			
			/* Jump animation */
			if(stunTimer==0) {
				setSpriteImage(playerSprite,10);
				if(facing==1) setSpriteFlags(playerSprite,8192); else setSpriteFlags(playerSprite,0);
			}
		}else fallingFlag=0;
	}
	
	/* Falling on block */
	public final void updateFall()
	{
		/* Drop player down until solid ground */
		if(fallingFlag==0 && stunTimer==0 && pendingMove==-1) { // falling action
			// Only a grounded, unstunned player is probed. Each step checks 25 pixels below for
			// ground, ice or wall.
			standingFlag=1;
			// Up to groundProbe single-pixel steps per tick, so a fall off a ledge speeds up from
			// 4 pixels per tick.
			for(int step=0; step < groundProbe; step++) {
				if(getTileAt(playerX/1000,(playerY/1000)+25) != groundTile && 
					getTileAt(playerX/1000,(playerY/1000)+25) != 89 && 
					getTileAt(playerX/1000,(playerY/1000)+25) != wallTile) {
					// Falling scrolls the view down one pixel per step to keep up.
					playerY+=1000;
					scrollView(8,1000);
					setSpriteImage(playerSprite,10);
					if(facing==1) setSpriteFlags(playerSprite,8192); else setSpriteFlags(playerSprite,0);
				}else{
					step=groundProbe; 
					/* Save checkpoint when landed away from a ledge */
					if(pendingMove==-1 && getTileAt((playerX/1000)+10,(playerY/1000)+10) != ledgeTile) {
					// Landing away from a ledge (attribute 83, 10 pixels ahead and down) saves the
					// checkpoint and resets the probe to 4. The increment below then makes it 5.
					saveCheckpoint(); standingFlag=0; groundProbe=4;
					}
				}
			}
			// Grows every call, so a long fall adds one more probe pixel per tick.
			groundProbe++;
		}else{
			standingFlag=0;
		}
	}
	/* ===> Player Movement and Jumping END<=== */
	
	
	/* ===> Game Design Specific Start <=== */
	
	public final void updateSnowflakes()
	{
		/* Move snowflakes depending on horizontal scrolling */
		int offset=0;
		int sprite=0;
		// Horizontal scroll since the last change, in units of 1500 milli-pixels. For example, a
		// 6000 move gives an offset of 4.
		if(scrollX != prevScrollX) { 
			offset = (scrollX-prevScrollX)/1500;
			prevScrollX = scrollX;
		}
		// Frame 14 flakes fall 3 pixels per tick and drift three times the scroll offset, frame 13
		// twice and frame 12 once, which gives a depth effect.
		for(int idx=0; idx < 6; idx++) {
			sprite=snowSprites[idx];
			showSprite(sprite);
			/* Apply movement to snowflakes */
			if(sprites[sprite][1]==14)
				setSpritePosition(sprite,getSpriteX(sprite)+(offset*-3),getSpriteY(sprite)+3);
			if(sprites[sprite][1]==13)
				setSpritePosition(sprite,getSpriteX(sprite)+(offset*-2),getSpriteY(sprite)+2);
			if(sprites[sprite][1]==12)
				setSpritePosition(sprite,getSpriteX(sprite)+(offset*-1),getSpriteY(sprite)+1);
			// Flakes wrap from one side of the screen to the other.
			if(getSpriteX(sprite) < -10) setSpritePosition(sprite,screenWidth,getSpriteY(sprite));
			if(getSpriteX(sprite) > screenWidth+10) setSpritePosition(sprite,0,getSpriteY(sprite));
			// A flake below the screen respawns at a random x and a random height above the top,
			// so new flakes arrive spread out.
			if(getSpriteY(sprite) > screenHeight+10) 
				setSpritePosition(sprite, (random.nextInt() >>> 1) % screenWidth, ((random.nextInt() >>> 1) % screenHeight)*-1);
		}
	}
	
	/* Lose a life */
	public final void loseLife()
	{
		// While more than one hit remains, a hit costs one, gives 100 ticks of invulnerability and
		// throws the player up at 5000.
		if(hitsLeft > 1) { //If we can take more damage
			hitsLeft--;
			showBubble(0,playerX/1000,(playerY/1000)+15);
			invulnTimer=100; 
			fallingFlag=1;
			jumpOffset=-5000;
		}else{ //Die completely
			// The last hit costs a life: hits refill to 3, a 50-tick spin starts, and a high 8000
			// launch with fallBoost 5 makes the player fall through the floor.
			showBubble(0,playerX/1000,(playerY/1000)+15);
			hitsLeft=3; stunTimer=50; frameAnim=0; frameDelay=0;
			lives--; invulnTimer=100; 
			fallingFlag=1; //Jump animation
			fallBoost=5;
			jumpOffset=-8000;
			moveAccel=0;
		}
	}
	
	/**
	 * The loop body runs at most once per call.
	 */
	public final void updateDroppedStar()
	{
		int dir=0;
		// The item drifts 1 pixel per tick toward the map centre: right while the view is in the
		// left half, otherwise left.
		if(scrollTileX < (mapWidth/2)) dir=1; else dir=-1;
		
		if(flyingFlag==1) {
		for(loopIndex=0; loopIndex < 1; loopIndex++) {
			// The item rises and falls with a velocity of +250 per tick, from -4000 until 4500,
			// which is 34 ticks. There is no tile check, so it stops wherever the cap is reached;
			// being type 40, it can be picked up at any time.
			if(flyVelocity < 4500) { 
				flyVelocity+=250;   
				flyY = flyY+flyVelocity;
				setSpritePosition(droppedStarSprite, getSpriteX(droppedStarSprite)+dir, flyY/1000);
			} else loopIndex=2;
		}
		}
	}
	
	/* Reset current game values */
	public final void resetGame()
	{
		// Resets per-level state only. score, lives and levelIndex are set by the menu, and
		// deliveredFlag and bearAlert by state 72.
		scrollX=0; scrollY=0; offsetX=0; offsetY=0;
		jumpOffset=0; fallingFlag=0; loadedLevel=-1;
		jumpLock=0; standingFlag=0; bubbleTimer=0;
		flyingFlag=0; flyVelocity=0; flyY=0;
		hitsLeft=3; invulnTimer=0; stunTimer=0; frameAnim=0; frameDelay=0; savedX=0; savedY=0;
		savedScrollX = 0; savedScrollY = 0; pendingMove=-1;
		roundBanner=0; timeLeft=99; timeTick=0; dialogId=0;
		introPage=0; starsHeld=0; starsOnMap=0; bigBearStole=0; smallBearStole=0; noStarTimer=0;
		housesLeft=0; hitShake=0;
		for(loopIndex=0; loopIndex < 10; loopIndex++) { bearState[loopIndex]=0; }
		// Keeps slots 0 to 7 (splash, menu logo and the six snowflakes) and frees the rest.
		for(loopIndex=8; loopIndex < maxSprites; loopIndex++) { freeSprite(loopIndex); }
		// Matches the eight slots kept, so paintSprites scans up to slot 8.
		spriteCount=8;
	}
	
	/* Shows the explosion bubble at a position */
	public final void showBubble(int bType, int x, int y)
	{
		// Restarts the 5-tick explosion at the given spot; only the position is used.
		bubbleTimer=5;
		setSpritePosition(bubbleSprite, x, y);
		showSprite(bubbleSprite);
	}
	
	/**
	 * Stores the player and view positions together so a respawn returns to a matching view.
	 */
	public final void saveCheckpoint()
	{
		savedX = playerX;
		savedY = playerY;
		savedScrollX = scrollX;
		savedScrollY = scrollY;
	}
	
	/* Misc functions to prevent errors */
	public final void showNotify() {}
	
	/**
	 * When the canvas is hidden during play, music stops and the pause menu opens, as if the pause
	 * key had been pressed.
	 */
	public final void hideNotify() {
	if(state == 20) {
		try {
			musicPlayer.stop();
		}catch(Exception e) {}
		state = 804; paused=1; keyCode=0;	
	}}
	
	/* == START MIDLET LOAD, CONTROL, MUSIC === */
	public final void initMusic()
	{
		// Loads the MIDI track from the JAR resources.
		InputStream midiStream = getClass().getResourceAsStream("/back.mid");
        	try {
				musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
				musicPlayer.realize();
				// Leaves the player PREFETCHED. The gameplay paint starts it on seeing that state,
				// and again after each stop or end of media, so the track repeats while playing.
				musicPlayer.prefetch();
			} catch (Exception e) {}
	}
	
	/**
	 * Starts or stops the player to match musicOn, ignoring any failure.
	 */
	public final void toggleMusic()
	{
		if(musicOn) {
			try {
				musicPlayer.start();
			} catch (Exception e) {}
		}else{
			try {
				musicPlayer.stop();
			} catch (Exception e) {}
		}
	}
	
	/* Draws an image mirrored horizontally */
	public final void drawMirrored(Image source, int x, int y, int anchor)
		{
			// Builds a mirrored copy of the image on every call, once per mirrored sprite per
			// frame.
			Image mirrored = Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_MIRROR);
			currentGraphics.drawImage(mirrored, x, y, anchor);
		}
	
	/**
	 * The dialogId parameter is the unlock number (dialogParam), not the field of the same name.
	 */
	public final void drawDialog(Graphics g,int dialogId)
		{
			g.setClip(0, 0, popupWidth, popupHeight);
			// Text for unlock n is popupTexts[n-1]. A number past the table draws only the
			// soft-key bar.
			if(dialogId-1 < popupTexts.length)
			{
				int pos=0;
				int lines;
				int end;
				String text = popupTexts[dialogId-1];
				end = text.length();
				g.setColor(0, 0, 0);
				// The black box has one 20-pixel line per 9 characters, plus one; for example, 40
				// characters give 5 lines, 100 pixels tall.
				g.fillRect(0, popupTop, popupWidth, 20*(end/charsPerLine+1));
				g.setColor(255, 255, 255);
					
				lines = 0;
				while(pos < end)
				{
					int len = 0;
					// The last line takes whatever characters are left.
					if(end-pos > charsPerLine)
					{
						len = charsPerLine;
					} else
					{
						len = end-pos;
					}
					// Anchor 1|16 is HCENTER|TOP, so each line is centred on the popup.
					g.drawString(text.substring(pos,pos+len), (popupWidth>>1), popupTop + 4 + lines*20, 1 | 16);
					pos += charsPerLine;
					lines++;
				}
			}
			g.setColor(0, 0, 0);
			g.fillRect(0, popupHeight-20, popupWidth, 20);
			g.setColor(255, 255, 255);
			// The confirm label sits at the bottom left (LEFT|BOTTOM) and the decline label at the
			// bottom right (RIGHT|BOTTOM).
			g.drawString("确定发送", 0, popupHeight, 4 | 32);
			g.drawString("不发送", popupWidth, popupHeight, 8 | 32);
		}
	/**
	 * Codes 20, 21 and 53 confirm and send, and code 22 declines. Other keys leave the dialog up.
	 */
	public final void handleSoftKey(int key)
		{
			switch(key)
			{
			case 20:
			case 21:
			case 53:
				keyCode = 0;
				keyHeld = 0;
				// A successful send closes the dialog and stores the unlock. A failed send returns
				// to the menu as if the player had declined.
				if(sendSms("00000","PAYMENT_CODE")==1){
					dialogId = 0;
					savePaidLevel(dialogParam);
				}else{
					// Both the failed-send and decline paths rebuild the menu through state 72
					// with the wipe fully covering the screen.
					paused=0;
					nextState = 0;
					state = 72;
					transitionProgress=112;
				}
				dialogParam = 0;
				break;
			// Declining returns to the menu and clears dialogParam.
			case 22:
				paused = 0;
				keyCode = 0;
				keyHeld = 0;
				nextState = 0;
				state = 72;
				transitionProgress=112;
				dialogParam = 0;
				break;
			default:
				break;
			}
		}
	/**
	 * Returns true when the cached paidLevel or the stored byte is at least the requested unlock.
	 * Any store error counts as not paid.
	 */
	public final boolean isPaid(int level)
		{
			try
			{
				// The cached value avoids opening the record store on each call once an unlock is
				// known.
				if(paidLevel >= level){
					return true;
				}
				// The unlock is a single byte in record 1 of its own store, created empty if
				// missing.
				RecordStore pointStore = RecordStore.openRecordStore("paypoint", true);
				if(pointStore.getNumRecords() > 0){
					byte[] data = pointStore.getRecord(1);
					if(data != null)
					{
						// Caches the requested level rather than the stored value, so a later
						// check for a higher unlock reads the store again.
						if(data[0] >= level){
							paidLevel = level;
							return true;
						}
					}
				}
				pointStore.closeRecordStore();
			}
			catch(RecordStoreException ex) { }
			return false;
		}
	/**
	 * Overwrites record 1 with the given unlock, or creates it in an empty store.
	 */
	public static final void savePaidLevel(byte level)
		{
			try
			{
				RecordStore pointStore = RecordStore.openRecordStore("paypoint", true);
				byte[] data = new byte[1];
				data[0] = level;
				// A new store gets record id 1 from its first addRecord, which isPaid then reads.
				if(pointStore.getNumRecords() <= 0)
				{
					pointStore.addRecord(data, 0, 1);
				} else
				{
					pointStore.setRecord(1, data, 0, 1);
				}
				pointStore.closeRecordStore();
			}
			catch(RecordStoreException ex)
			{
				System.out.println(ex);
			}
		}
	public final int sendSms(String destinationAddress, String smText)
		{
			try
			{
				// The connection is opened, used for one message and closed.
				smsConnection = (MessageConnection)Connector.open((new StringBuffer()).append("sms://").append(destinationAddress).toString());
				TextMessage message = (TextMessage)smsConnection.newMessage("text");
				message.setPayloadText(smText);
				smsConnection.send(message);
				smsConnection.close();
			}
			catch(IOException ex)
			{
				return 0;
			}
			// Records the unlock in memory at once, so isPaid succeeds before the store is read
			// again.
			paidLevel = dialogParam;
			return 1;
		}
	/* == END MIDLET LOAD, CONTROL, MUSIC === */
}
