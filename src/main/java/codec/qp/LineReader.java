/*
 * Line reader over a byte stream that treats each byte as one char. It reuses a char buffer that
 * grows in steps of 128 and returns each line without its terminator.
 */
package codec.qp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class LineReader extends FilterInputStream {

  public char[] buffer = null;

  public LineReader(InputStream in) {
    super(in);
  }

  /**
   * Reads one line ended by LF, CR or CRLF; returns null at the end of the stream.
   */
  public String readLine() throws IOException {
    int charsLeft, i, ch;

    InputStream stream = this.in;
    char[] localbuf = buffer;

    if (localbuf == null) {
      localbuf = new char[128];
      buffer = localbuf;
    }

    charsLeft = localbuf.length;
    i = 0;

    l: while (true) {
      switch (ch = stream.read()) {
        case '\r':
          ch = stream.read();
          // A second CR is swallowed too, so CR CR and CR CR LF each end a single line. Any other
          // byte is pushed back, and this.in is replaced by a PushbackInputStream once.
          if (ch == '\r') ch = stream.read();
          
          if (ch != '\n' && ch != -1) {
            if (!(stream instanceof PushbackInputStream)) {
              stream = this.in = new PushbackInputStream(stream);
            }
            ((PushbackInputStream) stream).unread(ch);
          }
          break l;

        default:
          if (--charsLeft < 0) {
            int curNumChars = localbuf.length;
            int newNumChars = curNumChars + 128;
            char[] newbuf = new char[newNumChars];
            // buffer and localbuf are the same array here. The i chars read so far are copied, and
            // charsLeft counts the free slots minus the one about to be filled.
            System.arraycopy(buffer, 0, newbuf, 0, i);
            buffer = newbuf;
            localbuf = newbuf;
            charsLeft = (newNumChars - i - 1);
          }
          localbuf[i++] = (char) ch;
          break;

        case '\n':
          break l;

        case -1:
          // An empty line returns an empty string; null comes only at end of stream with no chars
          // read.
          if (i == 0) 
            return null;
          break l;
      }

    }

    return String.copyValueOf(localbuf, 0, i);
  }
}
