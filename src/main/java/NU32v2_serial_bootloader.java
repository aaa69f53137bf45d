import java.awt.FileDialog;
import java.io.File;
import processing.core.PApplet;
import processing.core.PFont;
import processing.serial.Serial;

/**
 * Processing sketch that loads an Intel hex file and streams its PIC32 program-flash image to the
 * NU32v2 serial bootloader, showing status, serial-port and function panels.
 */
public class NU32v2_serial_bootloader extends PApplet {

  Serial myPort; // serial object
  TextButtons button[]; // buttons displayed along with labels
  TextButtons serialButtons[]; // buttons for the serial ports
  PFont bigfont; // font used for bigger text
  PFont smallfont; // font used for smaller text
  String loadPath; // the path to the hex file
  String loadPathLabel; // the hex file status display
  String serialPortLabel; // the serial port status display
  String connectedLabel; // the connection status display
  String messageText; // text to be displayed in message area
  String errorCode; // contains an error code, if any
  int number_buttons; // number of Buttons to make
  int number_serial_buttons; // number of Serial buttons
  boolean HexOK; // status of whether hex file is selected
  boolean SerialOK; // status of whether a serial port is selected
  volatile boolean ConnectedOK; // status of whether connection with bootloader is established 
  volatile boolean WaitForProgrammingResponse; // status variable that indicates the G response has been read
  volatile boolean SendBinary; // status variable that indicates the P response has been read
  volatile boolean WaitForProgrammingConfirm; // status variable that indicates the C (complete) response has been read
  boolean programmingFailed; // stop from clicking anything after a failed program
  int exitTime; // time to wait for messages

  /**
   * Runs once before the first draw; all state flags start false, so only the Exit and file
   * buttons and the port list are live.
   */
  public void setup() {
    size(585, 305);
    background(230, 230, 230);
    exitTime = 3000; // wait time for getting message
    bigfont = loadFont("Gisha-Bold-24.vlw");
    smallfont = loadFont("Gisha-Bold-16.vlw");
    HexOK = false; // start with no hex file loaded
    SerialOK = false; // start with no serial port selected
    ConnectedOK = false; // start with no connection to the bootloader
    WaitForProgrammingResponse = false; // start with process done
    WaitForProgrammingConfirm = false; // no confirmation of process done yet
    SendBinary = false;
    programmingFailed = false; // no problems with programming
    loadPathLabel = "No .hex selected, click 'Select .hex File'";
    serialPortLabel = "No serial port selected, select from 'Serial Ports'";
    connectedLabel = "Not connected, hold Reset, hold G6, release Reset, release G6";
    messageText = "(Disconnected)";
    errorCode = ""; // default is no error, program success is indicated by message field
    // The port list is read once here, so ports attached after startup never get a button.
    number_serial_buttons = Serial.list().length;
    serialButtons = new TextButtons[number_serial_buttons];
    
    for (int n=0; n<number_serial_buttons; n++) { 
      // Buttons stack 40 px apart, matching the panel height 35 + n*40 drawn in draw().
      serialButtons[n] = new TextButtons(220, 135 + (n * 40), 165, 35, bigfont, Serial.list()[n]);
    }
    number_buttons = 3; // number of buttons
    button = new TextButtons[number_buttons];
    button[0] = new TextButtons(10, 260, 55, 35, bigfont, "Exit");
    button[1] = new TextButtons(10, 135, 185, 35, bigfont, "Select .hex File");
    button[2] = new TextButtons(410, 135, 115, 35, bigfont, "Program");
  }

