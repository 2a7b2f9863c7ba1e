/*
 * Holds the player character's state and drives it frame by frame. Key handlers fill keysDown and
 * the facing fields. update moves the position, runs the jetpack rise, hover, land and fall modes,
 * checks collision, recentres the level and queues a draw cell. render picks an animation frame
 * range from animState, jetpackMode and lastFacing, then draws it. fire aims and spawns shots
 * through the shared GameState managers, spending ammo from the five weapon entries made in the
 * constructor. loadSprites must succeed before render or renderHud are used, and every timer
 * compares a stored deadline against GameState.getElapsedTime().
 */
package game.duke2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Player {
  /**
   * World coordinates of the player on the ground. Shots, drawing and targeting use posY -
   * hoverOffset as the raised position.
   */
  short posX;
  short posY;

  /**
   * Kept between 0 and maxHealth by changeHealth, and shown doubled on the HUD, so a full 50 reads
   * as 100.
   */
  public int health;

  /**
   * PLAYSTATE_GAMEOVER stops render and changeHealth, and onKeyPressed ignores keys in any state
   * other than PLAYSTATE_ACTIVE.
   */
  public byte state = PLAYSTATE_ACTIVE;

  /**
   * One cell reused every update: it is given posY in offsetX and a -1 or 1 flag in offsetY, then
   * inserted into GameState.renderQueue.
   */
  Cell drawInfo = new Cell();

  static final byte PLAYSTATE_ACTIVE = 0;
  static final byte PLAYSTATE_GAMEOVER = 2;

  // Drawing stuff
  public Sprite2 sprites[] = new Sprite2[4];
  // 0=up, 1=down, 2=left, 3=right, 4=fire
  public boolean[] keysDown = new boolean[5];

  // 0=left, 1=right, 2=up, 3=down
  public byte facing = DIR_RIGHT;
  /**
   * Only ever DIR_LEFT or DIR_RIGHT, while facing may also be 2 (up) or 3 (down). Animation ranges
   * and blind fire use this left/right value.
   */
  public byte lastFacing = DIR_RIGHT;

  /**
   * One of IDLE_STILL, IDLE_WALK or DAMAGED. DAMAGED is set only by die, and is cleared by respawn
   * or by clearInput while health is positive.
   */
  public byte animState = 0;

  public boolean hasKey = false;

  /**
   * Milliseconds between animation steps: 50 for walking and hurt frames, 150 for idle, 200 for
   * dying.
   */
  private short frameDelay = 50;

  private static int maxHealth = 50;

  /**
   * Toggled by KEY_NUM9. While set, update keeps rising or hovering. Clearing it by key hands over
   * to landing (mode 3); running out of fuel or being killed hands over to falling (mode 4).
   */
  boolean jetpackOn = false;
  /**
   * Mode 2 is reached only from mode 1 once hoverOffset reaches 20. Modes 3 and 4 return to 0 when
   * the player lands.
   */
  int jetpackMode = 0;
  // 0=off, 1=rising, 2=hovering, 3=landing, 4=falling
  short hoverOffset = 0;
  /**
   * Range 0..100, capped by refuelJetpack. One unit burns every 200 ms while the jetpack is on, so
   * a full tank lasts about 20 seconds. It is also the width in pixels of the HUD fuel bar.
   */
  int jetpackFuel = 0;
  /**
   * Jetpack velocities, each kept in -11..11 and applied as frameDelta * velocity / 100 pixels per
   * update.
   */
  int velX = 0;
  int velY = 0;
  /**
   * Set through setVariant. die uses values 1 and 2 to pick frames from sprites[3] for a fall
   * death.
   */
  int variant;
  boolean diedFromFall = false;

  /**
   * render waits until 30 ms after this time before switching the walk animation back to idle.
   */
  long lastInputTime = 0;
  /**
   * die sets it 1400 ms ahead. The death message and the game-over confirm key both wait for it to
   * pass.
   */
  long deathTime = 0; // used to count down before returning to menu after death
  /**
   * Earliest elapsed time at which fire may shoot again.
   */
  long nextFireTime = 0;
  /**
   * Deadline for the next animation step. forceFrameUpdate sets it to 1 so the next advance
   * happens at once.
   */
  long nextFrameTime = 0;
  /**
   * Deadline for the next hover bob step in jetpack mode 2.
   */
  long jetpackTimer = 0;
  /**
   * Deadline for burning the next unit of jetpack fuel.
   */
  long fuelTimer = 0;
  int shotsFired = 0;
  int hitCount = 0;
  int coinCount = 0;

  /**
   * frame runs from frameStart to frameStart + frameCount - 1 within sprites[spriteIndex].
   * frameCount must be positive before frames advance.
   */
  int frame = 0;
  int frameStart = 0;
  int frameCount = 0;
  int spriteIndex = 0;

  /**
   * While set, FIRE closes the menu instead of shooting.
   */
  public boolean menuOpen = false;

  public byte weaponIndex = 0;
  /**
   * Order matters: equipBestWeapon prefers higher indexes, and index 4 fires the flame animation
   * instead of spawning a shot.
   */
  public SpawnEntry[] weapons = new SpawnEntry[5];

  /**
   * Grows through addArmor and is cleared by reset.
   */
  public int armor = 0;
  public Sprite2 numbersSprite = null;
  public Sprite2 barSprite = null;
  public Sprite2 labelsSprite = null;

  /**
   * Replaced in loadSprites, started by fire for weapon 4, and stepped in update and painted in
   * render.
   */
  public Animation flame = new Animation();

  static final byte
          IDLE_STILL = 0, IDLE_WALK = 1, DAMAGED = 3;

  /**
   * Set by nonfatal damage in changeHealth. render plays the hurt frames once and then clears it.
   */
  public boolean hurtFlash = false;

  static final byte
          DIR_LEFT = 0, DIR_RIGHT = 1;

  /**
   * Creates the five weapon entries once. reset and addAmmo only change their ammo, so the entries
   * last as long as the player.
   */
  public Player() {
    drawInfo.kind = 0;
    weapons[0] = new SpawnEntry("Pistol", 250, 100, 7, 200);
    weapons[1] = new SpawnEntry("Shotgun", 150, 30, 10, 340);
    weapons[2] = new SpawnEntry("RPG", 24, 8, 9, 800);
    weapons[3] = new SpawnEntry("Devastator", 60, 20, 8, 400);
    weapons[4] = new SpawnEntry("Flamethrower", 10, 5, 0, 1100);
  }

  /**
   * Builds the four character sheets and three HUD sprites. It returns false at the first image or
   * animation that fails to load, leaving the rest unset, so callers must check the result before
   * rendering.
   */
  public final boolean loadSprites() {
    // Unloads the previous sheets first, so calling this again on a reload does not keep two sets
    // alive.
    unloadSprites();
    for (int sploop = 0; sploop < 4; sploop++) {
      sprites[sploop] = new Sprite2();
    }
    if (!sprites[0].loadImageScaled("/chars/duke.png", 20, 1)) {
      return false;
    }
    if (!sprites[1].loadImageScaled("/chars/dukefly.png", 12, 1)) {
      return false;
    }
    if (!sprites[2].loadImageScaled("/chars/duke_shadow.png", 1, 1)) {
      return false;
    }
    if (!sprites[3].loadImageScaled("/chars/duke_drown.png", 8, 1)) {
      return false;
    }
    // HUD sprites
    barSprite = new Sprite2();
    labelsSprite = new Sprite2();
    numbersSprite = new Sprite2();

    if (!barSprite.loadImageScaled("/menu/gui_bar.png", 1, 1)) {
      return false;
    }
    if (!labelsSprite.loadImageScaled("/menu/gui_bar_labels.png", 2, 1)) {
      return false;
    }
    if (!numbersSprite.loadImageScaled("/menu/numbers.png", 10, 1)) {
      return false;
    }

    // Clears any earlier death so render does not show an old death message.
    diedFromFall = false;
    deathTime = 0;

    flame = new Animation();
    if (!flame.initTarget(-1)) {
      return false;
    }

    return true;
  }

  /**
   * Calls unload on each character sheet that exists, then asks for garbage collection.
   */
  private void unloadSprites() {
    if (sprites != null) {
      for (int sploop = 0; sploop < 4; sploop++) {
        if (sprites[sploop] != null) {
          sprites[sploop].unload();
        }
      }
    }
    // Requests a collection so the released image memory can be reclaimed before new images load.
    System.gc();
  }

  /**
   * Prepares a new game: full health, no armor or jetpack, counters at zero and ammo reset. It
   * does not touch position or animState; respawn handles those.
   */
  public final void reset() {
    for (int clearloop = 0; clearloop < 5; clearloop++) {
      weapons[clearloop].ammo = 0;
    }
    // Every weapon is empty here, so this gives the pistol its pickup amount and selects it. For
    // example 0 + 100 ≤ 250 gives 100 ammo and weaponIndex 0.
    addAmmo((byte) 0);
    frameDelay = 50;
    armor = 0;
    shotsFired = 0;
    hitCount = 0;
    coinCount = 0;
    health = maxHealth;
    jetpackMode = 0;
    hoverOffset = 0;
    jetpackFuel = 0;
    fuelTimer = 0;
    jetpackOn = false;
    jetpackTimer = 0;
    diedFromFall = false;

    refreshHealthText();
  }

  /**
   * Releases every key. Only a living player is put back to idle, so a death animation already set
   * by die is not overwritten.
   */
  public final void clearInput() {
    for (int clearloop = 0; clearloop < keysDown.length; clearloop++) {
      keysDown[clearloop] = false;
    }
    if (health > 0) {
      // Makes the next render step the animation at once instead of waiting out the old delay.
      forceFrameUpdate();
      animState = IDLE_STILL;
    }
  }

  /*
   * Equip the best weapon the player currently has.
   */
  private boolean equipBestWeapon() {
    // Scans from index 4 down, so the highest index with ammo wins. For example, with shotgun 30
    // and pistol 0, index 1 is armed. It returns false when every weapon is empty.
    for (int rloop = 4; rloop >= 0; rloop--) {
      if (weapons[rloop].ammo > 0) {
        setWeapon((byte) rloop);
        GameState.getGameCanvas().showMessage(new StringBuffer().append("Armed ").append(weapons[rloop].getLabel()).toString(), 0);
        return true;
      }
    }
    return false;
  }

  /**
   * Does not check ammo; fire handles an empty weapon when the next shot is tried.
   */
  public final void setWeapon(byte weaponId) {
    weaponIndex = weaponId;
    refreshAmmoText();
  }

  /**
   * True in every nonzero mode, landing and falling included.
   */
  private boolean isJetpacking() {
    if (jetpackMode != 0) {
      return true;
    }
    return false;
  }

  private void fire() {
    // Nothing fires before the cooldown ends. If the deadline lies more than one reload time
    // ahead, it is pulled back to now. For example, pistol reload 200, deadline 1000 and now 700:
    // 800 > 700, so the deadline becomes 700.
    if (nextFireTime > GameState.getElapsedTime()) {
      // current weapon is not ready yet
      if (nextFireTime - weapons[weaponIndex].reloadTime > GameState.getElapsedTime()) {
        nextFireTime = GameState.getElapsedTime();
      }
      return;
    } else if (weapons[weaponIndex].ammo < 1) {
      // An empty weapon makes this press switch to the best armed weapon, without shooting. The
      // message appears only when every weapon is empty.
      if (!equipBestWeapon()) {
        GameState.getGameCanvas().showMessage("No ammo!", 0);
      }
      return;
    }
    // A shot sets the next allowed fire time to now plus the weapon's reload time, e.g. 200 ms for
    // the pistol, 800 for the RPG.
    nextFireTime = GameState.getElapsedTime() + weapons[weaponIndex].reloadTime;

    // The shot is counted and paid for before aiming, so it costs ammo whether or not a target is
    // found.
    shotsFired++;
    weapons[weaponIndex].ammo--;
    refreshAmmoText();

    // Remembered so a turn caused by aiming can refresh the animation at the end.
    byte prevFacing = facing;
    // first, try to find nearby enemies
    if (weaponIndex != 4) {
      // First looks within 16 of the raised position. An x offset of 10000 is treated as no enemy
      // found. A close enemy only turns the player; the shot then falls through to the blind fire
      // below.
      Point hitResult = GameState.enemyManager.findNearestOffset(posX, (short) (posY - hoverOffset), (short) 16);
      if (hitResult.x != 10000
              && GameState.level.fitsAt((short) (posX + hitResult.x), posY, (byte) 30)) {
        // enemy close by, turn towards it
        if (hitResult.x > 0) {
          lastFacing = DIR_RIGHT;
          facing = DIR_RIGHT;
        } else {
          lastFacing = DIR_LEFT;
          facing = DIR_LEFT;
        }
      } else {
        // otherwise look for a target within fire range
        short firerange;
        // Search range scales with screen width; for example, a 240 pixel wide screen gives 400.
        firerange = (short) (GameState.screenWidth * 100 / 60);
        hitResult = GameState.enemyManager.findNearestOffset(posX, (short) (posY - hoverOffset), firerange);
        if (hitResult.x != 10000
                && GameState.level.fitsAt((short) (posX + hitResult.x), (short) (posY - hoverOffset), (byte) (0))) {
          // A visible target gets an aimed shot with direction codes 4 or 5 to the right and 6 or
          // 7 to the left, chosen by the sign of the y offset. The early return skips blind fire.
          if (hitResult.x > 0) {
            lastFacing = DIR_RIGHT;
            facing = DIR_RIGHT;
            if (hitResult.y < 0) {
              GameState.spriteManager.spawn((byte) 4, (byte) 0, weapons[weaponIndex].shotKind, posX, (short) (posY - hoverOffset), null);
              return;
            } else {
              GameState.spriteManager.spawn((byte) 5, (byte) 0, weapons[weaponIndex].shotKind, posX, (short) (posY - hoverOffset), null);
              return;
            }
          } else {
            lastFacing = DIR_LEFT;
            facing = DIR_LEFT;
            if (hitResult.y < 0) {
              GameState.spriteManager.spawn((byte) 6, (byte) 0, weapons[weaponIndex].shotKind, posX, (short) (posY - hoverOffset), null);
              return;
            } else {
              GameState.spriteManager.spawn((byte) 7, (byte) 0, weapons[weaponIndex].shotKind, posX, (short) (posY - hoverOffset), null);
              return;
            }
          }
        }
      }
    }
    // No target to shoot at in the sight, fire blindly in last active
    // direction
    if (facing == 2 || facing == 3) {
      // Up and down are not used as shot directions here, so the last left or right facing is used
      // instead.
      facing = lastFacing;
    }
    if (weaponIndex != 4) {
      // facing is now 0 or 1 and is passed as the spawn direction code.
      GameState.spriteManager.spawn(facing, (byte) 0, weapons[weaponIndex].shotKind, posX, (short) (posY - hoverOffset), null);
    } else {
      flame.start();
      Sound.playSfx(Sound.SFX_FLAME, 13);
    }
    // A turn while aiming needs an immediate frame change so the sprite faces the new way.
    if (prevFacing != facing) {
      forceFrameUpdate();
    }
  }

  /**
   * Plays a range once and then holds the last frame. For example, start 16 and count 4 steps 16,
   * 17, 18, 19 and stays on 19.
   */
  private void advanceFrame() {
    if (nextFrameTime < GameState.getElapsedTime()) {
      if ((frame + 1) == (frameStart + frameCount)) {
        return;
      }
      frame = ((frame + 1 - frameStart) % (frameCount) + frameStart);
      nextFrameTime = (GameState.getElapsedTime() + frameDelay);
    }
  }

  /**
   * Loops the range. The double modulo also pulls a frame that lies outside the range back into
   * it. For example, start 4, count 4 and frame 0: ((1 - 4) % 4 + 4) % 4 + 4 = 5.
   */
  private void advanceFrameAlways() {
    if (nextFrameTime < GameState.getElapsedTime()) {
      frame = ((frame + 1 - frameStart) % frameCount + frameCount) % frameCount + frameStart;
      nextFrameTime = (GameState.getElapsedTime() + frameDelay);
    }
  }

  /**
   * Called once per game frame and by setPosition. It moves the player, advances the jetpack
   * state, undoes blocked moves, recentres the level and queues the draw cell.
   */
  public final void update() {
    short oldX = posX;
    short oldY = posY;

    if (jetpackMode == 0) {
      // On foot each held key moves 11 pixels per 100 ms of frameDelta, and opposite keys cancel.
      // For example, frameDelta 50 gives 550 / 100 = 5 pixels.
      if (keysDown[0]) // up
      {
        posY -= GameState.frameDelta * 11 / 100;
      }
      if (keysDown[1]) // down
      {
        posY += GameState.frameDelta * 11 / 100;
      }
      if (keysDown[3]) // right
      {
        posX += GameState.frameDelta * 11 / 100;
      }
      if (keysDown[2]) // left
      {
        posX -= GameState.frameDelta * 11 / 100;
      }
    } // jetpack controls
    else {
      // One-unit accelerations. When both keys of a pair are held, the later check wins: down over
      // up, and left over right.
      int vx = 0;
      int vy = 0;

      if (keysDown[0]) // up
      {
        vy = -1;
      }
      if (keysDown[1]) // down
      {
        vy = 1;
      }
      if (keysDown[3]) // right
      {
        vx = 1;
      }
      if (keysDown[2]) // left
      {
        vx = -1;
      }

      // friction
      if (vx == 0) {
        // With no input on an axis, velocity moves one unit toward zero each update.
        if (velX > 0) {
          vx = -1;
        } else if (velX < 0) {
          vx = 1;
        }
      }
      if (vy == 0) {
        if (velY > 0) {
          vy = -1;
        } else if (velY < 0) {
          vy = 1;
        }
      }

      // max end velocities
      if (velX + vx >= -11 && velX + vx <= 11) {
        velX = velX + vx;
      }
      if (velY + vy >= -11 && velY + vy <= 11) {
        velY = velY + vy;
      }

      // For example, velX 11 and frameDelta 50 move 550 / 100 = 5 pixels.
      posX += (int) GameState.frameDelta * velX / 100;
      posY += (int) GameState.frameDelta * velY / 100;
    }

    // Passes the held keys and a step of 6 pixels per 100 ms to the level's look handling.
    GameState.level.updateLook(keysDown, (short) (GameState.frameDelta * 6 / 100));

    if (jetpackOn) {
      spriteIndex = 1;
      // An empty tank forces falling and switches the jetpack off. The rest of this branch still
      // runs this frame, but the check below leaves mode 4 in place because the fuel is 0.
      if (jetpackFuel == 0) {
        jetpackMode = 4;
        if (hoverOffset == 1) {
          hoverOffset = 0;
        }
        jetpackOn = false;
      }
      // Turning the jetpack on from the ground, while landing, or during a fall with fuel left
      // restarts the climb.
      if (jetpackMode == 0 || jetpackMode == 3 || (jetpackMode == 4 && jetpackFuel > 0)) {
        jetpackMode = 1;
      }

      // Rises one unit per update up to 20, then starts hovering with a 700 ms timer.
      if (jetpackMode == 1) {
        if (hoverOffset < 20) {
          hoverOffset++;
        } else {
          jetpackMode = 2;
          jetpackTimer = GameState.getElapsedTime() + 700;
        }
      } else if (jetpackMode == 2) {
        // Bobbing: at 20 it drops to 19 for 233 ms, then climbs back to 20 and holds for 700 ms,
        // alternating.
        if (GameState.getElapsedTime() > jetpackTimer) {
          if (hoverOffset < 20) {
            hoverOffset++;
            jetpackTimer = GameState.getElapsedTime() + 700;
          } else {
            hoverOffset--;
            jetpackTimer = GameState.getElapsedTime() + 233;
          }
        }
      }
      // Burns one unit per 200 ms, so 100 units last about 20 seconds.
      if (jetpackFuel > 0) {
        if (GameState.getElapsedTime() > fuelTimer) {
          fuelTimer = GameState.getElapsedTime() + 200;
          jetpackFuel--;
        }
      }
    } else if (jetpackMode == 3) {
      // Landing sinks one unit per update. At or below zero, while still at or above level.startY,
      // it settles only where checkSolidHit allows and otherwise keeps sinking. Once below startY
      // the mode simply ends.
      if (hoverOffset > 0) {
        hoverOffset--;
      }
      if (hoverOffset <= 0 && hoverOffset >= GameState.level.startY) {
        if (GameState.level.checkSolidHit(posX, posY)) {
          jetpackMode = 0;
          hoverOffset = 0;
          velX = velY = 0;
          spriteIndex = 0;
        } else {
          hoverOffset--;
        }
      } else if (hoverOffset < GameState.level.startY) {
        jetpackMode = 0;
        velX = velY = 0;
        spriteIndex = 0;
      }

    } else if (jetpackMode == 4) {
      // Falling drops 3 per update. An offset between 0 and 2 lands where isPassable allows. Below
      // zero it keeps dropping until it passes startY, and that fall is always fatal:
      // changeHealth(-100) drives any health of 1..50 below 1, and jetpackMode is already 0, so
      // die runs.
      if (hoverOffset > 2) {
        hoverOffset -= 3;
      } else {
        if (hoverOffset < 0 || hoverOffset > 2) {
          if (hoverOffset < GameState.level.startY) {
            jetpackMode = 0;
            velX = velY = 0;
            spriteIndex = 0;
            if (health < 1) {
              die();
            } else {
              changeHealth(-100);
            }
          } else { // still near top of screen, give it room to fall past.

            hoverOffset -= 3;
          }
        } // low enough, check landing
        else if (GameState.level.isPassable(posX, posY)) {

          jetpackMode = 0;
          velX = velY = 0;
          hoverOffset = 0;
          spriteIndex = 0;
          if (health < 1) {
            die();
          }
        } else {
          hoverOffset -= 3;
        }
      }
    }

    boolean moveAllowed = false;
    // On foot checkSolidHit must return true for the move to stand; in the air canMoveTo decides.
    // A blocked move restores both coordinates together.
    if (jetpackMode == 0) {
      moveAllowed = GameState.level.checkSolidHit(posX, posY);
    } else {
      moveAllowed = GameState.level.canMoveTo(posX, posY, true);
    }

    // blocked: stay where we were
    if (!moveAllowed) {
      posX = oldX;
      posY = oldY;
    }

    // Centres the view 32 pixels above the ground position.
    GameState.level.centerOn(posX, (short) (posY - 32), (short) 0);

    flame.update();

    boolean jetpacking = isJetpacking();
    // The draw cell is queued only when a render queue exists.
    if (GameState.renderQueue != null) {
      drawInfo.offsetX = posY;
      // The draw cell gets -1 while below ground level (hoverOffset under 0) or on the ground
      // with the jetpack active, else 1.
      if (hoverOffset <= 0 && (hoverOffset != 0 || jetpacking)) {
        drawInfo.offsetY = -1;
      } else {
        drawInfo.offsetY = 1;
      }
      GameState.renderQueue.insert(drawInfo);
    }
  }

  /**
   * Any elapsed time past 1 is later than this deadline, so the next advance steps at once.
   */
  private void forceFrameUpdate() {
    nextFrameTime = 1;
  }

  /**
   * Cycles upward with wrap, skipping empty weapons. If no other weapon has ammo, weaponIndex ends
   * back at its start. The only-have message appears only when that start was index 0.
   */
  private void nextWeapon() {
    byte startIndex = weaponIndex;
    weaponIndex++;
    for (; weaponIndex != startIndex; weaponIndex++) {
      if (weaponIndex == 5) {
        weaponIndex = 0;
        if (startIndex == weaponIndex) {
          GameState.getGameCanvas().showMessage(new StringBuffer().append("You only have a ").append(weapons[weaponIndex].getLabel()).append("!").toString(), 0);
          return;
        }
      }
      if (weapons[weaponIndex].ammo > 0) {
        refreshAmmoText();
        GameState.getGameCanvas().showMessage(new StringBuffer().append("Armed ").append(weapons[weaponIndex].getLabel()).toString(), 0);
        return;
      }
    }
  }

  /**
   * Draws a non-negative number right-aligned, least significant digit first, with digit i centred
   * at x - frameWidth * i - frameWidth / 2. For example, 137 with width 8 puts 7 at x-4, 3 at x-12
   * and 1 at x-20. Zero draws a single 0, and negative values draw nothing.
   */
  private void drawNumber(int t, int x, int y, Graphics g) {
    int digitIndex = 0;
    if (t == 0) {
      numbersSprite.drawFrame(g, x - (numbersSprite.frameWidth * 0
              + numbersSprite.frameWidth / 2), y, t, 0, true);
      return;
    }

    while (t > 0) {
      int modulo = t % 10;
      t = t / 10;
      numbersSprite.drawFrame(g, x - (numbersSprite.frameWidth * digitIndex
              + numbersSprite.frameWidth / 2), y, modulo, 0, true);
      digitIndex++;
    }
  }

  private void refreshAmmoText() {
    String ammoText = "";
    ammoText = new StringBuffer().append(ammoText).append(weapons[weaponIndex].ammo).toString();
  }

  /**
   * Draws nothing once the game is over, or in state code 8 while the cutscene needs a redraw.
   */
  public final void render(Graphics g) {
    if (state == PLAYSTATE_GAMEOVER) {
      return;
    }
    if (GameState.getStateCode() == 8 && GameState.cutscene.needsRedraw) {
      return;
    }

    // Only the four direction keys count as movement. Going back to idle waits 30 ms after the
    // last key press.
    if (animState != DAMAGED) {
      if (!keysDown[0] && !keysDown[1]
              && !keysDown[2] && !keysDown[3]) {
        if (animState != IDLE_STILL
                && lastInputTime < GameState.getElapsedTime() - 30) {
          forceFrameUpdate();
          animState = IDLE_STILL;
        }
      } else {
        if (animState != IDLE_WALK) {
          forceFrameUpdate();
          animState = IDLE_WALK;
        }
      }
    }

    // Steps through the hurt range set by changeHealth. A lower frame after the step means it
    // wrapped, so the flash ends and the last hurt frame is kept. For example, start 10 and count
    // 2 go 10, 11, then the wrap to 10 ends it on 11.
    if (hurtFlash && animState != DAMAGED) {
      int saveFrame = frame;
      advanceFrameAlways();
      if (saveFrame > frame) {
        frameDelay = 50;
        forceFrameUpdate();
        hurtFlash = false;
        frame = saveFrame;
      }
    } else {
      switch (animState) {
        case DAMAGED:
          // Once the death delay has passed, the message is shown on every render until the
          // game-over key is pressed.
          if (deathTime < GameState.getElapsedTime()) {
            if (diedFromFall) {
              GameState.getGameCanvas().showMessage("Duke fell to his death!\nPress OK!", 0);
            } else {
              GameState.getGameCanvas().showMessage("Those damn aliens killed Duke!\nPress OK!", 0);
            }
          }
          break;
        case IDLE_STILL:
          // Idle on foot is one still frame. Rising or hovering loops three frames from 1 or 7 and
          // restarts at the first. Landing and falling hold frame 0 or 6.
          frameDelay = 150;
          if (jetpackMode == 0) {
            switch (lastFacing) {
              case DIR_LEFT:
                frameCount = 1;
                frameStart = 4;
                break;
              case DIR_RIGHT:
                frameCount = 1;
                frameStart = 0;
                break;
            }
          } else if (jetpackMode != 4
                  && jetpackMode != 3) {
            switch (lastFacing) {
              case DIR_LEFT:
                frameCount = 3;
                frameStart = 7;
                frame = 7;
                break;
              case DIR_RIGHT:
                frameCount = 3;
                frameStart = 1;
                frame = 1;
                break;
            }
          } else {
            switch (lastFacing) {
              case DIR_LEFT:
                frameCount = 1;
                frameStart = 6;
                frame = 6;
                break;
              case DIR_RIGHT:
                frameCount = 1;
                frameStart = 0;
                frame = 0;
                break;
            }
          }
          break;
        case IDLE_WALK:
          // Walking loops four frames from 0 (right) or 4 (left). The flying case loops from 1 or
          // 7 without resetting frame.
          frameDelay = 50;
          if (jetpackMode == 0) {
            switch (lastFacing) {
              case DIR_LEFT:
                frameCount = 4;
                frameStart = 4;
                break;
              case DIR_RIGHT:
                frameCount = 4;
                frameStart = 0;
                break;
            }
          } else if (jetpackMode != 4
                  && jetpackMode != 3) {
            switch (lastFacing) {
              case DIR_LEFT:
                frameCount = 3;
                frameStart = 7;
                break;
              case DIR_RIGHT:
                frameCount = 3;
                frameStart = 1;
                break;
            }
          } else {
            switch (lastFacing) {
              case DIR_LEFT:
                frameCount = 1;
                frameStart = 6;
                frame = 6;
                break;
              case DIR_RIGHT:
                frameCount = 1;
                frameStart = 0;
                frame = 0;
                break;
            }
          }
          break;


      }
      // The death range plays once and holds; every other range loops.
      switch (animState) {
        case DAMAGED:
          advanceFrame();
          break;
        default:
          advanceFrameAlways();
          break;
      }
    }

    // sprites[2] is drawn at ground level, pos.y + hoverOffset, where the ground is passable, and
    // raised by level.startY elsewhere.
    Point pos = GameState.level.toScreenPoint(posX, (short) (posY - hoverOffset));
    if (jetpackMode != 0) {
      if (GameState.level.isPassable(posX, posY)) {
        sprites[2].drawFrame(g, pos.x, pos.y + hoverOffset,
                0, 0, true);
      } else {
        sprites[2].drawFrame(g, pos.x, pos.y + hoverOffset - GameState.level.startY,
                0, 0, true);
      }
    }
    // The character is drawn at the raised position, with the flame painted over it.
    sprites[spriteIndex].drawFrame(g, pos.x, pos.y,
            frame, 0, true);
    flame.paint(g);
  }

  /**
   * Draws the HUD over the full screen, so the clip is reset first.
   */
  public final void renderHud(Graphics g) {
    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);


    // The fill width equals the fuel in pixels inside a 100-pixel outline, so a full tank fills
    // the outline.
    if (jetpackMode != 0 && jetpackFuel > 0) {
      g.setColor(0xff, 0, 0);
      g.fillRect(1, GameState.screenHeight - 7, jetpackFuel, 6);
      g.setColor(0x64, 0, 0);
      g.drawRect(1, GameState.screenHeight - 7, 100, 6);
    }


    if (health > 0) {
      int timerState = 0;
      // Timer state 1 draws a centred blue bar at 2 pixels per unit. For example, a 240 pixel
      // screen and duration 30 give a 60 pixel bar at x = 90. State 2 shows lock text 1 instead.
      if ((timerState = GameState.scriptRunner.getTimerState()) == 1) {
        int timerDuration = GameState.scriptRunner.getTimerDuration();
        int timerSeconds = GameState.scriptRunner.getTimerSeconds();
        int barX = (GameState.screenWidth - timerDuration * 2) / 2;
        int barY = GameState.screenHeight - 14;
        g.setColor(0, 0, 0xff);
        g.drawRect(barX, barY, timerDuration * 2, 6);
        g.setColor(0, 0, 0xff);
        g.fillRect(barX, barY, timerSeconds * 2, 6);
      } else if (timerState == 2) {
        GameState.getGameCanvas().showMessage(GameState.scriptRunner.getLockText(1), 32000);
      }
    }

    // Two bar frames sit at the left and right edges, with label frames 0 and 1 inset 6 pixels
    // inside them.
    barSprite.drawFrame(g, 2, 2, 0, 0, false);
    barSprite.drawFrame(g, GameState.screenWidth - barSprite.frameWidth - 2, 2, 0, 0, false);
    labelsSprite.drawFrame(g, 2 + 6, 5, 0, 0, false);
    labelsSprite.drawFrame(g, GameState.screenWidth - barSprite.frameWidth - 2 + 6, 5, 1, 0, false);

    // Health, doubled, is right-aligned inside the left bar; ammo for the current weapon is
    // right-aligned 7 pixels from the screen edge.
    drawNumber(health * 2, 2 + barSprite.frameWidth - 5,
            2 + barSprite.frameHeight - 2, g);
    drawNumber(weapons[weaponIndex].ammo, GameState.screenWidth - (2 + 5),
            2 + barSprite.frameHeight - 2, g);
  }

  /**
   * Applies damage or healing. Damage vibrates and starts either the hurt animation or death;
   * healing is capped at maxHealth.
   */
  public final void changeHealth(int amount) {
    if (state == PLAYSTATE_GAMEOVER) {
      return;
    }

    // A dead player takes no further change, not even healing.
    if (health == 0) {
      return;
    }

    health += amount;
    if (amount < 0) {
      Sound.vibrate(200);
      // Fatal damage clamps health to 0. On the ground die runs now; in the air the player falls
      // first, and update calls die on landing because health is below 1.
      if (health < 1) {
        health = 0;
        clearInput();
        // Killed in the timerState: input is cleared and the player falls; die() runs on landing in
        // update.
        if (jetpackMode != 0) {
          jetpackOn = false;
          jetpackMode = 4;
          // killed in midair: fall down first
        } else {
          die();
        }
        refreshHealthText();
        return;
      }
      // PLAY DAMAGE ANIMATION
      if (jetpackMode == 0) {
        switch (lastFacing) {
          case DIR_LEFT:
            frameCount = 2;
            frameStart = 12;
            break;
          case DIR_RIGHT:
            frameCount = 2;
            frameStart = 10;
            break;
        }
      } else {
        switch (lastFacing) {
          case DIR_LEFT:
            frameCount = 2;
            frameStart = 10;
            break;
          case DIR_RIGHT:
            frameCount = 2;
            frameStart = 4;
            break;
        }
      }
      // Starts the hurt range at its first frame, with the next step 50 ms later.
      hurtFlash = true;
      frame = frameStart;
      frameDelay = 50;
      nextFrameTime = GameState.getElapsedTime() + 50;

    } else if (health > maxHealth) {
      // For example, 45 + 10 is capped to 50.
      health = maxHealth;
    }
    refreshHealthText();
  }

  private void refreshHealthText() {
    String healthText;
    healthText = "";
    healthText = new StringBuffer().append(healthText).append(health * 2).toString();
  }

  public final void addHit() {
    hitCount++;
  }

  public final void addCoin() {
    coinCount++;
  }

  /**
   * Moves the player and calls update right away.
   */
  public final void setPosition(short x, short y) {
    this.posX = x;
    this.posY = y;
    // update() runs right away so collision, camera and draw cell pick up the new position.
    update();
  }

  public final void setPosX(short x) {
    this.posX = x;
  }

  /**
   * x is compared in screen coordinates and y in world coordinates, each with a strict limit. For
   * example, with maxDist 16 a difference of 15 is near and 16 is not.
   */
  final boolean isNear(short x, short y, short maxDist) {
    short diffX = (short) Math.abs(GameState.level.toScreenX(x) - GameState.level.toScreenX(this.posX));
    short diffY = (short) Math.abs(y - this.posY);
    if (diffX < maxDist && diffY < maxDist) {
      return true;
    }
    return false;
  }

  private void die() {
    animState = DAMAGED;
    // A fall death needs a negative hoverOffset at or below level.startY. Variants 1 and 2 use
    // frames 0-3 or 4-7 of sprites[3]; anything else uses frames 16-19 of sprites[0].
    if (hoverOffset < 0 && hoverOffset <= GameState.level.startY) {
      diedFromFall = true;
      switch (variant) {
        case 1:
          spriteIndex = 3;
          frameCount = 4;
          frameStart = 0;
          break;
        case 2:
          spriteIndex = 3;
          frameCount = 4;
          frameStart = 4;
          break;
        default:
          spriteIndex = 0;
          frameCount = 4;
          frameStart = 16;
          break;
      }
    } else {
      spriteIndex = 0;
      frameCount = 4;
      frameStart = 16;
      diedFromFall = false;
    }
    // Frames step every 200 ms, so the four death frames finish after about 800 ms and hold. The
    // message and the confirm key wait 1400 ms.
    frame = frameStart;
    deathTime = GameState.getElapsedTime() + 1400;
    frameDelay = 200;
    nextFrameTime = GameState.getElapsedTime() + 200;
  }

  private void markInput() {
    lastInputTime = GameState.getElapsedTime();
  }

  /**
   * Brings the player back to active play. Health, ammo and position are left unchanged. setState
   * runs clearInput while health is positive, which also restores idle.
   */
  public final void respawn() {
    animState = IDLE_STILL;
    diedFromFall = false;
    hasKey = false;
    lastFacing = DIR_RIGHT;
    facing = DIR_RIGHT;
    nextFireTime = 0;
    setState(PLAYSTATE_ACTIVE);
    markInput();
    clearInput();
    hurtFlash = false;

    menuOpen = false;
    deathTime = 0;
    jetpackMode = 0;
    hoverOffset = 0;
    jetpackOn = false;
    jetpackTimer = 0;
    fuelTimer = 0;
    spriteIndex = 0;
    velX = velY = 0;
  }

  /**
   * Only code 6 has an effect: it grants the key.
   */
  public final void onSpecial(byte specialCode) {
    switch (specialCode) {
      case 6:
        hasKey = true;
        break;
    }
  }

  /**
   * Adds the pickup amount, capped at the maximum. For example, 140 + 30 exceeds 150, so ammo
   * becomes 150. type must be 0..4. A weapon that was empty is selected directly, without the
   * message.
   */
  public final void addAmmo(byte type) {
    boolean noAmmo = false;
    if (weapons[type].ammo == 0) {
      noAmmo = true;
    }
    // Adds the weapon's pickupAmmo, capped at its maxAmmo. Going from empty selects that weapon.
    if (weapons[type].ammo + weapons[type].pickupAmmo > weapons[type].maxAmmo) {
      weapons[type].ammo = weapons[type].maxAmmo;
    } else {
      weapons[type].ammo += weapons[type].pickupAmmo;
    }
    if (noAmmo) {
      weaponIndex = type;
    }
    refreshAmmoText();
  }

  /**
   * For example, 40 + 100 is capped to 100.
   */
  public final void refuelJetpack() {
    jetpackFuel += 100;
    if (jetpackFuel > 100) {
      jetpackFuel = 100;
    }
  }

  /**
   * The input time is updated even when the key is ignored.
   */
  public final void onKeyPressed(int keyCode) {
    lastInputTime = GameState.getElapsedTime();
    if (state != PLAYSTATE_ACTIVE) {
      return;
    }
    // While dying, keys only count after the death delay: FIRE or 6 confirms game over.
    if (animState == DAMAGED) {
      if (deathTime < GameState.getElapsedTime()) {
        if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM6) {
          GameState.getGameCanvas().gameOverConfirmed = true;
        }
      }
      return;
    } else if (health <= 0) {
      return;
    }

    switch (keyCode) {

      case Canvas.UP:
        // Up and down change facing but not lastFacing, so the animation keeps its left or right
        // direction.
        keysDown[0] = true;
        facing = 2;
        break;
      case Canvas.DOWN:
        keysDown[1] = true;
        facing = 3;
        break;
      case Canvas.LEFT:
        keysDown[2] = true;
        facing = DIR_LEFT;
        lastFacing = facing;
        break;
      case Canvas.RIGHT:
        keysDown[3] = true;
        facing = DIR_RIGHT;
        lastFacing = facing;
        break;
      case Canvas.FIRE:
        // An open menu takes the FIRE press: the enemy phase delay is set to 0 and the menu is
        // closed.
        if (menuOpen) {
          GameState.enemyManager.setPhaseDelay(0);
          GameState.getGameCanvas().closeMenu();
          break;
        }

        // fire runs once per press.
        keysDown[4] = true;
        fire();
        break;
      case Canvas.KEY_NUM3:
        nextWeapon();
        break;
      case Canvas.KEY_NUM9:
        // Switching off starts landing; switching on needs fuel. update then performs the mode
        // changes.
        if (jetpackOn) {
          jetpackOn = false;
          jetpackMode = 3;
        } else {
          if (jetpackFuel > 0) {
            jetpackOn = true;
          } else {
            GameState.getGameCanvas().showMessage("No jetpack fuel!", 0);
          }
        }
        break;
    }
  }

  /**
   * Releases are processed in any state, so keys never stay stuck after death or a menu.
   */
  public final void onKeyReleased(int keyCode) {

    switch (keyCode) {

      case Canvas.UP:
        keysDown[0] = false;
        updateFacing();
        break;
      case Canvas.DOWN:
        keysDown[1] = false;
        updateFacing();
        break;
      case Canvas.LEFT:
        keysDown[2] = false;
        updateFacing();
        break;
      case Canvas.RIGHT:
        keysDown[3] = false;
        updateFacing();
        break;
      case Canvas.FIRE:
        keysDown[4] = false;

        break;

    }
  }

  /**
   * Priority is up, down, left, right. With no key held, facing is left unchanged, and lastFacing
   * is never touched here.
   */
  private void updateFacing() {
    // face the direction of a key still held down
    if (keysDown[0]) {
      facing = 2;
    } else if (keysDown[1]) {
      facing = 3;
    } else if (keysDown[2]) {
      facing = DIR_LEFT;
    } else if (keysDown[3]) {
      facing = DIR_RIGHT;
    }
  }

  /**
   * Starts a fall when hoverOffset is above level.getStartY(), switching to the flying sheet
   * unless the death animation is playing.
   */
  final void checkFallDeath() {
    if (hoverOffset > GameState.level.getStartY()) {
      jetpackMode = 4;
      if (animState != DAMAGED) {
        spriteIndex = 1;

      }
    }
  }

  /**
   * Input is cleared before the state changes, so no held key carries over into the new state.
   */
  public final void setState(byte val) {
    clearInput();
    state = val;
  }

  public final void addArmor(int val) {
    armor += val;
  }

  public final void setVariant(int val) {
    variant = val;
  }
}
