/*
 * An Enemy with a limited life. The constructor passes 0x02 to the super constructor and then
 * replaces flags, and the flag value chooses the shadow offset and state. Effects with any 0x60
 * flag bit spend speed from a lifetime of 100 on each update. The others count jumpTimer down from
 * ttl, and on expiry become collidable with variant 3 and check stage sprites while their death
 * frames run. Invisible, non-aggressive effects remove themselves.
 */
package unnamed;

public class Effect extends Enemy
{
  /**
   * At speed 4 this lasts 26 updates, since lifetime must fall below zero (100-4*26=-4).
   */
  private int lifetime=100;
  public Effect(GameCanvas game,int flags,int variant,int team,int x,int y,int hp,int speed,int heading,boolean aggressive,String imageKey,int width,int height,int ttl) {
    super(game,0x02,variant,team,0x02,hp,x,y,width,height,imageKey,speed,heading,aggressive);
    this.flags=flags;
    visible=true;
    jumpTimer=ttl;
    switch (flags){
      case 0x80:{
        shadowOffset=13;
      } break;
      case 0x40:{
        state=3;
        if ("m".equals(imageKey)){
          shadowOffset=39;
          hoverHeight=26;
        }else{
          shadowOffset=13;
        }
      } break;
      case 0x20:{
        state=-2;
        shadowOffset=5;
      } break;
      default:{
        
      }
    }
    move();
  }

  public void update(){
    if ((flags&0x60)>0){
      if (!dead){
        updateAI();
        lifetime-=speed;
        if (lifetime<0){
          dead=true;
        }
        if ((!visible)&&(!aggressive)){
          removeFromList();
        }
      }else{
        updateFrame();
      }
    }else{
      if (!dead){
        updateAI();
        jumpTimer--;
        if (jumpTimer<=0){
          dead=true;
          collidable=true;
          variant=3;
        }
        if ((!visible)&&(!aggressive)){
          removeFromList();
        }
      }else{
        collideWith(game.session.stage.sprites,false,false,false);
        updateFrame();
      }
    }
  }
}