  /**
   * Redrawn every frame; the colour of each status line follows its flag (green when true, red
   * when false).
   */
  public void draw() {
    int yposOffset = 0;
    background(230, 230, 230);
    fill(255);
    rect(5, 5, 575, 87); // status area, three lines (small)
    fill(0); 
    textFont(smallfont);
    text("Status", 10, 20);
    if (HexOK) {
      fill(15, 190, 30); // green text
      text(loadPathLabel, 10, 42);
    } else {
      fill(165, 5, 5); // red text
      text(loadPathLabel, 10, 42);
    }
    if (SerialOK) {
      fill(15, 190, 30);
      text(serialPortLabel, 10, 64);
    } else {
      fill(165, 5, 5);
      text(serialPortLabel, 10, 64);
    }
    if (ConnectedOK) {
      fill(15, 190, 30);
      text(connectedLabel, 10, 86);
    } else {
      fill(165, 5, 5);
      text(connectedLabel, 10, 86);
    }
    // Once a programming attempt fails, no button is drawn again and the message area keeps
    // showing the error code.
    if (!programmingFailed) {
      if (!SerialOK) {
        fill(255);
        rect(215, 100, 175, 35 + (number_serial_buttons * 40));
        fill(0);
        textFont(smallfont);
        text("Serial Ports", 220, 120);
        for (int n=0; n<number_serial_buttons; n++) {
          serialButtons[n].update();
          serialButtons[n].display();
        }
      }
      fill(255);
      rect(5, 100, 195, 75);
      fill(0);
      textFont(smallfont);
      text("Compiled Code", 10, 120);
      // Only Exit and Select .hex File (indices 0 and 1) are drawn here; Program comes from the
      // loop below.
      for (int n=0; n<2; n++) {
        button[n].update();
        button[n].display();
      }      
      // Program appears only after a hex file, a port and the bootloader's "1.1" reply are all in
      // place.
      if (HexOK&&SerialOK&&ConnectedOK) {
        fill(255);
        rect(405, 100, 175, 75);
        fill(0);
        textFont(smallfont);
        text("Bootloader Functions", 410, 120);
        for (int n=2; n<number_buttons; n++) { 
          button[n].update();
          button[n].display();
        }
      }
    } else {
      messageText = "Error " + errorCode; // Let this be final error message
    }
    fill(255);
    rect(5, 180, 195, 75); 
    fill(0);
    textFont(smallfont);
    text("Message", 10, 200);
    textFont(bigfont);
    fill(0);
    text(messageText, 10, 235);
  }

  /**
   * Hit-tests every button against the mouse position and acts on the label of the one under the
   * cursor.
   */
  public void mousePressed() {
    try {
      String selected = null;
      boolean serialSelected = false;
      boolean buttonSelected = false;
      for (int n=0; n<number_buttons; n++) {
        if (button[n].over()) {
          buttonSelected = true;
          selected = button[n].thetext;
        }
      } 	
      // Serial buttons are checked last, so a hit here overrides a main-button hit and clears
      // buttonSelected. They count only while their panel is shown, before a port is selected.
      for (int n=0; n<number_serial_buttons; n++) {
        if (!SerialOK && serialButtons[n].over()) {
          serialSelected = true;
          buttonSelected = false;
          selected = serialButtons[n].thetext;
        }
      } 	
      if (selected != null) {
        if (buttonSelected) { 
          if (selected.equals("Select .hex File")) {
            loadPath = selectInput("Select your .hex file");
            if (loadPath == null) { // if no file is selected
              loadPathLabel = "No .hex selected";
              HexOK = false;
            } else if (loadPath.substring(loadPath.length()-4, loadPath.length()).equals(".hex")) { // if the selected file is a hex file
              // Long paths are shortened for the label, e.g. an 80-character path shows "..." plus
              // its last 55 characters.
              if (loadPath.length()>60) {
                loadPathLabel = "Using '..." + loadPath.substring(loadPath.length()-55, loadPath.length()) + "'";
              } else {
                loadPathLabel = "Using '" + loadPath + "'";
              }
              HexOK = true;
            } else { // if hex file not chosen
              loadPathLabel = "No .hex selected";
              HexOK = false;
            }
          }
          if (selected.equals("Erase")) {
            myPort.write('E');
          }
          if (selected.equals("Blank Check")) {
            myPort.write('B');
          }
          // Program acts only while it is shown, with a hex file, a port and the bootloader's reply.
          if (selected.equals("Program") && HexOK&&SerialOK&&ConnectedOK) {
            // program() returns 0 on any failure; programmingFailed is set false only in setup, so
            // the failed state lasts for the rest of the run.
            if (program() == 0) {
              println("programming failed");
              cursor(ARROW);
              programmingFailed = true;
            }
          }
          if (selected.equals("Verify")) {
            myPort.write('V');
          }
          // After R the port is closed and the flags cleared, so a port must be reselected and the
          // bootloader must answer "1.1" again.
          if (selected.equals("Run")) {
            myPort.write('R');
            myPort.clear();
            myPort.stop();
            SerialOK = false;
            ConnectedOK = false;
            serialPortLabel = "No serial port selected";
            connectedLabel = "Not connected to NU32v2";
            messageText = "(Disconnected)";
          }
          if (selected.equals("Exit")) {
            exit();
          }
        } // end of 'if (buttonSelected) {...}'
        if (serialSelected) {
          // bufferUntil('\n') makes serialEvent fire once per complete reply line.
          myPort = new Serial(this, selected, 115200); // baud must match the bootloader baud
          myPort.bufferUntil('\n');
          serialPortLabel = "'" + selected + "' selected";
          SerialOK = true;
        }	   
      } // end of if selected != null
    } 
    catch (NullPointerException e1) {
      println("NullPointerException in MousePressed");
      exit();
    }
  }

