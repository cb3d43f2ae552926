/*
 * Runs the overworld map mode as a small state machine: handleKey, update and paint each switch on
 * state (1 map, 2 menu, 5 stock, 6 slot merging, 7 town, 8 dialogue, 9 timed tile change, 10
 * recruit or dismiss). In the map state, number keys move the planning cursor
 * (tileMap.scrollX/scrollY) and grow the path in pathX/pathY. recomputeCost prices that path
 * against moveSteps, and key 5 starts a walk that advanceMove plays one point per update. When the
 * walker stands on a roster object, useTile acts on the object's kind, and finishAction later
 * removes it and may chain to a further object on the same tile. nextTurn refills steps, pays
 * income and grows recruits, and paint calls it whenever the static turn counter is 0, which is
 * how the first turn after startGame begins.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the walker, the planned path, the player's resources and recruit pool, and the cursors of
 * each screen. Several fields, such as menuIndex and dirty, are reused by more than one state, so
 * setState resets them on each entry.
 */
public class MapScreen {
   /**
    * Number of valid entries in pathX/pathY. resetPath sets it to 1 (only the walker's tile), and
    * addPathPoint grows or cuts it.
    */
   private int pathLength;
   /**
    * Steps left after paying for the planned path, shown in the map state's box. recomputeCost
    * sets -1 when a point is impassable or blocked, and handleMapKey undoes any step that leaves
    * it negative.
    */
   private int pathCost;
   /**
    * Steps the walker may spend this turn. nextTurn refills it from getStat(5), and it takes the
    * value of pathCost when a walk ends.
    */
   public int moveSteps;
   /**
    * -1 while idle. Key 5 sets 0 and each advanceMove moves it one point on, so keys in the map
    * state are ignored once it passes 0.
    */
   public int pathIndex;
   /**
    * Both arrays hold the planned walk, with point 0 as the start tile. handleMapKey lets
    * pathLength reach getStat(5) + 2 before cutting it back, so getStat(5) must stay at 28 or
    * below or addPathPoint writes past index 29.
    */
   private byte[] pathX = new byte[30];
   private byte[] pathY = new byte[30];
   /**
    * Counter wrapped to 0..7 by advanceMove. The path head shows its mirrored form while it is
    * below 4, which is half of each eight-update cycle.
    */
   private int animFrame;
   /**
    * Counter wrapped to 0..3. drawMovePath uses only its bit 1, so the walker's sprite alternates
    * every two updates.
    */
   private int walkFrame;
   /**
    * Walker direction, set by advanceMove from the step taken: 0 toward larger x, 1 toward smaller
    * x, 2 toward smaller y, 3 toward larger y.
    */
   private int facing;
   /**
    * Walker's tile. tileMap.scrollX/scrollY is the separate planning cursor, and resetPath brings
    * it back to this tile.
    */
   public int cursorX;
   public int cursorY;
   public GameScreen game;
   /**
    * A set bit i means unit type i can be cycled to in the town screen and grows each week. It
    * starts with types 0 and 1, and kind 9 objects with bonus values below 10 add bits.
    */
   public int unlockedMask = 3;
   /**
    * Recruits waiting per unit type, six entries, indexed by the same type number that menuIndex
    * holds in states 7 and 10.
    */
   public short[] unitCounts;
   /**
    * 0 while recruiting and 1 while dismissing in state 10; key -7 flips it.
    */
   private int dismissMode = 0;
   /**
    * Number being entered in state 10, kept between 0 and maxAmount by handleRecruitKey.
    */
   private int amount;
   private int maxAmount;
   /**
    * Toggled by key 0 in state 7 to swap the summary for Hero.drawUnit's view. setState clears it
    * on every state change.
    */
   private boolean showDetail = false;
   /**
    * Decimal place the amount editor changes: 0 units, 1 tens, 2 hundreds, 3 thousands.
    */
   private int digitCursor;
   /**
    * Static, so all instances share it. 0 means no turn has started; paint then calls nextTurn,
    * which raises it to 1.
    */
   public static int turn = 0;
   /**
    * Roster index of the object being used. useTile, finishAction and updateActionTimer read its
    * kind from data[index*4+2] and its parameter from data[index*4+3].
    */
   private int tileIndex;
   /**
    * Reused cursor: menu row 0..6 in state 2, slot 0..4 in state 6, and unit type in states 7 and
    * 10.
    */
   private int menuIndex;
   private int state = 0;
   /**
    * States 5, 6, 7 and 10 redraw only when this is set, and paint clears it after each of those
    * draws, so key handlers set it to ask for a new frame.
    */
   private boolean dirty = true;
   /**
    * Toggled by key 0 on the map to show the resource panel.
    */
   private boolean showStatus = false;
   /**
    * Four resource totals. Only index 0 is shown, checked against the recruit price and paid by
    * bonus objects and tileYield.
    */
   public short[] resources;
   /**
    * Amount of resource 0 paid each turn for every index below roster.sizes[11] whose hidden flag
    * is 0.
    */
   public int tileYield = 5;
   /**
    * Updates spent in state 9; updateActionTimer acts when it reaches 10 and 40.
    */
   private int actionTimer;
   public int spareValue = 0;
   /**
    * Read by drawMenu as 4-character slices, entry i at offset 4*i, with the slice at offset 28
    * drawn in place of entry 5 while volume is 0.
    */
   private String menuLabels = "\u7ee7\u7eed\u6e38\u620f\u884c\u52a8\u7ed3\u675f\u67e5\u770b\u72b6\u6001\u67e5\u770b\u5175\u529b\u5b58\u50a8\u8fdb\u5ea6\u58f0\u97f3 \u5f00\u9000\u51fa\u6e38\u620f\u58f0\u97f3 \u5173";
   /**
    * Step of slot merging in state 6: 0 picks the source slot, 1 picks the target, 2 shares units
    * between them.
    */
   private int subMode = 0;
   /**
    * Units on the source (left) and target (right) sides while subMode is 2. A move only happens
    * when the giving side is above 0, so the sum of the two stays fixed.
    */
   private int leftCount = 0;
   private int rightCount = 0;
   /**
    * Slot chosen first in state 6, the source.
    */
   private int savedIndex;
   /**
    * Slot chosen second in state 6, the target.
    */
   private int selectedIndex;
   /**
    * Current page of the loaded dialogue, indexing two-byte rows of pageTable.
    */
   private int textIndex;
   /**
    * Position in pageText of the first character shown. It keeps growing across pages because
    * pageText holds all pages of an entry one after another.
    */
   private int scrollOffset;
   /**
    * Characters drawn by the last drawDialogue. Key 5 skips exactly this many, so it must follow a
    * paint.
    */
   private int charsShown;
   /**
    * Characters of the current page already passed; reset to 0 on each new page.
    */
   private int charsOffset;
   /**
    * Counter over 0..7. Its value shifted right by one moves the page arrow down by 0 to 3 pixels.
    */
   private int blinkFrame;
   private int pageCount;
   /**
    * Two bytes per page: the page's character count, then the speaker's index into the name
    * string.
    */
   private byte[] pageTable;
   private String pageText = "";

   /**
    * The arrays are sized once here; startGame later fills only resources[0] and the first two
    * recruit counts.
    */
   public MapScreen(GameScreen game) {
      this.game = game;
      this.resources = new short[4];
      this.unitCounts = new short[6];
   }

