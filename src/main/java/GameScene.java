/*
 * Loads a level's tile entries and entity layers from a resource stream, then drives the scene
 * each frame: update advances timing, checks defeat and ticks entities, and render draws the
 * background, sorted sprites and HUD. Tile entries live in one flat short array of (flag word, x,
 * y) triples, while entities live in per-type layers plus pooled actor groups numbered from 64.
 * Each update rebuilds a shared draw list and prop list around the camera, then gathers collision
 * edges near the player; slideMove and isFree test boxes and lines against those edges. The
 * background is kept in a wrapping scroll buffer: scrollTo queues only the uncovered strips as
 * BlitRects, and render repaints just those before blitting the buffer. Most working arrays are
 * static and reused across levels, and update and render both read the player and layers that
 * loadLevel sets, so loadLevel has to run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The static arrays (groups, draw list, prop list, edges, tile sprites, scroll state) are shared
 * by every instance, so constructing or loading a second scene overwrites what the first one uses.
 */
public final class GameScene
{
    // Game mode constants
    public static final byte MODE_NORMAL      = 0;
    public static final byte MODE_TIME_ATTACK = 1;
    public static final byte MODE_VERSUS      = 2;
    public static final byte MODE_EVENT       = 4;
    public static final byte MODE_SURVIVAL    = 5;

    // Slots in every pooled actor group
    public static final int SLOTS_PER_GROUP = 16;

    /**
     * Clear color taken from the level header. render resets SpriteSet.clearColor to it for every
     * redrawn rect before an active ColorZone may replace it.
     */
    public static int backColor;
    /**
     * Number of tile entries; tileData holds three shorts per entry, so its length is entryCount *
     * 3.
     */
    public int entryCount;
    /**
     * Per entry: the flag word, then x, then y. In the flag word, bit 15 marks a sprite tile, bits
     * 12..14 give the draw layer, bits 10..11 the flip, bit 9 a 16-bit X field, bit 8 a 16-bit Y
     * field and the low 8 bits the tile frame.
     */
    public short[] tileData;
    public short visibleCount;
    /**
     * Offsets into tileData (always multiples of 3) of background entries that fall inside the
     * area being redrawn this frame; at most 1024 are kept.
     */
    public short[] visibleIndices = new short[1024];
    public short layerCount;
    public short[] layerSizes = new short[128];
    /**
     * Layer i holds the entities that createObject built for type i: 0 player, 1 Creep, 2 Prop, 4
     * Hazard, 5 ColorZone, 6 Creature, 7 Path, 8 TimedEffect, 9 Mission, 10 Trigger, 11 Obstacle,
     * 12 PathTiming, 13 Lever. An empty layer keeps a null array and a size of 0.
     */
    public Entity[][] layers = new Entity[128][];
    public static int groupCount;
    /**
     * groups[id - 64] holds the slot array of group id. Loops over groups[0..groupCount) assume
     * the groups were initialized from 64 upward with no gaps.
     */
    public static Actor[][] groups;
    public PlayerEntity player;
    /**
     * Set by spawnAt to a bonus from GameCanvas.createBonus and spawned at the given position.
     */
    public Bonus activeBonus;
    /**
     * Rebuilt every frame: collectNearbyTargets starts it with the player, render appends tile
     * sprites and group actors, then sortDrawList orders it for painting. Capacity 512; entries
     * past that are dropped.
     */
    public static Entity[] drawList = new Entity[512];
    public int drawCount;
    /**
     * Props within 800 units of the view center, filled by collectNearbyTargets or
     * collectNearbyProps; capped at 300.
     */
    public static Prop[] nearbyList = new Prop[300];
    public int nearbyCount;
    /**
     * Pool of 64 objects reused every render for entries flagged 0x8000; only tileSpriteCount of
     * them are valid in a frame.
     */
    public static TileSprite[] tileSprites = new TileSprite[64];
    public int tileSpriteCount;
    public SpriteSet spriteSheet;
    public Camera camera;
    /**
     * -1 marks the first tick after restart, so that tick uses dt 0 instead of a time difference.
     */
    public int lastTime;
    /**
     * Top-left of a 512-unit square centered on the view, recomputed in each full update tick.
     */
    public int cameraOriginX;
    public int cameraOriginY;
    public short edgePointCount;
    /**
     * Collision edges as point pairs: the edge starting at even index k runs from edges[k] to
     * edges[k + 1], so 400 points hold 200 edges. edgePointCount counts points, not edges.
     */
    public static Point[] edges = new Point[400];
    public short hitCount;
    /**
     * Even indices into edges of the edges that the last clipEdges call found crossing its box;
     * clipLine stores at most 63.
     */
    public short[] hitIndices;
    /**
     * Clip box used by clipLine and intersectRect, in the same units as edge coordinates shifted
     * left by 6.
     */
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    /**
     * Set by sweepBox when the nearest contact came from an edge end point hitting a side of the
     * box, so the returned index is a side number 0..3 rather than an edge index.
     */
    public boolean hitBoxEdge;
    /**
     * Milliseconds left on the start countdown; update counts it down and drawStartCountdown shows
     * it.
     */
    public int countdown;
    /**
     * Advances by dt each tick and wraps to 0 once it passes 256 ms.
     */
    public int blinkTimer;
    /**
     * Recounted every update in normal and survival modes from living layer-1 fighters of certain
     * kinds; maxActiveEnemies is set to 2 by restart.
     */
    public short activeEnemies;
    public int maxActiveEnemies;
    public int phase;
    public int gameMode;
    public ParticleSystem effects;
    /**
     * While nonzero, render draws black bars of this height at the top and bottom and skips the
     * mode HUD.
     */
    public short letterboxHeight;
    /**
     * recordScore reads index 0 as elapsed time, 2 as kills, 4 in versus mode, 5 as lives and 7..9
     * for stage 9, and writes the score to index 1. restart clears all ten only on a full restart.
     */
    public int[] stats = new int[10];
    /**
     * Set to 550 by startLevel; while it is below 275 the time attack panel previews the rival's
     * health after the selected attack.
     */
    public int timeLimit;
    /**
     * Per-event counters used by triggerEvent; only the constructor zeroes them, so each hint
     * appears once per scene object.
     */
    public short pickupCount;
    public short eventCount2;
    public short eventCount3;
    public short eventCount0;
    public short eventCount4;
    public short eventCount5;
    /**
     * Filled by loadData for event mode: a value from the first data line, then the mission text
     * as glyph indices and textLength + 1 packed colors.
     */
    public int loadedValue;
    public byte textLength;
    public byte[] textChars;
    public short[] palette;

    // Scroll buffer state
    public static boolean resetScroll = true;
    /**
     * Buffer column and row that hold the world point (viewX, viewY); drawScrollBuffer shows them
     * at the top-left of the screen.
     */
    public static int scrollX;
    public static int scrollY;
    public static int lastViewX;
    public static int lastViewY;
    public static int viewX;
    public static int viewY;
    /**
     * Size of the wrapping buffer, taken from the camera view size in the constructor.
     */
    public static int wrapWidth;
    public static int wrapHeight;
    public static int rectCount;
    /**
     * Regions of the buffer to repaint this frame, each with its world origin, buffer origin and
     * size; rectCount counts them.
     */
    public static BlitRect[] rects = new BlitRect[24];
    public static Image tileImage;
    /**
     * render writes each repainted rect through bufferGraphics, and drawScrollBuffer copies
     * tileImage to the screen in up to four wrapped pieces.
     */
    public static Graphics bufferGraphics;

    /**
     * Uses sprite sheet 0 for tiles and the canvas camera; the wrap size is set from the view size
     * here, so statics shared with other scenes change too.
     */
    public GameScene()
    {
        tileData    = null;
        spriteSheet = GameCanvas.spriteSheets[0];
        camera      = GameCanvas.camera;
        wrapWidth   = camera.viewWidth;
        wrapHeight  = camera.viewHeight;
        effects     = new ParticleSystem();
        pickupCount = 0;
        eventCount2 = 0;
        eventCount3 = 0;
        eventCount0 = 0;
        eventCount4 = 0;
        eventCount5 = 0;
    }

    /**
     * Reads the stream in a fixed order: two ignored shorts, the background color, the entry
     * count, all entry flag words, all X values, all Y values, the layer count and then each
     * layer's records. The passes have to run in this order because each X and Y width depends on
     * the flag words read earlier.
     */
    public final void loadLevel(String name, int mode, int dataID)
    {
        gameMode = mode;

        // Collects garbage before allocating the new level's arrays, which lowers peak memory on
        // small heaps.
        System.gc();
        GameCanvas.openResource(name);

        // Two header shorts that this method does not use.
        GameCanvas.readShort();
        GameCanvas.readShort();

        // Background color (RGB555 from 16-bit, shifted to 24-bit)
        backColor = SpriteSet.clearColor = (GameCanvas.readShort() & 0x7FFF) << 16;

        entryCount = GameCanvas.readShort();
        // Example: 10 entries give a 30-short array with flag words at 0, 3, 6 and so on.
        int total = entryCount * 3;

        // With no entries, tileData keeps its old value (null after construction or unloadLevel)
        // and the three passes do not run because total is 0.
        if(entryCount != 0)
        {
            tileData = new short[total];
        }

        int slot;

        for(slot = 0; slot < total; slot += 3)
        {
            tileData[slot] = GameCanvas.readShort();
        }

        // Pass 2: Read X values (16-bit or 8-bit deltas)
        for(slot = 0; slot < total; slot += 3)
        {
            // The first X is stored as is; every later X is a delta added to the previous entry's
            // X.
            if(slot == 0)
            {
                if((tileData[slot] & 512) != 0)
                {
                    tileData[slot + 1] = GameCanvas.readShort();
                } else
                {
                    tileData[slot + 1] = GameCanvas.readByte();
                }

                continue;
            }

            if((tileData[slot] & 512) != 0)
            {
                // slot - 2 is the previous entry's X slot (slot - 3 + 1). Example: previous X 100
                // plus delta 20 gives 120; the sum is truncated to short.
                tileData[slot + 1] = (short)(tileData[slot - 2] + GameCanvas.readShort());
            } else
            {
                tileData[slot + 1] = (short)(tileData[slot - 2] + GameCanvas.readByte());
            }
        }

        // Pass 3: Read Y values (16-bit or 8-bit deltas)
        for(slot = 0; slot < total; slot += 3)
        {
            // Same scheme as X, but bit 8 of the flag word selects a 16-bit field.
            if(slot == 0)
            {
                if((tileData[slot] & 256) != 0)
                {
                    tileData[slot + 2] = GameCanvas.readShort();
                } else
                {
                    tileData[slot + 2] = GameCanvas.readByte();
                }

                continue;
            }

            if((tileData[slot] & 256) != 0)
            {
                // slot - 1 is the previous entry's Y slot (slot - 3 + 2).
                tileData[slot + 2] = (short)(tileData[slot - 1] + GameCanvas.readShort());
            } else
            {
                tileData[slot + 2] = (short)(tileData[slot - 1] + GameCanvas.readByte());
            }
        }

        // Read layer count and entity counts
        layerCount = GameCanvas.readShort();

        int layerIndex;
        int entityIndex;

        // Each layer stores its count followed by that many records, and createObject gets the
        // layer index as the entity type, so the layer number decides what class is built.
        for(layerIndex = 0; layerIndex < layerCount; layerIndex++)
        {
            short count = GameCanvas.readShort();
            layerSizes[layerIndex] = count;
            layers[layerIndex]     = null;
            System.gc();

            if(layerSizes[layerIndex] != 0)
            {
                layers[layerIndex] = new Entity[count];

                Entity entity;
                Entity[] objects = layers[layerIndex];

                for(entityIndex = 0; entityIndex < count; entityIndex++)
                {
                    // createObject reads the position, flags and type-specific data from the same
                    // open stream, and readLinks reads further data for the same record, so this
                    // order must match the file.
                    entity = createObject(layerIndex);
                    entity.readLinks();
                    objects[entityIndex] = entity;
                }
            }
        }

        // The first entity of layer 0 is taken as the player; the cast requires createObject to
        // have built a PlayerEntity there.
        player = (PlayerEntity)layers[0][0];
        GameCanvas.closeResource();
        System.gc();

        // Point slots are preallocated, but addWall replaces them with new objects.
        for(int i = 0; i < 400; i++)
        {
            edges[i] = null;
            edges[i] = new Point();
        }
        // Room for 64 indices, although clipLine stops storing at 63.
        hitIndices = new short[64];

        for(int i = 0; i < 512; i++)
        {
            drawList[i] = null;
        }

        // Both lists are cleared so no entity from a previous level stays referenced.
        for(int i = 0; i < 300; i++)
        {
            nearbyList[i] = null;
        }

        for(int i = 0; i < 64; i++)
        {
            tileSprites[i] = null;
            // Fresh tile sprite objects for this level; collectVisible overwrites their fields
            // every render.
            tileSprites[i] = new TileSprite();
        }

        // resetGroup reads groups[id - 64], so the four groups must already hold slot arrays from
        // initGroup.
        resetGroup(64);
        resetGroup(65);
        resetGroup(66);
        resetGroup(67);

        System.gc();

        // In time attack the rival is the first entity of layer 6. It is linked before
        // prepareTriggers and before restart, which resets the rival and starts the level in this
        // mode.
        if(mode == MODE_TIME_ATTACK)
            player.rival = (Creature)layers[6][0];

        prepareTriggers();

        if(mode == MODE_TIME_ATTACK)
            player.rival.loadTuning();

        // Event mode reads the mission text and colors from a separate data file.
        if(mode == MODE_EVENT)
            loadData(dataID);

        // A partial restart: entities and groups are reset but stats are left as they are.
        restart(false);
        SaveData.onLevelLoaded();
    }