  /**
   * Keyboard shortcuts: e exits, h picks the hex file, p programs, 1 opens the first listed port.
   */
  public void keyReleased() {
    if (key=='e') {
      exit();
    }
    if (key=='h') { // choose the hex file
      loadPath = selectInput("Select your .hex file");
      if (loadPath == null) { // if no file is selected
        loadPathLabel = "No .hex selected";
        HexOK = false;
      } else if (loadPath.substring(loadPath.length()-4, loadPath.length()).equals(".hex")) { // if the selected file is a hex file
        if (loadPath.length()>60) {
          loadPathLabel = "Using '..." + loadPath.substring(loadPath.length()-55, loadPath.length()) + "'";
        } else {
          loadPathLabel = "Using '" + loadPath + "'";
        }
        HexOK = true;
      } else { // if hex file not chosen
        loadPathLabel = "No .hex selected";
        HexOK = false;
      }
    }
    if (key=='p' && HexOK&&SerialOK&&ConnectedOK) { // press p to program, as Program when shown
      if (program() == 0) {
        println("programming failed");
        cursor(ARROW);
        programmingFailed = true;
      }
    }
    if (key=='1' && !SerialOK && Serial.list().length > 0) { // select the first serial port on list
      myPort = new Serial(this, Serial.list()[0], 115200); // baud rates match to the rate used by bootloader
      myPort.bufferUntil('\n');
      serialPortLabel = "'" + Serial.list()[0] + "' selected";
      SerialOK = true;
    }
  }

  /**
   * Modal load dialog titled with the prompt; returns the absolute path of the chosen file, or
   * null when cancelled.
   */
  public String selectInput(String prompt) {
    FileDialog dialog = new FileDialog(frame, prompt, FileDialog.LOAD);
    dialog.setVisible(true); // blocks until a file is chosen or the dialog is cancelled
    if (dialog.getFile() == null) {
      return null;
    }
    return new File(dialog.getDirectory(), dialog.getFile()).getAbsolutePath();
  }



