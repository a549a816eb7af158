/*
 * Keeps one level of an isometric map in static fields and draws it. loadBlockTables must run
 * first, because the constructor's buildMap reads blockBytes, levelTable, tableBytes and
 * spriteCaches. buildMap unpacks two cell layers, a collision grid (colMap with objectSlots) and
 * one Sprite2 per entity record; the constructor then adds the units and a 240 × 280 backBuffer.
 * render keeps that buffer as a wrapping cache of ground, upper tiles and still entities,
 * redrawing only the strips that come into view through drawRegionClipped, then draws moving
 * entities, objects and units straight to the screen. The route code works on landingCells,
 * routePath and pathStates, which are built by buildPathNodes and then computePathStates before
 * the placement methods read them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap
{

    /**
     * Slots 0 and 1 hold the tile images for layers A and B, and slot 3 + type holds the sheet for
     * entity type type (0 to 25). Between levels buildMap and clearMap drop slots 3 and up, but
     * keep the first two objects and only clear their caches.
     */
    static Sprite  spriteCaches[];
    /**
     * One Sprite2 per entityData record, at the same index. The entry is null for records whose
     * type is 26 or more; those are markers with no image.
     */
    static Sprite2 entitySprites[];
    static boolean mapReady = false;
    /**
     * Each record is a list of 16-bit fields read low byte first. As used here: [0] type, [1] and
     * [2] pixel position, [3] sequence, [4] step, [5] and [6] map cell, [7] id, [8] equal to 1
     * turns the footprint and sets sprite scale, [9] hides the entity in game state 41, [10] ties
     * it to a unit's position. At most 256 records fit.
     */
    static short   entityData[][];
    static int     entityCount;
    static Graphics drawTarget;
    /**
     * Each block table is 90 bytes. The first 45 are fifteen three-byte records for layer A cells
     * (image, set, flag), and the next 45 are fifteen for layer B (image, set, lift). Cell value v
     * (1 to 15) uses record v - 1, and dataOffset picks the table.
     */
    static byte    blockBytes[];
    /**
     * Three bytes per level: the layer used as layer A, the layer used as layer B, and the block
     * table. Level 2, for example, reads bytes 6, 7 and 8.
     */
    static byte    levelTable[];
    /**
     * Only the entries at layerIndexA and layerIndexB are filled. Each is laid out as [cols, rows,
     * then one 4-bit value per cell].
     */
    static byte    layerBlocks[][];
    /**
     * One short per map cell. The low two bits mean 0 walkable, 1 blocked, 2 object cell; an
     * object cell names an objectSlots pair in bits 2 to 10. isCellBlocked also reads a unit index
     * from bits 11 to 15.
     */
    static short   colMap[];
    /**
     * Holds 300 pairs of entity indices, with pair k at 2k and 2k + 1 and -1 meaning empty. A map
     * cell of type 2 points at one pair, so at most two entities share a cell.
     */
    static short   objectSlots[];
    /**
     * Cache of the map beneath the moving sprites, used as a wrapping surface. The camera's
     * top-left sits at (camX mod width, camY mod height), and render stitches four pieces of it
     * onto the screen.
     */
    static Image   backBuffer;
    /**
     * Size of the back buffer; it matches the 240 × 280 map view that setClipRegion sets below the
     * 20-pixel top strip.
     */
    static int     mapPixelW = 240;
    static int     mapPixelH = 280;
    /**
     * Layer A cells as [cols, rows, cells]. After buildMap each cell keeps its block in the low
     * nibble and a shadow code plus one in the high nibble.
     */
    static byte    layerA[] = null;
    static byte    layerB[] = null;
    /**
     * Read from layerA's header as signed bytes, so they equal tileCols and tileRows for sizes up
     * to 127.
     */
    private static int layerCols = -1;
    private static int layerRows = -1;
    static int     tileCols;
    private static int tileRows;
    private static int scaledMapSize;
    /**
     * tileStepX holds the horizontal and vertical weights of map x, and tileStepY those of map y.
     * After the shifts in tileToScreen, one cell (64 units) along x moves 16 pixels right and 8
     * down, and one cell along y moves 16 left and 8 down.
     */
    static int     tileStepX[] = {32, 32};
    static int     tileStepY[] = {-32, 32};
    private static int layerIndexA;
    private static int layerIndexB;
    private static int layerIndexZ;
    /**
     * Start of this level's block table in blockBytes, equal to layerIndexZ × 90.
     */
    static int     dataOffset;
    /**
     * Top-left of the view in map pixel space, the space that tileToScreen returns.
     */
    static int     camX;
    static int     camY;
    /**
     * Camera position at the last buffer update. The start value of -10000 is more than 32 from
     * any camera, so the first render redraws the whole buffer.
     */
    static int     prevCamX = -10000;
    static int     prevCamY = -10000;
    static byte    tableBytes[] = null;
    /**
     * The four corners of the region scanned by drawRegionClipped, as map cells: cellV top-left,
     * cellW2 top-right, cellT bottom-right, cellU bottom-left.
     */
    private static int cellV[] = {
            0, 0
    };
    private static int cellW2[] = {
            0, 0
    };
    private static int cellT[] = {
            0, 0
    };
    private static int cellU[] = {
            0, 0
    };
    /**
     * For each map row crossed by a drawRegionClipped region, the leftmost and rightmost map
     * column in 8.8 fixed point. The 32 entries bound the rows one call can cover.
     */
    static int     rowLeft[] = new int[32];
    static int     rowRight[] = new int[32];
    /**
     * Destination rectangle of the current drawRegionClipped call; drawImageClipped skips images
     * that fall outside it.
     */
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int viewH;
    /**
     * Indices of on-screen entities with one-step sequences. render collects them each frame;
     * layer 2 draws them into the buffer, and drawEntitiesInRect draws them again over units.
     * visibleCount is the list's length.
     */
    private static short visibleList[] = new short[100];
    private static int visibleCount;
    private static boolean renderFlag = false;
    /**
     * Copies of the current block table's fields, indexed by cell value minus one, so the draw
     * loop needs no offset arithmetic. They hold image and set for both layers, layer B's vertical
     * lift and layer A's flag.
     */
    private static byte tileKindA[];
    private static byte tileSetA[];
    private static byte tileKindB[];
    private static byte tileSetB[];
    private static byte tileOffsetB[];
    private static byte tileFlags[];
    /**
     * Per entity, fields 1 and 2 from readTableValue for its sequence. Kind 6 and kind 7 entities
     * get their own passes in render, and a kind below 5 makes an object cell block movement.
     */
    private static byte entityKind[];
    private static byte entityAux[];
    /**
     * Per entity, the sprite corners in pixels (left, top, right, bottom) at its map position,
     * without the camera. The entry is null for marker records.
     */
    static int     entityBounds[][];
    private static int focusX;
    private static int focusY;
    static int     focusWidth;
    /**
     * Per cell, up to four unit indices in 4-bit fields. Layer 3 of drawRegionClipped paints these
     * units when its scan reaches the cell, which keeps them in draw order with the objects.
     */
    static short   depthMap[];
    /**
     * computePathStates clears pathComplete before each landing cell and repeats simulatePath
     * until it is true. simulateWalk clears routeFound and stops as soon as it turns true.
     */
    static boolean pathComplete;
    static boolean routeFound;
    static boolean routeFlag;
    // target x, target y, start x, start y, duration, elapsed
    private static int cameraPan[] = {
            -1, -1, -1, -1, 0, 0
    };
    /**
     * False while a pan started by panCamera is running; render advances the pan only in that
     * state.
     */
    static boolean cameraPanDone = true;
    static byte    waypoints[][][] = {
        {
            {5, 37}, {17, 35}, {33, 37}, {29, 45}, {21, 51}, {7, 51}
        }, {
            {10, 16}, {30, 22}, {34, 10}, {36, 16}, {38, 26}, {24, 20}, {14, 30}
        }, {
            {21, 32}, {31, 26}, {45, 28}, {39, 38}, {31, 44}, {19, 54}, {15, 40}
        }, {
            {8, 18}, {10, 6}, {22, 10}, {24, 20}, {20, 30}, {10, 28}
        }
    };
    static int     waypointSet;
    static int     spawnCounter;
    static byte    levelFlags[] = {
            1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1
    };
    static byte    markerPair[] = {
        9, 21
    };
    static byte    colourBytes[] = {
        -125, -57, 73, -51, -111, 85
    };
    static boolean mapFlag;
    static byte    specialTypes[] = {
        7, 11, 13, 20
    };
    static int     levelMode;
    /**
     * Cells a walk along the route can land on, packed as x << 8 | y. A value of 0 marks an unused
     * or cleared entry.
     */
    static short   landingCells[];
    /**
     * Route node cells, packed like landingCells, with index 0 being the start cell. pathScratch
     * holds each node's number in tileIndexLists.
     */
    static short   routePath[];
    static byte    pathScratch[];
    /**
     * Cell of the type-30 record, set by buildPathNodes and placeActor.
     */
    static int     startTileX;
    static int     startTileY;
    static byte    playerGemState[] = {
            -1
    };
    /**
     * Per route node, its outgoing segments as shorts: the low byte is a segmentDefs index, and
     * the high byte is the node the segment ends on.
     */
    static short   tileIndexLists[][] = null;
    /**
     * Per segment: bits 5 to 7 give a direction into MapUnit.DIRS, and bits 0 to 4 give a length
     * in cells, walked in steps of two.
     */
    static byte    segmentDefs[] = null;
    /**
     * spawnCells holds the cell of each spawn entry. relocateCells holds the cells that kind-5
     * entries take in turn.
     */
    static byte    spawnCells[][] = null;
    static byte    relocateCells[][] = null;
    /**
     * Index 5 is the spawn entry count, 6 the route node count and 7 the segment count. Indices 0
     * to 4 are the thresholds that assignSpawns compares entry indices with.
     */
    static byte    levelStats[] = new byte[8];
    /**
     * Number of kind-5 entries that assignSpawns adds after levelStats[3].
     */
    private static byte extraSpawns = 1;
    private static int playerTileX;
    private static int playerTileY;
    /**
     * playerIdx is set by findPlayerEntity; pendingIdx is the entity that assignSpawns gives kind
     * 5.
     */
    static int     playerIdx;
    static int     pendingIdx;
    /**
     * One int per landing cell. placeActorAt and simulateWalk unpack it as: bit 0 done, bits 1 to
     * 6 pathIndex, 7 to 12 pathSlot, 13 to 15 moveMode, 16 to 23 stepsLeft, 24 to 31 move budget.
     */
    static int     pathStates[];
    static byte    triggerMoves[];
    static int     moveCount;

    /**
     * Loads the tables every level shares from resource /16: entry 0 into blockBytes, entry 1 into
     * levelTable and entry 2 into tableBytes. Each of the first two entries starts with a count
     * byte, giving the number of 90-byte or 3-byte records. It also allocates spriteCaches with 35
     * slots, enough for slots 0 and 1 plus 3 + each of the 26 entity types.
     */
    static void loadBlockTables()
    {
        if(rowLeft == null)
            rowLeft = new int[32];

        if(rowRight == null)
            rowRight = new int[32];

        spriteCaches = new Sprite[35];

        try
        {
            GloftDEHO.openResource("/16");

            GloftDEHO.seekEntry(0);
            // A count byte of 4 gives 360 bytes, which is four block tables.
            int size = GloftDEHO.readUByte() * 90;
            GloftDEHO.readBytes(blockBytes = new byte[size], 0, size);

            GloftDEHO.seekEntry(1);
            GloftDEHO.readBytes(levelTable = new byte[GloftDEHO.readUByte() * 3], 0, levelTable.length);

            tableBytes = GloftDEHO.readEntry(2);

            GloftDEHO.closeResource();
        }
        catch(Exception Exception1) {}
    }

    // Reads rows of ARGB1555 colours into the sprite
    static void loadLayerImages(int i, Sprite sprite)
    {

        // Entry i starts with two bytes: the row length, then the row count, which also becomes
        // sprite.frameCount. Each colour is 16 bits: bit 15 becomes alpha 0 or 255, and each 5-bit
        // channel is scaled by 255 / 31. So 0x7C00 becomes 0x00FF0000 and 0xFFFF becomes
        // 0xFFFFFFFF.
        try {

            GloftDEHO.seekEntry(i);

            int h = GloftDEHO.readUByte();
            int w = GloftDEHO.readUByte();
            sprite.frameCount = w;

            for(int y = 0; y < w; y++)
            {
                sprite.pixelRows[y] = new int[h];

                for(int x = 0; x < h; x++)
                {
                    int pixel = GloftDEHO.readUShort();
                    int red = pixel >> 10 & 0x1f;
                    int green = pixel >> 5 & 0x1f;
                    int blue = pixel & 0x1f;
                    sprite.pixelRows[y][x] = (pixel >> 15 & 1) * 255 << 24 | red * 255 / 31 << 16 | green * 255 / 31 << 8 | blue * 255 / 31;
                }

            }

        }
        catch(Exception e)
        {

        }

    }


    /**
     * Builds level number level, creates its units, and only then allocates the back buffer. The
     * old buffer is dropped before buildMap, so the old image and the new level data are not held
     * together. The gc calls free each stage before the next allocation.
     */
    LevelMap(int level, boolean flag, boolean flag1)
    {
        System.gc();

        if(backBuffer != null)
            backBuffer = null;

        System.gc();

        buildMap(level);
        createUnits(false, false);
        mapReady = true;

        // Create the backBuffer here
        System.gc();
        backBuffer = Image.createImage(mapPixelW, mapPixelH);
        System.gc();
    }


    /**
     * Loads everything for one level in a fixed order: old sprites freed, layers from /16, tile
     * images from /17, entity records, entity sheets, Sprite2 objects, shadow codes, colMap and
     * objectSlots, then the per-tile and per-entity tables. Later steps read earlier results:
     * footprints use tableBytes and entity positions, and the draw tables use dataOffset.
     */
    private static void buildMap(int level)
    {
        System.gc();

        if(entitySprites != null)
        {
            for(int i3 = 0; i3 < entitySprites.length; i3++)
                entitySprites[i3] = null;

            System.gc();
        }

        if(spriteCaches != null)
        {
            // Slots 0 and 1 keep their objects; their caches are cleared and refilled below.
            for(int j1 = 3; j1 < spriteCaches.length; j1++)
                spriteCaches[j1] = null;

            System.gc();
            if(spriteCaches[0] != null)
                spriteCaches[0].clearCache();

            System.gc();
            if(spriteCaches[1] != null)
                spriteCaches[1].clearCache();

            System.gc();
        }


        System.gc();
        // levelTable holds three bytes per level, so level 4 reads bytes 12, 13 and 14.
        int levelOffset = level * 3;
        layerIndexA = levelTable[levelOffset + 0];
        layerIndexB = levelTable[levelOffset + 1];
        layerIndexZ = levelTable[levelOffset + 2];

        // layer cell data
        GloftDEHO.openResource("/16");
        GloftDEHO.seekEntry(3);

        // The first byte is the number of layers. Each layer follows as cols, rows and cols × rows
        // / 2 bytes, two cells per byte with the high nibble first. Only layers A and B are
        // stored; others are skipped. Reading stops after layer B, so layer A must not come after
        // it. A 20 × 30 layer takes 300 packed bytes and a 602-byte array.
        layerBlocks = new byte[GloftDEHO.readUByte()][];

        for(int k3 = 0; k3 <= layerIndexB; k3++)
        {
            int l3 = GloftDEHO.readUByte();
            int i4 = GloftDEHO.readUByte();
            int j4 = l3 * i4 >> 1;
            if(k3 == layerIndexA || k3 == layerIndexB)
            {
                int k4 = 0;
                layerBlocks[k3] = new byte[l3 * i4 + 2];
                layerBlocks[k3][k4++] = (byte)l3;
                layerBlocks[k3][k4++] = (byte)i4;
                for(int l4 = 0; l4 < j4; l4++)
                {
                    int i5 = GloftDEHO.readUByte();
                    layerBlocks[k3][k4++] = (byte)(i5 >> 4 & 0xf);
                    layerBlocks[k3][k4++] = (byte)(i5 & 0xf);
                }

            } else
            {
                GloftDEHO.skipBytes(j4);
            }
        }


        GloftDEHO.closeResource();
        System.gc();
        // Selects the 90-byte block table: its first 45 bytes describe layer A cell values 1 to
        // 15, and the next 45 describe layer B.
        dataOffset = layerIndexZ * 90;
        GloftDEHO.openResource("/17");

        // texture and element block sprites
        GameCanvas.loadLayer(2, spriteCaches, 0, false, false, 256);
        // Slot 0 takes /17 entry 2 with colour entry 3, and slot 1 takes entry 0 with colour entry
        // 1.
        loadLayerImages(3, spriteCaches[0]);
        GameCanvas.loadLayer(0, spriteCaches, 1, false, false, 256);
        loadLayerImages(1, spriteCaches[1]);

        GloftDEHO.closeResource();
        System.gc();

        System.gc();

        for(int j = 0; j < 15; j++)
        {
            // Each cell value registers its (set, image) pair with the layer's sheet. A set byte
            // of 255 is treated as set 0, and an image byte of 255 means no image.
            int j5 = blockBytes[dataOffset + j * 3 + 1] & 0xff;
            int i = blockBytes[dataOffset + j * 3 + 0] & 0xff;
            if(j5 == 255)
                j5 = 0;

            if(i != 255)
                spriteCaches[0].addBlock(j5, i, i, -1, j5);
        }

        System.gc();

        for(int j = 0; j < 15; j++)
        {
            int j5 = blockBytes[dataOffset + 45 + j * 3 + 1] & 0xff;
            int i = blockBytes[dataOffset + 45 + j * 3 + 0] & 0xff;
            if(j5 == 255)
                j5 = 0;

            if(i != 255)
                spriteCaches[1].addBlock(j5, i, i, -1, j5);
        }

        System.gc();

        spriteCaches[0].prepare();
        spriteCaches[0].release();
        spriteCaches[1].prepare();
        spriteCaches[1].release();

        System.gc();

        // map size
        byte abyte1[] = layerBlocks[layerIndexA];
        // scaledMapSize works out to 8 × (cols + rows) + 48. For 20 × 30: (32·30 + 32·20) << 4 >>
        // 6 = 400, plus 48 gives 448.
        tileCols = abyte1[0] & 0xff;
        tileRows = abyte1[1] & 0xff;
        scaledMapSize = (tileStepX[1] * tileRows + tileStepY[1] * tileCols << 4) >> 6;
        scaledMapSize += 48;

        System.gc();

        // Entity records are grouped thirteen levels per resource, starting at /18, with one entry
        // per level; level 15 reads entry 2 of /19.
        GloftDEHO.openResource(new StringBuffer().append("/").append(18 + level / 13).toString());

        System.gc();

        // entity attributes
        entityData = new short[256][];
        GloftDEHO.seekEntry(level % 13);
        entityCount = 0;

        int len;
        // Each record is a length byte followed by that many 16-bit fields, low byte first. A
        // length that is not positive ends the list.
        while((len = GloftDEHO.readByte()) > 0)
        {
            len &= 0xff;
            entityData[entityCount] = new short[len];
            for(int t = 0; t < len; t++)
                entityData[entityCount][t] = (short)(GloftDEHO.readUByte() | GloftDEHO.readUByte() << 8);
            entityCount++;
        }


        GloftDEHO.closeResource();
        System.gc();

        if(entitySprites != null)
        {
            for(int k5 = 0; k5 < entitySprites.length; k5++)
                entitySprites[k5] = null;

        }
        entitySprites = null;
        System.gc();

        // one sprite instance for each entity
        System.gc();

        // usedTypes marks which of the 26 image types occur, so only their sheets are loaded.
        // Types 26 and up have no sheet.
        entitySprites = new Sprite2[entityCount];
        byte usedTypes[] = new byte[26];
        for(int j6 = 0; j6 < entityCount; j6++)
        {
            short type = entityData[j6][0];
            if(type < 26)
                usedTypes[type] = 1;
        }

        int pack = 0;
        for(int j6 = 0; j6 < usedTypes.length; j6++)
        {
            // nine entity types per pack
            if(j6 % 9 == 0)
            {
                // Types 0 to 8 come from /21, 9 to 17 from /22 and 18 to 25 from /23. Within a
                // pack the entry is the type minus 9 × pack, so type 20 is entry 2 of /23.
                pack = j6 / 9;
                switch(pack)
                {
                case 0:
                    GloftDEHO.openResource("/21");
                    break;

                case 1:
                    GloftDEHO.openResource("/22");
                    break;

                case 2:
                    GloftDEHO.openResource("/23");
                    break;

                case 3:
                    GloftDEHO.openResource("/24");
                    break;

                default:
                    break;
                }
            }

            if(usedTypes[j6] == 1)
            {
                GameCanvas.loadLayerWithCollisions(j6 - pack * 9, spriteCaches, 3 + j6, false, false);
                Sprite sprite = spriteCaches[3 + j6];

                // The first colour of every colour row is set to 0, which is fully transparent as
                // an ARGB value.
                for(int k6 = 0; k6 < sprite.pixelRows.length; k6++)
                    if(sprite.pixelRows[k6] != null)
                        sprite.pixelRows[k6][0] = 0;
            }
        }


        GloftDEHO.closeResource();
        System.gc();

        for(int j6 = 0; j6 < entityCount; j6++)
        {
            int l6;
            boolean flag2 = (l6 = entityData[j6][0]) >= 26;
            if(!flag2)
            {
                Sprite sprite2 = spriteCaches[3 + l6];
                short word0 = entityData[j6][1];
                short word2 = entityData[j6][2];
                entitySprites[j6] = new Sprite2(sprite2, word0, word2, null);
                entitySprites[j6].setSequence(entityData[j6][3]);
                if(entityData[j6][8] == 1)
                {
                    entitySprites[j6].scale = 1;
                }

                // The starting frame is the x position modulo the sequence length, so copies of
                // one object animate out of step. For example, x 100 with 6 frames starts at frame
                // 4.
                int i7 = entitySprites[j6].sheet.stepSequence(entitySprites[j6].sequence);
                entitySprites[j6].subFrame = 0;
                entitySprites[j6].frame = word0 % i7;

                int l7;
                // A negative step in field 4 asks for a random step and sequence. Both choices are
                // written back into the record, so later draws and readTableValue lookups use the
                // same values.
                if((l7 = entityData[j6][4]) < 0)
                {
                    l7 = GloftDEHO.randomRange(0, entitySprites[j6].sheet.frameCount);
                    entityData[j6][4] = (short)l7;
                    int i8 = GloftDEHO.randomRange(0, entitySprites[j6].sheet.sequences.length);
                    entityData[j6][3] = (short)i8;
                    entitySprites[j6].setSequence(i8);
                }
                // Only the step the entity shows is built as an image, and only if the sheet does
                // not already have it.
                if(sprite2.images == null || sprite2.images[l7] == null)
                    sprite2.buildImage(l7, 0, -1, -1);

                entitySprites[j6].active = false;
            }

        }

        System.gc();

        for(int j6 = 3; j6 < spriteCaches.length; j6++)
            if(spriteCaches[j6] != null)
            {
                spriteCaches[j6].prepare();
            }
        System.gc();


        layerA = layerBlocks[layerIndexA];
        layerB = layerBlocks[layerIndexB];
        layerCols = layerA[0];
        layerRows = layerA[1];

        System.gc();

        // shadows: high nibble of each layer cell
        for(int row = 0; row < layerRows; row++)
        {
            // For each layer-A cell, the shadow code depends on the block's flag and its
            // neighbours. Flag 1 gives 5, or 6 when the cell below is filled, unless the left cell
            // has flag 2. Flag 2 gives 7, or 8 when the right cell is filled, unless that cell has
            // flag 1. Other values under 14 give 0 with two filled neighbours and 1 or 2 with
            // three. Value 14 gives 4 and value 15 gives 3.
            for(int l2 = 0; l2 < layerCols; l2++)
            {
                // Neighbour reads mask with 0xf because the cells to the left and above already
                // carry their new high nibble.
                int j7 = 2 + l2 + row * layerCols;
                int k8 = 0;
                int i9 = 0;
                int j9 = 0;
                if(l2 < layerCols - 1)
                    i9 = layerA[j7 + 1] & 0xf;
                if(l2 > 0)
                    k8 = layerA[j7 - 1] & 0xf;
                if(row < layerRows - 1)
                    j9 = layerA[j7 + layerCols] & 0xf;
                int k9 = layerA[j7] & 0xf;
                int l9 = -1;
                if(k9 != 0)
                    if((blockBytes[dataOffset + (k9 - 1) * 3 + 2] & 0xff) == 1)
                    {
                        if(j9 == 0)
                            l9 = 5;
                        else
                            l9 = 6;
                        if(l2 > 0)
                        {
                            int i10 = layerA[j7 - 1] & 0xf;
                            if(i10 > 0 && (blockBytes[dataOffset + (i10 - 1) * 3 + 2] & 0xff) == 2)
                                l9 = -1;
                        }
                    } else
                    if((blockBytes[dataOffset + (k9 - 1) * 3 + 2] & 0xff) == 2)
                    {
                        if(i9 == 0)
                            l9 = 7;
                        else
                            l9 = 8;
                        if(l2 < layerCols - 1)
                        {
                            int i10 = layerA[j7 + 1] & 0xf;
                            if(i10 > 0 && (blockBytes[dataOffset + (i10 - 1) * 3 + 2] & 0xff) == 1)
                                l9 = -1;
                        }
                    } else
                    if(k9 < 14)
                    {
                        int j10;
                        if((j10 = countNeighbors(l2, row)) == 2)
                            l9 = 0;
                        else
                        if(j10 == 3)
                            if(i9 != 0 || k8 == 0)
                                l9 = 1;
                            else
                                l9 = 2;
                    } else
                    if(k9 == 14)
                        l9 = 4;
                    else
                    if(k9 == 15)
                        l9 = 3;
                // The code is stored plus one, so 0 in the high nibble means no shadow: cell value
                // 3 with code 2 becomes 0x33.
                l9++;
                layerA[j7] = (byte)(k9 | l9 << 4);

            }

        }

        System.gc();

        // A cell is walkable (0) only when layer A has a block there whose flag byte is 0. Empty
        // cells and flagged blocks start as blocked (1).
        colMap = new short[tileCols * tileRows];
        depthMap = new short[tileCols * tileRows];
        objectSlots = new short[600];

        for(int l = 0; l < tileRows; l++)
        {
            for(int i3 = 0; i3 < tileCols; i3++)
            {
                int k7 = 0;
                int l7;
                if((l7 = abyte1[2 + i3 + l * tileCols] & 0xf) == 0 || (blockBytes[dataOffset + (l7 - 1) * 3 + 2] & 0xff) != 0)
                    k7 = 1;
                colMap[i3 + l * tileCols] = (short)k7;

            }

        }

        System.gc();

        // objects in colmap: up to two entity indices per slot
        int l1 = 0;
        for(int i1 = 0; i1 < objectSlots.length; i1++)
            objectSlots[i1] = -1;


        // Each entity marks the cells its footprint covers. Fields 1 and 2 of its sequence byte
        // give the two extents; kinds above 4 and marker records get a single cell.
        for(int i1 = 0; i1 < entityCount; i1++)
        {
            int j8 = entityData[i1][0];
            boolean flag4 = j8 >= 26;
            int l8 = -1;
            int l7 = -1;
            if(!flag4)
            {
                int k10 = entityData[i1][3];
                l8 = readTableValue(j8, 1, k10);
                l7 = readTableValue(j8, 2, k10);
            }
            if(l8 > 4 || flag4)
            {
                l8 = 1;
                l7 = 1;
            }
            // Field 8 equal to 1 turns the footprint, so it covers x - j11, y + i12 instead of x +
            // i12, y - j11. With field 1 of 2 and field 2 of 1 at anchor (5, 7), the normal form
            // covers (5, 7) and (5, 6).
            int l10 = !flag4 && entityData[i1][8] == 1 ? 1 : 0;
            int ai1[] = new int[2];
            // Without a stored cell, the anchor comes from the pixel position. It is nudged first
            // (markers +16 and -8, turned entities -8, others +8), then converted by screenToTile
            // and shifted to a cell. The cell is written into fields 5 and 6.
            if(flag4 || entityData[i1][5] == -1 || entityData[i1][6] == -1)
            {
                int i11 = entityData[i1][1];
                int l11 = entityData[i1][2];
                if(flag4)
                {
                    i11 += 16;
                    l11 -= 8;
                } else
                if(l10 != 0)
                    i11 -= 8;
                else
                    i11 += 8;
                screenToTile(i11, l11, ai1);
                ai1[0] >>= 6;
                ai1[1] >>= 6;
                if(!flag4)
                {
                    entityData[i1][5] = (short)ai1[0];
                    entityData[i1][6] = (short)ai1[1];
                }
            } else
            {
                // With a stored cell, the anchor is (field 6 + 1, field 5 + 1), written back in
                // that order. So the two fields swap and each grows by one.
                ai1[0] = entityData[i1][6];
                ai1[1] = entityData[i1][5];
                ai1[0]++;
                ai1[1]++;
                if(!flag4)
                {
                    entityData[i1][5] = (short)ai1[0];
                    entityData[i1][6] = (short)ai1[1];
                }
            }

            int i12 = 0;
            while(i12 < l7)
            {

                int j11 = 0;
                while(j11 < l8)
                {
                    int k11;
                    int j12;
                    if(l10 != 0)
                    {
                        k11 = ai1[0] - j11;
                        j12 = ai1[1] + i12;
                    } else
                    {
                        k11 = ai1[0] + i12;
                        j12 = ai1[1] - j11;
                    }
                    if(k11 >= 0 && k11 < tileCols && j12 >= 0 && j12 < tileRows)
                    {
                        short word1 = colMap[k11 + j12 * tileCols];
                        boolean flag6 = true;
                        int k12;
                        int i13 = 0;
                        // A cell that already holds a slot is shared only while the pair has a
                        // free place; a full pair leaves the cell unchanged. Otherwise a new pair
                        // is taken, and it replaces the cell's walkable or blocked value.
                        if((word1 & 3) == 2)
                        {
                            k12 = (word1 & 0x7fc) >> 2;

                            int i2 = 0;

                            while(i2 < 2)
                            {
                                if(objectSlots[(k12 << 1) + i2] != -1)
                                    i13++;
                                i2++;
                            }

                            if(i13 > 1)
                                flag6 = false;

                        } else
                        {
                            k12 = l1++;
                        }
                        if(flag6)
                        {
                            for(i13 = 0; i13 < 2; i13++)
                            {
                                if(objectSlots[(k12 << 1) + i13] != -1)
                                    continue;
                                // The entity index goes into the first free place of the pair.
                                // Only its low 8 bits are kept, matching the 256-record limit on
                                // entityData.
                                objectSlots[(k12 << 1) + i13] = (short)(i1 & 0xff);
                                break;
                            }

                            colMap[k11 + j12 * tileCols] = (short)(2 | k12 << 2);
                        }
                    }
                    j11++;
                }
                i12++;
            }

        }

        System.gc();

        tileKindA = new byte[15];
        tileSetA = new byte[15];
        tileKindB = new byte[15];
        tileSetB = new byte[15];
        tileOffsetB = new byte[15];
        tileFlags = new byte[15];
        for(int k1 = 0; k1 < 15; k1++)
        {
            tileKindA[k1] = blockBytes[dataOffset + k1 * 3 + 0];
            tileSetA[k1] = blockBytes[dataOffset + k1 * 3 + 1];
            tileKindB[k1] = blockBytes[dataOffset + 45 + k1 * 3 + 0];
            tileSetB[k1] = blockBytes[dataOffset + 45 + k1 * 3 + 1];
            tileOffsetB[k1] = blockBytes[dataOffset + 45 + k1 * 3 + 2];
            tileFlags[k1] = blockBytes[dataOffset + k1 * 3 + 2];
        }

        entityKind = new byte[entityCount];
        entityAux = new byte[entityCount];
        entityBounds = new int[entityCount][];


        // Marker records keep null entries here. Sprites take 8.8 fixed-point positions, so
        // coordinates shift left by 8 going in and corners shift right by 8 coming out.
        for(int n1 = 0; n1 < entityCount; n1++)
        {

            short aword0[] = entityData[n1];
            Sprite2 sprite3 = entitySprites[n1];
            if(aword0[0] < 26)
            {
                entityKind[n1] = (byte)readTableValue(aword0[0], 1, aword0[3]);
                entityAux[n1] = (byte)readTableValue(aword0[0], 2, aword0[3]);
                sprite3.posX = aword0[1] << 8;
                sprite3.posY = aword0[2] << 8;
                int ai2[] = sprite3.getCorners();
                entityBounds[n1] = new int[4];
                entityBounds[n1][0] = ai2[0] >> 8;
                entityBounds[n1][1] = ai2[1] >> 8;
                entityBounds[n1][2] = ai2[2] >> 8;
                entityBounds[n1][3] = ai2[3] >> 8;

            }

        }

        System.gc();
    }

    /**
     * Drops the level's grids, sprites, tables and buffers so the next level can load. Slots 0 and
     * 1 of spriteCaches survive with emptied caches. The shared tables from loadBlockTables are
     * kept, and so are layerA, layerB, entityData and the route arrays.
     */
    static void clearMap()
    {
        colMap = null;
        objectSlots = null;
        if(entitySprites != null)
        {
            for(int i1 = 0; i1 < entitySprites.length; i1++)
                entitySprites[i1] = null;
            System.gc();
        }
        entitySprites = null;

        if(spriteCaches != null)
        {
            for(int j = 3; j < spriteCaches.length; j++)
                spriteCaches[j] = null;
            System.gc();
            if(0 < spriteCaches.length && spriteCaches[0] != null)
                spriteCaches[0].clearCache();
            System.gc();
            if(1 < spriteCaches.length && spriteCaches[1] != null)
                spriteCaches[1].clearCache();
            System.gc();
        }

        tileKindA = null;
        tileSetA = null;
        tileKindB = null;
        tileSetB = null;
        tileOffsetB = null;
        tileFlags = null;
        entityKind = null;
        entityAux = null;
        entityBounds = null;
        backBuffer = null;
        drawTarget = null;
        System.gc();
    }


    /**
     * The map view is 240 × 280 pixels starting 20 pixels down. render adds the same 20 to entity
     * y positions, and drawTileLayer adds it to buffer rows.
     */
    private static void setClipRegion(Graphics g)
    {
        g.setClip(0, 20, 240, 280);
    }

    /**
     * Returns the index of the first record of the given type, or -1.
     */
    static int findEntityByType(int type, int j)
    {
        for(int k = 0; k < entityCount; k++)
            if(entityData[k][0] == type)
                return k;

        return -1;
    }

    /**
     * Puts a marker's cell centre into ai, in 64-per-cell units. The pixel offset (+16, -8) is the
     * one buildMap uses for markers. Clearing the low six bits snaps to the cell corner, and
     * adding 31 moves near its centre: (200, 130) becomes (223, 159), which is cell (3, 2).
     */
    static void entityCellPos(int entity, int ai[])
    {
        screenToTile(entityData[entity][1] + 16, entityData[entity][2] - 8, ai);
        ai[0] &= 0xffffffc0;
        ai[1] &= 0xffffffc0;
        ai[0] += 31;
        ai[1] += 31;
    }

    /**
     * Like tileToScreen but relative to the camera. It gives view coordinates without the 20-pixel
     * top strip, so callers add 20.
     */
    static void worldToScreen(int x, int y, int ai[])
    {
        tileToScreen(x, y, ai);
        ai[0] -= camX;
        ai[1] -= camY;
    }

    /**
     * Maps a point in 64-per-cell units to map pixels: across is (x - y) / 4 and down is (x + y) /
     * 8, rounded down. The origin moves right by layerRows × 16, which keeps the far-left cells at
     * non-negative x, and down by 40. With 30 rows, (160, 96) gives (496, 72).
     */
    static void tileToScreen(int x, int y, int ai[])
    {
        int k = (layerRows << 5) / 2;
        int l = x * tileStepX[0] + y * tileStepY[0] >> 6 << 5;
        int i1 = x * tileStepX[1] + y * tileStepY[1] >> 6 << 4;
        l >>= 6;
        i1 >>= 6;
        ai[0] = l + k;
        ai[1] = i1 + 40;
    }

    /**
     * Inverse of tileToScreen. It removes the same origin (layerRows × 16, 40), then computes x =
     * dx / 32 + dy / 16 and y = dy / 16 - dx / 32 on GloftDEHO.toFixed values. Callers shift the
     * results right by 6 to get cells, the 64-per-cell scale that tileToScreen takes.
     */
    private static void screenToTile(int x, int y, int ai[])
    {
        int k = GloftDEHO.toFixed((layerRows << 5) / 2);
        int l = GloftDEHO.toFixed(40);
        int fx = GloftDEHO.toFixed(x);
        int fy = GloftDEHO.toFixed(y);
        ai[0] = (fx - k) / 32 + (fy - l) / 16;
        ai[1] = (fy - l) / 16 - (fx - k) / 32;
    }

    /**
     * Counts filled layer-A cells among the four edge neighbours. Cells off the map count as
     * empty.
     */
    private static int countNeighbors(int x, int y)
    {
        int l = 0;
        int ai[][] = {
            {
                -1, 0
            }, {
                1, 0
            }, {
                0, -1
            }, {
                0, 1
            }
        };
        for(int i1 = 0; i1 < 4; i1++)
        {
            int j1 = x + ai[i1][0];
            int k1 = y + ai[i1][1];
            if(j1 >= 0 && j1 < layerCols && k1 >= 0 && k1 < layerRows && (layerA[2 + j1 + k1 * layerCols] & 0xf) != 0)
                l++;
        }

        return l;
    }

    /**
     * Tests the four corners of a square 32 units wide centred on (x, y), in 64-per-cell units.
     * The point is refused when any corner lies off the map, on a blocked cell, within 32 units of
     * a unit, or on a cell holding a blocking object.
     */
    static boolean isBlockedAt(int x, int y, int size)
    {
        int topLeft = tileAt(x - 16, y - 16);
        int topRight = tileAt(x + 16, y - 16);
        int bottomRight = tileAt(x + 16, y + 16);
        int bottomLeft = tileAt(x - 16, y + 16);
        if(topLeft == 1 || isCellBlocked(topLeft, x, y, 0) || topRight == 1 || isCellBlocked(topRight, x, y, 0) || bottomRight == 1 || isCellBlocked(bottomRight, x, y, 0) || bottomLeft == 1 || isCellBlocked(bottomLeft, x, y, 0))
            return true;
        else
            return false;
    }

    /**
     * Points outside the map read as blocked (1). This keeps movement inside the map and keeps the
     * index within colMap.
     */
    private static int tileAt(int x, int y)
    {
        if(x < 0 || x >= tileCols << 6 || y < 0 || y >= tileRows << 6)
            return 1;
        else
            return colMap[(x >> 6) + (y >> 6) * tileCols];
    }

    /**
     * Looks only at the upper bits and at object slots; a plain blocked value of 1 returns false
     * here, so callers test == 1 themselves. Unit example: unit at (96, 96), point (120, 110): dx
     * is -24 and dy is -14, the square root of 772 is 27, which is within 32, so the point is
     * blocked.
     */
    private static boolean isCellBlocked(int flags, int x, int y, int entityType)
    {
        // Bits 11..15 hold a unit index. A negative x or y makes an occupied cell count as blocked
        // without a distance test. Index 0 never blocks.
        if((flags & 0xf800) != 0)
        {
            if(x == -1 || y == -1)
                return true;
            int unitIdx = (flags & 0xf800) >> 11;
            if(unitIdx != 0)
            {
                MapUnit unit = GameCanvas.players[unitIdx];
                int dx = unit.pos[0] - x;
                int dy = unit.pos[1] - y;
                if(GloftDEHO.integerSqrt(dx * dx + dy * dy) <= 32)
                    return true;
            }
        }
        if((flags & 3) == 2)
        {
            // A shared object cell blocks when either entity in its pair has an image type and a
            // kind below 5. Objects of kind 5 and up can be walked through.
            int slot = (flags & 0x7fc) >> 2;
            int n = 0;


            while(n < 2)
            {
                short entity;
                if((entity = objectSlots[(slot << 1) + n]) != -1 && entityData[entity][0] < 26)
                {
                    int kind = readTableValue(entityData[entity][0], 1, entityData[entity][3]);
                    if(kind < 5)
                        return true;
                }

                n++;
            }

        }
        return false;
    }

    /**
     * Skips drawImage when the image rectangle, taken from (x, y) as its top-left, misses the view
     * set by drawRegionClipped. Touching the view's left or top edge counts as inside; reaching
     * its right or bottom edge does not.
     */
    private static void drawImageClipped(Graphics g, Image image, int x, int y, int anchor)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        int right = viewX + viewW;
        int bottom = viewY + viewH;
        boolean flag = x < right && x + w >= viewX && y < bottom && y + h >= viewY;
        if(flag)
            g.drawImage(image, x, y, anchor);
    }

    /**
     * Edges that touch on the first rectangle's right or bottom side count as overlap; on its left
     * or top side they do not. So (0, 0, 10, 10) overlaps (10, 0, 20, 10) but not (-10, 0, 0, 10).
     */
    static boolean rectsOverlap(int left, int top, int right, int bottom, int otherLeft,
            int otherTop, int otherRight, int otherBottom)
    {
        return left < otherRight && right >= otherLeft && top < otherBottom && bottom >= otherTop;
    }

    /**
     * Returns the first image-type record whose field 7 equals id, or -1. Marker records are
     * skipped.
     */
    static int findEntityById(int id, int j)
    {
        for(int k = 0; k < entityCount; k++)
            if(entityData[k][0] < 26 && entityData[k][7] == id)
                return k;

        return -1;
    }

    /**
     * Draws one layer of the map area whose top-left is (srcX, srcY) in map pixels into drawTarget
     * at (destX, destY). Layer 0 is ground, 1 upper tiles, 2 still entities from visibleList, and
     * 3 objects and units on g. Cells are visited row by row between rowLeft and rowRight, so only
     * cells the region can show are touched.
     */
    private static void drawRegionClipped(Graphics g, int layer, int srcX, int srcY, int regionW, int regionH, int destX, int destY)
    {
        drawTarget.setClip(destX, destY, regionW, regionH);
        viewX = destX;
        viewY = destY;
        viewW = regionW;
        viewH = regionH;
        // Tiles below the region can reach up into it, so layers 0 to 2 scan 64 pixels further
        // down.
        if(layer < 3)
            regionH += 64;
        int scrollW = regionW;
        int scrollH = regionH;
        // Requiring at least one cell diamond (32 × 16) keeps each pair of neighbouring corners on
        // different map rows, so the slope divisions below have non-zero divisors.
        if(scrollW < 32)
            scrollW = 32;
        if(scrollH < 16)
            scrollH = 16;
        if(layer == 0)
        {
            // Layer 0 first fills the region with a fixed colour, covering whatever the wrapping
            // buffer held there.
            drawTarget.setColor(0x42b71);
            drawTarget.fillRect(destX, destY, regionW, regionH);
        }

        // map cells at the four corners of the region
        screenToTile(srcX, srcY, cellV);
        screenToTile(srcX + scrollW, srcY, cellW2);
        screenToTile(srcX + scrollW, srcY + scrollH, cellT);
        screenToTile(srcX, srcY + scrollH, cellU);
        cellV[0] = cellV[0] >> 6;
        cellV[1] = cellV[1] >> 6;
        cellW2[0] = cellW2[0] >> 6;
        cellW2[1] = cellW2[1] >> 6;
        cellT[0] = cellT[0] >> 6;
        cellT[1] = cellT[1] >> 6;
        cellU[0] = cellU[0] >> 6;
        cellU[1] = cellU[1] >> 6;
        // The top-right corner has the lowest row and the bottom-left the highest. The left edge
        // runs from top-right to top-left to bottom-left, and the right edge from top-right to
        // bottom-right to bottom-left. Slopes are columns per row in 8.8: from (4, 3) to (2, 5)
        // the step is ((2 - 4) << 8) / 2 = -256, one column left per row.
        int totalRows = cellU[1] - cellW2[1] + 1;
        int deltaLeftInitial = (cellV[0] - cellW2[0] << 8) / (cellV[1] - cellW2[1]);
        int deltaRightInitial = (cellT[0] - cellW2[0] << 8) / (cellT[1] - cellW2[1]);
        int deltaLeftFinal = (cellU[0] - cellV[0] << 8) / (cellU[1] - cellV[1]);
        int deltaRightFinal = (cellU[0] - cellT[0] << 8) / (cellU[1] - cellT[1]);
        for(int rowIdx = 0; rowIdx < totalRows; rowIdx++)
        {
            int currentRow;
            if((currentRow = rowIdx + cellW2[1]) < cellT[1])
                rowRight[rowIdx] = (cellW2[0] << 8) + (currentRow - cellW2[1]) * deltaRightInitial;
            else
                rowRight[rowIdx] = (cellT[0] << 8) + (currentRow - cellT[1]) * deltaRightFinal;
            if(currentRow < cellV[1])
                rowLeft[rowIdx] = (cellW2[0] << 8) + (currentRow - cellW2[1]) * deltaLeftInitial;
            else
                rowLeft[rowIdx] = (cellV[0] << 8) + (currentRow - cellV[1]) * deltaLeftFinal;
        }

        if(layer == 2)
        {
            // Layer 2 draws into the buffer, so entities shift by destX - srcX and destY - srcY
            // from map pixels to buffer pixels. It draws no tiles and returns.
            int offX = destX - srcX;
            int offY = destY - srcY;

            for(int i = 0; i < visibleCount; i++)
            {

                short j = visibleList[i];
                int ai[] = entityBounds[j];
                Sprite2 sprite4 = entitySprites[j];
                short aword0[] = entityData[j];
                // Left out are entities hidden by field 9 in game state 41 and, in level mode 10,
                // the third-from-last entity until GameCanvas.lastEntityShown is set.
                if(rectsOverlap(ai[0] + offX, ai[1] + offY, ai[2] + offX, ai[3] + offY, viewX, viewY, viewX + viewW, viewY + viewH)
                        && (GameCanvas.gameState != 41 || aword0[9] != 1)
                        && (levelMode != 10 || j != entityCount - 3 || GameCanvas.lastEntityShown))
                {
                    // With field 10 zero, the entity is drawn at its own position. Otherwise it is
                    // drawn at the unit tied to it through GameCanvas.indexOfTile, and only in
                    // follow mode while that unit's button is released. Still entities in front
                    // are then redrawn over it.
                    if(aword0[10] == 0)
                    {
                        sprite4.posX = offX + aword0[1] << 8;
                        sprite4.posY = offY + aword0[2] << 8;
                        sprite4.sheet.setStep(aword0[4]);
                        sprite4.paint(drawTarget);
                    } else
                    if(aword0[10] != 0 && GameCanvas.followMode && GameCanvas.buttonReleased[GameCanvas.indexOfTile(j)])
                    {
                        int ai1[] = {
                            0, 0
                        };
                        worldToScreen(GameCanvas.positions[GameCanvas.indexOfTile(j)][0], GameCanvas.positions[GameCanvas.indexOfTile(j)][1], ai1);
                        sprite4.posX = ai1[0] << 8;
                        sprite4.posY = ai1[1] + 20 << 8;
                        sprite4.sheet.setStep(aword0[4]);
                        sprite4.paint(drawTarget);
                        drawEntity(drawTarget, j);
                    }
                }
            }

            return;
        }
        // Layer 0 reads layerA and layer 1 reads layerB. Layer 3 does not read either array; it
        // draws from colMap and depthMap.
        byte abyte0[] = layer != 0 ? layerB : layerA;
        int j1 = (layerRows << 5) / 2;
        // i2 and j2 are where map cell (0, 0) lands in the destination: the tileToScreen origin
        // moved by dest - src. The -16 and +16 move from a cell's top vertex to the left and
        // bottom of its diamond, where images are anchored. Cell (c, r) then sits at i2 + 16(c -
        // r), j2 + 8(c + r).
        int i2 = j1 + (destX - srcX - 16);
        int j2 = 40 + (destY - srcY + 16);
        Image aimage1[][] = null;
        if(layer == 0)
            aimage1 = spriteCaches[0].images;
        else
        if(layer == 1)
            aimage1 = spriteCaches[1].images;
        int i3 = -1;
        int j3 = -1;
        // Layer 3 notes the cell of players[0], so drawTarget is switched to g when the scan
        // reaches that cell.
        if(layer == 3)
        {
            if(GameCanvas.players != null)
            {
                MapUnit unit = GameCanvas.players[0];
                i3 = unit.pos[0] >> 6;
                j3 = unit.pos[1] >> 6;
            }
        }
        // Outside game state 41, the branch arrow is drawn before the cells when arrowBehind is
        // set, so objects in front cover it; otherwise it is drawn after them.
        if(GameCanvas.arrowShown && GameCanvas.arrowBehind && GameCanvas.gameState != 41)
        {
            MapUnit unit1 = GameCanvas.players[GameCanvas.playerIndex];
            Sprite2 sprite5 = GameCanvas.actors[unit1.index[0]];
            int ai2[] = {
                0, 0
            };
            worldToScreen(unit1.pos[0], unit1.pos[1], ai2);
            sprite5.posX = ai2[0] << 8;
            sprite5.posY = ai2[1] + 20 << 8;
            if(GameCanvas.arrowDirection != -1 && g != null && !GameCanvas.buttonPressed[GameCanvas.playerIndex - 1])
                GameCanvas.drawWidget(g, playerIdx + 5, 8 + GameCanvas.arrowDirection, sprite5.posX >> 8, sprite5.posY >> 8, entitySprites, true);
        }
        for(int k3 = 0; k3 < totalRows; k3++)
        {
            int l3;
            // Rows outside the layer are skipped. Columns run one past each end of the
            // interpolated span to cover rounding.
            if((l3 = cellW2[1] + k3) < 0 || l3 >= layerRows)
                continue;
            int i4 = (rowLeft[k3] >> 8) - 1;
            int j4 = (rowRight[k3] >> 8) + 1;
            int k4 = 2 + l3 * layerCols;
            int l4 = l3 * tileCols;
            for(int i5 = i4; i5 <= j4; i5++)
            {
                if(i5 < 0 || i5 >= layerCols)
                    continue;
                if(layer == 3)
                {
                    short word0;
                    // Layer 3 draws objects whose sequence table starts with a value above 1, at
                    // camera-relative positions, and advances their animation. Entities whose
                    // stepSequence is 1 go through visibleList and layer 2 instead.
                    if(((word0 = colMap[i5 + l4]) & 3) == 2)
                    {
                        int k5 = (word0 & 0x7fc) >> 2;
                        int j5 = k5 << 1;
                        for(int l5 = 0; l5 < 2; l5++)
                        {
                            short i6;
                            if((i6 = objectSlots[j5 + l5]) == -1)
                                break;
                            short aword1[] = entityData[i6];
                            Sprite2 sprite6;
                            if(aword1[0] < 26 && ((sprite6 = entitySprites[i6]).sheet.sequences[sprite6.sequence] [0] & 0xff) > 1 && entityKind[i6] != 6
                                    && (GameCanvas.gameState != 41 || aword1[9] != 1)
                                    && (i6 != pendingIdx || !GameCanvas.relocatePending))
                            {
                                setClipRegion(g);
                                sprite6.posX = aword1[1] - camX << 8;
                                sprite6.posY = aword1[2] - camY + 20 << 8;
                                sprite6.sheet.setStep(aword1[4]);
                                // Three fixed combinations of game state, entity index and y
                                // position skip the paint; the front redraw and the frame advance
                                // still run.
                                if((GameCanvas.gameState != 33 || i6 != 48 || sprite6.posY != 13312)
                                        && (GameCanvas.gameState != 46 || i6 != 48 || sprite6.posY != 15360)
                                        && (GameCanvas.gameState != 34 && GameCanvas.gameState != 35 || i6 != 68 || sprite6.posY != 10240))
                                    sprite6.paint(g);
                                int ai4[] = sprite6.getCorners();
                                ai4[0] >>= 8;
                                ai4[1] >>= 8;
                                ai4[2] >>= 8;
                                ai4[3] >>= 8;
                                // Still entities deeper than this cell (column + row) that overlap
                                // the object are redrawn over it.
                                drawEntitiesInRect(g, ai4, i5 + l3);
                                sprite6.advanceFrame();
                            }
                        }

                    }
                    int j8 = i5 + l3 * tileCols;
                    if(depthMap[j8] != 0)
                    {
                        // four 4-bit unit indices per cell
                        int ai5[] = {
                            0, 0, 0, 0
                        };
                        // The first pass stores each listed unit's view y. The second pass paints
                        // the slots that got a non-zero y.
                        for(int j7 = 0; j7 < 4; j7++)
                        {
                            if((depthMap[j8] >> (j7 << 2) & 0xf) == 0)
                                continue;
                            int k8 = depthMap[j8] >> (j7 << 2) & 0xf;
                            int ai6[] = {
                                0, 0
                            };
                            worldToScreen(GameCanvas.players[k8].pos[0], GameCanvas.players[k8].pos[1], ai6);
                            ai5[j7] = ai6[1];
                        }

                        for(int k7 = 0; k7 < 4; k7++)
                        {
                            int l8 = depthMap[j8] >> (k7 << 2) & 0xf;
                            if(ai5[k7] == 0)
                                continue;
                            MapUnit unit2 = GameCanvas.players[l8];
                            // Outside follow mode, a unit is painted only when
                            // GameCanvas.isUnusedValue returns false for its type.
                            if(GameCanvas.followMode || !GameCanvas.followMode && !GameCanvas.isUnusedValue(GameCanvas.excludedTypes, unit2.index[0] - 1))
                                unit2.paint(g);
                        }

                    }
                    // When the scan reaches players[0]'s cell, drawTarget becomes the screen
                    // graphics with the map clip.
                    boolean flag1 = i5 == i3 && l3 == j3;
                    if(flag1)
                    {
                        setClipRegion(g);
                        drawTarget = g;
                    }
                } else
                if(layer <= 2)
                {
                    int k9;
                    if((k9 = abyte0[k4 + i5] & 0xf) > 0)
                    {
                        // Column minus row moves the cell 16 pixels across per step, and column
                        // plus row moves it 8 down. A layer-A flag of 1 shifts the image 16 right.
                        int k1 = i2 + (i5 - l3 << 5) / 2;
                        int l1 = j2 + (i5 + l3 << 4) / 2;
                        int l9;
                        if(layer == 0)
                            l9 = k9;
                        else
                            l9 = layerA[k4 + i5] & 0xf;
                        if(l9 > 0 && tileFlags[l9 - 1] == 1)
                            k1 += 16;
                        k9--;
                        if(layer == 0)
                        {
                            int k10 = tileKindA[k9] & 0xff;
                            Image image2 = aimage1[tileSetA[k9] & 0xff][k10];
                            // Images are anchored by their bottom at the diamond's lower edge, so
                            // taller blocks rise above it.
                            drawImageClipped(drawTarget, image2, k1, l1 - image2.getHeight(), Graphics.TOP | Graphics.LEFT);
                            // A flag-2 block with a flag-1 block to its right is drawn once more,
                            // 16 right and 8 lower, to fill the joint between them.
                            if((blockBytes[dataOffset + k9 * 3 + 2] & 0xff) == 2 && i5 < layerCols - 1)
                            {
                                int l10 = abyte0[k4 + i5 + 1] & 0xf;
                                if(l10 > 0 && (blockBytes[dataOffset + (l10 - 1) * 3 + 2] & 0xff) == 1)
                                    drawImageClipped(drawTarget, image2, k1 + 16, l1 - image2.getHeight() + 8, Graphics.TOP | Graphics.LEFT);
                            }
                        } else
                        {
                            int i10;
                            // Layer B image 255 means no upper image. tileOffsetB lifts the image
                            // further up.
                            if(layer == 1 && (i10 = tileKindB[k9] & 0xff) != 255)
                            {
                                Image image3 = aimage1[tileSetB[k9] & 0xff][i10];
                                drawImageClipped(drawTarget, image3, k1, l1 - image3.getHeight() - tileOffsetB[k9], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }

        }

        // After the cells the front arrow is drawn. The selected unit is then painted again when
        // it is lower on screen than the current unit's actor and not moving. It is clipped
        // between the top and bottom HUD bars, and the clip then returns to 240 × 320.
        if(GameCanvas.arrowShown && !GameCanvas.arrowBehind && GameCanvas.gameState != 41)
        {
            MapUnit unit3 = GameCanvas.players[GameCanvas.playerIndex];
            Sprite2 sprite7 = GameCanvas.actors[unit3.index[0]];
            if(GameCanvas.arrowDirection != -1 && g != null && !GameCanvas.buttonPressed[GameCanvas.playerIndex - 1])
                GameCanvas.drawWidget(g, playerIdx + 5, 8 + GameCanvas.arrowDirection, sprite7.posX >> 8, sprite7.posY >> 8, entitySprites, true);
            if(g != null)
            {
                MapUnit unit4 = GameCanvas.players[GameCanvas.selectedIndex];
                Sprite2 sprite8 = GameCanvas.actors[unit4.index[0]];
                int ai7[] = {
                    0, 0
                };
                worldToScreen(unit4.pos[0], unit4.pos[1], ai7);
                sprite8.posX = ai7[0] << 8;
                sprite8.posY = ai7[1] + 20 << 8;
                if(sprite8.posY > sprite7.posY && unit4.moveState == 0)
                {
                    g.setClip(0, GameCanvas.hudHeight, 240, 320 - 2 * GameCanvas.hudHeight);
                    sprite8.paint(g);
                    g.setClip(0, 0, 240, 320);
                }
            }
        }
    }

    /**
     * Starts a pan from the current camera to (x, y) over duration, measured in
     * GameCanvas.frameDelta units. Positions are kept ×64 so render can interpolate with
     * fractions. render divides by duration, so it must be positive.
     */
    static void panCamera(int x, int y, int duration)
    {
        cameraPan[0] = x << 6;
        cameraPan[1] = y << 6;
        cameraPan[2] = camX << 6;
        cameraPan[3] = camY << 6;
        cameraPan[4] = duration;
        cameraPan[5] = 0;
        cameraPanDone = false;
    }

    /**
     * Draws one frame of the map in this order: screen shake, camera pan, buffer update, buffer
     * blit, then direct draws of live entities, layer 3 and kind-7 entities, so the last ones end
     * up on top. At the end g is left untranslated.
     */
    static void render(Graphics g)
    {
        if(GameCanvas.finished)
        {
            // While GameCanvas.finished is set, each frame shifts g by a small random offset. Once
            // shakeDuration has passed, the shift is undone and the effect flags are set.
            g.translate((-1 + (GloftDEHO.randomRange(0, 2) << 1)) * GloftDEHO.randomRange(0, 2), GloftDEHO.randomRange(0, 3) * GloftDEHO.randomRange(1, 2));
            if(GameCanvas.elapsedSince(GameCanvas.shakeStart) >= GameCanvas.shakeDuration)
            {
                GameCanvas.finished = false;
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                GameCanvas.effectActive = true;
                GameCanvas.animating = true;
            }
        }
        if(!cameraPanDone)
        {
            // The pan position is start + distance × elapsed / duration in ×64 units, but the
            // camera moves at most 16 pixels a frame so the strip update below can keep up.
            // Example: from 0 to 200 over 1000, elapsed 250 gives 50, and the camera moves to 16.
            cameraPan[5] += (int)GameCanvas.frameDelta;
            prevCamX = camX;
            prevCamY = camY;
            int i = cameraPan[0] - cameraPan[2];
            int j = cameraPan[1] - cameraPan[3];
            int k = cameraPan[2] + (i * cameraPan[5]) / cameraPan[4] >> 6;
            int l = cameraPan[3] + (j * cameraPan[5]) / cameraPan[4] >> 6;
            int i1 = GloftDEHO.clamp(k - camX, -16, 16);
            int j1 = GloftDEHO.clamp(l - camY, -16, 16);
            camX += i1;
            camY += j1;
            // The pan ends only when time is up and the last step was under the 16-pixel cap. It
            // then snaps exactly onto the target and copies it to GameCanvas.
            if(cameraPan[5] >= cameraPan[4] && i1 > -16 && i1 < 16 && j1 > -16 && j1 < 16)
            {
                GameCanvas.cameraX = camX = cameraPan[0] >> 6;
                GameCanvas.cameraY = camY = cameraPan[1] >> 6;
                cameraPanDone = true;
            }
        }

        drawTarget = backBuffer.getGraphics();
        int k1 = backBuffer.getWidth();
        int l1 = backBuffer.getHeight();
        int i2;
        // i2 and k2 are where the camera's top-left falls in the wrapping buffer, kept
        // non-negative for negative cameras. i3 and k3 are the widths to the buffer's right and
        // bottom edges: camX 500 with width 240 gives i2 20 and i3 220.
        if((i2 = camX % k1) < 0)
            i2 += k1;
        int k2;
        if((k2 = camY % l1) < 0)
            k2 += l1;
        int i3 = k1 - i2;
        int k3 = l1 - k2;
        // visibleList is rebuilt every frame. It takes image-type entities of kind 6 or less that
        // overlap the view and have one-step sequences.
        visibleCount = 0;

        for(int j = 0; j < entityCount; j++)
        {
            Sprite2 sprite = entitySprites[j];
            short aword0[] = entityData[j];
            if(aword0[0] < 26 && entityKind[j] <= 6)
            {
                sprite.posX = aword0[1] - camX << 8;
                sprite.posY = aword0[2] - camY << 8;
                int ai5[] = entityBounds[j];
                if(rectsOverlap(ai5[0] - camX, ai5[1] - camY, ai5[2] - camX, ai5[3] - camY, 0, 0, k1, l1))
                {
                    if(sprite.sheet.stepSequence(sprite.sequence) == 1)
                    {
                        visibleList[visibleCount] = (short)j;
                        visibleCount++;
                    }
                    sprite.sheet.setStep(aword0[4]);
                }
            }
        }

        // redraw only the strips uncovered by scrolling when the step is small
        int l2 = camX - prevCamX;
        // Moves of up to 32 pixels per axis redraw a 16-pixel strip at the edge that came into
        // view. Larger jumps, including the first frame, redraw the whole buffer.
        int l3 = camY - prevCamY;
        if(Math.abs(l2) <= 32 && Math.abs(l3) <= 32)
        {
            if(l2 > 0 || l2 < 0)
            {
                int j5;
                int j6;
                if(l2 > 0)
                {
                    // Moving right, the new column is the 16 buffer pixels left of i2, holding map
                    // x camX + width - 16. Moving left, it is the 16 pixels at i2, holding camX.
                    j5 = i2 - 16;
                    j6 = camX + k1 - 16;
                } else
                {
                    j5 = i2;
                    j6 = camX;
                }

                int k7 = 1;
                // A strip that crosses the buffer's left or right edge is drawn twice, the second
                // time shifted by the buffer width: -10 becomes 230, and 230 becomes -10. The clip
                // keeps each draw to its own part.
                if(j5 < 0 || j5 + 16 >= k1)
                    k7 = 2;
                for(int l7 = 0; l7 < 3; l7++)
                {
                    for(int i8 = 0; i8 < k7; i8++)
                    {
                        if(i8 == 1)
                            if(j5 < 0)
                                j5 = k1 + j5;
                            else
                            if(j5 + 16 >= k1)
                                j5 = -(k1 - j5);
                        // The strip is split at the buffer's wrap row k2. Rows 0 to k2 hold map y
                        // from camY + k3, and rows from k2 hold map y from camY.
                        drawRegionClipped(null, l7, j6, camY + k3, 16, k2, j5, 0);
                        drawRegionClipped(null, l7, j6, camY, 16, k3, j5, k2);
                    }

                }

                prevCamX = camX;
            }
            if(l3 > 0 || l3 < 0)
            {
                int k5;
                int k6;
                if(l3 > 0)
                {
                    // Vertical moves work the same way, with a 16-pixel row split at the wrap
                    // column i2.
                    k5 = camY + l1 - 16;
                    k6 = k2 - 16;
                } else
                {
                    k5 = camY;
                    k6 = k2;
                }
                int j7 = 1;
                if(k6 < 0 || k6 + 16 >= l1)
                    j7 = 2;
                for(int l8 = 0; l8 < 3; l8++)
                {
                    for(int j9 = 0; j9 < j7; j9++)
                    {
                        if(j9 == 1)
                            if(k6 < 0)
                                k6 = l1 + k6;
                            else
                            if(k6 + 16 >= l1)
                                k6 = -(l1 - k6);
                        drawRegionClipped(null, l8, camX, k5, i3, 16, i2, k6);
                        drawRegionClipped(null, l8, camX + i3, k5, i2, 16, 0, k6);
                    }

                }

                prevCamY = camY;
            }
        } else
        {
            // A full redraw fills the four wrapped quadrants for layers 0 to 2.
            for(int l5 = 0; l5 < 3; l5++)
            {
                drawRegionClipped(null, l5, camX, camY, i3, k3, i2, k2);
                drawRegionClipped(null, l5, camX + i3, camY + k3, i2, k2, 0, 0);
                drawRegionClipped(null, l5, camX, camY + k3, i3, k2, i2, 0);
                drawRegionClipped(null, l5, camX + i3, camY, i2, k3, 0, k2);
            }

            prevCamX = camX;
            prevCamY = camY;
        }
        setClipRegion(g);
        // The four buffer pieces are put back in screen order. The piece from (i2, k2) goes to the
        // screen's top-left, and the piece from (0, 0) goes to (i3, k3).
        drawTileLayer(g, 0,     0,     i2,     k2,     i3, k3);
        drawTileLayer(g, 0,     k2,     i2,     k3,     i3, 0);
        drawTileLayer(g, i2,     0,     i3,     k2,     0, k3);
        drawTileLayer(g, i2,     k2,     i3,     k3,     0, 0);
        GameCanvas.cursorX = i2;
        GameCanvas.cursorY = k2;
        setClipRegion(g);
        for(int i7 = 0; i7 < entityCount; i7++)
        {
            Sprite2 sprite2 = entitySprites[i7];
            short aword2[] = entityData[i7];
            // This pass draws kind-6 entities and paused ones directly on screen, since they are
            // not in the buffer.
            if(sprite2 == null || entityKind[i7] != 6 && !sprite2.paused)
                continue;

            if(sprite2.sheet.stepSequence(sprite2.sequence) < 1 && !sprite2.paused)
                continue;
            int ai9[] = entityBounds[i7];

            // An entity is drawn in any of these cases: it is on screen and is neither playerIdx
            // nor pendingIdx; it is playerIdx during a turn with moves left and no pending
            // relocation; it is playerIdx + 1 while a dialog is open; it is pendingIdx with no
            // relocation pending; or it is paused.
            if(rectsOverlap(ai9[0] - camX, ai9[1] - camY, ai9[2] - camX, ai9[3] - camY, 0, 0, k1, l1) && i7 != playerIdx && i7 != pendingIdx || i7 == playerIdx && !GameCanvas.turnOver && GameCanvas.players[GameCanvas.playerIndex].hasMoves && !GameCanvas.relocatePending || i7 == playerIdx + 1 && GameCanvas.dialogOpen || i7 == pendingIdx && !GameCanvas.relocatePending || sprite2.paused)
            {
                if(GameCanvas.gameState == 41 && aword2[9] == 1)
                    continue;
                if(aword2[10] == 0)
                {
                    sprite2.posX = aword2[1] - camX << 8;
                    sprite2.posY = 20 + aword2[2] - camY << 8;
                    // In card phase 1, two fixed entity and position combinations are not painted.
                    if(GameCanvas.cardPhase != 1 || (i7 != 51 || sprite2.posY != 9216) && (i7 != 73 || sprite2.posY != 84992))
                    {
                        sprite2.paint(g);
                        sprite2.advanceFrame();
                    }
                } else
                if(aword2[10] != 0 && GameCanvas.followMode && GameCanvas.buttonReleased[GameCanvas.indexOfTile(i7)])
                {
                    int ai10[] = {
                        0, 0
                    };
                    worldToScreen(GameCanvas.positions[GameCanvas.indexOfTile(i7)][0], GameCanvas.positions[GameCanvas.indexOfTile(i7)][1], ai10);
                    sprite2.posX = ai10[0] << 8;
                    sprite2.posY = ai10[1] + 20 << 8;
                    sprite2.paint(g);
                    sprite2.advanceFrame();
                    drawEntity(g, i7);
                }
            }
        }

        setClipRegion(g);
        // Layer 3 runs on the screen graphics over the full view, at the map's 20-pixel offset.
        drawRegionClipped(g, 3, camX, camY, 240, 280, 0, 20);
        setClipRegion(g);
        // Kind-7 entities are drawn last so they stay above units and objects. Their visibility is
        // tested against the screen area from x 0 to 240 and y 20 to 300.
        for(int k7 = 0; k7 < entityCount; k7++)
        {
            Sprite2 sprite3 = entitySprites[k7];
            short aword1[] = entityData[k7];
            if(aword1[0] >= 26 || entityKind[k7] != 7)
                continue;
            sprite3.posX = aword1[1] - camX << 8;
            sprite3.posY = 20 + aword1[2] - camY << 8;
            int ai11[] = sprite3.getCorners();
            boolean flag1 = rectsOverlap(ai11[0] >> 8, ai11[1] >> 8, ai11[2] >> 8, ai11[3] >> 8, 0, 20, 240, 300);
            if((flag1 || sprite3.paused) && (GameCanvas.gameState != 41 || aword1[9] != 1))
                if(aword1[10] == 0)
                {
                    sprite3.sheet.setStep(aword1[4]);
                    sprite3.paint(g);
                    sprite3.advanceFrame();
                } else
                if(aword1[10] != 0 && GameCanvas.followMode && GameCanvas.buttonReleased[GameCanvas.indexOfTile(k7)])
                {
                    sprite3.sheet.setStep(aword1[4]);
                    int ai12[] = {
                        0, 0
                    };
                    worldToScreen(GameCanvas.positions[GameCanvas.indexOfTile(k7)][0], GameCanvas.positions[GameCanvas.indexOfTile(k7)][1], ai12);
                    sprite3.posX = ai12[0] << 8;
                    sprite3.posY = ai12[1] + 20 << 8;
                    sprite3.paint(g);
                    sprite3.advanceFrame();
                    drawEntity(g, k7);
                }
        }

        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Copies a region of backBuffer to the screen 20 pixels down, cut so it ends at x 240 and y
     * 280 of the view. Pieces that are empty or start at a negative source are skipped, which
     * drops the zero-size pieces when the wrap point is 0.
     */
    private static void drawTileLayer(Graphics g, int srcX, int srcY, int i, int j, int i1, int j1)
    {
        if(i1 + i >= 240)
            i -= (i1 + i) - 240;
        if(j1 + j >= 280)
            j -= (j1 + j) - 280;
        if(i > 0 && j > 0 && srcX >= 0 && srcY >= 0)
            g.drawRegion(backBuffer, srcX, srcY, i, j, 0, i1, j1 + 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Redraws still entities that stand in front of something just drawn: those whose cell depth
     * (field 5 + field 6) is greater than entY and whose bounds overlap rect ai. Each is clipped
     * to ai inside the map view. Example: a unit on cell (4, 5) has depth 9, so an entity on (5,
     * 5), depth 10, is redrawn over it, and one on (4, 4) is not.
     */
    private static void drawEntitiesInRect(Graphics g, int ai[], int entY)
    {
        int k = -camX;
        int l = -camY + 20;

        for(int j = 0; j < visibleCount; j++)
        {
            short i1 = visibleList[j];
            if(entityKind[i1] == 6)
                continue;

            //calculate rect
            int ai1[] = entityBounds[i1];
            int x1 = ai1[0] + k;
            int y1 = ai1[1] + l;
            int x2 = ai1[2] + k;
            int y2 = ai1[3] + l;

            if((entityData[i1][5] & 0xff) + (entityData[i1][6] & 0xff) <= entY)
                continue;

            if(!rectsOverlap(x1, y1, x2, y2, ai[0], ai[1], ai[2], ai[3]))
                continue;


            g.setClip(ai[0], ai[1], ai[2] - ai[0], ai[3] - ai[1]);
            g.clipRect(0, 20, 240, 280);

            int pX = k + entityData[i1][1];
            int pY = l + entityData[i1][2];

            Sprite2 sprite3 = entitySprites[i1];
            sprite3.posX = pX << 8;
            sprite3.posY = pY << 8;
            sprite3.paint(g);
        }


        setClipRegion(g);
    }

    /**
     * A unit's depth is the sum of its cell coordinates, taken from pos in 64-per-cell units.
     */
    static void drawActor(Graphics g, MapUnit unit)
    {
        drawEntitiesInRect(g, unit.bounds, (unit.pos[0] >> 6) + (unit.pos[1] >> 6));
    }

    /**
     * Uses the entity's own bounds and its stored cell for depth.
     */
    private static void drawEntity(Graphics g, int entIdx)
    {
        drawEntitiesInRect(g, entityBounds[entIdx], entityData[entIdx][5] + entityData[entIdx][6]);
    }

    /**
     * In tableBytes each type has a count byte, one byte per sequence, then a second length byte
     * and that many more bytes. Field 0 is the count, field 1 the sequence byte's upper bits,
     * field 2 its low 3 bits, field 3 the second length, and field 4 the sequence's byte in the
     * second list; anything else gives -1. Byte 0x1A gives field 1 = 3 and field 2 = 2.
     */
    private static int readTableValue(int type, int field, int sequence)
    {
        int x = 0;
        int t = type;
        // skip the records of the preceding types
        for(; t > 0; t--)
        {
            int len = tableBytes[x++] & 0xff;
            x += len;
            int len2 = tableBytes[x++] & 0xff;
            x += len2;
        }

        int count = tableBytes[x++] & 0xff;
        if(field == 0)
            return count;
        if(field == 1)
            return tableBytes[x + sequence] >> 3;
        if(field == 2)
            return tableBytes[x + sequence] & 7;
        x += count;
        if(field == 3)
            return tableBytes[x] & 0xff;
        if(field == 4)
            return tableBytes[x + 1 + sequence] & 0xff;
        else
            return -1;
    }

    /**
     * players[0] is created but not placed here; computePathStates and simulateWalk run their
     * simulations on it. Units 1 to playerCount, or 1 to 4 when flag is set, go on consecutive
     * markers starting at the first type-26 record, except in game state 58. Without flag, further
     * units from playerCount + extraCount + 1 are created but not placed.
     */
    private static void createUnits(boolean flag, boolean flag1)
    {
        GameCanvas.players[0] = new MapUnit(0, 0, flag, 0);
        int firstMarker = findEntityByType(26, -1);
        for(int i = 1; i <= (flag ? 4 : GameCanvas.playerCount); i++)
        {
            GameCanvas.players[i] = new MapUnit(i, i - 1, flag, i);
            if(GameCanvas.gameState != 58)
                placeActor(i, firstMarker, flag1);
        }

        if(!flag)
        {
            for(int j = GameCanvas.playerCount + GameCanvas.extraCount + 1; j <= GameCanvas.playerCount + GameCanvas.extraCount + GameCanvas.spareIndex; j++)
                GameCanvas.players[j] = new MapUnit(j, j - 1, flag, j);

        }
    }

    /**
     * Marker firstMarker + index - 1 gives unit index its cell centre; with no marker the position
     * stays (0, 0). The current unit goes to the type-30 record's cell instead, and that cell also
     * becomes startTileX and startTileY. When flag is set nothing moves.
     */
    static void placeActor(int index, int firstMarker, boolean flag)
    {
        int pos[] = {
            0, 0
        };
        if(firstMarker >= 0)
            entityCellPos(firstMarker + index - 1, pos);

        if(!flag)
        {
            if(GameCanvas.currentUnit == index)
            {
                int ai1[] = new int[2];
                int k = findEntityByType(30, -1);
                entityCellPos(k, ai1);
                ai1[0] >>= 6;
                ai1[1] >>= 6;
                startTileX = ai1[0];
                startTileY = ai1[1];
                // (tile << 6) + 32 is the centre of a cell in 64-per-cell units, so cell (3, 2)
                // gives (224, 160).
                GameCanvas.players[index].moveTo((startTileX << 6) + 32, (startTileY << 6) + 32);
                return;
            }
            GameCanvas.players[index].moveTo(pos[0], pos[1]);
        }
    }

    /**
     * Scales a vector to length 64 using the integer square root, rounding toward zero: (30, 40)
     * has length 50 and becomes (38, 51). A zero vector is left unchanged.
     */
    static void normalizeVector(int ai[])
    {
        int lengthSq = ai[0] * ai[0] + ai[1] * ai[1];
        int length;
        if((length = GloftDEHO.integerSqrt(lengthSq)) != 0)
        {
            ai[0] = (ai[0] << 6) / length;
            ai[1] = (ai[1] << 6) / length;
        }
    }

    /**
     * Changes the sequence, then records the sprite's left, top and width in pixels from its 8.8
     * corners.
     */
    static void setEntityFrame(Sprite2 sprite, int frame)
    {
        sprite.setSequence(frame);
        int corners[] = sprite.getCorners();
        focusX = corners[0] >> 8;
        focusY = corners[1] >> 8;
        focusWidth = (corners[2] >> 8) - focusX;
    }

    /**
     * Walks the level's route from the type-30 record's cell. It fills routePath with the cell at
     * the end of each segment (its node number goes in pathScratch) and landingCells with every
     * cell a two-cell step lands on. It needs levelStats, segmentDefs and tileIndexLists, and
     * computePathStates must run afterwards.
     */
    static void buildPathNodes()
    {
        int i = 0;
        // A segment of length n gives n / 2 landing cells, so landingCells gets their sum plus 10.
        // routePath and pathScratch get the node count plus 10.
        for(int j = 0; j < levelStats[7]; j++)
            i += (segmentDefs[j] & 0x1f) / 2;

        i += 10;
        int ai[] = new int[2];
        int k = findEntityByType(30, -1);
        entityCellPos(k, ai);
        ai[0] >>= 6;
        ai[1] >>= 6;
        startTileX = ai[0];
        startTileY = ai[1];

        int cellCount = 0;
        int nodeCount = 0;
        if(landingCells != null)
            landingCells = null;

        landingCells = new short[i];
        if(routePath != null)
            routePath = null;

        routePath = new short[levelStats[6] + 10];

        if(pathScratch != null)
            pathScratch = null;

        pathScratch = new byte[levelStats[6] + 10];
        int k2 = startTileX;
        int l2 = startTileY;
        // cells are packed as x << 8 | y
        routePath[0] = (short)((k2 & 0xff) << 8 | l2 & 0xff);
        pathScratch[0] = 0;
        nodeCount++;

        for(int i3 = 0; i3 < levelStats[6]; i3++)
        {
            for(int k3 = 0; k3 < routePath.length; k3++)
            {
                // The walk for node i3 starts from the first stored route cell tagged with node
                // i3. An entry of 0 counts as empty.
                if(routePath[k3] != 0 && pathScratch[k3] == i3)
                {
                    k2 = routePath[k3] >> 8 & 0xff;
                    l2 = routePath[k3] & 0xff;
                    break;
                }
            }

            for(int l3 = 0; l3 < tileIndexLists[i3].length; l3++)
            {
                int j3 = 0;
                int k1 = 0;
                int i1 = tileIndexLists[i3][l3] & 0xff;
                // Segment byte 0x46 means direction 2 and length 6, so three steps of two cells
                // each along MapUnit.DIRS pair 2.
                int j1 = segmentDefs[i1] >> 5 & 7;
                int j2 = (segmentDefs[i1] & 0x1f) / 2;
                for(int k2a = 0; k2a < j2; k2a++)
                {
                    j3 += MapUnit.DIRS[j1 << 1] << 1;
                    k1 += MapUnit.DIRS[(j1 << 1) + 1] << 1;
                    int i3a = (k2 + j3 & 0xff) << 8 | l2 + k1 & 0xff;
                    if(indexOfShort(i3a, landingCells) == -1)
                    {
                        // landingCells is sized from the segment lengths plus 10. Extra cells are
                        // counted but not stored.
                        if(cellCount < landingCells.length)
                            landingCells[cellCount] = (short)i3a;
                        cellCount++;
                    }
                    // Only a segment's last step becomes a route node, and only once per cell. The
                    // node number is the high byte of the list entry.
                    if(k2a == j2 - 1 && indexOfShort(i3a, routePath) == -1)
                    {
                        routePath[nodeCount] = (short)i3a;
                        pathScratch[nodeCount] = (byte)(tileIndexLists[i3][l3] >> 8);
                        nodeCount++;
                    }
                }

            }
        }

        // Junction nodes (branch lists longer than 1) are cleared from landingCells, so spawns are
        // never placed on them.
        for(int i2 = 0; i2 < routePath.length; i2++)
        {
            if(tileIndexLists[pathScratch[i2]].length == 1)
                continue;
            for(int j2 = 0; j2 < landingCells.length; j2++)
            {
                if(landingCells[j2] == routePath[i2])
                    landingCells[j2] = 0;
            }

        }

    }

    /**
     * Builds GameCanvas.spawnTable with levelStats[5] entries. Entry k takes its kind from the
     * first threshold it falls under: levelStats[4] gives 0, [2] gives 1, [1] gives 2, [0] gives
     * 8, [3] gives 9, and the next extraSpawns entries give 5. Entries past all of these stay 0,
     * and entries past spawnCells use cell (0, 0).
     */
    static void assignSpawns()
    {
        if(GameCanvas.spawnTable != null)
            GameCanvas.spawnTable = null;

        GameCanvas.spawnTable = new short[levelStats[5]];
        int firstSquare = 0;

        // firstSquare is the first record of type 8; pendingIdx counts from it.
        for(int l = 0; l < entityCount; l++)
            if(entityData[l][0] + 1 == 9)
            {
                firstSquare = l;
                break;
            }

        // entry: x << 10 | y << 4 | kind
        for(int k = 0; k < levelStats[5]; k++)
        {
            byte x = 0;
            byte y = 0;
            if(k < spawnCells.length)
            {
                x = spawnCells[k][0];
                y = spawnCells[k][1];
            }
            // Cell (12, 20) with kind 1 packs to 12 << 10 | 20 << 4 | 1 = 12609.
            if(k < levelStats[4])
                GameCanvas.spawnTable[k] = (short)((x & 0x3f) << 10 | (y & 0x3f) << 4);
            else
            if(k < levelStats[2])
                GameCanvas.spawnTable[k] = (short)((x & 0x3f) << 10 | (y & 0x3f) << 4 | 1);
            else
            if(k < levelStats[1])
                GameCanvas.spawnTable[k] = (short)((x & 0x3f) << 10 | (y & 0x3f) << 4 | 2);
            else
            if(k < levelStats[0])
                GameCanvas.spawnTable[k] = (short)((x & 0x3f) << 10 | (y & 0x3f) << 4 | 8);
            else
            if(k < levelStats[3])
                GameCanvas.spawnTable[k] = (short)((x & 0x3f) << 10 | (y & 0x3f) << 4 | 9);
            else
            if(k < levelStats[3] + extraSpawns)
            {
                // Kind-5 entries take relocateCells in turn. spawnCounter wraps at its length and
                // keeps its place across calls.
                byte relocateX = relocateCells[spawnCounter][0];
                byte relocateY = relocateCells[spawnCounter][1];
                spawnCounter = (spawnCounter + 1) % relocateCells.length;
                pendingIdx = firstSquare + k;
                GameCanvas.spawnTable[k] = (short)((relocateX & 0x3f) << 10 | (relocateY & 0x3f) << 4 | 5);
            }
        }


    }

    /**
     * Moves each spawn-table entity onto the cell its entry names, skipping kind 7; these entities
     * follow the first type-8 record in entity order. The colMap value of the old cell moves with
     * the entity and the old cell becomes 0. The pixel position and bounds then shift by the cell
     * change.
     */
    static void updateSpawnPositions()
    {
        int i = 0;
        for(int l = 0; l < entityCount; l++)
            if(entityData[l][0] + 1 == 9)
            {
                i = l;
                break;
            }


        for(int k = 0; k < levelStats[5]; k++)
        {
            Sprite2 sprite = entitySprites[i + k];
            short aword0[] = entityData[i + k];
            int l = GameCanvas.spawnTable[k] >> 10 & 0x3f;
            int i1 = GameCanvas.spawnTable[k] >> 4 & 0x3f;
            int j1 = GameCanvas.spawnTable[k] & 0xf;
            if(j1 == 7)
                continue;
            int dx = l - aword0[5];
            int dy = i1 - aword0[6];
            short word0 = colMap[aword0[5] + aword0[6] * tileCols];
            colMap[aword0[5] + aword0[6] * tileCols] = 0;
            aword0[5] = (byte)l;
            aword0[6] = (byte)i1;
            colMap[aword0[5] + aword0[6] * tileCols] = word0;
            // A change of dx columns and dy rows moves 16 × (dx - dy) pixels across and 8 × (dx +
            // dy) down, the tileToScreen steps. So dx 2, dy 0 gives 32 right and 16 down.
            aword0[1] += (-dy + dx << 5) / 2;
            aword0[2] -= (-dy - dx << 4) / 2;

            sprite.posX += (-dy + dx << 5) / 2 << 8;
            sprite.posY -= (-dy - dx << 4) / 2 << 8;

            int ai[] = sprite.getCorners();
            entityBounds[i + k] = null;
            entityBounds[i + k] = new int[4];
            entityBounds[i + k][0] = ai[0] >> 8;
            entityBounds[i + k][1] = ai[1] >> 8;
            entityBounds[i + k][2] = ai[2] >> 8;
            entityBounds[i + k][3] = ai[3] >> 8;
            mapReady = true;

        }

    }

    /**
     * Returns the last index holding value, or -1. Callers only compare the result with -1.
     */
    private static int indexOfShort(int value, short values[])
    {
        int found = -1;
        for(int n = 0; n < values.length; n++)
            if(values[n] == value)
                found = n;

        return found;
    }

    /**
     * Returns the kind of the first spawn entry on cell (x, y), or -1 if there is none.
     */
    static int findSpawnType(int x, int y)
    {
        int kind = -1;
        for(int n = 0; n < GameCanvas.spawnTable.length; n++)
        {
            if((GameCanvas.spawnTable[n] >> 10 & 0x3f) != x || (GameCanvas.spawnTable[n] >> 4 & 0x3f) != y)
                continue;
            kind = GameCanvas.spawnTable[n] & 0xf;
            break;
        }

        return kind;
    }

    /**
     * Moves the entity on spawn cell (i, j) to a random landing cell that is non-zero and not
     * already in the spawn table. Its entry is rewritten as kind 5, and its colMap value, position
     * and bounds move as in updateSpawnPositions. Cells are drawn until one fits. k and l are
     * replaced by the chosen cell, and relocatePending is cleared on every exit.
     */
    static void placeActorAt(int i, int j, boolean flag, int k, int l)
    {
        for(int j1 = 0; j1 < GameCanvas.spawnTable.length; j1++)
        {
            if((GameCanvas.spawnTable[j1] >> 10 & 0x3f) != i || (GameCanvas.spawnTable[j1] >> 4 & 0x3f) != j)
                continue;
            for(int l1 = 0; l1 < entityCount; l1++)
            {
                Sprite2 sprite = entitySprites[l1];
                short aword0[] = entityData[l1];
                // Records shorter than six fields have no cell and are skipped.
                if(aword0.length < 6 || aword0[5] != i || aword0[6] != j)
                    continue;
                do
                {

                    int i3 = GloftDEHO.randomRange(0, landingCells.length);
                    if(landingCells[i3] != 0)
                    {
                        int j3 = landingCells[i3] >> 8 & 0xff;
                        int k3 = landingCells[i3] & 0xff;
                        boolean flag2 = false;
                        for(int k2 = 0; k2 < GameCanvas.spawnTable.length; k2++)
                        {
                            if(j3 != (GameCanvas.spawnTable[k2] >> 10 & 0x3f) || k3 != (GameCanvas.spawnTable[k2] >> 4 & 0x3f))
                                continue;
                            flag2 = true;
                            break;
                        }

                        if(!flag2)
                        {
                            k = j3;
                            l = k3;
                            GameCanvas.spawnTable[j1] = (short)((k & 0x3f) << 10 | (l & 0x3f) << 4 | 5);
                            int dx = k - aword0[5];
                            int dy = l - aword0[6];
                            short word0 = colMap[aword0[5] + aword0[6] * tileCols];
                            colMap[aword0[5] + aword0[6] * tileCols] = 0;
                            aword0[5] = (byte)k;
                            aword0[6] = (byte)l;
                            colMap[aword0[5] + aword0[6] * tileCols] = word0;
                            aword0[1] += (-dy + dx << 5) / 2;
                            aword0[2] -= (-dy - dx << 4) / 2;
                            sprite.posX += (-dy + dx << 5) / 2 << 8;
                            sprite.posY -= (-dy - dx << 4) / 2 << 8;
                            int ai[] = sprite.getCorners();
                            entityBounds[l1] = null;
                            entityBounds[l1] = new int[4];
                            entityBounds[l1][0] = ai[0] >> 8;
                            entityBounds[l1][1] = ai[1] >> 8;
                            entityBounds[l1][2] = ai[2] >> 8;
                            entityBounds[l1][3] = ai[3] >> 8;
                            mapReady = true;
                            GameCanvas.relocatePending = false;
                            return;
                        }
                    }

                }

                while(true);
            }

            GameCanvas.relocatePending = false;
            return;
        }

        GameCanvas.relocatePending = false;
    }

    /**
     * Picks the arrow for the branch that the player's current node offers at
     * GameCanvas.segmentIndex. Directions 0, 1 and 7 give arrow 3 in front, 2 gives 0 behind, 3 to
     * 5 give 1 behind, and 6 gives 2 in front. drawRegionClipped uses arrowBehind to draw it
     * before or after the cells.
     */
    static void updateBranchArrow(int player)
    {
        int branch = GameCanvas.segmentIndex;
        int node = GameCanvas.players[player].pathIndex;
        int segment = tileIndexLists[node][branch] & 0xff;
        int dir = segmentDefs[segment] >> 5 & 7;
        int arrow = -1;
        switch(dir)
        {
        case 0:
            GameCanvas.arrowBehind = false;
            arrow = 3;
            break;

        case 1:
            GameCanvas.arrowBehind = false;
            arrow = 3;
            break;

        case 2:
            GameCanvas.arrowBehind = true;
            arrow = 0;
            break;

        case 3:
            GameCanvas.arrowBehind = true;
            arrow = 1;
            break;

        case 4:
            GameCanvas.arrowBehind = true;
            arrow = 1;
            break;

        case 5:
            GameCanvas.arrowBehind = true;
            arrow = 1;
            break;

        case 6:
            GameCanvas.arrowBehind = false;
            arrow = 2;
            break;

        case 7:
            GameCanvas.arrowBehind = false;
            arrow = 3;
            break;

        default:
            break;
        }
        GameCanvas.arrowDirection = arrow;
    }

    /**
     * playerIdx becomes the first type-8 record's index plus levelStats[5], the record just after
     * the spawn squares. playerTileX and playerTileY take that first type-8 record's cell.
     */
    static void findPlayerEntity()
    {
        short aword0[] = null;
        for(int i = 0; i < entityCount; i++)
        {
            if((aword0 = entityData[i])[0] + 1 == 9)
            {
                playerIdx = i;
                break;
            }
        }
        playerIdx += levelStats[5];
        playerTileX = aword0[5];
        playerTileY = aword0[6];
    }

    /**
     * Moves entity playerIdx + 1 onto the player's cell when four conditions hold. The cell must
     * differ from playerTileX, playerTileY by an even number on both axes, by at least two on one
     * axis, and the player must have no moves left. From (4, 6), (6, 6) qualifies and (5, 6) does
     * not. The frame reset and mapReady happen either way.
     */
    static void moveEntity(int player, boolean flag)
    {
        Sprite2 sprite = entitySprites[playerIdx + 1];
        short aword0[] = entityData[playerIdx + 1];
        mapReady = true;
        sprite.frame = 0;
        int i = GameCanvas.players[player].pos[0] >> 6;
        int j = GameCanvas.players[player].pos[1] >> 6;
        if((i != playerTileX || j != playerTileY) && (Math.abs(i - playerTileX) >= 2 || Math.abs(j - playerTileY) >= 2) && Math.abs(i - playerTileX) % 2 == 0
                && Math.abs(j - playerTileY) % 2 == 0 && !GameCanvas.players[player].hasMoves)
        {
            int dx = i - aword0[5];
            int dy = j - aword0[6];
            short word0 = colMap[aword0[5] + aword0[6] * tileCols];
            colMap[aword0[5] + aword0[6] * tileCols] = 0;
            aword0[5] = (byte)i;
            aword0[6] = (byte)j;
            colMap[aword0[5] + aword0[6] * tileCols] = word0;
            aword0[1] += (-dy + dx << 5) / 2;
            aword0[2] -= (-dy - dx << 4) / 2;
            sprite.posX += (-dy + dx << 5) / 2 << 8;
            sprite.posY -= (-dy - dx << 4) / 2 << 8;
            int ai[] = sprite.getCorners();
            entityBounds[playerIdx + 1] = null;
            entityBounds[playerIdx + 1] = new int[4];
            entityBounds[playerIdx + 1][0] = ai[0] >> 8;
            entityBounds[playerIdx + 1][1] = ai[1] >> 8;
            entityBounds[playerIdx + 1][2] = ai[2] >> 8;
            entityBounds[playerIdx + 1][3] = ai[3] >> 8;

        }
    }

    /**
     * True when the player's cell is a route node with more than one outgoing segment.
     */
    static boolean isJunction(int player)
    {
        int x = GameCanvas.players[player].pos[0] >> 6;
        int y = GameCanvas.players[player].pos[1] >> 6;
        for(int n = 0; n < routePath.length; n++)
        {
            if(x != (routePath[n] >> 8 & 0xff) || y != (routePath[n] & 0xff) || tileIndexLists[pathScratch[n]].length == 1)
                continue;
            return true;
        }

        return false;
    }

    /**
     * True when cell (x, y) is a route node with more than one outgoing segment.
     */
    static boolean isJunctionAt(int x, int y)
    {
        for(int n = 0; n < routePath.length; n++)
        {
            if(x != (routePath[n] >> 8 & 0xff) || y != (routePath[n] & 0xff) || tileIndexLists[pathScratch[n]].length == 1)
                continue;
            return true;
        }

        return false;
    }

    /**
     * For every non-zero landing cell, runs players[0].simulatePath toward that cell, passing its
     * index, until pathComplete becomes true. If one cell needs more than 500 calls, the whole
     * method returns, and later cells keep state 0.
     */
    static void computePathStates()
    {
        if(pathStates != null)
            pathStates = null;
        pathStates = new int[landingCells.length];
        for(int i = 0; i < landingCells.length; i++)
        {
            pathComplete = false;
            int tries = 0;
            if(landingCells[i] == 0)
                continue;
            do
            {
                if(pathComplete)
                    break;
                GameCanvas.players[0].simulatePath(2 * landingCells.length, false, -1, true, landingCells[i] >> 8 & 0xff, landingCells[i] & 0xff, i);
                if(++tries > 500)
                    return;
            } while(true);
        }

    }

    /**
     * Places unit index on cell (x, y) and moves it there, with no scrolling, ending its turn.
     */
    static void placeActorFull(int index, int x, int y, boolean flag, boolean flag1)
    {
        placeActorAt(index, x, y, true, false, false);
    }

    /**
     * Optionally scrolls to cell (x, y) and moves the unit onto it, then restores its route state
     * from the pathStates entry of that landing cell. Unless keepTurn, the move budget becomes the
     * stored budget minus 1 and hasMoves is cleared. distMoved 64 marks a full cell as done before
     * advance steps on in the stored mode. A cell not in landingCells gets only the scroll and
     * move.
     */
    static void placeActorAt(int index, int x, int y, boolean move, boolean scroll, boolean keepTurn)
    {
        if(scroll)
            GameCanvas.scrollToTile(x, y, 0);
        if(move)
            GameCanvas.players[index].moveTo((x << 6) + 32, (y << 6) + 32);
        for(int k = 0; k < landingCells.length; k++)
            if((landingCells[k] >> 8 & 0xff) == x && (landingCells[k] & 0xff) == y)
            {
                MapUnit unit = GameCanvas.players[index];
                unit.pathDone = (pathStates[k] & 1) == 1;
                unit.pathIndex = pathStates[k] >> 1 & 0x3f;
                unit.pathSlot = pathStates[k] >> 7 & 0x3f;
                unit.moveMode = pathStates[k] >> 13 & 7;
                unit.stepsLeft = pathStates[k] >> 16 & 0xff;
                if(!keepTurn)
                {
                    GameCanvas.moveBudget = (pathStates[k] >> 24 & 0xff) - 1;
                }
                unit.acting = false;
                unit.distMoved = 64;
                unit.stepping = true;
                unit.advance(GameCanvas.players[index].moveMode);
                if(!keepTurn)
                    unit.hasMoves = false;
                GameCanvas.actors[unit.index[0]].setSequence(0);
                return;
            }

    }

    /**
     * Tries every landing cell's stored state on players[0] for up to 32 rounds, each time
     * simulating up to player1 × 2 steps toward cell (i, j); GameCanvas.roundResult counts the
     * rounds. It returns the first landing index for which routeFound becomes true, or -1. Either
     * way roundResult ends at 0 and pathResult at -1.
     */
    static int simulateWalk(int player1, int i, int j)
    {
        int k = 0;

        MapUnit unit = GameCanvas.players[0];
        GameCanvas.roundResult = 0;
        for(routeFound = false; k < 32; k++)
        {
            GameCanvas.pathResult = 0;
            for(int i1 = 0; i1 < landingCells.length; i1++)
            {
                unit.pathDone = (pathStates[i1] & 1) == 1;
                unit.pathIndex = pathStates[i1] >> 1 & 0x3f;
                unit.pathSlot = pathStates[i1] >> 7 & 0x3f;
                unit.moveMode = pathStates[i1] >> 13 & 7;
                unit.stepsLeft = pathStates[i1] >> 16 & 0xff;
                GameCanvas.moveBudget = pathStates[i1] >> 24 & 0xff;
                unit.simulatePath(player1 << 1, false, -1, false, i, j, i1, true);
                if(routeFound)
                {
                    GameCanvas.roundResult = 0;
                    GameCanvas.pathResult = -1;
                    return i1;
                }
            }

            GameCanvas.roundResult++;
        }

        GameCanvas.roundResult = 0;
        GameCanvas.pathResult = -1;
        return -1;
    }
}