    /**
     * Drops references so the garbage collector can reclaim the level. The static arrays keep
     * their length with null slots; edges stay null until the next loadLevel allocates new points.
     */
    public final void unloadLevel()
    {
        tileData = null;
        System.gc();

        for(int layerIndex = 0; layerIndex < layerCount; layerIndex++)
        {
            if(layers[layerIndex] != null)
            {
                for(int s = 0; s < layerSizes[layerIndex]; s++)
                    layers[layerIndex][s] = null;

                layers[layerIndex] = null;
            }
        }
        System.gc();

        for(int i = 0; i < 400; i++)
        {
            edges[i] = null;
        }
        hitIndices = null;

        for(int i = 0; i < 512; i++)
        {
            drawList[i] = null;
        }

        for(int i = 0; i < 300; i++)
        {
            nearbyList[i] = null;
        }

        for(int i = 0; i < 64; i++)
        {
            tileSprites[i] = null;
        }
        System.gc();
    }

    // Prepare every trigger of layer 10 after loading
    private void prepareTriggers()
    {
        Trigger trigger;

        // Layer 10 holds only Trigger objects from createObject, so the cast holds.
        for(int j = 0; j < layerSizes[10]; j++)
        {
            trigger = (Trigger)layers[10][j];
            trigger.prepare();
        }
    }

    // Fill a pooled actor group (64..67) with fresh slots
    public static void initGroup(int groupId)
    {
        // The old slot array is dropped and collected before the new one is allocated.
        groups[groupId - 64] = null;
        System.gc();
        groups[groupId - 64] = new Actor[SLOTS_PER_GROUP];

        Actor[] slots = groups[groupId - 64];

        for(int i = 0; i < SLOTS_PER_GROUP; i++)
        {
            slots[i] = null;
            System.gc();

            // Group 64 holds Projectiles, 65 Explosions and 66 Wanderers; group 67 holds plain
            // Actors that start playing the idle animation of sprite info 67. Any other id leaves
            // the slots null.
            switch(groupId)
            {
                case 64:
                    slots[i] = new Projectile();
                    break;

                case 65:
                    slots[i] = new Explosion();
                    break;

                case 66:
                    slots[i] = new Wanderer();
                    break;

                case 67:
                    slots[i] = new Actor((short)0, (short)0, (byte)0, (byte)67);
                    slots[i].type = GameCanvas.getInfo(67, 0);
                    slots[i].playAnim(slots[i].type.idleAnim);
                    break;

                default:
                    break;
            }
        }

        // groupCount grows by one per call, and every loop over groups relies on it.
        groupCount++;
    }

    // Returns the first inactive slot of a group and marks it active
    public static Actor acquireFreeSlot(int groupId)
    {
        // Linear scan for the first inactive slot. When all 16 slots are active it returns null,
        // so callers such as spawnAt check the result.
        Actor[] slots = groups[groupId - 64];

        for(int i = 0; i < SLOTS_PER_GROUP; i++)
            if(!slots[i].active)
            {
                slots[i].active = true;
                return slots[i];
            }

        return null;
    }

    /**
     * Counts slots marked active; the result ranges from 0 to SLOTS_PER_GROUP.
     */
    public static int countActiveSlots(int groupId)
    {
        Actor[] slots = groups[groupId - 64];
        int count = 0;

        for(int i = 0; i < SLOTS_PER_GROUP; i++)
            if(slots[i].active)
                count++;

        return count;
    }

    /**
     * Only clears the active flags; slot objects and their other fields are kept for reuse.
     */
    public static void resetGroup(int groupId)
    {
        Actor[] slots = groups[groupId - 64];

        for(int i = 0; i < SLOTS_PER_GROUP; i++)
            slots[i].active = false;
    }

    // Tick every active slot of every group
    private static void updateGroups(int dt)
    {
        // groups[i] is the group with id i + 64, so all initialized groups tick here, group 67
        // included.
        Actor[] slots;
        Actor obj;

        for(int i = 0; i < groupCount; i++)
        {
            slots = groups[i];

            for(int j = 0; j < SLOTS_PER_GROUP; j++)
            {
                obj = slots[j];

                if(obj.active)
                    obj.update(dt);
            }
        }
    }

    /**
     * Walks only the first nearbyCount props and ticks those still active.
     */
    private void tickNearby(int dt)
    {
        Prop[] list = nearbyList;
        int size = nearbyCount;

        for(int i = 0; i < size; i++)
        {
            if(list[i].active)
                list[i].update(dt);
        }
    }

    /**
     * Draws active slots in slot order, without depth sorting; render uses it for group 67.
     */
    private static void drawGroup(int groupId, Camera cam)
    {
        Actor[] slots = groups[groupId - 64];

        for(int i = 0; i < SLOTS_PER_GROUP; i++)
        {
            Actor obj = slots[i];

            if(obj.active)
                obj.draw(cam);
        }
    }

    /**
     * Second pass for active slots; render uses it for the explosions of group 65.
     */
    private static void drawGroupOverlays(int groupId, Camera cam)
    {
        Actor[] slots = groups[groupId - 64];

        for(int i = 0; i < SLOTS_PER_GROUP; i++)
        {
            Actor obj = slots[i];

            if(obj.active)
                obj.drawOverlay(cam);
        }
    }

    // Find the nearest active wanderer that accepts the given actor
    public final Wanderer findNearest(Entity source, int range)
    {
        // groups[2] is group 66, the wanderers. best starts at 999999, so a wanderer whose squared
        // distance is that large or larger is never picked. Example: dx 30 and dy 40 give 2500.
        // Returns null when none is active and reachable.
        Actor[] slots = groups[2];
        int best = 999999;
        Wanderer nearest = null;

        for(int i = 0; i < SLOTS_PER_GROUP; i++)
        {
            if(!slots[i].active)
                continue;

            Wanderer candidate = (Wanderer)slots[i];

            if(!candidate.canReach(range, source))
                continue;

            // Squared distance is enough to compare candidates, so no square root is taken.
            int dist = (source.x - candidate.x) * (source.x - candidate.x) + (source.y - candidate.y) * (source.y - candidate.y);

            if(dist < best)
            {
                best = dist;
                nearest = candidate;
            }
        }

        return nearest;
    }

    // Create the entity for a layer type, reading its position from the level data
    private static Entity createObject(int objType)
    {
        // Type 7 records have no position header; the Path reads its whole shape itself.
        if(objType == 7)
        {
            Path shape = new Path();
            shape.loadShape();
            return shape;
        }

        // All other types start with x, y and a flags byte, followed by data read by the type's
        // own loader. Types without a case return null.
        short x = GameCanvas.readShort();
        short y = GameCanvas.readShort();
        byte flags = GameCanvas.readByte();

        switch(objType)
        {
            case 0:
            {
                PlayerEntity newPlayer = new PlayerEntity(x, y, flags);
                newPlayer.loadState();
                return newPlayer;
            }

            case 1:
            {
                Creep fighter = new Creep(x, y, flags);
                fighter.load();
                return fighter;
            }

            case 2:
            {
                Prop prop = new Prop(x, y, flags);
                prop.loadProp();
                return prop;
            }

            case 4:
            {
                Hazard hazard = new Hazard(x, y, flags);
                hazard.loadHazard();
                return hazard;
            }

            case 5:
            {
                ColorZone zone = new ColorZone(x, y, flags);
                zone.loadZone();
                return zone;
            }

            case 6:
            {
                Creature rival = new Creature(x, y, flags);
                rival.readData();
                return rival;
            }

            case 8:
            {
                TimedEffect decoration = new TimedEffect(x, y, flags);
                decoration.readState();
                return decoration;
            }

            case 9:
            {
                Mission mission = new Mission(x, y, flags);
                mission.loadMission();
                return mission;
            }

            case 10:
            {
                Trigger trigger = new Trigger(x, y, flags);
                trigger.loadTrigger();
                return trigger;
            }

            case 11:
            {
                Obstacle barrier = new Obstacle(x, y, flags);
                barrier.loadBarrier();
                return barrier;
            }

            case 12:
            {
                PathTiming marker = new PathTiming();
                marker.loadMarker();
                return marker;
            }

            case 13:
            {
                Lever item = new Lever(x, y, flags);
                item.loadItem();
                return item;
            }

            default:
                return null;
        }
    }

    // Reset the scene to its starting state
    public final void restart(boolean full)
    {
        // Puts every entity and group back to its start state. Only a full restart clears stats,
        // so a partial restart keeps elapsed time and score.
        GameCanvas.resetState();

        countdown = 0;
        resetScroll = true;
        // Makes the next update use dt 0 instead of the time spent before restarting.
        lastTime = -1;
        maxActiveEnemies = 2;
        phase = 0;

        if(full)
        {
            for(int i = 0; i < 10; i++)
                stats[i] = 0;
        }

        blinkTimer = 0;
        GameCanvas.levelStartTime = GameCanvas.now();

        // Every entity of every layer is reset; empty layers have a null array but a size of 0, so
        // their loop does not run.
        for(int j = 0; j < layerCount; j++)
        {
            short s = layerSizes[j];
            Entity[] objects = layers[j];

            for(int k = 0; k < s; k++)
                objects[k].reset();
        }

        // Deactivates every slot of every initialized group.
        for(int i = 0; i < groupCount; i++)
        {
            Actor[] slots = groups[i];

            for(int j = 0; j < SLOTS_PER_GROUP; j++)
                slots[j].active = false;
        }

        drawCount = 0;
        nearbyCount = 0;
        tileSpriteCount = 0;

        // SaveData is told about partial restarts only outside stage 2 and event mode.
        if(GameCanvas.stage != 2 && !full && gameMode != MODE_EVENT)
            SaveData.onLevelRestarted();

        System.gc();
        // The camera is reset and then snapped to the player before props are gathered, so the
        // prop list is centered on the player for the first frame.
        camera.reset();
        letterboxHeight = 0;
        effects.startSmoke();
        resetScroll = true;
        camera.follow(player, true);
        collectNearbyProps();

        switch(gameMode)
        {
            // Time attack: the rival is reset, then startLevel puts both fighters into the attack
            // menu and the menu cursor returns to the first attack.
            case MODE_TIME_ATTACK:
                player.rival.reset();
                startLevel();
                player.selectedAttack = 0;
                break;

            default:
                break;
        }

        GameCanvas.dialogPending = false;
        GameCanvas.clearKeys();
    }

    /**
     * Zones tick on every update, including the screens where update skips the other layers.
     */
    private void updateZones(int dt)
    {
        ColorZone zone;
        short s = layerSizes[5];

        for(int i = 0; i < s; i++)
        {
            zone = (ColorZone)layers[5][i];
            zone.update(dt);
        }
    }

    /**
     * Ticks every entity of one layer in order; the layer must either have entities or a size of
     * 0.
     */
    private void updateLayer(int layerIdx, int dt)
    {
        Entity[] objects;
        short s;

        s = layerSizes[layerIdx];
        objects = layers[layerIdx];

        for(int i = 0; i < s; i++)
        {
            objects[i].update(dt);
        }
    }

    // Tick hazards of kind 5..8, which are kept out of the draw list
    private void updateHazards(int dt)
    {
        // Hazards of other kinds are added to the draw list by collectNearbyTargets and tick
        // through tickDrawables instead, so each hazard is updated by one path only.
        Hazard hazard;
        short s;

        if((s = layerSizes[4]) == 0)
            return;

        for(int i = 0; i < s; i++)
        {
            hazard = (Hazard)layers[4][i];

            if(hazard.kind == 5 || hazard.kind == 6 || hazard.kind == 7 || hazard.kind == 8)
                hazard.update(dt);
        }
    }

    /**
     * Hazards of kinds 5 to 8 are drawn here in layer order, before the sorted draw list, so they
     * always appear under it.
     */
    private void drawHazards(Camera cam)
    {
        Hazard hazard;
        short s;

        if((s = layerSizes[4]) == 0)
            return;

        for(int i = 0; i < s; i++)
        {
            hazard = (Hazard)layers[4][i];

            if(hazard.kind == 5 || hazard.kind == 6 || hazard.kind == 7 || hazard.kind == 8)
                hazard.draw(cam);
        }
    }

    /**
     * Draws a whole layer in stored order, with no distance culling and no sorting.
     */
    private void drawLayer(int layerIdx, Camera cam)
    {
        short s;

        if((s = layerSizes[layerIdx]) == 0)
            return;

        Entity[] objects = layers[layerIdx];

        for(int i = 0; i < s; i++)
        {
            objects[i].draw(cam);
        }
    }

    /**
     * Overlay pass for a whole layer; render uses it for the zones of layer 5.
     */
    private void drawLayerOverlays(int layerIdx, Camera cam)
    {
        short s;

        if((s = layerSizes[layerIdx]) == 0)
            return;

        Entity[] objects = layers[layerIdx];

        for(int i = 0; i < s; i++)
        {
            objects[i].drawOverlay(cam);
        }
    }