  /**
   * Parses the hex file into a flash image and runs the P/G/C handshake. Returns 1 on success, 0
   * on failure with errorCode 01–06.
   */
  public int program() {
    try {
      cursor(WAIT);
      // Flash is erased before any data is sent.
      myPort.write('E'); // erase before program
      String[] lines = loadStrings(loadPath);
      // Index 0 of memory corresponds to flash address 0x1D000000.
      byte[] memory = new byte[2250000];
      byte[] smallbuff = new byte[32];
      int lenhex = 0, lineaddr = 0, addrhex = 0, typehex = 0, lastAddr = 0;
      String datastr = null; 

      // Every byte starts as 0xFF, the erased-flash value, so gaps between records go out as erased
      // flash.
      for (int i=0; i<memory.length; i++) {
        memory[i] = parseByte(unhex("FF")); // initialize buffer to erased memory value  
      }
      for (int i=0; i<lines.length; i++) { // lines of hex file
        // A record line is ":LLAAAATT" followed by LL data bytes as hex pairs. Other lines are
        // skipped.
        if (lines[i].startsWith(":")) { // if it's a record line
          lenhex = unhex(lines[i].substring(1, 3)); // get the length of the hex
          addrhex = (unhex(lines[i].substring(3, 7))  & 0xFFFF); // lower 16 bits of the address
          typehex = unhex(lines[i].substring(7, 9));
          datastr = lines[i].substring(9, 9+(2*lenhex));
          switch(typehex) {
          case 0: // data
            // lineaddr stays 0 until a type-4 record arrives, so data records before it are
            // ignored.
            if ((lineaddr>=unhex("1D00")) && (lineaddr<=unhex("1D08"))) { // only deal with PGM flash
              // Example: lineaddr 0x1D00 and addrhex 0x0010 give 0x1D000010, which is memory index
              // 0x10.
              int flashaddr = lineaddr*65536+(addrhex & 0xFFFF);
              for (int j=0; j<lenhex; ++j) { // read each element
                memory[flashaddr-unhex("1D000000")+j] = parseByte(unhex(datastr.substring(j*2, (j*2 + 2))));
              }
              // lastAddr is the absolute end address of the highest data written.
              int uppertop = flashaddr+lenhex;
              if (uppertop>lastAddr) {
                lastAddr = uppertop;
              }
            }
            break;

          case 1: // end of file
            break;

          case 2: // extended segment
            break;

          case 4: // extended linear
            // The upper 16 address bits come from the first four data characters.
            lineaddr = unhex(lines[i].substring(9, 13)) & 0xFFFF;
            break;

          default: // unsupported
            break;
          }
        }
      } // end of for(int i = 0; i<lines.length; i++) (end of going through lines of hex file)

      // handshake: send P, wait for P, then send blocks of 16 x 32 bytes, each acknowledged by G, then wait for C
      int timeElapsedInms = millis();
      // The target must answer "P" within exitTime ms, or the attempt fails with code 01.
      myPort.write('P');
      while (true) {
        if (SendBinary) { // P received: ready to begin programming
          timeElapsedInms = millis(); // restart timer
          while (true) {
            if (WaitForProgrammingResponse) { // G received: ready for next block
              WaitForProgrammingResponse = false; 
              messageText = "Writing";
              // Data goes out in whole 512-byte blocks (16 × 32). For example, lastAddr 0x1D000210
              // gives 528 bytes, so two blocks (1024 bytes) are sent.
              for (int i = 0; i < (lastAddr - unhex("1D000000")); ) { // step through all bytes
                // The flag is cleared before the block is sent, so only a G that arrives after
                // this block counts as its acknowledgement.
                WaitForProgrammingResponse = false; // reset G observer
                for (int j=0; j<16; j++) { // 16 segments of 32 bytes
                  for (int k=0; k<32; k++) {
                    smallbuff[k] = memory[i];
                    ++i;
                  }
                  myPort.write(smallbuff);
                }
                // must now get a new G response
                timeElapsedInms = millis();
                while (true) {
                  if (WaitForProgrammingResponse) {
                    messageText = "Writing";
                    break;
                  }
                  messageText = "Wait for Write";
                  // The timer restarts for every block, so each block gets its own exitTime to be
                  // acknowledged.
                  if (millis()-timeElapsedInms > exitTime) {
                    println("exit while waiting for a g");
                    errorCode = "03";
                    return(0);
                  }
                }
              } // end of for loop that steps through all bytes
              timeElapsedInms = millis();
              while (true) {
                if (WaitForProgrammingConfirm) {
                  messageText = "Programming Complete";
                  // The observers are cleared so a later programming run starts from a fresh
                  // handshake.
                  SendBinary = false; // reset P observer
                  WaitForProgrammingConfirm = false; // reset C observer
                  myPort.write('R');
                  try {
                    myPort.clear();
                    myPort.stop();
                  } 
                  catch (NullPointerException e2) {
                    println("nullpointer stopping serial");
                    errorCode = "05";
                    return(0);
                  }
                  // The port is closed, so it must be reselected and the bootloader reconnected
                  // before further use.
                  SerialOK = false;
                  ConnectedOK = false;
                  delay(500);
                  cursor(ARROW);
                  return(1); // indicates success
                } else { // if (WaitForProgrammingConfirm){} else{}

                  messageText = "Wait for Complete";
                  if (millis()-timeElapsedInms > exitTime) {
                    println("exit while waiting for last g");
                    errorCode = "04";
                    return(0);
                  } // if timed out
                } // end of else
              }
            } else { // if (WaitForProgrammingResponse){} else{}
              messageText = "Wait for Write";
              if (millis()-timeElapsedInms > exitTime) {
                println("exit while waiting for first g");
                errorCode = "02";
                return(0); // indicates fail
              } // if timed out
            } // end of else
          } // while(true) (while waiting for the target to send the first G)
        } else { // while waiting for the target to send P
          messageText = "Wait for P";
          if (millis()-timeElapsedInms > exitTime) {
            println("exit while waiting for p");
            errorCode = "01";         
            return(0); // indicates fail
          } // if timed out
        } // end of else
      } // end of while(true) (while waiting for the target to send P)
    } // end of try
    catch(NullPointerException | StringIndexOutOfBoundsException e5) { // no port or file, or a short record
      println("NullPointerException in Program");
      errorCode = "06";
      return(0);
    }
  } // end of method


