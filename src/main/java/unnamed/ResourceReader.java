/*
 * Holds a byte block loaded from a .vth resource at a given offset. It reads little-endian values
 * from the block through a cursor that starts at 0. The cursor is never checked against length, so
 * a read past the end throws an array index exception.
 */
package unnamed;

import java.io.InputStream;

public class ResourceReader {

   public byte[] data;
   private int position;
   private int length;

   /**
    * Shares the other reader's array rather than copying it, and keeps its own cursor at 0.
    */
   protected ResourceReader(ResourceReader other) {
      this.length = other.getLength();
      this.data = other.data;
      this.position = 0;
   }

   protected ResourceReader(String name, int offset, int size) {
      this.position = 0;
      this.length = size;

      try {
         InputStream in = this.getClass().getResourceAsStream("/" + name + ".vth");
         in.skip(offset);
         int b0;
         int b1;
         int b2;
         // a size of 0 means the 24-bit length is stored at the offset
         if (size == 0) {
            b0 = in.read() & 255;
            b1 = in.read() & 255;
            b2 = in.read() & 255;
            // Low byte first: bytes 16, 2, 0 give a length of 528.
            this.length = b1 << 8 | b0 | b2 << 16;
         }

         this.data = new byte[this.length];

         for(int i = 0; i < this.length; ++i) {
            this.data[i] = (byte)in.read();
         }

         in.close();
      } catch (Exception e) {
         // A missing resource makes getResourceAsStream return null and the next call throw,
         // leaving data null.
         ;
      }

   }

   public void skip(int count) {
      this.position += count;
   }

   public int getLength() {
      return this.length;
   }

   public int getPosition() {
      return this.position;
   }

   public void setPosition(int newPosition) {
      this.position = newPosition;
   }

   public byte readByte() {
      return this.data[this.position++];
   }

   public int readUnsignedByte() {
      return this.data[this.position++] & 255;
   }

   public void readBytes(byte[] target, int count) {
      for(int i = 0; i < count; ++i) {
         target[i] = this.data[this.position++];
      }

   }

   public short readShort() {
      // The short cast makes values from 32768 up negative.
      return (short)(this.data[this.position++] & 255 | (this.data[this.position++] & 255) << 8);
   }

   public int readInt24() {
      // Unsigned result from 0 to 16777215.
      return this.data[this.position++] & 255 | (this.data[this.position++] & 255) << 8 | (this.data[this.position++] & 255) << 16;
   }

   public int readInt() {
      return this.data[this.position++] & 255 | (this.data[this.position++] & 255) << 8 | (this.data[this.position++] & 255) << 16 | (this.data[this.position++] & 255) << 24;
   }

   // zero-terminated string with each character stored as 255 minus its code
   public String readString() {
      String result = "";

      int value;
      do {
         value = this.data[this.position++] & 255;
         if (value != 0) {
            // A stored 190 becomes 65, the character A.
            char ch = (char)(255 - (value & 255));
            result = result + ch;
         }
      } while(value != 0);

      return result;
   }

}
