/*
 * Runs a fixed pool of 80 item slots for pickups, switches, projectiles and explosions, sharing 16
 * images loaded from /misc/. spawn claims the first slot whose state is 0 and sets its state to 1
 * (flying), 2 (exploding) or 3 (resting). update is called each frame and moves, animates,
 * collides and expires live slots and runs pickup effects. It then queues the visible ones into
 * GameState.renderQueue with the slot number in drawInfo.flags, and render draws a slot by that
 * number. smallItemCount (types 7 to 10) and otherItemCount cap how many spawn will activate, and
 * removeItem keeps them in step. loadImages has to run before spawn or render rely on the shared
 * images.
 */
package game.duke2;

import javax.microedition.lcdui.Graphics;

final class SpriteManager
{
    // init item and image array
    Sprite2[] images = new Sprite2[16];
    /**
     * Slots are allocated once in the constructor and reused; a slot is free whenever its state is
     * 0.
     */
    Item[] items = new Item[80];
    /**
     * Live projectiles of types 7 to 10; spawn stops activating these once the count is above 5.
     */
    byte smallItemCount = 0;
    /**
     * Live items of every other counted type; spawn refuses most types once this is above 72.
     */
    byte otherItemCount = 0;
    /**
     * Compared against elapsed time in update to decide when an exploding item steps its frame.
     */
    long timer = 0;

    public SpriteManager()
    {
        for (int i = 0; i < 80; i++)
        {
            items[i] = new Item();
        }
    }

    /**
     * Returns false when any image fails to load.
     */
    public final boolean loadImages()
    {
        // The load call comes before && ok, so every image is still attempted after one fails and
        // ok only records whether all succeeded.
        boolean ok = true;
        clearImages();
        // Every slot is freed and its sprite dropped before new images exist, so no live item
        // keeps a sprite from the previous set.
        reset(); // reset items

        // get images
        images = new Sprite2[16];
        for (int j = 0; j < 16; j++)
        {
            images[j] = new Sprite2();
            ok = images[j].loadImage("/misc/" + j + ".png") && ok;
        }

        // exit if failed
        if (ok == false) { return false; }

        // set grid size for images
        images[7].setGrid((byte)4, (byte)1);
        // advanceFrame wraps frames by a sprite's cols, and update checks cols == 5 on explosions,
        // so these grids decide how each strip animates.
        images[8].setGrid((byte)5, (byte)1);
        images[9].setGrid((byte)2, (byte)1);
        images[10].setGrid((byte)4, (byte)1);
        images[12].setGrid((byte)4, (byte)1);
        images[15].setGrid((byte)3, (byte)1);

        return true;
    }

    private void clearImages()
    {
        if (images != null)
        {
            for (int j = 0; j < 16; j++)
            {
                images[j] = null;
            }
        }
        images = null;
    }

    /**
     * Indexes above 79 are ignored; the caller must pass a live slot, or the counter for its type
     * drops without a matching increment.
     */
    private void removeItem(int index)
    {
        if (index > 79) { return; }
        items[index].state = 0;

        // Types 7 to 10 belong to smallItemCount, everything else to otherItemCount; transformItem
        // moves a type 9 into type 12 and shifts the count, so removal still hits the right
        // counter.
        switch (items[index].type)
        {
            case 7:
            case 8:
            case 9:
            case 10:
                smallItemCount--;
                break;
            default:
                otherItemCount--;
        }
    }

    /**
     * Only live items of the type are removed, so free slots that kept the type leave the counts
     * alone.
     */
    public final void removeItemsOfType(byte type)
    {
        for (int i = 0; i < 80; i++)
        {
            if (items[i] != null)
            {
                if (items[i].type == type && items[i].state != 0)
                {
                    removeItem(i);
                }
            }
        }
    }

