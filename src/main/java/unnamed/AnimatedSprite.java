/*
 * Plays frame animations read from a binary resource and draws each frame as a set of image
 * regions, optionally mirrored on either axis. setAnimation looks up a name in the canvas's
 * animation table and reads each frame's duration, offset, size and data position into reused
 * arrays; setDirection or playAnimation then picks a start frame and turns ticking on. Each
 * advance() call counts down the current frame's ticks, steps past frames with zero duration, and
 * recomputes the clamped screen position and frame size. The draw methods read only those stored
 * values, so advance must run after any change to position, flip or frame before drawing. Both
 * draw paths seek the shared reader to the frame's part records; drawAt blits each part straight
 * to the Graphics, while drawBatchedAt first assembles the frame in painter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite
{

    /**
     * Index into the per-frame arrays of the frame that advance and the draw methods use.
     */
    public int frame;
    public int frameCount;
    /**
     * Length of the per-frame arrays. They are reallocated only when an animation has more frames
     * than this, so they can be longer than frameCount and hold stale entries past it.
     */
    private int frameCapacity;
    /**
     * World position; advance converts it to screenX/screenY through the canvas, using hitWidth,
     * hitHeight and layer.
     */
    public int x;
    public int y;
    /**
     * Top-left screen position from the last advance, after the frame offset and clamping; both
     * draw methods start from it.
     */
    public int screenX;
    public int screenY;
    /**
     * Size of the current frame, copied from widths/heights by advance; drawBatchedAt sizes
     * painter to it.
     */
    public int frameWidth;
    public int frameHeight;
    public String name;
    /**
     * Box size used for the screen conversion and for the right and bottom clamp limits,
     * independent of the frame size.
     */
    public int hitWidth;
    public int hitHeight;
    public int layer;
    /**
     * Source image for drawAt; painter and sheet are the target and source that only drawBatchedAt
     * uses.
     */
    public Image image;
    public IndexedImage painter;
    public IndexedImage sheet;
    /**
     * Clamp bounds: a screen position below minX/minY is raised to it, and one above screenWidth -
     * hitWidth - rightMargin (or the height equivalent) is lowered to that. The constructor sets
     * all four to -1000, so with a 240-wide screen and a 32-wide box x may range from -1000 to
     * 1208.
     */
    public int minX;
    public int minY;
    public int rightMargin;
    public int bottomMargin;
    /**
     * Set by advance to record which edge the last screen position was clamped to.
     */
    public boolean clampedLeft;
    public boolean clampedRight;
    public boolean clampedTop;
    public boolean clampedBottom;
    /**
     * Mirror state: when set, advance subtracts the frame offset on that axis and the draw methods
     * mirror each part on it.
     */
    public boolean flippedX;
    public boolean flippedY;
    /**
     * Shared cursor over the animation data. setAnimation and both draw methods reposition it, so
     * its position carries no meaning between calls.
     */
    private ResourceReader reader;
    /**
     * Position of the chosen animation's header in the reader's data.
     */
    private int animId;
    /**
     * Ticks left on the current frame; advance steps to the next frame once this drops to 0 or
     * below.
     */
    public int holdTicks;
    /**
     * Reader position of each frame's first group header; a frame flagged 255 shares the position
     * of the last frame that had its own data.
     */
    private int dataOffsets[];
    /**
     * Ticks each frame is shown; frames with 0 are skipped during playback.
     */
    private int durations[];
    /**
     * Per-frame offsets added to the screen position, or subtracted on a flipped axis;
     * playAnimation rebases them so the start frame's offset is zero.
     */
    private int offsetX[];
    private int offsetY[];
    private int widths[];
    private int heights[];
    /**
     * Group count per frame in the low 7 bits, with bit 0x80 selecting 1-byte part fields over
     * 2-byte ones.
     */
    private int frameFlags[];
    /**
     * Size of the frame playback starts from, set by setDirection. drawAt mirrors parts about this
     * box, so frames of other sizes keep the same right or bottom edge.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * Read from the first two shorts of the animation header and exposed unchanged.
     */
    public int originX;
    public int originY;
    /**
     * True when playback steps up from frame 0, false when it steps down from the last frame; set
     * by setDirection.
     */
    private boolean reversed;
    /**
     * When false, advance only recomputes position and size and does not count ticks. setAnimation
     * and pause clear it; setDirection and playAnimation set it.
     */
    private boolean animating;
    /**
     * Equals Graphics.TOP | Graphics.LEFT (16 | 4), so drawRegion places each part by its top-left
     * corner.
     */
    private static final int ANCHOR = 20;
    /**
     * One flag per 6-bit layer index from a group header; the parts of hidden layers are skipped
     * when drawing.
     */
    private boolean layerVisible[];
    private BaseCanvas game;

    /**
     * Stores the position and box, makes all 64 layers visible, sets the clamp bounds to -1000,
     * then loads the named animation. Ticking stays off until setDirection or playAnimation runs.
     */
    protected AnimatedSprite(BaseCanvas baseCanvas, ResourceReader resourceReader, String animName, int startX, 
            int startY, int width, int height, int layerIndex)
    {
        game = baseCanvas;
        reader = resourceReader;
        x = startX;
        y = startY;
        hitWidth = width;
        hitHeight = height;
        layer = layerIndex;
        flippedX = false;
        flippedY = false;
        frameCapacity = 0;
        layerVisible = new boolean[64];
        for(int idx = 0; idx < 64; idx++)
            layerVisible[idx] = true;

        minX = -1000;
        minY = -1000;
        rightMargin = -1000;
        bottomMargin = -1000;
        setAnimation(animName);
    }

    /**
     * index must be in 0..63, since the array has 64 entries.
     */
    public void setLayerVisible(int index, boolean visible)
    {
        layerVisible[index] = visible;
    }

    public boolean isLayerVisible(int index)
    {
        return layerVisible[index];
    }

    /**
     * Switches to another animation while keeping the sprite visually in place on each anchored
     * axis, then sets the mirror state and starts playback. flipXNow is handed to setDirection, so
     * true starts at frame 0 and false starts at the last frame.
     */
    public void playAnimation(String animName, boolean flipXNow, boolean flipX, boolean flipY, boolean anchorX, boolean anchorY)
    {
        // Moves x/y onto where the current frame is drawn, applying its offset with the same sign
        // advance uses, before setAnimation replaces the offsets.
        if(anchorX)
            if(!flippedX)
                x += offsetX[frame];
            else
                x -= offsetX[frame];
        if(anchorY)
            if(!flippedY)
                y += offsetY[frame];
            else
                y -= offsetY[frame];
        // The new flip state is set before the offset is taken back out, so the second anchor step
        // uses the new sign.
        flippedX = flipX;
        flippedY = flipY;
        // Clamps the world position with the same bounds that advance applies to screen positions.
        if(x < minX)
            x = minX;
        else
        {
            int limit = game.screenWidth - hitWidth - rightMargin;
            if(x > limit)
                x = limit;
        }
        if(y < minY)
            y = minY;
        else
        {
            int limit = game.screenHeight - hitHeight - bottomMargin;
            if(y > limit)
                y = limit;
        }
        setAnimation(animName);
        // Rebases every offset on the frame playback will start from, so that frame draws at x/y.
        // Example: offsets 4, 6, 10 become 0, 2, 6 when flipXNow is true, and -6, -4, 0 when it is
        // false. A single-frame animation keeps its offsets.
        if(frameCount > 1)
        {
            int baseOffsetX = offsetX[0];
            int baseOffsetY = offsetY[0];
            if(!flipXNow)
            {
                baseOffsetX = offsetX[frameCount - 1];
                baseOffsetY = offsetY[frameCount - 1];
            }
            for(int idx = 0; idx < frameCount; idx++)
            {
                offsetX[idx] -= baseOffsetX;
                offsetY[idx] -= baseOffsetY;
            }

        }
        setDirection(flipXNow);
        // Takes the start frame's offset back out; this offset can be nonzero if zero-duration
        // frames were skipped at the start. Example: x 50 with an unflipped old offset of 8
        // becomes 58, and a new start offset of 0 leaves it at 58, where the sprite was last
        // drawn.
        if(anchorX)
            if(!flippedX)
                x -= offsetX[frame];
            else
                x += offsetX[frame];
        if(anchorY)
            if(!flippedY)
                y -= offsetY[frame];
            else
                y += offsetY[frame];
        // Refreshes the screen position and frame size for the start frame without spending a
        // tick, then turns ticking on.
        animating = false;
        advance();
        animating = true;
    }

    /**
     * Loads the named animation's frame table and shows frame 0 without ticking. An unknown name
     * returns at once and leaves the current animation untouched.
     */
    public void setAnimation(String animName)
    {
        int j = 0;
        // Linear search of the canvas's name table; j ends equal to animationCount when nothing
        // matched.
        for(j = 0; j < game.animationCount && animName.compareTo(game.animationNames[j]) != 0; j++);
        if(j == game.animationCount)
            return;
        name = animName;
        animId = game.animationOffsets[j];
        frame = 0;
        animating = false;
        holdTicks = 0;
        // Header: originX and originY as shorts, then the frame count as an unsigned byte
        // (0..255).
        reader.setPosition(animId);
        originX = reader.readShort();
        originY = reader.readShort();
        frameCount = reader.readUnsignedByte();
        // The arrays only grow, so switching animations reallocates only when a longer one
        // appears.
        if(frameCount > frameCapacity)
        {
            frameCapacity = frameCount;
            dataOffsets = new int[frameCount];
            durations = new int[frameCount];
            offsetX = new int[frameCount];
            offsetY = new int[frameCount];
            widths = new int[frameCount];
            heights = new int[frameCount];
            frameFlags = new int[frameCount];
        }
        int dataStart = 0;
        int flags = 0;
        // Each frame record is a duration byte, four shorts (offsetX, offsetY, width, height) and
        // a flags byte, followed by a short length and that many bytes of part data unless flags
        // is 0 or 255.
        for(int idx = 0; idx < frameCount; idx++)
        {
            durations[idx] = reader.readUnsignedByte();
            offsetX[idx] = reader.readShort();
            offsetY[idx] = reader.readShort();
            widths[idx] = reader.readShort();
            heights[idx] = reader.readShort();
            frameFlags[idx] = reader.readUnsignedByte();
            // flags of 255 reuse the previous frame's drawing data
            if(idx == 0 || frameFlags[idx] != 255)
            {
                // The +2 steps over the length short, so the stored position points at the first
                // group header.
                dataStart = reader.getPosition() + 2;
                flags = frameFlags[idx];
            }
            // Frames with flags 0 have no length field; they draw zero groups, so their stored
            // position is never read.
            if(frameFlags[idx] != 255 && frameFlags[idx] != 0)
            {
                short length = reader.readShort();
                reader.skip(length);
            }
            // A 255 frame inherits both the position and the flags of the last frame that had its
            // own data, so drawing it repeats that frame.
            dataOffsets[idx] = dataStart;
            frameFlags[idx] = flags;
        }

        // animating is false here, so this call only sets frameWidth/frameHeight and the screen
        // position for frame 0.
        advance();
    }

    /**
     * Restarts playback from one end. true starts at frame 0 and steps up; false starts at the
     * last frame and steps down. Leading frames with duration 0 are skipped.
     */
    public void setDirection(boolean forward)
    {
        reversed = forward;
        holdTicks = 0;
        if(reversed)
        {
            frame = 0;
            // The base box comes from the end frame itself, even when that frame is then skipped
            // for having duration 0.
            baseWidth = widths[0];
            baseHeight = heights[0];
            do
            {
                if(durations[frame] != 0)
                    break;
                frame++;
            } while(frame < frameCount);
            if(frame < frameCount)
                holdTicks = durations[frame];
        } else
        {
            frame = frameCount - 1;
            baseWidth = widths[frame];
            baseHeight = heights[frame];
            do
            {
                if(durations[frame] != 0)
                    break;
                frame--;
            } while(frame >= 0);
            if(frame >= 0)
                holdTicks = durations[frame];
        }
        // Refreshes the position for the start frame without spending a tick, then lets advance
        // count.
        animating = false;
        advance();
        animating = true;
    }

    /**
     * Stops ticking. advance still refreshes the position, so a paused sprite can move. Only
     * setDirection or playAnimation turn ticking back on, and both restart playback.
     */
    public void pause()
    {
        animating = false;
    }

    /**
     * Called once per tick: counts down the current frame and, when its time is up, steps in the
     * current direction to the next frame with a nonzero duration. It returns false on running off
     * the end, leaving frame on the last frame in that direction. Example, stepping up through
     * durations 2, 0, 3: the second call moves to frame 2 (frame 1 is skipped), and the fifth call
     * runs off the end and returns false at frame 2. Once ended, each further ticking call returns
     * false again.
     */
    public boolean advance()
    {
        boolean running = true;
        if(animating)
        {
            holdTicks--;
            if(holdTicks <= 0)
                if(reversed)
                {
                    frame++;
                    if(frame < frameCount)
                        do
                        {
                            if(durations[frame] != 0)
                                break;
                            frame++;
                        } while(frame < frameCount);
                    if(frame >= frameCount)
                    {
                        running = false;
                        frame = frameCount - 1;
                    } else
                    {
                        holdTicks = durations[frame];
                    }
                } else
                {
                    frame--;
                    if(frame > 0)
                        do
                        {
                            if(durations[frame] != 0)
                                break;
                            frame--;
                        } while(frame >= 0);
                    if(frame < 0)
                    {
                        running = false;
                        frame = 0;
                    } else
                    {
                        holdTicks = durations[frame];
                    }
                }
        }
        // Screen position and size are recomputed on every call, ticking or not, so a change to
        // x/y shows after the next advance.
        screenX = game.toScreenX(x, hitWidth, layer);
        screenY = game.toScreenY(y, hitHeight, layer);
        frameWidth = widths[frame];
        frameHeight = heights[frame];
        // Offsets follow the mirror state: a flipped axis subtracts them.
        if(!flippedX)
            screenX += offsetX[frame];
        else
            screenX -= offsetX[frame];
        if(!flippedY)
            screenY += offsetY[frame];
        else
            screenY -= offsetY[frame];
        clampedLeft = false;
        clampedTop = false;
        clampedRight = false;
        clampedBottom = false;
        // Clamping uses hitWidth/hitHeight, not the frame size. Example: screen width 240,
        // hitWidth 32 and rightMargin 0 give a right limit of 208.
        if(screenX < minX)
        {
            screenX = minX;
            clampedLeft = true;
        } else
        {
            int limit = game.screenWidth - hitWidth - rightMargin;
            if(screenX > limit)
            {
                screenX = limit;
                clampedRight = true;
            }
        }
        if(screenY < minY)
        {
            screenY = minY;
            clampedTop = true;
        } else
        {
            int limit = game.screenHeight - hitHeight - bottomMargin;
            if(screenY > limit)
            {
                screenY = limit;
                clampedBottom = true;
            }
        }
        return running;
    }

    /**
     * Draws the current frame by blitting each part of each visible layer group from image, at (i,
     * j) plus the screen position from the last advance. Each part holds six fields in the order
     * srcX, srcY, width, height, posX, posY.
     */
    public void drawAt(Graphics g, int i, int j)
    {
        i += screenX;
        j += screenY;
        reader.setPosition(dataOffsets[frame]);
        int k = frameFlags[frame];
        // Resets the clip to the whole screen, so a clip left by earlier drawing does not cut
        // parts off.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        // bit 0x80 selects byte-sized part data, otherwise parts are stored as shorts
        if((k & 0x80) != 0)
        {
            // The low 7 bits give the number of layer groups to read.
            k &= 0x7f;
            if(!flippedX)
            {
                if(!flippedY)
                {
                    while(k-- > 0) 
                    {
                        // group header: layer index in bits 10-15, part count in bits 0-9
                        short header = reader.readShort();
                        // >> binds before &, so this is (header >> 10) & 0x3f; the mask drops the
                        // sign bits that the arithmetic shift copies in from a negative short.
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        // Java evaluates arguments left to right, so the six reads inside
                        // drawRegion occur in record order. Hidden groups are skipped at six
                        // 1-byte fields per part.
                        if(layerVisible[partLayer])
                            for(; parts-- > 0; g.drawRegion(image, reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedByte(), Sprite.TRANS_NONE, i + reader.readUnsignedByte(), j + reader.readUnsignedByte(), ANCHOR));
                        else
                            reader.skip(parts * 6);
                    }
                } else
                {
                    image.getHeight();
                    // Vertical mirror about the base box: a part at posY with height h lands at
                    // bottom - posY - h, drawn with TRANS_MIRROR_ROT180, a vertical flip. Example:
                    // baseHeight 40, posY 5 and height 10 give j + 25.
                    int bottom = j + baseHeight;
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                int srcX = reader.readUnsignedByte();
                                int srcY = reader.readUnsignedByte();
                                int width = reader.readUnsignedByte();
                                int height = reader.readUnsignedByte();
                                int posX = reader.readUnsignedByte();
                                int posY = reader.readUnsignedByte();
                                g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, posX + i, (bottom - posY) - height, ANCHOR);
                            }
                        } else
                        {
                            reader.skip(parts * 6);
                        }
                    }
                }
            } else
            {
                image.getWidth();
                // Horizontal mirror about baseWidth: a part lands at right - posX - width and is
                // drawn with TRANS_MIRROR.
                int right = i + baseWidth;
                if(!flippedY)
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                int srcX = reader.readUnsignedByte();
                                int srcY = reader.readUnsignedByte();
                                int width = reader.readUnsignedByte();
                                int height = reader.readUnsignedByte();
                                int posX = reader.readUnsignedByte();
                                int posY = reader.readUnsignedByte();
                                g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, -posX - width + right, posY + j, ANCHOR);
                            }
                        } else
                        {
                            reader.skip(parts * 6);
                        }
                    }
                } else
                {
                    image.getHeight();
                    // With both axes flipped, parts are mirrored about right and bottom and drawn
                    // with TRANS_ROT180, which equals flipping both ways.
                    int bottom = j + baseHeight;
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                int srcX = reader.readUnsignedByte();
                                int srcY = reader.readUnsignedByte();
                                int width = reader.readUnsignedByte();
                                int height = reader.readUnsignedByte();
                                int posX = reader.readUnsignedByte();
                                int posY = reader.readUnsignedByte();
                                g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, (right - posX) - width, (bottom - posY) - height, ANCHOR);
                            }
                        } else
                        {
                            reader.skip(parts * 6);
                        }
                    }
                }
            }
        } else
        {
            // The 2-byte layout has the same four flip cases with signed short fields, so hidden
            // groups skip 12 bytes per part.
            if(!flippedX)
            {
                if(!flippedY)
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        // Here too the arguments are read left to right, in record order.
                        if(layerVisible[partLayer])
                            for(; parts-- > 0; g.drawRegion(image, reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), Sprite.TRANS_NONE, i + reader.readShort(), j + reader.readShort(), ANCHOR));
                        else
                            reader.skip(parts * 12);
                    }
                } else
                {
                    image.getHeight();
                    int bottom = j + baseHeight;
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                short srcX = reader.readShort();
                                short srcY = reader.readShort();
                                short width = reader.readShort();
                                short height = reader.readShort();
                                short posX = reader.readShort();
                                short posY = reader.readShort();
                                g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, posX + i, (bottom - posY) - height, ANCHOR);
                            }
                        } else
                        {
                            reader.skip(parts * 12);
                        }
                    }
                }
            } else
            {
                int right = i + baseWidth;
                if(!flippedY)
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                short srcX = reader.readShort();
                                short srcY = reader.readShort();
                                short width = reader.readShort();
                                short height = reader.readShort();
                                short posX = reader.readShort();
                                short posY = reader.readShort();
                                g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, -posX - width + right, posY + j, ANCHOR);
                            }
                        } else
                        {
                            reader.skip(parts * 12);
                        }
                    }
                } else
                {
                    int bottom = j + baseHeight;
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                short srcX = reader.readShort();
                                short srcY = reader.readShort();
                                short width = reader.readShort();
                                short height = reader.readShort();
                                short posX = reader.readShort();
                                short posY = reader.readShort();
                                g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, (right - posX) - width, (bottom - posY) - height, ANCHOR);
                            }
                        } else
                        {
                            reader.skip(parts * 12);
                        }
                    }
                }
            }
        }
    }

    public void draw(Graphics graphics)
    {
        drawAt(graphics, 0, 0);
    }

    public int getOriginX()
    {
        return originX;
    }

    public int getOriginY()
    {
        return originY;
    }

    /**
     * Builds the frame in painter and draws it once. painter is resized to the current frame and
     * cleared, parts from sheet are copied in at frame-relative positions mirrored inside the
     * frame box, and the result is drawn at the screen position. The last argument to
     * copyRegionFlipped is 0 when unflipped, 1 for flippedY, 2 for flippedX and 3 for both.
     */
    public void drawBatchedAt(Graphics g, int i, int j)
    {
        i += screenX;
        j += screenY;
        painter.resize(frameWidth, frameHeight);
        painter.clearPixels();
        reader.setPosition(dataOffsets[frame]);
        int k = frameFlags[frame];
        if((k & 0x80) != 0)
        {
            k &= 0x7f;
            if(!flippedX)
            {
                if(!flippedY)
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                int srcX = reader.readUnsignedByte();
                                int srcY = reader.readUnsignedByte();
                                int width = reader.readUnsignedByte();
                                int height = reader.readUnsignedByte();
                                int posX = reader.readUnsignedByte();
                                int posY = reader.readUnsignedByte();
                                painter.copyRegionFlipped(sheet, posX, posY, width, height, srcX, srcY, 0);
                            }
                        } else
                        {
                            reader.skip(parts * 6);
                        }
                    }
                } else
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                int srcX = reader.readUnsignedByte();
                                int srcY = reader.readUnsignedByte();
                                int width = reader.readUnsignedByte();
                                int height = reader.readUnsignedByte();
                                int posX = reader.readUnsignedByte();
                                int posY = reader.readUnsignedByte();
                                // Vertical mirror inside the frame box, frameHeight - posY -
                                // height, where drawAt mirrors about the base box.
                                painter.copyRegionFlipped(sheet, posX, frameHeight - posY - height, width, height, srcX, srcY, 1);
                            }
                        } else
                        {
                            reader.skip(parts * 6);
                        }
                    }
                }
            } else
            {
                if(!flippedY)
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                int srcX = reader.readUnsignedByte();
                                int srcY = reader.readUnsignedByte();
                                int width = reader.readUnsignedByte();
                                int height = reader.readUnsignedByte();
                                int posX = reader.readUnsignedByte();
                                int posY = reader.readUnsignedByte();
                                // Horizontal mirror inside the frame box, frameWidth - posX -
                                // width.
                                painter.copyRegionFlipped(sheet, frameWidth - posX - width, posY, width, height, srcX, srcY, 2);
                            }
                        } else
                        {
                            reader.skip(parts * 6);
                        }
                    }
                } else
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                int srcX = reader.readUnsignedByte();
                                int srcY = reader.readUnsignedByte();
                                int width = reader.readUnsignedByte();
                                int height = reader.readUnsignedByte();
                                int posX = reader.readUnsignedByte();
                                int posY = reader.readUnsignedByte();
                                painter.copyRegionFlipped(sheet, frameWidth - posX - width, frameHeight - posY - height, width, height, srcX, srcY, 3);
                            }
                        } else
                        {
                            reader.skip(parts * 6);
                        }
                    }
                }
            }
        } else
        {
            if(!flippedX)
            {
                if(!flippedY)
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                short srcX = reader.readShort();
                                short srcY = reader.readShort();
                                short width = reader.readShort();
                                short height = reader.readShort();
                                short posX = reader.readShort();
                                short posY = reader.readShort();
                                painter.copyRegionFlipped(sheet, posX, posY, width, height, srcX, srcY, 0);
                            }
                        } else
                        {
                            reader.skip(parts * 12);
                        }
                    }
                } else
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                short srcX = reader.readShort();
                                short srcY = reader.readShort();
                                short width = reader.readShort();
                                short height = reader.readShort();
                                short posX = reader.readShort();
                                short posY = reader.readShort();
                                painter.copyRegionFlipped(sheet, posX, frameHeight - posY - height, width, height, srcX, srcY, 1);
                            }
                        } else
                        {
                            reader.skip(parts * 12);
                        }
                    }
                }
            } else
            {
                if(!flippedY)
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                short srcX = reader.readShort();
                                short srcY = reader.readShort();
                                short width = reader.readShort();
                                short height = reader.readShort();
                                short posX = reader.readShort();
                                short posY = reader.readShort();
                                painter.copyRegionFlipped(sheet, frameWidth - posX - width, posY, width, height, srcX, srcY, 2);
                            }
                        } else
                        {
                            reader.skip(parts * 12);
                        }
                    }
                } else
                {
                    while(k-- > 0) 
                    {
                        short header = reader.readShort();
                        int partLayer = header >> 10 & 0x3f;
                        int parts = header & 0x3ff;
                        if(layerVisible[partLayer])
                        {
                            while(parts-- > 0) 
                            {
                                short srcX = reader.readShort();
                                short srcY = reader.readShort();
                                short width = reader.readShort();
                                short height = reader.readShort();
                                short posX = reader.readShort();
                                short posY = reader.readShort();
                                painter.copyRegionFlipped(sheet, frameWidth - posX - width, frameHeight - posY - height, width, height, srcX, srcY, 3);
                            }
                        } else
                        {
                            reader.skip(parts * 12);
                        }
                    }
                }
            }
        }
        // On a flipped axis the composed frame is shifted by the base size minus the frame size,
        // so it lines up with drawAt. Example, flipped on x with baseWidth 40, frameWidth 30, posX
        // 2 and width 8: the part sits at 20 in painter and painter is drawn at i + 10, giving i +
        // 30, the same as drawAt's i + 40 - 2 - 8.
        if(!flippedX)
        {
            if(!flippedY)
                painter.drawAt(g, i, j);
            else
                painter.drawAt(g, i, j + (baseHeight - frameHeight));
        } else
        if(!flippedY)
            painter.drawAt(g, i + (baseWidth - frameWidth), j);
        else
            painter.drawAt(g, i + (baseWidth - frameWidth), j + (baseHeight - frameHeight));
    }

    public void drawBatched(Graphics graphics)
    {
        drawBatchedAt(graphics, 0, 0);
    }
}