   /**
    * Sets up a new game: the walker starts on tile (17,1) facing 3, with 30 of resource 0 and 10
    * and 5 recruits for types 0 and 1. turn is set to 0, so the next paint runs nextTurn, which
    * refills steps, pays income and grows recruits on top of these values before play.
    */
   public void startGame() {
      this.showStatus = false;
      turn = 0;
      this.unlockedMask = 3;
      this.cursorX = 17;
      this.cursorY = 1;
      this.game.tileMap.setCenter(this.cursorX - 4, this.cursorY - 4);
      this.pathIndex = -1;
      this.facing = 3;
      this.resources[0] = 30;
      this.unitCounts[0] = 10;
      this.unitCounts[1] = 5;
      // resetPath copies moveSteps into pathCost, so moveSteps must be set first.
      this.moveSteps = this.game.playerHero.getStat(5);
      this.resetPath();
      this.setState(1);
   }

   /**
    * Returns to the map state after another screen. It keeps turn, resources and the walker's
    * tile, and drops any planned path.
    */
   public void restartTurn() {
      this.showStatus = false;
      this.game.tileMap.setCenter(this.cursorX - 4, this.cursorY - 4);
      this.pathIndex = -1;
      this.facing = 3;
      this.resetPath();
      this.setState(1);
   }

   /**
    * Switches screens and reinitialises the cursors of the new state; showDetail is cleared for
    * every state.
    */
   private void setState(int newState) {
      this.showDetail = false;
      this.state = newState;
      switch(this.state) {
      case 1:
         // Entering the map state always calls themeMusic.playLoop, also when returning from a
         // menu.
         this.game.themeMusic.playLoop();
         break;
      case 2:
         // The menu opens on its second entry when no steps are left.
         this.menuIndex = 0;
         if (this.moveSteps <= 0) {
            this.menuIndex = 1;
         }
         break;
      case 5:
         this.dirty = true;
         break;
      case 6:
         this.game.playerHero.clampSlots();
         this.dirty = true;
         this.menuIndex = 0;
         this.subMode = 0;
         break;
      case 7:
         this.dirty = true;
         this.menuIndex = 0;
         SoundPlayer.stopActive();
         break;
      case 8:
         // Dialogue always starts at the first page, so loadPageData must already have run.
         this.textIndex = 0;
         this.scrollOffset = 0;
         this.charsShown = 0;
         this.charsOffset = 0;
         break;
      case 9:
         this.actionTimer = 0;
         break;
      case 10:
         this.dismissMode = 0;
         // dismissMode was just set to 0, so the limit on entry is always computed for recruiting.
         this.updateAmountLimit(this.dismissMode == 1);
      }

   }

   /**
    * Sets maxAmount for state 10 and clears the entry. It runs on entry and on every mode switch,
    * so switching modes drops the typed amount.
    */
   private void updateAmountLimit(boolean dismissing) {
      this.amount = 0;
      this.digitCursor = 0;
      if (!dismissing) {
         // The limit is the smaller of the available recruits and what resource 0 pays for.
         // Hero.unitSkills holds four entries per unit type, one per resource, and only resource 0 is
         // checked. Example: 30 of resource 0 at cost 4 allows 7.
         this.maxAmount = this.unitCounts[this.menuIndex];

         for(int res = 0; res < 1; ++res) {
            if (Hero.unitSkills[this.menuIndex << 2 | res] > 0) {
               int affordable = this.resources[res] / Hero.unitSkills[this.menuIndex << 2 | res];
               if (affordable < this.maxAmount) {
                  this.maxAmount = affordable;
               }
            }
         }
      } else {
         // claimSlotOf may be negative, and the clamp below turns that into 0.
         this.maxAmount = this.game.playerHero.claimSlotOf(this.menuIndex);
      }

      // In recruit mode, a negative resources[0] also gives a negative limit, and this clamps it
      // too.
      if (this.maxAmount < 0) {
         this.maxAmount = 0;
      }

   }

   /**
    * Routes a key to the handler of the current state. State 9 and any state not listed ignore
    * keys, and state 5 reacts only to -7.
    */
   public void handleKey(int key) {
      switch(this.state) {
      case 1:
         // Keys are still taken while pathIndex is 0, between key 5 and the first advanceMove.
         if (this.pathIndex > 0) {
            return;
         }

         this.handleMapKey(key);
         break;
      case 2:
         this.handleMenuKey(key);
         break;
      case 5:
         switch(key) {
         case -7:
            this.setState(1);
            return;
         }
      default:
         break;
      case 6:
         this.handleTradeKey(key);
         break;
      case 7:
         this.handleDetailKey(key);
         break;
      case 8:
         this.handleDialogueKey(key);
         break;
      case 10:
         this.handleRecruitKey(key);
      }

   }

   /**
    * Draws map objects, then one overlay sprite per inner path point, then the path head and the
    * walker.
    */
   private void drawMovePath(Graphics g) {
      this.drawMapObjects(g);
      byte prevX = this.pathX[0];
      byte prevY = this.pathY[0];
      int frame = 0;
      int transform = 0;

      // Vertical steps use frame 1 and horizontal ones frame 0. FLIP_VERTICAL is passed for steps
      // toward larger y and FLIP_HORIZONTAL for steps toward smaller x. The last point is not drawn
      // here, so its frame and transform carry on to the head sprite. With a one-point path the
      // loop is skipped and the head uses frame 0 with no transform.
      for(int i = 1; i < this.pathLength; ++i) {
         transform = 0;
         if (this.pathX[i] == prevX) {
            if (this.pathY[i] > prevY) {
               transform = DirectGraphics.FLIP_VERTICAL;
            }

            frame = 1;
         }

         if (this.pathY[i] == prevY) {
            if (this.pathX[i] < prevX) {
               transform = DirectGraphics.FLIP_HORIZONTAL;
            }

            frame = 0;
         }

         prevX = this.pathX[i];
         prevY = this.pathY[i];
         if (i == this.pathLength - 1) {
            break;
         }

         // Point 0 is the walker's own tile and is never drawn as a segment. Each drawn point uses
         // the frame and flip of the step that reached it.
         this.game.overlayLayer.drawSprite(g, this.game.tileMap.screenX(this.pathX[i]), this.game.tileMap.screenY(this.pathY[i]), transform, frame);
      }

      // the path head blinks between its two mirrored forms
      if (this.animFrame < 4) {
         if (frame == 0) {
            transform |= DirectGraphics.FLIP_VERTICAL;
         } else {
            transform |= DirectGraphics.FLIP_HORIZONTAL;
         }
      }

      // The head goes at tileMap.centerScreenX/centerScreenY, not at the last point's coordinates;
      // the walker below is drawn only while its tile is on screen.
      this.game.overlayLayer.drawSprite(g, this.game.tileMap.centerScreenX(), this.game.tileMap.centerScreenY(), transform, frame);
      if (this.game.tileMap.contains(this.cursorX, this.cursorY)) {
         int screenX = this.game.tileMap.screenX(this.cursorX);
         int screenY = this.game.tileMap.screenY(this.cursorY);
         // The sprite index is 2 + (facing*4 + (walkFrame & 2)) / 2, so each facing has two
         // frames. Example: facing 3 and walkFrame 2 give (12 + 2) >> 1 = 7, so index 9.
         this.game.overlayLayer.drawSprite(g, screenX, screenY, 0, 2 + ((this.facing << 2) + (this.walkFrame & 6) >> 1));
      }
   }

