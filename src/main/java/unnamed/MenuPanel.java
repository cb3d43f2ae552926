package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The battle between the player's army (GameScreen.playerHero) and an enemy army
 * (GameScreen.enemyHero). A side's stacks are its Hero slots, fought over in place. The rules:
 * - The field is 8 columns by 7 rows of 16-pixel cells. Stack s of a side starts on row s + 1, the
 *   player's in column 0 and the enemy's in column 7.
 * - Each stack acts once a turn: it moves, attacks, uses a skill or waits. The player's turn ends
 *   when all its stacks have acted or on "end turn"; then every enemy stack acts in turn.
 * - A move goes to a free cell at most unitMoveRange steps away, counted along rows and columns.
 * - A melee stack (unitAttackKind 0) reaches the cells beside it; a ranged one reaches stacks up to
 *   unitRange steps away.
 * - An attack deals the attacker's count times its attack less the target's defence against that
 *   kind of attack, at least 1 a unit. A side led by a hero (hero id 0 or more) adds the hero's
 *   attack (stat 1) and defence (2) to melee, magic attack (3) and magic defence (4) to ranged.
 * - Damage takes the front unit's health left (slotPower) first, then whole units.
 * - A skill that the hero has learned (Hero.unlockedBits over the skill table) costs a quarter of
 *   its value in mana (points); type 0 deals its value to one enemy stack, other types to each.
 *   The command uses the strongest skill that the mana pays for.
 * - An enemy stack attacks the nearest of the player's stacks when it reaches it, else moves as
 *   close to it as it can.
 * - Winning earns experience equal to the health of all the troops the enemy began with.
 */
public class MenuPanel {
  private static final int SELECT = 0;
  private static final int COMMANDS = 1;
  private static final int TARGET = 2;
  private static final int STATS = 3;
  private static final int MENU = 4;
  private static final int ENEMY_TURN = 5;
  private static final int OVER = 6;

  private static final int MOVE = 0;
  private static final int ATTACK = 1;
  private static final int SKILL = 2;
  private static final int WAIT = 3;
  private static final int END_TURN = 4;
  private static final int RETREAT = 5;
  private String labels = "移动攻击武功等待结束撤退";

  private GameScreen game;
  private int[] stackX = new int[10];
  private int[] stackY = new int[10];
  private boolean[] acted = new boolean[10];
  private int cursorX;
  private int cursorY;
  private int state;
  private int selected;
  private int[] options = new int[4];
  private int optionCount;
  private int optionIndex;
  private int command;
  private int enemyHealth;
  private int frame;
  private boolean started;

  public MenuPanel(GameScreen game) {
    this.game = game;
  }

  /** Starts a battle against army record armyId of /f. */
  public void openItem(int armyId) {
    game.enemyHero.loadHero(armyId);
    enemyHealth = 0;
    for (int i = 0; i < 10; i++) {
      stackX[i] = i < 5 ? 0 : 7;
      stackY[i] = i % 5 + 1;
      acted[i] = false;
      if (i >= 5 && alive(i)) {
        enemyHealth += side(i).slotCounts[i - 5] * Hero.unitHealth[side(i).slotKinds[i - 5]];
      }
    }
    cursorX = 0;
    cursorY = 1;
    state = SELECT;
    started = false;
    game.battleMusic.play();
  }

  private Hero side(int stack) {
    return stack < 5 ? game.playerHero : game.enemyHero;
  }

  private boolean alive(int stack) {
    Hero hero = side(stack);
    return hero.slotKinds[stack % 5] < 0x1f && hero.slotCounts[stack % 5] > 0;
  }

  private int kind(int stack) {
    return side(stack).slotKinds[stack % 5];
  }

  private int stackAt(int x, int y) {
    for (int i = 0; i < 10; i++) {
      if (alive(i) && stackX[i] == x && stackY[i] == y) {
        return i;
      }
    }
    return -1;
  }

  private int distance(int stack, int x, int y) {
    return Math.abs(stackX[stack] - x) + Math.abs(stackY[stack] - y);
  }

  private boolean canMove(int stack, int x, int y) {
    return x >= 0 && x < 8 && y >= 0 && y < 7 && stackAt(x, y) < 0 && distance(stack, x, y) <= Hero.unitMoveRange[kind(stack)];
  }

  private boolean reaches(int stack, int target) {
    int reach = Hero.unitAttackKind[kind(stack)] == 0 ? 1 : Hero.unitRange[kind(stack)];
    return target >= 0 && (stack < 5) != (target < 5) && distance(stack, stackX[target], stackY[target]) <= reach;
  }

