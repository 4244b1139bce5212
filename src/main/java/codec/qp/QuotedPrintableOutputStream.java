package codec.qp;

import java.io.OutputStream;

/**
 * Writes an output stream in Quoted Printable format
 */
public class QuotedPrintableOutputStream extends EncoderOutputStream {

  public static final int NO_FLAGS      = 0;
  public String safeChars;
  
  /** 
   * Construit un flux de sortie en formatant les données en quotedprintable à partir du flux de sortie specifié,
   *  en substituant les caractères non imprimables et le =
   * 
   * @param out flux de sortie
   * @param encodeSpecials true si les caractères spéciaux doivent être substitués
   */
  public QuotedPrintableOutputStream(OutputStream out, boolean encodeSpecials) {
      super(out, Integer.MAX_VALUE);
      // With encodeSpecials set, these punctuation chars are hex-encoded too; '=', '_' and '?' are always
      // encoded.
      safeChars = (encodeSpecials ?  "=_?\"#$%&'(),.:;<>@[\\]^`{|}~" : "=_?");
  }

  public void write(int c) {
      // Bytes from write(byte[]) arrive sign-extended, so masking keeps c in 0..255 for the hex
      // lookup.
      c = c & 0xff;
      boolean enc = false;
      // A space is sent as '_', which the input stream maps back to a space.
      if (c == ' ')
          c = '_';
      else
          enc = (c < ' ' || c >= 0x7f || safeChars.indexOf(c) >= 0);
      writeEncoded(c,enc);
  }
}
