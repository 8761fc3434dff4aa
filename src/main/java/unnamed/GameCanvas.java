/*
 * Runs the game canvas. The constructor starts the music thread and loads settings. The first key
 * press on the splash calls init, which builds the menu and image bank while advancing the
 * MIDlet's progress strip, then hands painting to renderState by setting screenState to 0.
 * startLevel builds a Level session and starts a thread whose run loop ticks the level and
 * repaints about every 45 ms while running is true. state holds one bit value (1, 2, 4, 8, 16, 32
 * or 64) that picks the message or play screen; clearing running ends the loop, and nextAction
 * then picks menu, next stage, retry or final menu.
 */
package unnamed;

import AS.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable{
    // 类成员变量
    
    public static int screenHeight;
    /**
     * Both sizes are static so Sprite.checkVisible can cull against them; set in the constructor
     * and read again on the first pre-game paint.
     */
    public static int screenWidth;
    /**
     * True until paint has re-read the screen size once while a pre-game screen is showing.
     */
    private boolean sizeDirty = true;

    public Level session;
    public Thread gameThread;
    /**
     * running keeps run's loop going; initialized marks that run has done its first bootstrap
     * pass; ready is true while a level is loaded and is passed to menu.show.
     */
    public boolean running=false,initialized=false,ready=false,resetScore=true,pausedFlag=false;
    
    /**
     * nextAction is read by run after its loop ends: 0 menu, 1 next stage or menu, 2 retry, 3
     * final menu.
     */
    public int score = 0, state, nextAction = 0;
    private long lastTick;
    /**
     * frameTimer counts paints for type-1 messages, scrollX is the offset of type-2 messages, and
     * the other three hold the last startLevel arguments for retry and next stage.
     */
    private int frameTimer, levelId, stageNo, continueMode, scrollX;
    /**
     * Score at the start of the current level, restored by retry.
     */
    public int scoreSnapshot=0;
    
    public GameMIDlet midlet;
    public Thread soundThread;
    public SoundPlayer sound;
    public Random random;
    private MenuScreen menu;

   
    public static int pendingLoad = -1;
    
    public ImageBank images;

    // 构造函数
    public GameCanvas(GameMIDlet midlet){
        
        this.midlet = midlet;
        
        // The SoundPlayer constructor stores the MIDlet that loadPlayers reads the MIDI resources
        // through, so it must come first; the thread starts only after the players exist.
        sound = new SoundPlayer(midlet);
        soundThread = new Thread(sound);
        sound.thread = soundThread;
        soundThread.setPriority(Thread.MIN_PRIORITY);
        SoundPlayer.loadPlayers();
        soundThread.start();

        // Sizes are read after switching to full screen; paint reads them once more later.
        setFullScreenMode(true);
        GameUtils.loadSettings();
        random = new Random();
        
        screenHeight = getHeight();
        screenWidth = getWidth();    
 
    }

    /**
     * One strip step, used between the loading steps of startLevel.
     */
    public void updateScreen(){
   
    	 midlet.animateSlide();
   
    }
 
    public void renderState(Graphics g) {
     
        
        // Only states 1, 2, 4 and 8 have low-nibble bits, so 16, 32 and 64 draw their message
        // without repainting the background.
        if ((state & 0xf) > 0) {
        	
        			if (GameUtils.tiledBackground) {
                int paddingOffset = 16;
                int patternSize = 32;
                // Tiles start 16 pixels up and left of the session jitter and repeat every 32
                // pixels past the screen edge, e.g. jitterX 5 gives columns at -11, 21, 53 and so
                // on.
                int startX = session.jitterX - paddingOffset;
                int startY = session.jitterY - paddingOffset;
                
                for (int x = startX; x <= screenWidth; x += patternSize) {
                    for (int y = startY; y <= screenHeight; y += patternSize) {
                        g.drawImage(images.kImage, x, y, Graphics.TOP|Graphics.LEFT);
                    }
                }
            } else {
                g.setColor(session.backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            
            
            
            
            if ((state & 4) > 0) {
                session.paint(g);
                return;
            }
        }
        
        // Each message, once drawMessage reports it done, advances the flow: 1 to 2 to 4 (play), 8
        // to 16 and then next stage, 32 to retry, 64 to final menu; resetTimers readies the next
        // message.
        if (state == 1) {
            if (drawMessage(g, session.stage.headerText, 1)) {
                state = 2;
                resetTimers();
            }
        } else if (state == 2) {
            if (drawMessage(g, session.stage.fullText, 2)) {
                state = 4;
                session.stage.fullText = "";
                resetTimers();
            }
        } else if (state == 8) {
            if (drawMessage(g, MenuScreen.text(19, this), 1)) {
                state = 16;
                resetTimers();
            }
        } else if (state == 16) {
            if (drawMessage(g, session.stage.footerText, 2)) {
                resetTimers(); 
                // Clearing running ends run's loop, and the game thread then acts on nextAction.
                running = false;
                nextAction = 1;
            }
        } else if (state == 32) {
            if (drawMessage(g, MenuScreen.text(20, this) + session.stage.title, 1)) {
                resetTimers();
                running = false;
                nextAction = 2;
            }
        } else if (state == 64) {
            if (drawMessage(g, MenuScreen.text(8, this), 2)) {
                resetTimers();
                running = false;
                nextAction = 3;
            }
        }
    }
    

    /**
     * Runs on the key event thread after the first splash key; each animateSlide adds a third of
     * the strip, and setting screenState to 0 last switches paint to renderState.
     */
    public void init(){

    	 	
    	 	midlet.animateSlide();
    	
        
     
  
        menu = new MenuScreen(this, true);
        
        midlet.animateSlide();
	
        images = new ImageBank();
    
        midlet.animateSlide();
        
	    menu.show(false, false);
       
      System.gc();
        
        midlet.screenState=0;


  }

    public void resetTimers() {
    	// Type-2 messages start scrolled up by nearly a screen, e.g. height 320 gives -310, and
    	// type-1 messages last 101 paints; the title cleared here is what the state-32 message
    	// appends.
    	scrollX=-(screenHeight-10);
        lastTick=System.currentTimeMillis();
        frameTimer=100;
        if(session!=null&&session.stage!=null) session.stage.title="";
    }

    protected void hideNotify(){
        
        }
        
        
	public void keyPressed(int keyCode){
		// While a pre-game screen shows, only the first key in phase 0 does anything; later keys
		// are ignored until init sets screenState to 0.
		if(midlet.screenState==0) handleKey(keyCode);
		else if(midlet.phase==0){ midlet.phase++; init(); }
	}

    public void handleKey(int keyCode){
        
        if(session==null||session.stage==null) return;
        
        int action = getGameAction(keyCode);
        
        // During play keys go to the HUD; otherwise any key skips the current message, except
        // state 2, which needs FIRE.
        if(state == 4){
            session.stage.hud.onKey(action, keyCode);
            return;
        }
        
        switch(state){
            case 1: state = 2; return;
            case 2: if(action == Canvas.FIRE) state = 4; return;
            case 8: state = 16; return;
            case 16: 
                // Unlike the timed path in renderState, skipping here also clears ready.
                ready = false;
                resetTimers(); 
                running = false; 
                nextAction = 1; return;
            case 32: 
                resetTimers(); 
                running = false; 
                nextAction = 2; return;
            case 64: 
                resetTimers(); 
                running = false; 
                nextAction = 3; break;
        }
        // Reached only from state 64 or from a state value outside the switch.
        showMenu();
    }

    public void keyReleased(int keyCode){
   	if(midlet.screenState==0) handleKeyRelease(keyCode);
   	}

	public void handleKeyRelease(int keyCode){
		
	    // Releases go to the HUD in any state once a session and stage exist.
	    if(session!=null && session.stage!=null) session.stage.hud.onKeyReleased(getGameAction(keyCode));
	}

    public void startLevel(int lvl,int stage,boolean resetScore,int mode){
		menu.release(); System.gc();
        pendingLoad = 1;
        stageNo = stage;
        levelId = lvl;
        continueMode = mode;
        this.resetScore = resetScore;
        
        // On the first call only the arguments are stored; the new thread's run sees initialized
        // false and calls back here, so loading then runs on the game thread.
        if (!this.initialized) {
            setRunning(true); 
            return;
        }
        
         midlet.showScreen(2, 5);
    
         // setCurrent can take effect later, so the loading screen is requested again until
         // Display reports this canvas as current.
         while(!this.equals(Display.getDisplay(midlet).getCurrent())){
         
        	   midlet.showScreen(2, 5);
        
         }
          
        if (session != null) session.dispose();
        updateScreen();
        
        if (gameThread != null) {
            try {gameThread = null;} catch (Exception e) {}
        }            
       
        System.gc();           
        updateScreen();
        
        // The snapshot is taken after the optional reset, so retry restores the score the level
        // began with.
        if (resetScore) score = 0;           
        scoreSnapshot = score;
        updateScreen();
        
        session = new Level(this);
        updateScreen();
        
        session.loadLevel(levelId, stageNo);
        updateScreen();

        // Hands painting back to renderState, starting with the header message of state 1.
        midlet.screenState = 0;
        ready = true;
        System.gc();
        state = 1;
        nextAction = 0;
        pausedFlag = false;
        GameUtils.paused = false;
        setRunning(true);
    }
    
    public void onLevelEnd(){
    	int nextLevel = menu.nextLevel(levelId, stageNo);
		int nextStage = menu.nextStage(levelId, stageNo);
		// A non-positive next level or stage means there is nothing left, so the final message
		// (state 64) is shown on a restarted loop.
		if(nextLevel <= 0 || nextStage <= 0){
			state = 64;
			setRunning(true); return;
		}
		byte[] rec = GameUtils.readRecord(4);
		// Record 4 holds three bytes: next level, 0, next stage. It is rewritten when absent, the
		// wrong size, behind on level, or behind on stage within the same level.
		if(rec==null || rec.length!=3 ||
			rec[0]<nextLevel || (rec[0]==nextLevel && rec[2]<nextStage)){
			byte[] newRec = new byte[3];
			newRec[0] = (byte) nextLevel;
			newRec[1] = 0;
			newRec[2] = (byte) nextStage;
			GameUtils.writeRecord(4, newRec);
		}
		// Continues with the score kept and the same continueMode.
		startLevel(nextLevel, nextStage, false, continueMode);
	}

	public void paint(Graphics g){
		
		// Pre-game screens are drawn by the MIDlet; the size is refreshed there only on the first
		// such paint.
		if (midlet.screenState==0) renderState(g); 
		
		else{
      if(sizeDirty){
      
			screenHeight=getHeight(); 
     	screenWidth=getWidth();
     	
     	sizeDirty=false;
      
      }
     
     midlet.render(g);
      
		}

	}
	
	

    public void showMenu() {
        // Passing false only clears the flag and starts no thread.
        setRunning(false);
        menu.show(ready,false);
    }

    public void setSoundIndex(int index){
        if (GameUtils.soundOn) {
            try {
                // The music thread polls pendingTrack about every 5 ms; values 1 to 3 pick a track
                // and 0 means none.
                SoundPlayer.pendingTrack = index;
            } catch (Exception e) {
            }
        }
    }

    public void vibrate(){
        if (GameUtils.vibrationOn) {
            try {
                Display.getDisplay(midlet).vibrate(300);
            } catch (Exception e) {
            }
        }
    }

    private boolean drawMessage(Graphics g, String message, int type) {
        // Type 2 scrolls scrollX by at most one step per call, only when more than 3 ms have
        // passed, and ends when GameUtils.drawDialog says so; other types end after a fixed count
        // of calls.
        if (type == 2) {
            if (System.currentTimeMillis() - lastTick > 3) {
                scrollX++;
                lastTick = System.currentTimeMillis();
            }
            return GameUtils.drawDialog(g, message, scrollX, type);
        } 
        else {
            GameUtils.drawDialog(g, message, scrollX, type);
            frameTimer--;
            return frameTimer < 0;
        }
    }
    
    public void retry(){
    	
    	// startLevel is passed false so this restored score is kept.
    	score=scoreSnapshot;
    	
    	startLevel(levelId, stageNo, false, continueMode);
 
    
    }

    /**
     * Makes the canvas current again, releases the menu and restarts the loop with the current
     * state.
     */
    public void resumeMenu(){
    	Display.getDisplay(midlet).setCurrent(this); 
    	menu.release();
    	setRunning(true);
    }

    public void run() {
        if (!initialized){
            initialized = true;
            running = false;
            startLevel(levelId, stageNo, resetScore, continueMode);
            return;
        }
        
        long lastSoundTime = 0;
       long startT=System.currentTimeMillis();  
        while (running) {
            if((state&4) > 0) tickLevel();
            
            repaint();
            serviceRepaints();
            
            // Calls GameUtils.refreshAudio every 13 seconds; lastSoundTime starts at 0, so the
            // first pass calls it at once.
            if( (System.currentTimeMillis() - lastSoundTime) > (1000*13)){
            
            lastSoundTime = System.currentTimeMillis();
           GameUtils.refreshAudio();
           
           }
            try {
            
                // Sleeps what is left of a 45 ms frame, e.g. 15 ms after 30 ms of work; past 45 ms
                // the argument is negative, Thread.sleep throws, and the catch skips the wait.
                gameThread.sleep(45 - (System.currentTimeMillis() - startT));
                gameThread.yield();
                
            } catch (Exception e) { } 
            
             startT = System.currentTimeMillis();   
            
        }
        
        // Cleared before the branches below, which may start a fresh thread through startLevel.
        gameThread = null;
        
        switch (nextAction) {
            case 0:
                showMenu();
                break;
            case 1: 
                // With continueMode 1, the HUD limit is added to the score and play moves to the
                // next stage; otherwise the menu opens with no level ready.
                if(continueMode==1){
                    score+=session.stage.hud.limit;
                    onLevelEnd();
                } 
                else {
                    ready=false;
                    showMenu();
                }
                break;
            case 2:
                retry();
                break;
            case 3:
               
                if (gameThread != null) {
                    try {gameThread = null;} catch (Exception e) {}
                }
                menu.show(false,true); 
 
                break;
        }
    }
    
    public void tickLevel(){
        // Pausing stops level updates, but run keeps repainting.
        if (GameUtils.paused) return;
        session.update();
    }


    private void setRunning(boolean running) {
        this.running = running;
        // Each start creates a new thread, since a finished thread cannot be restarted.
        if (this.running) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    
    protected void showNotify(){
    
    }
 
}
