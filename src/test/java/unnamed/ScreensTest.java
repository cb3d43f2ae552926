/*
 * Drives the game through one shared Phone, pressing keys and running frames, then checks the
 * mode, other state fields and the text the last frame drew. Most tests begin with menu(), because
 * the game's state carries over from one test to the next. The last two tests skip the menu: one
 * pauses and resumes the MIDlet, and one feeds the archive readers a stream that gives one byte
 * per read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.RIGHT_SOFT;

import game.Gamelet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {
  /**
   * Built once in launch and shared by every test, so each test must reset what it relies on.
   */
  private static Phone phone;

  @BeforeClass
  public static void launch() throws Exception {
    phone = new Phone();
  }

  @Test
  public void splashThenTitleWithBlinkingPrompt() {
    phone.menu();
    phone.game.setState(60);
    // The splash runs through modes 60, 61 and 62 to the title, mode 0, and these frame counts are
    // where each change is expected.
    phone.frames(21);
    assertEquals(61, phone.game.mode);
    phone.frames(13);
    assertEquals(62, phone.game.mode);
    phone.frames(20);
    assertEquals(0, phone.game.mode);
    phone.frames(1);
    assertTrue(phone.screen().contains("按任意键开始"));
    // Four frames later the prompt is gone, so it blinks rather than staying up.
    phone.frames(4);
    assertFalse(phone.screen().contains("按任意键开始"));
    phone.press('1');
    assertEquals(1, phone.game.mode);
    assertTrue(phone.screen().contains("新的开始|继续征程|游戏说明|关  于|退出游戏|"));
  }

  @Test
  public void menuMovesWithinItsEntriesAndHelpPages() {
    phone.menu();
    // Up from the first entry stays there; two down reach Help.
    phone.press('2', Phone.DOWN, '8', '5');
    assertEquals(4, phone.game.mode);
    assertTrue(phone.screen().contains("游戏说明|"));
    assertTrue(phone.screen().contains("(1/3)"));
    // Left on the first help page keeps it there, and the third right press below stays on page 3
    // of 3.
    phone.press('4');
    assertTrue(phone.screen().contains("(1/3)"));
    phone.press('6', '6', '6');
    assertTrue(phone.screen().contains("战斗中："));
    assertTrue(phone.screen().contains("(3/3)"));
    phone.press('4');
    assertTrue(phone.screen().contains("(2/3)"));
    phone.press(RIGHT_SOFT);
    assertEquals(1, phone.game.mode);
  }

  @Test
  public void aboutShowsTheInfoAndGoesBack() {
    phone.menu();
    phone.press('8', '8', '8', '5');
    assertEquals(3, phone.game.mode);
    assertTrue(phone.screen().contains("版本：V1.0|"));
    phone.press(RIGHT_SOFT);
    assertEquals(1, phone.game.mode);
  }

  @Test
  public void continueWithNoSaveShowsMessage13() {
    phone.menu();
    // One down selects Continue, and the fresh in-memory store has no save, so message 13 comes up
    // until '5' closes it.
    phone.press('8', '5');
    assertEquals(13, phone.game.messageId);
    assertTrue(phone.screen().contains("没有存档|"));
    phone.press('5');
    assertFalse(phone.game.inSubScreen);
    assertEquals(1, phone.game.mode);
  }

  @Test
  public void newGameScrollsTheStoryUntilSkipped() {
    phone.menu();
    phone.press('5');
    assertEquals(17, phone.game.mode);
    // Thirty frames give the story time to draw its first line.
    phone.frames(30);
    assertTrue(phone.screen().contains("东汉末年，|"));
    phone.press(RIGHT_SOFT);
    assertEquals(16, phone.game.mode);
    phone.frames(1);
    assertTrue(phone.screen().contains("第 |1| 天 开始|"));
  }

  @Test
  public void theStoryMovesOnByItselfOnceScrolledAway() {
    phone.menu();
    phone.press('5');
    // With no key pressed, 400 frames are enough for the story to end by itself.
    phone.frames(400);
    assertEquals(16, phone.game.mode);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    phone.menu();
    // Five downs from the first of five entries still end on Exit, since the cursor stops at the
    // last entry.
    phone.press('8', '8', '8', '8', '8', '5');
    Field exiting = GameCanvas.class.getDeclaredField("exiting");
    exiting.setAccessible(true);
    assertTrue(exiting.getBoolean(phone.canvas));
  }

  @Test
  public void aResumeAfterAPauseShowsTheSameGame() throws Exception {
    GameCanvas running = Gamelet.instance.canvas;
    Gamelet.instance.pauseApp();
    // startApp is protected in MIDlet, so it is called by reflection.
    java.lang.reflect.Method startApp = Gamelet.class.getDeclaredMethod("startApp");
    startApp.setAccessible(true);
    startApp.invoke(Gamelet.instance);
    assertSame(running, Gamelet.instance.canvas);
  }

  @Test
  public void archiveReadersTakeWholeBlocksFromAStreamThatGivesOneByteAtATime() throws Exception {
    // The stream holds a count of three, three bytes, the grid data and then a marker int; reading
    // the marker last shows the readers took exactly their blocks even though each read returns at
    // most one byte.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(3);
    out.write(new byte[3]);
    out.writeByte(Hero.gridWidth);
    out.write(Hero.gridBase);
    out.write(Hero.gridStep);
    out.writeInt(0x12345678);
    GameScreen.resourceStream = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
      public int read(byte[] buffer, int offset, int length) throws java.io.IOException {
        return super.read(buffer, offset, Math.min(length, 1));
      }
    });
    new SoundPlayer(0);
    Hero.readGrid(GameScreen.resourceStream);
    assertEquals(0x12345678, GameScreen.resourceStream.readInt());
  }
}