   /**
    * Per-update tick of the map state: it advances the animation counters and, during a walk,
    * moves the walker one path point.
    */
   private void advanceMove() {
      // With no steps left and mask 2 of unlockFlags clear, message 18 is shown and nothing moves.
      if (this.moveSteps <= 0 && (this.game.unlockFlags & 2) == 0) {
         this.game.showMessage(18);
      } else {
         // Both counters run only while the walker can move.
         ++this.animFrame;
         this.animFrame &= 7;
         ++this.walkFrame;
         this.walkFrame &= 3;
         if (this.pathIndex >= 0) {
            ++this.pathIndex;
            // Past the last point the walk is paid for: moveSteps takes the remaining pathCost and
            // the path collapses to the walker's tile.
            if (this.pathIndex >= this.pathLength) {
               this.moveSteps = this.pathCost;
               this.resetPath();
            } else {
               // Facing comes from the step between the current tile and the next, worked out
               // before the walker moves.
               if (this.cursorX == this.pathX[this.pathIndex]) {
                  if (this.cursorY > this.pathY[this.pathIndex]) {
                     this.facing = 2;
                  } else {
                     this.facing = 3;
                  }
               }

               if (this.cursorY == this.pathY[this.pathIndex]) {
                  if (this.cursorX > this.pathX[this.pathIndex]) {
                     this.facing = 1;
                  } else {
                     this.facing = 0;
                  }
               }

               this.cursorX = this.pathX[this.pathIndex];
               this.cursorY = this.pathY[this.pathIndex];
            }

            // The tile is checked after every step, so an object on the way ends the walk there.
            // recomputeCost lets objects lie on the path only at its last point or when they are
            // of kind 8.
            if (this.tryEnterTile()) {
               // Stopping early on an object adds one step per unwalked point, not those tiles'
               // costs. Example: moveSteps 6 and a 5-point path costing 4 give pathCost 2.
               // Stopping at index 2 leaves 5 - 2 - 1 = 2 points, so moveSteps becomes 4. A walk
               // already over (pathIndex -1, as on pressing 5 on the walker's tile) adds none.
               this.moveSteps = this.pathIndex < 0 ? this.pathCost : this.pathCost + this.pathLength - this.pathIndex - 1;
               this.resetPath();
            }

         }
      }
   }

   /**
    * Map-state keys: -6 opens the menu, -4 and -3 scroll the view sideways, -2 and -1 scroll it
    * vertically, 0 toggles the resource panel, 2/4/6/8 extend or trim the planned path, and 5
    * starts walking.
    */
   private void handleMapKey(int key) {
      switch(key) {
      case -7:
         if (this.showStatus) {
            this.showStatus = false;
         }

         // Key -7 also brings an off-screen walker back into view.
         if (!this.game.tileMap.contains(this.cursorX, this.cursorY)) {
            this.game.tileMap.setCenter(this.cursorX - 4, this.cursorY - 4);
         }
         break;
      case -6:
         this.setState(2);
         break;
      case -4:
         this.game.tileMap.moveHorizontal(1);
         break;
      case -3:
         this.game.tileMap.moveHorizontal(-1);
         break;
      case -2:
         this.game.tileMap.moveVertical(1);
         break;
      case -1:
         this.game.tileMap.moveVertical(-1);
         break;
      case Canvas.KEY_NUM0:
         this.showStatus = !this.showStatus;
         break;
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
         // The old cursor is kept so the step can be undone.
         int oldX = this.game.tileMap.scrollX;
         int oldY = this.game.tileMap.scrollY;
         // If scrollBy leaves the cursor where it was, addPathPoint finds it as the last point and
         // the path stays unchanged.
         this.game.tileMap.scrollBy(key);
         this.addPathPoint(this.game.tileMap.scrollX, this.game.tileMap.scrollY);
         // The end of the path always equals scrollX/scrollY, so oldX/oldY is the previous last
         // point. Adding it again cuts the new point off (see addPathPoint) and the cursor snaps
         // back, so a path holds at most getStat(5) steps after the start.
         if (this.pathLength > this.game.playerHero.getStat(5) + 1) {
            this.addPathPoint(oldX, oldY);
            this.game.tileMap.scrollX = oldX;
            this.game.tileMap.scrollY = oldY;
         }

         // A step onto a zero-cost tile, a step that leaves an object other than kind 8 inside the
         // path, or a step past the budget makes pathCost negative and is undone the same way. The
         // second recomputeCost then prices the trimmed path. Example: moveSteps 3 with 2 already
         // spent, then a cost-2 tile, gives pathCost -1; the step is cut and pathCost returns to
         // 1.
         this.recomputeCost();
         if (this.pathCost < 0) {
            this.addPathPoint(oldX, oldY);
            this.game.tileMap.scrollX = oldX;
            this.game.tileMap.scrollY = oldY;
         }

         this.recomputeCost();
         break;
      case Canvas.KEY_NUM5:
         // Key 5 looks at the planning cursor's tile, not the walker's.
         int objectIndex = this.game.roster.indexAt(this.game.tileMap.scrollX, this.game.tileMap.scrollY);
         if (objectIndex >= 0) {
            // Pressing 5 on a kind 7 object jumps to message 1 without walking.
            if (this.game.roster.data[(objectIndex << 2) + 2] == 7) {
               this.game.showMessage(1);
               return;
            }
         } else if (this.game.tileMap.scrollY == this.cursorY && this.game.tileMap.scrollX == this.cursorX) {
            return;
         }

         // Any other press starts the walk, and advanceMove takes it from the next update.
         this.pathIndex = 0;
      }

   }

   /**
    * Collapses the path to the walker's tile, moves the planning cursor there, stops any walk and
    * resets pathCost to the full moveSteps. Coordinates are stored as bytes, so tiles must lie
    * within -128..127.
    */
   public void resetPath() {
      this.game.tileMap.scrollX = this.cursorX;
      this.game.tileMap.scrollY = this.cursorY;
      this.pathX[0] = (byte)this.game.tileMap.scrollX;
      this.pathY[0] = (byte)this.game.tileMap.scrollY;
      this.pathLength = 1;
      this.pathIndex = -1;
      this.pathCost = this.moveSteps;
   }

   /**
    * Looks up a tile's movement cost by the low six bits of its map value (0..63). A cost of 0
    * makes recomputeCost treat the tile as impassable.
    */
   private int tileCostAt(int x, int y) {
      int tile = this.game.tileMap.tileAt(x, y) & 63;
      return tile >= 0 ? this.game.roster.tileCosts[tile] : 0;
   }

   /**
    * Prices the path from scratch: point 0 is free, and each later point's tile cost is subtracted
    * from moveSteps. Example: moveSteps 6 with costs 1, 2, 1 gives pathCost 2. The result can also
    * go negative by plain subtraction, which handleMapKey treats like -1.
    */
   private void recomputeCost() {
      this.pathCost = this.moveSteps;

      for(int i = 1; i < this.pathLength; ++i) {
         int cost = this.tileCostAt(this.pathX[i], this.pathY[i]);
         if (cost == 0) {
            this.pathCost = -1;
            return;
         }

         // only the last step may land on an object, except objects of kind 8
         if (i < this.pathLength - 1) {
            int objectIndex = this.game.roster.indexAt(this.pathX[i], this.pathY[i]);
            if (objectIndex >= 0 && this.game.roster.data[(objectIndex << 2) + 2] != 8) {
               this.pathCost = -1;
               return;
            }
         }

         this.pathCost -= cost;
      }

   }

   /**
    * Because revisiting a point cuts the path back to it, no point appears twice. Example: with
    * points A, B, C, adding B leaves A, B, and adding A leaves only the start.
    */
   private void addPathPoint(int x, int y) {
      // stepping back onto the path cuts it at that point
      for(int i = 0; i < this.pathLength; ++i) {
         if (this.pathX[i] == x && this.pathY[i] == y) {
            this.pathLength = i + 1;
            return;
         }
      }

      this.pathX[this.pathLength] = (byte)x;
      this.pathY[this.pathLength] = (byte)y;
      ++this.pathLength;
   }

