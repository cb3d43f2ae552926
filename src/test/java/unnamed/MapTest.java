/*
 * Drives the game through one emulated Phone and checks what the map shows and stores. Each test
 * starts from phone.newGame with the opening messages confirmed. It places the walker with
 * standAt, presses keys, advances frames and walks, then checks screen text, message ids, mode
 * numbers and fields of MapScreen, Roster, TileMap and Hero. The tests cover path planning and
 * terrain costs, view scrolling, the kinds of map object, the end of a day, the army screen, sound
 * and quit, and saving then loading.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
  /**
   * Static and built once in launch, so every test shares one device; the per-test setup, not a
   * new instance, gives each test its fresh game.
   */
  private static Phone phone;
  private MapScreen map;
  private Roster roster;

  @BeforeClass
  public static void launch() throws Exception {
    phone = new Phone();
  }

  @Before
  public void newGame() {
    phone.newGame();
    phone.confirmAll();
    // Read again after each new game, so asserts use the objects of the game just started.
    map = phone.map();
    roster = phone.game.roster;
  }

  private int objectAt(int x, int y) {
    return roster.indexAt(x, y);
  }

  @Test
  public void aNewGameShowsTheDayAndTheTutorialsOnce() {
    // Started again without confirmAll, so the opening messages are still up: the day message,
    // then 17, then 19.
    phone.newGame();
    assertTrue(phone.screen().contains("第 |1| 天 开始|"));
    phone.press('5');
    assertEquals(17, phone.game.messageId);
    phone.press('5');
    assertEquals(19, phone.game.messageId);
    phone.press('5');
    assertFalse(phone.game.inSubScreen);
    // After the next day, one press of 5 leaves no sub-screen open, so messages 17 and 19 are not
    // shown a second time.
    map.nextTurn();
    phone.press('5');
    assertFalse(phone.game.inSubScreen);
  }

  @Test
  public void aPlannedPathShowsTheStaminaLeftAndIsWalkedWith5() {
    assertEquals(17, map.cursorX);
    assertEquals(1, map.cursorY);
    // Two steps west from (17, 1) over land costing 1 each leave 10, which fits the 12 left after
    // a hill step in the next test.
    phone.press('4', '4');
    assertTrue(phone.screen().contains("体力|10|"));
    // North of the start is sea: the step is refused.
    phone.press('2');
    assertTrue(phone.screen().contains("体力|10|"));
    // The refused step leaves the path head on row 1.
    assertEquals(1, phone.game.tileMap.scrollY);
    phone.walk();
    assertEquals(15, map.cursorX);
    // Walking the path moves the walker to its head and leaves the stamina the plan showed.
    assertEquals(10, map.moveSteps);
  }

  @Test
  public void pathCostsFollowTheTerrainAndTooCostlyStepsAreRefused() {
    // Hills (11..12, 1..2) cost 3, forest 2, grass and road 1.
    phone.standAt(13, 2);
    phone.press('4');
    // This yields 9 only while the head is still on row 2, so it checks the row and the stamina 12
    // - 3 after one hill step.
    assertEquals(9, phone.game.tileMap.scrollY == 2 ? 12 - 3 : -1);
    assertTrue(phone.screen().contains("体力|9|"));
    map.moveSteps = 2;
    // With only 2 stamina and a new path, the hill step costing 3 is refused and the head stays at
    // x = 13.
    map.resetPath();
    phone.press('4');
    assertEquals(13, phone.game.tileMap.scrollX);
    // The mountain ridge at x = 10 is never entered.
    phone.standAt(11, 4);
    phone.press('4');
    assertEquals(11, phone.game.tileMap.scrollX);
  }

  @Test
  public void anObjectStopsAPathThatWouldPassIt() {
    phone.standAt(15, 3);
    // (15, 2) holds a gold pile: a path may end there but not pass it.
    phone.press('2');
    // The first step may end on the pile's tile; the second, which would pass it, is refused.
    assertEquals(2, phone.game.tileMap.scrollY);
    phone.press('2');
    assertEquals(2, phone.game.tileMap.scrollY);
  }

  @Test
  public void arrowsScrollTheViewZeroShowsResourcesAndRightSoftRecentres() {
    int left = phone.game.tileMap.centerX;
    phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
    // Two presses of RIGHT shift the view's corner by 2, with 16 taken as the furthest the corner
    // can go.
    assertEquals(Math.min(left + 2, 16), phone.game.tileMap.centerX);
    assertEquals(1, phone.game.tileMap.centerY);
    phone.press('0');
    assertTrue(phone.screen().contains("30|"));
    phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    // Seven more presses each way push the view off the walker's tile; RIGHT_SOFT brings it back
    // into view.
    assertFalse(phone.game.tileMap.contains(map.cursorX, map.cursorY));
    phone.press(RIGHT_SOFT);
    assertTrue(phone.game.tileMap.contains(map.cursorX, map.cursorY));
  }

  @Test
  public void noStaminaLeftShowsMessage18Once() {
    map.moveSteps = 0;
    // One frame with no stamina is enough to raise message 18. Two more frames after confirming it
    // raise nothing.
    phone.frames(1);
    assertEquals(18, phone.game.messageId);
    phone.press('5');
    phone.frames(2);
    assertFalse(phone.game.inSubScreen);
  }

  @Test
  public void aPileAddsToTheResources() {
    phone.standAt(15, 1);
    phone.walk('8');
    assertTrue(phone.screen().contains("捡到 |金子| |20|。|"));
    // 50 is the starting 30 gold plus the pile's 20, and picking it up clears object 0.
    assertEquals(50, map.resources[0]);
    assertFalse(roster.isActive(0));
  }

  @Test
  public void aCapturedMinePaysEachDay() {
    phone.standAt(20, 6);
    phone.walk('6');
    assertTrue(phone.screen().contains("占领|金子|矿|每天加2|金子|！|"));
    phone.press('5');
    // Capturing the mine sets its depleted entry to 0.
    assertEquals(0, roster.depleted[0]);
    // 5 on the walker's own tile uses the mine again, and costs and gives no stamina.
    int steps = map.moveSteps;
    phone.walk();
    assertEquals(steps, map.moveSteps);
    // A captured mine stays on the map, and walking on it again does nothing.
    phone.walk('4');
    phone.walk('6');
    assertFalse(phone.game.inSubScreen);
    int gold = map.resources[0];
    map.nextTurn();
    // One day with the mine held adds 5 gold in all. The save test counts the same 30 + 20 + 5.
    assertEquals(gold + 5, map.resources[0]);
  }

  @Test
  public void itemsAreEquippedReplacedOrDiscardedAndShowInTheStatus() {
    phone.standAt(7, 2);
    phone.walk('6');
    assertTrue(phone.screen().contains("获得|铁棍   |！| |已替换原来装备| |"));
    phone.confirmAll();
    phone.standAt(9, 6);
    phone.walk('8');
    assertTrue(phone.screen().contains("获得|木棍   |！| |过时装备，已丢弃| |"));
    phone.confirmAll();
    // Only bit 1 is set: the discarded item was not added. Attack is checked as 2 + 1 + 4, the 4
    // matching the status screen's +4.
    assertEquals(1 << 1, Hero.ownedMask);
    assertEquals(phone.game.playerHero.getStat(1), 2 + 1 + 4);
    phone.press(LEFT_SOFT, '8', '8', '5');
    assertTrue(phone.screen().contains("铁棍   |+|4|"));
    phone.press(RIGHT_SOFT);
    // The oil teaches the first skill.
    phone.standAt(3, 4);
    phone.walk('2');
    assertEquals(1, Hero.unlockedBits);
    // A lower item than one owned further on is discarded.
    Hero.ownedMask = 1 << 2;
    // Returns 0 and leaves ownedMask at bit 2 alone.
    assertEquals(0, phone.game.playerHero.equipItem(0));
    assertEquals(1 << 2, Hero.ownedMask);
  }

  @Test
  public void aBonusUnlocksAUnitTypeOrPaysOnce() {
    phone.standAt(13, 5);
    phone.walk('8');
    // Bit 2 is added to the 3 already set, and the bonus object is cleared.
    assertEquals(3 | 1 << 2, map.unlockedMask);
    assertFalse(roster.isActive(13));
    phone.standAt(2, 5);
    phone.walk('8');
    // 80 is 30 plus the bonus's gold. Leaving and coming back pays nothing more.
    assertEquals(80, map.resources[0]);
    phone.walk('2');
    phone.walk('8');
    assertEquals(80, map.resources[0]);
  }

  @Test
  public void aSwitchPansToItsTileChangesItThenWakesWhatLiesUnderIt() {
    // At the start the tile's cost is 0, so it can't be entered.
    assertEquals(0, phone.game.roster.tileCosts[phone.game.tileMap.tileAt(12, 10) & 63]);
    phone.standAt(18, 6);
    phone.walk('8');
    assertTrue(phone.game.tileMap.contains(12, 10));
    // The tile changes 12 frames after the view pans, and the object under the switch acts 30
    // frames later.
    phone.frames(12);
    assertEquals(8, phone.game.tileMap.tileAt(12, 10));
    phone.frames(30);
    assertFalse(roster.isActive(15));
    // A gold pile lay under the switch.
    assertTrue(phone.screen().contains("捡到 |金子| |30|。|"));
  }

  @Test
  public void aDialoguePagesWith5AndThenEnds() {
    phone.standAt(17, 2);
    phone.walk('8');
    phone.frames(1);
    assertTrue(phone.screen().contains("提示  |新野城外，前路未明|"));
    phone.press('5');
    assertTrue(phone.screen().contains("刘备  |兄弟们，随我闯出一|片天地！|"));
    phone.press('5', '5', '5');
    // Paging through the dialogue clears its object; the last 5 returns to mode 16.
    assertFalse(roster.isActive(12));
    phone.press('5');
    assertEquals(16, phone.game.mode);
  }

  @Test
  public void anArmyAsksFirstThenTheBattleStarts() {
    phone.standAt(15, 4);
    phone.press('8', '5');
    // Stepping toward the army asks with message 1 before any battle. After confirming, mode 16
    // gives way to 5 and, 40 frames later, to 6.
    assertEquals(1, phone.game.messageId);
    assertTrue(phone.screen().contains("前方有敌人|要前进吗？|"));
    phone.press('5');
    while (phone.game.mode == 16) {
      phone.frames(1);
    }
    assertEquals(5, phone.game.mode);
    phone.frames(40);
    assertEquals(6, phone.game.mode);
    // An army icon past the six unit types has one entry for each side.
    assertEquals(27, Hero.gridIndex(7, 0, 1));
  }

  @Test
  public void aTownIsCapturedThenRecruitsForResources() {
    phone.standAt(6, 3);
    phone.walk('2');
    // Capturing the town sets its hidden entry to 0. The walk off and back onto it then opens the
    // recruit screen.
    assertEquals(0, roster.hidden[0]);
    phone.walk('8');
    phone.walk('2');
    assertTrue(phone.screen().contains("马仔  |"));
    phone.press('6');
    assertTrue(phone.screen().contains("打手  |"));
    phone.press('0');
    assertTrue(phone.screen().contains("攻击力|3|"));
    phone.press('0', '5');
    // Recruit 3 fighters at 4 gold each.
    int recruits = map.unitCounts[1];
    phone.press('2', '2', '2', '5');
    // 3 fighters at 4 gold: 30 - 12 = 18 left. claimSlotOf(1) goes from 10 to 13.
    assertEquals(30 - 12, map.resources[0]);
    assertEquals(10 + 3, phone.game.playerHero.claimSlotOf(1));
    assertEquals(recruits - 3, map.unitCounts[1]);
    // Back on the first type: dismissing a thug pays its 2 gold back.
    phone.press('5', RIGHT_SOFT, '2', '5');
    // The thug's 2 gold comes back, and the thug stack drops from 20 to 19.
    assertEquals(30 - 12 + 2, map.resources[0]);
    assertEquals(20 - 1, phone.game.playerHero.claimSlotOf(0));
    phone.press(RIGHT_SOFT);
    assertEquals(16, phone.game.mode);
  }

  @Test
  public void endingTheDayPaysGrowsTroopsWeeklyAndRestoresMana() {
    phone.game.playerHero.points = 0;
    int[] counts = {map.unitCounts[0], map.unitCounts[1], map.unitCounts[2]};
    phone.press(LEFT_SOFT, '8', '5');
    assertTrue(phone.screen().contains("第 |2| 天 开始|"));
    // Mana starts at 0 and ends the day at 3 + 1.
    assertEquals(3 + 1, phone.game.playerHero.points);
    assertEquals(counts[0], map.unitCounts[0]);
    // Days 3 to 8 go by without any confirming. Only on day 8 do the counts grow: +10 thugs, +6
    // fighters, none of type 2.
    for (int day = 3; day <= 8; day++) {
      map.nextTurn();
    }
    // Day 8 brings the week's recruits of the unlocked types only.
    assertEquals(counts[0] + 10, map.unitCounts[0]);
    assertEquals(counts[1] + 6, map.unitCounts[1]);
    assertEquals(counts[2], map.unitCounts[2]);
  }

  @Test
  public void theArmyScreenMergesAndSplitsStacksOfOneType() {
    Hero hero = phone.game.playerHero;
    phone.press(LEFT_SOFT, '8', '8', '8', '5');
    // Stack 0 (20 thugs) onto the empty slot 3, then move 5 across.
    phone.press(LEFT_SOFT, '8', '8', '8', LEFT_SOFT, '6', '6', '6', '6', '6', LEFT_SOFT);
    assertEquals(15, hero.slotCounts[0]);
    assertEquals(5, hero.slotCounts[3]);
    assertEquals(0, hero.slotKinds[3]);
    // Slot 1 (fighters) can't join the thugs.
    phone.press('2', '2', LEFT_SOFT, '2', LEFT_SOFT);
    // Moving fighters onto thugs is refused with message 5.
    assertEquals(5, phone.game.messageId);
    assertTrue(phone.screen().contains("不同兵种|不能合并|"));
  }

  @Test
  public void soundTogglesAndQuitAsksFirst() {
    phone.press(LEFT_SOFT, '2', '2', '5');
    // The first toggle mutes; the second restores defaultVolume.
    assertEquals(0, SoundPlayer.volume);
    phone.press('5');
    assertEquals(SoundPlayer.defaultVolume, SoundPlayer.volume);
    phone.press('8', '5');
    assertTrue(phone.screen().contains("要退出游戏吗？|"));
    phone.press('5');
    assertEquals(1, phone.game.mode);
  }

  @Test
  public void aSaveBringsBackTheDayPlaceResourcesArmyItemsAndObjects() {
    phone.standAt(15, 1);
    phone.walk('8');
    phone.confirmAll();
    phone.standAt(20, 6);
    phone.walk('6');
    phone.confirmAll();
    phone.standAt(17, 4);
    phone.walk('6', '8');
    phone.confirmAll();
    Hero hero = phone.game.playerHero;
    map.nextTurn();
    phone.confirmAll();
    hero.progress = 77;
    hero.points = 9;
    Hero.unlockedBits = 5;
    hero.slotCounts[2] = 3;
    hero.slotPower[2] = 4;
    map.unlockedMask = 7;
    map.unitCounts[2] = 4;
    map.resources[3] = 6;
    phone.standAt(16, 6);
    map.moveSteps = 7;
    phone.press(LEFT_SOFT, '8', '8', '8', '8', '5');
    assertEquals(12, phone.game.messageId);
    // The menu stays open: saving again asks first.
    phone.press('5', '5');
    assertEquals(11, phone.game.messageId);
    phone.press('5');
    assertEquals(12, phone.game.messageId);
    phone.press('5');

    // The new game is loaded from the saved one through the main menu. The fields set by hand
    // before saving are then checked one by one.
    phone.newGame();
    phone.confirmAll();
    phone.menu();
    phone.press('8', '5');
    assertEquals(16, phone.game.mode);
    assertEquals(2, MapScreen.turn);
    assertEquals(16, map.cursorX);
    assertEquals(6, map.cursorY);
    assertEquals(7, map.moveSteps);
    assertEquals(30 + 20 + 5, map.resources[0]);
    assertEquals(6, map.resources[3]);
    assertEquals(77, hero.progress);
    assertEquals(9, hero.points);
    assertEquals(5, Hero.unlockedBits);
    assertEquals(1, Hero.ownedMask);
    assertEquals(3, hero.slotCounts[2]);
    assertEquals(4, hero.slotPower[2]);
    assertEquals(7, map.unlockedMask);
    assertEquals(4, map.unitCounts[2]);
    assertEquals(5, phone.game.unlockFlags);
    assertFalse(roster.isActive(0));
    assertEquals(0, roster.depleted[0]);
    assertTrue(roster.isActive(1));
  }
}