  private int attack(int stack, int target) {
    boolean melee = Hero.unitAttackKind[kind(stack)] == 0;
    int power = melee ? Hero.unitAttackMelee[kind(stack)] : Hero.unitAttackRanged[kind(stack)];
    int defence = melee ? Hero.unitDefense[kind(target)] : Hero.unitDefenseRemote[kind(target)];
    if (side(stack).heroId >= 0) {
      power += side(stack).getStat(melee ? 1 : 3);
    }
    if (side(target).heroId >= 0) {
      defence += side(target).getStat(melee ? 2 : 4);
    }
    return side(stack).slotCounts[stack % 5] * Math.max(1, power - defence);
  }

  private void damage(int target, int amount) {
    Hero hero = side(target);
    int slot = target % 5;
    int health = Hero.unitHealth[hero.slotKinds[slot]];
    int left = (hero.slotCounts[slot] - 1) * health + hero.slotPower[slot] - amount;
    if (left <= 0) {
      hero.slotCounts[slot] = 0;
      hero.slotKinds[slot] = 0x1f;
      hero.slotPower[slot] = 0;
    } else {
      hero.slotCounts[slot] = (short) ((left + health - 1) / health);
      hero.slotPower[slot] = (short) (left - (hero.slotCounts[slot] - 1) * health);
    }
  }

  /** The strongest learned skill that the hero's mana pays for, or -1. */
  private int skill() {
    Hero hero = game.playerHero;
    int best = -1;
    for (int i = 0; i < Hero.bonusCount; i++) {
      if ((Hero.unlockedBits & 1 << i) != 0 && hero.heroId >= 0 && Hero.bonusValue[i] >> 2 <= hero.points
          && (best < 0 || Hero.bonusValue[i] > Hero.bonusValue[best])) {
        best = i;
      }
    }
    return best;
  }

  private void useSkill(int skill, int target) {
    game.playerHero.points -= Hero.bonusValue[skill] >> 2;
    for (int i = 5; i < 10; i++) {
      if (alive(i) && (Hero.bonusType[skill] != 0 || i == target)) {
        damage(i, Hero.bonusValue[skill]);
      }
    }
  }

  /** Ends the battle once a side has no stack left: messages 8 or 9 after a win, 7 after a loss. */
  private boolean checkEnd() {
    boolean player = false;
    boolean enemy = false;
    for (int i = 0; i < 10; i++) {
      if (alive(i)) {
        player |= i < 5;
        enemy |= i >= 5;
      }
    }
    if (!enemy) {
      game.playerHero.gainExperience(enemyHealth);
      game.showMessage(game.playerHero.gainedLevels > 0 ? 8 : 9);
      game.appendInt(enemyHealth);
      if (game.playerHero.gainedLevels > 0) {
        game.appendInt(game.playerHero.level);
      }
    } else if (!player) {
      game.showMessage(7);
    } else {
      return false;
    }
    state = OVER;
    return true;
  }

  private void finishStack(int stack) {
    acted[stack] = true;
    state = SELECT;
    if (checkEnd()) {
      return;
    }
    for (int i = 0; i < 5; i++) {
      if (alive(i) && !acted[i]) {
        return;
      }
    }
    state = ENEMY_TURN;
  }