   /**
    * Draws the bottom-left panel for resource 0 only, since the loop bound is 1. Each row is 16
    * pixels high with icon 13+i, the same icon drawMapObjects uses for the kind that pays resource
    * i.
    */
   private void drawAmountPanel(Graphics g) {
      int y = GameCanvas.screenHeight - 16;
      this.game.drawTiles(g, -16, y - 6, 2, 4);
      g.setColor(0);

      for(int i = 0; i < 1; ++i) {
         this.game.overlayLayer.drawSprite(g, 0, y, 0, 13 + i);
         g.drawString(Integer.toString(this.resources[i]), 17, y + 3, 20);
         y += 16;
      }

   }

   /**
    * Draws the fixed roster entries that are on screen. roster.data holds four bytes per object:
    * y, x, kind, parameter. Kinds 5 and 12 are drawn whether active or not.
    */
   private void drawMapObjects(Graphics g) {
      for(int i = 0; i < this.game.roster.fixedCount; ++i) {
         int kind = this.game.roster.data[(i << 2) + 2];
         if (kind == 12 || kind == 5 || this.game.roster.isActive(i)) {
            int objY = this.game.roster.data[i << 2];
            int objX = this.game.roster.data[(i << 2) + 1];
            if (this.game.tileMap.contains(objX, objY)) {
               int param = this.game.roster.data[(i << 2) + 3];
               int icon = -1;
               switch(kind) {
               case 1:
                  // Kinds 1..4 use icons 13..16, matching the panels' 13+i for resource kind-1.
                  icon = 13;
                  break;
               case 2:
                  icon = 14;
                  break;
               case 3:
                  icon = 15;
                  break;
               case 4:
                  icon = 16;
                  break;
               case 5:
                  // A depleted flag of 0, the state in which collectIncome pays for the entry,
                  // picks icon 10; any other value picks 11.
                  icon = this.game.roster.depleted[param] == 0 ? 10 : 11;
                  break;
               case 6:
                  icon = 12;
                  break;
               case 7:
                  // Kind 7 is drawn from fogLayer instead, so icon stays -1.
                  int unitIcon = Hero.gridIndex(this.game.roster.iconIds[param], 0, 1);
                  this.game.fogLayer.drawSprite(g, this.game.tileMap.screenX(objX), this.game.tileMap.screenY(objY), 0, unitIcon);
                  icon = -1;
                  break;
               case 12:
                  break;
               default:
                  break;
               }

               if (icon >= 0) {
                  this.game.overlayLayer.drawSprite(g, this.game.tileMap.screenX(objX), this.game.tileMap.screenY(objY), 0, icon);
               }
            }
         }
      }

   }

   public void paint(Graphics g) {
      switch(this.state) {
      case 1:
         this.game.tileMap.drawTerrain(g);
         this.drawMovePath(g);
         int boxX = 79;
         int boxY = 1;
         // The steps box sits at x 79 unless the path head is in the right half of the screen, in
         // which case it moves to x 1.
         if (this.game.tileMap.centerScreenX() >= GameCanvas.screenWidth >> 1) {
            boxX = 1;
         }

         this.game.drawBox(g, boxX, boxY, 47, 16, 16772795, 7820578);
         g.setColor(7820578);
         g.drawString("体力", boxX + 2, boxY + 2, 20);
         // Shows pathCost, the steps that will be left after the planned path.
         g.drawString(Integer.toString(this.pathCost), boxX + 30, boxY + 2, 20);
         if (this.showStatus) {
            this.drawAmountPanel(g);
         }
         break;
      case 2:
         this.game.tileMap.drawTerrain(g);
         this.drawMenu(g);
         break;
      case 5:
         // Without dirty nothing is drawn, so the previous frame stays on screen.
         if (this.dirty) {
            this.drawStock(g);
         }

         this.dirty = false;
         break;
      case 6:
         if (this.dirty) {
            this.drawTradeScreen(g);
         }

         this.dirty = false;
         break;
      case 7:
         if (this.dirty) {
            this.drawDetailScreen(g);
         }

         this.dirty = false;
         break;
      case 8:
         this.game.tileMap.drawTerrain(g);
         this.drawMovePath(g);
         this.drawDialogue(g);
         break;
      case 9:
         this.game.tileMap.drawTerrain(g);
         break;
      case 10:
         if (this.dirty) {
            this.drawRecruitScreen(g);
         }

         this.dirty = false;
         break;
      default:
         break;
      }

      // This runs after drawing, so the first turn starts on the first paint after startGame.
      if (turn == 0) {
         this.nextTurn();
      }

   }

   /**
    * Acts on the object at tileIndex by its kind, using its parameter to index the roster's
    * per-kind tables. Kinds 1..4 pay into resources[kind-1] and are removed at once. Kinds 5 and 6
    * also remove themselves here, while the others go through finishAction now or later.
    */
   public void useTile() {
      int param = this.game.roster.data[(this.tileIndex << 2) + 3];
      switch(this.game.roster.data[(this.tileIndex << 2) + 2]) {
      case 1:
         this.game.showMessage(0);
         this.game.appendText("金子");
         this.game.appendInt(this.game.roster.goldYield[param]);
         this.resources[0] += this.game.roster.goldYield[param];
         this.game.roster.remove(this.tileIndex);
         break;
      case 2:
         this.game.showMessage(0);
         this.game.appendText("木材");
         this.game.appendInt(this.game.roster.woodYield[param]);
         this.resources[1] += this.game.roster.woodYield[param];
         this.game.roster.remove(this.tileIndex);
         break;
      case 3:
         this.game.showMessage(0);
         this.game.appendText("铁矿");
         this.game.appendInt(this.game.roster.ironYield[param]);
         this.resources[2] += this.game.roster.ironYield[param];
         this.game.roster.remove(this.tileIndex);
         break;
      case 4:
         this.game.showMessage(0);
         this.game.appendText("宝石");
         this.game.appendInt(this.game.roster.gemYield[param]);
         this.resources[3] += this.game.roster.gemYield[param];
         this.game.roster.remove(this.tileIndex);
         break;
      case 5:
         // A kind 5 object whose flag is already 0 does nothing. Otherwise, clearing the flag
         // makes collectIncome pay for it each turn.
         if (this.game.roster.depleted[param] == 0) {
            return;
         }

         this.game.roster.depleted[param] = 0;
         this.game.showMessage(14);
         switch(this.game.roster.kindIds[param]) {
         case 0:
            this.game.appendText("金子");
            this.game.appendText("金子");
            break;
         case 1:
            this.game.appendText("木材");
            this.game.appendText("木头");
            break;
         case 2:
            this.game.appendText("铁");
            this.game.appendText("铁矿石");
            break;
         case 3:
            this.game.appendText("宝石");
            this.game.appendText("宝石");
         }

         this.game.roster.remove(this.tileIndex);
         break;
      case 6:
         byte itemId = this.game.roster.itemIds[param];
         int replaced = this.game.playerHero.equipItem(itemId);
         this.game.showMessage(15);
         // Item names use five-character slots, so itemId n reads characters n*5 to n*5+4. The
         // equipItem result chooses the message: above 0, exactly 0, or below 0.
         this.game.appendText("木棍   铁棍   钢条   金项链  钻石戒指 白金手链 皮衣   天蚕宝衣 蛟皮宝衣 自行车  私家车  跑车   火油   ".substring(itemId * 5, itemId * 5 + 5));
         if (replaced >= 0) {
            if (replaced > 0) {
               this.game.appendText("已替换原来装备");
            } else {
               this.game.appendText("过时装备，已丢弃");
            }
         } else {
            this.game.appendText(" ");
         }

         this.game.roster.remove(this.tileIndex);
         break;
      case 7:
         byte unitId = this.game.roster.unitIds[param];
         SoundPlayer.stopActive();
         // The game leaves for its state 5, and the outcome comes back through finishAction, whose
         // kind 7 branch reads tileIndex, so tileIndex must not change meanwhile.
         this.game.setState(5);
         this.game.menu.openItem(unitId);
         break;
      case 8:
         // The object stays until the dialogue ends; finishAction then removes it and returns to
         // the map.
         this.loadPageData(this.game.roster.pageIds[param]);
         this.setState(8);
         break;
      case 9:
         // small values unlock a unit type, larger ones are gold
         if (this.game.roster.bonusValues[param] < 10) {
            this.unlockedMask |= 1 << this.game.roster.bonusValues[param];
         } else {
            this.resources[0] += this.game.roster.bonusValues[param];
         }

         this.finishAction(0);
         break;
      case 10:
         byte targetX = this.game.roster.posX[param];
         byte targetY = this.game.roster.posY[param];
         // Centres on the target tile; updateActionTimer changes that tile and finishes the
         // action.
         this.game.tileMap.setCenter(targetX - 4, targetY - 4);
         this.setState(9);
         break;
      case 12:
         // A hidden flag of 0 opens the town screen and keeps the object. A nonzero flag is
         // cleared, which makes collectIncome count the entry, and finishAction removes the
         // object.
         if (this.game.roster.hidden[param] == 0) {
            this.setState(7);
         } else {
            this.game.roster.hidden[param] = 0;
            this.finishAction(0);
         }
      }

   }

