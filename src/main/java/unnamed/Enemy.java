/*
 * Runs one computer-controlled sprite on a map that can wrap at its edges. update counts down the
 * shot cooldown and then calls updateAI, which uses the team and flag bits to pick one behaviour:
 * follow the queue in link.waypoints, chase link.target, search for a target, or move straight and
 * leave the list once off screen. Movement helpers add speed to originX/originY along one of eight
 * headings. steerToward turns at most 45 degrees per call and sets turnDelay, so turns are spread
 * over several frames. When pursue finds the enemy already facing its target it calls shoot, which
 * builds a projectile and adds it to the stage list. The fields nextHeading, turnDelay,
 * shootCooldown and hit carry state between these calls, and heading must stay one of the eight
 * multiples of 45 for any movement switch to act.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy keeps its heading as degrees in steps of 45, where 0 moves along +X, 90
 * along -Y, 180 along -X and 270 along +Y. Position is originX/originY in map space; x/y are
 * screen positions derived from the session scroll.
 */
public class Enemy extends Actor
{
    /**
     * Distance added to originX/originY per move. decelerate can bring it to -1 for flags other
     * than 1, and a negative speed moves the sprite backwards.
     */
    protected int speed;
    /**
     * Upper bound that accelerate checks before adding to speed.
     */
    protected int maxSpeed;
    /**
     * Firing switch; pursue only calls shoot while this is true.
     */
    public boolean enabled;
    /**
     * Counts search-branch calls in updateAI. Starting from 5 it goes below 0 on the sixth call,
     * findTarget runs and the count resets to 5, so a search happens every sixth call.
     */
    protected int retargetTimer;
    /**
     * A value of -1 means ready to fire. shoot sets 40 and update takes off one per frame, so the
     * next shot is possible about 41 updates later.
     */
    protected int shootCooldown;
    /**
     * Frames that pursue waits after a turn or a height step before it steers or fires again. The
     * starting value of -1 lets the first call steer at once.
     */
    protected int turnDelay;
    /**
     * Pixels the main image is lifted on screen, 46 for flags 4 and 8.
     */
    public int hoverHeight;
    /**
     * Pixels the shadow copy is lifted in draw, 23 for flags 1 and 2.
     */
    public int shadowOffset;
    public int weaponFlags;
    public int shieldFlags;
    /**
     * When true, pursue keeps a target beyond 110 pixels, updateAI runs even while off screen, and
     * straight-moving sprites are not removed at the screen edge.
     */
    protected boolean aggressive;
    /**
     * Heading that steerToward aims for, or -1 for none. updateAI moves the enemy forward only
     * while this is -1 or equal to heading, so turning and moving do not happen together.
     */
    protected int nextHeading;
    /**
     * Switches between 0 and 1 on each draw for flags 2 to pick the overlay frame.
     */
    private int scrollPhase;

    /**
     * Sets the same defaults as the full constructor but leaves flags, speed and the sprite frame
     * to the Actor constructor and later code.
     */
    public Enemy(final GameCanvas game) {
        super(game);
        this.speed = 0;
        this.retargetTimer = 5;
        this.shootCooldown = -1;
        this.turnDelay = -1;
        this.nextHeading = -1;
        this.aggressive = false;
        this.enabled = true;
        this.hoverHeight = 0;
        this.shadowOffset = 0;
        this.weaponFlags = 0;
        this.shieldFlags = 0;
        this.scrollPhase = 0;
    }

    /**
     * Speed starts at maxSpeed, so a new enemy moves at full speed. The flags then set the shadow,
     * hover and weapon values, and updateSprite picks the frame for the heading given to Actor.
     */
    public Enemy(final GameCanvas game, final int flags, final int variant, final int team, final int mode, final int hp, final int x, final int y, final int width, final int height, final String imageKey, final int maxSpeed, final int heading, final boolean aggressive) {
        super(game, flags, variant, team, mode, hp, x, y, width, height, imageKey, heading);
        this.speed = 0;
        this.retargetTimer = 5;
        this.shootCooldown = -1;
        this.turnDelay = -1;
        this.nextHeading = -1;
        this.aggressive = false;
        this.enabled = true;
        this.hoverHeight = 0;
        this.shadowOffset = 0;
        this.weaponFlags = 0;
        this.shieldFlags = 0;
        this.scrollPhase = 0;
        this.maxSpeed = maxSpeed;
        this.speed = maxSpeed;
        // Only the exact values 1, 2, 4 and 8 match here, so a combination of bits keeps every
        // default.
        switch (this.flags) {
            case 1: {
                this.shadowOffset = 23;
                this.weaponFlags = 64;
                this.shieldFlags = 128;
                break;
            }
            case 2: {
                this.shadowOffset = 23;
                this.weaponFlags = 64;
                this.shieldFlags = 128;
                // speed was already set from the argument, so the cap of 3 only limits later
                // accelerate calls.
                this.maxSpeed = 3;
                break;
            }
            case 4: {
                this.hoverHeight = 46;
                this.weaponFlags = 64;
                this.shieldFlags = 64;
                break;
            }
            case 8: {
                this.hoverHeight = 46;
                break;
            }
        }
        // Variant 4 starts raised, with jumpTimer and its targetHeight both 10, so pursue sees
        // no pending height change.
        if (this.variant == 4) {
            this.jumpTimer = 10;
            this.targetHeight = this.jumpTimer;
        }
        this.aggressive = aggressive;
        this.state = 6;
        // Runs after super has stored heading, so the first frame drawn matches the starting
        // direction.
        this.updateSprite();
    }