    // Collect visible tile entries; entries flagged 0x8000 become sorted tile sprites
    private void collectVisible(int left, int top, int right, int bottom)
    {
        // Entries flagged 0x8000 are kept when they lie in a 512-unit square around the view
        // center, whatever the given bounds. Other entries must lie inside the half-open box given
        // by the caller. render widens that box by 256 to the left and up, so tiles anchored
        // before the repaint area that may still reach into it are drawn.
        visibleCount = 0;
        int j = 0;
        short x;
        short y;
        short entry;

        tileSpriteCount = 0;
        // Example: translateX 1000 and viewWidth 176 give a center of 1088, so sprite tiles need
        // 832 <= x < 1344.
        int centerX = camera.translateX + (camera.viewWidth >> 1);
        int centerY = camera.translateY + (camera.viewHeight >> 1);
        int nearLeft = centerX - 256;
        int nearTop = centerY - 256;
        int nearRight = centerX + 256;
        int nearBottom = centerY + 256;

        for(int i = 0; i < entryCount; i++)
        {
            entry = tileData[j];
            x = tileData[j + 1];
            y = tileData[j + 2];

            if((entry & 32768) != 0)
            {
                if(x < nearLeft || x >= nearRight || y < nearTop || y >= nearBottom)
                {
                    j += 3;
                    continue;
                }

                // Low 8 bits of the flag word give the frame used for the size lookup.
                short tile = (short)(entry & 255);

                if(tileSpriteCount < 64)
                {
                    tileSprites[tileSpriteCount].x = x;
                    tileSprites[tileSpriteCount].baseY = y;
                    // y becomes the tile's bottom edge, which is the sort key; baseY keeps the
                    // drawn position and right the right edge. order records collection order for
                    // the tie-break in sortDrawList.
                    tileSprites[tileSpriteCount].y = (short)(y + spriteSheet.heights[tile]);
                    tileSprites[tileSpriteCount].right = (short)(x + spriteSheet.widths[tile]);
                    tileSprites[tileSpriteCount].data = tileData[j];
                    tileSprites[tileSpriteCount].order = (short)tileSpriteCount;
                    tileSpriteCount++;

                    // Tile sprites join the draw list that update built this frame; past 64
                    // sprites, or once that list is full, further ones are dropped.
                    if(drawCount < 512)
                    {
                        drawList[drawCount++] = tileSprites[tileSpriteCount - 1];
                    }
                }

                j += 3;
                continue;
            }

            // Stores the entry's offset into tileData, not its index, so drawTiles can read the x
            // and y that follow it.
            if(x >= left && x < right && y >= top && y < bottom && visibleCount < 1024)
                visibleIndices[visibleCount++] = (short)j;

            j += 3;
        }
    }

    // Overlapping tile sprites share the sort depth of the earlier one
    private void resolveOverlaps()
    {
        // Every pair is visited in both orders, and changes are made in place, so a sprite's final
        // y is the value of the last i in collection order that overlaps it. TileSprite.overlaps
        // decides what counts as overlap.
        for(int i = 0; i < tileSpriteCount - 1; i++)
        {
            for(int j = 0; j < tileSpriteCount; j++)
            {
                if(tileSprites[i].overlaps(tileSprites[j]))
                    tileSprites[j].y = tileSprites[i].y;
            }
        }
    }

    /**
     * In stage 4, on the listed screens, the last frame of the tile sheet is left out. resetScroll
     * is then set so the next scrollTo repaints the whole buffer, which stops the omitted tile
     * from staying missing once those screens end.
     */
    private void drawTiles()
    {
        boolean hideLastTile = false;

        if(GameCanvas.stage == 4)
            hideLastTile = ((GameCanvas.screen == 15 && GameCanvas.subState == 62) || GameCanvas.screen == 16 || GameCanvas.screen == 17 || GameCanvas.screen == 21);

        int lastTile = spriteSheet.frameCount - 1;

        for(int i = 0; i < visibleCount; i++)
        {
            short index = visibleIndices[i];
            short entry = tileData[index];
            // Decodes the layer (bits 12..14), flip (bits 10..11) and frame (low 8 bits) from the
            // flag word.
            int layer = (entry >> 12) & 7;
            int flip = (entry >> 10) & 3;
            int tile = entry & 255;

            if(hideLastTile && tile == lastTile)
                resetScroll = true;
            else
                spriteSheet.draw(tile, tileData[index + 1], tileData[index + 2], flip, camera, layer);
        }
    }

    /**
     * Props are drawn into the pixel buffer of the current rect together with the tiles, so they
     * become part of the scrolled background image.
     */
    private void drawNearby()
    {
        Prop[] props = nearbyList;
        int size = nearbyCount;

        for(int i = 0; i < size; i++)
        {
            props[i].draw(camera);
        }
    }

    // Health style bar: red full length, green current value
    public static void drawMeter(int x, int y, int max, int value, Camera cam)
    {
        // Bar lengths scale to 78 pixels: max values up to 100 are scaled against 100 and larger
        // ones against 255. Example: max 100 and value 50 give (3200 * 78 / 100) >> 6 = 39 pixels
        // of green on 78 of red. value is clamped at 0 but not at max.
        SpriteSet hud = GameCanvas.spriteSheets[9];
        int left = x;
        int top = y;

        if(value < 0)
            value = 0;

        int maxLen;
        int valueLen;

        if(max <= 100)
        {
            maxLen = ((max << 6) * 78 / 100) >> 6;
            valueLen = ((value << 6) * 78 / 100) >> 6;
        } else
        {
            maxLen = ((max << 6) * 78 / 255) >> 6;
            valueLen = ((value << 6) * 78 / 255) >> 6;
        }

        // Dark red fills the 3-pixel bar, a lighter red line goes on its top row, then green fills
        // up to the value with a lighter green line on the middle row.
        GameCanvas.graphics.setColor(97, 17, 0);
        GameCanvas.graphics.fillRect(left, top, maxLen, 3);
        GameCanvas.graphics.setColor(180, 9, 26);
        GameCanvas.graphics.fillRect(left, top, maxLen, 1);
        GameCanvas.graphics.setColor(0, 127, 15);
        GameCanvas.graphics.fillRect(left, top, valueLen, 3);
        GameCanvas.graphics.setColor(85, 255, 100);
        GameCanvas.graphics.fillRect(left, top + 1, valueLen, 1);

        // Frame sprites from sheet 9: frame 15, then frame 14 twice to the right of it, then frame
        // 13 at the end, raised 10 pixels.
        hud.draw(15, x - 4, y, 0, cam, true, 0);
        hud.draw(14, x - 4 + hud.widths[15], y, 0, cam, true, 0);
        hud.draw(14, x - 4 + hud.widths[15] + hud.widths[14], y, 0, cam, true, 0);
        hud.draw(13, x - 12 + hud.widths[15] + (hud.widths[14] << 1), y - 10, 0, cam, true, 0);
    }

    private void drawCounterHud(Camera cam)
    {
        // Health bar at (45, 24) with icon frame 1 of sheet 21 in the corner.
        drawMeter(45, 24, player.type.maxHealth, player.health, cam);

        GameCanvas.spriteSheets[21].draw(1, 1, 1, 0, cam, true, 0);
    }

    private void drawModeHud(Camera cam)
    {
        SpriteSet hud = GameCanvas.spriteSheets[21];

        // In player state 25 the icon is frame 17, whatever the player's kind.
        if(player.state == 25)
        {
            hud.draw(17, 1, 1, 0, cam, true, 0);
            return;
        }

        switch(player.type.kind)
        {
            case 0:
                hud.draw(1, 1, 1, 0, cam, true, 0);
                break;

            case 1:
                hud.draw(4, 1, 1, 0, cam, true, 0);
                break;

            case 2:
                hud.draw(16, 1, 1, 0, cam, true, 0);
                break;

            default:
                break;
        }
    }

    private void drawModeOverlay(Camera cam)
    {
        // Normal and survival modes show the health bar and radar except on screens 16, 17 and 21.
        // Versus shows the kind icon, the radar when enabled, the item counter and, in state 29,
        // the mission time. Event mode shows the mission text and clock.
        switch(gameMode)
        {
            case MODE_NORMAL:
            case MODE_SURVIVAL:
                if(GameCanvas.screen != 16 && GameCanvas.screen != 17 && GameCanvas.screen != 21)
                {
                    drawCounterHud(cam);
                    drawRadar(cam);
                }
                break;

            case MODE_TIME_ATTACK:
                drawTimerPanel(cam);
                break;

            case MODE_VERSUS:
                if(GameCanvas.screen == 16 || GameCanvas.screen == 17 || GameCanvas.screen == 21)
                    break;

                drawModeHud(cam);

                if(player.radarEnabled)
                    drawRadar(cam);

                if(player.itemCount != 0 || player.prevItemCount != 0)
                {
                    SpriteDefinition def = GameCanvas.getInfo(67, 0);
                    // The item icon is the first frame of sprite info 67's idle animation; the low
                    // 8 bits give the frame index.
                    int frame = def.slots[def.idleAnim].frames[0][0] & 255;

                    def.source.draw(frame, 44, 5, 0, cam, true, 0);
                    String text = "" + player.itemCount;
                    GameCanvas.setFont((byte)0, 0);
                    GameCanvas.drawString(text, 56, 6, (byte)16, cam, cam.viewWidth);
                }

                if(player.state == 29)
                {
                    drawCountdown(cam);
                    break;
                }

                break;

            case MODE_EVENT:
                drawClock(cam);
                break;

            default:
                break;
        }
    }

    // Health bars of both fighters, the attack menu and the charge pips
    private void drawTimerPanel(Camera cam)
    {
        // Picks one of three layouts from player.state: 35 shows the attack menu with a damage
        // preview, 16 shows charge pips, and any state other than 14 shows just both health bars
        // with icons.
        if(gameMode != MODE_TIME_ATTACK)
            return;

        SpriteSet hud = GameCanvas.spriteSheets[21];

        if(player.state == 35)
        {
            drawMeter(46, 10, player.type.maxHealth, player.health, cam);

            ProjectileStats attack = GameCanvas.statsFor((byte)player.rival.attackSteps[player.selectedAttack]);

            // While timeLimit is below 275 the rival's bar previews health after the selected
            // attack. Example: health 40 and damage 55 give -15, which drawMeter clamps to an
            // empty bar.
            if(timeLimit < 275)
                drawMeter(46, 48, player.rival.type.maxHealth, player.rival.health - attack.damage, cam);
            else
                drawMeter(46, 48, player.rival.type.maxHealth, player.rival.health, cam);

            switch(player.type.kind)
            {
                case 0:
                    hud.draw(1, 1, 1, 0, cam, true, 0);
                    break;

                case 2:
                    hud.draw(16, 1, 1, 0, cam, true, 0);
                    break;

                default:
                    break;
            }

            hud.draw(player.rival.getIconIndex(), 1, 39, 0, cam, true, 0);
            GameCanvas.setTextColor(0);
            GameCanvas.drawText(482, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 25, (byte)4, cam, 0);

            // Menu lines start 5 pixels below the screen center and are 11 pixels apart. The
            // selected line gets text color 0, and the effects cursor is placed left of it
            // relative to the screen center.
            int y = (GameCanvas.screenHeight >> 1) + 5;
            for(int i = 0; i < player.rival.attackCount; i++)
            {
                GameCanvas.setTextColor(1);

                if(i == player.selectedAttack)
                    GameCanvas.setTextColor(0);

                GameCanvas.drawString(GameCanvas.textFor(483 + i), GameCanvas.screenWidth >> 1, y, (byte)6, cam, 0);

                if(i == player.selectedAttack)
                {
                    player.effects.cursorX = -(GameCanvas.menuWidth >> 1) - 10;
                    player.effects.cursorY = y - (GameCanvas.screenHeight >> 1);
                }

                y += 11;
            }
            GameCanvas.setTextColor(0);

            GameCanvas.graphics.setColor(0, 0, 0);
            // Black box with a light outline at y 168 holding the damage text of the selected
            // attack.
            GameCanvas.graphics.fillRect(35, 168, GameCanvas.screenWidth - 70, 18);
            GameCanvas.graphics.setColor(206, 185, 156);
            GameCanvas.graphics.drawRect(35, 168, GameCanvas.screenWidth - 70, 18);

            String s1 = GameCanvas.textFor(487) + " " + attack.damage;
            GameCanvas.drawString(s1, GameCanvas.screenWidth >> 1, 168, (byte)4, cam, 0);
            return;
        }

        if(player.state == 16)
        {
            drawMeter(46, 10, player.type.maxHealth, player.health, cam);
            drawMeter(46, 48, player.rival.type.maxHealth, player.rival.health, cam);

            switch(player.type.kind)
            {
                case 0:
                    hud.draw(1, 1, 1, 0, cam, true, 0);
                    break;

                case 2:
                    hud.draw(16, 1, 1, 0, cam, true, 0);
                    break;

                default:
                    break;
            }

            hud.draw(player.rival.getIconIndex(), 1, 39, 0, cam, true, 0);
            GameCanvas.setFont((byte)2, 0);

            int x = 43;
            SpriteSet pips = GameCanvas.spriteSheets[9];
            // The player's eight pips: frame 26 for each i below shownCount, frame 27 for the
            // rest, each spaced by its width plus 2.
            for(int i = 0; i < 8; i++)
            {
                int frame = (i >= player.shownCount ? 27 : 26);
                pips.draw(frame, x, 18, 0, cam, true, 0);
                x += pips.widths[frame] + 2;
            }

            x = 43;
            // The rival's charge is scaled to 8 pips against chargeLimit. A chargeLimit of 0 would
            // divide by zero.
            int filled = player.rival.charge * 8 / player.rival.chargeLimit;

            // Example: charge 30 against chargeLimit 60 gives 4 filled pips in the rival's row.
            for(int i = 0; i < 8; i++)
            {
                int frame = (i >= filled ? 27 : 26);
                pips.draw(frame, x, 56, 0, cam, true, 0);
                x += pips.widths[frame] + 2;
            }

            return;
        }

        if(player.state != 14)
        {
            switch(player.type.kind)
            {
                case 0:
                    hud.draw(1, 1, 1, 0, cam, true, 0);
                    break;

                case 2:
                    hud.draw(16, 1, 1, 0, cam, true, 0);
                    break;

                default:
                    break;
            }

            hud.draw(player.rival.getIconIndex(), 1, 39, 0, cam, true, 0);
            drawMeter(46, 10, player.type.maxHealth, player.health, cam);
            drawMeter(46, 48, player.rival.type.maxHealth, player.rival.health, cam);
        }
    }