   /**
    * Completes the action of the object at tileIndex with a result code, mostly by removing the
    * object and choosing the next state.
    */
   public void finishAction(int result) {
      int param = this.game.roster.data[(this.tileIndex << 2) + 3];
      switch(this.game.roster.data[(this.tileIndex << 2) + 2]) {
      case 7:
         System.out.println(result);
         // Game state 16 is set first. It is replaced by 18 (result 0 with parameter 7) or 19
         // (results 1 and 2), and other results keep 16.
         this.game.setState(16);
         this.game.tileMap.setCenter(this.game.tileMap.centerX, this.game.tileMap.centerY);
         switch(result) {
         case 0:
            if (param == 7) {
               this.game.setState(18);
            }

            this.game.roster.remove(this.tileIndex);
            this.game.themeMusic.playLoop();
            break;
         case 1:
         case 2:
            this.game.setState(19);
            break;
         default:
            break;
         }
         break;
      case 8:
         this.game.roster.remove(this.tileIndex);
         this.setState(1);
         break;
      case 9:
         this.game.roster.remove(this.tileIndex);
         break;
      case 10:
         this.game.roster.remove(this.tileIndex);
         this.game.tileMap.setCenter(this.cursorX - 4, this.cursorY - 4);
         this.setState(1);
         break;
      default:
         break;
      case 12:
         this.game.roster.remove(this.tileIndex);
      }

      // a fixed object, once removed, may uncover a further object on the same tile
      if (this.tileIndex < this.game.roster.fixedCount && !this.game.roster.isActive(this.tileIndex)) {
         // Only a fixed object starts this search. The object found is used through selectTile,
         // which may call finishAction again for it.
         for(int i = this.game.roster.fixedCount; i < this.game.roster.totalCount; ++i) {
            if (this.game.roster.isActive(i)) {
               int objY = this.game.roster.data[i << 2];
               int objX = this.game.roster.data[(i << 2) + 1];
               if (this.cursorX == objX && this.cursorY == objY) {
                  this.selectTile(i);
                  return;
               }
            }
         }

      }
   }

   /**
    * tileIndex must be set before useTile runs, because useTile reads it.
    */
   public void selectTile(int index) {
      this.tileIndex = index;
      this.useTile();
   }

   /**
    * Uses the object under the walker, if any; true tells advanceMove to end the walk.
    */
   private boolean tryEnterTile() {
      int index = this.game.roster.indexAt(this.cursorX, this.cursorY);
      if (index >= 0) {
         this.selectTile(index);
         return true;
      } else {
         return false;
      }
   }

   public void nextTurn() {
      this.moveSteps = this.game.playerHero.getStat(5);
      this.pathCost = this.moveSteps;
      this.resetPath();
      // turn is raised before income and growth, so growUnits sees turn 1 on the first call.
      ++turn;
      this.collectIncome();
      this.growUnits();
      // Mana (points) rises by getStat(3) and is capped at getStat(0).
      this.game.playerHero.points += this.game.playerHero.getStat(3);
      if (this.game.playerHero.points > this.game.playerHero.getStat(0)) {
         this.game.playerHero.points = this.game.playerHero.getStat(0);
      }

      // Message 4 gets the new turn number appended.
      this.game.showMessage(4);
      this.game.appendInt(turn);
   }

   /**
    * Pays turn income. Each depleted entry equal to 0 gives 5 of resource 0 when its kindIds value
    * is 0, else 2 of resources[kindIds]. Each hidden entry equal to 0 among the first sizes[11]
    * gives tileYield of resource 0. Example: flags of 0 for kinds 0 and 2 plus one hidden 0 give
    * resource 0 +10 and resource 2 +2.
    */
   public void collectIncome() {
      for(int i = 0; i < this.game.roster.depleted.length; ++i) {
         if (this.game.roster.depleted[i] == 0) {
            if (this.game.roster.kindIds[i] == 0) {
               this.resources[0] += 5;
            } else {
               this.resources[this.game.roster.kindIds[i]] += 2;
            }
         }
      }

      for(int i = 0; i < this.game.roster.sizes[12 - 1]; ++i) {
         if (this.game.roster.hidden[i] == 0) {
            this.resources[0] += this.tileYield;
         }
      }
   }

   public void growUnits() {
      // Units grow on turns 1, 8, 15 and so on. Bit i of unlockedMask adds Hero.unitExtra[i] to
      // unitCounts[i].
      if (turn % 7 != 1) { return; }

      for(int i = 0; i < 7; ++i) {
         if ((this.unlockedMask & 1 << i) != 0) {
            this.unitCounts[i] += Hero.unitExtra[i];
         }
      }

   }

   /**
    * Per-update tick, dispatched by state; only states 1, 8 and 9 do anything here.
    */
   public void update() {
      switch(this.state) {
      case 1:
         this.advanceMove();
         break;
      case 8:
         this.advanceCharAnim();
         break;
      case 9:
         this.updateActionTimer();
         break;
      default:
         break;
      }

   }

