import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: No returns to it, Yes ends the MIDlet. */
public class ExitTest
{
  @Test
  public void exitDialogNoReturnsAndYesEndsTheMidlet() throws Exception
  {
    Game.start();
    Game.toMainMenu();
    Game.choose("Exit");
    Game.until(30, 8);
    Game.choose("No");
    assertEquals(18, Game.state());
    Game.choose("Exit");
    Game.until(30, 8);
    Game.choose("Yes");
    assertEquals(39, Game.state());
    // the emulator's launcher takes the ended MIDlet's place
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDletIce3);
  }
}
