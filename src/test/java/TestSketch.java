import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;
import processing.core.PApplet;

/**
 * The sketch as the tests run it, in a window of its own; only the load dialog's answer is set by
 * the test.
 */
public class TestSketch extends NU32v2_serial_bootloader {
  String answer; // what the load dialog returns

  @Override
  public String selectInput(String prompt) {
    return answer;
  }

  /** Starts the sketch and waits until setup() has run and a frame is drawn. */
  static TestSketch launch() throws InterruptedException {
    TestSketch sketch = new TestSketch();
    PApplet.runSketch(new String[] { "NU32v2_serial_bootloader" }, sketch);
    within(20, () -> sketch.frameCount > 1);
    return sketch;
  }

  /** Ends the sketch without exit(), which would end the JVM. */
  void close() {
    dispose();
    frame.dispose();
  }

  /** mousePressed() with the mouse inside the button. */
  void press(TextButtons b) {
    mouseX = b.x + 1;
    mouseY = b.y + 1;
    mousePressed();
  }

  /** The serial button labelled with the port's name. */
  TextButtons portButton(String port) {
    for (TextButtons b : serialButtons) {
      if (b.thetext.equals(port)) {
        return b;
      }
    }
    throw new AssertionError("no button for " + port);
  }

  /** socat giving the command a pty at link, which jSSC lists and opens as a serial port. */
  static Process port(String link, String command) throws Exception {
    Process socat = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "EXEC:" + command)
      .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    within(10, () -> new File(link).exists());
    return socat;
  }

  /** The NU32v2 board stand-in behind socat, writing what it is sent to image. */
  static Process board(String link, File image) throws Exception {
    return port(link, System.getProperty("java.home") + "/bin/java stubs/NU32v2Board.java " + image);
  }

  static void within(int seconds, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue("not within " + seconds + " s", condition.getAsBoolean());
  }
}
