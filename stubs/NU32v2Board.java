/*
 * Stand-in for the NU32v2 board's serial bootloader: the board is a device and is not rebuilt
 * here. Run behind socat, which gives it a pty that jSSC opens as a serial port:
 *   socat PTY,link=/dev/ttyUSB0,raw,echo=0 EXEC:"java stubs/NU32v2Board.java flash.bin"
 * It reads the sketch's bytes on stdin and writes its reply lines on stdout. It answers only what
 * the sketch sends: E (erase), P (program, in 512-byte blocks) and R (run: write IMAGE and exit).
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NU32v2Board {
  static final int BLOCK = 512; // bytes the sketch sends per G (16 x 32)
  static final int END = -1; // stdin closed: the port is gone

  public static void main(String[] args) throws Exception {
    BlockingQueue<Integer> in = new LinkedBlockingQueue<Integer>();
    Thread reader = new Thread(() -> {
      try {
        for (int b = System.in.read(); b >= 0; b = System.in.read()) {
          in.put(b);
        }
        in.put(END);
      } catch (IOException | InterruptedException e) {
        in.add(END);
      }
    });
    reader.setDaemon(true);
    reader.start();

    Integer c = null;
    while (c == null) { // the version line, once a second, until the first command byte
      reply("1.1");
      c = in.poll(1, TimeUnit.SECONDS);
    }
    byte[] flash = new byte[0]; // image from 0x1D000000, as far as blocks came
    int next = 0; // offset of the next block
    for (; c != END; c = in.take()) {
      if (c == 'E') {
        Arrays.fill(flash, (byte) 0xFF);
        reply("EC");
      } else if (c == 'P') {
        reply("P");
        reply("G");
        next = 0;
        Integer d = in.take();
        while (d != null && d != END) {
          if (next + BLOCK > flash.length) {
            flash = Arrays.copyOf(flash, next + BLOCK);
          }
          for (int i = 0; i < BLOCK; i++) {
            if (i > 0) {
              d = in.take();
            }
            if (d == END) {
              return;
            }
            flash[next + i] = (byte) (int) d;
          }
          next += BLOCK;
          reply("G");
          d = in.poll(1, TimeUnit.SECONDS); // a second of silence ends the program data
        }
        if (d == null) {
          reply("C");
        } else {
          return;
        }
      } else if (c == 'R') {
        try (OutputStream out = new FileOutputStream(args[0])) {
          out.write(flash, 0, next);
        }
        System.err.println("NU32v2Board: got " + next + " bytes in " + (next / BLOCK) + " blocks");
        return;
      }
    }
  }

  static void reply(String line) {
    System.out.print(line + "\n");
    System.out.flush();
  }
}
