/*
 * A spawner covering a 2×2 tile block. When a tracked monster enters state 1, it adds monsters on
 * the free tiles around the block, and it drops any tracked monster in state 2 or 4.
 */
package entity;

import app.game.Game;
import app.game.GameMap;

public final class Spawner extends Sprite {
   //偏移顺序坐标（x，y）
   private byte[][] borderOffsets = { {0, -1}, {1, -1}, {0, 2}, {1, 2}, {-1, 0}, {-1, 1}, {2, 0}, {2, 1} };
   public short[] grid;
   Monster[] spawned;
   public Spawner(int id, int x, int y) {
      this.x = x;
      this.y = y;
      grid = new short[4];
      // The four tile indices of the block: top-left, its right neighbour, and the two tiles one
      // map row below.
      grid[0] = Sprite.tileIndex(this.x + 8, this.y + 8);
      grid[1] = (short)(grid[0] + 1);
      grid[2] = (short)(grid[0] + Game.map.mapCols);
      grid[3] = (short)(grid[2] + 1);
      spawned = new Monster[borderOffsets.length];
   }

   public final void reset() {  //记录的怪物进入状态1时在四周生成怪物，状态2或4时移除记录
      for (int i = 0; i < spawned.length; i++) {
         if (spawned[i] == null) continue;
         if (spawned[i].state == 1) {
            //四周位置未被阻挡时生成一个怪物
            for (int j = 0; j < 8; j++) {
               int px = x + GameMap.tileSize * borderOffsets[j][0] + 8;
               // Adding 8 centres each probe inside its border tile.
               int py = y + 8 + GameMap.tileSize * borderOffsets[j][1];
               if (!Sprite.isBlockedTile(px, py, false) && !isSpotTaken(px, py, false)) {
                  Game.monsters.addElement(new Monster(Sprite.tileIndex(px, py), (byte)6, (byte)1, false, (byte)(j / 2)));
               }
            }
            spawned[i] = null;
            // At most one spawn burst happens per call, since returning leaves the remaining slots
            // for later calls.
            return;
         }
         if (spawned[i].state == 2 || spawned[i].state == 4) {
            spawned[i] = null;
         }
      }
   }

}
