/*
 * Reads the text lines the board sends over the serial port and turns them into changes to
 * MainApp's shared static flags. Each DATA_AVAILABLE event drains the reader line by line. While
 * MainApp.logSerial is true, the active dump flag decides whether a line goes to MainApp.outFile,
 * to the rescue recipe file or nowhere. Each line is then checked for the firmware revision, the
 * admin mode, good-status replies during recipe delete or upload, and the board's ready or fault
 * text, each only when the matching MainApp flag is set. Other threads poll those flags, so their
 * order of setting here is what they observe.
 */
package com.bradatia.client.pressupdate;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the listener for serial port events that are picked up from the Arduino
 * and notifications from the AVR updater.
 */
public class SerialListener implements SerialPortEventListener {

    /**
     * GOODSTATUS lines act as acknowledgements for delete, upload and rescue counting;
     * COMMAND_COMPLETE only counts when it starts a line.
     */
    private static final String ORIGRTOSALIVE = "FwRev:";
    private static final String RTOSREADY = "rtos: Lets-turn-and-burn";
    private static final String ERROR_DUMP = "END FAULT: ErrorCode:";
    private static final String GOODSTATUS = "#Status:0000";
    private static final String COMMAND_COMPLETE = ">>>>CmdEND:";


    /**
     * All reads go through inBuf, which decodes the stream with the platform default charset.
     */
    public DataInputStream ins;
    public BufferedReader inBuf;
    public int boardRev = 0;