    @Override
    public void turnRight() {
        this.heading += 45;
        // The equality test works only because heading is always a multiple of 45, for example 315
        // + 45 = 360 becomes 0.
        if (this.heading == 360) {
            this.heading = 0;
        }
        this.updateSprite();
    }

    @Override
    public void turnLeft() {
        this.heading -= 45;
        if (this.heading < 0) {
            // Brings -45 back into range, so 0 turned left becomes 315.
            this.heading += 360;
        }
        this.updateSprite();
    }

    @Override
    public void accelerate() {
        if (this.speed < this.maxSpeed) {
            // Flags 1 speeds up in steps of 2, every other flag value in steps of 1.
            this.speed += ((this.flags == 1) ? 2 : 1);
        }
    }

    /**
     * Scans from the last obstacle to the first and tests only those that share a variant bit with
     * this enemy. This sprite's box starts at origin plus offsetX/offsetY and is barWidth wide on
     * both axes, while the other box uses its own width and height. Example: a start of 100
     * against another at 110 gives dx = -10, which overlaps only when barWidth exceeds 10. The
     * first overlap undoes one step with moveBackward and ends the scan.
     */
    public void checkCollisions(final Vector obstacles) {
        for (int i = obstacles.size() - 1; i >= 0; --i) {
            final Sprite other = (Sprite) obstacles.elementAt(i);
            if ((other.variant & this.variant) >= 1) {
                final int dx = this.originX + this.offsetX - other.originX;
                if ((dx <= 0 && dx + this.barWidth > 0) || (dx > 0 && dx - other.width < 0)) {
                    final int dy = this.originY + this.offsetY - other.originY;
                    if ((dy <= 0 && dy + this.barWidth > 0) || (dy > 0 && dy - other.height < 0)) {
                        this.moveBackward();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Wraps the position around the map with 3 pixels of slack. When the far edge sticks more than
     * 3 past the map size, the origin moves back by one map length; when the origin is below -3,
     * it moves forward by one map length. Each axis is checked on its own.
     */
    private void wrapPosition() {
        if (this.originY + this.height - 3 > this.game.session.mapHeight) {
            this.originY -= this.game.session.mapHeight;
        }
        else if (this.originY < -3) {
            this.originY += this.game.session.mapHeight;
        }
        if (this.originX + this.width - 3 > this.game.session.mapWidth) {
            this.originX -= this.game.session.mapWidth;
        }
        else if (this.originX < -3) {
            this.originX += this.game.session.mapWidth;
        }
    }

    public void draw(final Graphics graphics) {
        if (this.checkVisible()) {
            // A frame index of 0 or more draws from the yImage strip: the strip is shifted left by
            // width*frame and lifted by jumpTimer. Any other value draws the normal heading image
            // with its optional shadow and overlay.
            if (this.frame > -1) {
                this.applyClip(graphics);
                graphics.drawImage(this.game.images.yImage, this.x - this.width * this.frame, this.y - this.jumpTimer, Graphics.TOP | Graphics.LEFT);
            }
            else {
                // With any 0x83 flag, and only while shadows are on, a shadow copy is
                // drawn shifted right and down by jumpTimer and lifted by shadowOffset.
                if ((this.flags & 0x83) > 0 && GameUtils.shadowsOn) {
                    this.clipTo(graphics, this.jumpTimer, this.jumpTimer, 0);
                    graphics.drawImage(this.game.images.getImage(this.imageKey), this.x - this.scrollOffset + this.jumpTimer, this.y + this.jumpTimer - this.shadowOffset, Graphics.TOP | Graphics.LEFT);
                }
                // The main image sits at the screen position, lifted by both hoverHeight and the
                // current jump height.
                this.clipTo(graphics, 0, -this.jumpTimer, 0);
                graphics.drawImage(this.game.images.getImage(this.imageKey), this.x - this.scrollOffset, this.y - this.hoverHeight - this.jumpTimer, Graphics.TOP | Graphics.LEFT);
                if (this.flags == 2) {
                    // scrollPhase changes before drawing, so the first draw uses overlay frame 1
                    // and later draws switch between frames 1 and 0.
                    if (this.scrollPhase == 1) {
                        --this.scrollPhase;
                    }
                    else {
                        ++this.scrollPhase;
                    }
                    graphics.drawImage(this.game.images.lImage, this.x - this.width * this.scrollPhase, this.y - this.jumpTimer, Graphics.TOP | Graphics.LEFT);
                }
                // Sprites with any 0xE0 bit get no health bar.
                if ((this.flags & 0xE0) < 1) {
                    this.drawHealthBar(graphics);
                }
            }
        }
    }

    /**
     * Called only while link.target is null. For team 1, the HUD actor within 110 on both axes
     * comes first. Otherwise the stage list is walked from the end and the first sprite within 100
     * is taken, skipping team 4, this enemy's own team and sprites with an 0xE0 bit. If nothing
     * matches, link.target is left as it was.
     */
    private void findTarget() {
        if (this.team == 1 && this.isNear(110, this.game.session.stage.hud.actor)) {
            this.link.target = this.game.session.stage.hud.actor;
        }
        else {
            for (int i = this.game.session.stage.sprites.size() - 1; i >= 0; --i) {
                final ActorSlot actorSlot = (ActorSlot) this.game.session.stage.sprites.elementAt(i);
                if (actorSlot.sprite.team != 4 && this.team != actorSlot.sprite.team && (actorSlot.sprite.flags & 0xE0) <= 0 && this.isNear(100, actorSlot.sprite)) {
                    this.link.target = actorSlot.sprite;
                    break;
                }
            }
        }
    }

    public void shoot(final int targetVariant, boolean preferShot) {
        ActorSlot actorSlot = null;
        if (this.shootCooldown < 0) {
            // The remainder keeps nextInt()'s sign, so roll falls in -9..9. Only 9 uses
            // chooseWeapon, 5..8 use createShot, and every other roll returns without firing and
            // without setting the cooldown, so the next call rolls again.
            final int roll = this.game.random.nextInt() % 10;
            if (roll > 8) {
                actorSlot = new ActorSlot(this.game, -1, this.chooseWeapon(targetVariant, preferShot));
            }
            else {
                if (roll <= 4) {
                    return;
                }
                actorSlot = new ActorSlot(this.game, -1, this.createShot());
            }
            // Projectiles with an 0xE0 flag bit, or with no 0x3 variant bit, go to the front of
            // the stage list and the rest go to the end. Loops such as findTarget walk the list
            // from the end, so this changes the order in which they reach each sprite.
            if ((actorSlot.sprite.flags & 0xE0) > 0 || (actorSlot.sprite.variant & 0x3) < 1) {
                this.game.session.stage.sprites.insertElementAt(actorSlot, 0);
            }
            else {
                this.game.session.stage.sprites.addElement(actorSlot);
            }
            this.shootCooldown = 40;
        }
    }

    public Enemy createShot() {
        // Builds a fast "x" projectile at the enemy's centre: it keeps the team, heading and
        // aggressive setting, moves at speed + 5 and takes jumpTimer as its height.
        return new Effect(this.game, 32, 7, this.team, this.getCenterX(), this.getCenterY(), 100, this.speed + 5, this.heading, this.aggressive, "x", 5, 5, this.jumpTimer);
    }

    /**
     * Returns null for flags other than 1, 2 and 4; chooseWeapon calls it only for those values.
     */
    public Enemy createMissile(final int index) {
        Enemy enemy;
        // Flags 1 and 2 give the same missile at speed + 3; flags 4 gives it at speed + 2.
        switch (this.flags) {
            default: {
                enemy = null;
                break;
            }
            case 1: {
                enemy = new Effect(this.game, 64, 4, this.team, this.getCenterX(), this.getCenterY(), 500, this.speed + 3, this.heading, this.aggressive, "m", 13, 13, this.jumpTimer);
                break;
            }
            case 2: {
                enemy = new Effect(this.game, 64, 4, this.team, this.getCenterX(), this.getCenterY(), 500, this.speed + 3, this.heading, this.aggressive, "m", 13, 13, this.jumpTimer);
                break;
            }
            case 4: {
                enemy = new Effect(this.game, 64, 4, this.team, this.getCenterX(), this.getCenterY(), 500, this.speed + 2, this.heading, this.aggressive, "m", 13, 13, this.jumpTimer);
                break;
            }
        }
        return enemy;
    }

    /**
     * Null for flags other than 1, 2 and 4, as with createMissile.
     */
    public Enemy createBomb() {
        Enemy enemy;
        switch (this.flags) {
            default: {
                enemy = null;
                break;
            }
            case 1: {
                enemy = new Effect(this.game, 128, 4, this.team, this.getCenterX(), this.getCenterY(), 150, this.speed + 1, this.heading, this.aggressive, "z", 13, 13, this.jumpTimer);
                break;
            }
            case 2: {
                // When the enemy is stopped, speed + 2 is replaced by a fixed 3.
                enemy = new Effect(this.game, 128, 4, this.team, this.getCenterX(), this.getCenterY(), 150, (this.speed == 0) ? 3 : (this.speed + 2), this.heading, this.aggressive, "z", 13, 13, this.jumpTimer);
                break;
            }
            case 4: {
                // Flags 4 uses a fixed speed of 4 and constructor values unlike those of flags 1
                // and 2.
                enemy = new Effect(this.game, 64, 2, this.team, this.getCenterX(), this.getCenterY(), 500, 4, this.heading, this.aggressive, "z", 13, 13, this.jumpTimer);
                break;
            }
        }
        return enemy;
    }

    /**
     * Bit 0x4 of the target's variant picks the "m" shot; flags 1 and 2 fall back to createShot
     * when preferShot is set, and flags 4 never does.
     */
    public Enemy chooseWeapon(final int targetVariant, final boolean preferShot) {
        switch (this.flags) {
            default: {
                // For any other flags, an "m" or "z" projectile is built here directly instead of
                // through the helpers that would return null. Example: targetVariant 6 has bit 0x4
                // set, so the shot is "m" with the variant argument 4; targetVariant 2 gives "z"
                // with 2.
                return new Effect(this.game, 64, ((targetVariant & 0x4) > 0) ? 4 : 2, this.team, this.getCenterX(), this.getCenterY(), 500, this.speed + 3, this.heading, this.aggressive, ((targetVariant & 0x4) > 0) ? "m" : "z", 13, 13, this.jumpTimer);
            }
            case 1:
            case 2: {
                if ((targetVariant & 0x4) > 0) {
                    return this.createMissile(0);
                }
                if (preferShot) {
                    return this.createShot();
                }
                return this.createBomb();
            }
            case 4: {
                if ((targetVariant & 0x4) > 0) {
                    return this.createMissile(0);
                }
                return this.createBomb();
            }
        }
    }

    private boolean isNear(final int range, final Sprite sprite) {
        // A square test with strict bounds, so with range 100 an offset of exactly 100 on either
        // axis counts as not near.
        return Math.abs(this.originX - sprite.originX) < range && Math.abs(this.originY - sprite.originY) < range;
    }

    // Moves along the heading while on screen; false once the sprite is out of view.
    private boolean stepInBounds() {
        // Screen position is worked out before moving, so the early checks stop the step only when
        // the sprite is already past the screen edge it is heading toward.
        this.x = this.originX - this.game.session.scrollX;
        this.y = this.originY - this.game.session.scrollY;
        switch (this.heading) {
            case 0: {
                if (this.x > GameCanvas.screenWidth) {
                    return false;
                }
                this.originX += this.speed;
                break;
            }
            case 45: {
                if (this.x > GameCanvas.screenWidth || this.y + this.height < 0) {
                    return false;
                }
                this.originX += this.speed;
                this.originY -= this.speed;
                break;
            }
            case 90: {
                if (this.y + this.height < 0) {
                    return false;
                }
                this.originY -= this.speed;
                break;
            }
            case 135: {
                if (this.x + this.width < 0 || this.y + this.height < 0) {
                    return false;
                }
                this.originX -= this.speed;
                this.originY -= this.speed;
                break;
            }
            case 180: {
                if (this.x + this.width < 0) {
                    return false;
                }
                this.originX -= this.speed;
                break;
            }
            case 225: {
                if (this.x + this.width < 0 || this.y > GameCanvas.screenHeight) {
                    return false;
                }
                this.originX -= this.speed;
                this.originY += this.speed;
                break;
            }
            case 270: {
                if (this.y > GameCanvas.screenHeight) {
                    return false;
                }
                this.originY += this.speed;
                break;
            }
            case 315: {
                if (this.x > GameCanvas.screenWidth || this.y > GameCanvas.screenHeight) {
                    return false;
                }
                this.originX += this.speed;
                this.originY += this.speed;
                break;
            }
        }
        this.x = this.originX - this.game.session.scrollX;
        this.y = this.originY - this.game.session.scrollY;
        // Takes the screen position again after the move and reports whether any part of the
        // sprite still overlaps the screen. Example: heading 180, width 20, speed 6, x = -15: the
        // first check passes because -15 + 20 = 5, the move gives x = -21, and -21 + 20 = -1
        // returns false. Headings that are not multiples of 45 leave the position unchanged.
        return this.x <= GameCanvas.screenWidth && this.x + this.width >= 0 && this.y <= GameCanvas.screenHeight && this.y + this.height >= 0;
    }

    // Moves one step along the heading; false when a map edge was crossed.
    private boolean canMoveForward() {
        // The step is always applied and never rolled back, so the caller must wrap or turn when
        // false is returned. For 45, 135 and 225 the Y step runs even after X has crossed an edge;
        // for 315 an X crossing returns before the Y step.
        boolean b = true;
        switch (this.heading) {
            case 0: {
                this.originX += this.speed;
                if (this.originX + this.width > this.game.session.mapWidth) {
                    return false;
                }
                break;
            }
            case 45: {
                this.originX += this.speed;
                if (this.originX + this.width > this.game.session.mapWidth) {
                    b = false;
                }
                this.originY -= this.speed;
                if (this.originY < 0) {
                    return false;
                }
                break;
            }
            case 90: {
                this.originY -= this.speed;
                if (this.originY < 0) {
                    return false;
                }
                break;
            }
            case 135: {
                this.originX -= this.speed;
                if (this.originX < 0) {
                    b = false;
                }
                this.originY -= this.speed;
                if (this.originY < 0) {
                    return false;
                }
                break;
            }
            case 180: {
                this.originX -= this.speed;
                if (this.originX < 0) {
                    return false;
                }
                break;
            }
            case 225: {
                this.originX -= this.speed;
                if (this.originX < 0) {
                    b = false;
                }
                this.originY += this.speed;
                if (this.originY + this.height > this.game.session.mapHeight) {
                    return false;
                }
                break;
            }
            case 270: {
                this.originY += this.speed;
                if (this.originY + this.height > this.game.session.mapHeight) {
                    return false;
                }
                break;
            }
            case 315: {
                this.originX += this.speed;
                if (this.originX + this.width > this.game.session.mapWidth) {
                    return false;
                }
                this.originY += this.speed;
                if (this.originY + this.height > this.game.session.mapHeight) {
                    return false;
                }
                break;
            }
        }
        return b;
    }

    /**
     * Moves one step with no edge check and always returns true; callers rely on wrap mode, being
     * aggressive, or their own wrapping to bring the position back onto the map.
     */
    private boolean moveForward() {
        switch (this.heading) {
            case 0: {
                this.originX += this.speed;
                break;
            }
            case 45: {
                this.originX += this.speed;
                this.originY -= this.speed;
                break;
            }
            case 90: {
                this.originY -= this.speed;
                break;
            }
            case 135: {
                this.originX -= this.speed;
                this.originY -= this.speed;
                break;
            }
            case 180: {
                this.originX -= this.speed;
                break;
            }
            case 225: {
                this.originX -= this.speed;
                this.originY += this.speed;
                break;
            }
            case 270: {
                this.originY += this.speed;
                break;
            }
            case 315: {
                this.originX += this.speed;
                this.originY += this.speed;
                break;
            }
        }
        return true;
    }

    /**
     * The exact reverse of moveForward, so it cancels one step only while heading and speed are
     * unchanged since that step.
     */
    protected void moveBackward() {
        switch (this.heading) {
            case 0: {
                this.originX -= this.speed;
                break;
            }
            case 45: {
                this.originX -= this.speed;
                this.originY += this.speed;
                break;
            }
            case 90: {
                this.originY += this.speed;
                break;
            }
            case 135: {
                this.originX += this.speed;
                this.originY += this.speed;
                break;
            }
            case 180: {
                this.originX += this.speed;
                break;
            }
            case 225: {
                this.originX += this.speed;
                this.originY -= this.speed;
                break;
            }
            case 270: {
                this.originY -= this.speed;
                break;
            }
            case 315: {
                this.originX -= this.speed;
                this.originY -= this.speed;
                break;
            }
        }
    }

    // Turns one 45-degree step toward the target offset; true once already facing it.
    private boolean steerToward(final int dx, final int dy, final int absDx, final int absDy) {
        // dx and dy are this position minus the target, so dx > 0 means the target lies toward -X
        // (180) and dy < 0 means it lies toward +Y (270).
        boolean turned = false;
        final int tolerance = 2;
        this.nextHeading = -1;
        // The near-diagonal test comes first, so very small offsets also count as diagonal: dx =
        // dy = 0 falls to the last case and aims for 135.
        if (Math.abs(absDy - absDx) < tolerance) {
            if (dx < 0) {
                if (dy < 0) {
                    if (this.heading != 315) {
                        if (this.heading > 135) {
                            this.turnRight();
                        }
                        else {
                            this.turnLeft();
                        }
                        turned = true;
                    }
                    this.nextHeading = 315;
                }
                else {
                    if (this.heading != 45) {
                        if (this.heading <= 225 && this.heading >= 45) {
                            this.turnLeft();
                        }
                        else {
                            this.turnRight();
                        }
                        turned = true;
                    }
                    this.nextHeading = 45;
                }
            }
            else if (dy < 0) {
                if (this.heading != 225) {
                    if (this.heading > 45 && this.heading < 225) {
                        this.turnRight();
                    }
                    else {
                        this.turnLeft();
                    }
                    turned = true;
                }
                this.nextHeading = 225;
            }
            else {
                if (this.heading != 135) {
                    if (this.heading <= 315 && this.heading >= 135) {
                        this.turnLeft();
                    }
                    else {
                        this.turnRight();
                    }
                    turned = true;
                }
                this.nextHeading = 135;
            }
        }
        else if (absDy < tolerance) {
            if (dx < 0) {
                if (this.heading != 0) {
                    // For the horizontal and vertical cases, the turn direction is the shorter way
                    // round, judged from heading ranges. When facing exactly away from the target,
                    // the sign of the other offset decides the direction.
                    if (this.heading <= 180 && (this.heading != 180 || dy <= 0)) {
                        this.turnLeft();
                    }
                    else {
                        this.turnRight();
                    }
                    turned = true;
                }
                this.nextHeading = 0;
            }
            else if (dx > 0) {
                if (this.heading != 180) {
                    if (this.heading <= 180 && (this.heading != 0 || dy >= 0)) {
                        this.turnRight();
                    }
                    else {
                        this.turnLeft();
                    }
                    turned = true;
                }
                this.nextHeading = 180;
            }
        }
        else if (absDx < tolerance) {
            if (dy < 0) {
                if (this.heading != 270) {
                    if ((this.heading == 90 && dx > 0) || (this.heading > 90 && this.heading < 270)) {
                        this.turnRight();
                    }
                    else {
                        this.turnLeft();
                    }
                    turned = true;
                }
                this.nextHeading = 270;
            }
            else if (dy > 0) {
                if (this.heading != 90) {
                    if ((this.heading == 270 && dx > 0) || (this.heading > 90 && this.heading < 270)) {
                        this.turnLeft();
                    }
                    else {
                        this.turnRight();
                    }
                    turned = true;
                }
                this.nextHeading = 90;
            }
        }
        else {
            // Offsets that are not close to an axis or a diagonal are sorted by absDx*100/absDy.
            // Example: dx = -30, dy = -40 gives 75, which falls in the diagonal band, and both
            // offsets are negative, so the aim is 315.
            final int ratio = absDx * 100 / absDy;
            if (ratio > 58 && ratio < 173) {
                if (dx > 0 && dy > 0) {
                    this.nextHeading = 135;
                }
                else if (dx > 0 && dy < 0) {
                    this.nextHeading = 225;
                }
                else if (dx < 0 && dy < 0) {
                    this.nextHeading = 315;
                }
                else {
                    this.nextHeading = 45;
                }
            }
            else if (ratio <= 58) {
                if (dx > 0 && dy > 0) {
                    this.nextHeading = 90;
                }
                else if (dx > 0 && dy < 0) {
                    this.nextHeading = 270;
                }
                else if (dx < 0 && dy < 0) {
                    this.nextHeading = 270;
                }
                else {
                    this.nextHeading = 90;
                }
            }
            else if (ratio >= 173) {
                if (dx > 0 && dy > 0) {
                    this.nextHeading = 180;
                }
                else if (dx > 0 && dy < 0) {
                    this.nextHeading = 180;
                }
                else if (dx < 0 && dy < 0) {
                    this.nextHeading = 0;
                }
                else {
                    this.nextHeading = 0;
                }
            }
            if (this.nextHeading != -1) {
                // Folds the difference into -180..180 to choose the shorter turn. Example: heading
                // 0 and target heading 315 give 315, then -45, so the enemy turns left to 315. A
                // difference of exactly 180 turns right.
                int delta = this.nextHeading - this.heading;
                if (delta > 180) {
                    delta -= 360;
                }
                else if (delta < -180) {
                    delta += 360;
                }
                if (delta < 0) {
                    this.turnLeft();
                    turned = true;
                }
                else if (delta > 0) {
                    this.turnRight();
                    turned = true;
                }
            }
        }
        if (turned) {
            switch (this.flags) {
                case 1: {
                    // The remainder of nextInt keeps its sign, so flags 1 waits 1 to 19 frames,
                    // flags 2 waits 2 to 14, and everything else waits 10.
                    this.turnDelay = 10 + this.game.random.nextInt() % 10;
                    break;
                }
                case 2: {
                    this.turnDelay = 8 + this.game.random.nextInt() % 7;
                    break;
                }
                default: {
                    this.turnDelay = 10;
                    break;
                }
            }
        }
        // Only one 45-degree step happens per call, so this is true only when the heading already
        // matched or that single step reached it.
        return this.nextHeading == this.heading;
    }

    private void pursue(final int targetX, final int targetY, final int variant, final int targetJump) {
        // hit is cleared on every call and set again only within 35 pixels of a target of the same
        // variant, and never for flags 1. updateAI skips the forward move while it is set.
        this.hit = false;
        final int dx = this.originX - targetX;
        final int dy = this.originY - targetY;
        final int abs = Math.abs(dx);
        final int abs2 = Math.abs(dy);
        if (abs < 35 && abs2 < 35 && variant == this.variant && this.flags != 1) {
            this.hit = true;
        }
        // A target that moves beyond 110 on either axis is dropped unless the enemy is aggressive.
        // The return comes before any height matching or steering.
        if (abs > 110 || abs2 > 110) {
            if (!this.aggressive) {
                this.link.target = null;
                return;
            }
        }
        // Only when both sides have a 0x3 flag does the enemy match height. Near the target it
        // moves targetHeight by 5; the branches below then walk jumpTimer one unit per call toward
        // targetHeight, then toward the target's jumpTimer.
        if ((this.flags & 0x3) > 0 && (this.link.target.flags & 0x3) > 0) {
            if (abs < 40 && abs2 < 40 && this.targetHeight == this.jumpTimer) {
                final int jumpDiff = targetJump - this.jumpTimer;
                if (Math.abs(jumpDiff) < 4) {
                    if (jumpDiff < 0) {
                        if (this.targetHeight < 10) {
                            this.targetHeight += 5;
                        }
                        else {
                            this.targetHeight += 5;
                        }
                    }
                    else if (this.targetHeight > 5) {
                        this.targetHeight -= 5;
                    }
                    else {
                        this.targetHeight += 5;
                    }
                }
            }
            else if (this.targetHeight != this.jumpTimer) {
                if (this.targetHeight > this.jumpTimer) {
                    ++this.jumpTimer;
                }
                else {
                    --this.jumpTimer;
                }
            }
            else if (targetJump != this.jumpTimer) {
                if (targetJump > this.jumpTimer) {
                    ++this.jumpTimer;
                    ++this.targetHeight;
                }
                else {
                    --this.jumpTimer;
                    --this.targetHeight;
                }
                // Each height step toward the target holds steering and firing for 15 frames.
                this.turnDelay = 15;
            }
        }
        // While the delay runs, the enemy only counts down and does not turn or fire.
        if (this.turnDelay > 0) {
            --this.turnDelay;
            return;
        }
        // Fires only when already facing the target, enabled and within 110. preferShot is false
        // only when this is variant 4, the target is not variant 4, and the target is within 10 on
        // both axes.
        if (this.steerToward(dx, dy, abs, abs2) && this.enabled && abs < 110 && abs2 < 110) {
            this.shoot(variant, abs > 10 || abs2 > 10 || this.variant != 4 || variant == 4);
        }
    }

    /**
     * Arrival means within 3 pixels on both axes. Otherwise the enemy makes one steering step, and
     * the caller drops the waypoint only on arrival.
     */
    private boolean reachedTarget(final int targetX, final int targetY) {
        this.hit = false;
        final int tolerance = 4;
        final int dx = this.originX - targetX;
        final int dy = this.originY - targetY;
        final int abs = Math.abs(dx);
        final int abs2 = Math.abs(dy);
        if (abs < tolerance && abs2 < tolerance) {
            return true;
        }
        this.steerToward(dx, dy, abs, abs2);
        return false;
    }

    @Override
    public void decelerate() {
        switch (this.flags) {
            default: {
                // Other flag values slow by 1 down to a floor of -1.
                if (this.speed > -1) {
                    --this.speed;
                    break;
                }
                break;
            }
            case 1: {
                // Flags 1 slows by 2 only while above 2, so from 3 it reaches 1, from 4 it reaches
                // 2, and it never reaches 0 through this method.
                if (this.speed > 2) {
                    this.speed -= 2;
                    break;
                }
                break;
            }
        }
    }

    @Override
    protected void updateSprite() {
        // Maps the eight headings onto frames 0 to 7; a heading of 360 would give 8 and is folded
        // back to 0.
        this.type = this.heading / 45;
        if (this.type > 7) {
            this.type = 0;
        }
        this.setFrame(this.type);
    }

    public void onKeyReleased(final int option) {
    }

    protected void updateAI() {
        // Only flag bits in 0x8EF get any behaviour, and only while visible or aggressive.
        if ((this.flags & 0x8EF) > 0 && (this.visible || this.aggressive)) {
            if (this.team == 1) {
                // Sprites with an 0xE0 flag move freely when aggressive or in wrap mode;
                // otherwise they go only while on screen and leave the list once off it.
                if ((this.flags & 0xE0) > 0) {
                    if (this.aggressive || GameUtils.wrapMode) {
                        this.moveForward();
                    }
                    else if (!this.stepInBounds() && (this.flags & 0xE0) > 0) {
                        this.removeFromList();
                    }
                }
                else if ((this.flags & 0x80F) > 0) {
                    // link.waypoints is a queue: the head is dropped on arrival and the
                    // next one is used on later calls.
                    if (this.link.waypoints != null && this.link.waypoints.size() != 0) {
                        final Waypoint waypoint = (Waypoint) this.link.waypoints.elementAt(0);
                        if (this.reachedTarget(waypoint.x, waypoint.y)) {
                            this.link.waypoints.removeElement(waypoint);
                        }
                        // canMoveForward's result is ignored here, so a waypoint follower that
                        // crosses a map edge is not wrapped in this branch.
                        if (this.nextHeading == -1 || this.nextHeading == this.heading) {
                            this.canMoveForward();
                            // Checks hits against stage sprites only when the link's slot carries
                            // flag 0x10.
                            if (this.link != null && (this.link.slotFlags & 0x10) > 0) {
                                this.checkHits(this.game.session.stage.sprites);
                            }
                        }
                    }
                    else if (this.link.target != null) {
                        this.pursue(this.link.target.originX, this.link.target.originY, this.link.target.variant, this.link.target.jumpTimer);
                        // The enemy steps forward only when it is not touching its target, has a
                        // 0xF flag bit, is not mid-turn and has a positive speed.
                        if (!this.hit && (this.flags & 0xF) > 0 && (this.nextHeading == -1 || this.nextHeading == this.heading) && this.speed > 0) {
                            if (!this.canMoveForward() && !GameUtils.wrapMode) {
                                if (this.heading >= 180) {
                                    // When a map edge is crossed outside wrap mode, the enemy aims
                                    // for the reverse heading, for example 45 becomes 225. This
                                    // holds back forward steps until steerToward sets a new target
                                    // heading.
                                    this.nextHeading = this.heading - 180;
                                }
                                else {
                                    this.nextHeading = this.heading + 180;
                                }
                            }
                            else {
                                this.wrapPosition();
                            }
                            // Flags 4 and 8 also test map objects, where checkCollisions can back
                            // out the step just taken, and then stage sprites.
                            if ((this.flags & 0xC) > 0) {
                                this.checkCollisions(this.game.session.objects);
                                this.collideWith(this.game.session.stage.sprites, false, true, false);
                            }
                        }
                        else if (this.flags == 1) {
                            this.canMoveForward();
                            this.wrapPosition();
                        }
                    }
                    else if ((this.flags & 0x807) > 0 && this.visible) {
                        --this.retargetTimer;
                        if (this.retargetTimer < 0) {
                            this.findTarget();
                            this.retargetTimer = 5;
                        }
                        // Once a visible flags-1 enemy is searching, it becomes aggressive for
                        // good. It then keeps targets at any range and runs its AI even off
                        // screen.
                        if (this.flags == 1 && this.visible) {
                            if (!this.aggressive) {
                                this.aggressive = true;
                            }
                            if (this.speed > 0) {
                                this.canMoveForward();
                                this.wrapPosition();
                            }
                            // A second wrap that uses the whole sprite size as the threshold. It
                            // runs even when speed is 0, so a sprite left outside the map is still
                            // brought back.
                            if (this.originY > this.game.session.mapHeight) {
                                this.originY -= this.game.session.mapHeight;
                            }
                            else if (this.originY + this.height < 0) {
                                this.originY += this.game.session.mapHeight;
                            }
                            if (this.originX > this.game.session.mapWidth) {
                                this.originX -= this.game.session.mapWidth;
                            }
                            else if (this.originX + this.width < 0) {
                                this.originX += this.game.session.mapWidth;
                            }
                        }
                    }
                }
            }
            else if (this.team == 2) {
                // Team 2 follows its waypoint queue and stops when the last point is removed.
                if (this.link.waypoints != null && this.link.waypoints.size() != 0) {
                    final Waypoint waypoint2 = (Waypoint) this.link.waypoints.elementAt(0);
                    if (this.reachedTarget(waypoint2.x, waypoint2.y)) {
                        this.link.waypoints.removeElement(waypoint2);
                    }
                    if (this.link.waypoints.size() == 0) {
                        this.speed = 0;
                    }
                }
                if (this.collidable) {
                    this.collideWith(this.game.session.stage.sprites, true, false, false);
                }
                // Team 2 moves every frame, turning or not, either freely or only while on screen.
                if (this.aggressive || GameUtils.wrapMode) {
                    this.moveForward();
                }
                else if (!this.stepInBounds() && (this.flags & 0xE0) > 0) {
                    this.removeFromList();
                }
            }
        }
    }

    public void update() {
        // A dead enemy only advances its animation frames: it does not count down its cooldown and
        // does not run its AI.
        if (super.dead) {
            this.updateFrame();
        }
        else {
            // Counts the cooldown down to -1 before the AI runs, so a shot can be fired in the
            // same frame the cooldown expires.
            if (this.shootCooldown > -1) {
                --this.shootCooldown;
            }
            this.updateAI();
        }
    }
}
