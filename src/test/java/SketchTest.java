/*
 * Each test launches a fresh sketch window and closes it afterwards, so no chosen port or file
 * carries over between tests. The tests check the start screen's buttons and fonts, then choose
 * files through the dialog answer that TestSketch stubs. A choice is made either by pressing the
 * Select button or by releasing key h.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import processing.serial.Serial;

/** Starting the window and choosing the .hex file. */
public class SketchTest {
  TestSketch sketch;

  @Before
  public void start() throws Exception {
    sketch = TestSketch.launch();
  }

  @After
  public void close() {
    sketch.close();
  }

  @Test
  public void startShowsAButtonPerPortBesideExitSelectAndProgram() {
    String[] ports = Serial.list();
    // There must be exactly one serial button per listed port, labelled in the same order as
    // Serial.list().
    assertEquals(ports.length, sketch.serialButtons.length);
    for (int n = 0; n < ports.length; n++) {
      assertEquals(ports[n], sketch.serialButtons[n].thetext);
    }
    String[] labels = new String[sketch.button.length];
    for (int n = 0; n < labels.length; n++) {
      labels[n] = sketch.button[n].thetext;
    }
    assertArrayEquals(new String[] { "Exit", "Select .hex File", "Program" }, labels);
    assertNotNull(sketch.bigfont);
    assertNotNull(sketch.smallfont);
  }

  @Test
  public void selectHexFileButtonTakesOnlyAHexFile() {
    choose("/tmp/code.hex");
    assertTrue(sketch.HexOK);
    assertEquals("Using '/tmp/code.hex'", sketch.loadPathLabel);

    choose("/tmp/notes.txt");
    assertFalse(sketch.HexOK);
    assertEquals("No .hex selected", sketch.loadPathLabel);

    String tail = "/" + "d".repeat(50) + ".hex"; // the last 55 characters
    // The 9 characters of "/tmp/long" are cut from the label, and "..." stands in their place.
    choose("/tmp/long" + tail); // 64 characters
    assertTrue(sketch.HexOK);
    assertEquals("Using '..." + tail + "'", sketch.loadPathLabel);

    // A cancel after a good choice clears HexOK rather than keeping the earlier file.
    choose(null); // cancelled
    assertFalse(sketch.HexOK);
    assertEquals("No .hex selected", sketch.loadPathLabel);
  }

  @Test
  public void keyHChoosesTheHexFileTheSameWay() {
    sketch.answer = "/tmp/code.hex";
    sketch.key = 'h';
    sketch.keyReleased();
    assertTrue(sketch.HexOK);
    assertEquals("Using '/tmp/code.hex'", sketch.loadPathLabel);
  }

  /**
   * The answer must be set before the press, because the Select button (button[1]) reads it
   * through selectInput.
   */
  void choose(String answer) {
    sketch.answer = answer;
    sketch.press(sketch.button[1]);
  }
}
