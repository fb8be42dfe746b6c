/*
 * Decodes one sprite animation set from a binary stream and draws its frames into the shared
 * off-screen graphics of GameCanvas. read fills the region table, the per-frame part lists, the
 * per-frame offset slots and the point sets. It must run before loadImage, which attaches an image
 * chosen by the stored image id. drawFrame then composes a frame from its parts, and getX and getY
 * read point-set anchors.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FrameSet {
   Image image;
   int imageId = -1;
   /**
    * Four unsigned bytes per region: source x, y, width and height within the image, so each value
    * is limited to 0–255.
    */
   byte[] regions;
   /**
    * Eight bytes per frame: the first four are read when the frame's flag has bit 0x80, the last
    * four when it has 0x40, and any slot not read stays zero.
    */
   byte[] offsets;
   /**
    * Each frame is a run of 4-byte parts: region index, transform code, and signed x and y offsets
    * from the draw point.
    */
   byte[][] frames;
   /**
    * Signed x,y byte pairs, one pair per point in the set.
    */
   byte[][] anchors;
   byte[] pointCounts;
   byte[] flags;
   /**
    * Four short slots are reserved per point set, at index set * 4 + j.
    */
   short[] points;

   /**
    * Returns the number of bytes consumed, so the caller can advance past this block; every array
    * is sized from the counts read just before it.
    */
   public int read(DataInputStream dis) throws Exception {
      int total = 0;
      imageId = dis.readUnsignedShort();
      total += 2;
      int regionCount = dis.readUnsignedShort();
      total += 2;
      regions = new byte[regionCount * 4];
      dis.readFully(regions, 0, regionCount * 4);
      total += regionCount * 4;
      int frameCount = dis.readUnsignedShort();
      total += 2;
      offsets = new byte[frameCount * 8];
      frames = new byte[frameCount][];
      for (int i = 0; i < frameCount; i++) {
         // The first byte of each frame header is read and discarded.
         dis.readUnsignedByte();
         int flags = dis.readUnsignedByte();
         int partCount = dis.readUnsignedByte();
         total += 3;
         int blockLen = partCount * 4;
         frames[i] = new byte[blockLen];
         dis.readFully(frames[i], 0, blockLen);
         total += blockLen;
         if ((flags & 0x80) != 0) {
            dis.readFully(offsets, i * 8, 4);
            total += 4;
         }
         if ((flags & 0x40) != 0) {
            dis.readFully(offsets, i * 8 + 4, 4);
            total += 4;
         }
      }
      int pointSetCount = dis.readUnsignedShort();
      total += 2;
      pointCounts = new byte[pointSetCount];
      anchors = new byte[pointSetCount][];
      flags = new byte[pointSetCount];
      points = new short[pointSetCount * 4];
      for (int i = 0; i < pointSetCount; i++) {
         int blockLen = dis.readUnsignedByte();
         int pointCount = dis.readUnsignedByte();
         total += 2;
         pointCounts[i] = (byte) pointCount;
         anchors[i] = new byte[pointCount * 2];
         dis.readFully(anchors[i], 0, pointCount * 2);
         total += pointCount * 2;
         flags[i] = (byte) dis.readUnsignedByte();
         total++;
         // blockLen counts the point-count byte, the anchor pairs and the flag byte; the rest are
         // shorts, e.g. blockLen 8 with one point gives 8 - 1 - 2 - 1 = 4 bytes, so two shorts.
         int pointDataLen = blockLen - 1 - (pointCount * 2) - 1;
         int pointVals = pointDataLen / 2;
         for (int j = 0; j < pointVals; j++) {
            points[i * 4 + j] = dis.readShort();
            total += 2;
         }
      }
      return total;
   }

   /**
    * Ids 23 to 26 attach one of the images GameCanvas already holds; any other id leaves image
    * unchanged and still returns true.
    */
   boolean loadImage() {
      try {
         switch (imageId) {
            case 23:
               image = GameCanvas.sandImage;
               break;
            case 24:
               image = GameCanvas.miscImage;
               break;
            case 25:
               image = GameCanvas.princeImage;
               break;
            case 26:
               image = GameCanvas.sandmanImage;
         }
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Returns -1 when the set or point index is out of range; a stored anchor can itself be
    * negative.
    */
   public int getY(int pointSet, int index) {
      if (pointSet < 0 || pointSet >= this.pointCounts.length) {
         return -1;
      } else if (index < 0 || index >= this.pointCounts[pointSet]) {
         return -1;
      } else {
         return this.anchors[pointSet][index * 2 + 1];
      }
   }

   public int getX(int pointSet, int index) {
      if (pointSet < 0 || pointSet >= this.pointCounts.length) {
         return -1;
      } else if (index < 0 || index >= this.pointCounts[pointSet]) {
         return -1;
      } else {
         return this.anchors[pointSet][index * 2];
      }
   }

   public void drawFrame(int drawX, int drawY, boolean flipX, boolean flipY, int frameIndex) {
      if (this.image == null) {
         return;
      }
      // frameIndex is not range-checked and must be below the frame count read by read.
      byte[] frameData = this.frames[frameIndex];
      int imgW = this.image.getWidth();
      int imgH = this.image.getHeight();

      for (int i = 0; i < frameData.length; i += 4) {
         int regionIndex = frameData[i] & 255;
         int transform = frameData[i + 1] & 255;
         int srcX = this.regions[regionIndex * 4] & 255;
         int srcY = this.regions[regionIndex * 4 + 1] & 255;
         int width = this.regions[regionIndex * 4 + 2] & 255;
         int height = this.regions[regionIndex * 4 + 3] & 255;
         int posX = drawX;
         int posY = drawY;
         // Flipping mirrors the part's offset and toggles the matching transform bit; e.g. offset
         // 3 and width 10 drawn normally span drawX+3..drawX+13, flipped they span
         // drawX-13..drawX-3, via the width subtraction below.
         if (flipX) {
            posX = drawX - frameData[i + 2];
            transform ^= 1;
         } else {
            posX = posX + frameData[i + 2];
         }
         if (flipY) {
            posY = drawY - frameData[i + 3];
            transform ^= 2;
         } else {
            posY = posY + frameData[i + 3];
         }
         int drawW;
         int drawH;
         // Bit 4 swaps axes, so the drawn box is height wide and width tall, and the mirror
         // corrections use the swapped sizes.
         if ((transform & 4) != 0) {
            if ((transform & 1) == 0) {
               posX -= height;
            }
            if ((transform & 2) != 0) {
               posY -= width;
            }
            drawW = height;
            drawH = width;
         } else {
            if ((transform & 1) != 0) {
               posX -= width;
            }
            if ((transform & 2) != 0) {
               posY -= height;
            }
            drawW = width;
            drawH = height;
         }
         int spriteTransform;
         // Maps the 3-bit code to the transform argument of drawRegion.
         switch (transform) {
            case 1:
               spriteTransform = Sprite.TRANS_MIRROR;
               break;
            case 2:
               spriteTransform = Sprite.TRANS_MIRROR_ROT180;
               break;
            case 3:
               spriteTransform = Sprite.TRANS_ROT180;
               break;
            case 4:
               spriteTransform = Sprite.TRANS_ROT90;
               break;
            case 5:
               spriteTransform = Sprite.TRANS_MIRROR_ROT270;
               break;
            case 6:
               spriteTransform = Sprite.TRANS_MIRROR_ROT90;
               break;
            case 7:
               spriteTransform = Sprite.TRANS_ROT270;
               break;
            default:
               spriteTransform = Sprite.TRANS_NONE;
         }
         // Only the source size is trimmed to the image; drawW and drawH keep the untrimmed size
         // for the visibility test and the clip.
         if (srcX + width > imgW) {
            width = imgW - srcX;
         }
         if (srcY + height > imgH) {
            height = imgH - srcY;
         }
         // Parts wholly outside the buffer are skipped; the clip is the visible part of the drawn
         // box and stays set after the loop.
         if (width > 0 && height > 0 && posY + drawH >= 0 && posY < GameCanvas.BUFFER_HEIGHT
                 && posX + drawW >= 0 && posX < GameCanvas.BUFFER_WIDTH) {
            int minX = Math.max(posX, 0);
            int minY = Math.max(posY, 0);
            int clipW = Math.min(GameCanvas.BUFFER_WIDTH - minX, drawW);
            int clipH = Math.min(GameCanvas.BUFFER_HEIGHT - minY, drawH);
            GameCanvas.graphics.setClip(minX, minY, clipW, clipH);
            GameCanvas.graphics.drawRegion(this.image, srcX, srcY, width, height, spriteTransform,
                    posX, posY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

}
