import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** Port, connection, programming and exit against the NU32v2 board stand-in behind socat. */
public class BoardTest {
  Process socat;
  TestSketch sketch;
  File dir;

  @After
  public void close() throws Exception {
    if (sketch != null) {
      sketch.close();
    }
    if (socat != null) {
      socat.destroy();
      socat.waitFor();
    }
  }

  @Test
  public void choosingThePortConnectsToTheBootloader() throws Exception {
    socat = TestSketch.board("/dev/ttyUSB90", new File(tempDir(), "flash.bin"));
    sketch = TestSketch.launch();
    sketch.press(sketch.portButton("/dev/ttyUSB90"));
    assertTrue(sketch.SerialOK);
    assertEquals("'/dev/ttyUSB90' selected", sketch.serialPortLabel);
    TestSketch.within(15, () -> sketch.ConnectedOK);
    assertEquals("NU32v2 Connected", sketch.connectedLabel);
    assertEquals("Bootloader v1.1", sketch.messageText);
  }

  @Test
  public void programWritesTheHexFileImageToTheBoard() throws Exception {
    File image = new File(tempDir(), "flash.bin");
    socat = TestSketch.board("/dev/ttyUSB91", image);
    sketch = connect("/dev/ttyUSB91");
    sketch.press(sketch.button[2]);
    assertFalse(sketch.programmingFailed);
    assertEquals("Programming Complete", sketch.messageText);
    assertFalse(sketch.SerialOK);
    assertFalse(sketch.ConnectedOK);
    socat.waitFor(); // the board exits after R
    byte[] expected = new byte[1024];
    Arrays.fill(expected, (byte) 0xFF);
    System.arraycopy(new byte[] { 1, 2, 3, 4 }, 0, expected, 0x10, 4);
    System.arraycopy(new byte[] { 5, 6, 7, 8 }, 0, expected, 0x210, 4);
    assertArrayEquals(expected, Files.readAllBytes(image.toPath()));
  }

  @Test
  public void programFailsWithoutAPortOrAnAnswer() throws Exception {
    socat = TestSketch.port("/dev/ttyUSB92", "cat"); // echoes, never answers P
    sketch = TestSketch.launch();
    sketch.answer = hexFile();
    sketch.press(sketch.button[1]);
    sketch.key = 'p';
    sketch.keyReleased(); // no port chosen: p and the hidden Program button do nothing
    sketch.press(sketch.button[2]);
    assertEquals("", sketch.errorCode);
    assertFalse(sketch.programmingFailed);
    assertEquals(0, sketch.program());
    assertEquals("06", sketch.errorCode);

    sketch.press(sketch.portButton("/dev/ttyUSB92"));
    assertEquals(0, sketch.program());
    assertEquals("01", sketch.errorCode);
  }

  @Test
  public void stopClosesTheOpenPort() throws Exception {
    socat = TestSketch.port("/dev/ttyUSB93", "cat");
    sketch = TestSketch.launch();
    sketch.press(sketch.portButton("/dev/ttyUSB93"));
    assertTrue(sketch.myPort.port.isOpened());
    sketch.stop();
    assertFalse(sketch.myPort.port.isOpened());
  }

  /** The sketch with the board's port chosen, the bootloader answered and a .hex file chosen. */
  TestSketch connect(String port) throws Exception {
    TestSketch sketch = TestSketch.launch();
    Thread.sleep(4000); // the board's 1.1 lines queue up before the port is chosen
    sketch.press(sketch.portButton(port));
    TestSketch.within(15, () -> sketch.ConnectedOK);
    sketch.answer = hexFile();
    sketch.press(sketch.button[1]);
    assertTrue(sketch.HexOK);
    return sketch;
  }

  /**
   * Data at 0x1D000010 and 0x1D000210, two 512-byte blocks apart; data in boot flash at
   * 0x1FC00000, which is not sent; a line that is not a record.
   */
  String hexFile() throws Exception {
    File hex = new File(tempDir(), "code.hex");
    Files.write(hex.toPath(), Arrays.asList(":020000041D00DD", ":0400100001020304E2",
      ":0402100005060708D0", ":020000041FC01B", ":0400000009090909D8", "not a record",
      ":00000001FF"));
    return hex.getPath();
  }

  File tempDir() throws Exception {
    if (dir == null) {
      dir = Files.createTempDirectory("nu32v2").toFile();
    }
    return dir;
  }
}
