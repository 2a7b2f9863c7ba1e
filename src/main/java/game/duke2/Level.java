/*
 * Loads a numbered level file into a column-major tile grid, an entity list, solid rectangles and
 * a sprite cache indexed by sprite id, then draws through a camera rectangle and answers collision
 * queries. loadLevel must run first: drawLevel returns early while tiles is null, and the
 * collision and unload methods read the arrays without null checks. view is the camera in level
 * space; centerOn and scrollBy move it and clampView keeps it inside the level. updateLook builds
 * a horizontal look-ahead offset that centerOn applies, and anims holds per-group offsets added to
 * entity positions when drawing.
 */
package game.duke2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class Level {
    /**
     * Marker value meaning no fill colour; because background holds a colour, the colour value 1
     * itself can never be used as a fill.
     */
    public static int noBackground = 1;

    /**
     * Camera rectangle in level coordinates, sized to the screen; its x and y are subtracted from
     * level positions to get screen positions.
     */
    public Rect     view        = new Rect((short) 0, (short) 0, GameState.screenWidth, GameState.screenHeight);

    public short    right, bottom;  // level bounds (minX is always 0)
    /**
     * Points with y above top count as outside the level in canMoveTo and checkSolidHit.
     */
    short           top;
    public short    spawnX, spawnY;

    private int     background  = noBackground;
    /**
     * Column-major grid: cell (tx, ty) is at tx * rows + ty, and each value is a sprite id or -1
     * for an empty cell.
     */
    short[]         tiles       = null;
    short           tileCount   = 0;
    byte            tileWidth   = 0;
    byte            tileHeight  = 0;
    short           rows        = 0;  // rows per column (= bottom / tileHeight)

    short           entityCount = 0;
    LevelObject[]   entities    = null;

    /**
     * Cache indexed directly by sprite id, so every tile and entity sprite id must lie in 0..399.
     */
    Sprite2[]        sprites        = new Sprite2[400];
    Sprite2[]        visibleSprites = null; // only sprites that have been assigned frames
    /**
     * Elapsed time after which drawLevel next advances animation frames.
     */
    long            nextAnimTime   = 0;

    byte            collisionMode = 0;  // 0 = test points against the solids
    /**
     * Solid rectangles, each shifted 4 right and 4 down from the file's coordinates when loaded.
     */
    Rect[]          solids      = null;
    byte[]          solidKinds  = null; // parallel to solids: 0 = always solid,
                                        // 1 = solid only inside containsSlanted
    int             solidCount  = 0;

    public byte     cameraMode  = 1;  // 1 = apply the look-ahead offset
    /**
     * Subtracted from the camera's x goal in centerOn; updateLook keeps it within
     * -maxLook..maxLook.
     */
    short           lookOffset  = 0;
    /**
     * Zero while no look key hold is being timed; otherwise the time at which look-ahead becomes
     * ready.
     */
    long            lookTimer   = 0;
    boolean         lookReady   = false;
    /**
     * Look-ahead limit of 22% of screen width, e.g. a 240-pixel screen gives 5280 / 100 = 52.
     */
    short           maxLook     = (short) (GameState.screenWidth * 22 / 100);

    /**
     * Lowest view.y that clampView allows, unless the level is shorter than the screen.
     */
    short           minY;
    /**
     * Level text, wrapped to the screen width minus 4 when loaded.
     */
    String[]        messages    = null;
    String          levelName   = "";

    /**
     * anims is indexed by entity group in drawLevel, so groups of entities left after loading must
     * be below 7.
     */
    static final byte maxAnims  = 7;
    AnimState[]     anims       = new AnimState[maxAnims];

    short          startY;

    /**
     * Frame offset forced onto the power sprite under action 0; loadLevel resets it to 1.
     */
    public byte     powerOn;
    private Sprite2    powerSprite = null;
    private int     powerAction;

    /**
     * All slots are filled up front so loadLevel's reset loop, which has no null check, can
     * dereference every entry.
     */
    public Level(){
          for(int i = 0 ; i < maxAnims ; i++ )
            this.anims[i] = new AnimState();
    }
    public final short getStartY(){
      return this.startY;
    }
    /**
     * Needs a loaded level, since entities, visibleSprites and solids are read without null
     * checks; gc runs after each stage so memory is freed as arrays are dropped.
     */
    public final void unload(){

      for (int i = 0 ; i < this.entities.length;i++){
        this.entities[i] = null;
      }
      this.entities=null;
      System.gc();
      this.powerSprite = null;

      for (int i = 0 ; i < this.visibleSprites.length; i++)
        this.visibleSprites[i]= null;

      this.visibleSprites=null;

      for (int i = 0 ; i < this.sprites.length;i++)
      {
        // Only cached sprites are unloaded, but every slot is cleared.
        if(this.sprites[i] != null)
        this.sprites[i].unload();
        this.sprites[i]=null;
      }
      this.sprites = null;
      System.gc();

      for (int i = 0 ; i < this.solids.length ; i++)
        this.solids[i]=null;
      this.solids=null;
      System.gc();

    }
    /** Sets the spawn position. */
    public final void setSpawn(short x, short y) {
        this.spawnX = x;
        this.spawnY = y;
    }
    /** Initializes grid layout for animated sprites. */
    private void initSprite( int spriteId) {
      // Sprite ids 94, 173 and 347 get frame grids of 2 by 1, 4 by 1 and 4 by 1; every other id
      // keeps the grid Sprite2 gave it on load.
      switch(spriteId){

        case  94:{

          this.sprites[spriteId].setGrid((byte)2 ,(byte)1);
          break;
        }
        
        case  347:
        case  173:{
          this.sprites[spriteId].setGrid((byte)4 ,(byte)1);
          break;
        }

        default :{
          break;
        }

      }

    }
    /** Loads a level file (.dml). */
    public final void loadLevel(  byte levelIndex) throws IOException
    {
          // Any exception, including a read past the data of a short file, goes to
          // GameState.showError instead of being thrown, so the level can be left partly loaded.
          try {
            // Per-level state is reset before reading: power, a default spawn of (16, 160),
            // look-ahead and group offsets.
            this.powerOn=1;
            this.spawnX =16;
            this.spawnY = 160;
            this.resetLook();
            // Only offsets are zeroed here; targets and velocities keep their previous values.
            for(int i = 0 ; i < Level.maxAnims ;i++){
                this.anims[i].x=0;
                this.anims[i].y=0;
            }
            // The enemy manager may not exist yet on the first load, hence the check.
            if(GameState.enemyManager!=null)
            {
              GameState.enemyManager.clearEnemies();
              GameState.enemyManager.releaseResources();
            }

            GameState.player.hasKey= false;

            // The file name is the level index, e.g. index 3 reads "/levels/3.dml".
            byte[]  fileData = SaveStore.loadResource("/levels/" + levelIndex + ".dml");

            ByteArrayInputStream bStream= new ByteArrayInputStream(fileData);
            DataInputStream in = new DataInputStream(bStream);

            int i,j,k;

            byte buf;

                // Each string is a 16-bit length then one byte per character; the signed byte is
                // cast to char, so bytes above 127 become chars from U+FF80 upward.
                int stringLen = in.readShort();
                String text="";
                for (i = 0; i < stringLen; i++) {
                    buf = in.readByte();
                    text = text + (char) buf;
                }
                this.messages  = FontRenderer.wrapText(text, GameState.screenWidth-4, 32);
                stringLen = in.readShort();
                text = "";
                for (i = 0; i < stringLen; i++) {
                    buf = in.readByte();
                    text = text + (char) buf;
                }
                this.levelName = text;
                // right and bottom are the level's size in pixels; x runs from 0 and y from top.
                this.right = in.readShort();
                this.bottom = in.readShort();

                this.tileCount = in.readShort();
                this.tileWidth =  in.readByte();
                this.tileHeight =  in.readByte();
                // Rows per column, e.g. bottom 320 and tileHeight 16 give 20; a tileHeight of 0
                // throws ArithmeticException, caught below.
                this.rows = (short) (this.bottom / this.tileHeight);
                // tileCount should equal columns times rows, since drawLevel reads tiles at tx *
                // rows + ty.
                this.tiles = new short[this.tileCount];
                for (i = 0; i < this.tileCount; i++) {
                    this.tiles[i] =  in.readShort();
                }

                // Each entity record is spriteId, x and y as shorts followed by a one-byte group.
                this.entityCount = in.readShort();
                this.entities = new LevelObject[this.entityCount];
                for (i = 0; i < this.entityCount; i++) {
                  LevelObject tmpPt= new LevelObject();

                      tmpPt.spriteId = in.readShort();
                      tmpPt.x = in.readShort();
                      tmpPt.y = in.readShort();
                      tmpPt.group =  in.readByte();

                     this.entities[i]=tmpPt;
                }


                // Each solid is stored as left, top, right, bottom shorts and a kind byte; width
                // and height are taken before the shift, so e.g. (10, 20, 50, 60) becomes x 14, y
                // 24, width 40, height 40, moved and not shrunk.
                this.solidCount = in.readShort();
                this.solids = new Rect[this.solidCount];
                this.solidKinds = new byte[this.solidCount];
                for (i = 0; i < this.solidCount; i++) {
                  Rect tmpR = new Rect();

                    tmpR.x = in.readShort();
                    tmpR.y = in.readShort();
                    tmpR.width = (short)( in.readShort() - tmpR.x);
                    tmpR.height = (short)( in.readShort() - tmpR.y);

                    tmpR.x += 4;
                    tmpR.y += 4;

                    this.solids[i]=tmpR;
                    this.solidKinds[i] =  in.readByte() ;
                }


                // Slots are cleared without calling unload, so the whole cache is rebuilt from
                // this level's tiles and entities.
                for ( i = 0 ; i < this.sprites.length ; i++){
                    this.sprites[i] = null;
                }
                System.gc();

                // Each distinct tile id is loaded once from "/<id>.png"; negative ids, i.e. empty
                // cells, are skipped.
                for (k = 0; k < this.tileCount; k++) {

                    if( this.tiles[k] >= 0  &&  this.sprites[this.tiles[k]] == null )
                    {
                       this.sprites[this.tiles[k]] = new Sprite2();
                       this.sprites[this.tiles[k]].loadImage("/" + this.tiles[k] +  ".png");
                       this.initSprite(this.tiles[k]);
                    }
                }

                // Entity ids have no negative check here, so they must be valid cache indexes.
                for(j=0; j < this.entityCount; j++)
                {

                  if( this.sprites[this.entities[j].spriteId] == null)
                  {
                     this.sprites[this.entities[j].spriteId] = new Sprite2();
                     this.sprites[this.entities[j].spriteId].loadImage("/" + this.entities[j].spriteId +  ".png");
                     this.initSprite(this.entities[j].spriteId);
                  }
                }

                // Entities in groups 3 and 11 to 14 are handed to the sprite manager or enemy
                // manager and removed from the list. Their position is moved to the bottom-center
                // of the sprite: x + width / 2, y + height.
                for(j=0; j < this.entityCount; j++)
                {
                  LevelObject tmpEnt = this.entities[j];
                 if (  tmpEnt != null   ){
                   switch(tmpEnt.group){
                        // Groups 12, 11 and 13 pass 22, 21 and 23 to spriteManager; sprite 347 in
                        // groups 11 and 12 goes through spawnTimed with an extra 200. An entity at
                        // (100, 50) with a 16 by 24 frame spawns at (108, 74).
                        case 12 :{

                          switch(tmpEnt.spriteId){
                            case 347:{
                              GameState.spriteManager.spawnTimed( (byte)1,(byte)1,(byte)22,(short)(tmpEnt.x+(this.sprites[tmpEnt.spriteId].frameWidth/2)),(short)(tmpEnt.y+(this.sprites[tmpEnt.spriteId].frameHeight)),this.sprites[tmpEnt.spriteId],200);
                              break;
                            }
                            default:{
                              GameState.spriteManager.spawn( (byte)1,(byte)1,(byte)22,(short)(tmpEnt.x+(this.sprites[tmpEnt.spriteId].frameWidth/2)),(short)(tmpEnt.y+(this.sprites[tmpEnt.spriteId].frameHeight)),this.sprites[tmpEnt.spriteId]);
                              break;
                            }
                          }


                          this.entities[j]=null;
                          break;
                        }
                        case 11 :{

                          switch(tmpEnt.spriteId){
                            case 347:{
                              GameState.spriteManager.spawnTimed( (byte)1,(byte)1,(byte)21,(short)(tmpEnt.x+(this.sprites[tmpEnt.spriteId].frameWidth/2)),(short)(tmpEnt.y+(this.sprites[tmpEnt.spriteId].frameHeight)),this.sprites[tmpEnt.spriteId],200);
                              break;
                            }
                            default:{
                              GameState.spriteManager.spawn( (byte)1,(byte)1,(byte)21,(short)(tmpEnt.x+(this.sprites[tmpEnt.spriteId].frameWidth/2)),(short)(tmpEnt.y+(this.sprites[tmpEnt.spriteId].frameHeight)),this.sprites[tmpEnt.spriteId]);
                              break;
                            }
                          }

                          this.entities[j]=null;
                          break;
                        }

                        case 13 :{
                          GameState.spriteManager.spawn((byte)1,(byte)1,(byte)23,(short)(tmpEnt.x+(this.sprites[tmpEnt.spriteId].frameWidth/2)),(short)(tmpEnt.y+(this.sprites[tmpEnt.spriteId].frameHeight)),this.sprites[tmpEnt.spriteId]);
                          this.entities[j]=null;
                          break;

                        }
                        case 14 :{


                          // Spawned like group 11, but the slot returned gets a duration of 1000;
                          // a negative index means nothing was placed, so the item array is not
                          // touched.
                          int index = GameState.spriteManager.spawn((byte)1,(byte)1,(byte)21,(short)(tmpEnt.x+(this.sprites[tmpEnt.spriteId].frameWidth/2)),(short)(tmpEnt.y+(this.sprites[tmpEnt.spriteId].frameHeight)),this.sprites[tmpEnt.spriteId]);
                          if(index>=0)
                              GameState.spriteManager.items[index].duration = 1000;
                          this.entities[j]=null;
                          break;

                        }
                        case 3 :{

                          // The grid change applies to the shared cached sprite, so every tile and
                          // entity using this id is drawn with a 3 by 1 grid from now on; the
                          // enemy keeps its x and is placed at the sprite's bottom.
                          this.sprites[ tmpEnt.spriteId].setGrid((byte)3 ,(byte)1);

                          GameState.enemyManager.spawn((byte)13,(short)10,tmpEnt.x,(short) (tmpEnt.y+this.sprites[tmpEnt.spriteId].frameHeight),this.sprites[tmpEnt.spriteId]);
                          this.entities[j]=null;
                          break;
                        }


                        default:{
                          break;
                        }

                    }// end switch
                 }// end if
            }//end for

            // Built after the group 3 grid changes so their column counts are taken into account.
            this.buildVisibleSprites();

            // Counts the entities that were not handed off; if any were removed they are copied in
            // order into an exact-size array, e.g. 10 entities with 3 spawned leave 7.
            j=0;
            for(k=0;  k< this.entityCount ; k++)
                if( this. entities[k] != null)
                    j++;

            if(j <  this.entityCount){
              // shrink the array to the remaining entities
              LevelObject [] kept = new LevelObject[j];
              j=0;

              for(k=0;  k< this.entityCount ; k++)
                if( this. entities[k] != null){
                    kept[j]= this.entities[k];
                    j++;
                }
              this.entities = null;
              System.gc();
              this.entities = kept;
              this.entityCount = (short) j;


            }

            } // end try
                catch (Exception e) {
                    GameState.showError(e.getMessage());
                }

    }


    /**
     * Clears the full screen with the background colour when one is set; otherwise it clears to
     * black only when the screen is taller than the level, where tiles cannot cover it all. The
     * clip is reset to the full screen first.
     */
    final void drawBackground(Graphics g) {
        if (this.background != Level.noBackground) {
            //clears the view area

            g.setClip(0,0, GameState.screenWidth ,GameState.screenHeight);

            g.setColor(this.background);

            g.fillRect(0,0, GameState.screenWidth ,GameState.screenHeight);

        } else if (GameState.screenHeight > this.bottom) {
            g.setClip(0,0, GameState.screenWidth ,GameState.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameState.screenWidth ,GameState.screenHeight);
        }
    }

    /** Builds the visibleSprites list from non-null sprites with frames assigned. */
    private void buildVisibleSprites() {
        // Two passes, count then fill, give an array of exact size ordered by sprite id.
        int count = 0;
        for (int k = 0; k < 400; k++) {
            if (this.sprites[k] != null && this.sprites[k].cols > 0) count++;
        }
        this.visibleSprites = new Sprite2[count];
        int idx = 0;
        for (int k = 0; k < 400; k++) {
            if (this.sprites[k] != null && this.sprites[k].cols > 0) {
                this.visibleSprites[idx++] = this.sprites[k];
            }
        }
    }
    /** Advances animation frames on all visible sprites. */
    private void cycleFrames()
    {

        if( this.visibleSprites == null) return;

        // Other sprites step their offset modulo cols, e.g. cols 4 goes 0, 1, 2, 3, 0;
        // buildVisibleSprites only keeps sprites with cols above 0, so the modulo never divides by
        // zero.
        for( int i = 0; i < this.visibleSprites.length; i++ )
          if( this.visibleSprites[i] != null )
            {

              // The power sprite is not cycled. Under action 0 it shows powerOn; under other
              // actions its offset is left unchanged.
              if(this.visibleSprites[i] == this.powerSprite)
              {
                  switch( this.powerAction )
                  {
                    case 0:{
                       this.visibleSprites[i].offset = powerOn;
                    break;
                    }
                    default :
                      break;


                  }
              }else this.visibleSprites[i].offset = (( this.visibleSprites[i].offset) + 1) % this.visibleSprites[i].cols;


            }
    }
    /** Draws the visible portion of the level and advances sprite frames. */
    public final void drawLevel(Graphics g)
    {
        // Nothing is drawn until a level has been loaded.
        if (this.tiles == null) return;
        // advance animation frames
        if (this.nextAnimTime < GameState.getElapsedTime()) {
            this.cycleFrames();
            this.nextAnimTime = GameState.getElapsedTime() +  200;
        }

        int col = 0, tx, ty, i, lx, ly;

        // Draws from the tile under the view's top-left corner up to the first tile past the
        // screen edge; a level smaller than the screen leaves the view above or left of it, and is
        // drawn from its first row and column.
        for (ty = Math.max(0, this.view.y / this.tileHeight); ty * this.tileHeight < this.view.y +  GameState.screenHeight ; ty++) {
            for (tx = Math.max(0, this.view.x / this.tileWidth); tx * this.tileWidth < this.view.x +  GameState.screenWidth  ; tx++) {
                // Column-major lookup, e.g. rows 20, tx 3, ty 5 reads index 65.
                col = this.tiles[(tx * (int)this.rows) + ty];
                if(col == -1) {
                    // empty tile
                }
                else {
                  // Tiles use their sprite's shared frame offset, so all tiles of one id animate
                  // together.
                  this.sprites[col].drawFrame(g, (short) ((tx * this.tileWidth) - this.view.x), (short) ((ty * this.tileHeight) - this.view.y), this.sprites[col].offset, 0,    false);
                }
            }
        }




        // advance animations toward targets
        for (i = 0; i < Level.maxAnims; i++) {
            // Each axis moves by its velocity once per draw call and stops only on exact equality:
            // velX 3 from 0 stops at target 9 after three calls, but a target of 10 is never hit
            // and that axis keeps moving.
            if (this.anims[i] != null && (this.anims[i].velX != 0 || this.anims[i].velY != 0)) {
                this.anims[i].x += this.anims[i].velX;
                this.anims[i].y += this.anims[i].velY;
                // stop when reaching target
                if (this.anims[i].x == this.anims[i].targetX) this.anims[i].velX = 0;
                if (this.anims[i].y == this.anims[i].targetY) this.anims[i].velY = 0;
            }
        }
        LevelObject tmpPt = null;
        // Only visible entities are drawn, each offset by its group's animation and skipped when
        // its frame rectangle misses the view.
        for (int j = 0; j < this.entityCount; j++)
          if (  (tmpPt = this.entities[j]) != null  && tmpPt.visible)
          {
              lx = tmpPt.x;
              ly = tmpPt.y;

              // group indexes anims directly, so it must be below maxAnims.
              if (this.anims[tmpPt.group] != null) {
                   lx += this.anims[tmpPt.group].x;
                   ly += this.anims[tmpPt.group].y;
              }
              if( this.sprites[tmpPt.spriteId] != null  )
                  if(this.view.intersects((short)lx,(short)ly,(short)(this.sprites[tmpPt.spriteId].frameWidth-1),(short)(this.sprites[tmpPt.spriteId].frameHeight-1)))
                     this.sprites[tmpPt.spriteId].drawFrame( g, lx - this.view.x , ly - this.view.y, this.sprites[tmpPt.spriteId].offset,0,false);
          }
    }
    /** Checks if a point is passable. */
    public final boolean isPassable(short x, short y) {
        // Uses the stricter rule where kind-1 solids block inside their slanted area.
        return canMoveTo(x, y, false);
    }

    /**
     * Checks whether (x, y) lies inside the level and is not blocked by a solid.
     * @param actorWalking true = only kind-0 solids block,
     *                     false = solids of any kind other than 1 block, and
     *                     kind-1 solids block inside containsSlanted
     */
    public final boolean canMoveTo(short x, short y, boolean actorWalking) {


    // The bounds are inclusive: x equal to right or y equal to bottom is still inside.
    if( y < this.top  )
    return false;
    if( y > this.bottom)
    return false;
    if( x < 0 )
    return false;
    if( x > this.right )
    return false;

    // Only mode 0 tests solids; any other mode makes every in-bounds point passable.
    switch ( this.collisionMode )
    {

        case 0:{

            int i=0;

            // The first solid that both contains the point and blocks ends the search; a kind-1
            // solid whose slanted area excludes the point falls through to the next solid.
            for( i = 0 ; i< this.solids.length ; i++)
            {
                if(this.solids[i].contains(x,y))
                {
                    if(!actorWalking)
                    {
                        switch(this.solidKinds[i])
                        {
                            case    1:
                                if(!this.solids[i].containsSlanted(x,y) )
                                break;
                                return false;

                            case    0:
                            default:
                            return false;

                        }
                    }else  if (this.solidKinds[i] == 0)
                        return false;

                }
            }
            break;


        }

    } // end switch


        return true;
    }

    /** Like canMoveTo, but notifies the player when the inner area of a kind-1 solid is hit. */
    public final boolean checkSolidHit( short x, short y) {
        // true does not mean passable here: it is returned both for free points and for a hit
        // inside a kind-1 slanted area, while bounds failures and other kinds return false.
        if (y < this.top) return false;
        if (y > this.bottom) return false;
        if (x < 0) return false;
        if (x > this.right) return false;

        switch (this.collisionMode) {

            case 0: {
                int i = 0;
                for (i = 0; i < this.solids.length; i++) {
                    if (this.solids[i].contains(x, y)) {
                        // Kind 1 outside its slanted area continues the search; inside it calls
                        // checkFallDeath and returns true, unlike canMoveTo, which blocks there.
                        switch (this.solidKinds[i]) {
                            case 1:
                                if (!this.solids[i].containsSlanted(x, y))
                                    break;
                                GameState.player.checkFallDeath();
                                return true;
                            case 0:

                            default:
                                return false;
                        }
                    }
                }
            }

        }

        return true;
    }

    /** Does a square of the given size at (x,y) intersect the view? */
    final boolean fitsAt(short x, short y, byte size) {
        return view.intersects( x, y, (short) size, (short) size);
    }

    /** Is a rect visible on the current screen? */
    final boolean isInView(short x, short y, short w, short h) {
        return view.intersects( x, y,  w, h);
    }

    /** Converts level X to screen X. */
    final short toScreenX( short x) {
        // E.g. level x 300 with view.x 120 gives screen x 180.
        return (short) (x - view.x);
    }
    /** Converts level (x,y) to screen (x,y). */
    final Point toScreenPoint( short x,  short y) {
        // A new Point is allocated on every call.
        Point s = new Point();
        s.y = (short) (y - view.y);
        s.x = (short) (x - view.x);
        return s;
    }


    /** Scrolls the view by (dx, dy), clamped to level bounds and to limitX unless it is -1. */
    public final void scrollBy( short dx, final short dy, short limitX) {

        this.view.x += dx;

       // limitX is a left wall when scrolling left and a right wall when scrolling right, e.g.
       // width 240, limitX 500 and a move to view.x 300 gives 540 > 500, so view.x becomes 260.
       if(limitX != (short) -1){
        if (dx < 0) {
            if (this.view.x < limitX)
                this.view.x = limitX;
        } else if (dx > 0) {
            if (this.view.x + this.view.width > limitX)
                this.view.x = (short) (limitX - this.view.width);
        }
       }
        // Vertical scrolling has no limit but the level bounds.
        this.view.y += dy;

        // Clamped last, so the level bounds win over limitX.
        this.clampView();

    }
    /** Centers the view on a world point. */
    public final void centerOn( short x,  short y, short targetX) {

        // The goal is the top-left that puts (x, y) at the screen's centre, shifted by the
        // look-ahead in camera mode 1.
        short goalX = (short) (x - GameState.centerX );
        short goalY = (short) (y - GameState.centerY );

        if(   this.cameraMode == 1  ){
           goalX -= this.lookOffset;
        }


        // Horizontally the view only moves when it is more than targetX from the goal, e.g. goal
        // 400 and targetX 20 pull view.x 370 to 380 but leave 410 alone; vertically it snaps to
        // the goal.
        if( this.view.x < goalX  - targetX){
             this.view.x = (short) (goalX - targetX);
        }
        else if ( this.view.x > goalX  + targetX){
             this.view.x = (short) (goalX + targetX);
        }
        this.view.y = goalY;

        this.clampView();
    }
    private void clampView(){

        // The lower bound is applied before the upper one, so in a level shorter than the screen
        // the upper bound wins and view.y can fall below minY.
        if (this.view.y < this.minY) this.view.y = this.minY;
        if (this.view.y > this.bottom - GameState.screenHeight) this.view.y = (short) (this.bottom - GameState.screenHeight );

        // Same order for x: with right 200 and a 240-pixel screen view.x ends at -40, which
        // drawLevel handles by starting at column 0.
        if(  this.view.x  < 0 )  this.view.x = 0;

        if(  this.view.x >   (this.right - GameState.screenWidth) )
          this.view.x =(short) ( this.right -  GameState.screenWidth);
    }

    private void resetLook(){
      // Zeroes the look-ahead and cancels any hold being timed.
      this.lookOffset =0;
      this.lookReady = false;
      this.lookTimer =0;
    }
    final void updateLook( boolean[] keys, short speed) {

        // The first call with left or right held starts a 400 delay; a later call after it expires
        // sets lookReady, so a short tap never moves the camera.
        if( this.lookReady != true &&  (keys[3] ||   keys[2]) ){

            if(this.lookTimer == 0){
              this.lookTimer = GameState.getElapsedTime() +  400;

            }else if(  this.lookTimer<(GameState.getElapsedTime())  ){
               this.lookReady = true;
            }
        }


        // Right lowers the offset, which raises the goal in centerOn and moves the view right; the
        // offset is clamped to maxLook either way.
        if ( keys[3]) {     //right

            if  (this.lookReady == true) {
              this.lookOffset -= speed;
              if (this.lookOffset < - this.maxLook) this.lookOffset = (short) - this.maxLook;
            }

        } else if ( keys[2]) {   //left
            if  (this.lookReady == true) {
              this.lookOffset += speed;
              if (this.lookOffset > this.maxLook) this.lookOffset = this.maxLook;
            }
        } else {
            // recenter
            short recenterStep = (short) (speed * 2);
            if (this.lookOffset > 0) {
              this.lookOffset -= recenterStep;
                if (this.lookOffset < 0) this.lookOffset = 0;
            } else {
                this.lookOffset += recenterStep;
                if (this.lookOffset > 0) this.lookOffset = 0;
            }
            // Releasing both keys restarts the hold delay for the next look.
            this.lookTimer = 0;
            this.lookReady = false;
        }
    }
    /** Sets an animation position. */
    final void setAnimPosition( short index, short x, short y) {
        // Places the group at a fixed offset and stops its motion; index must be 0..6.
        if(this.anims[index]           == null) this.anims[index]  = new AnimState();
        this.anims[index].x = x;
        this.anims[index].y = y;
        this.anims[index].targetX = 0;
        this.anims[index].targetY = 0;
        this.anims[index].velX = 0;
        this.anims[index].velY = 0;
    }
    /** Sets an animation with motion toward a target. */
    final void setAnimMotion(short index, short targetX,short  targetY,short  velX,short  velY) {

      // Restarts the group from offset 0 toward the target, e.g. target 32 with velocity 4 arrives
      // after 8 draw calls.
      if(this.anims[index]           == null) this.anims[index]  = new AnimState();
        this.anims[index].x = 0;
        this.anims[index].y = 0;
        this.anims[index].targetX = targetX;
        this.anims[index].targetY = targetY;
        this.anims[index].velX = velX;
        this.anims[index].velY = velY;
    }

    /**
     * id indexes the sprite cache, so the sprite must be loaded first or powerSprite is null.
     */
    final void setPowerSprite( int id,  int action) {
        // The sprite only gets special handling in cycleFrames if it is also in visibleSprites.
        this.powerSprite = this.sprites[id];
        this.powerAction = action;
    }


    final void setBackground(  int background) {
        // Any value other than noBackground turns on the full-screen fill; passing 1 turns it off.
        this.background = background;
    }
}
