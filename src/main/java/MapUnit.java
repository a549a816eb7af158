/*
 * Tracks one piece on an isometric tile board: its position in world units of 64 per tile, its
 * entry in the shared cell occupancy map, its progress along a branching path, and its on-screen
 * sprite and overlays. advance is called repeatedly to walk the piece one tile at a time. Each
 * call moves it through steer and moveTo, and when a tile is finished it consumes the step and
 * move budget and loads the next path segment through selectPathEntry. simulatePath runs the same
 * path logic ahead of time to measure a route, then restores the saved path state. paint places
 * the sprite from pos each frame and draws the count, badge and energy overlays above it, with
 * much of the control state held in static fields of GameCanvas and LevelMap.
 */
import javax.microedition.lcdui.Graphics;

public final class MapUnit {
    /**
     * Two ids: index[0] selects the sprite in GameCanvas.actors, and index[1] is the id stored in
     * LevelMap.depthMap and used for saveData. The constructor sets both to the same unit number.
     */
    byte[] index;
    /**
     * World position, x then y; shifting right by 6 gives the tile column and row, so each tile
     * spans 64 units.
     */
    int[] pos;
    /**
     * Screen-pixel box of the sprite as left, top, right, bottom. paint refreshes it while
     * moveState is 0 or 3 and uses it for clipping in the other states.
     */
    int[] bounds;
    /**
     * Scratch vectors shared by every instance; each constructor call replaces them, and steer
     * overwrites them on each call.
     */
    private static int[] dirScratch;
    private static int[] screenDir;
    boolean stepping;
    /**
     * Set when a new segment is loaded, so the next steer call keeps the unit in place for one
     * frame instead of moving in the previous direction.
     */
    boolean turnPending;
    boolean hidden;
    private int dirX;
    private int dirY;
    private int tileX;
    private int tileY;
    boolean acting;
    private int frame;
    boolean pathDone;
    /**
     * pathIndex is the list in LevelMap.tileIndexLists currently followed; pathSlot is the list to
     * switch to once stepsLeft reaches zero.
     */
    int pathIndex;
    int pathSlot;
    /**
     * Tiles remaining in the current segment, taken from the low 5 bits of a segment definition,
     * so at most 31.
     */
    int stepsLeft;
    /**
     * Direction of the current segment, 0 to 7, in the same numbering as advance's dir: 0 is +x, 2
     * is -y, 4 is -x, 6 is +y, and odd values are diagonal.
     */
    int moveMode;
    // pixels travelled in the current step; a step is complete at 64
    int distMoved;
    private int centerX;
    private int centerY;
    int hitTimer;
    int lastHitTimer;
    byte[] statusFlags;
    /**
     * pending is the count to show above the unit; shownCount is what is currently drawn, and
     * paint plays a transition before catching it up to pending.
     */
    int pending;
    int shownCount;
    int[] screenPos;
    int startBlock;
    int extraCount;
    int phase;
    boolean blocked;
    int typeIndex;
    int delay;
    int iconId;
    int lastTarget;
    int spareIndex;
    boolean showHealth;
    boolean selected;
    boolean inRange;
    boolean marked;
    boolean highlighted;
    boolean paused;
    boolean frozen;
    boolean energyShown;
    int energyStart;
    int spareValue;
    /**
     * Clip state for paint: 0 draws normally, and 1 and 3 advance by one on the next paint. In
     * state 4 the sprite is shifted down by its box height inside the old clip box.
     */
    byte moveState;
    boolean idle;
    boolean hasMoves;

    // 8 direction vectors stored as [dx, dy] pairs
    static byte[] DIRS = {1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1};