    // Mission text strip and remaining time
    private void drawClock(Camera cam)
    {
        // Needs a mission on player.rideActor. The black strip is drawn while letters remain from
        // charIndex on or while textX is nonzero.
        Mission mission;

        if((mission = player.rideActor) == null)
            return;

        if(mission.charIndex < textLength || mission.textX != 0)
        {
            GameCanvas.graphics.setColor(0, 0, 0);
            GameCanvas.graphics.fillRect(0, GameCanvas.screenHeight - 45, GameCanvas.screenWidth, 35);
            GameCanvas.graphics.setColor(206, 138, 49);
            GameCanvas.graphics.drawRect(0, GameCanvas.screenHeight - 44, GameCanvas.screenWidth - 1, 35);
        }

        SpriteSet letters = GameCanvas.spriteSheets[22];

        int fx = mission.textX + 1;
        int sy = GameCanvas.screenHeight - 42;

        // Each glyph is frame 5 + its char value in sheet 22, and x advances by that glyph's
        // width.
        for(int i = mission.charIndex; i < textLength; i++)
        {
            letters.draw(5 + textChars[i], fx, sy, 0, cam, true, 0);
            fx += letters.widths[5 + textChars[i]];
        }

        // Example: 125000 ms left give minutes 2 and seconds 5.
        int minutes = mission.timeLeft / 60000;
        int seconds = (mission.timeLeft % 60000) / 1000;
        String s1 = GameCanvas.textFor(462) + " " + GameCanvas.formatTwoDigits(minutes) + ":" + GameCanvas.formatTwoDigits(seconds);
        GameCanvas.setFont((byte)1, 0);
        GameCanvas.drawString(s1, 1, 1, (byte)0, cam, 0);
    }

    private void drawCountdown(Camera cam)
    {
        Mission mission;

        // Shown only while the ridden mission is in phase 0, centered at the top of the view.
        if((mission = player.rideActor) == null || mission.phase != 0)
            return;

        int minutes = mission.timeLeft / 60000;
        int seconds = (mission.timeLeft % 60000) / 1000;
        String s1 = GameCanvas.textFor(462) + " " + GameCanvas.formatTwoDigits(minutes) + ":" + GameCanvas.formatTwoDigits(seconds);
        GameCanvas.setFont((byte)1, 0);
        GameCanvas.drawString(s1, cam.viewWidth >> 1, 10, (byte)4, cam, 0);
    }

