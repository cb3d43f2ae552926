/*
 * Tracks a hero's level, experience and five troop slots, next to static tables of units, stat
 * grid, items and bonuses that every hero shares. The read methods fill those tables from a data
 * stream, and they must run before loadHero, getStat or drawUnit use them. loadHero reads one hero
 * record from resource "/f" and sets each slot's power from unitHealth. A stat is the grid base
 * plus the grid step times level, plus the level of an owned item tied to that stat. Slot kind
 * 0x1f marks an empty slot.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Hero {

  public int level = 1;
  public int points = 20;
  public int flag;
  public int extra = 0;
  /**
   * Bit i set means item i is owned. It is static, so all heroes share one set of items.
   */
  public static int ownedMask = 0;
  public boolean isFriendly = true;
  public int heroId;

  /**
   * Parallel per-slot arrays: unit kind (0x1f when empty), troop count and power.
   */
  public byte[] slotKinds;
  public short[] slotCounts;
  public short[] slotPower;

  public int progress = 0;
  public int gainedLevels;

  public static int unitCount;
  public static short[] unitHealth;
  public static byte[] unitType;
  public static byte[] unitAttackKind;
  public static short[] unitAttackMelee;
  public static short[] unitDefense;
  public static short[] unitAttackRanged;
  public static short[] unitDefenseRemote;
  public static byte[] unitRange;
  public static byte[] unitExtra;
  public static byte[] unitMoveRange;
  public static short[] unitCost;
  public static byte[] unitFlag;
  public static byte[] unitSkills;
  /**
   * Two-character labels, where label n starts at character 2n. drawStatus uses offsets 0 through
   * 14.
   */
  public static String labelText = "法力攻击防御魔攻魔防体力等级经验";
  public static String attackLabels = "普通攻击远程攻击";

  public static int gridWidth;
  public static byte[] gridBase;
  public static byte[] gridStep;

  public static int itemCount;
  public static byte[] itemKind;
  public static byte[] itemSlot;
  public static byte[] itemLevel;

  public static int bonusCount;
  public static byte[] bonusThreshold;
  public static short[] bonusValue;
  public static byte[] bonusType;
  public static int unlockedBits = 0;

  public Hero() {
    slotKinds = new byte[5];
    slotCounts = new short[5];
    slotPower = new short[5];
  }

  /**
   * Experience is divided by the level first, and every 100 progress points make one level. For
   * example, at level 2 with progress 90, a delta of 250 becomes 125. That gives 215, so progress
   * becomes 15, gainedLevels 2 and level 4. Level 0 skips the division.
   */
  public void gainExperience(int delta) {
    if (level != 0) {
      delta /= level;
    }
    int next = delta + progress;
    progress = next % 100;
    gainedLevels = (next - progress) / 100;
    level += gainedLevels;
    for (int i = 0; i < bonusCount; i++) {
      if (level >= bonusThreshold[i]) {
        if (unlockedBits != 0) {
          unlockedBits |= 1 << i;
        }
      }
    }
  }

  /**
   * Kinds below 6 are equipment. The item is marked owned, and then only the highest-level owned
   * item of each kind keeps its bit. The return is nonzero if the new item kept its bit and 0 if a
   * better one of its kind is owned. For example, owning item 2 (kind 1, level 3) and equipping
   * item 5 (kind 1, level 5) clears bit 2 and returns 32. Kind 6 sets the unlockedBits bit named
   * by its level field. Kind 6 and any other non-equipment kind return -1.
   */
  public int equipItem(int itemIndex) {
    if (itemKind[itemIndex] < 6) {
      byte kind = itemKind[itemIndex];
      byte level = itemLevel[itemIndex];
      ownedMask |= 1 << itemIndex;
      int mask = ownedMask;
      // mask is shifted right once per item, so its bit 0 always stands for item i.
      for (int i = 0; i < itemCount; i++) {
        if ((mask & 1) != 0) {
          if (kind == itemKind[i]) {
            if (level > itemLevel[i]) {
              ownedMask &= ~(1 << i);
            } else if (level < itemLevel[i]) {
              level = itemLevel[i];
              mask = ownedMask;
              // A better item was found, so the scan restarts from item 0 with the higher level
              // and the refreshed mask, which is not shifted before item 0 is tested.
              i = -1;
              continue;
            }
          }
        }
        mask >>= 1;
      }
      return ownedMask & 1 << itemIndex;
    }
    if (itemKind[itemIndex] == 6) {
      unlockedBits |= 1 << itemLevel[itemIndex];
      // A delta of 0 leaves level and progress as they are and only reruns the bonus threshold
      // loop.
      gainExperience(0);
    }
    return -1;
  }

  /**
   * Any slot with a count of zero or less, or a kind of 0x1f or more, becomes the empty marker
   * with count 0.
   */
  public void clampSlots() {
    for (int i = 0; i < 5; i++) {
      if (slotCounts[i] <= 0) {
        slotCounts[i] = 0;
        slotKinds[i] = 0x1f;
      } else if (slotKinds[i] >= 0x1f) {
        slotCounts[i] = 0;
        slotKinds[i] = 0x1f;
      }
    }
  }

  /**
   * Level and progress come from game.playerHero, and the points figure comes from this hero. Stat
   * rows start at y 25 and are 14 pixels apart. Anchor 20 is TOP plus LEFT.
   */
  public void drawStatus(Graphics g, GameScreen game) {
    int x = 3;
    int y = 3;
    game.drawTiles(g, 0, 0, 8, 8);
    g.setColor(0);

    x += 2;
    y += 2;
    int lineHeight = 14;

    g.drawSubstring("刘备  猪哥亮 周仓  黄忠  刘表  刘彰  众手下 提示  ", 0, 4, x, y, 20);
    g.drawSubstring(labelText, 12, 2, x + 30, y, 20);
    g.drawString(Integer.toString(game.playerHero.level), x + 58, y, 20);
    g.drawSubstring(labelText, 14, 2, 79, y, 20);
    g.drawString(Integer.toString(game.playerHero.progress), 107, y, 20);

    y = 25;
    g.drawSubstring(labelText, 0, 2, x, y, 20);
    g.drawString(new StringBuffer().append(points).append("/").append(game.playerHero.getStat(0)).toString(), x + 28, y, 20);
    y += lineHeight;

    for (int i = 1; i < 6; i++) {
      g.drawSubstring(labelText, i << 1, 2, x, y, 20);
      g.drawString(Integer.toString(game.playerHero.getStat(i)), x + 28, y, 20);
      y += lineHeight;
    }

    x = 55;
    y = 25;
    int mask = ownedMask;
    int index = 0;
    int slot = 0;

    for (; index < itemCount; index++) {
      if ((mask & 1) > 0) {
        // An item with slot s goes on row s-1, level with the stat it raises in calcStat (stat
        // s-1).
        slot = y + (itemSlot[index] - 1) * lineHeight;
        g.drawSubstring("木棍   铁棍   钢条   金项链  钻石戒指 白金手链 皮衣   天蚕宝衣 蛟皮宝衣 自行车  私家车  跑车   火油   ", index * 5, 5, x, slot, 20);
        g.drawString("+", x + 51, slot, 20);
        g.drawString(Integer.toString(itemLevel[index]), x + 58, slot, 20);
      }
      mask >>= 1;
    }
  }

  /**
   * Each record in resource "/f" is 13 bytes after one header byte: hero id, level, flag, then five
   * packed slot shorts.
   */
  public void loadHero(int hero) {
    int recordSize = 13;
    DataInputStream input = null;

    try {
      input = new DataInputStream("".getClass().getResourceAsStream("/f"));
      // Skips the header byte plus 13 bytes per earlier record, for example 27 bytes for hero 2.
      input.skipBytes(hero * recordSize + 1);
      heroId = input.readByte();
      if (hero == 0) {
        heroId = 0;
      }
      if (heroId >= 0) {
        isFriendly = true;
      } else {
        isFriendly = false;
      }
      level = input.readByte();
      flag = input.readByte();
      if (heroId >= 0) {
        // Negative hero ids keep the previous points value.
        points = getStat(0);
      }

      // Slot counts grow with screen width. At 128 pixels, positive ids add 16 per slot, negative
      // ids add 4, and id 0 adds nothing.
      int bonus = GameCanvas.screenWidth >> 3;
      int adjust = GameCanvas.screenWidth >> 5;

      for (int i = 0; i < 5; i++) {
        short packed = input.readShort();
        // Kind is the low 5 bits and count the next 6 bits, for example 0x0043 gives kind 3 and
        // count 2.
        slotKinds[i] = (byte) (packed & 0x1f);
        slotCounts[i] = (short) (packed >> 5 & 0x3f);
        if (heroId < 0) {
          slotCounts[i] += adjust;
        }
        if (heroId > 0) {
          slotCounts[i] += bonus;
        }
        // An empty kind clears the count even after the bonus was added.
        if (slotKinds[i] != 0x1f) {
          slotPower[i] = unitHealth[slotKinds[i]];
        } else {
          slotPower[i] = 0;
          slotCounts[i] = 0;
        }
      }
    } catch (Exception ignored) {
    } finally {
      try {
        input.close();
      } catch (Exception ignored) {
      }
    }
  }

  public int getStat(int stat) {
    return calcStat(heroId, stat, level);
  }

  /**
   * Returns the total count over the slots that hold unitId. Otherwise it empties the first slot
   * that is free or has zero count and returns 0. If every slot holds another unit with troops, it
   * returns -1.
   */
  public int claimSlotOf(int unitId) {
    int total = 0;
    for (int i = 0; i < 5; i++) {
      if (slotKinds[i] == unitId) {
        total += slotCounts[i];
      }
    }
    if (total > 0) {
      return total;
    }
    for (int i = 0; i < 5; i++) {
      if (slotKinds[i] == 0x1f || slotCounts[i] == 0) {
        slotKinds[i] = 0x1f;
        slotCounts[i] = 0;
        return 0;
      }
    }
    return -1;
  }

  /**
   * Adds amount, which may be negative, to the slots of unitId. A removal larger than a slot
   * empties that slot and carries the rest to the next matching slot. For example, slots of 5 and
   * 3 with amount -7 end as empty and 1. If no matching slot takes it, the original amount goes
   * into the first free slot as a byte, so 200 becomes -56 and the slot is cleared again.
   */
  public void addToSlot(int unitId, int amount) {
    if (unitId == 0x1f) {
      return;
    }
    int pending = amount;
    for (int i = 0; i < 5; i++) {
      if (slotKinds[i] == unitId) {
        if (pending + slotCounts[i] >= 0) {
          slotCounts[i] += pending;
          if (slotCounts[i] <= 0) {
            slotKinds[i] = 0x1f;
            slotCounts[i] = 0;
          }
          return;
        }
        pending += slotCounts[i];
        slotCounts[i] = 0;
        slotKinds[i] = 0x1f;
      }
    }
    for (int i = 0; i < 5; i++) {
      if (slotKinds[i] == 0x1f || slotCounts[i] == 0) {
        slotKinds[i] = (byte) unitId;
        slotCounts[i] = (short) (byte) amount;
        if (slotCounts[i] <= 0) {
          slotKinds[i] = 0x1f;
          slotCounts[i] = 0;
        }
        return;
      }
    }
  }

  /**
   * The item bonus is replaced, not added: the last owned item whose slot equals stat+1 wins. For
   * example, base 10, step 3, level 4 and an item of level 2 give 2 + 10 + 12 = 24.
   */
  public static int calcStat(int heroId, int stat, int level) {
    byte itemBonus = 0;
    for (int i = 0; i < itemCount; i++) {
      if (stat + 1 == itemSlot[i] && (ownedMask & 1 << i) != 0) {
        itemBonus = itemLevel[i];
      }
    }
    return itemBonus + gridBase[heroId * gridWidth + stat] + gridStep[heroId * gridWidth + stat] * level;
  }

  /**
   * Reads a width byte, then two tables of width*6 bytes. Hero h's row starts at h*gridWidth.
   */
  public static void readGrid(DataInputStream data) {
    try {
      gridWidth = data.readUnsignedByte();
      gridBase = new byte[gridWidth * 6];
      gridStep = new byte[gridWidth * 6];
      data.readFully(gridBase);
      data.readFully(gridStep);
    } catch (Exception ignored) {
    }
  }

  /**
   * Each unit takes 22 bytes in this order, the last 4 being skill bytes. A stream error leaves
   * the tables partly filled.
   */
  public static void readUnits(DataInputStream data) {
    try {
      unitCount = data.readUnsignedByte();
      unitHealth = new short[unitCount];
      unitType = new byte[unitCount];
      unitAttackKind = new byte[unitCount];
      unitAttackMelee = new short[unitCount];
      unitDefense = new short[unitCount];
      unitAttackRanged = new short[unitCount];
      unitDefenseRemote = new short[unitCount];
      unitRange = new byte[unitCount];
      unitExtra = new byte[unitCount];
      unitMoveRange = new byte[unitCount];
      unitCost = new short[unitCount];
      unitFlag = new byte[unitCount];
      unitSkills = new byte[unitCount * 4];
      for (int i = 0; i < unitCount; i++) {
        unitHealth[i] = data.readShort();
        unitType[i] = data.readByte();
        unitAttackKind[i] = data.readByte();
        unitAttackMelee[i] = data.readShort();
        unitDefense[i] = data.readShort();
        unitAttackRanged[i] = data.readShort();
        unitDefenseRemote[i] = data.readShort();
        unitRange[i] = data.readByte();
        unitExtra[i] = data.readByte();
        unitMoveRange[i] = data.readByte();
        unitCost[i] = data.readShort();
        unitFlag[i] = data.readByte();
        data.readFully(unitSkills, i << 2, 4);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Groups 0 to 5 hold four entries (phase by side) and later groups hold two. For example, group
   * 2, phase 1, side 1 gives 11, and group 7, side 0 gives 26.
   */
  public static int gridIndex(int group, int phase, int side) {
    if (group < 6) {
      return group * 4 + (phase << 1) + side;
    }
    return 24 + (group - 6) * 2 + side;
  }

  /**
   * Ids of 0x1f or more are empty slots and draw nothing. Unit names are four characters each,
   * starting at id*4.
   */
  public static void drawUnit(Graphics g, Cell source, int x, int y, int id) {
    if (id >= 0x1f) {
      return;
    }
    g.setColor(0);
    g.drawSubstring("马仔  打手  弹弓队 高级打手骑手  坏鬼书生", id << 2, 4, x, y, 20);
    y += 14;
    g.drawString("体力", x, y, 20);
    g.drawString(Integer.toString(unitHealth[id]), x + 55, y + 2, 20);
    y += 14;
    g.drawSubstring(attackLabels, unitAttackKind[id] << 2, 4, x, y, 20);
    y += 14;
    g.drawString("攻击力", x, y, 20);
    // Attack kind 0 shows the melee value, and any other kind shows the ranged value.
    g.drawString(Integer.toString(unitAttackKind[id] == 0 ? unitAttackMelee[id] : unitAttackRanged[id]), x + 55, y + 2, 20);
    y += 14;
    g.drawString("攻击距离", x, y, 20);
    g.drawString(Integer.toString(unitRange[id]), x + 55, y + 2, 20);
    y += 14;
    g.drawString("普通防御", x, y, 20);
    g.drawString(Integer.toString(unitDefense[id]), x + 55, y + 2, 20);
    y += 14;
    g.drawString("远程防御", x, y, 20);
    g.drawString(Integer.toString(unitDefenseRemote[id]), x + 55, y + 2, 20);
    y += 14;
    g.drawString("移动距离", x, y, 20);
    g.drawString(Integer.toString(unitMoveRange[id]), x + 55, y + 2, 20);
  }

  /**
   * Each short holds kind in bits 12-14, slot in bits 7-11 and level in the low 7 bits. For
   * example, 0x1283 gives kind 1, slot 5 and level 3.
   */
  public static void readItems(DataInputStream data) {
    try {
      itemCount = data.readUnsignedByte();
      itemKind = new byte[itemCount];
      itemSlot = new byte[itemCount];
      itemLevel = new byte[itemCount];
      for (int i = 0; i < itemCount; i++) {
        int packed = data.readShort();
        itemKind[i] = (byte) (packed >> 12 & 7);
        itemSlot[i] = (byte) (packed >> 7 & 0x1f);
        itemLevel[i] = (byte) (packed & 0x7f);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Each int holds threshold in bits 17-23, value in bits 7-16 and type in the low 7 bits. The
   * count is a signed byte. The stream is closed afterwards, so this must be the last reader.
   */
  public static void readBonuses(DataInputStream data) {
    try {
      bonusCount = data.readByte();
      bonusThreshold = new byte[bonusCount];
      bonusValue = new short[bonusCount];
      bonusType = new byte[bonusCount];
      for (int i = 0; i < bonusCount; i++) {
        int packed = data.readInt();
        bonusThreshold[i] = (byte) (packed >> 17 & 0x7f);
        bonusValue[i] = (short) (packed >> 7 & 0x3ff);
        bonusType[i] = (byte) (packed & 0x7f);
      }
    } catch (Exception ignored) {
    }

    try {
      data.close();
    } catch (Exception ignored) {
    }
  }
}