    /**
     * Builds the sprite in actors[unitIndex] from sprite set index, or from index + 16 when alt is
     * set. If that sprite set is null it returns at once, leaving both ids 0 and skipping reset,
     * so statusFlags and screenPos stay null.
     */
    MapUnit(int unitIndex, int index, boolean alt, int extra) {
        this.pos = new int[2];
        this.pos[0] = 0;
        this.pos[1] = 0;
        this.index = new byte[2];
        MapUnit.dirScratch = new int[2];
        MapUnit.screenDir = new int[2];
        if (GameCanvas.sprites[0 + index] == null) {
            return;
        } else {
            try {
                if (!alt) {
                    GameCanvas.createWidget(0 + index, unitIndex, GameCanvas.sprites, GameCanvas.actors);
                } else {
                    GameCanvas.createWidget(16 + index, unitIndex, GameCanvas.sprites, GameCanvas.actors);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.index[1] = (byte) unitIndex;
            this.index[0] = (byte) unitIndex;
            Sprite2 sprite = GameCanvas.actors[this.index[0]];
            // Units numbered past the players and extras start on sequence 0 here; reset then sets
            // sequence 0 for every unit anyway.
            if (this.index[0] > GameCanvas.playerCount + GameCanvas.extraCount) {
                sprite.setSequence(0);
            }
            this.reset(index, extra);
            return;
        }
    }

    /**
     * Returns the unit to its start state for type n: visible, not stepping, no timers, three
     * cleared status flags, zero pending count, and no icon or target (-1).
     */
    private void reset(int n, int extra) {
        this.hidden = false;
        this.stepping = false;
        Sprite2 sprite = GameCanvas.actors[this.index[0]];
        sprite.setSequence(0);
        lastHitTimer = hitTimer = 0;
        if (this.statusFlags != null) {
            this.statusFlags = null;
        }
        this.statusFlags = new byte[3];
        for (int i = 0; i < this.statusFlags.length; i = i + 1) {
            this.statusFlags[i] = 0;
        }
        this.pending = 0;
        if (this.screenPos != null) {
            this.screenPos = null;
        }
        this.screenPos = new int[2];
        this.screenPos[0] = 0;
        this.screenPos[1] = 0;
        // startBlock is offset 19 past the type number, so type 2 gives 21.
        this.startBlock = 19 + n;
        this.extraCount = 0;
        this.typeIndex = n;
        this.phase = 0;
        this.blocked = false;
        this.delay = 0;
        this.iconId = -1;
        this.lastTarget = -1;
        this.showHealth = false;
        this.selected = false;
        this.inRange = false;
        this.highlighted = false;
        this.paused = false;
        this.frozen = false;
    }


    /**
     * Moves the unit one sub-step toward (dx, dy) and sets its sprite sequence and scale. Only the
     * sign of each component decides the move; the magnitudes feed the scratch direction vectors
     * computed at the end.
     */
    private void steer(int dx, int dy, int frame, int type, boolean updateDist, boolean checkBlocked, boolean full64Check, boolean stayInPlace) {
        Sprite2 sprite = GameCanvas.actors[this.index[0] & 255];

        sprite.setSequence(frame);
        sprite.scale = type;
        int newX;
        int newY;

        if (stayInPlace) {
            newX = this.pos[0];
            newY = this.pos[1];
        } else {
            // 16000 / 1000 is 16, so each axis moves exactly 16 units per call in the sign's
            // direction, whatever the vector's size. (119, 0) and (85, -85) both become +16 on x,
            // and the second also gives -16 on y.
            newX = this.pos[0] + (dx == 0 ? 0 : (dx / Math.abs(dx)) * 16000) / 1000;
            newY = this.pos[1] + (dy == 0 ? 0 : (dy / Math.abs(dy)) * 16000) / 1000;
        }

        // The distance counts x travel when x changed, else y travel, so a diagonal sub-step also
        // counts as 16 and four calls finish a 64-unit tile. A call that stays in place reaches
        // the last branch, where both differences are zero.
        if (updateDist) {
            if (newX != this.pos[0]) {
                this.distMoved += Math.abs(newX - this.pos[0]);
            } else if (newY != this.pos[1]) {
                this.distMoved += Math.abs(newY - this.pos[1]);
            } else {
                int dx2 = newX - this.pos[0];
                int dy2 = newY - this.pos[1];
                this.distMoved += GloftDEHO.integerSqrt(dx2 * dx2 + dy2 * dy2);
            }
        }

        // Without collision checks the unit moves unless full64Check is on and the step total now
        // exceeds 64. From advance the total reaches exactly 64 on the fourth call, so that call
        // still moves.
        if (!checkBlocked) {
            if (!full64Check || this.distMoved <= 64) {
                this.moveTo(newX, newY);
            }
        } else if (!LevelMap.isBlockedAt(newX, newY, 32)) {
            this.moveTo(newX, newY);
        } else if (!LevelMap.isBlockedAt(newX, this.pos[1], 32)) {
            this.moveTo(newX, this.pos[1]);
        } else if (!LevelMap.isBlockedAt(this.pos[0], newY, 32)) {
            this.moveTo(this.pos[0], newY);
        }

        // Direction vectors are normalized into the shared scratch arrays; screenDir first maps
        // (dx, dy) through LevelMap's tile step vectors and divides by 64.
        MapUnit.dirScratch[0] = dx;
        MapUnit.dirScratch[1] = dy;
        LevelMap.normalizeVector(MapUnit.dirScratch);
        MapUnit.screenDir[0] = (dx * LevelMap.tileStepX[0] + dy * LevelMap.tileStepY[0]) >> 6;
        MapUnit.screenDir[1] = (dx * LevelMap.tileStepX[1] + dy * LevelMap.tileStepY[1]) >> 6;
        LevelMap.normalizeVector(MapUnit.screenDir);
    }

    // each map cell packs up to four 4-bit unit ids; move this unit's id from the old cell to the new one
    final void moveTo(int newX, int newY) {
        // The tile index is column plus row times LevelMap.tileCols. The old tile is taken from
        // pos before pos is overwritten, so this must run before the assignment below.
        int oldTile = (this.pos[0] >> 6) + (this.pos[1] >> 6) * LevelMap.tileCols;
        int i = 0;
        while (i < 4) {
            // Clears only the first nibble equal to this unit's id; if none matches, the old cell
            // is left as it was.
            if (((LevelMap.depthMap[oldTile] >> (i * 4)) & 0xF) == (this.index[1] & 0xFF)) {
                LevelMap.depthMap[oldTile] &= ~(0xF << (i * 4));
                break;
            }
            ++i;
        }

        this.pos[0] = newX;
        this.pos[1] = newY;

        int newTile = (this.pos[0] >> 6) + (this.pos[1] >> 6) * LevelMap.tileCols;
        int j = 0;
        while (j < 4) {
            // A zero nibble counts as free, so the id goes into the lowest empty slot: a cell
            // holding 0x0320 that receives id 5 becomes 0x0325. If all four nibbles are taken, the
            // id is not recorded in the new cell.
            if (((LevelMap.depthMap[newTile] >> (j * 4)) & 0xF) == 0) {
                LevelMap.depthMap[newTile] |= (this.index[1] & 0xF) << (j * 4);
                break;
            }
            ++j;
        }

    }

    /**
     * Performs one frame of movement in direction dir, 0 to 7. The direction is read only when a
     * new step starts; later calls reuse the stored vector and frame until distMoved reaches 64.
     */
    final void advance(final int dir) {
        if (!this.stepping) {
            this.stepping = true;
            this.tileX = this.pos[0] >> 6;
            this.tileY = this.pos[1] >> 6;
            // steer moves by sign only, so these magnitudes affect only the scratch direction
            // vectors. Directions 0 and 7 share sprite frame 4, 1 and 2 use frame 8, 3 and 4 use
            // 6, and 5 and 6 use 1.
            switch (dir) {
                case 0:
                    this.dirX = 119;
                    this.dirY = 0;
                    this.frame = 4;
                    break;
                case 1:
                    this.dirX = 85;
                    this.dirY = -85;
                    this.frame = 8;
                    break;
                case 2:
                    this.dirX = 0;
                    this.dirY = -119;
                    this.frame = 8;
                    break;
                case 3:
                    this.dirX = -128;
                    this.dirY = -128;
                    this.frame = 6;
                    break;
                case 4:
                    this.dirX = -119;
                    this.dirY = 0;
                    this.frame = 6;
                    break;
                case 5:
                    this.dirX = -85;
                    this.dirY = 85;
                    this.frame = 1;
                    break;
                case 6:
                    this.dirX = 0;
                    this.dirY = 119;
                    this.frame = 1;
                    break;
                case 7:
                    this.dirX = 128;
                    this.dirY = 128;
                    this.frame = 4;
                    break;
            }
        }

        // A tile is finished; this block does the bookkeeping once per tile, before this frame's
        // sub-step below.
        if (this.distMoved >= 64) {
            int tileX = this.pos[0] >> 6;
            int tileY = this.pos[1] >> 6;
            // Finishing a tile on the board's start tile adds one to this unit's saveData counter
            // at index[1] - 1.
            if (tileX == LevelMap.startTileX && tileY == LevelMap.startTileY) {
                ++GameCanvas.saveData[this.index[1] - 1];
            }


            this.stepping = false;
            this.acting = false;
            this.distMoved = 0;
            GameCanvas.stepCursor = true;
            Sprite2 sprite2 = GameCanvas.actors[this.index[0] & 255];

            // Snapping puts the unit at the tile centre: tile 3 spans 192 to 255, and its centre
            // is 224. The flag is flipped at the end of this block, so snapping happens on every
            // other finished tile while budget remains.
            if (GameCanvas.snapToCentre) {
                centerX = (this.pos[0] >> 6 << 6) + 32;
                centerY = (this.pos[1] >> 6 << 6) + 32;
                this.moveTo(centerX, centerY);
            }

            // Every tile costs one from the segment and one from the shared move budget. The
            // pending count drops, actor 10 restarts and health effects apply only when the budget
            // lands on an even value, so once per two tiles.
            this.stepsLeft--;
            GameCanvas.moveBudget--;
            GameCanvas.active = true;
            if (GameCanvas.moveBudget % 2 == 0) {
                pending--;
                GameCanvas.resetActor(10);
                if (GameCanvas.hovered) {
                    GameCanvas.addUnitHealth(GameCanvas.playerIndex, 1, true);
                }

                if (GameCanvas.fadeOut) {
                    GameCanvas.addUnitHealth(GameCanvas.playerIndex, 1);
                }
            }

            // An empty segment moves the path on to pathSlot. If that list offers more than one
            // entry, the unit stops at a junction, pauses music, shows the branch arrow and waits,
            // returning early unless this player's button is already pressed.
            if (this.stepsLeft == 0) {
                this.pathDone = true;
                this.pathIndex = this.pathSlot;
                if (LevelMap.tileIndexLists[this.pathIndex].length != 1) {
                    GameCanvas.cameraX = 0;
                    GameCanvas.atJunction = true;
                    if (GameCanvas.musicOn) {
                        GloftDEHO.pauseMusic(0);
                        GloftDEHO.releasePlayer(0);
                    }

                    GameCanvas.isRunning = true;
                    GameCanvas.centerCamera(2, true);
                    GameCanvas.arrowShown = true;
                    GameCanvas.refreshHud(true);
                    LevelMap.updateBranchArrow(this.index[0] & 255);
                    sprite2.setSequence(0);
                    if (!GameCanvas.buttonPressed[GameCanvas.playerIndex - 1]) {
                        return;
                    }
                }
            }

            // With budget left and no junction pending, the next segment is loaded now, which also
            // sets turnPending.
            if (GameCanvas.moveBudget != 0 && !GameCanvas.atJunction) {
                this.acting = true;
                this.selectPathEntry(false);
            }

            // A spent budget ends the move with the sprite on sequence 0 and no further sub-step.
            if (GameCanvas.moveBudget == 0) {
                sprite2.setSequence(0);
                return;
            }

            GameCanvas.snapToCentre = !GameCanvas.snapToCentre;
        }

        // This sub-step still uses the stored vector. When a segment was just loaded, the unit
        // holds still for this frame so the next call can pick up the new direction.
        if (!this.turnPending) {
            this.steer(this.dirX, this.dirY, this.frame, 0, true, false, true, false);
        } else {
            this.steer(this.dirX, this.dirY, this.frame, 0, true, false, true, true);
            this.turnPending = false;
        }

    }

    final void loadPath() {
        this.selectPathEntry(false);
    }

    /**
     * Loads the next segment only when pathDone is set. Each list entry packs the next list in
     * bits 8 to 15 and a segment number in bits 0 to 7; segmentDefs packs moveMode in bits 5 to 7
     * and the tile count in bits 0 to 4. For entry 0x0312 and segmentDefs[18] = 0x45, pathSlot
     * becomes 3, moveMode 2 and stepsLeft 5.
     */
    final void selectPathEntry(final boolean pickBranch) {
        if (this.pathDone) {
            this.turnPending = true;
            this.pathDone = false;
            // A single entry needs no choice and leaves atJunction untouched.
            if (LevelMap.tileIndexLists[this.pathIndex].length == 1) {
                this.pathSlot = (LevelMap.tileIndexLists[this.pathIndex][0] >> 8 & 0xFF);
                final int entry = LevelMap.tileIndexLists[this.pathIndex][0] & 0xFF;
                this.moveMode = (LevelMap.segmentDefs[entry] >> 5 & 0x7);
                this.stepsLeft = (LevelMap.segmentDefs[entry] & 0x1F);
                return;
            }

            // At a branch, GameCanvas.cameraX holds the chosen entry. With pickBranch it is drawn
            // at random when bitIndex is -1, otherwise it is taken from successive bits of
            // gameMode, which gives only 0 or 1. Without pickBranch the caller's value is used.
            if (pickBranch) {
                if (GameCanvas.bitIndex == -1) {
                    GameCanvas.cameraX = GloftDEHO.randomRange(0, LevelMap.tileIndexLists[this.pathIndex].length);
                } else {
                    GameCanvas.cameraX = (GameCanvas.gameMode >> GameCanvas.bitIndex & 0x1);
                    ++GameCanvas.bitIndex;
                }
            }

            // Choosing a branch clears atJunction, letting advance continue.
            this.pathSlot = (LevelMap.tileIndexLists[this.pathIndex][GameCanvas.cameraX] >> 8 & 0xFF);
            final int entry = LevelMap.tileIndexLists[this.pathIndex][GameCanvas.cameraX] & 0xFF;
            this.moveMode = (LevelMap.segmentDefs[entry] >> 5 & 0x7);
            this.stepsLeft = (LevelMap.segmentDefs[entry] & 0x1F);
            GameCanvas.atJunction = false;
        }

    }

    /**
     * The shorter forms start from the unit's own tile, follow branch 0 unless one is given, and
     * search for no target.
     */
    final int[] simulatePath(final int steps, final boolean checkCollisions) {
        return this.simulatePath(steps, checkCollisions, 0, false, 0, 0, 0);
    }

    final int[] simulatePath(final int steps, final boolean checkCollisions, final int branch) {
        return this.simulatePath(steps, checkCollisions, branch, false, 0, 0, 0);
    }

    final int[] simulatePath(final int steps, final boolean checkCollisions, final int branch, final boolean searchTarget, final int targetX, final int targetY, final int spawnIndex) {
        return this.simulatePath(steps, checkCollisions, branch, searchTarget, targetX, targetY, spawnIndex, false);
    }

    // walks the path ahead without moving the unit; the path state is restored afterwards
    final int[] simulatePath(int steps, final boolean checkCollisions, final int branch, final boolean searchTarget, final int targetX, final int targetY, final int spawnIndex, final boolean fromSpawn) {
        // Every path field and the shared branch state is saved here and written back before
        // returning. Only the returned offset and the result flags set below outlive the call.
        final int[] offset = {0, 0};
        final boolean pathDone = this.pathDone;
        final int pathIndex = this.pathIndex;
        final int savedCameraX = GameCanvas.cameraX;
        final int pathSlot = this.pathSlot;
        final int moveMode = this.moveMode;
        final int stepsLeft = this.stepsLeft;
        final boolean atJunction = GameCanvas.atJunction;
        final int bitIndex = GameCanvas.bitIndex;
        int dx = 0;
        int dy = 0;
        int startX;
        int startY;
        // The walk starts from the unit's tile, from a landing cell packed as column in the high
        // byte and row in the low byte, or from the board's start tile when searching for a
        // target.
        if (!searchTarget && !fromSpawn) {
            startX = this.pos[0] >> 6;
            startY = this.pos[1] >> 6;
        } else if (fromSpawn) {
            startX = (LevelMap.landingCells[spawnIndex] >> 8 & 0xFF);
            startY = (LevelMap.landingCells[spawnIndex] & 0xFF);
            if (this.stepsLeft == 0) {
                this.pathDone = true;
                this.pathIndex = this.pathSlot;
            }

            // From a landing cell, one segment entry is chosen at once and a step is consumed
            // before the loop.
            this.selectPathEntry(true);
            --this.stepsLeft;
        } else {
            LevelMap.pathComplete = false;
            startX = LevelMap.startTileX;
            startY = LevelMap.startTileY;
        }

        int stepCount = 0;
        for (int i = 0; i < steps; ++i) {
            // The branch is reapplied on each step; -1 makes selectPathEntry choose by itself at
            // each junction.
            GameCanvas.cameraX = branch;
            ++stepCount;
            if (this.stepsLeft == 0) {
                this.pathDone = true;
                this.pathIndex = this.pathSlot;
            }

            this.selectPathEntry(branch == -1);
            // Each step adds one tile in the segment's direction and the matching screen shift of
            // a 32 by 16 diamond: +x is (16, 8), -y is (16, -8), and +x-y is (32, 0). Three steps
            // in mode 0 return (48, 24) with dx 3.
            switch (this.moveMode) {
                case 0: {
                    offset[0] += 16;
                    offset[1] += 8;
                    ++dx;
                    break;
                }
                case 1: {
                    offset[0] += 32;
                    ++dx;
                    --dy;
                    break;
                }
                case 2: {
                    offset[0] += 16;
                    offset[1] -= 8;
                    --dy;
                    break;
                }
                case 3: {
                    offset[1] -= 16;
                    --dx;
                    --dy;
                    break;
                }
                case 4: {
                    offset[0] -= 16;
                    offset[1] -= 8;
                    --dx;
                    break;
                }
                case 5: {
                    offset[0] -= 32;
                    --dx;
                    ++dy;
                    break;
                }
                case 6: {
                    offset[0] -= 16;
                    offset[1] += 8;
                    ++dy;
                    break;
                }
                case 7: {
                    offset[1] += 16;
                    ++dx;
                    ++dy;
                    break;
                }
            }

            // Reaching the target stores the full path state for spawnIndex and ends the walk
            // before this step's decrement. Bit 0 is pathDone, bits 1 to 6 pathIndex, 7 to 12
            // pathSlot, 13 to 15 moveMode, 16 to 23 stepsLeft and 24 to 31 the move budget.
            // pathIndex 5, slot 3, mode 2 with 4 steps and budget 6 packs to 0x0604418A.
            if (searchTarget && targetX == startX + dx && targetY == startY + dy) {
                LevelMap.pathComplete = true;
                // pack the current path state into one int
                final int packed = (this.pathDone ? 1 : 0) | (this.pathIndex & 0x3F) << 1 | (this.pathSlot & 0x3F) << 7 | (this.moveMode & 0x7) << 13 | (this.stepsLeft & 0xFF) << 16 | (GameCanvas.moveBudget & 0xFF) << 24;
                LevelMap.pathStates[spawnIndex] = packed;
                break;
            }

            // routeFound is set only when the final step of a walk from a landing cell lands on
            // the target.
            if (fromSpawn && i == steps - 1 && (startX + dx == targetX && startY + dy == targetY)) {
                LevelMap.routeFound = true;
            }

            // Collision checks stop at the first junction cell without consuming its step. They
            // also record how many steps ahead a type-5 spawn or another player lies, and the last
            // match found wins.
            if (checkCollisions) {
                final int cellX = startX + dx;
                final int cellY = startY + dy;
                if (LevelMap.isJunctionAt(cellX, cellY)) {
                    break;
                }

                if (LevelMap.findSpawnType(cellX, cellY) == 5) {
                    GameCanvas.movingSquareAhead = true;
                    GameCanvas.movingSquareSteps = stepCount;
                }

                for (int j = 1; j <= GameCanvas.playerCount; ++j) {
                    if (j != GameCanvas.playerIndex && cellX == GameCanvas.players[j].pos[0] >> 6 && cellY == GameCanvas.players[j].pos[1] >> 6) {
                        GameCanvas.meetsPlayer = true;
                        GameCanvas.metPlayer = j;
                        GameCanvas.meetSteps = stepCount;
                    }
                }
            }

            --this.stepsLeft;
        }

        // pathComplete, routeFound and the meeting and moving-square flags are not restored, so
        // callers read them after the call.
        this.pathDone = pathDone;
        this.pathIndex = pathIndex;
        GameCanvas.cameraX = savedCameraX;
        this.pathSlot = pathSlot;
        this.moveMode = moveMode;
        this.stepsLeft = stepsLeft;
        GameCanvas.atJunction = atJunction;
        GameCanvas.bitIndex = bitIndex;
        return offset;
    }

    /**
     * Converts pos to screen pixels into screenPos, including the 20-pixel shift that paint also
     * applies to the sprite, so overlays line up with it.
     */
    final void updateScreenPos() {

        screenPos[0] = 0;
        screenPos[1] = 0;
        LevelMap.worldToScreen(this.pos[0], this.pos[1], this.screenPos);
        this.screenPos[1] += 20;


        int xOff = 0;
        int yOff = 0;
        // For unit types flagged in GameCanvas.flags, sequences 9 to 16 come in pairs, each pair
        // moving the anchor 12 pixels sideways and 5 up or down.
        if (GameCanvas.flags[this.typeIndex]) {
            final Sprite2 sprite2 = GameCanvas.actors[this.index[0]];
            if (sprite2.sequence == 9 || sprite2.sequence == 10) {
                xOff = 12;
                yOff = -5;
            } else if (sprite2.sequence == 11 || sprite2.sequence == 12) {
                xOff = 12;
                yOff = 5;
            } else if (sprite2.sequence == 13 || sprite2.sequence == 14) {
                xOff = -12;
                yOff = 5;
            } else if (sprite2.sequence == 15 || sprite2.sequence == 16) {
                xOff = -12;
                yOff = -5;
            }
        }
        this.screenPos[0] += xOff;
        this.screenPos[1] += yOff;
    }

    /**
     * Starts the energy overlay once; later calls keep the first start time, so the fill does not
     * restart.
     */
    final void showEnergy() {
        if (!this.energyShown) {
            this.energyShown = true;
            this.energyStart = (int) GameCanvas.gameTime;
        }
    }

    /**
     * Draws the unit for one frame. While its box lies outside the play area nothing is drawn, and
     * only the final clip reset runs.
     */
    final void paint(Graphics g) {
        int[] worldPos = new int[]{0, 0};
        Sprite2 sprite = GameCanvas.actors[this.index[0]];

        if (this.moveState == 0 || this.moveState == 3) {
            LevelMap.worldToScreen(this.pos[0], this.pos[1], worldPos);
            // Sprite coordinates are fixed point with 8 fractional bits, so the screen pixel is
            // shifted left by 8 and the corners are shifted back.
            sprite.posX = worldPos[0] << 8;
            sprite.posY = worldPos[1] + 20 << 8;
            this.bounds = sprite.getCorners();
            this.bounds[0] = this.bounds[0] >> 8;
            this.bounds[1] = this.bounds[1] >> 8;
            this.bounds[2] = this.bounds[2] >> 8;
            this.bounds[3] = this.bounds[3] >> 8;
        }

        // States 1 and 3 step to 2 and 4 on this call. In state 4 the sprite is moved down by its
        // own box height and bounds are no longer refreshed, so the clip box stays where the
        // sprite used to be.
        if (this.moveState == 1 || this.moveState == 3) {
            ++this.moveState;
            if (this.moveState == 4) {
                sprite.posY += this.bounds[3] - this.bounds[1] << 8;
            }
        }

        if (this.moveState != 0) {
            g.setClip(this.bounds[0], this.bounds[1], this.bounds[2] - this.bounds[0], this.bounds[3] - this.bounds[1]);
        }

        if (LevelMap.rectsOverlap(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, 20, 240, 280)) {
            // The unit is drawn if it is not hidden and either 24 frames have passed or, during
            // the first 24, its data entry is in use: primaryData normally, and levelData when
            // frameSkip is set or gameState is 33. Units past the players and extras skip the data
            // test.
            if (!this.hidden && (GameCanvas.frameCount < 24 && ((!GameCanvas.isUnusedValue(GameCanvas.primaryData, this.index[0] - 1) && !GameCanvas.frameSkip) || (!GameCanvas.isUnusedValue(GameCanvas.levelData, this.index[0] - 1) && (GameCanvas.frameSkip || GameCanvas.gameState == 33)) || this.index[0] > GameCanvas.playerCount + GameCanvas.extraCount) || GameCanvas.frameCount >= 24)) {
                if (GameCanvas.gameState == 35) {
                    this.idle = false;
                }

                // advanceFrame runs even when idle or effectsEnabled suppresses painting, so the
                // animation keeps its timing. With frameSkip set, only units marked achieved paint
                // and animate.
                if (!GameCanvas.frameSkip) {
                    if (this.index[0] > GameCanvas.playerCount + GameCanvas.extraCount) {
                        boolean found = false;
                        // Units above the playerCount+extraCount range only draw and animate on
                        // moves listed in triggerMoves.
                        for (int i = 0; i < LevelMap.triggerMoves.length; i++) {
                            if (LevelMap.triggerMoves[i] == LevelMap.moveCount) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            if (!this.idle && GameCanvas.effectsEnabled) {
                                sprite.paint(g);
                            }
                            sprite.advanceFrame();
                        }
                    } else {
                        if (!this.idle && GameCanvas.effectsEnabled) {
                            sprite.paint(g);
                        }
                        sprite.advanceFrame();
                    }
                } else if (GameCanvas.achieved[this.index[0]]) {
                    if (!this.idle && GameCanvas.effectsEnabled) {
                        sprite.paint(g);
                    }
                    sprite.advanceFrame();
                }
            }
            // The count widget appears 50 pixels above the unit. When pending equals shownCount it
            // shows the steady frame 39 + pending; otherwise it plays transition 26 + shownCount
            // until actor 10 finishes, and then shownCount catches up. With shownCount 3 and
            // pending 2 it plays frame 29, then settles on 41.
            if (this.pending > 0 && !GameCanvas.bossAlive && GameCanvas.gameState != 43 && GameCanvas.dirty && GameCanvas.gameState != 35) {
                this.updateScreenPos();
                if (this.pending == this.shownCount && !GameCanvas.dealt) {
                    GameCanvas.drawWidget(g, 10, 39 + this.pending, this.screenPos[0], this.screenPos[1] - 50, GameCanvas.sprites2, true);
                } else {
                    GameCanvas.drawWidget(g, 10, 26 + this.shownCount, this.screenPos[0], this.screenPos[1] - 50, GameCanvas.sprites2, true);
                    if (GameCanvas.isActorDone(10)) {
                        GameCanvas.resetActor(10);
                        this.shownCount = this.pending;
                        GameCanvas.dealt = false;
                    }
                }
            }
            if (this.showHealth) {
                if (!GameCanvas.exited) {
                    this.updateScreenPos();
                } else {
                    // After exit the clip opens to the full 240 by 320 screen and screenPos is not
                    // refreshed. The badge stays at its last position, 15 pixels above instead of
                    // 50, bobbing with cursorIndex.
                    g.setClip(0, 0, 240, 320);
                }
                GameCanvas.drawBadge(this.iconId, this.screenPos[0], this.screenPos[1] - (!GameCanvas.exited ? 50 : 15) - GloftDEHO.fromFixed(GloftDEHO.sinLookup(GameCanvas.cursorIndex) * 20));
            }
            if (this.energyShown) {
                this.updateScreenPos();
                // The energy value grows linearly to 128 over 300 units of elapsed time, then
                // holds; 150 elapsed gives 64, which is fed to sinLookup to lift the badge.
                int width = 128 * GameCanvas.elapsedSince(this.energyStart) / 300;
                if (width > 128) {
                    width = 128;
                }
                GameCanvas.drawBadge(this.iconId, this.screenPos[0], this.screenPos[1] - 50 - GloftDEHO.fromFixed(GloftDEHO.sinLookup(width) * 20));
            }
            LevelMap.drawActor(g, this);
        }
        // Any clipped state restores the play-area clip, so later drawing is not confined to this
        // unit's box.
        if (this.moveState != 0) {
            g.setClip(0, 20, 240, 280);
        }
    }
}
