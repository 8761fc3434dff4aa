/*
 * Models a map object in world coordinates that is drawn relative to the session scroll and wraps
 * around the map size. readFrom decodes an 11-byte record into origin, image key, type and
 * variant. checkVisible turns the origin into screen x and y and reports whether any part is on
 * screen. draw then clips to the sprite's rectangle and shifts the image left, and up for row two,
 * so only the frame chosen by type shows through the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    protected int scrollOffset = 0;
    protected GameCanvas game;
    public int x, y, width, height;
    public int originX, originY;
    public int halfWidth = 0;
    protected String imageKey;
    protected boolean visible = false;
    protected int type = 0, reserved;
    public int variant;

    public Sprite(GameCanvas game) {
        this.game = game;
    }

    /**
     * The constructor starts the screen position at the origin; checkVisible replaces it on each
     * draw.
     */
    public Sprite(GameCanvas game, int originX, int originY, int width, int height,
                  String imageKey, int type, int variant) {
        this.game = game;
        this.variant = variant;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.imageKey = imageKey;
        this.type = type;

        x = this.originX;
        y = this.originY;
        halfWidth = width / 2;
        setFrame(type);
    }

    public void draw(Graphics g) {
        if (!checkVisible()) return;

        // The clip uses the screen position before the frame shift below changes x and y; the
        // shift only moves the image under the clip.
        applyClip(g);

        if (imageKey.equals("s")) {
            switch (type) {
                case 1: x -= 64; break;
                case 2: x -= 64; y -= 32; break;
            }
        } else if (type > 9) {
            // Types 10 and up pick from a second row, e.g. width 16 and type 12 shift 32 pixels
            // left and one height up; lower types shift type times the width.
            x -= (type - 10) * width;
            y -= height;
        }else{
            x -= type * width;
        }

        g.drawImage(game.images.getImage(imageKey), x, y,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Reads 11 bytes from offset: one skipped, origin x and y, key character, signed type,
     * variant, and three skipped; it returns the offset just past them.
     */
    public int readFrom(byte[] data, int offset) {
        int i = offset;
        GameUtils.toUnsigned(data[i++]);
        // Little-endian, e.g. bytes 16 and 1 give 16 + 256 = 272.
        originX = GameUtils.toUnsigned(data[i++]) + GameUtils.toUnsigned(data[i++]) * 256;
        originY = GameUtils.toUnsigned(data[i++]) + GameUtils.toUnsigned(data[i++]) * 256;
        imageKey = String.valueOf((char) GameUtils.toUnsigned(data[i++]));
        type = data[i++];
        variant = GameUtils.toUnsigned(data[i++]);
        GameUtils.toUnsigned(data[i++]);
        GameUtils.toUnsigned(data[i++]);
        GameUtils.toUnsigned(data[i++]);

        if (imageKey.equals("s")) { // 根据类型决定尺寸和偏移
            switch(type) {
                // Type 0 of image "s" is 64 pixels square; other types are 32 square at offset 64.
                case 0: setSize(64); scrollOffset = 0; break;
                default: setSize(32); scrollOffset = 64; break;
            }
        } else {
            scrollOffset = width * ((type > 9) ? type - 10 : type);
        }
        
        x = originX;
        y = originY;

        return i; // 返回读取后的最终位置
    }

    public void applyClip(Graphics g) {
        // Trims the part off the top or left edge, e.g. x -5 with width 16 gives a clip from 0
        // that is 11 wide.
        int clipX = x < 0 ? 0 : x;
        int clipY = y < 0 ? 0 : y;
        int clipWidth = x < 0 ? width + x : width;
        int clipHeight = y < 0 ? height + y : height;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void setFrame(int frame) {
        scrollOffset = width * frame;
    }

    public void setSize(int size) {
        width = size;
        height = size;
        halfWidth = size / 2;
    }

    protected boolean checkVisible() {
        // Wraps once across the map, e.g. map 512, originX 10, scrollX 500 and width 16 give -490,
        // which is fully off the left edge and becomes 22.
        x = originX - game.session.scrollX;
        if (x + width > game.session.mapWidth) {
            x -= game.session.mapWidth;
        } else if (x + width < 0) {
            x += game.session.mapWidth;
        }

        // y is computed and wrapped only when the sprite is on screen horizontally; visible keeps
        // the last result.
        if (x + width > 0 && x < GameCanvas.screenWidth) {
            y = originY - game.session.scrollY;
            if (y + height > game.session.mapHeight) {
                y -= game.session.mapHeight;
            } else if (y + height < 0) {
                y += game.session.mapHeight;
            }
            visible = y + height > 0 && y < GameCanvas.screenHeight;
            return visible;
        }
        visible = false;
        return false;
    }
}
