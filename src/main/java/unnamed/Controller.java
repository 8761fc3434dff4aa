/*
 * Keeps the player's stock (energy, shield, ammo, bombs, missiles and a countdown limit) and
 * drives one Enemy as the player's craft. readState must run first, because it builds actor and
 * paint, update and onKey use it without a null check. Keys either steer the actor or add shot,
 * bomb and missile sprites to stage.sprites. Each update moves jumpTimer toward targetHeight and
 * calls advance, which moves the actor and scrolls the Level in clamped (slide) or wrapping mode.
 * It then tests wall objects and sprites, and calls retreat to reverse a step on contact.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Controller
{
  public int shield;
  public int weapon;
  public int bombs;
  /**
   * Counts down by one on every tick and by one more on ticks when the actor moves. Below 1 it
   * kills the actor.
   */
  public int limit;
  /**
   * Copy of the limit that readState loaded.
   */
  public int maxLimit;
  public int energy;
  public int missiles;
  public int ammo;
  public Scene stage;
  /**
   * Distance from the screen edge at which the slide methods start scrolling, used for both axes.
   */
  public int offsetY;
  public Enemy actor;
  private GameCanvas game;
  /**
   * -1 means ready. Each launch sets it to 3, and update lowers it once per tick, so the next
   * launch needs four ticks (3, 2, 1, 0, then -1).
   */
  private int cooldown=-1;
  /**
   * Lowered once per paint until it reaches zero.
   */
  private int flashTimer=50;

  public Controller(GameCanvas game,Scene stage) {
    weapon=1;
    this.game=game;
    this.stage=stage;
    energy=100;
    shield=50;
    ammo=10;
    limit=maxLimit=1000;
  }
  private void climb() {
    // Only when flags bits 0x03 are set is targetHeight raised, in steps of 5, while it is below 15.
    if (((actor.flags&0x03)!=0x00)&&(actor.targetHeight<15)){
      actor.targetHeight+=5;
    }
  }
  /**
   * Mirror of climb, with a floor of 5. Steps of 5 keep targetHeight at 5, 10 or 15 when it starts
   * on one of those values.
   */
  private void descend() {
    if (((actor.flags&0x03)!=0x00)&&(actor.targetHeight>5)){
      actor.targetHeight-=5;
    }
  }
  public void paint(Graphics g) {
    if (flashTimer>0) {
      flashTimer--;
    }
    actor.draw(g);
  }
  /**
   * Reads an 11-byte record: a type byte, then x, y, f and limit as little-endian 16-bit values,
   * then missiles and bombs as one byte each. It returns the index just past the record. For
   * example, the bytes 0x10 and 0x02 give 16+2*256=528.
   */
  public int readState(byte[]data,int p){
    int x,y,f;
    int i;
    i=GameUtils.toUnsigned(data[p++]);
    x=GameUtils.toUnsigned(data[p++])+
       GameUtils.toUnsigned(data[p++])*256;
    y=GameUtils.toUnsigned(data[p++])+
       GameUtils.toUnsigned(data[p++])*256;
    f=GameUtils.toUnsigned(data[p++])+
       GameUtils.toUnsigned(data[p++])*256;
    limit=
       GameUtils.toUnsigned(data[p++])+
       GameUtils.toUnsigned(data[p++])*256;
    maxLimit=limit;
    missiles=GameUtils.toUnsigned(data[p++]);
    bombs=GameUtils.toUnsigned(data[p++]);
    // Puts x at the screen centre less 12. With screenWidth 176 and x 500, scrollX is 500-76=424.
    int scrollX=x-(game.screenWidth/2-12);
    int scrollY=y-(game.screenHeight/2-12);
    // Type 1 uses wrap mode, so its scroll may go past the map bounds.
    if (i!=1){
      if (scrollX<0){
        scrollX=0;
      }else
      if (scrollX>stage.game.mapWidth-game.screenWidth){
        scrollX=stage.game.mapWidth-game.screenWidth;
      }
      if (scrollY<0){
        scrollY=0;
      }else
      if (scrollY>stage.game.mapHeight-game.screenHeight){
        scrollY=stage.game.mapHeight-game.screenHeight;
      }
    }
    stage.game.scrollX=scrollX;
    stage.game.scrollY=scrollY;
    // Reset here so that only type 1 turns wrap mode on.
    GameUtils.wrapMode=false;
    switch (i){
      case 1:{
        actor=new Enemy(game,0x01,4,2,2,f,x,y,23,23,"p",3,90,false);
        GameUtils.wrapMode=true;
      } break;
      case 2:{
        actor=new Enemy(game,0x02,4,2,2,f,x,y,23,23,"v",2,90,false);
        // climb and descend act only while flags&0x03 is nonzero, so this sets that bit after
        // construction.
        actor.flags=0x02;
      } break;
      case 3:{
        actor=new Enemy(game,0x04,2,2,2,f,x,y,23,23,"t",1,90,false);
      } break;
      case 4:{
        actor=new Enemy(game,0x08,2,2,2,f,x,y,23,23,"r",1,0,false);
      } break;
    }
    actor.speed=0;
    actor.aggressive=false;
    // A quarter of the screen height is the default margin. If two such margins plus the 23-pixel
    // actor exceed the screen, the margin becomes half of what is left.
    offsetY=(game.screenHeight/4);
    if ((game.screenHeight/4)*2+23>game.screenHeight){
      offsetY=(game.screenHeight-23)/2;
    }
    return p;
  }
  
  /**
   * d is the gap between the actor's right edge and the point offsetY in from the screen's right
   * edge. At d==0, or with the map already at its left edge, the map scrolls and the actor moves
   * by whatever scrollHorizontal returns. Once the map is at its left edge, the actor moves alone
   * while originX>0. Otherwise the actor moves by v, and the map also scrolls by min(d, v+5) when
   * d>0. For example, v=3 and d=20 scroll by 8.
   */
  private void slideLeft(Level map,int v){
    int d=map.scrollX+game.screenWidth-actor.originX-offsetY-actor.width;
    if ((d==0)||(map.scrollX<=0)){
      if (map.scrollX>0){
        actor.originX+=map.scrollHorizontal(-v);
      }else
      if (actor.originX>0){
        actor.originX-=v;
      }
    }else{
      if (d>0){ //commence scrolling
        if (v+5<d){ //scroll by at most v+5
          d=v+5;
        }
        map.scrollHorizontal(-d);
      }
      actor.originX-=v;
    }
  }
  /**
   * Both the scroll and originX shift by mapWidth, so the actor's on-screen position
   * (originX-scrollX) is kept when it reappears at the far end.
   */
  private void wrapLeft(Level map,int v) {
    map.scrollHorizontal(-v);
    actor.originX-=v;
    if (actor.originX<0){
      map.scrollX+=map.mapWidth;
      actor.originX+=map.mapWidth;
    }
  }

  /**
   * d is the actor's distance past the left margin, and b is how much map is left beyond the
   * screen's right edge.
   */
  private void slideRight(Level map,int v) {
    int d=actor.originX-map.scrollX-offsetY;
    int b=map.mapWidth-map.scrollX-game.screenWidth;
    if ((d==0)||(b<=0)){
      if (map.scrollX+game.screenWidth<map.mapWidth){
        actor.originX+=(map.scrollHorizontal(v));
      }else
      if (actor.originX+actor.width<map.mapWidth){
        actor.originX+=v;
      }
    }else{
      if (d>0){ //commence scrolling
        if (v+5<d){ //scroll by at most v+5
          d=v+5;
        }
        map.scrollHorizontal(d);
      }
      actor.originX+=v;
    }
  }
  private void wrapRight(Level map,int velocity) {
    map.scrollHorizontal(velocity);
    actor.originX+=(velocity);
    // The test is strictly greater than mapWidth, while wrapLeft tests below zero.
    if (actor.originX>map.mapWidth){
      map.scrollX-=map.mapWidth;
      actor.originX-=map.mapWidth;
    }
  }
  /**
   * Vertical counterpart of slideRight, moving by +v on the Y axis. The bound at the map bottom
   * counts jumpTimer, so a higher jumpTimer lets originY go further.
   */
  private void slideUp(Level map,int v){
    int d=actor.originY-map.scrollY-offsetY;
    int b=map.mapHeight-map.scrollY-game.screenHeight;
    if ((d==0)||(b<=0)){
      if (map.scrollY+game.screenHeight<map.mapHeight){
        actor.originY+=(map.scrollVertical(v));
      }else
      if (actor.originY+actor.height-actor.jumpTimer<map.mapHeight){
        actor.originY+=v;
      }
    }else{
      if (d>0){
        if (v+5<d){ //scroll by at most v+5
          d=v+5;
        }
        map.scrollVertical(d);
      }
      actor.originY+=v;
    }
  }
  private void wrapUp(Level map,int velocity){
    map.scrollVertical(velocity);
    actor.originY+=velocity;
    if (actor.originY>map.mapHeight){
      map.scrollY-=map.mapHeight;
      actor.originY-=map.mapHeight;
    }
  }
  /**
   * Vertical counterpart of slideLeft, moving by -v on the Y axis. originY may go down to
   * jumpTimer.
   */
  private void slideDown(Level map,int v){
    int d=map.scrollY+game.screenHeight-actor.originY-offsetY-actor.height;
    if ((d==0)||(map.scrollY<=0)){
      if (map.scrollY>0){
        actor.originY+=(map.scrollVertical(-v));
      }else
      if (actor.originY-actor.jumpTimer>0){
        actor.originY-=v;
      }
    }else{
      if (d>0){
        if (v+5<d){ //scroll by at most v+5
          d=v+5;
        }
        map.scrollVertical(-d);
      }
      actor.originY-=v;
    }
  }
  private void wrapDown(Level map,int vertical){
    map.scrollVertical(-vertical);
    actor.originY-=vertical;
    if (actor.originY<0){
      map.scrollY+=map.mapHeight;
      actor.originY+=map.mapHeight;
    }
  }
  /**
   * option is the game action and key is the raw key code. Nothing happens while the actor is
   * dead.
   */
  public void onKey(int option,int key){
    if (!actor.dead){
      switch (option) {
        case Canvas.UP:
        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.DOWN: {
          steer(option);
        }break;
        case Canvas.FIRE:{
          // Firing needs a ready cooldown, a nonzero flags&0x07 and no pause.
          if ((cooldown<0)&&((actor.flags&0x07)>0x00)&&(!GameUtils.paused)){
            ActorSlot s=new ActorSlot(game,-1,actor.createShot());
            // The new sprite is appended when its flags have no 0xE0 bits and its variant has bit
            // 0 or 1 set. Otherwise it goes to the front of stage.sprites.
            if (!((s.sprite.flags&0xE0)>0x00)&&((s.sprite.variant&0x03)>=1)){
              stage.sprites.addElement(s);
            }else{
              stage.sprites.insertElementAt(s,0);
            }
            cooldown=3;
            // weapon records the last weapon used: 1 for a shot, 2 for a missile, 3 for a bomb.
            weapon=1;
          }
        } break;
        default:{
          switch (key) {
            case Canvas.KEY_NUM9:{
              climb();
            } break;
            case Canvas.KEY_NUM7:{
              descend();
            } break;
            case Canvas.KEY_NUM3:{
              if ((bombs!=0)&&(cooldown<0)&&((actor.flags&0x07)>0x00)&&((!GameUtils.paused))){
                ActorSlot s=new ActorSlot(game,-1,actor.createBomb());
                if (!((s.sprite.flags&0xE0)>0x00)&&((s.sprite.variant&0x03)>=1)){
                  stage.sprites.addElement(s);
                }else{
                  stage.sprites.insertElementAt(s,0);
                }
                bombs--;
                weapon=3;
                cooldown=3;
              }
            } break;
            case Canvas.KEY_NUM1:{
              if ((missiles!=0)&&(cooldown<0)&&((actor.flags&0x07)>0x00)&&(!GameUtils.paused)){
                ActorSlot s=new ActorSlot(game,-1,actor.createMissile(4));
                if (!((s.sprite.flags&0xE0)>0x00)&&((s.sprite.variant&0x03)>=1)){
                  stage.sprites.addElement(s);
                }else{
                  stage.sprites.insertElementAt(s,0);
                }
                missiles--;
                cooldown=3;
                weapon=2;
              }
            } break;
            // These key codes all clear game.running.
            case Canvas.KEY_POUND:
            case -7:
            case -12:
            case -6:{
              game.running=false;
            } break;
            case Canvas.KEY_NUM0:{
              // Pause blocks the three launch keys.
              GameUtils.paused=!GameUtils.paused;
            } break;
          }
        }
      }
    }
  }
  /**
   * Unlike onKey this checks actor for null, so a key released before readState is ignored.
   */
  public void onKeyReleased(int option){
    if ((actor!=null)&&(!actor.dead)){
      switch (option){
        case Canvas.RIGHT:
        case Canvas.UP:
        case Canvas.LEFT:
        case Canvas.DOWN:{
          actor.onKeyReleased(option);
        }break;
      }
    }
  }

  public void steer(int option){
    switch (option){
      case Canvas.UP:{
        actor.accelerate();
      }break;
      case Canvas.LEFT:{
        actor.turnLeft();
        actor.updateSprite();
      }break;
      case Canvas.RIGHT:{
        actor.turnRight();
        actor.updateSprite();
      }break;
      case Canvas.DOWN:{
        actor.decelerate();
      }break;
    }
  }
  /**
   * A negative speed flips the heading by 180 and uses the absolute speed. Heading 270 at speed -2
   * gives a=90 and v=2, which calls slideDown. The diagonals call one horizontal and one vertical
   * step.
   */
  public void advance(){
    if (actor.speed!=0){
      Level map=game.session;
      int a;
      int v;
      if (actor.speed>0){
        a=actor.heading;
        v=actor.speed;
      }else{
        a=actor.heading+(actor.heading<180?180:-180);
        v=-actor.speed;
      }
      if (!GameUtils.wrapMode){
        switch (a){
          case 0:   slideRight(map,v); break;
          case 45:  slideRight(map,v);       slideDown(map,v);    break;
          case 90:  slideDown(map,v); break;
          case 135: slideLeft(map,v);        slideDown(map,v);   break;
          case 180: slideLeft(map,v);   break;
          case 225: slideLeft(map,v);        slideUp(map,v);    break;
          case 270: slideUp(map,v);   break;
          case 315: slideRight(map,v);       slideUp(map,v);   break;
        }
      }else{
        switch (a){
          case 0:   wrapRight(map,v); break;
          case 45:  wrapRight(map,v);        wrapDown(map,v);    break;
          case 90:  wrapDown(map,v); break;
          case 135: wrapLeft(map,v);         wrapDown(map,v);   break;
          case 180: wrapLeft(map,v);   break;
          case 225: wrapLeft(map,v);         wrapUp(map,v);    break;
          case 270: wrapUp(map,v);   break;
          case 315: wrapRight(map,v);        wrapUp(map,v);   break;
        }
      }
      // Together with the next decrement, a tick of movement costs 2 from limit. A limit of 1000
      // therefore lasts 500 moving ticks or 1000 still ones.
      limit--;
    }
    limit--;
    if (limit<1){
      actor.dead=true;
      actor.hp=0;
      actor.updateFrame();
      stage.title="\n"+MenuScreen.text(21,game);
      // The same state 32 is set when the dying animation ends in update.
      game.state=32;
    }
  }
  
  /**
   * Resolves the heading the same way as advance but calls the opposite directions, to step the
   * actor back out of a collision. It does not use up limit.
   */
  public void retreat() {
    Level map=game.session;
    if (actor.speed!=0){
      int a;
      int v;
      if (actor.speed>0){
        a=actor.heading;
        v=actor.speed;
      }else{
        a=actor.heading+(actor.heading<180?180:-180);
        v=-actor.speed;
      }
      if (!GameUtils.wrapMode){
        switch (a){
          case 0:   slideLeft(map,v); break;
          case 45:  slideLeft(map,v);  slideUp(map,v);   break;
          case 90:  slideUp(map,v); break;
          case 135: slideRight(map,v);  slideUp(map,v);   break;
          case 180: slideRight(map,v); break;
          case 225: slideRight(map,v); slideDown(map,v);   break;
          case 270: slideDown(map,v); break;
          case 315: slideLeft(map,v);  slideDown(map,v);   break;
        }
      }else{
        switch (a){
          case 0:   wrapLeft(map,v); break;
          case 45:  wrapLeft(map,v);  wrapUp(map,v);   break;
          case 90:  wrapUp(map,v); break;
          case 135: wrapRight(map,v);  wrapUp(map,v);   break;
          case 180: wrapRight(map,v); break;
          case 225: wrapRight(map,v); wrapDown(map,v);  break;
          case 270: wrapDown(map,v); break;
          case 315: wrapLeft(map,v);  wrapDown(map,v);  break;
        }
      }
    }
  }
  /**
   * Order per tick: height, movement, cooldown, walls (only when flags&0x0C is set and the actor
   * moves), sprite hits, then a clamp to the map's right edge when not wrapping. A dead actor only
   * animates until updateFrame returns true.
   */
  public void update() {
    if (!actor.dead){
      // jumpTimer moves one step per tick toward targetHeight. Going from 5 to 15 takes 10 ticks.
      if (actor.jumpTimer!=actor.targetHeight){
        if (actor.jumpTimer>actor.targetHeight){
          actor.jumpTimer--;
        }else{
          actor.jumpTimer++;
        }
      }
      advance();
      if (cooldown>-1){
        cooldown--;
      }
      if (((actor.flags&0x0C)>0x00)&&(actor.speed!=0)){
        checkWalls();
      }
      checkHits();
      if ((actor.originX+actor.width>stage.game.mapWidth)&&(!GameUtils.wrapMode)){
        actor.originX=stage.game.mapWidth-actor.width;
      }
    }else{
      if (actor.updateFrame()){
        game.state=32;
      }
    }
  }
  /**
   * Scans session.objects from last to first, looking for visible objects that share a variant bit
   * with the actor. barWidth is the actor's extent on both axes. With originX+offsetX=10,
   * w.originX=12 and barWidth=5, b=-2 and b+5=3>0, so the actor overlaps on X. The first overlap
   * on both axes causes one retreat.
   */
  public void checkWalls(){
    for (int q=game.session.objects.size()-1;q>=0;q--){
      Sprite w=(Sprite)game.session.objects.elementAt(q);
      if (((w.variant&actor.variant)>=1)&&(w.visible)){
        int b;
        b=(actor.originX+actor.offsetX)-w.originX;
        if ((b<=0)&&((b+actor.barWidth)>0)||((b>0)&&((b-w.width)<0))){
          b=(actor.originY+actor.offsetY)-w.originY;
          if (((b<=0)&&((b+actor.barWidth)>0))||((b>0)&&((b-w.height)<0))){
            retreat();
            break;
          }
        }
      }
    }
  }
  public void checkHits(){
    Actor s;
    // The first test steps the moving actor back from sprites with any flag bit in 0x081C and
    // skips the damage test for that sprite.
    for (int q=stage.sprites.size()-1;q>=0;q--){
      s=((ActorSlot)stage.sprites.elementAt(q)).sprite;
      if (s!=null){
        if (!s.dead){
          if (((actor.flags&0x0C)>0x00)&&(actor.speed!=0)&&
            ((s.flags&0x081C)>0x00)){
            //first check if bumping into walls
            int b=actor.originX-s.originX;
            if (((b<=0)&&((b+actor.width)>0))||((b>0)&&((b-s.width)<0))){
              b=actor.originY-s.originY;
              if (((b<=0)&&((b+actor.height)>0))||((b>0)&&((b-s.height)<0))){
                retreat();
                continue;
              }
            }
          }
          // Damage needs: no 0x0400 flag, team not 2, a shared variant bit, either no 0x03 flag
          // bits or jumpTimers within 3, a live sprite, and GameUtils.collides returning true.
          if ((s!=null)&&((s.flags&0x0400)<=0x00)&&(s.team!=0x02)&&((s.flags&0x02E3)>=0x00)&&
              ((s.variant&actor.variant)>=0x01)&&((s.flags&0x03)<=0x00||(Math.abs(s.jumpTimer-actor.jumpTimer)<=0x03))&&
                (!s.dead)&&(GameUtils.collides(actor,s)))
          {
            // A sprite whose flags are exactly 0x0200 does no damage. It may set canSkip, and it
            // ends the scan.
            if (s.flags==0x0200){
              if (stage.checkState()==0x01){
                stage.canSkip=true;
              }
              break;
            }
            // Each side loses the other's hit points from before the hit. An actor at 100 hitting
            // a sprite at 30 ends at 70, and the sprite ends at -70.
            int h=s.hp;
            int y=actor.hp;
            actor.hp-=h;
            s.hp-=y;
            if ((s.flags&0x60)>0x00){
              s.kill();
              game.setSoundIndex(0x01);
            }else{
              game.setSoundIndex(0x02);
            }
            // Score counts only sprites without 0x60 bits that drop below 1 hp, adding maxHp/10
            // rounded down (55 gives 5).
            if ((s.hp<0x01)&&((s.flags&0x60)<0x01)){
              s.kill();  
              stage.game.canvas.score+=s.maxHp/10;
            }
            if (actor.hp<0x01){
              // The next update sees dead and plays the death frames.
              actor.dead=true;
            }
          }
        }
      }
    }
  }
}
