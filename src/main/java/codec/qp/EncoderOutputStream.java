/*
 * Base for line-wrapping encoders. Subclasses override write(int) to choose each byte's form and
 * then call writeEncoded, which counts columns and inserts an '=' CRLF soft break before a unit
 * would pass maxLineLength. The array writes go through write(int), so a subclass must override
 * it, since the base version throws. Checked exceptions from the wrapped stream are rethrown
 * unchecked.
 */
package codec.qp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncoderOutputStream extends FilterOutputStream {

  /**
   * Character array for generating hex output
   */
   public static final char[] _hexDigit = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

  /**
   *  position in current line
   */
  public int column = 0;

  /**
   *  last column allowed before a soft line break
   */
  public int maxLineLength;

  public EncoderOutputStream(OutputStream out, int maxLen) {
    super(out);
    // With maxLen 76, maxLineLength is 75, so a line holds at most 75 encoded chars plus the '='
    // of the soft break.
    maxLineLength = (maxLen - 1);
  }

  public void writeEncoded(int c, boolean quote){
      try{
          if (quote){
              // An escape takes three columns and is never split: at column 74, column becomes 77
              // and exceeds 75, so the break is written first and the escape starts the new line
              // at column 3.
              column+=3;
              if (column > maxLineLength){
                  out.write('=');
                  out.write('\r');
                  out.write('\n');
                  column = 3;
              }
              out.write('=');
              // c must be 0 to 255; the high nibble is written here, and the low nibble's digit is
              // left in c for the shared write below.
              out.write(_hexDigit[c >> 4]);
              c = _hexDigit[c & 0xf];
          }
          else{
              column++;
              if (column > maxLineLength){
                  out.write('=');
                  out.write('\r');
                  out.write('\n');
                  column = 1;
              }
          }
          out.write(c);
      }
      catch( Throwable t ){
          throw sneakyThrow(t);
      }
  }

   //overide implement FilterOutputStream
   public void write(byte buf[]) { 
    write(buf, 0, buf.length);
    }

   //overide implement FilterOutputStream
   public void write(byte buf[], int off, int len) {
    for(int i = 0; i < len; i++) {
       write(buf[i+off]);
    }
  }
   //implement FilterOutputStream
   public void write(int c) { throw new NullPointerException(); }
    
   public void flush() throws IOException { out.flush(); }
   public void close() throws IOException { out.close(); }    

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
  }
}
