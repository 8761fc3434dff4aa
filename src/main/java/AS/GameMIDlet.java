/*
 * Runs as the MIDlet entry point: it builds the game canvas once, shows it, and draws the pre-game
 * screens through render, which the canvas calls while screenState is not 0. screenState picks the
 * splash (1) or the loading screen (2). phase tracks splash progress; once it reaches 2, render
 * also draws a strip across the top whose length slideX grows with each animateSlide call.
 * showScreen reads the canvas width, so it must run after the canvas is built.
 */
package AS;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameUtils;
import unnamed.ImageBank;

public class GameMIDlet extends MIDlet {
    /**
     * 1 shows the splash and 2 the loading screen; GameCanvas sets 0 to take painting over with
     * its own renderState.
     */
    public int screenState = 1; 
    /**
     * Length in pixels of the top strip drawn once phase is 2; showScreen resets it to minus one
     * step.
     */
    public int slideX = 0;      
    /**
     * Pixels added per animateSlide call: the screen width divided by showScreen's step count.
     */
    public int stepSize;
    public int screenWidth;    
    /**
     * Stays 0 until the first key press on the splash, which makes it 1; the render that loads the
     * second splash image moves it to 2, and from then on the strip is drawn.
     */
    public int phase = 0;      
    /**
     * Static guard so init runs only on the first startApp, even if the platform calls startApp
     * again after pauseApp.
     */
    public static boolean started = false;
    public Image splashImage;
  public GameCanvas canvas;
  
  public GameMIDlet() { 
      
      
  }
  
  // 统一的屏幕切换方法，并初始化过渡动画参数
  public void showScreen(int state, int steps) {
      this.screenState = state;
      this.screenWidth = canvas.getWidth();
      // Integer division, e.g. width 240 with 3 steps gives 80, and slideX starts at -80, so the
      // first animateSlide only brings the strip to zero length, then 80, 160, 240.
      this.stepSize = screenWidth / steps;
      this.slideX = -stepSize;
      
      Display.getDisplay(this).setCurrent(canvas);
  }
  
  public void destroyApp(boolean destroyOK){
  
    notifyDestroyed();
  
  }
  
  public void exitApp(){
  
    destroyApp(true);
  
  }
  
  /**
   * Blocks the caller while it grows slideX one pixel at a time, stepSize times, forcing a
   * synchronous repaint after each pixel so the strip visibly extends; the width check happens
   * only on entry.
   */
  public void animateSlide() {
      if (slideX >= screenWidth) return;
      for (int i = stepSize - 1; i >= 0; i--) {
          slideX++;
          canvas.repaint();
          canvas.serviceRepaints();
      }
  }

  /**
   * The canvas is built before showScreen because showScreen reads its width; the splash uses 3
   * slide steps, matching the three animateSlide calls in GameCanvas.init.
   */
  private void init(){
  
    GameUtils.midlet=this;  
    canvas = new GameCanvas(this);
    
    // 显示start画面
    showScreen(1, 3);
  
  }

  public void pauseApp(){

      // The null check covers a pause before init; clearing running makes the canvas game loop
      // leave its while loop at the next check.
      if(canvas!=null){
    
          if(canvas.running){
        
            canvas.running=false;
          
          }
      
      }
  
  }
  
  public void render(Graphics g) {
      int w = canvas.getWidth();
      int h = canvas.getHeight();

      switch (screenState) {
          case 1: // 启动画面
              // Phase 0 loads its image and white fill again on every repaint because the image is
              // dropped after drawing; phase 1 loads the second image once and moves on to 2,
              // after which neither branch loads anything.
              if (phase==0) {
                splashImage = ImageBank.loadImage("g");
                g.setColor(255, 255, 255);
              } else if (phase==1) {
            		  splashImage = ImageBank.loadImage("e");
                  g.setColor(0, 0, 0);
                  phase++;
              }
              
              // 绘制启动画面
              if (splashImage != null) {
                  
                  g.fillRect(0, 0, w, h);
                  
                  // Centres the image, e.g. screen 240 and image 100 wide gives x 70.
                  int imgX = (w - splashImage.getWidth()) / 2;
                  int imgY = (h - splashImage.getHeight()) / 2;
                  g.drawImage(splashImage, imgX, imgY, Graphics.TOP|Graphics.LEFT);
                  
                
                  // Dropping the reference makes later repaints skip the fill and image until a
                  // branch above loads one again.
                  splashImage = null;
              }
              break;
              
          // Loading screen set by GameCanvas.startLevel: GameUtils.lastMessage centred at y 20,
          // plus the stage header at y 40 once a session and stage exist.
          case 2: 
              g.setColor(35, 59, 79); 
              g.fillRect(0, 0, w, h);
              g.setColor(176, 206, 230); // 文字颜色
              
              // 绘制页眉文本
              int headerWidth = g.getFont().stringWidth(GameUtils.lastMessage);
              g.drawString(GameUtils.lastMessage, (w - headerWidth) / 2, 20, Graphics.TOP | Graphics.LEFT);

              // 绘制关卡标题
              if (canvas.session != null && canvas.session.stage != null) {
                  String levelHeader = canvas.session.stage.headerText;
                  int levelHeaderWidth = g.getFont().stringWidth(levelHeader);
                  g.drawString(levelHeader, (w - levelHeaderWidth) / 2, 40, Graphics.TOP | Graphics.LEFT);
              }
              break;
      }

      // Three rows, each 2 pixels shorter than the one above, e.g. slideX 80 gives rows of 80, 78
      // and 76.
      if (phase==2) {
      	g.setColor(0, 0, 80);
          g.fillRect(0, 0, slideX, 1);
          g.setColor(31, 48, 75);
          g.fillRect(0, 1, slideX-2, 1);
          g.setColor(112, 149, 188);
          g.fillRect(0, 2, slideX-4, 1);
      }
  }

  public void startApp(){

    if(!started){

      init();

      started=true;

    }
  }

}
