package codec.qp;

import java.io.IOException;
import java.io.InputStream;

import com.sun.mail.util.ASCIIUtility;

/**
 * Reads streams encoded in Quoted Printable format
 */
public class QuotedPrintableInputStream extends DecoderInputStream {

  /**
   * Création d'un flux de lecture sur l'entrée en argument 
   * @param in flux d'entrée
   */
  public QuotedPrintableInputStream(InputStream in) {
      super(in);
  }

  /**
   * Decodes one byte: '_' becomes a space, "=XY" becomes the byte with hex value XY, and other
   * bytes pass through.
   */
  public int read() {
      try {
          int c = in.read();
          if (c == '_')
              c = ' ';
          else if (c == '=') {
              hexBuffer[0] = (byte)in.read();
              hexBuffer[1] = (byte)in.read();

              try {
                  // A pair that is not hex is reported as an IOException, thrown unchecked through
                  // sneakyThrow because read() declares none.
                  c = ASCIIUtility.parseInt(hexBuffer,0,2,16);
              }
              catch (NumberFormatException notHex) {
                  throw new IOException("Error in QP stream "+notHex.getMessage());
              }
          }
          return c;
      }
      catch (Throwable t) {
          throw sneakyThrow(t);
      }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
  }
}