    public final void update()
    {
        boolean hit;
        // Horizontal speed is a quarter of the frame time and vertical speed an eighth; with
        // frameDelta 40 a projectile moves 10 px sideways and 5 px vertically per frame.
        short deltaMove = (short)(GameState.frameDelta / 4);
        short smallDeltaMove = (short)(GameState.frameDelta / 8);
        short slot; // for matching items against slot objects
        for (int i = 0; i < 80; i++)
        {
            if (items[i] == null) { continue; } // skip if no items
            if (items[i].state == 0) { continue; } // skip if nothing or removed

            // Check for Expiration
            if (items[i].type == 15)
            {
                // Type 15 lives until the expireTime spawn set 1000 ms ahead; the freed slot then
                // skips every later branch in this pass.
                if (items[i].expireTime < GameState.getElapsedTime())
                {
                    items[i].state = 0;
                }
            }


            // Check for release
            if (items[i].state == 1)
            {
                // Mode 0 projectiles look for a slot within 16 px; a miss explodes only when the
                // position is blocked.
                if (items[i].mode == 0) // hit slot
                {
                    // check for collision
                    if ((slot = GameState.enemyManager.findEnemyNear(
                        items[i].x,
                        items[i].y,
                        (short)16)) != -1)
                    {
                        // The damage comes from mapSpriteType, so a type 8 projectile deals 12,
                        // then transformItem switches the slot to exploding.
                        GameState.enemyManager.damageEnemy(slot, mapSpriteType(items[i].type));
                        transformItem(i);
                    }
                    else
                    // no slot hit, explode when the position is blocked
                    {
                        if (GameState.level.canMoveTo(items[i].x, items[i].y, true) == false)
                        {
                            items[i].state = 2;
                            transformItem(i);
                        }
                    }
                }
                // item aimed at the player
                else if (items[i].mode == 1)
                {
                    // Projectiles in mode 1 only test the player within 16 px; a hit costs health
                    // equal to mapSpriteType, for example 6 for type 10, and starts the explosion
                    // without transformItem.
                    if (GameState.player.isNear(items[i].x, items[i].y, (short)16) == true)
                    {
                        items[i].state = 2;
                        GameState.player.changeHealth(-mapSpriteType(items[i].type));
                    }
                }

                // advance animation
                if (items[i].duration != 0)
                {
                    advanceFrame(items[i]);
                }
            }
            else if (items[i].duration != 0 &&
                items[i].state != 0)
            {
                 // Items that are not flying still animate when they were given a frame duration.
                 advanceFrame(items[i]);
            }

            // Perform Physics
            if (items[i].state == 3)
            {
                // queue for drawing, sorted by y
                if (items[i].type == 22)
                {
                    // Types 22 and 23 take their own sort keys; 23 sorts by its top edge, so its
                    // sprite must be set.
                    items[i].drawInfo.offsetX = items[i].y;
                    // The sort key is y for most types, with offsetY set to 0 for type 22, -1 for
                    // type 23 and 1 for the rest.
                    items[i].drawInfo.offsetY = 0;
                }
                else if (items[i].type == 23)
                {
                    // For y=100 and a 32 px frame the key is 68; type 23 has no shared image, so
                    // it needs a sprite passed to spawn or this throws.
                    items[i].drawInfo.offsetX = (short)(items[i].y - items[i].sprite.frameHeight);
                    items[i].drawInfo.offsetY = -1;
                }
                else
                {
                    items[i].drawInfo.offsetX = items[i].y;
                    items[i].drawInfo.offsetY = 1;
                }
                // The slot number always fits in a byte because it is below 80.
                items[i].drawInfo.flags = (byte)i;
                GameState.renderQueue.insert(items[i].drawInfo);

                // check for players nearby/touching
                if (items[i].type != 21 &&
                    items[i].type != 15 &&
                    items[i].type != 22 &&
                    items[i].type != 23)
                {

                    boolean advTriggered = false; // triggers pickup without contact
                    // for items placed at (-1, -1)
                    if ((items[i].type == 19 || items[i].type == 17) && items[i].x == -1 && items[i].y == -1)
                    {
                        // Types 17 and 19 placed at (-1, -1) fire as soon as the player holds the
                        // key, without the player coming near.
                        if (GameState.player.hasKey == true)
                        {
                            advTriggered = true;
                        }
                    }
                    // Type 20 placed at (-1, -1) fires once the script timer reaches state 2.
                    if (items[i].type == 20 && GameState.scriptRunner.getTimerState() == 2 && items[i].x == -1 && items[i].y == -1)
                    {
                        advTriggered = true;
                    }

                    // Pickup needs the player within 16 px unless one of the remote triggers above
                    // set advTriggered.
                    if ((GameState.player.isNear(items[i].x, items[i].y, (short)16) == true) || (advTriggered == true))
                    {
                        // special effects when item is picked up
                        switch (items[i].type) {

                            // Health gives 10 points; this case and the other break cases fall
                            // through to onSpecial and removal below.
                            case 4:
                                GameState.getGameCanvas().showMessage("Got Health", (short)0);
                                GameState.player.changeHealth(10);
                                break;
                            case 5: // armor
                                GameState.getGameCanvas().showMessage("Got Armor", (short)0);
                                break;
                            // Only subtype 0 has an effect; either way the slot is removed and
                            // continue skips the shared onSpecial call below, so the key-text
                            // branch calls it itself.
                            case 6:
                                switch (items[i].subtype)
                                {
                                    case 0:
                                        // "steal truck" activation is tied to the key 0 message
                                        if (GameState.scriptRunner.getKeyText(0) != null)
                                        {
                                            GameState.getGameCanvas().showMessage(GameState.scriptRunner.getKeyText(0), (short)0);
                                            GameState.player.onSpecial(items[i].type);
                                        }
                                        else
                                        {
                                            GameState.getGameCanvas().showMessage("Press OK to steal an army truck", (short)32000);
                                            GameState.loaded = true;
                                        }
                                        break;
                                }
                                removeItem(i);
                                continue;
                            case 11: // ammo pickup
                                // Ammo is added to the weapon the player currently holds rather
                                // than to a fixed weapon.
                                GameState.player.addAmmo(GameState.player.weaponIndex);
                                GameState.getGameCanvas().showMessage("Got Ammo", (short)0);
                                break;
                            case 14: // jet fuel
                                GameState.player.refuelJetpack();
                                GameState.getGameCanvas().showMessage("Got Jet Fuel", (short)0);
                                break;
                            case 16:
                                // The switch acts once, setting powerOn to 0 and showing frame 0;
                                // continue leaves it in place, so later contact does nothing while
                                // power stays off.
                                if (GameState.level.powerOn == 1)
                                {
                                    GameState.getGameCanvas().showMessage("Roboguns Off!", (short)0);
                                    items[i].frame = 0;
                                    GameState.level.powerOn = 0;
                                }
                                continue;
                            case 17:
                                // The slot is kept by continue, so the message is shown again on
                                // each frame the player stays near.
                                if (GameState.player.hasKey == true)
                                {
                                    GameState.getGameCanvas().showMessage(GameState.scriptRunner.getSwitchText(0), (short)32000);
                                    GameState.loaded = true;
                                }
                                else
                                {
                                    GameState.getGameCanvas().showMessage(GameState.scriptRunner.getLockText(0), (short)0);
                                }
                                continue;
                            case 18:
                                // Kept in place as well, so the phase delay is set to 0 again on
                                // each frame of contact.
                                GameState.enemyManager.setPhaseDelay(0);
                                continue;
                            case 19:
                                // With the key the script lines run and the switch is removed;
                                // without it the lock text is shown and the switch stays.
                                if (GameState.player.hasKey == true)
                                {
                                    GameState.getGameCanvas().showMessage(GameState.scriptRunner.getSwitchText(0), (short)0);
                                    GameState.scriptRunner.processLines();
                                    removeItem(i);
                                    continue;
                                }
                                else
                                {
                                    GameState.getGameCanvas().showMessage(GameState.scriptRunner.getLockText(0), (short)0);
                                }
                                continue;

                            // Timer state 2 means the step is ready, 3 means it already ran
                            // and does nothing.
                            case 20:
                                // finishTimer is called before the message, so later frames of
                                // contact find a different timer state and do not repeat this
                                // branch.
                                if (GameState.scriptRunner.getTimerState() == 2)
                                {
                                    GameState.scriptRunner.finishTimer();
                                    GameState.getGameCanvas().showMessage(GameState.scriptRunner.getSwitchText(1), (short)32000);
                                    GameState.loaded = true;
                                }
                                else if (GameState.scriptRunner.getTimerState() == 3)
                                {
                                    // already triggered - do nothing
                                }
                                else
                                {
                                    GameState.getGameCanvas().showMessage(GameState.scriptRunner.getLockText(1), (short)0);
                                }
                                continue;
                            default:
                            {
                                // handle floor objects
                                int weapon = 0; // 0 for non-weapons
                                // Types 1, 2, 3 and 13 map to weapons 1 to 4; any other type
                                // reaching this default gets weapon 0 and its label.
                                if (items[i].type == 1) { weapon = 1; }
                                if (items[i].type == 2) { weapon = 2; }
                                if (items[i].type == 3) { weapon = 3; }
                                if (items[i].type == 13) { weapon = 4; }
                                GameState.player.addAmmo((byte)weapon);
                                GameState.getGameCanvas().showMessage("Got " + GameState.player.weapons[weapon].getLabel() + "!", (short)0);
                                break;
                            }
                        }

                        // Only cases that end with break reach here; every case ending in continue
                        // keeps or has already removed its slot.
                        GameState.player.onSpecial(items[i].type);
                        removeItem(i);
                    }
                }
            }
            else // flying objects
            {
                if (items[i].state == 1) // flying objects
                {
                    // Direction codes: 0 left, 1 right, 2 up (y decreasing), 3 down, 4 right and
                    // up, 5 right and down, 6 left and up, 7 left and down.
                    if (items[i].direction == 1)
                    {
                        items[i].x += deltaMove;
                    }
                    else if (items[i].direction == 0)
                    {
                        items[i].x -= deltaMove;
                    }
                    else if (items[i].direction == 2)
                    {
                        items[i].y -= smallDeltaMove;
                    }
                    else if (items[i].direction == 3)
                    {
                        items[i].y += smallDeltaMove;
                    }
                    else if (items[i].direction == 6)
                    {
                        items[i].x -= deltaMove;
                        items[i].y -= smallDeltaMove;
                    }
                    else if (items[i].direction == 7)
                    {
                        items[i].x -= deltaMove;
                        items[i].y += smallDeltaMove;
                    }
                    else if (items[i].direction == 4)
                    {
                        items[i].x += deltaMove;
                        items[i].y -= smallDeltaMove;
                    }
                    else if (items[i].direction == 5)
                    {
                        items[i].x += deltaMove;
                        items[i].y += smallDeltaMove;
                    }

                    // falling objects
                    if (items[i].direction == 3)
                    {
                        // Direction 3 gets a second vertical step, so falling moves twice the
                        // diagonal vertical speed, 10 px per frame when frameDelta is 40.
                        items[i].y += smallDeltaMove;
                    }

                    // check for obstacles
                    if (GameState.level.fitsAt(items[i].x, items[i].y, (byte)20) == false)
                    {
                        // A flying item that no longer fits at its new position is removed at once
                        // and not drawn this frame.
                        removeItem(i);
                        continue;
                    }
                }
                else if (items[i].state == 2) // exploding objects
                {
                    // Uses the shared image for the item's type, so the type must be below 16;
                    // five-column strips skip frame 0 when the explosion begins.
                    if ((images[items[i].type].cols == 5) && (items[i].frame == 0))
                    {
                        items[i].frame++;
                    }
                    if (timer < GameState.getElapsedTime())
                    {
                        // An explosion steps one frame each time the timer check passes, and the
                        // slot is freed once the frame passes 3.
                        items[i].frame++;
                        if (items[i].frame > 3)
                        {
                            removeItem(i);
                        }
                    }

                    // advance animation
                    if (items[i].duration != 0)
                    {
                        advanceFrame(items[i]);
                    }
                }

                // overlap check
                if (items[i].state != 0)
                {
                    // Here hit means drawable: items with their own sprite must be in view, and
                    // shared-image types below 16 are always queued.
                    hit = false;
                    if (items[i].sprite != null)
                    {
                        // if object uses a custom sprite, use its frame size
                        if (GameState.level.isInView(items[i].x, items[i].y,
                                                items[i].sprite.frameWidth,
                                                items[i].sprite.frameHeight))
                        {
                            hit = true;
                        }
                    }
                    else
                    {
                        // objects without a sprite but with a predefined image always count as hit
                        if (items[i].type < 16) { hit = true; }
                    }

                    // perform contact test
                    if (hit == true)
                    {
                        // queue for drawing, sorted by y
                        items[i].drawInfo.flags = (byte)i;
                        // Flying and exploding items always sort by y with offsetY 1.
                        items[i].drawInfo.offsetY = 1;
                        items[i].drawInfo.offsetX = items[i].y;
                        GameState.renderQueue.insert(items[i].drawInfo);
                    }
                }
            }
        } // end for i
    } // end of update

