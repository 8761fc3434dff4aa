package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor extends Sprite {
	public ActorSlot link; // reference to the ActorSlot object that contains this sprite

	public int hp;
	public int maxHp; // maximum hp
	protected boolean collidable = true; // team 2 units collide with others while set
	public int barWidth;
	public int offsetX;
	public int offsetY;
	protected int heading = 0;
	protected int mode;
	protected int frame;
	protected int frameTick;
	protected int state = 0;
	protected int team;
	public boolean dead = false;
	public int flags = 0;
	public int jumpTimer = 0;
	protected boolean hit = false;
	public int targetHeight = 0;

	/**
	 * Walks the list from the end. With killPlayer set, the push-back check is skipped and only
	 * the damage check runs.
	 */
	protected void collideWith(Vector sprites, boolean updateHP, boolean checkOnly, boolean killPlayer) {
		boolean hitleft = false;
		// loop downwards from the end to allow removal of colliding items
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Actor sprite = ((ActorSlot) sprites.elementAt(i)).sprite;
			if (sprite == null || sprite.equals(this)) continue;

			if (!killPlayer) {
				// only while moving forward; a sprite in the way pushes this one back
				if ((flags & 0xc) > 0 && (sprite.flags & 0x81c) > 0 && !hitleft
						&& flags != sprite.flags && ((Enemy) this).speed > 0) {
					// This is an axis overlap test on the origins; the vertical test below uses
					// the same form.
					int ret = originX - sprite.originX;
					if ((ret <= 0 && ret + width > 0) || (ret > 0 && ret - sprite.width < 0)) {
						ret = originY - sprite.originY;
						if ((ret <= 0 && ret + height > 0) || (ret > 0 && ret - sprite.height < 0)) {
							((Enemy) this).moveBackward();
							hitleft = true;
							continue;
						}
					}
				}

				if (checkOnly) continue;
			}
			// end of avoidance detection

			// begin of actual collision check, only hostile sprites can collide each other
			if (sprite.team != this.team &&
					(((sprite.variant & variant) >= 1) || sprite.flags == 1024)) {
				if ((flags & 0xe0) <= 0 || (sprite.flags & 0xe0) <= 0) {
					// skip this section of code when 2 characters are not in the same jump-level
					if (!((sprite.flags & 3) > 0 && (flags & 3) > 0) || Math.abs(sprite.jumpTimer - this.jumpTimer) <= 5) {
						if ((flags & 0x80) <= 0 || dead) {
							if (!sprite.dead) {
								// now lets check for collision
								if (GameUtils.collides(this, sprite)) {
									// lets compute for damages received in this contact
									if ((sprite.flags & 0x8ff) > 0) {
										// Each side loses the other's hp as it was before this
										// contact; ownHp holds this sprite's hp before it is reduced.
										// For example, 30 against 50 leaves this at -20 (when
										// updateHP) and the other at 20.
										int otherHp = sprite.hp;
										int ownHp = hp;
										// compute damage and kill if HP reaches zero
										if (updateHP) hp -= otherHp;
										sprite.hp -= ownHp;
										if ((sprite.flags & 0x60) > 0) {
											sprite.kill();
											if (sprite.visible) game.setSoundIndex(1);
										}
										if (sprite.hp <= 0 && (sprite.flags & 0x60) < 1) {
											sprite.kill();
											// award score for the destroyed sprite
											game.score += sprite.maxHp / 10;
										}
										// kill this sprite if necessary
										if ((flags & 0x60) > 0 || hp <= 0) {
											if (this.visible && (flags & 0x60) > 0) {
												game.setSoundIndex(1);
											}
											kill();
											// Stop once this sprite is killed, so a dead sprite
											// takes no further contacts this pass.
											break;
										}
									} else if (link != null && (link.slotFlags & 0x18) > 0 && sprite.link != null
											&& (sprite.link.slotFlags & 0x18) > 0) {
										game.session.stage.onCollision(this, sprite);
									}
								}
							}
						}
					}
				}
			} // end of collision check
		}
	}

	protected void checkHits(Vector sprites) {
		// loop downwards from the end to allow removal of colliding items
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Actor sprite = ((ActorSlot) sprites.elementAt(i)).sprite;
			if (sprite != null && sprite.flags == 1024 && sprite.link != null && (sprite.link.slotFlags & 0x10) > 0) {
				if (GameUtils.collides(this, sprite)) {
					game.session.stage.onCollision(this, sprite);
				}
			}
		}
	}

	public Actor(GameCanvas game) {
		super(game);
		frame = -1;
		frameTick = -1;
	}

	public Actor(GameCanvas game, int flags, int variant, int team, int mode, int hp, int x, int y, int w, int h,
			String imageKey, int heading) {
		super(game, x, y, w, h, imageKey, heading / 45, variant);
		frame = -1;
		frameTick = -1;
		this.heading = heading;
		this.hp = hp;
		maxHp = this.hp;
		this.flags = flags;
		this.team = team;
		this.mode = mode;
		state = 7;
		// Integer division runs first, so width 42 gives 32, and offsetX is then 5.
		barWidth = width / 5 * 4;
		offsetX = (width - barWidth) / 2;
		offsetY = offsetX;
	}

	public void move() {
		// update position
		originX -= halfWidth;
		originY -= height / 2;
	}

	public void draw(Graphics g) {
		if (!checkVisible()) return;

		if (frame > -1) {
			applyClip(g);
			g.drawImage(game.images.yImage, x - (width * frame), y, Graphics.TOP | Graphics.LEFT);
		} else {
			if ((flags & 0x1b) > 0) drawHealthBar(g);

			applyClip(g);
			// pick from different animations according to the sprite type
			if (type > 9) {
				// Types 10 and above take the second row of the strip. Type 12 uses column 2.
				x -= (type - 10) * width;
				y -= height;
			} else x -= type * width;
			g.drawImage(game.images.getImage(imageKey), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawHealthBar(Graphics g) {
		g.setClip(x, y - 5 - jumpTimer, width, 3);
		g.setColor(0, 0, 0);
		g.fillRect(x, y - 5 - jumpTimer, width, 3);

		g.setColor(255, 255, 255);
		g.fillRect(x + 1, y - 4 - jumpTimer, width - 2, 1);

		if (team == 1) g.setColor(255, 0, 0);
		else g.setColor(0, 255, 0);
		// The fill is proportional to hp/maxHp, so maxHp must not be zero. For example, hp 25,
		// maxHp 100 and width 42 give 10 px.
		g.fillRect(x + 1, y - 4 - jumpTimer, (hp * (width - 2)) / maxHp, 1);
	}

	public boolean updateFrame() {
		if (mode == 2) {
			// When frame passes state (7 from the full constructor), the sprite leaves the list.
			if (frame > state) {
				removeFromList();
				return true;
			} else if (jumpTimer > 0 && (flags & 3) > 0) {
				// During jump dont animate.
				jumpTimer--;
			} else {
				// The death animation advances one frame every second tick.
				if (++frameTick > 1) {
					frame++;
					frameTick = 0;
				}

				// expand the dye frame
				if (frame == 0 && frameTick == 0) {
					if (this.visible && (flags & 0x60) <= 0) {
						game.vibrate();
						game.setSoundIndex(3);
					}
					originX += (width - 32) / 2;
					originY += (height - 32) / 2;
					width = height = barWidth = 32;
				}
			}
			return false;
		}

		removeFromList();
		return true;
	}
	
	public void clipTo(Graphics g, int addx, int addy, int limit) {
		int w = width;
		int h = height;
		int x;
		int y;
		// Negative coordinates are clamped to 0 and the clip shrinks to match. x -5 with width 20
		// clips from 0 with width 15.
		if (this.x < 0) {
			x = 0;
			w += this.x;
		} else x = this.x;
		if (this.y < 0) {
			y = 0;
			h += this.y;
		} else y = this.y;
		g.setClip(x + addx, y + addy, w, h);
	}

	// A sprite that does not steer ignores these; Enemy overrides them.
	public void turnRight() {
	}

	public void turnLeft() {
	}

	public void accelerate() {
	}

	public void decelerate() {
	}

	protected void updateSprite() {
	}

	public void kill() {
		if (!dead) dead = true;
	}

	protected void removeFromList() {
		if (link != null) {
			// The stage is notified only for slots with nonzero flags, and before removal.
			if (link.slotFlags != 0) game.session.stage.onSpriteRemoved(link);
			game.session.stage.sprites.removeElement(link);
		}
	}

	protected int getCenterX() {
		return originX + halfWidth;
	}

	protected int getCenterY() {
		return originY + height / 2;
	}

	public void update() {
		if (dead) {
			// dead, do the animation
			updateFrame();
		} else if (team == 2) {
			if ((flags & 0x810) > 0) {
				collideWith(game.session.stage.sprites, true, false, true);
			}
		}
	}
}