  /**
   * Runs when a newline-terminated line comes in from the port; reads each complete line and sets
   * the flags that program() busy-waits on.
   */
  public void serialEvent(Serial p) {
    try {
      String inString;
      if (SerialOK) {
        // Every complete line is read, so lines that came in before SerialOK was set are not left
        // to be read in place of later replies.
        while ((inString = p.readStringUntil('\n')) != null) {
          inString = trim(inString);
          // The version reply is acted on only once per connection.
          if (inString.equals("1.1") && !ConnectedOK) {
            ConnectedOK = true;
            connectedLabel = "NU32v2 Connected";
            messageText = "Bootloader v1.1";
          }
          if (inString.equals("BS")) {
            messageText = "Memory Blank";
          }                        
          if (inString.equals("BF")) {
            messageText = "Not Blank";
          }                        
          if (inString.equals("EC")) {
            messageText = "Erase Complete";
          }                        
          if (inString.equals("P")) { // bootloader ready to receive the program
            SendBinary = true;
          } 
          if (inString.equals("G")) { // bootloader ready for the next block
            WaitForProgrammingResponse = true;
          }  
          if (inString.equals("C")) { // confirmation that complete
            // A "C" counts only after "P" has been seen in the same run.
            if (SendBinary) { 
              WaitForProgrammingConfirm = true;
            }
          }
        }// end of while (inString != null)
      }// end of if (SerialOK == true)
    } // end of try
    catch(NullPointerException e6) {
      println("nullpointer in serial");
    }
  } // end of serialEvent()



  /**
   * The port is closed only while SerialOK is true; the Run and programming paths have already
   * closed it and cleared SerialOK.
   */
  @Override
  public void stop() { // close the serial port
    try {
      if (SerialOK) {
        myPort.clear(); // stops generation of serialEvents
        myPort.stop(); // stops 'myPort'
      }
      super.stop();
    } 
    catch(NullPointerException e7) {
      println("NullPointerException in stop");
    }
  }




  /**
   * Base class holding the button geometry, colours and mouse state.
   */
  class Button {
    int x;
    int y;
    int w;
    int h;
    int basecolor;
    int highlightcolor;
    int clickcolor;
    PFont thefont;
    boolean over = false; // is the mouse over the button?
    boolean pressed = false; // has the button been pressed?

    public void pressed() {
      if (over && mousePressed) { 
        pressed = true;
      } else {
        pressed = false;
      }
    }

    public boolean overRect(int x, int y, int w, int h) {
      // The rectangle edges are inclusive, so a click on the border counts as over the button.
      if (mouseX >= x && mouseX <= x+w && 
        mouseY >= y && mouseY <= y+h) {
        return true;
      } else {
        return false;
      }
    }
  } // end of class Button



  class TextButtons extends Button {
    String thetext;
    int bgcolor;

    TextButtons(int ix, int iy, int iw, int ih, PFont ifont, String itext) {
      x = ix;
      y = iy;
      w = iw;
      h = ih; 
      thefont = ifont;
      thetext = itext;
      basecolor = color(52, 173, 232);
      highlightcolor = color(0, 102, 153);
      clickcolor = color(152, 200, 224);
    }

    /**
     * The click colour takes priority over the hover colour.
     */
    public void update() {
      over(); 
      pressed();
      if (pressed) {
        bgcolor = clickcolor;
      } else if (over) {
        bgcolor = highlightcolor;
      } else {
        bgcolor = basecolor;
      }
    }

    public boolean over() {
      if (overRect(x, y, w, h) ) {
        over = true;
        return true;
      } else {
        over = false;
        return false;
      }
    }

    public void display() {
      textFont(thefont);
      fill(bgcolor);
      rect(x, y, w, h);
      fill(255, 255, 255);
      text(thetext, x+5, y+h-10);
    }
  } // end of class TextButton


  public static void main(String[] args) {
    // The sketch name passed here must match the class name.
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "NU32v2_serial_bootloader" });
  }
}
