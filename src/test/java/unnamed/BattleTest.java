package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
  private static Phone phone;
  private Hero player;
  private Hero enemy;

  @BeforeClass
  public static void launch() throws Exception {
    phone = new Phone();
  }

  @Before
  public void newGame() {
    phone.newGame();
    phone.confirmAll();
    player = phone.game.playerHero;
    enemy = phone.game.enemyHero;
    Hero.unlockedBits = 0;
  }

  /** Walks into the army standing at (x, y) from the tile above it and confirms the battle. */
  private void fight(int x, int y) {
    phone.standAt(x, y - 1);
    phone.press('8', '5', '5');
    while (phone.game.mode != 6) {
      phone.frames(1);
    }
    phone.frames(1);
    phone.confirmAll();
  }

  /** Moves the battle cursor from where it is by (dx, dy) cells. */
  private void cursor(int dx, int dy) {
    for (; dx > 0; dx--) phone.press('6');
    for (; dx < 0; dx++) phone.press('4');
    for (; dy > 0; dy--) phone.press('8');
    for (; dy < 0; dy++) phone.press('2');
  }

  private void endTurn() {
    phone.press(LEFT_SOFT, '5');
    phone.frames(6);
  }

  /** Skills are the third command once learned; the cursor goes from (0, 1) to the target. */
  private void skillOn(int x, int y) {
    phone.press('5', '8', '8', '5');
    cursor(x, y - 1);
    phone.press('5');
  }

  @Test
  public void aWinShowsTheExperienceAndTheArmyLeavesTheMap() {
    fight(15, 5);
    assertTrue(phone.screen().contains("20|10|8|10|8|"));
    enemy.slotCounts[0] = 1;
    enemy.slotKinds[1] = 0x1f;
    Hero.unlockedBits = 1;
    skillOn(7, 1);
    // Experience is the health the enemy began with: 10 + 8 thugs of 5.
    assertEquals(9, phone.game.messageId);
    assertTrue(phone.screen().contains("战斗胜利！！|获得经验值|90|！|"));
    assertEquals(90, player.progress);
    assertEquals(player.getStat(0) - 10, player.points);
    phone.press('5');
    assertEquals(16, phone.game.mode);
    assertFalse(phone.game.roster.isActive(10));
    // The leather coat lay under the army.
    assertTrue(phone.screen().contains("获得|皮衣   |！|"));
  }

  @Test
  public void aLevelGainedIsShownWithTheNewLevel() {
    fight(12, 9);
    enemy.slotCounts[0] = 1;
    enemy.slotCounts[1] = 1;
    Hero.unlockedBits = 1 << 1;
    // Skill 1 strikes every enemy stack.
    skillOn(7, 1);
    assertEquals(8, phone.game.messageId);
    assertTrue(phone.screen().contains("获得经验值|106|！|刘备等级--|2|！|"));
    assertEquals(2, player.level);
    assertEquals(6, player.progress);
  }

  @Test
  public void losingEveryStackEndsTheGame() {
    fight(15, 5);
    for (int i = 0; i < 5; i++) {
      player.slotCounts[i] = 1;
      player.slotPower[i] = 1;
    }
    for (int turn = 0; turn < 10 && !phone.game.inSubScreen; turn++) {
      endTurn();
    }
    assertEquals(7, phone.game.messageId);
    assertTrue(phone.screen().contains("全军覆没|"));
    phone.press('5');
    assertEquals(19, phone.game.mode);
    // The army stays, and what lies under it stays hidden.
    assertTrue(phone.game.roster.isActive(10));
    assertFalse(phone.game.inSubScreen);
    phone.press(RIGHT_SOFT);
    assertEquals(1, phone.game.mode);
  }

  @Test
  public void aRetreatAsksFirstThenEndsTheGame() {
    fight(15, 5);
    phone.press(LEFT_SOFT, '8', '5');
    assertTrue(phone.screen().contains("真的撤退么？|"));
    phone.press(RIGHT_SOFT);
    assertFalse(phone.game.inSubScreen);
    assertEquals(6, phone.game.mode);
    phone.press(LEFT_SOFT, '8', '5', '5');
    assertEquals(19, phone.game.mode);
    phone.frames(1);
    assertTrue(phone.screen().contains("我的梦想|"));
  }

  @Test
  public void beatingTheLastArmyShowsTheEndingThenTheMainMenu() {
    fight(20, 18);
    assertEquals(1, enemy.heroId);
    enemy.slotCounts[0] = 1;
    enemy.slotCounts[1] = 1;
    Hero.unlockedBits = 1 << 1;
    skillOn(7, 1);
    phone.press('5');
    assertEquals(18, phone.game.mode);
    phone.frames(300);
    assertTrue(phone.screen().contains("～  终  ～|"));
    phone.press(RIGHT_SOFT);
    assertEquals(1, phone.game.mode);
  }

  @Test
  public void movesKeepToTheMoveRangeAndFreeCellsAndMeleeToNeighbours() {
    fight(15, 5);
    // Thugs move 2: three cells is too far, a held cell is refused.
    phone.press('5', '5');
    cursor(3, 0);
    phone.press('5');
    assertEquals(2, phone.game.messageId);
    phone.press('5');
    cursor(-3, 1);
    phone.press('5');
    assertTrue(phone.game.inSubScreen);
    phone.press('5');
    cursor(2, -1);
    phone.press('5');
    assertFalse(phone.game.inSubScreen);
    // The stack has acted: 5 on it no longer opens its commands.
    phone.press('5');
    assertFalse(phone.screen().contains("移动|"));
    // The fighters (melee) can't reach the enemy across the field.
    phone.press('4', '4', '8', '5', '8', '5');
    cursor(7, -1);
    phone.press('5');
    assertEquals(3, phone.game.messageId);
  }

  @Test
  public void rangedDamageAddsTheHeroAndTakesTheFrontUnitsHealthFirst() {
    fight(15, 5);
    enemy.slotCounts[1] = 10;
    // 3 shows a stack's stats: the slingers' melee and ranged defences differ.
    phone.press('8', '8', '3');
    assertTrue(phone.screen().contains("普通防御|1|远程防御|2|移动距离|2|"));
    // The slingers (row 3) step to (2, 3); the enemy closes in to (5, 1) and (5, 2).
    phone.press('0', '5', '5');
    cursor(2, 0);
    phone.press('5');
    endTurn();
    // 8 slingers of ranged attack 3, with the hero's magic attack 4, against ranged defence 1:
    // 8 * 6 = 48 of the 10 thugs' 50 health, leaving 1 thug with 2.
    phone.press('5', '8', '5');
    cursor(3, -1);
    phone.press('5');
    assertEquals(1, enemy.slotCounts[1]);
    assertEquals(2, enemy.slotPower[1]);
    assertFalse(phone.game.inSubScreen);
  }

  @Test
  public void theEnemyClosesInThenAttacks() {
    fight(15, 5);
    for (int turn = 0; turn < 4; turn++) {
      endTurn();
    }
    // 10 thugs of attack 2 against defence 1 plus the hero's 3: 1 a unit, 10 in all.
    assertEquals(18, player.slotCounts[0]);
    assertEquals(5, player.slotPower[0]);
    // 8 thugs on the fighters (defence 2 plus 3): 8 of 80.
    assertEquals(9, player.slotCounts[1]);
    assertEquals(8, player.slotPower[1]);
  }
}
