/*
 * Holds a picture in one of two forms and copies between them. The indexed form keeps a byte array
 * of palette indices plus an int palette. The mutable form owns an ARGB int buffer sized once at
 * construction. The blit methods clip a rectangle of an indexed source against both images, look
 * each index up in the source palette and write that colour into the mutable buffer, optionally
 * skipping index 0 and flipping. drawAt then passes the buffer to Graphics.drawRGB, cut to the
 * owning canvas's screen size. Every writing or drawing method returns at once when mutable is
 * false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class IndexedImage
{
  /**
   * Palette index per pixel, row-major with width entries per row; set only by the indexed
   * constructor and read from the source image during blits.
   */
  public byte[] pixelIndices;
  public int[] palette;
  /**
   * ARGB buffer of the mutable form, allocated with pixelCount entries; resize keeps width*height
   * within that count.
   */
  public int[] argbPixels;
  public int width;
  public int height;
  /**
   * Capacity of argbPixels, fixed when the buffer is allocated; it stays 0 in the indexed form.
   */
  public int pixelCount;
  public int frameIndex;
  /**
   * On a destination, makes blits leave pixels alone where the source index is 0, and makes drawAt
   * ask drawRGB to process alpha.
   */
  public boolean transparent;
  /**
   * True only for the form built by the size constructor; gates resize, clearPixels, the blits and
   * drawAt.
   */
  public boolean mutable;
  /**
   * Canvas whose screenWidth and screenHeight bound what drawAt draws.
   */
  private BaseCanvas surface;
  
  /**
   * Keeps the given index and palette arrays by reference, not copies, as a blit source;
   * argbPixels stays null and pixelCount 0.
   */
  public IndexedImage(BaseCanvas surface, byte[] pixelIndices, int[] palette, int width, int height, boolean transparent, int frameIndex)
  {
    this.surface = surface;
    this.pixelIndices = pixelIndices;
    this.palette = palette;
    this.width = width;
    this.height = height;
    this.frameIndex = frameIndex;
    this.mutable = false;
    this.transparent = transparent;
  }
  
  /**
   * Allocates a width*height ARGB buffer of zeros; with transparent set, pixels never written stay
   * at alpha 0 and so show nothing when drawn.
   */
  public IndexedImage(BaseCanvas surface, int width, int height, boolean transparent)
  {
    this.surface = surface;
    this.pixelCount = (width * height);
    this.argbPixels = new int[this.pixelCount];
    for (int i = 0; i < this.pixelCount; i++) {
      this.argbPixels[i] = 0;
    }
    this.width = width;
    this.height = height;
    this.mutable = true;
    this.transparent = transparent;
  }
  
  public void resize(int newWidth, int newHeight)
  {
    if (!this.mutable) {
      return;
    }
    // An area larger than the buffer keeps the width and cuts the height: with pixelCount 100,
    // resize(20, 10) asks for 200 and gets height 100 / 20 = 5.
    if (newWidth * newHeight > this.pixelCount) {
      newHeight = this.pixelCount / newWidth;
    }
    this.width = newWidth;
    this.height = newHeight;
  }
  
  public void clearPixels()
  {
    if (!this.mutable) {
      return;
    }
    // Only the current width*height prefix is cleared, so entries beyond a shrunk size keep their
    // old values.
    int count = this.width * this.height;
    for (int i = 0; i < count; i++) {
      this.argbPixels[i] = 0;
    }
  }
  
  // flipMode: 0 plain, 1 rows bottom to top, 2 each row mirrored, 3 both
  public void copyRegionFlipped(IndexedImage source, int destX, int destY, int copyWidth, int copyHeight, int srcX, int srcY, int flipMode)
  {
    if (!this.mutable) {
      return;
    }
    // Source rows are srcWidth entries apart in its index array; all source offsets below use it.
    int srcWidth = source.width;
    // Left overhang: drop the columns before x = 0 and start that many columns later in the
    // source, e.g. destX -2, copyWidth 10, srcX 0 becomes destX 0, copyWidth 8, srcX 2.
    if (destX < 0)
    {
      copyWidth += destX;
      srcX -= destX;
      destX = 0;
    }
    if (destY < 0)
    {
      copyHeight += destY;
      srcY -= destY;
      destY = 0;
    }
    // Trim so the copy ends at the destination's right and bottom edges; copyWidth becomes width -
    // destX when it would run past.
    if (destX + copyWidth >= this.width) {
      copyWidth -= destX + copyWidth - this.width;
    }
    if (destY + copyHeight >= this.height) {
      copyHeight -= destY + copyHeight - this.height;
    }
    // Then the same clipping against the source: a negative source start moves the destination
    // start forward, and the span is cut at the source's edges.
    if (srcX < 0)
    {
      destX -= srcX;
      copyWidth += srcX;
      srcX = 0;
    }
    if (srcY < 0)
    {
      destY -= srcY;
      copyHeight += srcY;
      srcY = 0;
    }
    if (srcX + copyWidth >= srcWidth) {
      copyWidth -= srcX + copyWidth - srcWidth;
    }
    if (srcY + copyHeight >= source.height) {
      copyHeight -= srcY + copyHeight - source.height;
    }
    // Only the width is tested; a height of zero or less leaves rowEnd at or before rowStart, so
    // none of the row loops runs.
    if (copyWidth <= 0) {
      return;
    }
    // rowStart and rowEnd are buffer offsets of the first and one-past-last destination rows;
    // srcOffset is the offset of the current source row and grows by srcWidth per row.
    int endRow = destY + copyHeight;
    int rowStart = destY * this.width;
    int rowEnd = endRow * this.width;
    int srcOffset = srcY * srcWidth;
    // Colours come from the source's palette and indices; the destination's own indexed fields are
    // not read.
    int[] colors = source.palette;
    byte[] indices = source.pixelIndices;
    int pos;
    int lineEnd;
    int srcPos;
    int colorIndex;
    // A flipMode outside 0 to 3 matches no branch and copies nothing. Each transparent loop is its
    // opaque twin that skips index 0.
    if (flipMode == 0)
    {
      if (!this.transparent)
      {
        while (rowStart < rowEnd)
        {
          pos = rowStart + destX;
          lineEnd = pos + copyWidth;
          srcPos = srcX + srcOffset;
          while (pos < lineEnd)
          {
            // Masking with 0xFF turns the signed byte into 0 to 255, so indices from 128 up don't
            // go negative.
            colorIndex = indices[(srcPos++)] & 0xFF;
            this.argbPixels[(pos++)] = colors[colorIndex];
          }
          srcOffset += srcWidth;
          
          rowStart += this.width;
        }
      }
      else {
        while (rowStart < rowEnd)
        {
          pos = rowStart + destX;
          lineEnd = pos + copyWidth;
          srcPos = srcX + srcOffset;
          while (pos < lineEnd)
          {
            colorIndex = indices[(srcPos++)] & 0xFF;
            if (colorIndex != 0) {
              this.argbPixels[pos] = colors[colorIndex];
            }
            pos++;
          }
          srcOffset += srcWidth;
          
          rowStart += this.width;
        }
      }
    }
    else if (flipMode == 2)
    {
      if (!this.transparent)
      {
        while (rowStart < rowEnd)
        {
          pos = rowStart + destX;
          lineEnd = pos + copyWidth;
          // Mirrored rows: start one past the right end of the source span and pre-decrement, so
          // with srcX 0 and copyWidth 3 a row reads source columns 2, 1, 0.
          srcPos = srcX + srcOffset + copyWidth;
          while (pos < lineEnd)
          {
            srcPos--;colorIndex = indices[srcPos] & 0xFF;
            this.argbPixels[(pos++)] = colors[colorIndex];
          }
          srcOffset += srcWidth;
          
          rowStart += this.width;
        }
      }
      else {
        while (rowStart < rowEnd)
        {
          pos = rowStart + destX;
          lineEnd = pos + copyWidth;
          srcPos = srcX + srcOffset + copyWidth;
          while (pos < lineEnd)
          {
            srcPos--;colorIndex = indices[srcPos] & 0xFF;
            if (colorIndex != 0) {
              this.argbPixels[pos] = colors[colorIndex];
            }
            pos++;
          }
          srcOffset += srcWidth;
          
          rowStart += this.width;
        }
      }
    }
    else if (flipMode == 1)
    {
      if (!this.transparent)
      {
        // Vertical flip: rowEnd moves up one row before each pass, so the first source row lands
        // on the last destination row while srcOffset still walks the source downward.
        while (rowEnd > rowStart)
        {
          rowEnd -= this.width;
          pos = rowEnd + destX;
          lineEnd = pos + copyWidth;
          srcPos = srcX + srcOffset;
          while (pos < lineEnd)
          {
            colorIndex = indices[(srcPos++)] & 0xFF;
            this.argbPixels[(pos++)] = colors[colorIndex];
          }
          srcOffset += srcWidth;
        }
      }
      else {
        while (rowEnd > rowStart)
        {
          rowEnd -= this.width;
          pos = rowEnd + destX;
          lineEnd = pos + copyWidth;
          srcPos = srcX + srcOffset;
          while (pos < lineEnd)
          {
            colorIndex = indices[(srcPos++)] & 0xFF;
            if (colorIndex != 0) {
              this.argbPixels[pos] = colors[colorIndex];
            }
            pos++;
          }
          srcOffset += srcWidth;
        }
      }
    }
    else if (flipMode == 3)
    {
      // Both flips: destination rows bottom-up as in mode 1, each read right to left as in mode 2.
      if (!this.transparent)
      {
        while (rowEnd > rowStart)
        {
          rowEnd -= this.width;
          pos = rowEnd + destX;
          lineEnd = pos + copyWidth;
          srcPos = srcX + srcOffset + copyWidth;
          while (pos < lineEnd)
          {
            srcPos--;colorIndex = indices[srcPos] & 0xFF;
            this.argbPixels[(pos++)] = colors[colorIndex];
          }
          srcOffset += srcWidth;
        }
      }
      else {
        while (rowEnd > rowStart)
        {
          rowEnd -= this.width;
          pos = rowEnd + destX;
          lineEnd = pos + copyWidth;
          srcPos = srcX + srcOffset + copyWidth;
          while (pos < lineEnd)
          {
            srcPos--;colorIndex = indices[srcPos] & 0xFF;
            if (colorIndex != 0) {
              this.argbPixels[pos] = colors[colorIndex];
            }
            pos++;
          }
          srcOffset += srcWidth;
        }
      }
    }
  }
  
  /**
   * Same clipping, palette lookup and index-0 rule as copyRegionFlipped with flipMode 0, without
   * the flip dispatch.
   */
  public void copyRegion(IndexedImage source, int destX, int destY, int copyWidth, int copyHeight, int srcX, int srcY)
  {
    if (!this.mutable) {
      return;
    }
    int srcWidth = source.width;
    if (destX < 0)
    {
      copyWidth += destX;
      srcX -= destX;
      destX = 0;
    }
    if (destY < 0)
    {
      copyHeight += destY;
      srcY -= destY;
      destY = 0;
    }
    if (destX + copyWidth >= this.width) {
      copyWidth -= destX + copyWidth - this.width;
    }
    if (destY + copyHeight >= this.height) {
      copyHeight -= destY + copyHeight - this.height;
    }
    if (srcX < 0)
    {
      destX -= srcX;
      copyWidth += srcX;
      srcX = 0;
    }
    if (srcY < 0)
    {
      destY -= srcY;
      copyHeight += srcY;
      srcY = 0;
    }
    if (srcX + copyWidth >= srcWidth) {
      copyWidth -= srcX + copyWidth - srcWidth;
    }
    if (srcY + copyHeight >= source.height) {
      copyHeight -= srcY + copyHeight - source.height;
    }
    if (copyWidth <= 0) {
      return;
    }
    int endRow = destY + copyHeight;
    int rowStart = destY * this.width;
    int rowEnd = endRow * this.width;
    int srcOffset = srcY * srcWidth;
    int[] colors = source.palette;
    byte[] indices = source.pixelIndices;
    int pos;
    int lineEnd;
    int srcPos;
    int colorIndex;
    if (!this.transparent)
    {
      while (rowStart < rowEnd)
      {
        pos = rowStart + destX;
        lineEnd = pos + copyWidth;
        srcPos = srcX + srcOffset;
        while (pos < lineEnd)
        {
          colorIndex = indices[(srcPos++)] & 0xFF;
          this.argbPixels[(pos++)] = colors[colorIndex];
        }
        srcOffset += srcWidth;
        
        rowStart += this.width;
      }
    }
    else {
      while (rowStart < rowEnd)
      {
        pos = rowStart + destX;
        lineEnd = pos + copyWidth;
        srcPos = srcX + srcOffset;
        while (pos < lineEnd)
        {
          colorIndex = indices[(srcPos++)] & 0xFF;
          if (colorIndex != 0) {
            this.argbPixels[pos] = colors[colorIndex];
          }
          pos++;
        }
        srcOffset += srcWidth;
        
        rowStart += this.width;
      }
    }
  }
  
  public void drawAt(Graphics g, int x, int y)
  {
    if (!this.mutable) {
      return;
    }
    int offset = 0;
    // Nothing is drawn when the image lies wholly left of or above the screen.
    if ((x + this.width <= 0) || (y + this.height <= 0)) {
      return;
    }
    int visibleWidth = this.width;
    int visibleHeight = this.height;
    // A negative position becomes a start offset into the buffer instead: x -5 skips 5 columns, y
    // -3 skips 3 * width entries, and the visible size shrinks by the same amount.
    if (x < 0)
    {
      offset = -x;
      visibleWidth += x;
      x = 0;
    }
    if (y < 0)
    {
      offset += -y * this.width;
      visibleHeight += y;
      y = 0;
    }
    // The right and bottom are cut at the surface's screen size.
    if (x + visibleWidth >= this.surface.screenWidth) {
      visibleWidth = this.surface.screenWidth - x;
    }
    if (y + visibleHeight >= this.surface.screenHeight) {
      visibleHeight = this.surface.screenHeight - y;
    }
    if ((visibleWidth <= 0) || (visibleHeight <= 0)) {
      return;
    }
    g.setClip(x, y, this.width, this.height);
    // The scan length stays width even when fewer columns are visible, so each drawn row still
    // starts at its own buffer row.
    g.drawRGB(this.argbPixels, offset, this.width, x, y, visibleWidth, visibleHeight, this.transparent);
  }
  
  /**
   * Draws the buffer with its top-left at the screen origin.
   */
  public void draw(Graphics g)
  {
    drawAt(g, 0, 0);
  }
}