   /**
    * Plays a kind 10 action over 40 updates. At 10 the target tile takes tileIds[param] and
    * setCenter is called again with the current centre. At 40 finishAction removes the object and
    * returns the view to the walker. For other kinds the timer does not run.
    */
   private void updateActionTimer() {
      int param = this.game.roster.data[(this.tileIndex << 2) + 3];
      switch(this.game.roster.data[(this.tileIndex << 2) + 2]) {
      case 10:
         ++this.actionTimer;
         if (this.actionTimer == 10) {
            byte tileId = this.game.roster.tileIds[param];
            byte x = this.game.roster.posX[param];
            byte y = this.game.roster.posY[param];
            this.game.tileMap.setTile(x, y, tileId);
            this.game.tileMap.setCenter(this.game.tileMap.centerX, this.game.tileMap.centerY);
         }

         if (this.actionTimer == 40) {
            this.finishAction(0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Draws the seven menu entries centred horizontally (anchor 17 is TOP|HCENTER), 14 pixels
    * apart, with the selected one in blue (255).
    */
   private void drawMenu(Graphics g) {
      int top = 10;
      this.game.drawTiles(g, (GameCanvas.screenWidth >> 1) - 40, top - 8, 7, 5);

      for(int i = 0; i < 7; ++i) {
         g.setColor(0);
         int offset = i << 2;
         // the sound entry shows its "off" label when sound is disabled
         if (i == 5 && SoundPlayer.volume == 0) {
            offset = 28;
         }

         if (this.menuIndex == i) {
            g.setColor(255);
         }

         g.drawSubstring(this.menuLabels, offset, 4, GameCanvas.screenWidth >> 1, top + 14 * i, 17);
      }

   }

   /**
    * -7 returns to the map, -6 and 5 act on the highlighted entry, and the up and down keys wrap
    * the cursor between 0 and 6.
    */
   private void handleMenuKey(int key) {
      switch(key) {
      case -7:
         this.setState(1);
         break;
      case -6:
      case Canvas.KEY_NUM5:
         switch(this.menuIndex) {
         case 0:
            this.setState(1);
            break;
         case 1:
            this.setState(1);
            // Ending the turn: nextTurn runs after returning to the map, refilling steps and
            // showing the turn message.
            this.nextTurn();
            break;
         case 2:
            this.setState(5);
            break;
         case 3:
            this.setState(6);
            break;
         case 4:
            if (this.game.canvas.readSaveByte(268500992) > 0) {
               this.game.showMessage(11);
            } else {
               this.game.saveState();
               this.game.showMessage(12);
            }
            break;
         case 5:
            // Sound toggles between 0 and SoundPlayer.defaultVolume, starting or stopping the
            // theme to match.
            SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : SoundPlayer.defaultVolume;
            if (SoundPlayer.volume == 0) {
               SoundPlayer.stopActive();
            } else {
               this.game.themeMusic.playLoop();
            }
            break;
         case 6:
            this.setState(1);
            this.game.showMessage(6);
         }
         break;
      case -2:
      case Canvas.KEY_NUM8:
         ++this.menuIndex;
         if (this.menuIndex > 6) {
            this.menuIndex = 0;
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 6;
         }
      }

   }

   /**
    * Draws state 10: the unit icon, the owned count (a negative claimSlotOf is shown as 0), the
    * recruits waiting, resource 0's price and stock, and the amount editor. The title and the
    * bottom label change with dismissMode.
    */
   private void drawRecruitScreen(Graphics g) {
      int x = 3;
      int y = 3;
      this.game.drawTiles(g, 0, 0, 8, 8);
      x += 2;
      y += 2;
      g.setColor(0);
      int icon = Hero.gridIndex(this.menuIndex, 0, 0);
      this.game.fogLayer.drawSprite(g, x + 15, y, 0, icon);
      g.drawString("现有:", 5, 24, 20);
      int owned = this.game.playerHero.claimSlotOf(this.menuIndex);
      if (owned < 0) {
         owned = 0;
      }

      g.drawString(Integer.toString(owned), 15, 37, 20);
      g.drawString("新兵:", 54, 37, 20);
      g.drawString(Integer.toString(this.unitCounts[this.menuIndex]), 84, 37, 20);
      int costX = 43;

      for(int i = 0; i < 1; ++i) {
         this.game.overlayLayer.drawSprite(g, costX - 8, 53, 0, 13 + i);
         int textY = 71;
         g.drawString(Integer.toString(Hero.unitSkills[this.menuIndex << 2 | i]), costX, textY, 17);
         textY += 14;
         g.drawString(Integer.toString(this.resources[i]), costX, textY, 17);
         costX += 22;
      }

      int labelY = 69;
      int labelX = 5;
      g.drawString("价格", labelX, labelY, 20);
      g.drawString("持有", labelX, labelY + 14, 20);
      if (this.dismissMode == 0) {
         g.drawString("花费", labelX, labelY + 28, 20);
      } else {
         g.drawString("获得", labelX, labelY + 28, 20);
      }

      if (this.dismissMode == 0) {
         g.drawString("征兵数:", 54, 15, 20);
      } else {
         g.drawString("解雇数:", 54, 15, 20);
      }

      this.drawAmountEditor(g);
      // The exit hint index follows dismissMode, 5 or 6.
      this.game.drawExitHint(g, 5 + this.dismissMode, 0);
      this.game.drawStartHint(g, 1, 0);
   }

   private void handleRecruitKey(int key) {
      this.dirty = true;
      switch(key) {
      case -7:
         // Switching mode recomputes the limit and clears the amount.
         this.dismissMode = 1 - this.dismissMode;
         this.updateAmountLimit(this.dismissMode == 1);
         break;
      case -6:
      case Canvas.KEY_NUM5:
         if (this.dismissMode == 0) {
            // All four resources are charged cost * amount. The dismiss branch refunds the same
            // sums and passes a negative amount to addToSlot.
            this.game.playerHero.addToSlot(this.menuIndex, this.amount);
            this.unitCounts[this.menuIndex] -= this.amount;

            for(int i = 0; i < 4; ++i) {
               this.resources[i] -= Hero.unitSkills[this.menuIndex << 2 | i] * this.amount;
            }
         } else {
            this.game.playerHero.addToSlot(this.menuIndex, -this.amount);
            this.unitCounts[this.menuIndex] += this.amount;

            for(int i = 0; i < 4; ++i) {
               this.resources[i] += Hero.unitSkills[this.menuIndex << 2 | i] * this.amount;
            }
         }

         // After confirming, the screen returns to the town view, state 7.
         this.amount = 0;
         this.setState(7);
         break;
      case -4:
      case Canvas.KEY_NUM6:
         // The cursor wraps over 0..3. -4 and 6 move it toward the units digit, which
         // drawAmountEditor draws rightmost.
         --this.digitCursor;
         if (this.digitCursor < 0) {
            this.digitCursor = 3;
         }
         break;
      case -3:
      case Canvas.KEY_NUM4:
         ++this.digitCursor;
         if (this.digitCursor > 3) {
            this.digitCursor = 0;
         }
         break;
      case -2:
      case Canvas.KEY_NUM8:
         switch(this.digitCursor) {
         case 0:
            --this.amount;
            break;
         case 1:
            this.amount -= 10;
            break;
         case 2:
            this.amount -= 100;
            break;
         case 3:
            this.amount -= 1000;
         }

         if (this.amount < 0) {
            this.amount = 0;
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         switch(this.digitCursor) {
         case 0:
            ++this.amount;
            break;
         case 1:
            this.amount += 10;
            break;
         case 2:
            this.amount += 100;
            break;
         case 3:
            this.amount += 1000;
         }

         // Raising is clamped to maxAmount and lowering to 0. Example: maxAmount 25, amount 20 and
         // the tens cursor: up gives 30, clamped to 25.
         if (this.amount > this.maxAmount) {
            this.amount = this.maxAmount;
         }
         break;
      default:
         // Other keys clear dirty, so no redraw happens.
         this.dirty = false;
      }

   }

   /**
    * Shows the hero's status with the exit hint; it redraws only while dirty is set.
    */
   private void drawStock(Graphics g) {
      this.game.playerHero.drawStatus(g, this.game);
      this.game.drawExitHint(g, 2, 0);
   }

   /**
    * Draws state 6. In subModes 0 and 1 it lists five slots with their counts, skipping kinds of
    * 31 or more, highlights the cursor (and the source in subMode 1) and shows the selected unit's
    * stats. In subMode 2 it shows the shared unit type on both sides with leftCount and
    * rightCount.
    */
   private void drawTradeScreen(Graphics g) {
      int x = 3;
      int y = 3;
      this.game.drawTiles(g, 0, 0, 8, 8);
      if (this.subMode < 2) {
         g.setColor(0);
         g.drawLine(52, y << 1, 52, GameCanvas.screenHeight - (y << 2));
         x += 2;
         y += 2;
         g.setColor(14394217);
         g.fillRect(x - 1, y + 18 * this.menuIndex, 47, 18);
         if (this.subMode == 1) {
            g.setColor(1213985);
            g.fillRect(x - 1, y + 18 * this.savedIndex, 47, 18);
            g.setColor(14394217);
         }

         g.setColor(0);

         for(int i = 0; i < 5; ++i) {
            if (this.game.playerHero.slotKinds[i] < 31) {
               g.drawString(Integer.toString(this.game.playerHero.slotCounts[i]), x + 20, y + 6, 20);
               int icon = Hero.gridIndex(this.game.playerHero.slotKinds[i], 0, 0);
               this.game.fogLayer.drawSprite(g, x, y, 0, icon);
            }

            y += 18;
         }

         if (this.game.playerHero.slotKinds[this.menuIndex] < 31) {
            Hero.drawUnit(g, this.game.overlayLayer, 54, 5, this.game.playerHero.slotKinds[this.menuIndex]);
         }
      } else {
         int left = 10;
         int top = 40;
         int icon = Hero.gridIndex(this.game.playerHero.slotKinds[this.savedIndex], 0, 0);
         this.game.fogLayer.drawSprite(g, left, top, 0, icon);
         this.game.fogLayer.drawSprite(g, GameCanvas.screenWidth - left - 16, top, DirectGraphics.FLIP_HORIZONTAL, icon);
         g.setColor(0);
         g.drawString(Integer.toString(this.leftCount), left + 20, top + 4, 20);
         g.drawString(Integer.toString(this.rightCount), GameCanvas.screenWidth - left - 20, top + 4, Graphics.TOP | Graphics.RIGHT);
         this.game.overlayLayer.drawSprite(g, left + 40, top, DirectGraphics.FLIP_HORIZONTAL, 15);
         this.game.overlayLayer.drawSprite(g, GameCanvas.screenWidth - left - 40 - 16, top, 0, 15);
      }

      switch(this.subMode) {
      case 0:
         this.game.drawExitHint(g, 2, 0);
         this.game.drawStartHint(g, 4, 0);
         break;
      case 1:
         this.game.drawExitHint(g, 1, 0);
         g.drawString("选择合流对象", x, GameCanvas.screenHeight - 14, 20);
         break;
      case 2:
         this.game.drawExitHint(g, 1, 0);
         this.game.drawStartHint(g, 1, 0);
      }

   }

   private void handleTradeKey(int key) {
      this.dirty = true;
      switch(key) {
      case -7:
         switch(this.subMode) {
         case 0:
            this.setState(1);
            return;
         case 1:
            this.subMode = 0;
            return;
         // Cancelling the split writes no counts back; clampSlots runs on the slots as they are.
         case 2:
            this.subMode = 0;
            this.game.playerHero.clampSlots();
            return;
         default:
            return;
         }
      case -6:
         switch(this.subMode) {
         case 0:
            if (this.game.playerHero.slotKinds[this.menuIndex] < 31) {
               this.subMode = 1;
               this.savedIndex = this.menuIndex;
            }
            break;
         case 1:
            if (this.menuIndex == this.savedIndex) {
               return;
            }

            // only empty slots or slots of the same unit type can be merged
            if (this.game.playerHero.slotKinds[this.menuIndex] < 31 && this.game.playerHero.slotKinds[this.menuIndex] != this.game.playerHero.slotKinds[this.savedIndex]) {
               this.game.showMessage(5);
               return;
            }

            this.selectedIndex = this.menuIndex;
            this.subMode = 2;
            // The target takes the source's type before counts are chosen, so an empty target
            // becomes that type.
            this.game.playerHero.slotKinds[this.selectedIndex] = this.game.playerHero.slotKinds[this.savedIndex];
            this.leftCount = this.game.playerHero.slotCounts[this.savedIndex];
            this.rightCount = this.game.playerHero.slotCounts[this.selectedIndex];
            break;
         case 2:
            // Both counts are written back together, and their sum equals the two slots' original
            // total.
            this.game.playerHero.slotCounts[this.savedIndex] = (short)this.leftCount;
            this.game.playerHero.slotCounts[this.selectedIndex] = (short)this.rightCount;
            this.game.playerHero.clampSlots();
            this.subMode = 0;
         }
         break;
      case -4:
      case Canvas.KEY_NUM6:
         // Right moves one unit from the left side to the right, and left does the reverse. These
         // keys act in every subMode, but only subMode 2 uses the counts, which are reloaded on
         // entering it. Example: 8 and 0, then three presses of right, give 5 and 3.
         if (this.leftCount > 0) {
            --this.leftCount;
            ++this.rightCount;
         }
         break;
      case -3:
      case Canvas.KEY_NUM4:
         if (this.rightCount > 0) {
            ++this.leftCount;
            --this.rightCount;
         }
         break;
      case -2:
      case Canvas.KEY_NUM8:
         // The slot cursor is frozen during the split and otherwise wraps over 0..4.
         if (this.subMode < 2) {
            ++this.menuIndex;
            if (this.menuIndex >= 5) {
               this.menuIndex = 0;
            }
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         if (this.subMode < 2) {
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = 4;
            }
         }
         break;
      default:
         this.dirty = false;
      }

   }

   /**
    * Draws state 7 for unit type menuIndex: with showDetail set, Hero.drawUnit's view; otherwise
    * the owned and waiting counts, resource 0's price and stock, and the type's name, a
    * 4-character slice at menuIndex*4.
    */
   private void drawDetailScreen(Graphics g) {
      int x = 3;
      int y = 3;
      this.game.drawTiles(g, 0, 0, 8, 8);
      x += 2;
      y += 2;
      g.setColor(0);
      int icon = Hero.gridIndex(this.menuIndex, 0, 0);
      this.game.fogLayer.drawSprite(g, x + 15, y, 0, icon);
      this.game.overlayLayer.drawSprite(g, x, y, DirectGraphics.FLIP_HORIZONTAL, 15);
      this.game.overlayLayer.drawSprite(g, x + 30, y, 0, 15);
      if (this.showDetail) {
         g.setColor(0);
         g.drawLine(52, y << 1, 52, GameCanvas.screenHeight - (y << 2));
         Hero.drawUnit(g, this.game.overlayLayer, 54, 5, this.menuIndex);
      } else {
         g.drawString("现有:", 5, 24, 20);
         int owned = this.game.playerHero.claimSlotOf(this.menuIndex);
         if (owned < 0) {
            owned = 0;
         }

         g.drawString(Integer.toString(owned), 15, 37, 20);
         g.drawString("新兵:", 54, 37, 20);
         g.drawString(Integer.toString(this.unitCounts[this.menuIndex]), 84, 37, 20);
         int costX = 43;

         for(int i = 0; i < 1; ++i) {
            this.game.overlayLayer.drawSprite(g, costX - 8, 53, 0, 13 + i);
            int textY = 71;
            g.drawString(Integer.toString(Hero.unitSkills[this.menuIndex << 2 | i]), costX, textY, 17);
            textY += 14;
            g.drawString(Integer.toString(this.resources[i]), costX, textY, 17);
            costX += 22;
         }

         int labelY = 69;
         int labelX = 5;
         g.drawString("价格", labelX, labelY, 20);
         g.drawString("持有", labelX, labelY + 14, 20);
         g.drawString("按0察看兵种性能", labelX, labelY + 28, 20);
         g.drawSubstring("马仔  打手  弹弓队 高级打手骑手  坏鬼书生", this.menuIndex << 2, 4, 54, 15, 20);
         this.game.drawExitHint(g, 4, 0);
         this.game.drawStartHint(g, 3, 0);
      }

   }

   private void drawAmountEditor(Graphics g) {
      int y = 16;
      int x = 96;
      g.setColor(0);
      // pad the amount with leading zeros to four digits
      g.drawSubstring("0000", 0, 4 - Integer.toString(this.amount).length(), x, y, 20);
      g.drawString(Integer.toString(this.amount), x + 23, y, Graphics.TOP | Graphics.RIGHT);
      this.game.overlayLayer.drawSprite(g, x - 5 + (3 - this.digitCursor) * 6, y - 11, DirectGraphics.ROTATE_90, 15);
      this.game.overlayLayer.drawSprite(g, x - 5 + (3 - this.digitCursor) * 6, y + 6, DirectGraphics.ROTATE_270, 15);
      int costY = 99;
      int costX = 43;

      for(int i = 0; i < 1; ++i) {
         g.drawString(Integer.toString(Hero.unitSkills[this.menuIndex << 2 | i] * this.amount), costX, costY, 17);
         costX += 22;
      }

   }

   private void handleDetailKey(int key) {
      // Each frame brings a key, the no-key code too: an ignored one keeps the redraw that walking
      // into the town asked for.
      boolean entered = this.dirty;
      this.dirty = true;
      switch(key) {
      case -7:
         this.setState(1);
         break;
      case -6:
      case Canvas.KEY_NUM5:
         // A negative claimSlotOf blocks recruiting for that type.
         if (this.game.playerHero.claimSlotOf(this.menuIndex) < 0) {
            break;
         }

         this.setState(10);
         break;
      case -4:
      case Canvas.KEY_NUM6:
         // Right steps forward, skipping types whose unlockedMask bit is clear and wrapping from 6
         // to 0. At least one of bits 0..5 must be set, or the loop never ends; left steps
         // backward the same way.
         ++this.menuIndex;
         if (this.menuIndex >= 6) {
            this.menuIndex = 0;
         }

         while((this.unlockedMask & 1 << this.menuIndex) == 0) {
            ++this.menuIndex;
            if (this.menuIndex >= 6) {
               this.menuIndex = 0;
            }
         }
         break;
      case -3:
      case Canvas.KEY_NUM4:
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 6;
         }

         while((this.unlockedMask & 1 << this.menuIndex) == 0) {
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = 5;
            }
         }
         break;
      case Canvas.KEY_NUM0:
         this.showDetail = !this.showDetail;
         break;
      default:
         this.dirty = entered;
      }

   }

   /**
    * Draws the dialogue panel and computes charsShown: up to two lines of 9 characters from the
    * current page. Example: a 20-character page shows 9 + 9 = 18 first, then 2 with the second
    * line skipped, and the next key 5 moves to the next page.
    */
   private void drawDialogue(Graphics g) {
      int textX = 4;
      int panelY = GameCanvas.screenHeight - 42;
      this.game.drawTiles(g, 0, panelY, 3, GameCanvas.screenWidth >> 4);
      int nameX = 1;
      int nameY = panelY - 7;
      g.setColor(13395541);
      g.fillRect(nameX + 1, nameY + 1, 58, 14);
      g.setColor(11158596);
      g.drawRoundRect(nameX, nameY, 59, 15, 2, 2);
      g.setColor(16777215);
      // The speaker name is the 4-character slice at the page's second pageTable byte times 4.
      g.drawSubstring("刘备  猪哥亮 周仓  黄忠  刘表  刘彰  众手下 提示  ", this.pageTable[(this.textIndex << 1) + 1] * 4, 4, nameX + 3, nameY + 2, 20);
      g.setColor(4473924);
      byte pageLength = this.pageTable[this.textIndex << 1];
      this.charsShown = 0;
      int firstLine = 9;
      // Both lines stop at the end of the page, so the next page's text never shows early.
      if (pageLength - this.charsOffset < 9) {
         firstLine = pageLength - this.charsOffset;
      }

      this.charsShown += firstLine;
      g.drawSubstring(this.pageText, this.scrollOffset, firstLine, textX + 2, panelY + 10, 20);
      int secondStart = this.scrollOffset + firstLine;
      int shownSoFar = this.charsOffset + firstLine;
      int secondLine = 9;
      if (pageLength - shownSoFar < 9) {
         secondLine = pageLength - shownSoFar;
      }

      if (secondLine > 0) {
         this.charsShown += secondLine;
         g.drawSubstring(this.pageText, secondStart, secondLine, textX + 2, panelY + 10 + 14, 20);
      }

      // The page arrow bobs with blinkFrame.
      this.game.overlayLayer.drawSprite(g, (GameCanvas.screenWidth >> 1) - 8, GameCanvas.screenHeight - 12 + (this.blinkFrame >> 1), DirectGraphics.ROTATE_270, 15);
   }

   /**
    * -7 ends the whole dialogue at once. 5 advances by what was drawn, moves to the next page once
    * the page's length is passed, and finishes after the last page.
    */
   private void handleDialogueKey(int key) {
      switch(key) {
      case -7:
         this.finishAction(0);
         break;
      case Canvas.KEY_NUM5:
         this.scrollOffset += this.charsShown;
         this.charsOffset += this.charsShown;
         // scrollOffset is not reset here, because the next page's text follows straight after in
         // pageText.
         if (this.charsOffset >= this.pageTable[this.textIndex << 1]) {
            this.charsOffset = 0;
            ++this.textIndex;
            if (this.textIndex >= this.pageCount) {
               this.finishAction(0);
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Only drives the arrow's bobbing; the text itself appears a pair of lines at a time.
    */
   private void advanceCharAnim() {
      ++this.blinkFrame;
      this.blinkFrame &= 7;
   }

   public void loadPageData(int entry) {
      DataInputStream stream = null;

      // resource "/t": header, 6-byte entry table, 2-byte page table, then UTF-8 text
      try {
         stream = new DataInputStream("".getClass().getResourceAsStream("/t"));
         // Layout as read: a 1-byte entry count and a 2-byte page total, then rows of first page
         // (1 byte), page count (1 byte, signed), text offset (2) and text length (2). Example:
         // entry 2 skips 12 bytes to reach its row.
         int entryCount = stream.readUnsignedByte();
         int totalPages = stream.readUnsignedShort();
         stream.skipBytes(entry * 6);
         int firstPage = stream.readUnsignedByte();
         this.pageCount = stream.readByte();
         int textOffset = stream.readUnsignedShort();
         int textLength = stream.readUnsignedShort();
         // Skipping the remaining rows and pages leaves the stream at the start of the text block,
         // which textOffset counts from.
         stream.skipBytes((entryCount - entry - 1) * 6);
         this.pageTable = new byte[this.pageCount * 2];
         stream.skipBytes(firstPage * 2);
         stream.readFully(this.pageTable);
         stream.skipBytes((totalPages - firstPage - this.pageCount) * 2);
         // pageText is cleared before the text is read, so a failure while loading the text leaves
         // it empty rather than holding the previous dialogue.
         this.pageText = "";
         stream.skipBytes(textOffset);
         byte[] textBytes = new byte[textLength];
         stream.readFully(textBytes);
         this.pageText = new String(textBytes, 0, textLength, "UTF-8");
      } catch (Exception e) {
      }

      // Errors from close are ignored too, as are any read failures above, which leave the fields
      // with whatever was assigned before the failure.
      try {
         stream.close();
      } catch (Exception e) {
      }

   }
}