    // advance the frame for a given item
    private static void advanceFrame(Item currentItem)
    {
        // A duration of 0 means the item does not animate.
        if (currentItem.duration == 0) { return; }
        if (currentItem.nextTime < GameState.getElapsedTime())
        {
            // nextTime starts at 0 from spawn, so the first call steps at once; later steps come
            // one duration apart, and the frame wraps by sprite.cols, so frame 3 of a 4-column
            // strip returns to 0.
            currentItem.nextTime = GameState.getElapsedTime() + currentItem.duration;
            currentItem.frame = (byte)((currentItem.frame + 1) % currentItem.sprite.cols);
        }
    }

    public final void reset()
    {
        // Frees every slot and drops per-item sprites without touching the shared images; both
        // counters restart at zero.
        for (int j = 0; j < 80; j++)
        {
            if (items[j] != null)
            {
                items[j].state = 0;
                // null out sprite
                if (items[j].sprite != null)
                {
                    items[j].sprite = null;
                }
            }
        }

        smallItemCount = 0;
        otherItemCount = 0;

        System.gc(); // do a manual gc, as we've nulled sprite references
    }

    /**
     * The index must be 0 to 79.
     */
    public final void render(Graphics g, byte index)
    {
        // Items are stored in world coordinates and turned into screen coordinates here; yOffset
        // raises the drawn image above the item's y.
        Point p = GameState.level.toScreenPoint(items[index].x, items[index].y);

        if (items[index].sprite != null)
        {
            // update frame for given object
            advanceFrame(items[index]);
            // Animation can also advance while drawing; because advanceFrame is time-gated, calls
            // from both update and render still step at most once per duration.
            items[index].sprite.drawFrame(g, p.x, p.y - items[index].yOffset,
                items[index].frame, 0, true);
            return;
        }
        
        // otherwise use floor sprite
        if (items[index].type < 16)
        {
            // Used only when the slot has no sprite; types 16 and above without a sprite draw
            // nothing.
            images[items[index].type].drawFrame(g, p.x, p.y - items[index].yOffset,
                items[index].frame, 0, true);
        }
    } // end of render