    // Radar in the top right: triggers as dots, fighters as short strokes along their motion
    private void drawRadar(Camera cam)
    {
        // World offsets from the player shift right by 4, so one radar pixel covers 16 units,
        // around a center at (18, 18) drawn at screen (136, 1). Example: a fighter 160 right of
        // and 80 below the player gives dx 10 and dy 5, so it lands at screen (164, 24). The shift
        // floors negative offsets.
        GameCanvas.graphics.setColor(255, 0, 0);

        // Stage 6 adds yellow dots for objective triggers whose state is still 0.
        if(GameCanvas.stage == 6)
        {
            GameCanvas.graphics.setColor(255, 255, 0);
            short s = layerSizes[10];
            Entity[] objects = layers[10];

            for(int i = 0; i < s; i++)
            {
                Trigger trigger = (Trigger)objects[i];

                if(trigger.kind == Trigger.KIND_OBJECTIVE && trigger.state == 0)
                {
                    int dx = trigger.x - player.x >> 4;
                    int dy = trigger.y - player.y >> 4;
                    int rx = 18 + dx;
                    int ry = 18 + dy;

                    if(isOnRadar(rx, ry))
                        GameCanvas.graphics.fillRect(136 + rx - 1, 1 + ry - 1, 2, 2);
                }
            }
        }

        switch(gameMode)
        {
            case MODE_NORMAL:
            case MODE_VERSUS:
            case MODE_SURVIVAL:
            {
                GameCanvas.graphics.setColor(255, 0, 0);

                short s = layerSizes[1];
                Entity[] objects = layers[1];

                for(int i = 0; i < s; i++)
                {
                    Creep fighter = (Creep)objects[i];

                    // The first kind list is never shown. Kinds 0, 1, 7, 8 and 14 are hidden when
                    // the player's radar is off and their awareness is negative; otherwise they
                    // fall through to the default rules.
                    switch(fighter.type.kind)
                    {
                        case 5:
                        case 6:
                        case 9:
                        case 13:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 22:
                        case 23:
                        case 24:
                            break;

                        case 0:
                        case 1:
                        case 7:
                        case 8:
                        case 14:
                            if(!player.radarEnabled && fighter.awareness < 0)
                                break;
                            // fall through

                        default:
                            // Fighters in state 1 or 10, or with no health left, are not shown.
                            if(fighter.state == 1 || fighter.state == 10 || fighter.health <= 0)
                                break;

                            int dx;
                            int dy;

                            // In state 25 the radar is centered on the grapple point instead of
                            // the player.
                            if(player.state == 25)
                            {
                                dx = fighter.x - player.grapple.x >> 4;
                                dy = fighter.y - player.grapple.y >> 4;
                            } else
                            {
                                dx = fighter.x - player.x >> 4;
                                dy = fighter.y - player.y >> 4;
                            }

                            int rx = 18 + dx;
                            int ry = 18 + dy;

                            if(!isOnRadar(rx, ry))
                                break;

                            // A still fighter gets a 2-pixel-thick stroke along its facing:
                            // directions 0 and 1 horizontal, 2 and 3 vertical. A moving one is
                            // horizontal when |velX| > 2|velY|, vertical when |velY| > 2|velX|,
                            // and diagonal otherwise. Example: velX 3 and velY 1 give a horizontal
                            // stroke; velX 2 and velY -2 give the rising diagonal, since their
                            // product is negative.
                            if(fighter.velX == 0 && fighter.velY == 0)
                            {
                                switch(fighter.direction)
                                {
                                    case 0:
                                    case 1:
                                        GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry, 136 + rx + 2, 1 + ry);
                                        GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry - 1, 136 + rx + 2, 1 + ry - 1);
                                        break;

                                    case 2:
                                    case 3:
                                        GameCanvas.graphics.drawLine(136 + rx, 1 + ry - 1, 136 + rx, 1 + ry + 2);
                                        GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry - 1, 136 + rx - 1, 1 + ry + 2);
                                        break;

                                    default:
                                        break;
                                }
                            } else if(Entity.abs(fighter.velX) > (Entity.abs(fighter.velY) << 1))
                            {
                                GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry, 136 + rx + 2, 1 + ry);
                                GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry - 1, 136 + rx + 2, 1 + ry - 1);
                            } else if(Entity.abs(fighter.velY) > (Entity.abs(fighter.velX) << 1))
                            {
                                GameCanvas.graphics.drawLine(136 + rx, 1 + ry - 1, 136 + rx, 1 + ry + 2);
                                GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry - 1, 136 + rx - 1, 1 + ry + 2);
                            } else if(fighter.velX * fighter.velY <= 0)
                            {
                                GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry + 1, 136 + rx + 1, 1 + ry - 1);
                                GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry, 136 + rx + 1, 1 + ry - 2);
                            } else
                            {
                                GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry - 1, 136 + rx + 1, 1 + ry + 1);
                                GameCanvas.graphics.drawLine(136 + rx - 1, 1 + ry - 2, 136 + rx + 1, 1 + ry);
                            }

                            break;
                    }
                }

                break;
            }

            default:
                break;
        }

        // White square at (154, 19), which is radar center (18, 18) offset by (136, 1), marking
        // the player.
        GameCanvas.graphics.setColor(255, 255, 255);
        GameCanvas.graphics.drawRect(154, 19, 2, 2);

        SpriteSet hud = GameCanvas.spriteSheets[9];
        // The radar frame is frame 11 drawn twice, the second with transform 1 directly below the
        // first.
        hud.draw(11, 136, 1, 0, cam, true, 0);
        hud.draw(11, 136, 1 + hud.heights[11], 1, cam, true, 0);
    }

    // Check if position is within the round radar area
    private static boolean isOnRadar(int x, int y)
    {
        // A square pre-check, then a circle of radius 16 (256 = 16 * 16) around (19, 19). Example:
        // (30, 30) gives 121 + 121 = 242, inside; (33, 30) gives 196 + 121 = 317, outside.
        if(x >= 2 && y >= 2 && x <= 38 && y <= 38)
        {
            short dx = (short)(19 - x);
            short dy = (short)(19 - y);

            if(dx * dx + dy * dy >= 256)
                return false;

            return true;
        }

        return false;
    }

    // Fill the draw list with entities near the camera and the prop list with props in range
    public final void collectNearbyTargets()
    {
        // The player is always first. The first pass adds entities within 200 units from layers
        // other than 1, 2, 4, 5, 9, 10, 11 and 13. The second pass works at 800 units and sends
        // props to the prop list and hazards, fighters and layer 13 to the draw list. Layers 5, 9,
        // 10 and 11 are never added; update and render handle them directly.
        int centerX = camera.translateX + camera.viewWidth / 2;
        int centerY = camera.translateY + camera.viewHeight / 2;
        int left = centerX - 200;
        int top = centerY - 200;
        int right = centerX + 200;
        int bottom = centerY + 200;
        drawCount = 0;
        nearbyCount = 0;
        drawList[drawCount++] = player;

        for(int i = 1; i < layerCount; i++)
            if(layerSizes[i] != 0)
            {
                Entity[] objects = layers[i];
                Entity entity;

                // Layer 0 is skipped because the pass starts at 1, so the player is not added
                // twice.
                for(int j = 0; j < layerSizes[i]; j++)
                    if((entity = objects[j]).x <= right
                            && entity.x >= left
                            && entity.y >= top
                            && entity.y <= bottom
                            && i != 2 && i != 5 && i != 10 && i != 4
                            && i != 11 && i != 1 && i != 13 && i != 9
                            && drawCount < 512)
                        drawList[drawCount++] = entity;
            }

        int farLeft = centerX - 800;
        int farTop = centerY - 800;
        int farRight = centerX + 800;
        int farBottom = centerY + 800;

        for(int i = 0; i < layerCount; i++)
            if(layerSizes[i] != 0)
            {
                Entity[] objects = layers[i];
                Entity entity;

                for(int j = 0; j < layerSizes[i]; j++)
                {
                    entity = objects[j];

                    // Fighters of kind 21 are added whatever their distance.
                    if(i == 1 && ((Creep)entity).type.kind == 21)
                    {
                        if(drawCount < 512)
                            drawList[drawCount++] = entity;
                        continue;
                    }

                    if(entity.x <= farRight && entity.x >= farLeft && entity.y >= farTop && entity.y <= farBottom)
                    {
                        if(i == 2)
                        {
                            if(nearbyCount < 300)
                                nearbyList[nearbyCount++] = (Prop)entity;
                        } else if(i == 4)
                        {
                            Hazard hazard = (Hazard)entity;

                            // Kinds 5 to 8 stay out of the draw list because updateHazards and
                            // drawHazards handle them.
                            if(hazard.kind == 5 || hazard.kind == 6 || hazard.kind == 7 || hazard.kind == 8)
                                continue;

                            // Kind 3 gets a sort position 50 below its base; drawDrawables puts y
                            // back to baseY just before drawing it.
                            if(hazard.kind == 3)
                                hazard.y = (short)(hazard.baseY + 50);

                            if(drawCount < 512)
                                drawList[drawCount++] = hazard;
                        } else if(i != 11)
                        {
                            if(i == 1)
                            {
                                if(drawCount < 512)
                                    drawList[drawCount++] = entity;
                            } else if(i == 13 && drawCount < 512)
                                drawList[drawCount++] = entity;
                        }
                    }
                }
            }
    }

    // Collect only the props (layer 2) near the camera
    public final void collectNearbyProps()
    {
        // The same 800-unit prop gathering as collectNearbyTargets, used by restart before the
        // first update.
        int centerX = camera.translateX + (camera.viewWidth >> 1);
        int centerY = camera.translateY + (camera.viewHeight >> 1);
        nearbyCount = 0;
        int left = centerX - 800;
        int top = centerY - 800;
        int right = centerX + 800;
        int bottom = centerY + 800;
        Entity[] objects = layers[2];

        Entity entity;
        for(int i = 0; i < layerSizes[2]; i++)
        {
            entity = objects[i];

            if(entity.x <= right && entity.x >= left && entity.y >= top && entity.y <= bottom && nearbyCount < 300)
                nearbyList[nearbyCount++] = (Prop)entity;
        }
    }

    // Add active group slots (except type 67) to the draw list
    private void collectGroups()
    {
        // Slots on layer 67 are skipped because render draws group 67 itself with drawGroup,
        // before the sorted list.
        for(int grp = 0; grp < groupCount; grp++)
        {
            Actor[] slots = groups[grp];

            for(int j = 0; j < SLOTS_PER_GROUP; j++)
            {
                Actor obj = slots[j];

                if(obj.active && drawCount < 512 && obj.layer != 67)
                    drawList[drawCount++] = obj;
            }
        }
    }

    // Iterative quicksort of the draw list by y, then type; tile sprites on equal y keep their order
    private void sortDrawList()
    {
        // Sorts by y, then by layer, so later entries are painted over earlier ones. Example: two
        // entries at y 50 on layers 1 and 100 put layer 1 first. Ranges wait on an explicit stack
        // of lo/hi pairs, and the larger half is pushed first so the smaller one is taken next.
        int[] stack = new int[1024];

        if(drawCount <= 1)
            return;

        int sp = 0;
        stack[sp++] = 0;
        stack[sp++] = drawCount - 1;
        Entity swap;

        while(true)
        {
            int hi = stack[--sp];
            int lo = stack[--sp];

            // The pivot is held by reference; swaps move references only, so its y and layer stay
            // fixed for the whole pass.
            Entity pivot = drawList[(lo + hi) / 2];
            int l = lo;
            int m = hi;

            while(true)
            {
                for(; l < m && (drawList[l].y < pivot.y || (drawList[l].y == pivot.y && drawList[l].layer < pivot.layer)); l++);

                for(; l < m && (drawList[m].y > pivot.y || (drawList[m].y == pivot.y && drawList[m].layer > pivot.layer)); m--);

                if(l >= m)
                    break;

                // Entries with equal keys are not swapped, which avoids needless reordering among
                // them.
                if(drawList[l].y != drawList[m].y || drawList[l].layer != drawList[m].layer)
                {
                    swap = drawList[l];
                    drawList[l] = drawList[m];
                    drawList[m] = swap;
                }

                l++;
                m--;
            }

            // l then skips entries with smaller y or the pivot's exact key, and m skips those with
            // larger y or the same key, so the run equal to the pivot is left out of both
            // subranges.
            for(; l <= hi && (drawList[l].y < pivot.y || (drawList[l].y == pivot.y && drawList[l].layer == pivot.layer)); l++);

            for(; m >= lo && (drawList[m].y > pivot.y || (drawList[m].y == pivot.y && drawList[m].layer == pivot.layer)); m--);

            if(hi - l > m - lo)
            {
                if(hi > l)
                {
                    stack[sp++] = l;
                    stack[sp++] = hi;
                }

                if(m > lo)
                {
                    stack[sp++] = lo;
                    stack[sp++] = m;
                }
            } else
            {
                if(m > lo)
                {
                    stack[sp++] = lo;
                    stack[sp++] = m;
                }

                if(hi > l)
                {
                    stack[sp++] = l;
                    stack[sp++] = hi;
                }
            }

            if(sp == 0)
                break;
        }

        // Repair pass for tile sprites (layer 100): for each one, any later tile sprite with the
        // same y and a lower order is swapped in, so equal-y tile sprites end up in collection
        // order while other entries keep their places.
        for(int j = 0; j < drawCount - 1; j++)
        {
            if(drawList[j].layer == 100)
            {
                for(int p = j + 1; p < drawCount; p++)
                {
                    if(drawList[p].layer != 100)
                        continue;

                    TileSprite first = (TileSprite)drawList[j];
                    TileSprite second = (TileSprite)drawList[p];

                    if(first.y == second.y && first.order > second.order)
                    {
                        drawList[j] = second;
                        drawList[p] = first;
                    }
                }
            }
        }
    }

    /**
     * The player is drawList[0], so it is updated here along with tile sprites, hazards and
     * fighters.
     */
    private void tickDrawables(int dt)
    {
        for(int i = 0; i < drawCount; i++)
        {
            drawList[i].update(dt);
        }
    }

    private void drawDrawables(Camera cam)
    {
        Entity entity;
        int state = GameCanvas.screen;

        for(int q = 0; q < drawCount; q++)
        {
            entity = drawList[q];

            // In state 18 only tile sprites are drawn
            if(state != 18 || entity.layer == 100)
            {
                // Restores a kind-3 hazard to its base y, undoing the lower sort position set
                // during collection.
                if(entity.layer == 4 && ((Hazard)entity).kind == 3)
                    entity.y = ((Hazard)entity).baseY;

                entity.draw(cam);
            }
        }
    }

    /**
     * Overlay pass in sorted draw-list order.
     */
    private void drawDrawableOverlays(Camera cam)
    {
        for(int i = 0; i < drawCount; i++)
        {
            drawList[i].drawOverlay(cam);
        }
    }

    // Adds the four sides of a box as edge pairs
    public final void addWall(short left, short top, short right, short bottom)
    {
        // Appends four edges: the left side, the right side, the top side and the bottom side, so
        // edgePointCount grows by 8.
        edges[edgePointCount++] = new Point(left, top);
        edges[edgePointCount++] = new Point(left, bottom);
        edges[edgePointCount++] = new Point(right, top);
        edges[edgePointCount++] = new Point(right, bottom);
        edges[edgePointCount++] = new Point(left, top);
        edges[edgePointCount++] = new Point(right, top);
        edges[edgePointCount++] = new Point(left, bottom);
        edges[edgePointCount++] = new Point(right, bottom);
    }

    // Rebuild the collision edges around the player for this frame
    private void buildEdges()
    {
        // Must run after collectNearbyTargets because every draw-list entry adds its own
        // collision. Path shapes of kind 0 add only edges within 512 units of the player, and in
        // state 25 also those near the grapple point.
        edgePointCount = 0;

        short count = layerSizes[7];

        for(int q = 0; q < count; q++)
        {
            Path shape = (Path)layers[7][q];

            if(shape.kind == 0)
            {
                if(player.state == 25)
                {
                    shape.addEdgesNear(player.grapple.x - 512, player.grapple.y - 512, player.grapple.x + 512, player.grapple.y + 512);
                }

                shape.addEdgesNear(player.x - 512, player.y - 512, player.x + 512, player.y + 512);
            }
        }

        for(int q = 0; q < drawCount; q++)
        {
            drawList[q].addCollision();
        }

        short barriers = layerSizes[11];

        for(int q = 0; q < barriers; q++)
        {
            ((Obstacle)layers[11][q]).addCollision();
        }

        if(gameMode == MODE_TIME_ATTACK)
        {
            // Time attack turns the camera view into a box of four walls.
            addWall(camera.translateX, camera.translateY, (short)(camera.translateX + camera.viewWidth - 1), (short)(camera.translateY + camera.viewHeight - 1));
        }
    }

    // First living, targetable fighter in the draw list that touches the box
    public final Entity findTargetAt(int x1, int y1, int x2, int y2)
    {
        // Returns the first match in the current draw-list order. Dead fighters, fighters in
        // states 1, 10 or 18 and fighters of kind 11 are not targetable.
        Entity entity;

        for(int q = 0; q < drawCount; q++)
        {
            entity = drawList[q];

            if(entity.layer == 1 && ((Creep)entity).health > 0
                    && entity.state != 1 && entity.state != 10 && entity.state != 18
                    && ((Creep)entity).type.kind != 11
                    && entity.intersects(x1, y1, x2, y2))
                return entity;
        }

        return null;
    }

    // Cohen-Sutherland clip against the clip box; records the edge index on a hit
    public final boolean clipLine(int ax, int ay, int bx, int by, short index)
    {
        // Outcode bits: 8 left of the box, 4 right, 2 above, 1 below.
        int code1 = (ax < clipLeft ? 8 : 0) | (ax > clipRight ? 4 : 0) | (ay < clipTop ? 2 : 0) | (ay > clipBottom ? 1 : 0);
        int code2 = (bx < clipLeft ? 8 : 0) | (bx > clipRight ? 4 : 0) | (by < clipTop ? 2 : 0) | (by > clipBottom ? 1 : 0);

        while((code1 | code2) != 0)
        {
            // Both end points beyond the same side means the line cannot enter the box.
            if((code1 & code2) != 0)
                return false;

            int dx = bx - ax;
            int dy = by - ay;

            if(code1 != 0)
            {
                // Moves the first end point onto the boundary it crosses and recomputes its code.
                // Example: box 0..100 and line (-50, 50) to (50, 50): code1 is 8, ay stays 50 and
                // ax becomes 0, so both codes become 0 and the line is accepted.
                if((code1 & 8) != 0)
                {
                    ay += (clipLeft - ax) * dy / dx;
                    ax = clipLeft;
                } else if((code1 & 4) != 0)
                {
                    ay += (clipRight - ax) * dy / dx;
                    ax = clipRight;
                } else if((code1 & 2) != 0)
                {
                    ax += (clipTop - ay) * dx / dy;
                    ay = clipTop;
                } else if((code1 & 1) != 0)
                {
                    ax += (clipBottom - ay) * dx / dy;
                    ay = clipBottom;
                }

                code1 = (ax < clipLeft ? 8 : 0) | (ax > clipRight ? 4 : 0) | (ay < clipTop ? 2 : 0) | (ay > clipBottom ? 1 : 0);
                continue;
            }

            if(code2 != 0)
            {
                if((code2 & 8) != 0)
                {
                    by += (clipLeft - bx) * dy / dx;
                    bx = clipLeft;
                } else if((code2 & 4) != 0)
                {
                    by += (clipRight - bx) * dy / dx;
                    bx = clipRight;
                } else if((code2 & 2) != 0)
                {
                    bx += (clipTop - by) * dx / dy;
                    by = clipTop;
                } else if((code2 & 1) != 0)
                {
                    bx += (clipBottom - by) * dx / dy;
                    by = clipBottom;
                }

                code2 = (bx < clipLeft ? 8 : 0) | (bx > clipRight ? 4 : 0) | (by < clipTop ? 2 : 0) | (by > clipBottom ? 1 : 0);
            }
        }

        // An index of -1 only tests the line; otherwise the accepted edge is recorded while fewer
        // than 63 are stored.
        if(index != -1 && hitCount < 63)
            hitIndices[hitCount++] = index;

        return true;
    }

    // Collect the edges crossing the box; returns how many were hit
    private int clipEdges(int x1, int y1, int x2, int y2)
    {
        // Sets the shared clip box used by clipLine and returns the number of recorded hits.
        clipLeft = x1;
        clipTop = y1;
        clipRight = x2;
        clipBottom = y2;
        hitCount = 0;

        // Edge points are shifted left by 6 to match the box units. Example: a point (10, 20)
        // becomes (640, 1280).
        for(int i = 0; i < edgePointCount; i += 2)
            clipLine(edges[i].x << 6, edges[i].y << 6, edges[i + 1].x << 6, edges[i + 1].y << 6, (short)i);

        return hitCount;
    }

    // Segment intersection; outT receives the position along the first segment (0..64)
    public static boolean intersectSegments(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2, int[] outT)
    {
        // Orders each segment's coordinates for a quick bounding-box rejection before the exact
        // test.
        int minAX = ax1;
        int minAY = ay1;
        int maxAX = ax2;
        int maxAY = ay2;

        if(ax1 > ax2)
        {
            int tmp = minAX;
            minAX = maxAX;
            maxAX = tmp;
        }

        if(ay1 > ay2)
        {
            int tmp = minAY;
            minAY = maxAY;
            maxAY = tmp;
        }

        int minBX = bx1;
        int minBY = by1;
        int maxBX = bx2;
        int maxBY = by2;

        if(bx1 > bx2)
        {
            int tmp = minBX;
            minBX = maxBX;
            maxBX = tmp;
        }

        if(by1 > by2)
        {
            int tmp = minBY;
            minBY = maxBY;
            maxBY = tmp;
        }

        if(minAX <= maxBX && maxAX >= minBX && minAY <= maxBY && maxAY >= minBY)
        {
            int dxA = ax2 - ax1;
            int dyA = ay2 - ay1;
            int dxB = bx2 - bx1;
            int dyB = by2 - by1;
            int ox = bx1 - ax1;
            int oy = by1 - ay1;

            // denom is the cross product of the two directions. When its magnitude is below 64,
            // the segments count as parallel and no hit is reported.
            int denom = dyA * dxB - dxA * dyB;

            if(((denom >= 0 ? denom : -denom) >> 6) == 0)
                return false;

            // tA and tB are the crossing positions scaled by denom, so both must lie between 0 and
            // denom (with denom's sign) for the segments to meet.
            int tA = oy * dxB - ox * dyB;
            int tB = dxA * oy - dyA * ox;

            if(denom < 0)
            {
                if(tA > 0 || tB > 0)
                    return false;

                if(tA < denom || tB < denom)
                    return false;
            } else
            {
                if(tA < 0 || tB < 0)
                    return false;

                if(tA > denom || tB > denom)
                    return false;
            }

            // Scaled so that 64 is the far end of the segment. Example: A from (0, 0) to (128, 0)
            // against B from (64, -64) to (64, 64) gives denom -16384 and tA -8192, so outT is
            // -8192 / -256 = 32, the midpoint.
            if(outT != null)
                outT[0] = tA / (denom >> 6);

            return true;
        }

        return false;
    }

    // Nearest hit of a segment with the collected edges
    private boolean intersectEdges(int startX, int startY, int endX, int endY, int[] outT, int[] outIndex)
    {
        // Tests only the edges recorded by the last clipEdges. bestT starts at 512, above any
        // in-range t (0..64), so staying at 512 means no hit.
        short index;
        int bestT = 512;

        for(int q = 0; q < hitCount; q++)
        {
            index = hitIndices[q];
            int p = edges[index].x << 6;
            int r = edges[index].y << 6;
            int s = edges[index + 1].x << 6;
            int t = edges[index + 1].y << 6;
            int[] tmp = new int[1];

            if(intersectSegments(startX, startY, endX, endY, p, r, s, t, tmp) && tmp[0] < bestT)
            {
                outT[0] = bestT = tmp[0];
                outIndex[0] = index;
            }
        }

        if(bestT != 512)
            return true;
        else
            return false;
    }

    // Nearest hit of a segment with the sides of the clip box (0 top, 1 bottom, 2 left, 3 right)
    private boolean intersectRect(int startX, int startY, int endX, int endY, int[] outT, int[] outEdgeIndex)
    {
        // Tests the sides of the box currently held in the clip fields, and keeps the lowest t and
        // the side number that produced it.
        int bestT = 512;
        int[] tmp = new int[1];

        // top
        if(intersectSegments(startX, startY, endX, endY, clipLeft, clipTop, clipRight, clipTop, tmp) && tmp[0] < 512)
        {
            outT[0] = bestT = tmp[0];
            outEdgeIndex[0] = 0;
        }

        // bottom
        if(intersectSegments(startX, startY, endX, endY, clipLeft, clipBottom, clipRight, clipBottom, tmp) && tmp[0] < bestT)
        {
            outT[0] = bestT = tmp[0];
            outEdgeIndex[0] = 1;
        }

        // left
        if(intersectSegments(startX, startY, endX, endY, clipLeft, clipTop, clipLeft, clipBottom, tmp) && tmp[0] < bestT)
        {
            outT[0] = bestT = tmp[0];
            outEdgeIndex[0] = 2;
        }

        // right
        if(intersectSegments(startX, startY, endX, endY, clipRight, clipTop, clipRight, clipBottom, tmp) && tmp[0] < bestT)
        {
            outT[0] = bestT = tmp[0];
            outEdgeIndex[0] = 3;
        }

        if(bestT != 512)
            return true;
        else
            return false;
    }

    // Sweep a box by (deltaX, deltaY); returns the first edge hit, or a box side if an edge end point hit it
    private int sweepBox(int minX, int minY, int maxX, int maxY, int deltaX, int deltaY)
    {
        // Each box corner is swept forward by the delta against the recorded edges. Then each edge
        // end point is swept backward against the unmoved box, which catches edge corners that
        // would poke into a box side. The smallest t wins; -1 means nothing was found.
        int min = 512;
        int index = -1;
        int[] outT = new int[1];
        int[] outEdgeIndex = new int[1];

        outEdgeIndex[0] = -1;

        if(intersectEdges(minX, minY, minX + deltaX, minY + deltaY, outT, outEdgeIndex) && outT[0] < 512)
        {
            min = outT[0];
            index = outEdgeIndex[0];
        }

        if(intersectEdges(maxX, minY, maxX + deltaX, minY + deltaY, outT, outEdgeIndex) && outT[0] < min)
        {
            min = outT[0];
            index = outEdgeIndex[0];
        }

        if(intersectEdges(minX, maxY, minX + deltaX, maxY + deltaY, outT, outEdgeIndex) && outT[0] < min)
        {
            min = outT[0];
            index = outEdgeIndex[0];
        }

        if(intersectEdges(maxX, maxY, maxX + deltaX, maxY + deltaY, outT, outEdgeIndex) && outT[0] < min)
        {
            min = outT[0];
            index = outEdgeIndex[0];
        }

        // The clip fields now describe the unmoved box for intersectRect; hitIndices still holds
        // the edges found around the moved box.
        clipLeft = minX;
        clipTop = minY;
        clipRight = maxX;
        clipBottom = maxY;

        for(int q = 0; q < hitCount; q++)
        {
            short id = hitIndices[q];
            int p = edges[id].x << 6;
            int r = edges[id].y << 6;

            if(intersectRect(p, r, p - deltaX, r - deltaY, outT, outEdgeIndex) && outT[0] < min)
            {
                min = outT[0];
                index = outEdgeIndex[0];
                hitBoxEdge = true;
            }

            p = edges[id + 1].x << 6;
            r = edges[id + 1].y << 6;

            if(intersectRect(p, r, p - deltaX, r - deltaY, outT, outEdgeIndex) && outT[0] < min)
            {
                min = outT[0];
                index = outEdgeIndex[0];
                hitBoxEdge = true;
            }
        }

        return index;
    }

    // Move a box, sliding along the edge it hits
    public final void slideMove(int x, int y,
                                int minX, int minY, int maxX, int maxY,
                                int velX, int velY,
                                int dt,
                                Point result)
    {
        // Delta is velocity times dt shifted right by 6. Example: velX 128 and dt 32 give 64, one
        // edge unit after the shift of 6. If the moved box touches no edge, the full move is
        // returned unchanged.
        short deltaX = (short)((velX * dt) >> 6);
        short deltaY = (short)((velY * dt) >> 6);

        if(clipEdges(x + minX + deltaX, y + minY + deltaY, x + maxX + deltaX, y + maxY + deltaY) == 0)
        {
            result.x = deltaX;
            result.y = deltaY;
            return;
        }

        int dx = 0;
        int dy = 0;

        hitBoxEdge = false;

        // Finds the contact that happens earliest along the move.
        int index = sweepBox(x + minX, y + minY, x + maxX, y + maxY, deltaX, deltaY);

        // For an edge contact the slide direction is the edge itself; if no contact was found, the
        // first recorded edge is used. A box-side contact slides horizontally for top and bottom
        // and vertically for left and right.
        if(!hitBoxEdge)
        {
            if(index == -1)
                index = hitIndices[0];

            dx = edges[index + 1].x - edges[index].x;
            dy = edges[index + 1].y - edges[index].y;
        } else
        {
            switch(index)
            {
                case 0:
                case 1:
                    dx = 1;
                    dy = 0;
                    break;

                case 2:
                case 3:
                    dx = 0;
                    dy = 1;
                    break;

                default:
                    break;
            }

            index = -1;
        }

        // Projects the move onto the slide direction. Example: direction (10, 0), velocity (64,
        // 64) and dt 16 give projected (640 * 16) >> 6 = 160 and slide 160 * 10 / 100 = 16 on x, 0
        // on y.
        int lengthSq = dx * dx + dy * dy;
        int projected = (dx * velX + dy * velY) * dt >> 6;
        int slideX = projected * dx / lengthSq;
        int slideY = projected * dy / lengthSq;

        result.x = (short)slideX;
        result.y = (short)slideY;

        // Flips the slide if it points against the requested move.
        if(deltaX * slideX + deltaY * slideY < 0)
        {
            result.x = (short)(-result.x);
            result.y = (short)(-result.y);
        }

        if(clipEdges(x + minX + result.x, y + minY + result.y, x + maxX + result.x, y + maxY + result.y) == 0)
            return;

        int i;

        // Finds whether the contact edge still blocks the slide. For a box-side contact this scan
        // always runs to the end, so a blocked slide falls through to zero.
        for(i = 0; i < hitCount && (hitIndices[i] != index || hitBoxEdge); i++);

        if(i < hitCount)
        {
            int pushX = 0;
            int pushY = 0;

            // Builds a one-unit normal to the contact edge, then flips it when it points along the
            // move, so the push leads back out of the edge. Example: edge direction (10, 0) gives
            // (0, 1); a downward move flips it to (0, -1), which adds -64 to y.
            if(dy > 0)
                pushX = -1;
            else if(dy < 0)
                pushX = 1;

            if(dx > 0)
                pushY = 1;
            else if(dx < 0)
                pushY = -1;

            if(deltaX * -dy + deltaY * dx > 0)
            {
                pushX = -pushX;
                pushY = -pushY;
            }

            result.x += pushX << 6;
            result.y += pushY << 6;

            // If the pushed slide is still blocked, the box does not move this tick.
            if(clipEdges(x + minX + result.x, y + minY + result.y, x + maxX + result.x, y + maxY + result.y) != 0)
            {
                result.x = 0;
                result.y = 0;
            }

            return;
        }

        result.x = 0;
        result.y = 0;
    }

    // Main tick: timing, defeat checks, entity updates
    public final void update()
    {
        // Debug mode in state 35 lets two keys step the combo index down and up within
        // 0..comboCount - 1.
        if(GameCanvas.debugMode && player.state == 35)
        {
            if(GameCanvas.isKeyHeld(4))
            {
                GameCanvas.consumeKey(4);
                GameCanvas.comboIndex--;

                if(GameCanvas.comboIndex < 0)
                    GameCanvas.comboIndex = 0;
            }

            if(GameCanvas.isKeyHeld(8))
            {
                GameCanvas.consumeKey(8);
                GameCanvas.comboIndex++;

                if(GameCanvas.comboIndex >= GameCanvas.comboCount)
                    GameCanvas.comboIndex = GameCanvas.comboCount - 1;
            }
        }

        int dt = 0;
        int now = GameCanvas.now();

        if(lastTime != -1)
            dt = now - lastTime;

        lastTime = now;

        // Frames under 128 ms run the countdown, which a press of key 16 skips; with no countdown
        // they add to the elapsed time, except in the time attack menu. Longer frames are clamped
        // to a 128 ms step and add to the elapsed time only when under a second, and they do not
        // advance the countdown. Example: 300 ms adds 300 and simulates 128; 1500 ms adds nothing.
        if(dt < 128)
        {
            if(countdown > 0)
            {
                if(GameCanvas.isKeyHeld(16))
                {
                    countdown = 0;
                    GameCanvas.consumeKey(16);
                }

                countdown -= dt;

                if(countdown < 0)
                    countdown = 0;
            } else if(gameMode != MODE_TIME_ATTACK || player.state != 35)
                stats[0] += dt;
        } else
        {
            if(dt < 1000)
                stats[0] += dt;

            dt = 128;
        }

        blinkTimer += dt;

        if(blinkTimer > 256)
            blinkTimer = 0;

        // Defeat: time attack shows the rival's loss dialog when it has one, otherwise it switches
        // to screen 18, and then finishes the round. Survival treats it as completing the level,
        // and other modes go to screen 18.
        if(player.health <= 0)
        {
            if(gameMode == MODE_TIME_ATTACK)
            {
                if(player.rival.lossDialog != -1)
                {
                    GameCanvas.showDialog(player.rival.lossDialog);
                    GameCanvas.dialogPending = true;
                } else
                {
                    GameCanvas.setTransition(11);
                    GameCanvas.setScreen(18);
                }

                GameCanvas.finishRound();
                return;
            }

            if(gameMode == MODE_SURVIVAL)
            {
                completeLevel();
                return;
            }

            GameCanvas.setTransition(11);
            GameCanvas.setScreen(18);
            return;
        }

        // Counts living fighters of the first kind list. The death of any fighter of the second
        // list fails the level at once.
        if(gameMode == MODE_NORMAL || gameMode == MODE_SURVIVAL)
        {
            Creep fighter;

            activeEnemies = 0;

            for(int i = 0; i < layerSizes[1]; i++)
            {
                fighter = (Creep)layers[1][i];

                switch(fighter.type.kind)
                {
                    case 2:
                    case 3:
                    case 4:
                    case 12:
                    case 20:
                    case 21:
                        if(fighter.health > 0 && fighter.state != 1)
                            activeEnemies++;
                        break;

                    case 5:
                    case 6:
                    case 9:
                    case 13:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 24:
                        if(fighter.health <= 0)
                        {
                            GameCanvas.setTransition(11);
                            GameCanvas.setScreen(18);
                            return;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        updateZones(dt);

        // On screens 15, 16 and 17 only zones tick and the draw list is rebuilt. Otherwise the
        // order matters: buildEdges needs this frame's draw list, and drawables, groups and props
        // move after it against the fresh edges.
        if(GameCanvas.screen != 15 && GameCanvas.screen != 17 && GameCanvas.screen != 16)
        {
            updateHazards(dt);
            updateLayer(11, dt);

            int centerX = camera.translateX + camera.viewWidth / 2;
            int centerY = camera.translateY + camera.viewHeight / 2;

            cameraOriginX = centerX - 256;
            cameraOriginY = centerY - 256;
            collectNearbyTargets();
            buildEdges();
            updateLayer(9, dt);
            updateLayer(10, dt);
            tickDrawables(dt);
            updateGroups(dt);
            tickNearby(dt);
            updateTargetSmoke(dt);
            camera.update(dt);
            GameCanvas.updatePopups(dt);
            effects.update(dt);
            return;
        }

        collectNearbyTargets();
    }

    // Keep only the red channel of the first pixels of the buffer
    private static void keepRedChannel(int count)
    {
        // The mask keeps only the red byte of each 0xRRGGBB pixel.
        int[] pixels = SpriteSet.pixels;
        count--;

        while(count != 0)
        {
            pixels[count--] &= 0xFF0000;
        }
    }

    // Darken the buffer: red and blue to a quarter, green to a half
    private static void darkenPixels(int count)
    {
        // Example: 0x80C040 becomes 0x206010 (red 0x80 to 0x20, green 0xC0 to 0x60, blue 0x40 to
        // 0x10).
        int[] pixels = SpriteSet.pixels;
        count--;

        while(count != 0)
        {
            int color = pixels[count];
            int red = color >> 16;
            int green = color >> 8 & 0xFF;
            int blue = color & 0xFF;
            int darkRed = red >> 2;
            int darkGreen = green >> 1;
            int darkBlue = blue >> 2;
            pixels[count--] = darkRed << 16 | darkGreen << 8 | darkBlue;
        }
    }

    // Draw the whole scene
    public final void render()
    {
        // Relies on the draw list update built this frame, since collectVisible and collectGroups
        // append to it without clearing it.
        scrollTo(camera.translateX, camera.translateY);
        camera.beginDraw();

        // When no rects are queued, the bounds stay inverted (min 29999, max 0), so no background
        // entries are collected and only sprites are drawn.
        Bounds bounds = new Bounds();
        computeBounds(bounds);
        collectVisible(bounds.minX - 256, bounds.minY - 256, bounds.maxX, bounds.maxY);
        collectGroups();
        resolveOverlaps();

        // Fighters sort 12 pixels lower than their position
        player.y += 12;

        // Fighters shift down by 12 only while sorting, and the shift is undone right after, so
        // only their paint order changes.
        for(int i = 0; i < drawCount; i++)
        {
            if(drawList[i].layer == 1)
                drawList[i].y += 12;
        }

        sortDrawList();
        player.y -= 12;

        for(int i = 0; i < drawCount; i++)
        {
            if(drawList[i].layer == 1)
                drawList[i].y -= 12;
        }

        for(int i = 0; i < rectCount; i++)
        {
            BlitRect rect = rects[i];
            camera.setRegion(rect.worldX, rect.worldY, rect.width, rect.height, rect.bufferX, rect.bufferY);

            // Clears the pixels of this rect; addRect keeps each rect at or below 4840 pixels, the
            // most this loop and composite touch.
            for(int j = 0; j < rect.width * rect.height; j++)
            {
                SpriteSet.pixels[j] = 0;
            }

            SpriteSet.clearColor = backColor;
            short zones = layerSizes[5];

            for(int j = 0; j < zones; j++)
            {
                ColorZone zone;

                // An active ColorZone of kind 0 replaces the clear color with its packed 5-bit
                // channels; when several are active, the last one wins.
                if((zone = (ColorZone)layers[5][j]).kind == 0 && zone.state == 1)
                    SpriteSet.clearColor = (zone.red << 10) + (zone.green << 5) + zone.blue << 16;
            }

            drawTiles();
            drawNearby();
            SpriteSet.composite(rect.width, rect.height);

            if(GameCanvas.screen == 18)
            {
                if(GameCanvas.screenEffect == 11)
                    keepRedChannel(rect.width * rect.height);

                if(GameCanvas.screenEffect == 8)
                    darkenPixels(rect.width * rect.height);
            }

            // Copies the finished pixels into the wrapped buffer at the rect's buffer position,
            // without alpha.
            bufferGraphics.drawRGB(SpriteSet.pixels, 0, rect.width, rect.bufferX, rect.bufferY, rect.width, rect.height, false);
        }

        // After the buffer comes the fixed paint order: obstacles, missions, group 67, then
        // hazards 5 to 8 and the target marker except on screen 18, then the sorted drawables and
        // layer 3. Screen 18 stops there; otherwise overlays, effects and HUD follow.
        camera.endDraw();
        drawScrollBuffer();
        drawLayer(11, camera);
        drawLayer(9, camera);
        drawGroup(67, camera);

        if(GameCanvas.screen != 18)
        {
            drawHazards(camera);
            drawTargetMarker(camera);
        }

        drawDrawables(camera);
        drawLayer(3, camera);

        if(GameCanvas.screen == 18)
            return;

        drawDrawableOverlays(camera);
        drawGroupOverlays(65, camera);
        drawStartCountdown(camera);
        GameCanvas.drawPopups(camera);
        player.renderSprite(camera);
        effects.draw(camera);

        // The mode HUD is skipped on screen 15, when the player hides it, and while letterbox bars
        // show.
        if(GameCanvas.screen != 15 && !player.hudHidden && letterboxHeight == 0)
            drawModeOverlay(camera);

        // Shows the radar in stage 1 while the screen 15 dialog with text 461 is open.
        if(GameCanvas.stage == 1 && GameCanvas.screen == 15 && GameCanvas.currentDialog != null && GameCanvas.currentDialog.textId == 461)
            drawRadar(camera);

        player.drawHud(camera);
        player.renderEffects(camera);

        Mission mission;

        // State 29 implies enterStage has set rideActor; the result is shown in mission phase 2
        // with state 1.
        if(player.state == 29 && (mission = player.rideActor).phase == 2 && mission.state == 1)
            mission.drawResult(camera);

        if(letterboxHeight != 0)
        {
            GameCanvas.graphics.setColor(0, 0, 0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, letterboxHeight);
            GameCanvas.graphics.fillRect(0, GameCanvas.screenHeight - letterboxHeight, GameCanvas.screenWidth, letterboxHeight);
        }

        // In stage 4 zones are drawn again above the HUD.
        if(GameCanvas.stage == 4)
            drawLayer(5, camera);

        GameCanvas.drawMessages(camera);
        drawLayerOverlays(5, camera);
        GameCanvas.drawDialog(camera);

        if(GameCanvas.debugMode)
        {
            String s1 = "Combo: " + GameCanvas.comboIndex;
            GameCanvas.setTextColor(0);
            GameCanvas.drawString(s1, 1, 1, (byte)0, camera, 0);
        }
    }

    private void drawStartCountdown(Camera cam)
    {
        if(gameMode == MODE_TIME_ATTACK)
        {
            if(countdown != 0 && countdown < 3000)
            {
                // Time attack shows text 12 + whole seconds left. Example: 2500 ms shows text 14
                // and 800 ms shows text 12; at exactly 3000 nothing is drawn.
                GameCanvas.drawText(12 + countdown / 1000, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, (byte)6, cam, GameCanvas.screenWidth);
                return;
            }
        } else if(countdown != 0)
        {
            // Other modes round the seconds up. Example: 2500 ms shows 3 and 1 ms shows 1.
            GameCanvas.drawNumber((countdown + 999) / 1000, cam.viewWidth / 2, cam.viewHeight / 2);
        }
    }

    private void drawTargetMarker(Camera cam)
    {
        Creep target;

        // No marker without a hover target or when it is dead.
        if((target = player.hoverTarget) == null)
            return;

        if(target.health <= 0)
            return;

        SpriteSet hud = GameCanvas.spriteSheets[9];
        // Frame 12 is drawn with transform 1 at the target, and unflipped directly above it.
        hud.draw(12, target.x - 16, target.y + 6, 1, cam, 0);
        hud.draw(12, target.x - 16, target.y + 6 - hud.heights[12], 0, cam, 0);
    }

    // Point the effects at the prop or item the player is next to
    private void updateTargetSmoke(int dt)
    {
        Entity ent = null;

        int x = 0;
        int y = 0;

        // No smoke in player states 2, 22 or 27.
        if(player.state != 2 && player.state != 22 && player.state != 27)
        {
            if(player.attackTarget != null)
            {
                SpriteSet props = GameCanvas.spriteSheets[1];

                // The attack target aims at the center of frame 2 props and at the bottom-right
                // corner of other frames; a pickup aims at its position plus (8, 12).
                if(player.attackTarget.frame == 2)
                {
                    x = player.attackTarget.x + (props.widths[player.attackTarget.frame] >> 1);
                    y = player.attackTarget.y + (props.heights[player.attackTarget.frame] >> 1);
                } else
                {
                    x = player.attackTarget.x + props.widths[player.attackTarget.frame];
                    y = player.attackTarget.y + props.heights[player.attackTarget.frame];
                }

                ent = player.attackTarget;
            } else if(player.pickupTarget != null)
            {
                x = player.pickupTarget.x + 8;
                y = player.pickupTarget.y + 12;
                ent = player.pickupTarget;
            }

            if(ent == null)
                return;

            effects.originX = x - 2;
            effects.originY = y - 12;
            effects.updateSmoke(dt);
        }
    }

    public final void retry()
    {
        // Clears projectiles, explosions and wanderers, but not group 67, then starts a 3-second
        // countdown.
        resetGroup(64);
        resetGroup(65);
        resetGroup(66);
        countdown = 3000;
        player.startAttack();
        player.rival.startWalk();
        GameCanvas.clearKeys();
    }

    public final void startLevel()
    {
        deactivateWanderers();
        countdown = 0;
        // State 35 is the attack menu that drawTimerPanel draws, and timeLimit 550 starts the
        // preview timer.
        player.state = 35;
        player.rival.state = 5;
        timeLimit = 550;

        player.effects.show(GameCanvas.startMessage, 0, 0, 1);
        GameCanvas.clearKeys();
    }

    private static void setupExplosion(Explosion explosion, ProjectileStats info, short x, short y)
    {
        // start sets the position and tier; the kind chooses the motion parameters, and kinds
        // without a case keep what start set.
        explosion.start(x, y, info.tier);

        switch(info.kind)
        {
            case 2:
                explosion.setMotion(100, 500, 0, 400, 36, 32767, 32569, 32352);
                break;

            case 3:
                explosion.setMotion(0, 800, 400, 768, 36, 32767, 32575, 32383);
                break;

            case 5:
                explosion.setMotion(0, 800, 400, 768, 36, 32767, 26431, 639);
                break;

            case 6:
            case 11:
                explosion.setMotion(0, 800, 400, 768, 36, 32767, 16356, 12064);
                break;

            default:
                break;
        }
    }

    /**
     * Two explosions at the point, one from the player's attack stats and one from the rival's
     * throw kind; either is skipped when group 65 has no free slot. A bonus picked by
     * GameCanvas.randomInt over 0 and bonusCount - 1 is spawned there too.
     */
    public final void spawnAt(short x, short y)
    {
        Explosion first;

        if((first = (Explosion)acquireFreeSlot(65)) != null)
        {
            setupExplosion(first, GameCanvas.statsFor(player.attackType), x, y);
        }

        Explosion second;

        if((second = (Explosion)acquireFreeSlot(65)) != null)
        {
            setupExplosion(second, GameCanvas.statsFor((byte)player.rival.throwKind), x, y);
        }

        activeBonus = GameCanvas.createBonus(GameCanvas.randomInt(0, GameCanvas.bonusCount - 1));
        activeBonus.spawn(x, y);
        player.setIdleState();
        player.rival.beginSeek();
    }

    public final void enterStage(Mission mission, int dialogId)
    {
        // Attaches and starts the mission, enters state 29 and shows message index randomInt(0, 2)
        // from its list; a dialog is shown only for a positive id.
        player.rideActor = mission;
        player.rideActor.start();
        player.state = 29;
        int messageIndex = GameCanvas.randomInt(0, 2);
        player.effects.show(GameCanvas.textFor(mission.messageIds[messageIndex]), 0, 0, 1);
        GameCanvas.clearKeys();

        if(dialogId > 0)
            GameCanvas.showDialog(dialogId);
    }

    public final void leaveStage()
    {
        // In the campaign scene, leaving goes to screen 8 with a stage-dependent message;
        // otherwise the mission is detached and the camera snaps back to the player.
        if(GameCanvas.scene == GameCanvas.campaignScene)
        {
            SoundManager.stopAll();
            GameCanvas.setScreen(8);

            if(GameCanvas.stage == 0)
                GameCanvas.queueMessage(12, 463, 68, 3, 2);
            else if(GameCanvas.stage == 4)
                GameCanvas.queueMessage(12, 464, 68, 3, 2);

            GameCanvas.nextState = 8;
            return;
        }

        player.rideActor = null;
        player.state = 0;
        GameCanvas.clearKeys();
        camera.follow(player, true);
    }

    // Damage every nearby prop under the point; props of frame 0 and 1 are 2x2 blocks
    public final int damageAt(int x1, int y1)
    {
        // Adds up the damage returned by Prop.hit for every nearby prop that contains the point.
        int dmg = 0;
        SpriteSet props = GameCanvas.spriteSheets[1];

        for(int i = 0; i < nearbyCount; i++)
        {
            Prop prop = nearbyList[i];
            short w = props.widths[prop.frame];
            short h = props.heights[prop.frame];

            // Frames 0 and 1 cover a 2x2 block of their frame size, and only the first quadrant
            // that contains the point is hit. Example: a 16x16 prop at (100, 100) with point (120,
            // 105) hits the top-right quadrant at (116, 100) with direction 1.
            switch(prop.frame)
            {
                case 0:
                case 1:
                    if(prop.x <= x1 && prop.y <= y1 && prop.x + w > x1 && prop.y + h > y1)
                    {
                        dmg += prop.hit(prop.x, prop.y, x1, y1, prop.direction);
                        break;
                    }

                    if(prop.x <= x1 && prop.y + props.heights[prop.frame] <= y1
                            && prop.x + w > x1 && prop.y + props.heights[prop.frame] + h > y1)
                    {
                        dmg += prop.hit(prop.x, prop.y + props.heights[prop.frame], x1, y1, (byte)2);
                        break;
                    }

                    if(prop.x + props.widths[prop.frame] <= x1 && prop.y <= y1
                            && prop.x + props.widths[prop.frame] + w > x1 && prop.y + h > y1)
                    {
                        dmg += prop.hit(prop.x + props.widths[prop.frame], prop.y, x1, y1, (byte)1);
                        break;
                    }

                    if(prop.x + props.widths[prop.frame] <= x1 && prop.y + props.heights[prop.frame] <= y1
                            && prop.x + props.widths[prop.frame] + w > x1
                            && prop.y + props.heights[prop.frame] + h > y1)
                    {
                        dmg += prop.hit(prop.x + props.widths[prop.frame], prop.y + props.heights[prop.frame], x1, y1, (byte)3);
                    }

                    break;

                default:
                    if(prop.x <= x1 && prop.y <= y1 && prop.x + w > x1 && prop.y + h > y1)
                        dmg += prop.hit(prop.x, prop.y, x1, y1, prop.direction);
                    break;
            }
        }

        return dmg;
    }

    // True if no edge crosses the line (checked at four offset end points when margin > 0)
    public final boolean isFree(int x1, int y1, int x2, int y2, byte margin)
    {
        // Unlike clipEdges, edge coordinates are used unshifted here, and every edge is tested,
        // not just recorded hits. With a margin, the line is tested toward four end points offset
        // diagonally by the margin, and the first crossing returns false.
        if(margin > 0)
        {
            for(int i = 0; i < edgePointCount; i += 2)
            {
                if(intersectSegments(x1, y1, x2 - margin, y2 - margin, edges[i].x, edges[i].y, edges[i + 1].x, edges[i + 1].y, null))
                    return false;

                if(intersectSegments(x1, y1, x2 + margin, y2 - margin, edges[i].x, edges[i].y, edges[i + 1].x, edges[i + 1].y, null))
                    return false;

                if(intersectSegments(x1, y1, x2 - margin, y2 + margin, edges[i].x, edges[i].y, edges[i + 1].x, edges[i + 1].y, null))
                    return false;

                if(intersectSegments(x1, y1, x2 + margin, y2 + margin, edges[i].x, edges[i].y, edges[i + 1].x, edges[i + 1].y, null))
                    return false;
            }
        } else
        {
            for(int i = 0; i < edgePointCount; i += 2)
            {
                if(intersectSegments(x1, y1, x2, y2, edges[i].x, edges[i].y, edges[i + 1].x, edges[i + 1].y, null))
                    return false;
            }
        }

        return true;
    }

    // Show a one-time hint the first time each event happens
    public final void triggerEvent(int idx)
    {
        // Hints appear only in the training scene or in stage 0 of the campaign.
        if(GameCanvas.scene != GameCanvas.trainingScene
                && (GameCanvas.scene != GameCanvas.campaignScene || GameCanvas.stage != 0))
            return;

        // Each counter grows on every call, and its hint fires only when the count reaches exactly
        // 1.
        switch(idx)
        {
            case 0:
                eventCount0++;
                if(eventCount0 == 1)
                    GameCanvas.showDialog(109);
                break;

            case 1:
                pickupCount++;
                if(pickupCount == 1)
                    GameCanvas.queueMessage(3500, 422, 68, 4, -1);
                break;

            case 2:
                eventCount2++;
                if(eventCount2 == 1)
                    GameCanvas.showDialog(107);
                break;

            case 3:
                eventCount3++;
                if(eventCount3 == 1)
                    GameCanvas.showDialog(108);
                break;

            case 4:
                eventCount4++;
                if(eventCount4 == 1)
                    GameCanvas.queueMessage(-1, 427, 68, 1, -1);
                break;

            case 5:
                eventCount5++;
                if(eventCount5 == 1)
                    GameCanvas.showDialog(115);
                break;

            default:
                break;
        }
    }

    public final void completeLevel()
    {
        GameCanvas.lastStageId = GameCanvas.stage;
        GameCanvas.setTransition(8);
        SoundManager.stopAll();
        GameCanvas.setScreen(21);

        // Unlocks the next stage. Example: stage 2 with unlockedStage 3 gives 4, while
        // unlockedStage 5 is left as is.
        if(GameCanvas.stage < 7 && (GameCanvas.stage + 1) >= SaveData.unlockedStage)
            SaveData.unlockedStage = (byte)(GameCanvas.stage + 2);

        recordScore();
    }

    // Compute the final score by stage and keep the best one
    public final void recordScore()
    {
        // In versus mode the kill figure is stats[4] * 100.
        int time = stats[0];
        int kills = stats[2];

        if(GameCanvas.scene.gameMode == MODE_VERSUS)
            kills = stats[4] * 100;

        int lives = stats[5];
        int score = 0;

        // Stage 9 adds elapsed time to a running total and awards stats[8] / stats[9] times
        // health, divided by 10 outside continuous mode. Example: 90 / 4 = 22, times health 50
        // gives 1100, or 110. Stage 10 gives 200 per stats[7]; other stages use computeScore.
        switch(GameCanvas.stage)
        {
            case 9:
                if(GameCanvas.continuousMode)
                    GameCanvas.savedHp = GameCanvas.scene.player.health;

                stats[7] = SaveData.countSet(GameCanvas.progressFlags) + 1;

                GameCanvas.totalTime += stats[0];
                stats[0] = GameCanvas.totalTime;

                if(stats[9] > 0 && GameCanvas.scene.player.health >= 0)
                    score = stats[8] / stats[9] * GameCanvas.scene.player.health;

                if(!GameCanvas.continuousMode)
                    score /= 10;

                stats[1] += score;
                break;

            case 10:
                stats[1] = (short)(stats[7] * 200);
                break;

            default:
                stats[1] = (short)GameCanvas.computeScore(time, kills, lives);
                break;
        }

        short slot;

        // Stage 12 is stored in slot 7, slots 8 and above are not saved, and a slot is overwritten
        // only by a higher score.
        if((slot = GameCanvas.stage == 12 ? (short)7 : GameCanvas.stage) < 8 && stats[1] > SaveData.highScores[slot])
        {
            SaveData.highScores[slot] = stats[1];
        }
    }

    // Read the mission text and its colors from the data file
    private void loadData(int dataId)
    {
        // Reads four lines: a value after two skipped fields, the text length after two skipped
        // fields, one glyph per field, then textLength + 1 colors as r, g, b fields.
        GameCanvas.openData(dataId);
        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        loadedValue = GameCanvas.parseInt(GameCanvas.dataReader);

        GameCanvas.nextLine();
        GameCanvas.skipField();
        GameCanvas.skipField();
        textLength = GameCanvas.parseByte(GameCanvas.dataReader);

        // With a length of 0, the old arrays are kept and no colors are read.
        if(textLength > 0)
        {
            textChars = new byte[textLength];
            palette = new short[textLength + 1];
        }

        GameCanvas.nextLine();
        GameCanvas.skipField();

        for(int i = 0; i < textLength; i++)
        {
            GameCanvas.skipField();
            textChars[i] = GameCanvas.parseByte(GameCanvas.dataReader);
        }

        GameCanvas.nextLine();
        GameCanvas.skipField();

        if(textLength > 0)
        {
            for(int i = 0; i < textLength + 1; i++)
            {
                GameCanvas.skipField();
                byte r = GameCanvas.parseByte(GameCanvas.dataReader);

                GameCanvas.skipField();
                byte g = GameCanvas.parseByte(GameCanvas.dataReader);

                GameCanvas.skipField();
                byte b = GameCanvas.parseByte(GameCanvas.dataReader);

                // Packs 5-bit channels. Example: r 31, g 0, b 10 give 31 << 10 | 10 = 31754.
                palette[i] = (short)((r << 10) | (g << 5) | b);
            }
        }
    }

    private static void deactivateWanderers()
    {
        // groups[2] is group 66, the wanderers.
        Actor[] slots = groups[2];

        for(int j = 0; j < SLOTS_PER_GROUP; j++)
            if(slots[j].active)
                slots[j].active = false;
    }

    // Redraw the whole wrapped buffer
    private static void initScroll(int x, int y)
    {
        // Resets the buffer offset to 0 and queues the whole wrapped buffer, which addRect splits
        // into pieces.
        viewX = x;
        viewY = y;
        scrollX = 0;
        scrollY = 0;
        lastViewX = x;
        lastViewY = y;
        rectCount = 0;
        addRect(x, y, scrollX, scrollY, wrapWidth, wrapHeight);
    }

    /**
     * Shifts the buffer's column offset and queues the newly exposed world columns at the buffer
     * columns that scrolled off. viewX is still the old view here.
     */
    private static void scrollHorizontal(int dx)
    {
        int oldScroll = scrollX;
        scrollX += dx;

        // Wrap to the right. Example: wrap 176, scrollX 170 and dx 10 give scrollX 4, a 6-wide
        // strip of world viewX + 176 at buffer 170 and a 4-wide strip of viewX + 182 at buffer 0.
        if(scrollX >= wrapWidth)
        {
            scrollX -= wrapWidth;
            addColumnStrip(viewX + wrapWidth, oldScroll, wrapWidth - oldScroll);
            addColumnStrip(viewX + wrapWidth + (wrapWidth - oldScroll), 0, scrollX);
            return;
        }

        // Wrap to the left. Example: scrollX 3 and dx -5 give 174, a 2-wide strip of viewX - 5 at
        // buffer 174 and a 3-wide strip of viewX - 3 at buffer 0.
        if(scrollX < 0)
        {
            scrollX += wrapWidth;
            addColumnStrip(viewX + dx, scrollX, wrapWidth - scrollX);
            addColumnStrip(viewX + dx + wrapWidth - scrollX, 0, oldScroll);
            return;
        }

        // No wrap: one strip past the right of the view, or, for a leftward move, one strip at the
        // new left edge.
        if(dx > 0)
        {
            addColumnStrip(viewX + wrapWidth, oldScroll, dx);
            return;
        }

        addColumnStrip(viewX + dx, oldScroll + dx, -dx);
    }

    /**
     * A column spans the full height, split at the row seam: rows from scrollY down hold world
     * viewY onward and rows 0..scrollY hold the rest. It uses the vertical state from before
     * scrollVertical runs.
     */
    private static void addColumnStrip(int worldX, int bufferX, int width)
    {
        if(width == 0)
            return;

        addRect(worldX, viewY, bufferX, scrollY, width, wrapHeight - scrollY);

        if(scrollY != 0)
            addRect(worldX, viewY + (wrapHeight - scrollY), bufferX, 0, width, scrollY);
    }

    /**
     * Runs after scrollHorizontal, so the row strips use the already updated scrollX and viewX.
     */
    private static void scrollVertical(int dy)
    {
        int oldScroll = scrollY;
        scrollY += dy;

        if(scrollY >= wrapHeight)
        {
            scrollY -= wrapHeight;
            addRowStrip(viewY + wrapHeight, oldScroll, wrapHeight - oldScroll);
            addRowStrip(viewY + wrapHeight + (wrapHeight - oldScroll), 0, scrollY);
            return;
        }

        if(scrollY < 0)
        {
            scrollY += wrapHeight;
            addRowStrip(viewY + dy, scrollY, wrapHeight - scrollY);
            addRowStrip(viewY + dy + wrapHeight - scrollY, 0, oldScroll);
            return;
        }

        if(dy > 0)
        {
            addRowStrip(viewY + wrapHeight, oldScroll, dy);
            return;
        }

        addRowStrip(viewY + dy, oldScroll + dy, -dy);
    }

    /**
     * A row spans the full width, split at the column seam like addColumnStrip.
     */
    private static void addRowStrip(int worldY, int bufferY, int height)
    {
        if(height == 0)
            return;

        addRect(viewX, worldY, scrollX, bufferY, wrapWidth - scrollX, height);

        if(scrollX != 0)
            addRect(viewX + (wrapWidth - scrollX), worldY, 0, bufferY, scrollX, height);
    }

    // Queue a region to redraw, split in halves while larger than 4840 pixels
    private static void addRect(int worldX, int worldY, int bufferX, int bufferY, int width, int height)
    {
        // Only the width is split. Example: 176 x 208 = 36608 halves to widths 88, 44 and then 22,
        // where 22 x 208 = 4576 fits, giving eight rects.
        if(width * height > 4840)
        {
            int half = width >> 1;
            addRect(worldX, worldY, bufferX, bufferY, half, height);
            addRect(worldX + half, worldY, bufferX + half, bufferY, width - half, height);
            return;
        }

        BlitRect rect = new BlitRect();
        rect.worldX = (short)worldX;
        rect.worldY = (short)worldY;
        rect.bufferX = (short)bufferX;
        rect.bufferY = (short)bufferY;
        rect.width = (short)width;
        rect.height = (short)height;
        rects[rectCount++] = rect;
    }

    // Scroll the wrapped buffer to the camera position, redrawing only the uncovered strips
    private static void scrollTo(int x, int y)
    {
        // Moves of a full buffer width or height or more fall back to a full redraw.
        if(resetScroll)
        {
            initScroll(x, y);
            resetScroll = false;
            return;
        }

        rectCount = 0;
        int dx;

        // Horizontal scrolling is applied and viewX updated before the vertical check, so row
        // strips use the new column state.
        if((dx = x - lastViewX) > -wrapWidth && dx < wrapWidth)
        {
            if(dx != 0)
                scrollHorizontal(dx);

            viewX = x;
            lastViewX = x;
            int dy;

            if((dy = y - lastViewY) > -wrapHeight && dy < wrapHeight)
            {
                if(dy != 0)
                    scrollVertical(dy);

                viewY = y;
                lastViewY = y;
                return;
            }

            // If only the vertical move is too large, initScroll clears the horizontal rects
            // already queued and repaints everything.
            initScroll(x, y);
            return;
        }

        initScroll(x, y);
    }

    /**
     * Union of the queued rects in world coordinates; with no rects, the bounds stay inverted.
     */
    private static void computeBounds(Bounds bounds)
    {
        BlitRect rect;

        bounds.minX = 29999;
        bounds.minY = 29999;
        bounds.maxX = 0;
        bounds.maxY = 0;

        for(int j = 0; j < rectCount; j++)
        {
            rect = rects[j];

            if(rect.worldX < bounds.minX)
                bounds.minX = rect.worldX;

            if(rect.worldY < bounds.minY)
                bounds.minY = rect.worldY;

            if(rect.worldX + rect.width > bounds.maxX)
                bounds.maxX = (short)(rect.worldX + rect.width);

            if(rect.worldY + rect.height > bounds.maxY)
                bounds.maxY = (short)(rect.worldY + rect.height);
        }
    }

    // Draw the wrapped buffer as up to four pieces
    private static void drawScrollBuffer()
    {
        // Piece order: buffer [scrollX, W) x [scrollY, H) to the screen origin, [scrollX, W) x [0,
        // scrollY) below it, [0, scrollX) x [scrollY, H) to its right, and [0, scrollX) x [0,
        // scrollY) bottom-right. Zero-size pieces are skipped. Example: W 176 and scrollX 40 draw
        // buffer 40..176 at screen 0..136 and buffer 0..40 at 136..176.
        if(wrapWidth - scrollX != 0)
        {
            if(wrapHeight - scrollY != 0)
                GameCanvas.graphics.drawRegion(tileImage, scrollX, scrollY, wrapWidth - scrollX, wrapHeight - scrollY, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);

            if(scrollY != 0)
                GameCanvas.graphics.drawRegion(tileImage, scrollX, 0, wrapWidth - scrollX, scrollY, Sprite.TRANS_NONE, 0, wrapHeight - scrollY, Graphics.TOP | Graphics.LEFT);
        }

        if(scrollX != 0)
        {
            if(wrapHeight - scrollY != 0)
                GameCanvas.graphics.drawRegion(tileImage, 0, scrollY, scrollX, wrapHeight - scrollY, Sprite.TRANS_NONE, wrapWidth - scrollX, 0, Graphics.TOP | Graphics.LEFT);

            if(scrollY != 0)
                GameCanvas.graphics.drawRegion(tileImage, 0, 0, scrollX, scrollY, Sprite.TRANS_NONE, wrapWidth - scrollX, wrapHeight - scrollY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