    public SerialListener(DataInputStream in) {
        this.ins = in;
        inBuf = new BufferedReader(new InputStreamReader(in));

    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        String line;
        // Collects every line read during this event so they are printed together once the loop
        // ends.
        StringBuilder out = new StringBuilder();
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    line = null;
                    // Reads only while the reader reports buffered data, so lines that arrive
                    // later are handled by a later event.
                    while (inBuf.ready() && (line = inBuf.readLine()) != null) {
                        if (MainApp.logSerial == true) {

                            try {
                                // These three dump flags are checked first, so if several dump
                                // flags are set at once the history and rescue branches are
                                // skipped.
                                if (MainApp.dumpingAxisPatterns == true
                                        || MainApp.dumpingAxisRecipes == true
                                        || MainApp.dumpingPressRecipes == true) {

                                    // do not write the good status lines into the log file.
                                    if (line.contains(GOODSTATUS) == false) {
                                        MainApp.outFile.write(line);
                                        MainApp.outFile.newLine();
                                    }

                                    // End markers are still written to the file, since only
                                    // good-status lines are filtered; they just raise
                                    // foundEndOfPattern or foundEndOfRecipe.
                                    if (line.contains(">pd 8888")) {
                                        System.out.println("Found end of pattern marker in Serial Stream");
                                        MainApp.foundEndOfPattern = true;
                                    }
                                    if (line.contains(">rd 9999")) {
                                        System.out.println("Found end of recipe marker: " + line + " in Serial Stream");

                                        MainApp.foundEndOfRecipe = true;
                                    }
                                } else if (MainApp.dumpingAxisHistory == true) {
                                    // History dumps drop their start and end markers and every
                                    // status line, not only good ones.
                                    if (line.contains("<HistDumpStart>") == false
                                            && line.contains("<HistDumpEnd>") == false
                                            && line.contains("#Status") == false) {
                                        MainApp.outFile.write(line);
                                        MainApp.outFile.newLine();
                                    }

                                    // Clearing logSerial here stops all further file writes, so
                                    // lines after the end marker are not logged.
                                    if (line.contains("<HistDumpEnd>")) {
                                        MainApp.dumpingAxisHistory = false;
                                        MainApp.logSerial = false;
                                    }

                                } else if (MainApp.dumpingPressRescueRecipes == true) {

                                    // Good-status lines are counted, not written. On the 30th the
                                    // rescue file is flushed and closed, logSerial returns to
                                    // origlogSerial and the port is closed; after a 500 ms pause
                                    // rescueInProgress clears and readyToPushPatterns is set.
                                    if (line.contains(GOODSTATUS)) {
                                        MainApp.dumpingPressRescueRecipesCount++;
                                        System.out.println("Found: " + MainApp.dumpingPressRescueRecipesCount + " recipes");
                                        // once the text stream shows 30 recipes, unset all of the flags and continue on
                                        if (MainApp.dumpingPressRescueRecipesCount == 30) {
                                            System.out.println("Found: " + MainApp.dumpingPressRescueRecipesCount + " Recipes, stop capturing");
                                            // force proceed with the firmware upload.
                                            MainApp.rescuedRecipesOkay = true;
                                            MainApp.dumpingPressRescueRecipes = false;
                                            MainApp.logSerial = MainApp.origlogSerial;
                                            MainApp.rescueRecipesFileWriter.flush();
                                            MainApp.rescueRecipesFileWriter.close();
                                            MainApp.killConnection();
                                            Thread.sleep(500);
                                            MainApp.rescueInProgress = false;
                                            MainApp.readyToPushPatterns = true;
                                        // reset so we can upload the very same firmware by pressing again....
                                            MainApp.dumpingPressRescueRecipesCount = 0;
                                        }
                                    } 
                                    // A line starting with COMMAND_COMPLETE before 30 recipes were seen means the dump ended early
                                    else if(line.startsWith(COMMAND_COMPLETE)){
                                        // An early end closes the file and clears the count and
                                        // the dump flag, but leaves rescuedRecipesOkay unset and
                                        // logSerial unchanged.
                                        System.out.println("ERROR, Only found: " + MainApp.dumpingPressRescueRecipesCount + " Recipes, stop capturing and re-try");
                                        MainApp.rescueRecipesFileWriter.flush();
                                        MainApp.rescueRecipesFileWriter.close();
                                        MainApp.dumpingPressRescueRecipesCount = 0;
                                        MainApp.dumpingPressRescueRecipes = false;
                                    } 
                                    // For all other lines other than GOOD_STATUS and COMMAND_COMPLETE
                                    // Just dump them to the file as "normal"
                                    else {
                                        MainApp.rescueRecipesFileWriter.write(line);
                                        MainApp.rescueRecipesFileWriter.newLine();
                                    }

                                } else {
                                    // With logging on and no dump flag set, every line, status
                                    // lines included, goes to outFile.
                                    MainApp.outFile.write(line);
                                    MainApp.outFile.newLine();
                                }

                            } catch (IOException ex) {
                                System.err.println("IoException error trying to write to " + MainApp.outFile + " err: " + ex.getMessage());
                                Logger.getLogger(SerialListener.class.getName()).log(Level.SEVERE, null, ex);

                            } catch (InterruptedException ex) {
                                System.err.println("Interruped Exception");
                                Logger.getLogger(SerialListener.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }

                        // For "FwRev: 1Z28e3-END HwInit: ..." the split keeps the text after the
                        // last FwRev:, and the END strip leaves "1Z28e3", so boardRev is 1 and the
                        // stored firmware string ends in "1Z28e3".
                        if (MainApp.lookForFwRev == true && line.contains("FwRev:")) { /// Normal

                            // line looks like: FwRev: 1Z28e3-END HwInit: -f|Admin: 0-END AdminInit:
                            System.out.println("FOUND PurePressure fmt INFO: " + line + "\n");
                            String[] frev = line.split("FwRev:\\s*"); // note; this ignores START of line.
                            String revPart = frev[frev.length - 1].replaceAll("\\s*-END.*", "").trim(); // strip the END marker and what follows it

                            System.out.println("Full Rev found: " + revPart);
                            System.out.println("BoardRev: " + revPart.charAt(0));
                            System.out.println("Release Rev: " + revPart.substring(2).replaceAll("[^a-zA-Z0-9]", ""));
                            // getNumericValue maps letters to 10 and up, and a character with no
                            // numeric value to -1.
                            MainApp.boardRev = Character.getNumericValue(revPart.charAt(0));

                            // The second character is read as the rescue marker only for the two
                            // board revisions FXMLController names; for other boards rescueLoaded
                            // keeps its old value.
                            if (MainApp.boardRev == FXMLController.VINTAGE_PRESS_BOARD_REV || MainApp.boardRev == FXMLController.PRESS_BOARD_REV) {
                                MainApp.rescueLoaded = revPart.charAt(1) == 'Z';
                            }

                            // The digits that lead what follows the first two characters, minus
                            // non-alphanumerics, are the release ("1Z28e3" gives 28).
                            MainApp.setFirmwareReleaseRev(Integer.parseInt(revPart.substring(2).replaceAll("[^a-zA-Z0-9]", "").replaceAll("[^0-9].*", "")));
                            System.out.println("***>>>***>>> Found FW Rev Line <<<***<<<*** " + line);
                            MainApp.setFirmwareRev("Pressware-" + revPart); // full string

                        }

                        // For "...|Admin: 0-END AdminInit:" the text after the last "Admin:" with
                        // the END part stripped is "0", so adminMode becomes 0.
                        if (MainApp.lookForAdminMode == true && line.contains("Admin: ")) {
                            // this occurs with FwRev: 1Z-2Z28b-END HwInit: -f|Admin: 1-END AdminInit:
                            System.out.println("FOUND Fw Info Line: " + line + "\n");
                            String[] awords = line.split("Admin:\\s*"); // note; this ignores START of line.
                            System.out.println("Words array length: " + awords.length);
                            String adminpart = awords[awords.length - 1].replaceAll("\\s*-END.*", "").trim(); // strip the END marker and what follows it
                            System.out.println("Release Rev: " + adminpart.replaceAll("[^a-zA-Z0-9]", ""));
                            System.out.println("Full Admin String found: " + adminpart);

                            System.out.println("***>>>***>>> Found Admin Info Line <<<***<<<*** " + line);
                            // Clearing the flag means only the first Admin line after the flag is
                            // set gets parsed.
                            MainApp.lookForAdminMode = false;
                            MainApp.adminMode = Integer.parseInt(adminpart);
                        }

                        // Deletion counts as finished at the first good-status line seen after
                        // deletingPressRecipes is set.
                        if (MainApp.deletingPressRecipes == true && line.contains(GOODSTATUS)) {
                            System.out.println("Done Deleting Recipes");
                            MainApp.deletingPressRecipes = false;
                        }

                        // if line contains GoodStatus...set a new Boolean and inform the Recipe uploader that we are clear to send more...
                        if (MainApp.pressRecipesUploading == true && line.contains(GOODSTATUS)) {
                            MainApp.recipeUploadCommandComplete = true;
                            System.out.println("Got GoodStatus");
                        }
                        // While hunting, both the ready text and the fault text set rtosAlive, so
                        // errorCode is what tells them apart; the END Dump check below is skipped
                        // in this mode.
                        if (MainApp.maverickHunt == true) {
                            if (line.contains(RTOSREADY)) {
                                System.out.println("RTOS HEALTHY SIGNAL: " + line);
                                MainApp.rtosAlive = true;
                            } else if (line.contains(ERROR_DUMP)) {
                                System.out.println("RTOS DUMPED SIGNAL: " + line);
                                // Get the Error Type - will help us analyze this machine.
                                String[] words = line.split("\\s+");
                                System.out.println("Words for dump: " + Arrays.toString(words));
                                MainApp.errorCode = words[4];
                                System.out.println("Error Code Found: " + MainApp.errorCode);
                                MainApp.rtosAlive = true;
                            }
                        } else if (line.contains("END Dump")) {
                            System.out.println("  ====> FOUND END DUMP TRIGGER <=====");
                            MainApp.outFile.flush();
                            MainApp.logSerial = false;
                        }
                        out.append(line);
                        out.append("\n");

                    }
                } catch (IOException ex) {
                    // An IOException while reading ends the loop for this event; the lines read so
                    // far are still printed below.
                    System.out.println("Serial Event IoException thrown: " + ex.getMessage());
                }

                System.out.println(out.toString());

                break;
            // Any event type other than DATA_AVAILABLE is printed and then throws
            // UnsupportedOperationException.
            default:
                System.out.println("Serial Event Type Not supported:" + event.getEventType());
                throw new UnsupportedOperationException("Not supported yet.");

        }

    }

}
