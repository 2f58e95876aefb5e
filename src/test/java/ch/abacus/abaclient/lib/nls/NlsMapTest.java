package ch.abacus.abaclient.lib.nls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The German texts of {@link NlsMap}, their arguments and the marker for unknown keys.
 */
class NlsMapTest
{
  @Test
  void textsArgumentsAndUnknownKeys()
  {
    assertEquals("Installationen", NlsMap.getNlsText("INSTALLATIONEN"));
    // The argument is filled into the text.
    assertEquals("Ungültiges URL-Format: x:y", NlsMap.getNlsText("UNGUELTIGES_URL_FORMAT_1", "x:y"));
    // An unknown key gives the key between ### markers instead of an exception.
    assertEquals("###GIBT_ES_NICHT###", NlsMap.getNlsText("GIBT_ES_NICHT"));
  }
}
