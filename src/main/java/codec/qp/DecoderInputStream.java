package codec.qp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a stream and decoding it using one of the supported decoders. 
 */
public class DecoderInputStream extends FilterInputStream {


    /**
    * Buffer used for decoding hex chars
    */
    public byte[] hexBuffer = new byte[2];

    public int position = 0;

    /**
     * Création et initialisation d'un flux de lecture à partir du flux en argument
     * @param in flux d'entrée
     */
    public DecoderInputStream(InputStream in) {
        // Wrapped in a pushback stream that can take back up to two bytes.
        super(new PushbackInputStream(in,2));
    }

   // implement FilterInputStream
   public int available() throws IOException { return in.available(); }
   public boolean markSupported() { return false;}

  /**
   *  Every subclass implements the correct read() method
   */
  public int read() {throw new NullPointerException();};

  /**
   * Fills buf one decoded byte at a time. It returns the count read, or -1 only if the stream ends
   * before the first byte. A len of 0 returns 0.
   */
  public int read(byte buf[], int off, int len){
      int i;
      for(i = 0; i < len; i++) {
          int n = read();
          if (n != -1)
              buf[i+off] = (byte)n;
          else {
              if (i == 0) 
                  i = -1; // return EOF              
              break;
          }
      }
      return i;
  }
}
