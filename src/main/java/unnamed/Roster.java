package unnamed;

import java.io.DataInputStream;

/**
 * The map's objects. Objects from fixedCount to totalCount lie under a fixed object and start when
 * it finishes. Which objects are still active is the one thing a save keeps of them (slots); build
 * works out the rest from it.
 */
public class Roster {
  /** Four bytes an object: y, x, kind, param. */
  public byte[] data;
  public int fixedCount;
  public int totalCount;
  /** Bit i (i & 7 of byte i >> 3) is set while object i is active. */
  public byte[] slots = new byte[20];
  /** Movement cost of each tile id, 0 where it can't be entered. */
  public byte[] tileCosts = new byte[64];
  /** Objects of each kind: sizes[kind - 1]. */
  public byte[] sizes = new byte[12];

  // Per kind, indexed by param.
  public byte[] goldYield;
  public byte[] woodYield;
  public byte[] ironYield;
  public byte[] gemYield;
  /** A mine's resource; depleted is 0 once the mine is captured. */
  public byte[] kindIds;
  public byte[] depleted;
  public byte[] itemIds;
  /** An army's record in /f, and its sprite group. */
  public byte[] unitIds;
  public byte[] iconIds;
  /** A dialogue's entry in /t. */
  public byte[] pageIds;
  /** Below 10 a unit type to unlock, else gold. */
  public short[] bonusValues;
  /** A switch's tile and the tile id it gets. */
  public byte[] posX;
  public byte[] posY;
  public byte[] tileIds;
  /** 0 once a town is captured. */
  public byte[] hidden;

  /**
   * Reads from the open archive: fixedCount and totalCount (a byte each), the objects (4 bytes
   * each), the 64 tile costs, the 12 kind sizes, then per kind its bytes: gold, wood, iron and gem
   * yields; mine kindIds; itemIds; army unitIds then iconIds; pageIds; bonusValues (shorts);
   * switch posX, posY then tileIds.
   */
  public Roster() {
    DataInputStream input = GameScreen.resourceStream;
    try {
      fixedCount = input.readUnsignedByte();
      totalCount = input.readUnsignedByte();
      data = read(input, totalCount << 2);
      input.readFully(tileCosts);
      input.readFully(sizes);
      goldYield = read(input, sizes[0]);
      woodYield = read(input, sizes[1]);
      ironYield = read(input, sizes[2]);
      gemYield = read(input, sizes[3]);
      kindIds = read(input, sizes[4]);
      depleted = new byte[sizes[4]];
      itemIds = read(input, sizes[5]);
      unitIds = read(input, sizes[6]);
      iconIds = read(input, sizes[6]);
      pageIds = read(input, sizes[7]);
      bonusValues = new short[sizes[8]];
      for (int i = 0; i < sizes[8]; i++) {
        bonusValues[i] = input.readShort();
      }
      posX = read(input, sizes[9]);
      posY = read(input, sizes[9]);
      tileIds = read(input, sizes[9]);
      hidden = new byte[sizes[11]];
    } catch (Exception ignored) {
    }
  }

  private static byte[] read(DataInputStream input, int count) throws java.io.IOException {
    byte[] bytes = new byte[count];
    input.readFully(bytes);
    return bytes;
  }

  public boolean isActive(int i) {
    return (slots[i >> 3] & 1 << (i & 7)) != 0;
  }

  public void remove(int i) {
    slots[i >> 3] &= ~(1 << (i & 7));
  }

  /** Every object active again, as shipped. */
  public void reset() {
    for (int i = 0; i < slots.length << 3; i++) {
      if (i < totalCount) {
        slots[i >> 3] |= 1 << (i & 7);
      } else {
        remove(i);
      }
    }
  }

  /**
   * The fixed object on that tile, or -1. Captured mines and towns stay there after their removal,
   * since they can be visited again.
   */
  public int indexAt(int x, int y) {
    for (int i = 0; i < fixedCount; i++) {
      int kind = data[(i << 2) + 2];
      if (data[i << 2] == y && data[(i << 2) + 1] == x && (isActive(i) || kind == 5 || kind == 12)) {
        return i;
      }
    }
    return -1;
  }

  /** What the active bits imply: captured mines and towns, and the tiles that used switches set. */
  public void build(TileMap tileMap) {
    tileMap.setTile(0, 0);
    for (int i = 0; i < totalCount; i++) {
      int param = data[(i << 2) + 3];
      byte active = (byte) (isActive(i) ? 1 : 0);
      switch (data[(i << 2) + 2]) {
        case 5:
          depleted[param] = active;
          break;
        case 10:
          if (active == 0) {
            tileMap.setTile(posX[param], posY[param], tileIds[param]);
          }
          break;
        case 12:
          hidden[param] = active;
          break;
      }
    }
  }
}