    public final void move(int i, short amount)
    {
        // y and yOffset change together, so the drawn position stays put while the sort and
        // collision y moves: y=100 with yOffset 15 draws at 85, and after move(i, 5) y=105 with
        // yOffset 20 still draws at 85.
        items[i].yOffset += amount;
        items[i].y += amount;
    }

    public final int spawnTimed(byte direction, byte mode, byte type, short x, short y, Sprite2 source, int duration)
    {
        int i = spawn(direction, mode, type, x, y, source);
        // The duration is written after spawn because spawn clears it to 0 on every slot it
        // claims.
        if (i >= 0) { items[i].duration = (short)duration; }
        return i;
    }

    public final int spawn(byte direction, byte mode, byte type, short x, short y, Sprite2 source)
    {
        int index = 0;
        // The search takes the lowest free slot, so slot order follows spawn order only while no
        // earlier slot has been freed.
        for (int j = 0; j < 80; j++)
        {
            if (items[j].state == 0)
            {
                // Per-use fields are cleared before the type decides the state, so nothing carries
                // over from the previous occupant.
                items[j].frame = 0;
                items[j].duration = 0;
                items[j].nextTime = 0;
                items[j].subtype = 0;

                index = j;
                switch (type)
                {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // Past five live projectiles the free slot's index is returned without the
                        // slot being activated.
                        if (smallItemCount > 5)
                        {
                            return index;
                        }
                        smallItemCount++;

                        items[j].state = 1;
                        // Projectiles draw 15 px above their y, and type 9 draws 19 px above.
                        items[j].yOffset = 15;
                        if (type == 9) { items[j].yOffset = 19; }

                        // Types 8 and 9 start on frame 1 when their direction has a rightward part
                        // (1, 4 or 5).
                        if ((type == 9 || type == 8) &&
                            (direction == 1 || direction == 4 || direction == 5))
                        {
                            items[j].frame = 1;
                        }
                        // Only projectiles not in mode 1 play a sound: index 11 for types 8 and 9,
                        // 13 otherwise.
                        if (mode != 1)
                        {
                            int soundIndex = 11;
                            if (mode == 1)
                            {
                                soundIndex = 10;
                            }
                            switch (type)
                            {
                                case 8:
                                    Sound.playSfx(Sound.SFX_PFIRE, soundIndex);
                                    break;
                                case 9:
                                    Sound.playSfx(Sound.SFX_PFIRE, soundIndex);
                                    break;
                                default:
                                    Sound.playSfx(Sound.SFX_PFIRE, 13);
                                    break;
                            }
                        }
                        break;
                    case 15:
                        // Type 15 rests with a random draw height, animates every 100 ms, expires
                        // after 1000 ms and is not added to either counter.
                        items[j].state = 3;
                        items[j].yOffset = GameState.randomShort(30);
                        items[j].duration = 100;
                        items[j].expireTime = GameState.getElapsedTime() + 1000;
                        break;
                    default:
                        // Types 6, 21 and 22 bypass the cap on other items, but they still raise
                        // otherItemCount.
                        if (type != 6 && type != 21 && type != 22)
                        {
                            if (otherItemCount > 72)
                            {
                                return index;
                            }
                        }

                        otherItemCount++;
                        items[j].state = 3;
                        items[j].yOffset = 0;
                        if (type == 16)
                        {
                            items[j].frame = 1;
                        }
                        if (type == 12)
                        {
                            // Type 12 is an explosion, so it starts in the exploding state rather
                            // than resting.
                            items[j].state = 2;
                        }
                        break;
                }

                items[j].mode = mode;
                items[j].direction = direction;

                items[j].x = x;
                items[j].y = y;

                // The sort key starts at y so a new item has a usable key before update sets its
                // own.
                items[j].drawInfo.offsetX = y;
                items[j].type = type;
                // A passed sprite takes priority; otherwise types below 16 share the loaded image
                // and others have none.
                if ((source != null))
                {
                    items[j].sprite = source;
                }
                else
                {
                    if (items[j].type < 16)
                    {
                        items[j].sprite = images[items[j].type];
                    }
                    else
                    {
                        items[j].sprite = null;
                    }
                }

                switch (items[j].type)
                {
                    case 21:
                    case 22:
                        items[j].state = 3;
                        break;

                    default:
                        break;
                }

                return index;
            }
        }
        // -1 means all 80 slots are live.
        return -1;
    }

    private void transformItem(int index)
    {
        // Every transformed item starts exploding; only type 9 is replaced by the type 12
        // explosion, moving its count from the small counter to the other one so removeItem later
        // decrements the right one.
        items[index].state = 2;
        if ((items[index].type == 9))
        {
            items[index].type = 12; // explosion
            items[index].frame = 0;
            items[index].yOffset = 6;
            smallItemCount--;
            otherItemCount++;
            items[index].sprite = images[items[index].type];
        }
    }

    private static byte mapSpriteType(byte currentType)
    {
        // Maps a projectile type to its damage: 12 for type 8, 15 for type 9, 6 for type 10 and 2
        // for anything else.
        switch (currentType)
        {
            case 8:
                return 12;
            case 9:
                return 15;
            case 10:
                return 6;
            default:
                return 2;
        }
    }

} // end of class