  /** One enemy stack acts each frame; when all have, the player's turn begins. */
  private void enemyStep() {
    for (int i = 5; i < 10; i++) {
      if (alive(i) && !acted[i]) {
        int target = -1;
        for (int j = 0; j < 5; j++) {
          if (alive(j) && (target < 0 || distance(i, stackX[j], stackY[j]) < distance(i, stackX[target], stackY[target]))) {
            target = j;
          }
        }
        if (reaches(i, target)) {
          damage(target, attack(i, target));
        } else {
          int bestX = stackX[i];
          int bestY = stackY[i];
          for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 7; y++) {
              if (canMove(i, x, y) && distance(target, x, y) < distance(target, bestX, bestY)) {
                bestX = x;
                bestY = y;
              }
            }
          }
          stackX[i] = bestX;
          stackY[i] = bestY;
        }
        acted[i] = true;
        checkEnd();
        return;
      }
    }
    for (int i = 0; i < 10; i++) {
      acted[i] = false;
    }
    state = SELECT;
  }

  public void update() {
    frame++;
    // Message 20 explains the battle keys until the player has confirmed it once.
    if (!started) {
      started = true;
      if ((game.unlockFlags & (1 << 3)) == 0) {
        game.showMessage(20);
      }
      return;
    }
    if (state == ENEMY_TURN) {
      enemyStep();
    }
  }

  private boolean moveCursor(int key) {
    switch (key) {
      case -1:
      case Canvas.KEY_NUM2:
        cursorY = Math.max(0, cursorY - 1);
        return true;
      case -2:
      case Canvas.KEY_NUM8:
        cursorY = Math.min(6, cursorY + 1);
        return true;
      case -3:
      case Canvas.KEY_NUM4:
        cursorX = Math.max(0, cursorX - 1);
        return true;
      case -4:
      case Canvas.KEY_NUM6:
        cursorX = Math.min(7, cursorX + 1);
        return true;
    }
    return false;
  }

  private void openOptions(int first, int last) {
    optionCount = 0;
    for (int option = first; option <= last; option++) {
      if (option != SKILL || skill() >= 0) {
        options[optionCount++] = option;
      }
    }
    optionIndex = 0;
  }

  public void handleKey(int key) {
    switch (state) {
      case SELECT:
        if (moveCursor(key)) {
          return;
        }
        int stack = stackAt(cursorX, cursorY);
        if (key == Canvas.KEY_NUM5 && stack >= 0 && stack < 5 && !acted[stack]) {
          selected = stack;
          openOptions(MOVE, WAIT);
          state = COMMANDS;
        } else if (key == Canvas.KEY_NUM3 && stack >= 0) {
          selected = stack;
          state = STATS;
        } else if (key == -6) {
          openOptions(END_TURN, RETREAT);
          state = MENU;
        }
        break;
      case COMMANDS:
      case MENU:
        if (key == -1 || key == Canvas.KEY_NUM2) {
          optionIndex = (optionIndex + optionCount - 1) % optionCount;
        } else if (key == -2 || key == Canvas.KEY_NUM8) {
          optionIndex = (optionIndex + 1) % optionCount;
        } else if (key == -7) {
          state = SELECT;
        } else if (key == Canvas.KEY_NUM5 || key == -6) {
          choose(options[optionIndex]);
        }
        break;
      case TARGET:
        if (moveCursor(key)) {
          return;
        }
        if (key == -7) {
          state = SELECT;
        } else if (key == Canvas.KEY_NUM5) {
          target();
        }
        break;
      case STATS:
        state = SELECT;
        break;
    }
  }

  private void choose(int option) {
    switch (option) {
      case WAIT:
        finishStack(selected);
        break;
      case END_TURN:
        state = ENEMY_TURN;
        break;
      case RETREAT:
        state = SELECT;
        game.showMessage(10);
        break;
      default:
        command = option;
        state = TARGET;
    }
  }

  /** Carries out the chosen command on the cell under the cursor: messages 2 and 3 refuse it. */
  private void target() {
    int target = stackAt(cursorX, cursorY);
    if (command == MOVE) {
      if (!canMove(selected, cursorX, cursorY)) {
        game.showMessage(2);
        return;
      }
      stackX[selected] = cursorX;
      stackY[selected] = cursorY;
    } else if (command == ATTACK) {
      if (!reaches(selected, target)) {
        game.showMessage(3);
        return;
      }
      damage(target, attack(selected, target));
    } else {
      if (target < 5) {
        game.showMessage(3);
        return;
      }
      useSkill(skill(), target);
    }
    finishStack(selected);
  }

  /** Survivors stay in playerHero's slots; the map takes the result. */
  public void selectOption(int result) {
    game.playerHero.clampSlots();
    game.mapScreen.finishAction(result);
  }

  public void paint(Graphics g) {
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        game.terrainLayer.drawSprite(g, x << 4, y << 4, 0, 1);
      }
    }
    for (int i = 0; i < 10; i++) {
      if (alive(i)) {
        int x = stackX[i] << 4;
        int y = stackY[i] << 4;
        game.fogLayer.drawSprite(g, x, y, 0, Hero.gridIndex(kind(i), frame >> 2 & 1, i < 5 ? 0 : 1));
        g.setColor(acted[i] ? 0x808080 : 0xFFFFFF);
        g.drawString(Integer.toString(side(i).slotCounts[i % 5]), x + 16, y + 16, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
    g.setColor(state == TARGET ? 0xFF0000 : 0xFFFF00);
    g.drawRect(cursorX << 4, cursorY << 4, 15, 15);
    g.setColor(0);
    g.drawSubstring(Hero.labelText, 0, 2, 2, 114, 20);
    g.drawString(Integer.toString(game.playerHero.points), 30, 114, 20);
    if (state == COMMANDS || state == MENU) {
      game.drawTiles(g, 40, 16, optionCount, 3);
      for (int i = 0; i < optionCount; i++) {
        g.setColor(i == optionIndex ? 255 : 0);
        g.drawSubstring(labels, options[i] << 1, 2, 64, 17 + (i << 4), 17);
      }
    } else if (state == STATS) {
      game.drawTiles(g, 0, 0, 8, 8);
      Hero.drawUnit(g, game.fogLayer, 5, 5, kind(selected));
    }
  }
}
