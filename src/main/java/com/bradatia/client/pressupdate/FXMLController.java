/*
 * Drives a serial-attached controller board from a JavaFX window. It finds the board by running an
 * external programmer tool against each serial port, opens the port with a listener, then sends
 * ASCII commands one character at a time to read logs, download, upload or delete recipes and
 * patterns, reset touch calibration and burn firmware images. Long operations run on daemon worker
 * threads and post UI changes with Platform.runLater. Workers, dialogs and the serial side
 * coordinate only through static flags on MainApp (logSerial, adminMode, foundEndOfRecipe,
 * recipeUploadCommandComplete and others), which the workers poll with sleeps. Recipe and pattern
 * files hold one command per line, '>//' comment lines and a CalcCRC checksum line, and are
 * validated before upload; MainApp.boardRev and the firmware release choose which command set
 * applies.
 */
package com.bradatia.client.pressupdate;

import gnu.io.NRSerialPort;
import gnu.io.PortInUseException;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

public class FXMLController implements Initializable {

    /**
     * Text commands of the newer protocol: each starts with '>' and the complete ones end in CR
     * LF. They go out one character per call through sendCommandToMDB, so changing a string
     * changes exactly the bytes sent. AXIS_ strings apply when MainApp.boardRev equals
     * AXIS_BOARD_REV; PRESS_ strings apply to PRESS_BOARD_REV at or above
     * MainApp.PRESS_RELEASE_FOR_NEW_PROTOCOL.
     */
    public static final String AXIS_FW_ID = ">??\r\n";
    public static final String AXIS_RESET_CAL = ">dd 29\r\n";
    public static final String AXIS_RESET_BOARD = ">wr\r\n";
    public static final String AXIS_DEBUG_LOG = ">dd\r\n";
    public static final String AXIS_DUMP_HISTORY = ">dh\r\n";
    /**
     * Prefix for deleting one recipe; deleteAllRecipesAxis appends the slot and " 0" plus CR LF,
     * so slot 7 becomes the fourteen-character line ">rd 9995 7 0" with CR LF. The press prefix on
     * the next line holds identical text.
     */
    public static final String AXIS_DELETE_RECIPE_PREFIX = ">rd 9995 ";
    public static final String PRESS_DELETE_RECIPE_PREFIX = ">rd 9995 ";
    /**
     * Press delete-all command without its line ending; deleteAllRecipesPress adds CR LF before
     * sending it.
     */
    public static final String PRESS_DELETE_ALL_RECIPES_PREFIX = ">rd 9990 0 0";
    /**
     * deleteAllPatterns appends the pattern number and " 0 0" plus CR LF, so pattern 12 becomes
     * ">pd 8885 12 0 0".
     */
    public static final String AXIS_DELETE_PATTERN_PREFIX = ">pd 8885 ";
    /**
     * Upload prefixes are not sent on their own, since uploaded files already hold whole command
     * lines. uploadValidatedRecipesOrPatterns joins the recipe prefix with "9000" to spot the
     * recipe-start line whose slot it may rewrite.
     */
    public static final String AXIS_UPLOAD_PATTERNS_PREFIX = ">pd ";
    public static final String AXIS_UPLOAD_RECIPES_PREFIX = ">rd ";
    /**
     * Download prefixes take a slot number and CR LF, one command per slot, e.g. ">pu 3" for
     * pattern 3.
     */
    public static final String AXIS_DOWNLOAD_PATTERNS_PREFIX = ">pu ";
    //Recipe download downloads a single recipe and needs a number
    public static final String AXIS_DOWNLOAD_RECIPES_PREFIX = ">ru ";

    /**
     * Same text as the axis recipe-download prefix; downloadRecipesThreadPress builds ">ru N" from
     * it, N being each slot 1 to PRESS_RECIPE_COUNT or one chosen slot.
     */
    public static final String PRESS_DOWNLOAD_RECIPES_PREFIX = ">ru ";

    /**
     * Single-byte commands for press boards below the new-protocol release and for the vintage
     * board. They go out as one byte, with no '>' and no line ending.
     */
    public static final char RESET_CAL = '$';
    public static final char RESET_BOARD = 'C';
    /**
     * Sent again and again by doRescueFlow after the intermediate image is burned, each time into
     * a freshly created temporary file, until MainApp.rescuedRecipesOkay turns true.
     */
    public static final char RESCUE_RECIPES = 'R';
    /**
     * Press commands of the new protocol, chosen in createLogFile, resetTouchCal and
     * checkAdminModeThread by board rev and release.
     */
    public static final String PRESS_RESET_CAL = ">EC\r\n";
    public static final String PRESS_RESET_BOARD = ">wr\r\n";
    public static final char FW_ID = '2';
    public static final char DEBUG_LOG = '3';
    public static final String PRESS_FW_ID = ">??\r\n";
    public static final String PRESS_DEBUG_LOG = ">dd\r\n";

    /**
     * Slot loops run from 1 to the count inclusive. Axis downloads and validation raise the
     * pattern and axis recipe limits to 60 when the chosen file's name starts with
     * MainApp.secretKey; PRESS_RECIPE_COUNT is never raised, and it is also the number of 9000
     * lines a full press recipe file must contain.
     */
    public static final int AXIS_RECIPE_COUNT = 40;
    public static final int PRESS_RECIPE_COUNT = 29;
    public static final int PATTERN_COUNT = 40;
    /**
     * connectToBoard pushes rescued recipes back only to a press whose firmware release is at
     * least this value; below it, readyToPushPatterns is cleared and nothing is sent.
     */
    public static final int PRESS_FW_MIN_FOR_RECIPE_UPLOAD = 33;

    /**
     * Compared against MainApp.boardRev, which picks the command set; a rev that matches none of
     * these reaches the 'unknown board' or 'doesn't support' branches, which only log.
     */
    public static final int AXIS_BOARD_REV = 4;
    public static final int PRESS_BOARD_REV = 2;
    public static final int VINTAGE_PRESS_BOARD_REV = 1;

    /**
     * Used both for the probe in testPort and for the session opened in connectToBoard.
     */
    public static final int BAUDRATE = 115200;

    /**
     * Streams over the open serial port, created in connectToBoard. They are static so every
     * controller instance writes through the same output: sendCommandToMDB writes to outs, and ins
     * is handed to the SerialListener.
     */
    private static DataInputStream ins;
    private static DataOutputStream outs;

    /**
     * Created empty in initialize so isShowing() can be asked before any window was opened; the
     * show methods put a new Stage here whenever the old one is not showing.
     */
    private Stage pp_stage;
    private Stage about_stage;
    private Stage recipeRadios;

    /**
     * Hex image picked in handleSelectHexFile. It becomes part of the burn argument in
     * uploadToPressBottomHalf, and enableControls re-enables the upload controls only while it is
     * set.
     */
    private File ppFile;
    /**
     * Save target picked in createLogFile; null when that dialog was cancelled.
     */
    private File diagLogFile = null;

    /**
     * Hand-off between the FX thread and a waiting worker: the worker sets fcDone false and
     * recipeFile null, posts a file dialog with Platform.runLater and polls fcDone every 500 ms;
     * the dialog code stores the chosen file or null and only then sets fcDone true, so the worker
     * reads recipeFile after the dialog has finished.
     */
    private static File recipeFile;
    private static boolean fcDone = false;

    /**
     * Main status line; nearly every operation writes its progress and result here, either on the
     * FX thread or through Platform.runLater.
     */
    @FXML
    private Label label;
    @FXML
    private MenuItem uploadMenuItem;
    /**
     * Failure icon. It is shown with greencheck hidden on errors, and most operations hide it when
     * they start so an old failure does not linger.
     */
    @FXML
    private ImageView redx;
    @FXML
    private MenuItem crcMenuItem;
    @FXML
    private MenuItem disconnectBoard;
    @FXML
    private ImageView greencheck;
    @FXML
    private Label uploadLabel;
    @FXML
    private Label label1;
    @FXML
    private Label versionLabel;
    @FXML
    private Label engrLabel;
    @FXML
    private MenuItem checkAdminMenuItem;
    @FXML
    private Button uploadButton;
    @FXML
    private Button connectButton;
    @FXML
    private Button selectFileButton;
    /**
     * Root of the loaded view; its scene's window is the owner for every FileChooser dialog, so
     * the dialogs stay modal to this window.
     */
    @FXML
    private Node rootNode;
    @FXML
    public TextField debugLog;
    /**
     * Upload progress bar, given fractions from 0 to 1 by uploadValidatedRecipesOrPatterns,
     * doRescueFlowPart2 and burnImage.
     */
    @FXML
    private ProgressBar proggie;
    @FXML
    private MenuBar topMenuBar;
    @FXML
    private MenuItem diagMenu;
    /**
     * Extra menus enabled in connectToBoard once the firmware rev is known: the axis menu for
     * AXIS_BOARD_REV, the press menu for PRESS_BOARD_REV at or above the new-protocol release.
     */
    @FXML
    private Menu axisOnlyMenu;
    @FXML
    private Menu pressOnlyMenu;

    /**
     * Injected only in the recipe-select view. okRecipeSelected maps button rN to slot N, so the
     * 29 buttons line up with PRESS_RECIPE_COUNT.
     */
    @FXML
    private RadioButton r1RadioButton;
    @FXML
    private RadioButton r2RadioButton;
    @FXML
    private RadioButton r3RadioButton;
    @FXML
    private RadioButton r4RadioButton;
    @FXML
    private RadioButton r5RadioButton;
    @FXML
    private RadioButton r6RadioButton;
    @FXML
    private RadioButton r7RadioButton;
    @FXML
    private RadioButton r8RadioButton;
    @FXML
    private RadioButton r9RadioButton;
    @FXML
    private RadioButton r10RadioButton;
    @FXML
    private RadioButton r11RadioButton;
    @FXML
    private RadioButton r12RadioButton;
    @FXML
    private RadioButton r13RadioButton;
    @FXML
    private RadioButton r14RadioButton;
    @FXML
    private RadioButton r15RadioButton;
    @FXML
    private RadioButton r16RadioButton;
    @FXML
    private RadioButton r17RadioButton;
    @FXML
    private RadioButton r18RadioButton;
    @FXML
    private RadioButton r19RadioButton;
    @FXML
    private RadioButton r20RadioButton;
    @FXML
    private RadioButton r21RadioButton;
    @FXML
    private RadioButton r22RadioButton;
    @FXML
    private RadioButton r23RadioButton;
    @FXML
    private RadioButton r24RadioButton;
    @FXML
    private RadioButton r25RadioButton;
    @FXML
    private RadioButton r26RadioButton;
    @FXML
    private RadioButton r27RadioButton;
    @FXML
    private RadioButton r28RadioButton;
    @FXML
    private RadioButton r29RadioButton;
    /**
     * Hidden by initRadioButtons and shown by recipeRadioChanged once a button is chosen, so OK
     * cannot be pressed without a selection.
     */
    @FXML
    private Button okRecipeButton;
    @FXML
    private Button cancelRecipeButton;
    @FXML
    private Label recipeSelectLabel;

    /**
     * Made in initialize; initRadioButtons joins all 29 buttons to it, which leaves at most one
     * slot selected at a time.
     */
    private ToggleGroup recipeSelectToggleGroup;

    /**
     * Returns true when the port opens and the programmer tool, run against it, prints the
     * expected device-signature line at least once. The port is opened and closed first so the
     * tool can take it over afterwards. The tool's command line is assembled from MainApp's
     * executable, option string and config file and then split on single spaces, so none of those
     * parts may contain a space. Output is read until the tool exits; a tool that prints nothing
     * within about ten seconds is killed and the port rejected.
     */
    private boolean testPort(String port) throws IOException, InterruptedException, PortInUseException {
        boolean ret = false;
        System.out.println("TestPort for port: " + port);

        // connect() serves as a quick check here: the port is closed again straight away, before
        // the external tool opens it.
        NRSerialPort serial = new NRSerialPort(port, BAUDRATE);
        System.out.println("Connect returns: " + serial.connect());
        if (serial.isConnected()) {
            System.out.println("We are connected");
            serial.disconnect();
        } else {
            System.out.println("NOT Connected");
            return false;
        }

        System.out.println("ConfFile is: " + MainApp.getConfFile());
        System.out.println("ExeFile is: " + MainApp.getExeFile());

        // -P names the port under test; the other options come from MainApp and are the same for
        // every port probed.
        String connectionString = MainApp.getExeFile() + " " + MainApp.getCLINE() + " -V "
                + "-C " + MainApp.getConfFile() + " -P " + port + " -n";
        System.out.println("Connection String for AVRDude: " + connectionString);
        String[] items = connectionString.split(" ");
        List<String> itemList = Arrays.asList(items);
        System.out.println("Real Command for PB is: " + itemList);
        ProcessBuilder pb = new ProcessBuilder(itemList);
        // inheritIO keeps stdin shared with this process, then stdout is switched to a pipe and
        // stderr merged into it, so the reader below sees both streams in one sequence.
        pb.inheritIO().redirectOutput(ProcessBuilder.Redirect.PIPE);
        pb.redirectErrorStream(true);
        System.out.println("Run command with inheritIO set");
        Process process = pb.start();
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line;
        int appearances = 0;
        int timeout = 0;

        // Polls once a second for the first output. After ten empty polls, about 10 s, the tool is
        // destroyed and waited for, which frees the port before the next one is tried.
        while (!br.ready()) {
            Thread.sleep(1000);
            timeout++;
            if (timeout == 10) {
                System.out.println("TIMED out on avrdude check on Com port - terminating");
                process.destroy();
                process.waitFor();
                System.out.println("Terminated avrdude process");
                return false;
            }
        }
        // readLine returns null only when the tool closes its output, normally on exit, so this
        // loop also waits for the run to finish.
        while ((line = br.readLine()) != null) {
            System.out.println("Line is: " + line);

            // Only this exact text counts; another signature or a failed tool run leaves
            // appearances at 0, and the port is rejected.
            if (line.contains("Device signature = 0x1e9801 (probably m2560)")) {
                appearances++;
            }
        }
        System.out.println("Appearances: " + appearances);
        if (appearances > 0) {
            System.out.println("FOUND OUR ATMEGA at port: " + port);
            ret = true;
        }

        // The output is already drained, so waitFor returns once the tool has exited; its exit
        // code is not consulted.
        try {
            process.waitFor();
        } catch (InterruptedException ex) {
            Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
        }

        return ret;
    }

    /**
     * Starts board discovery without blocking the FX thread. The status and icons are reset here,
     * then connectToBoard runs on a daemon thread, because its waits can last well over a minute:
     * port probing, up to 22 s for the firmware rev and up to 45 s for the boot. Its exceptions
     * are only logged.
     */
    @FXML
    public void menuConnectToPress(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        label.setText("Looking for Device");
        redx.setVisible(false);
        greencheck.setVisible(false);

        disableControls();

        Runnable task = new Runnable() {
            public void run() {

                try {
                    try {
                        connectToBoard(null);
                    } catch (IOException | TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (PortInUseException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Runs entirely on the FX thread, so the window does not repaint during its waits of up to 5
     * s. After a save target is picked, it sets MainApp.logSerial and MainApp.outFile, sends the
     * firmware-id and debug-log commands that fit the board, and waits for another thread to clear
     * logSerial as the sign the log is complete. If that does not happen within ten 500 ms waits,
     * the writer is closed and FileSystemException is thrown.
     */
    @FXML
    public void createLogFile(ActionEvent event) throws IOException, InterruptedException, TooManyListenersException {
        System.out.println("Creating Log File");

        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(new File("."));
        fc.setTitle("Choose Log File Location");

        // The default name is the prefix plus the current time in the pattern
        // year.month.day.hour.minute, so saved logs sort by time.
        String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm").format(new java.util.Date());
        String filename = "PresswareLog_" + timeStamp + ".log";
        fc.setInitialFileName(filename);
        diagLogFile = fc.showSaveDialog(rootNode.getScene().getWindow());

        redx.setVisible(false);
        if (diagLogFile != null) {
            label.setText("Downloading Log");
            System.out.println("Writing Output Diagnostic Log to: " + diagLogFile.toString());

            FileWriter fos;
            // If the file cannot be opened, the method returns before logSerial is set, so no
            // serial data is sent to a writer.
            try {
                fos = new FileWriter(diagLogFile);
            } catch (IOException ex) {
                Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                failIoFile();
                return;
            }
            MainApp.logSerial = true;
            MainApp.outFile = new BufferedWriter(fos);

            // Four branches by board: axis and new-protocol press send their text commands; older
            // press and vintage boards send the single bytes FW_ID and DEBUG_LOG. An unknown rev
            // sends nothing, so the wait below runs to its limit and the method throws.
            if (MainApp.boardRev == AXIS_BOARD_REV) {
                System.out.println("Getting AXIS FW Log\n");
                // The firmware-id command goes out before the debug-log command, each character in
                // its own call.
                for (int i = 0; i < AXIS_FW_ID.length(); ++i) {
                    sendCommandToMDB(AXIS_FW_ID.charAt(i));
                }
                for (int i = 0; i < AXIS_DEBUG_LOG.length(); ++i) {
                    sendCommandToMDB(AXIS_DEBUG_LOG.charAt(i));
                }
            } else if (MainApp.boardRev == PRESS_BOARD_REV && MainApp.releaseRev >= MainApp.PRESS_RELEASE_FOR_NEW_PROTOCOL) {
                System.out.println("Getting Press FW Log with new commands\n");
                for (int i = 0; i < PRESS_FW_ID.length(); ++i) {
                    sendCommandToMDB(PRESS_FW_ID.charAt(i));
                }
                for (int i = 0; i < PRESS_DEBUG_LOG.length(); ++i) {
                    sendCommandToMDB(PRESS_DEBUG_LOG.charAt(i));
                }
            } else if (MainApp.boardRev == PRESS_BOARD_REV && MainApp.releaseRev < MainApp.PRESS_RELEASE_FOR_NEW_PROTOCOL) {
                System.out.println("Getting Press FW Log with old commands\n");
                sendCommandToMDB(FW_ID);
                sendCommandToMDB(DEBUG_LOG);
            } else if (MainApp.boardRev == VINTAGE_PRESS_BOARD_REV) {
                System.out.println("Getting OLD OLD Press FW Log\n");
                sendCommandToMDB(FW_ID);
                sendCommandToMDB(DEBUG_LOG);
            } else {
                System.out.println("Error - unknown board rev: " + MainApp.boardRev);
            }
            // Ten polls of 500 ms give the board about 5 s to deliver the whole log.
            int timeout = 0;
            while (MainApp.logSerial == true && timeout < 10) {
                System.out.println("Waiting for commands to complete");
                Thread.sleep(500);
                timeout++;
            }
            // Reaching 10 means logSerial was never cleared; logging stops, the file is closed, and
            // the handler leaves with a FileSystemException.
            if (timeout == 10) {
                MainApp.logSerial = false;
                MainApp.outFile.close();
                throw new FileSystemException("Could not create log file");
            }
            // Closing the BufferedWriter flushes it and closes fos beneath it.
            MainApp.outFile.close();
            fos.close();
            greencheck.setVisible(true);
            label.setText("Log Downloaded");
        } else {
            label.setText("No Log file selected");
        }
    }

    /**
     * Clears touch calibration and then resets the board, on the FX thread with one-second pauses
     * between steps. Axis and new-protocol press firmware get the text commands; older press
     * firmware and the vintage board get the single bytes RESET_CAL and RESET_BOARD. The success
     * text and icon are set at the end whichever branch ran.
     */
    @FXML
    public void resetTouchCal(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Resetting Touch Calibration Settings");
        redx.setVisible(false);
        label.setText("Resetting Touchscreen Calibration");
        if (MainApp.boardRev == AXIS_BOARD_REV) {
            for (int i = 0; i < AXIS_RESET_CAL.length(); ++i) {
                System.out.println("Char is: " + AXIS_RESET_CAL.charAt(i));
                sendCommandToMDB(AXIS_RESET_CAL.charAt(i));
            }
            // The board reset goes out one second after the calibration command rather than
            // straight behind it.
            Thread.sleep(1000);
            for (int i = 0; i < AXIS_RESET_BOARD.length(); ++i) {
                System.out.println("Char is: " + AXIS_RESET_BOARD.charAt(i));
                sendCommandToMDB(AXIS_RESET_BOARD.charAt(i));
            }
        } else if (MainApp.boardRev == PRESS_BOARD_REV && MainApp.getFirmwareReleaseRev() >= MainApp.PRESS_RELEASE_FOR_NEW_PROTOCOL) {
            for (int i = 0; i < PRESS_RESET_CAL.length(); ++i) {
                System.out.println("Char is: " + PRESS_RESET_CAL.charAt(i));
                sendCommandToMDB(PRESS_RESET_CAL.charAt(i));
            }
            Thread.sleep(1000);
            for (int i = 0; i < PRESS_RESET_BOARD.length(); ++i) {
                System.out.println("Char is: " + PRESS_RESET_BOARD.charAt(i));
                sendCommandToMDB(PRESS_RESET_BOARD.charAt(i));
            }
        } else if (MainApp.boardRev == PRESS_BOARD_REV || MainApp.boardRev == VINTAGE_PRESS_BOARD_REV) {
            sendCommandToMDB(RESET_CAL);
            Thread.sleep(1000);

            sendCommandToMDB(RESET_BOARD);
        } else {
            System.out.println("Unknown Board Id: " + MainApp.boardRev);
        }

        Thread.sleep(1000);
        label.setText("Touchscreen Calibration Cleared");
        greencheck.setVisible(true);
    }

    /**
     * Ends the serial session through MainApp.killConnection and updates the status; worker
     * threads already running are not interrupted by this method.
     */
    @FXML
    public void disconnectBoard(ActionEvent event) {
        MainApp.killConnection();
        greencheck.setVisible(false);
        label.setText("Disconnected");
    }

    /**
     * Recomputes the CRC of a chosen text file and writes it back into the file. The FX thread
     * only picks the file and disables controls; calculateCrc and updateCrc run on a daemon
     * thread, and the finally block re-enables controls and shows 'Done' in every case, including
     * after an IOException that was only logged.
     */
    @FXML
    public void updateCrcForFile(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().addAll(
                new ExtensionFilter("Text Files", "*.txt")
        );

        fc.setInitialDirectory(new File("."));
        fc.setTitle("Choose File to Update CRC");
        File inputFile = fc.showOpenDialog(rootNode.getScene().getWindow());

        redx.setVisible(false);
        if (inputFile != null) {
            label.setText("Modifying CRC in: " + inputFile.getName());
            disableControls();

            // calculateCrc skips any line containing 'CalcCRC:', so replacing or appending that
            // line in updateCrc does not alter the value being recorded.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        long crcValue = calculateCrc(inputFile);
                        System.out.println("crcValue calculated: " + crcValue);
                        updateCrc(inputFile, crcValue);
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                enableControls();
                                label.setText("Done");
                                redx.setVisible(false);
                                greencheck.setVisible(true);
                            }
                        });
                    }
                }
            };
            // Don't let thread prevent JVM shutdown
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            // Start the thread
            backgroundThread.start();
            return;
        } else {
            label.setText("Crc File: No File Selected");
        }
    }

    /**
     * Sends one delete command per axis recipe slot, 1 to 40. It is called from worker threads, so
     * UI changes go through Platform.runLater. Each character is followed by 5 ms and each command
     * by 40 ms: slot 7's fourteen-character line takes 70 + 40 ms, two-digit slots 75 + 40 ms, and
     * all 40 slots about 4.6 s before the final 500 ms pause. On other boards it only logs and
     * leaves the controls alone.
     */
    @FXML
    public void deleteAllRecipesAxis(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Erasing Recipes");
        if (MainApp.boardRev == AXIS_BOARD_REV) {

            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    label.setText("Deleting Recipes");
                }
            });

            for (int j = 1; j <= AXIS_RECIPE_COUNT; ++j) {
                String deleteCommand = AXIS_DELETE_RECIPE_PREFIX + Integer.toString(j) + " 0" + "\r\n";
                System.out.println("Deleting Recipe: " + Integer.toString(j) + " with command: " + deleteCommand);
                for (int i = 0; i < deleteCommand.length(); ++i) {
                    sendCommandToMDB(deleteCommand.charAt(i));
                    Thread.sleep(5);
                }
                Thread.sleep(40);
            }
            // Half a second after the last command before success is posted; deleteAllPatterns
            // depends on this method to re-enable the controls.
            Thread.sleep(500);
            System.out.println("Recipes Deleted");
            Platform.runLater(new Runnable() {
                public void run() {
                    label.setText("Deleted");
                    greencheck.setVisible(true);
                    enableControls();
                }

            });
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support deleting Recipes");
        }
    }

    /**
     * Puts MainApp.adminMode into the -1 'unknown' state and runs checkAdminModeThread on a daemon
     * thread; callers such as fullAccessModeCheck then poll adminMode until it leaves -1. An
     * IOException there also shows the file error status.
     */
    @FXML
    public void checkAdminMode(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        MainApp.adminMode = -1;
        Runnable task = new Runnable() {
            public void run() {
                try {
                    checkAdminModeThread();
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, "IO Exception", ex);
                    failIoFile();
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };

        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Turns MainApp.adminMode into display text: 0, 1 and 2 have names, while -1 (still unknown)
     * or any other value reads 'Not found'.
     */
    public String getAdminString() {
        String adminString;
        switch (MainApp.adminMode) {
            case 0:
                adminString = "Full Access";
                break;
            case 1:
                adminString = "Dark Mode";
                break;
            case 2:
                adminString = "Write Protect";
                break;
            default:
                adminString = "Not found";
                break;
        }
        return adminString;
    }

    /**
     * Only press boards at release 34 or later are asked: lookForAdminMode is set and the
     * firmware-id command sent, and another thread must store the mode from the reply. Axis boards
     * and older press firmware are given adminMode 0, full access, without any query.
     */
    @FXML
    public void checkAdminModeThread() throws IOException, InterruptedException, TooManyListenersException {

        if (MainApp.boardRev == PRESS_BOARD_REV && MainApp.releaseRev >= 34) {
            MainApp.lookForAdminMode = true;
            System.out.println("Getting >=2R34 Press Admin Mode\n");
            for (int i = 0; i < PRESS_FW_ID.length(); ++i) {
                sendCommandToMDB(PRESS_FW_ID.charAt(i));
            }
            int timeout = 0;
            // timeout++ < 5 allows at most five one-second sleeps, about 5 s; the loop ends
            // earlier as soon as adminMode leaves -1, and afterwards the method goes on even if it
            // is still -1.
            while (MainApp.adminMode == -1 && timeout++ < 5) {
                Thread.sleep(1000);
            }
            // Engineering builds show the mode that was read; tempLabel is built on this thread so
            // the posted runnable shows the value as it stood right after the wait.
            if (MainApp.isEngrBuild()) {
                String tempLabel = "Dev Build: " + MainApp.VERSION_STRING + " Admin Mode: " + getAdminString();
                Platform.runLater(new Runnable() {
                    public void run() {
                        engrLabel.setText(tempLabel);
                        engrLabel.setVisible(true);
                    }
                });
            }
        } else if (MainApp.boardRev == AXIS_BOARD_REV) {
            System.out.println("AXIS board - just enabling full access mode");
            MainApp.adminMode = 0;
        } else {
            System.out.println("Board Rev: " + MainApp.boardRev + " ReleaseRev: " + MainApp.releaseRev);
            System.out.println("Which is < 2R34 so just enabling Full Access");
            MainApp.adminMode = 0;
        }

    }

    /**
     * Erases every press recipe with one command. It first waits, with no time limit, for
     * adminMode to leave -1, then sends the delete-all line, sets deletingPressRecipes and waits,
     * again without limit, for another thread to clear it. Each second it posts the status with
     * the current spinner character and advances the spinner, so the label keeps changing while
     * the board works.
     */
    @FXML
    public void deleteAllRecipesPress(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Erasing Recipes on Press");
        if (MainApp.boardRev == PRESS_BOARD_REV) {
            while (MainApp.adminMode == -1) {
                System.out.println("Waiting for AdminMode to be set");
                Thread.sleep(1000);
            }
            String deleteCommand = PRESS_DELETE_ALL_RECIPES_PREFIX + "\r\n";
            System.out.println("Deleting All Recipes: with command: " + deleteCommand);
            for (int i = 0; i < deleteCommand.length(); ++i) {
                sendCommandToMDB(deleteCommand.charAt(i));
                Thread.sleep(5);
            }
            long start = System.nanoTime();
            // Set only after the last character has been written; the loop below runs until the
            // board's reply clears it.
            MainApp.deletingPressRecipes = true;
            while (MainApp.deletingPressRecipes) {
                Platform.runLater(new Runnable() {
                    public void run() {
                        disableControls();
                        label.setText("Deleting Recipes " + MainApp.spinner);
                    }
                });
                updateSpinner();
                Thread.sleep(1000);
            }
            // Elapsed nanoseconds over 1e9 give seconds for the log: 12,500,000,000 ns prints as
            // 12.5.
            long finish = System.nanoTime();
            long timeElapsed = finish - start;
            System.out.println("Recipes Deleted in " + timeElapsed / 1000000000.0 + " seconds");
            Platform.runLater(new Runnable() {
                public void run() {
                    label.setText("Deleted");
                    greencheck.setVisible(true);
                    enableControls();
                }
            });
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support deleting Recipes");
        }
    }

    /**
     * Deletes axis patterns 1 to 40 with one command each, paced like the recipe deletes, then
     * calls deleteAllRecipesAxis on the same thread. Controls disabled here come back only through
     * that call, which also reports 'Deleted'.
     */
    @FXML
    public void deleteAllPatterns(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Erasing Patterns (and Recipes)");
        if (MainApp.boardRev == AXIS_BOARD_REV) {
            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    label.setText("Deleting Patterns");
                }
            });
            for (int j = 1; j <= PATTERN_COUNT; ++j) {
                System.out.println("Deleting Pattern: " + Integer.toString(j));
                // Pattern 12 gives ">pd 8885 12 0 0" plus CR LF: the number followed by two zero
                // fields.
                String deleteCommand = AXIS_DELETE_PATTERN_PREFIX + Integer.toString(j) + " 0" + " 0\r\n";
                for (int i = 0; i < deleteCommand.length(); ++i) {
                    sendCommandToMDB(deleteCommand.charAt(i));
                    Thread.sleep(5);
                }
                Thread.sleep(40);
            }
            Thread.sleep(500);
            deleteAllRecipesAxis(event);
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support deleting Patterns");
        }
    }

    /**
     * Picks a save file on the FX thread, then runs downloadPatternsThread on a daemon thread; a
     * cancelled dialog only updates the status, and an IOException in the worker shows the file
     * error.
     */
    @FXML
    public void downloadPatternsFromAxis(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Create a Pattern File");

        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(new File("."));
        fc.setTitle("Choose Log File Location");

        String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm").format(new java.util.Date());
        String filename = "AxisPatterns_" + timeStamp + ".txt";
        fc.setInitialFileName(filename);
        File patternFile = fc.showSaveDialog(rootNode.getScene().getWindow());

        redx.setVisible(false);
        if (patternFile == null) {
            label.setText("No File Selected");
            return;
        }

        Runnable task = new Runnable() {
            public void run() {
                try {
                    downloadPatternsThread(patternFile);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    failIoFile();
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Computes a CRC32 over the file's lines, skipping every line that contains 'CalcCRC:', so the
     * stored checksum never feeds into its own value. readLine drops line endings, so CR LF and LF
     * files hash alike and line breaks add nothing: lines "A" and "B" give the same CRC as one
     * line "AB", and blank lines count for nothing. A read error, including bytes that are not
     * US-ASCII, is printed and the CRC of the lines read so far is returned.
     */
    public long calculateCrc(File inFile) throws IOException {

        CRC32 crc = new CRC32();
        String line = null;

        Charset charset = Charset.forName("US-ASCII");
        try (BufferedReader reader = Files.newBufferedReader(inFile.toPath(), charset)) {

            while ((line = reader.readLine()) != null) {
                if (!line.contains("CalcCRC:")) {
                    crc.update(line.getBytes());
                }
            }
        } catch (IOException x) {
            System.err.format("IOException: %s%n", x);
        }
        System.out.println("Returning CRC: " + crc.getValue());
        return crc.getValue();
    }

    /**
     * Copies the file into axis_crc_calc.txt in the temp directory, replacing each line containing
     * 'CalcCRC:' with '>//CalcCRC: ' plus the new value in lower-case hex without leading zeros,
     * so 0x0A1B2C3D is written as a1b2c3d. Every line is written with a LF ending. When no such
     * line held a non-zero value, a new CRC line is appended at the end. The copy then replaces
     * the original file.
     */
    @FXML
    public void updateCrc(File inputFile, long crcValue) throws IOException {
        String line = null;
        String fileName = "axis_crc_calc.txt";
        String tempDir = System.getProperty("java.io.tmpdir") + File.separator;
        long crcFound = 0;
        FileWriter fos = new FileWriter(tempDir + fileName);
        System.out.println("Writing to: " + tempDir + fileName);
        BufferedWriter outFile = new BufferedWriter(fos);

        Charset charset = Charset.forName("US-ASCII");
        try (BufferedReader reader = Files.newBufferedReader(inputFile.toPath(), charset)) {

            while ((line = reader.readLine()) != null) {
                if (line.contains("CalcCRC:")) {
                    // Everything after the exact prefix '>//CalcCRC: ' is parsed as base 16, so
                    // '>//CalcCRC: 1f' yields 31. A line containing 'CalcCRC:' without that exact
                    // prefix splits into one part, and reading index 1 throws
                    // ArrayIndexOutOfBoundsException, which the IOException handler does not
                    // catch.
                    String[] crcLine = line.split(">//CalcCRC: ");
                    crcFound = Long.parseLong(crcLine[1], 16);
                    line = ">//CalcCRC: " + Long.toHexString(crcValue);
                }
                System.out.println("Writing: " + line + " to Outfile");
                outFile.write(line + "\n");
            }
        } catch (IOException x) {
            System.err.format("IOException: %s%n", x);
        }
        if (crcFound == 0) {
            //CRC not in file, need to tag on the end
            outFile.write(">//CalcCRC: " + Long.toHexString(crcValue) + "\n");
        }
        outFile.close();
        fos.close();

        //Replace the original file with the updated copy
        File temp = new File(tempDir + fileName);
        System.out.println("New CRC File: " + temp.getPath());
        System.out.println("Moving to: " + inputFile.getPath());
        // A move replaces the original in one step and copies where the temp folder is on another
        // volume; if it fails, the original stays as it was.
        Files.move(temp.toPath(), inputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Downloads axis patterns 1 to 40, or 60 when the file name starts with MainApp.secretKey.
     * With logSerial on and MainApp.outFile pointed at the file, each pattern gets a '>//Pattern:
     * N' line, the '>pu N' command, and a wait of up to 100 polls of 40 ms, about 4 s, for another
     * thread to set foundEndOfPattern. A timeout marks the file incomplete and stops; otherwise a
     * CalcCRC line closes the file so validateFilesCrc accepts it later. logSerial returns to its
     * earlier value on both paths.
     */
    @FXML
    public void downloadPatternsThread(File patternFile) throws IOException, InterruptedException, TooManyListenersException {
        boolean origLogSerial = MainApp.logSerial;
        int timeout;
        int maxPattern = PATTERN_COUNT;
        if (MainApp.boardRev == AXIS_BOARD_REV) {
            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    label.setText("Downloading Patterns from Axis");
                }
            });
            if (patternFile != null) {
                System.out.println("Writing Pattern Output to: " + patternFile.toString());
                MainApp.logSerial = true;

                FileWriter fos = new FileWriter(patternFile);
                MainApp.outFile = new BufferedWriter(fos);

                // Only the file name decides the 60-pattern limit here; a key line inside the file
                // plays no part in downloads.
                if (patternFile.getName().startsWith(MainApp.secretKey)) {
                    maxPattern = 60;
                }

                // dumpingAxisPatterns stays true for the whole run and is cleared on both the
                // timeout and the normal exit.
                MainApp.dumpingAxisPatterns = true;
                timeout = 0;
                for (int j = 1; j <= maxPattern; ++j) {
                    // Cleared before each command so a marker left from the previous pattern
                    // cannot end this pattern's wait early.
                    MainApp.foundEndOfPattern = false;
                    System.out.println("Downloading Pattern: " + Integer.toString(j));
                    String downloadCommand = AXIS_DOWNLOAD_PATTERNS_PREFIX + Integer.toString(j) + "\r\n";
                    // Pushes buffered text to disk before each pattern, so a run that stops
                    // partway still leaves the earlier patterns in the file.
                    MainApp.outFile.flush();
                    fos.flush();
                    // The header starts with '>//', which the validators and uploader skip as a
                    // comment, and lacks 'CalcCRC:', so it still counts toward the CRC.
                    MainApp.outFile.write(">//Pattern: " + Integer.toString(j) + "\n");
                    for (int i = 0; i < downloadCommand.length(); ++i) {
                        sendCommandToMDB(downloadCommand.charAt(i));
                        Thread.sleep(5);
                    }
                    // timeout++ < 100 allows at most 100 sleeps of 40 ms; a full wait leaves the
                    // counter above 100, which the check below treats as a timeout.
                    while (MainApp.foundEndOfPattern == false && timeout++ < 100) {
                        Thread.sleep(40);
                    }
                    System.out.println("Found end of pattern marker with timeout: " + timeout);
                    if (timeout >= 100) {
                        System.out.println("Timed out - we didn't finish download");
                        Platform.runLater(new Runnable() {
                            public void run() {
                                enableControls();
                                greencheck.setVisible(false);
                                redx.setVisible(true);
                                label.setText("Download Timed out - file incomplete");
                            }
                        });
                        // The partial file ends with a marker line and no CRC line, so
                        // validateFilesCrc rejects it if it is later chosen for upload.
                        MainApp.outFile.write(">//INCOMPLETE File - TIMED OUT ");
                        MainApp.outFile.newLine();
                        MainApp.logSerial = origLogSerial;
                        MainApp.outFile.close();
                        fos.close();
                        MainApp.dumpingAxisPatterns = false;
                        return;
                    }
                    timeout = 0;
                }

                // The flush must come before calculateCrc, which reads the file from disk; the CRC
                // line is written after the sum is taken and is skipped by calculateCrc, so a
                // later check recomputes the same value.
                MainApp.outFile.flush();
                long myCrc = calculateCrc(patternFile);
                MainApp.outFile.write(">//CalcCRC: " + Long.toHexString(myCrc));
                MainApp.outFile.newLine();
                MainApp.logSerial = origLogSerial;
                MainApp.outFile.close();
                fos.close();
                MainApp.dumpingAxisPatterns = false;
            }
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support downloads");

        }
        // Reached only on the normal path; on a board other than axis it is posted too, though
        // nothing was downloaded.
        Platform.runLater(new Runnable() {
            public void run() {
                enableControls();
                redx.setVisible(false);
                greencheck.setVisible(true);
                label.setText("Download Complete");
            }
        });
    }

    /**
     * Same flow as downloadPatternsFromAxis, except the chosen file is kept in the static
     * recipeFile before the worker receives it.
     */
    @FXML
    public void downloadRecipesFromAxis(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Create a Recipe File");

        recipeFile = null;

        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(new File("."));
        fc.setTitle("Choose File Location");

        String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm").format(new java.util.Date());
        String filename = "AxisRecipes_" + timeStamp + ".txt";
        fc.setInitialFileName(filename);
        recipeFile = fc.showSaveDialog(rootNode.getScene().getWindow());

        redx.setVisible(false);
        if (recipeFile == null) {
            label.setText("No File Selected");
            return;
        }

        Runnable task = new Runnable() {
            public void run() {
                try {
                    downloadRecipesThreadAxis(recipeFile);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    failIoFile();
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Downloads all press recipes after confirming full-access mode. One daemon thread runs
     * fullAccessModeCheck and shows an error alert when the mode is anything but 0. A second
     * daemon thread waits while adminMode is -1 and the check thread is alive, stops unless the
     * mode is 0, then shows the save dialog on the FX thread through the recipeFile/fcDone
     * hand-off and calls downloadRecipesThreadPress with 0, meaning every slot.
     */
    @FXML
    public void downloadRecipesFromPress(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {

        MainApp.adminMode = -1;

        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                try {

                    if (!fullAccessModeCheck()) {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                Alert alert = new Alert(AlertType.ERROR, "Please put Press in FullAccess mode to allow recipe transfer");
                                alert.setTitle("Invalid Access Mode");
                                alert.setHeaderText("Action Not Allowed");
                                alert.showAndWait();
                                enableControls();
                            }
                        });
                    }

                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread checkThread = new Thread(checkTask);
        checkThread.setDaemon(true);
        // Start the thread
        checkThread.start();

        Runnable task = new Runnable() {
            public void run() {
                fcDone = false;
                recipeFile = null;
                // The isAlive test ends the wait if the check thread finishes without adminMode
                // being set; the mode test below then stops the download.
                while (MainApp.adminMode == -1 && checkThread.isAlive()) {
                    System.out.println("Waiting for AdminMode to be set");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Any mode other than 0 stops here; the check thread has already shown its alert
                // and re-enabled the controls.
                if (MainApp.adminMode != 0) {
                    //Not in FullAccess Mode - can't download recipes
                    System.out.println("Not Full access mode, can't download recipes");
                    return;
                }
                System.out.println("Launching FileChooser");
                Platform.runLater(new Runnable() {
                    public void run() {
                        System.out.println("Create a Recipe File");

                        FileChooser fc = new FileChooser();
                        fc.setInitialDirectory(new File("."));
                        fc.setTitle("Choose File Location");

                        String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm").format(new java.util.Date());
                        String filename = "AllPressRecipes_" + timeStamp + ".txt";
                        fc.setInitialFileName(filename);
                        recipeFile = fc.showSaveDialog(rootNode.getScene().getWindow());

                        redx.setVisible(false);
                        if (recipeFile == null) {
                            label.setText("No File Selected");
                        }
                        fcDone = true;
                    }
                });
                System.out.println("Ready to download recipes (filechooser done)");
                try {
                    // Polled until the dialog runnable sets fcDone; recipeFile is read only after
                    // that.
                    while (fcDone == false) {
                        Thread.sleep(500);
                        System.out.println("Waiting for user to choose a file or not");
                    }
                    if (recipeFile != null) {
                        downloadRecipesThreadPress(recipeFile, 0);
                    } else {
                        System.out.println("recipeFile is null - returning");
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    System.out.println("Bad permissions on download file directory maybe - can we try again");
                    failIoFile();
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Axis recipe counterpart of downloadPatternsThread: slots 1 to 40, or 60 for a secret-key
     * file name, each preceded by a '>//Recipe: N' line and ended by foundEndOfRecipe within about
     * 4 s (100 polls of 40 ms). On success a CalcCRC line closes the file, closing outFile also
     * closes fos, and logSerial is restored.
     */
    @FXML
    public void downloadRecipesThreadAxis(File recipeFile) throws IOException, InterruptedException, TooManyListenersException {
        int timeout;
        int maxRecipe = AXIS_RECIPE_COUNT;
        boolean origLogSerial = MainApp.logSerial;
        if (MainApp.boardRev == AXIS_BOARD_REV) {
            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    label.setText("Downloading Recipes from Axis");
                }
            });
            if (recipeFile != null) {
                System.out.println("Writing Recipe Output to: " + recipeFile.toString());
                MainApp.logSerial = true;

                FileWriter fos = new FileWriter(recipeFile);
                MainApp.outFile = new BufferedWriter(fos);

                MainApp.dumpingAxisRecipes = true;

                if (recipeFile.getName().startsWith(MainApp.secretKey)) {
                    maxRecipe = 60;
                }

                timeout = 0;
                for (int j = 1; j <= maxRecipe; ++j) {
                    // Cleared before each slot so only this slot's end marker ends the wait.
                    MainApp.foundEndOfRecipe = false;
                    System.out.println("Downloading Recipe: " + Integer.toString(j));
                    String downloadCommand = AXIS_DOWNLOAD_RECIPES_PREFIX + Integer.toString(j) + "\r\n";
                    MainApp.outFile.flush();
                    fos.flush();
                    MainApp.outFile.write(">//Recipe: " + Integer.toString(j) + "\n");
                    for (int i = 0; i < downloadCommand.length(); ++i) {
                        sendCommandToMDB(downloadCommand.charAt(i));
                        Thread.sleep(5);
                    }
                    while (MainApp.foundEndOfRecipe == false && timeout++ < 100) {
                        Thread.sleep(40);
                    }
                    System.out.println("Found end of recipe marker for receipe: " + Integer.toString(j) + " with timeout: " + timeout);
                    if (timeout >= 100) {
                        System.out.println("Timed out - we didn't finish download");
                        Platform.runLater(new Runnable() {
                            public void run() {
                                enableControls();
                                greencheck.setVisible(false);
                                redx.setVisible(true);
                                label.setText("Download Timed out - file incomplete");
                            }
                        });
                        MainApp.outFile.write(">//INCOMPLETE File - TIMED OUT ");
                        MainApp.outFile.newLine();
                        MainApp.logSerial = origLogSerial;
                        MainApp.outFile.close();
                        fos.close();
                        MainApp.dumpingAxisRecipes = false;
                        return;
                    }
                    timeout = 0;
                }

                MainApp.outFile.flush();
                long myCrc = calculateCrc(recipeFile);
                MainApp.outFile.write(">//CalcCRC: " + Long.toHexString(myCrc));
                MainApp.outFile.newLine();
                MainApp.logSerial = origLogSerial;
                MainApp.outFile.close();
                MainApp.dumpingAxisRecipes = false;
            }
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support downloads");

        }
        Platform.runLater(new Runnable() {
            public void run() {
                enableControls();
                redx.setVisible(false);
                greencheck.setVisible(true);
                label.setText("Download Complete");
            }
        });
    }

    /**
     * Downloads press recipes: recipeNum 0 means slots 1 to PRESS_RECIPE_COUNT, any other value
     * only that slot, so recipeNum 5 sends just '>ru 5'. Each slot gets a '>//Recipe: N' header
     * and waits up to 100 polls of 50 ms, about 5 s, for foundEndOfRecipe. Timeout and success
     * handling match the axis version; on a board other than PRESS_BOARD_REV it only logs.
     */
    @FXML
    public void downloadRecipesThreadPress(File recipeFile, int recipeNum) throws IOException, InterruptedException, TooManyListenersException {
        int timeout;
        int startingRecipe;
        int maxRecipe;
        boolean origLogSerial = MainApp.logSerial;

        // A non-zero recipeNum is used as given; callers pass 0 or a slot from 1 to 29 chosen in
        // the selection window.
        if (recipeNum != 0) {
            startingRecipe = recipeNum;
            maxRecipe = startingRecipe;
        } else {
            startingRecipe = 1;
            maxRecipe = PRESS_RECIPE_COUNT;
        }
        if (MainApp.boardRev == PRESS_BOARD_REV) {
            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    label.setText("Downloading Recipes from Press");
                }
            });
            if (recipeFile != null) {
                System.out.println("Writing Recipe Output to: " + recipeFile.toString());
                FileWriter fos;
                try {
                    // A FileNotFoundException, from a bad directory or missing permission, shows
                    // the file error and returns before logSerial is switched on.
                    fos = new FileWriter(recipeFile);
                } catch (FileNotFoundException ex) {
                    System.out.println("Bad permissions or bad directory for download");
                    failIoFile();
                    return;
                }

                MainApp.logSerial = true;
                MainApp.outFile = new BufferedWriter(fos);

                MainApp.dumpingPressRecipes = true;

                timeout = 0;
                for (int j = startingRecipe; j <= maxRecipe; ++j) {
                    MainApp.foundEndOfRecipe = false;
                    System.out.println("Downloading Recipe: " + Integer.toString(j));
                    String downloadCommand = PRESS_DOWNLOAD_RECIPES_PREFIX + Integer.toString(j) + "\r\n";
                    MainApp.outFile.flush();
                    fos.flush();
                    MainApp.outFile.write(">//Recipe: " + Integer.toString(j) + "\n");
                    for (int i = 0; i < downloadCommand.length(); ++i) {
                        sendCommandToMDB(downloadCommand.charAt(i));
                        Thread.sleep(5);
                    }
                    // Press replies get 50 ms per poll against 40 ms for axis, so the same
                    // 100-poll limit lasts about 5 s.
                    while (MainApp.foundEndOfRecipe == false && timeout++ < 100) {
                        Thread.sleep(50);
                    }
                    System.out.println("Found end of recipe marker for receipe: " + Integer.toString(j) + " with timeout: " + timeout);
                    if (timeout >= 100) {
                        System.out.println("Timed out - we didn't finish download");
                        Platform.runLater(new Runnable() {
                            public void run() {
                                enableControls();
                                greencheck.setVisible(false);
                                redx.setVisible(true);
                                label.setText("Download Timed out - file incomplete");
                            }
                        });
                        MainApp.outFile.write(">//INCOMPLETE File - TIMED OUT ");
                        MainApp.outFile.newLine();
                        MainApp.logSerial = origLogSerial;
                        MainApp.outFile.close();
                        fos.close();
                        MainApp.dumpingPressRecipes = false;
                        return;
                    }
                    timeout = 0;
                }

                MainApp.outFile.flush();
                long myCrc = calculateCrc(recipeFile);
                MainApp.outFile.write(">//CalcCRC: " + Long.toHexString(myCrc));
                MainApp.outFile.newLine();
                MainApp.logSerial = origLogSerial;
                MainApp.outFile.close();
                MainApp.dumpingPressRecipes = false;
            }
            Platform.runLater(new Runnable() {
                public void run() {
                    enableControls();
                    redx.setVisible(false);
                    greencheck.setVisible(true);
                    label.setText("Download Complete");
                }
            });
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support downloads");
        }
    }

    /**
     * Downloads axis history: with logSerial on and MainApp.outFile pointed at the file, it sends
     * the dump-history command, sets dumpingAxisHistory and waits up to ten 500 ms polls, about 5
     * s, for another thread to clear it. The status shows failure or success, then the writer is
     * flushed and closed and logSerial restored either way, so a timed-out file keeps whatever
     * arrived.
     */
    @FXML
    public void downloadHistoryThread(File historyFile) throws IOException, InterruptedException, TooManyListenersException {
        boolean origLogSerial = MainApp.logSerial;
        int timeout = 0;

        if (MainApp.boardRev == AXIS_BOARD_REV) {
            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    label.setText("Downloading History from Axis");
                }
            });
            if (historyFile != null) {
                System.out.println("Writing History Output to: " + historyFile.toString());
                MainApp.logSerial = true;

                FileWriter fos = new FileWriter(historyFile);
                MainApp.outFile = new BufferedWriter(fos);

                // Set before the command is sent, so a reply that clears it cannot be overwritten
                // by a later assignment.
                MainApp.dumpingAxisHistory = true;

                for (int i = 0; i < AXIS_DUMP_HISTORY.length(); ++i) {
                    sendCommandToMDB(AXIS_DUMP_HISTORY.charAt(i));
                    Thread.sleep(5);
                }
                // Ten polls of 500 ms; timeout equals 10 afterwards only if the flag was never
                // cleared.
                while (MainApp.dumpingAxisHistory == true && timeout < 10) {
                    Thread.sleep(500);
                    timeout++;
                }
                if (timeout == 10) {
                    System.err.println("Timed out on history reading...no end tag found?");
                    Platform.runLater(new Runnable() {
                        public void run() {
                            enableControls();
                            label.setText("History Download Failed - Timed out");
                        }
                    });
                } else {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            enableControls();
                            redx.setVisible(false);
                            greencheck.setVisible(true);
                            label.setText("Download Complete");
                        }
                    });
                }

                MainApp.outFile.flush();
                MainApp.logSerial = origLogSerial;
                MainApp.outFile.close();
            }
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support downloads");
        }
    }

    /**
     * Picks a recipe file on the FX thread, then a daemon thread validates it with
     * validateRecipesFileFirstAxis and uploads only if that passes, keeping the slot numbers
     * written in the file.
     */
    @FXML
    public void uploadRecipesToAxis(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {

        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().addAll(
                new ExtensionFilter("Text Files", "*.txt")
        );
        fc.setInitialDirectory(new File("."));
        fc.setTitle("Choose Recipe File");
        final File recipeFile = fc.showOpenDialog(rootNode.getScene().getWindow());

        redx.setVisible(false);
        if (recipeFile != null) {
            label.setText("Uploading Recipes to Axis from: " + recipeFile.getName());
            disableControls();
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        if (validateRecipesFileFirstAxis(recipeFile)) {
                            uploadValidatedRecipesOrPatterns(recipeFile, 0); //Zero is a marker for all recipes
                        }
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            // Don't let thread prevent JVM shutdown
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            // Start the thread
            backgroundThread.start();
            return;
        } else {
            label.setText("Recipe File Name: No File Selected");
        }
    }

    /**
     * Downloads one press recipe through four waits on a daemon thread: the full-access check, the
     * slot choice in the recipe-select window, the save dialog, then downloadRecipesThreadPress
     * with that slot. MainApp.singleRecipeSelected is -1 while the window is open, 1 to 29 after
     * OK, and 0 after Cancel or a load error; 0 ends the flow.
     */
    @FXML
    public void downloadOneRecipeFromPress(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {

        System.out.println("Downloading One Recipe Stub");

        MainApp.adminMode = -1;

        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!fullAccessModeCheck()) {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                Alert alert = new Alert(AlertType.ERROR, "Please put Press in FullAccess mode to allow recipe transfer");

                                alert.setTitle("Invalid Access Mode");
                                alert.setHeaderText("Action Not Allowed");
                                alert.showAndWait();
                                enableControls();
                            }
                        });
                    }

                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread checkThread = new Thread(checkTask);
        checkThread.setDaemon(true);
        // Start the thread
        checkThread.start();

        Runnable task = new Runnable() {
            public void run() {
                // Reset to -1 before the window opens, so the loop below waits for a fresh choice.
                MainApp.singleRecipeSelected = -1;
                fcDone = false;
                recipeFile = null;
                while (MainApp.adminMode == -1 && checkThread.isAlive()) {
                    System.out.println("Waiting for AdminMode to be set");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                if (MainApp.adminMode != 0) {
                    //Not in FullAccess Mode - can't download recipes
                    System.out.println("Not Full access mode, can't download recipes");
                    return;
                }
                System.out.println("Launching Recipe Select Window");
                Platform.runLater(new Runnable() {
                    public void run() {
                        try {
                            showRecipeSelectScreen(event, "Choose Recipe to Download");
                        } catch (IOException ex) {
                            Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                            MainApp.singleRecipeSelected = 0; //Error, Bail out
                        }
                    }
                });

                // No time limit: only OK, Cancel or a failed window load changes the value from
                // -1.
                while (MainApp.singleRecipeSelected == -1) {
                    System.out.println("Waiting for SingleRecipe to be selected");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                if (MainApp.singleRecipeSelected == 0) {
                    //Recipe Select was Cancelled or Error occurred - Bail Out
                    System.out.println("Recipe Cancelled/Not selected, let's bail");
                    return;
                }

                System.out.println("Launching FileChooser");
                Platform.runLater(new Runnable() {
                    public void run() {
                        System.out.println("Create a Recipe File");

                        FileChooser fc = new FileChooser();
                        fc.setInitialDirectory(new File("."));
                        fc.setTitle("Choose File Location");

                        String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm").format(new java.util.Date());
                        // The default name carries the chosen slot, so slot 7 gives a name
                        // beginning OnePressRecipe_Num_7_.
                        String filename = "OnePressRecipe_Num_" + MainApp.singleRecipeSelected + "_" + timeStamp + ".txt";
                        fc.setInitialFileName(filename);
                        recipeFile = fc.showSaveDialog(rootNode.getScene().getWindow());

                        redx.setVisible(false);
                        if (recipeFile == null) {
                            label.setText("No File Selected");
                        }
                        fcDone = true;
                    }
                });

                try {
                    while (fcDone == false) {
                        Thread.sleep(500);
                        System.out.println("Waiting for user to choose a file or not");
                    }
                    if (recipeFile != null) {
                        System.out.println("Ready to download recipes (filechooser done)");
                        downloadRecipesThreadPress(recipeFile, MainApp.singleRecipeSelected);
                    } else {
                        System.out.println("recipeFile is null - returning");
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    System.out.println("Bad permissions on download file directory maybe - can we try again");
                    failIoFile();
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Uploads one recipe file into a slot the user picks. The check thread sets confirmUpload to 0
     * when access fails, or shows a YES/NO dialog that sets 1 or 0. The worker waits until the
     * mode is known (or the check thread has ended) and confirmUpload has left -1, then needs mode
     * 0 and a confirmation. The file must validate with exactly one recipe, after which the slot
     * window sets singleRecipeSelected and the upload rewrites the file's recipe-start line to
     * that slot.
     */
    @FXML
    public void uploadOneRecipeToPress(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {

        System.out.println("Uploading one Recipe Stub");

        MainApp.adminMode = -1;
        MainApp.confirmUpload = -1;

        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                try {

                    if (!fullAccessModeCheck()) {
                        // Set before the alert is posted, so the waiting worker is released while
                        // the alert is still on screen.
                        MainApp.confirmUpload = 0;
                        Platform.runLater(new Runnable() {
                            public void run() {
                                Alert alert = new Alert(AlertType.ERROR, "Please put Press in FullAccess mode to allow recipe transfer");
                                alert.setTitle("Invalid Access Mode");
                                alert.setHeaderText("Action Not Allowed");
                                alert.showAndWait();
                                enableControls();
                            }
                        });
                    } else {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                Alert alert = new Alert(AlertType.CONFIRMATION, "Upload One Recipe? (This will erase existing recipe)", ButtonType.NO, ButtonType.YES);
                                alert.setTitle("Confirm Upload");
                                alert.setHeaderText("Confirm");
                                alert.showAndWait();
                                redx.setVisible(false);
                                if (alert.getResult() == ButtonType.YES) {
                                    MainApp.confirmUpload = 1;
                                } else {
                                    MainApp.confirmUpload = 0;
                                }
                            }
                        });
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread checkThread = new Thread(checkTask);
        checkThread.setDaemon(true);
        // Start the thread
        checkThread.start();

        Runnable task = new Runnable() {
            public void run() {
                recipeFile = null;
                fcDone = false;
                // The confirmUpload part keeps the worker waiting for the user's answer even after
                // adminMode is known.
                while ((MainApp.adminMode == -1 && checkThread.isAlive()) || (MainApp.confirmUpload == -1)) {
                    try {
                        Thread.sleep(1000);
                        System.out.println("Upload waiting on AdminMode: " + MainApp.adminMode + " Or ConfirmUpload: " + MainApp.confirmUpload);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    System.out.println("Waiting for AdminMode to be set");
                }
                if ((MainApp.adminMode == 0) && (MainApp.confirmUpload != 0)) {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            FileChooser fc = new FileChooser();
                            fc.getExtensionFilters().addAll(
                                    new ExtensionFilter("Text Files", "*.txt")
                            );
                            fc.setInitialDirectory(new File("."));
                            fc.setTitle("Choose Single Recipe File");
                            recipeFile = fc.showOpenDialog(rootNode.getScene().getWindow());

                            redx.setVisible(false);
                            if (recipeFile != null) {
                                label.setText("Uploading Single Recipe to Press from " + recipeFile.getName());
                                System.out.println("Uploading Single Recipe to Press from " + recipeFile.getName() + " and disabling controls");
                                disableControls();
                            } else {
                                label.setText("Recipe File Name: No File or Bad File Permissions");
                            }
                            fcDone = true;
                        }
                    });
                    try {
                        while (fcDone == false) {
                            System.out.println("Waiting for user to select file");
                            Thread.sleep(500);
                        }
                        if (recipeFile == null) {
                            return;
                        }
                        // Reset before validation, so a slot left over from an earlier selection
                        // cannot be used.
                        MainApp.singleRecipeSelected = -1; //Make sure our flag is reset

                        // desiredRecipes 1: the file must hold exactly one 9000 recipe-start line.
                        if (validateRecipesFileFirstPress(recipeFile, 1) == false) {
                            return;
                        }
                        //The File is Good and Valid so need to determine which slot to put Recipe in
                        Platform.runLater(new Runnable() {
                            public void run() {
                                try {
                                    showRecipeSelectScreen(event, "Choose Where to Save Recipe");
                                } catch (IOException ex) {
                                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                                    MainApp.singleRecipeSelected = 0; //Error, Bail out
                                }
                            }
                        });

                        while (MainApp.singleRecipeSelected == -1) {
                            Thread.sleep(1000);
                            System.out.println("Uploading a single recipe - user needs to select a slot");
                        }
                        if (MainApp.singleRecipeSelected != 0) {
                            // The slot replaces the recipe number in the file's 9000 line while it
                            // is sent.
                            uploadValidatedRecipesOrPatterns(recipeFile, MainApp.singleRecipeSelected); //Let's pass in the slot
                        } else {
                            System.out.println("SingleRecipeSelected is 0, error or cancel happened, let's bail");
                            MainApp.singleRecipeSelected = -1;  //Reset this for future use
                            enableControls();
                        }
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    //Not in FullAccess Mode - can't load recipes
                    System.out.println("Not full access mode or user cancelled - returning");
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Full press upload: same access check, confirmation and file hand-off as
     * uploadOneRecipeToPress, but the file must contain exactly PRESS_RECIPE_COUNT recipes and is
     * sent with slot 0, so each recipe lands in the number written in the file.
     */
    @FXML
    public void uploadRecipesToPress(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {

        MainApp.adminMode = -1;
        MainApp.confirmUpload = -1;

        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                try {

                    if (!fullAccessModeCheck()) {
                        MainApp.confirmUpload = 0;
                        Platform.runLater(new Runnable() {
                            public void run() {
                                Alert alert = new Alert(AlertType.ERROR, "Please put Press in FullAccess mode to allow recipe transfer");
                                alert.setTitle("Invalid Access Mode");
                                alert.setHeaderText("Action Not Allowed");
                                alert.showAndWait();
                                enableControls();
                            }
                        });
                    } else {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                Alert alert = new Alert(AlertType.CONFIRMATION, "Upload all recipes? (This will erase all existing recipes)", ButtonType.NO, ButtonType.YES);
                                alert.setTitle("Confirm Upload");
                                alert.setHeaderText("Confirm");
                                alert.showAndWait();
                                redx.setVisible(false);
                                if (alert.getResult() == ButtonType.YES) {
                                    MainApp.confirmUpload = 1;
                                } else {
                                    MainApp.confirmUpload = 0;
                                }
                            }
                        });
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread checkThread = new Thread(checkTask);
        checkThread.setDaemon(true);
        // Start the thread
        checkThread.start();

        Runnable task = new Runnable() {
            public void run() {
                recipeFile = null;
                fcDone = false;
                while ((MainApp.adminMode == -1 && checkThread.isAlive()) || (MainApp.confirmUpload == -1)) {
                    try {
                        Thread.sleep(1000);
                        System.out.println("Upload waiting on AdminMode: " + MainApp.adminMode + " Or ConfirmUpload: " + MainApp.confirmUpload);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    System.out.println("Waiting for AdminMode to be set");
                }
                if ((MainApp.adminMode == 0) && (MainApp.confirmUpload != 0)) {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            FileChooser fc = new FileChooser();
                            fc.getExtensionFilters().addAll(
                                    new ExtensionFilter("Text Files", "*.txt")
                            );
                            fc.setInitialDirectory(new File("."));
                            fc.setTitle("Choose Recipe File");
                            recipeFile = fc.showOpenDialog(rootNode.getScene().getWindow());

                            redx.setVisible(false);
                            if (recipeFile != null) {
                                label.setText("Uploading Recipes to Press from " + recipeFile.getName());
                                System.out.println("Uploading Recipes to Press from " + recipeFile.getName() + " and disabling controls");
                                disableControls();
                            } else {
                                label.setText("Recipe File Name: No File or Bad File Permissions");
                            }
                            fcDone = true;
                        }
                    });
                    try {
                        while (fcDone == false) {
                            System.out.println("Waiting for user to select file");
                            Thread.sleep(500);
                        }
                        if (recipeFile == null) {
                            return;
                        }

                        // Upload starts only after validation passes; validation reports its own
                        // failure and re-enables the controls.
                        if (validateRecipesFileFirstPress(recipeFile, 0) == true) {
                            uploadValidatedRecipesOrPatterns(recipeFile, 0); //Zero is a marker for all recipes
                        }
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    //Not in FullAccess Mode - can't load recipes
                    System.out.println("Not full access mode or user cancelled - returning");
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Picks a pattern file, then a daemon thread runs validatePatternsFileFirst and uploads only
     * if it passes, with 0 meaning the whole file as written.
     */
    @FXML
    public void uploadPatternsToAxis(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {

        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().addAll(
                new ExtensionFilter("Text Files", "*.txt")
        );
        fc.setInitialDirectory(new File("."));
        fc.setTitle("Choose Pattern File");
        final File patternFile = fc.showOpenDialog(rootNode.getScene().getWindow());

        redx.setVisible(false);
        if (patternFile != null) {
            label.setText("Uploading Patterns to Axis to: " + patternFile.getName());
            disableControls();
            Runnable task = new Runnable() {
                public void run() {

                    try {
                        if (validatePatternsFileFirst(patternFile)) {
                            uploadValidatedRecipesOrPatterns(patternFile, 0); //0 is a marker for load entire Pattern file
                        }
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            // Don't let thread prevent JVM shutdown
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            // Start the thread
            backgroundThread.start();
            return;
        } else {
            label.setText("Pattern File Name: No File Selected");
        }
    }

    /**
     * Failure reporters post through Platform.runLater, so workers can call them directly. This
     * one always appends 'at line:', giving 'at line: 0' for failures not tied to a line such as a
     * CRC mismatch.
     */
    void failPatternFile(String err, int linenum) {
        Platform.runLater(new Runnable() {
            public void run() {
                enableControls();
                greencheck.setVisible(false);
                redx.setVisible(true);
                label.setText("Bad File: " + err + " at line: " + linenum);
            }
        });
    }

    /**
     * Unlike failPatternFile, a linenum of 0 leaves out the line text, which the count failures in
     * validateRecipesFileFirstPress rely on.
     */
    void failRecipeFile(String err, int linenum) {
        Platform.runLater(new Runnable() {
            public void run() {
                enableControls();
                greencheck.setVisible(false);
                redx.setVisible(true);
                if (linenum != 0) {
                    label.setText("Bad File: " + err + " at line: " + linenum);
                } else {
                    label.setText("Bad File: " + err);
                }
            }
        });
    }

    /**
     * Shown when a file cannot be created, opened or written; it also re-enables the controls so
     * the user can pick another location.
     */
    void failIoFile() {
        Platform.runLater(new Runnable() {
            public void run() {
                enableControls();
                greencheck.setVisible(false);
                redx.setVisible(true);
                label.setText("File Error - bad permissions on directory or file?");
            }
        });
    }

    /**
     * Shown when writing to the serial stream fails; sendCommandToMDB rethrows afterwards, which
     * stops the calling loop.
     */
    void failSendingCommand() {
        Platform.runLater(new Runnable() {
            public void run() {
                enableControls();
                greencheck.setVisible(false);
                redx.setVisible(true);
                label.setText("Error - Device Unplugged? Try Reconnecting");
            }
        });
    }

    /**
     * Picks a .csv save file, then runs downloadHistoryThread on a daemon thread; an IOException
     * there shows the file error status.
     */
    @FXML
    public void downloadHistoryFromAxis(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Downloading History to CSV File");

        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(new File("."));
        fc.setTitle("Choose Log File Location");

        String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm").format(new java.util.Date());
        String filename = "AxisHistory_" + timeStamp + ".csv";
        fc.setInitialFileName(filename);
        File historyFile = fc.showSaveDialog(rootNode.getScene().getWindow());

        redx.setVisible(false);
        if (historyFile != null) {
            System.out.println("History File: " + historyFile.getPath());
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        downloadHistoryThread(historyFile);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, "IO Exception", ex);
                        failIoFile();
                    } catch (TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            // Don't let thread prevent JVM shutdown
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            // Start the thread
            backgroundThread.start();
            return;
        } else {
            label.setText("No File Selected");
        }
    }

    @FXML
    public void downloadHistoryFromPress(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Downloading History to CSV File");

        label.setText("NO IDEA HOW THIS IS IMPLEMENTED YET");
    }

    /**
     * True only when the file has a CalcCRC line and the hex value on it equals calculateCrc's
     * result. With several such lines the last one read is compared. A file with no such line
     * fails even though crcFound would then be 0.
     */
    public boolean validateFilesCrc(File inFile) throws IOException {

        String line = null;
        boolean foundCrcLine = false;
        long crcCalculated = calculateCrc(inFile);
        long crcFound = 0L;

        Charset charset = Charset.forName("US-ASCII");
        try (BufferedReader reader = Files.newBufferedReader(inFile.toPath(), charset)) {

            while ((line = reader.readLine()) != null) {
                if (line.contains("CalcCRC:")) {
                    foundCrcLine = true;
                    String[] crcLine = line.split(">//CalcCRC: ");
                    // Hex parsing accepts either letter case, so 'A1B2' and 'a1b2' match the same
                    // value; a line holding 'CalcCRC:' without the exact '>//CalcCRC: ' prefix
                    // throws here.
                    crcFound = Long.parseLong(crcLine[1], 16);
                }
            }
        } catch (IOException x) {
            System.err.format("IOException: %s%n", x);
        }
        System.out.println("Comparing CRCs Found: " + crcFound + " to Calculated: " + crcCalculated);
        if ((crcCalculated == crcFound) && foundCrcLine) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks an axis pattern file before upload, reporting the first problem and its line through
     * failPatternFile. The CRC is checked first. Each remaining line is trimmed and split on
     * single spaces: '>//' lines are comments, empty lines are skipped, and others need exactly
     * five tokens with the opcode second. A pattern opens with 8000, may hold name (8003), step
     * (8001) and ramp (8002) lines, and closes with 8888; nesting, lines outside a pattern,
     * unknown opcodes and an unclosed last pattern fail. Non-numeric fields throw
     * NumberFormatException. Other boards skip all checks and get true.
     */
    @FXML
    public boolean validatePatternsFileFirst(File patternFile) throws IOException, InterruptedException, TooManyListenersException {
        int maxPattern = PATTERN_COUNT;
        int lineNum = 0;
        int stagesInPattern = 0;
        boolean tablePattern = false;
        int totalTableTime = 0;
        boolean decodingPattern = false;

        if (MainApp.boardRev == AXIS_BOARD_REV) {
            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    label.setText("Verifying Pattern File");
                }
            });
            if (patternFile != null) {
                // secretKeyValid is set from the file name here and can also be set by a matching
                // '>//key:' line below, but maxPattern is settled from the name before any line is
                // read.
                MainApp.secretKeyValid = patternFile.getName().startsWith(MainApp.secretKey);
                if (!validateFilesCrc(patternFile)) {
                    failPatternFile("Failed CRC Check of: " + patternFile.getName(), lineNum);
                    return false;
                }

                if (MainApp.secretKeyValid) {
                    maxPattern = 60;
                }

                Scanner sc = new Scanner(patternFile);
                while (sc.hasNextLine()) {
                    lineNum++;
                    String command[] = sc.nextLine().trim().split(" ");

                    if (command[0].startsWith(">//")) {
                        // The token after the tag is compared with MainApp.secretKey; only an
                        // exact match sets secretKeyValid.
                        if (command[0].contains(">//key:")) {
                            System.out.println("Found key tag: looking at key: " + command[1]);
                            if (command[1].equals(MainApp.secretKey)) {
                                System.out.println("Found Key - we are unlocking Presets");
                                MainApp.secretKeyValid = true;
                            } else {
                                System.out.println("Key: " + command[1] + " does not match - not unlocking presets");
                            }
                        }
                        System.out.println("Skipping comment line: " + Arrays.toString(command));
                        continue;
                    }
                    if (command[0].equals("")) {
                        System.out.println("Skipping blank line: " + Arrays.toString(command));
                        continue;
                    }

                    //All Pattern commands have five (5) parameters
                    if (command.length != 5) {
                        System.err.println("Malformed command: " + Arrays.toString(command) + " FAIL at line: " + lineNum);
                        failPatternFile("Malformed Command", lineNum);
                        return false;
                    }
                    // The first token is not checked; only the opcode in the second token and the
                    // three numbers after it are.
                    switch (command[1]) {
                        case "8000"://StartPattern
                            System.out.println("Start of pattern: " + command[2] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            // Patterns 21 to 39 are table patterns, held below to 20 steps and a
                            // total time of 30 * 1000, the 30 seconds the log text names.
                            if ((Integer.parseInt(command[2]) > 20) && (Integer.parseInt(command[2]) < 40)) {
                                //We are the Table Pattern
                                System.out.println("Decoding table pattern - max 20 stages and max 30 seconds");
                                tablePattern = true;
                            } else {
                                tablePattern = false;
                            }
                            if (decodingPattern) {
                                System.err.println("Already decoding a pattern - FAIL at line: " + lineNum);
                                failPatternFile("Pattern Not closed before new", lineNum);
                                return false;
                            }
                            // The pattern number must be 1 to maxPattern (40, or 60 with the name
                            // key); 0, negatives and larger values fail.
                            if (Integer.parseInt(command[2]) <= 0) {
                                System.err.println("Pattern Number invalid: " + Integer.parseInt(command[2]) + " at Linenum: " + lineNum);
                                failPatternFile("Bad Pattern Number", lineNum);
                                return false;
                            } else if (Integer.parseInt(command[2]) > maxPattern) {
                                System.err.println("Pattern Number invalid: " + Integer.parseInt(command[2]) + " at Linenum: " + lineNum);
                                failPatternFile("Bad Pattern Number", lineNum);
                                return false;
                            } else if ((Integer.parseInt(command[3]) != 0) || (Integer.parseInt(command[4]) != 0)) {
                                System.err.println("One of last two params for start pattern != 0 at Linenum: " + lineNum);
                                failPatternFile("Params invalid", lineNum);
                                return false;
                            } else {
                                decodingPattern = true;
                                stagesInPattern = 0;
                                // Both counters restart with each pattern, so the step and time
                                // limits apply per pattern.
                                totalTableTime = 0;
                            }
                            break;
                        case "8003": //Pattern Name
                            System.out.println("Pattern Name found: " + command[1] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (!decodingPattern) {
                                System.err.println("Found name outside pattern definition at linenum: " + lineNum);
                                failPatternFile("Name outside pattern defn", lineNum);
                                return false;
                            }
                            // Name lines carry a character index of 0 to 16 in the third field;
                            // the fourth and fifth fields are not checked.
                            if (Integer.parseInt(command[2]) < 0 || Integer.parseInt(command[2]) > 16) {
                                System.err.println("Found incorrect character index for Pattern Name at linenum: " + lineNum);
                                failPatternFile("Bad char index", lineNum);
                                return false;
                            }
                            break;
                        case "8001": //Pattern Step
                            System.out.println("Found pattern entry: " + command[1] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (!decodingPattern) {
                                System.err.println("Found pattern entry outside pattern definition at linenum: " + lineNum);
                                failPatternFile("Pattern step outside pattern", lineNum);
                                return false;
                            }
                            // Direction must be 0 or 1; the empty branch is the accepting case.
                            if ((1 == Integer.parseInt(command[2]))
                                    || (0 == Integer.parseInt(command[2]))) {
                            } else {
                                System.err.println("Bad pattern direction at linenum: " + lineNum);
                                failPatternFile("Bad direction", lineNum);
                                return false;
                            }
                            // Speed must lie in 0 to 4000 inclusive; the time field below only
                            // needs to be non-negative.
                            if ((Integer.parseInt(command[3]) > 4000) || (Integer.parseInt(command[3]) < 0)) {
                                System.err.println("Bad speed at linenum: " + lineNum);
                                failPatternFile("Bad speed", lineNum);
                                return false;
                            }
                            if ((Integer.parseInt(command[4]) < 0)) {
                                System.err.println("Bad time at linenum: " + lineNum);
                                failPatternFile("Bad time", lineNum);
                                return false;
                            }
                            if (tablePattern) {
                                // Table time is summed over the pattern's steps: 12 steps of 2500
                                // reach exactly 30000 and pass, while a 13th step of any positive
                                // time fails.
                                totalTableTime += Integer.parseInt(command[4]);
                                if (totalTableTime > (30 * 1000)) {
                                    System.err.println("Too much Table Pattern Time at linenum: " + lineNum);
                                    failPatternFile(">30s Total for Table Pattern", lineNum);
                                    return false;
                                }
                            }
                            // The step is counted after the time checks; a table pattern fails on
                            // its 21st step, any other pattern on its 300th.
                            stagesInPattern++;
                            if (tablePattern && stagesInPattern > 20) {
                                System.err.println("Too many stages: " + stagesInPattern + " at line: " + lineNum);
                                failPatternFile("Too many table stages", lineNum);
                                return false;
                            } else if (stagesInPattern > 299) {
                                System.err.println("Too many stages: " + stagesInPattern + " at line: " + lineNum);
                                failPatternFile("Too many stages", lineNum);
                                return false;
                            }
                            break;
                        case "8002": //Pattern Ramp Step
                            System.out.println("Found ramp entry: " + command[1] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (!decodingPattern) {
                                System.err.println("Found ramp entry outside pattern definition at linenum: " + lineNum);
                                failPatternFile("Ramp outside pattern", lineNum);
                                return false;
                            }
                            // A ramp value under 100 fails only once the pattern has steps; before
                            // the first step it is logged and accepted.
                            if (Integer.parseInt(command[2]) < 100) {
                                if (stagesInPattern != 0) {
                                    System.err.println("Bad ramp number at linenum: " + lineNum);
                                    failPatternFile("Bad ramp", lineNum);
                                    return false;
                                } else {
                                    System.out.println("Bad ramp found" + command[2] + " but no stages in this pattern");
                                }
                            }
                            if ((Integer.parseInt(command[3]) != 0) || (Integer.parseInt(command[4]) != 0)) {
                                System.err.println("One of last two params for start pattern != 0 at Linenum: " + lineNum);
                                failPatternFile("Bad params", lineNum);
                                return false;
                            }
                            break;
                        case "8888": // End of Pattern
                            System.out.println("Found close pattern entry: " + command[1] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (!decodingPattern) {
                                System.err.println("Found close outside pattern definition at linenum: " + lineNum);
                                failPatternFile("Close outside pattern", lineNum);
                                return false;
                            }
                            // End lines need all three number fields to be 0; only then is the
                            // pattern closed.
                            if ((Integer.parseInt(command[3]) != 0) || (Integer.parseInt(command[4]) != 0)
                                    || (Integer.parseInt(command[2]) != 0)) {
                                System.err.println("One of three params for end pattern != 0 at Linenum: " + lineNum);
                                failPatternFile("Bad params", lineNum);
                                return false;
                            } else {
                                decodingPattern = false;
                            }
                            break;
                        default:
                            failPatternFile("Bad Command", lineNum);
                            return false;
                    }
                }
                sc.close();
                // A file whose last pattern was never closed fails here, reported with the last
                // line number read.
                if (decodingPattern) {
                    failPatternFile("Pattern not closed", lineNum);
                    return false;
                }

            }
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support uploads");
        }
        // Also reached without any checks when the board is not axis; the label then says the file
        // is good though nothing was read.
        Platform.runLater(new Runnable() {
            public void run() {
                label.setText("Pattern File Good - Uploading");
            }
        });
        return true;
    }

    /**
     * Checks a recipe file for axis or press boards, reporting through failRecipeFile, with CRC
     * failures going through failPatternFile. Each non-comment, non-blank line needs four tokens
     * with the opcode second: 9000 opens recipe 1 to maxRecipe with a last field of 0, 9001 is a
     * step naming pattern 1 to 60 or 255 with a non-negative time, 9002 is a name character with
     * index 0 to 16, and 9999 closes with two zeros. Nesting, stray lines, unknown opcodes and an
     * unclosed last recipe fail. Other boards skip all checks and get true.
     */
    @FXML
    public boolean validateRecipesFileFirstAxis(File recipeFile) throws IOException, InterruptedException, TooManyListenersException {
        int maxRecipe;
        // Axis allows 40 recipes and any other board 29; the secret-key file name raises only the
        // axis limit, to 60.
        maxRecipe = MainApp.boardRev == AXIS_BOARD_REV ? AXIS_RECIPE_COUNT : PRESS_RECIPE_COUNT;

        int lineNum = 0;
        boolean decodingRecipe = false;

        if ((MainApp.boardRev == AXIS_BOARD_REV) || (MainApp.boardRev == PRESS_BOARD_REV)) {
            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    label.setText("Verifying Recipe File");
                }
            });
            if (recipeFile != null) {
                MainApp.secretKeyValid = recipeFile.getName().startsWith(MainApp.secretKey);
                if (!validateFilesCrc(recipeFile)) {
                    failPatternFile("Failed CRC Check of: " + recipeFile.getName(), lineNum);
                    return false;
                }
                if (MainApp.secretKeyValid && MainApp.boardRev == AXIS_BOARD_REV) {
                    maxRecipe = 60;
                }

                Scanner sc = new Scanner(recipeFile);
                while (sc.hasNextLine()) {
                    lineNum++;
                    String command[] = sc.nextLine().trim().split(" ");

                    if (command[0].startsWith(">//")) {
                        if (command[0].contains(">//key:")) {
                            if (command[1].equals(MainApp.secretKey)) {
                                System.out.println("Found Key - we are unlocking Presets");
                                MainApp.secretKeyValid = true;
                            } else {
                                System.out.println("Key: " + command[1] + " does not match - not unlocking presets");
                            }
                        }
                        System.out.println("Skipping comment line: " + Arrays.toString(command));
                        continue;
                    }
                    if (command[0].equals("")) {
                        System.out.println("Skipping blank line: " + Arrays.toString(command));
                        continue;
                    }

                    //Every recipe command has 4 parameters
                    if (command.length != 4) {
                        System.err.println("Malformed Recipe command: " + Arrays.toString(command) + " FAIL at line: " + lineNum);
                        failRecipeFile("Malformed Command", lineNum);
                        return false;
                    }
                    switch (command[1]) {
                        case "9000":
                            System.out.println("Start of recipe: " + command[2] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (decodingRecipe) {
                                System.err.println("Already decoding a recipe - FAIL at line: " + lineNum);
                                failRecipeFile("Recipe Not closed before new", lineNum);
                                return false;
                            }
                            // A recipe number of 0, negative, or above maxRecipe fails before the
                            // last field is looked at.
                            if ((Integer.parseInt(command[2]) <= 0) || (Integer.parseInt(command[2]) > maxRecipe)) {
                                System.err.println("Recipe Number invalid: " + Integer.parseInt(command[2]) + " at Linenum: " + lineNum);
                                failRecipeFile("Bad Recipe Number", lineNum);
                                return false;
                            } else if ((Integer.parseInt(command[3]) != 0)) {
                                System.err.println("Last Param for start recipe != 0 at Linenum: " + lineNum);
                                failRecipeFile("Param invalid", lineNum);
                                return false;
                            } else {
                                decodingRecipe = true;
                            }
                            break;
                        case "9001": //Recipe Step
                            System.out.println("Found recipe entry: " + command[1] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (!decodingRecipe) {
                                System.err.println("Found recipe entry outside recipe definition at linenum: " + lineNum);
                                failRecipeFile("Recipe stage outside Recipe", lineNum);
                                return false;
                            }
                            if ((Integer.parseInt(command[2]) <= 0) || ((Integer.parseInt(command[2]) > 60))) {
                                // A pattern field that is 0, negative or above 60 fails unless it
                                // is exactly 255.
                                if (!(Integer.parseInt(command[2]) == 255)) { //255 is also accepted as a pattern number
                                    System.err.println("Bad recipe# at linenum: " + lineNum);
                                    failRecipeFile("Invalid pattern", lineNum);
                                    return false;
                                }
                            }

                            if ((Integer.parseInt(command[3]) < 0)) {
                                System.err.println("Bad time at linenum: " + lineNum);
                                failRecipeFile("Bad time", lineNum);
                                return false;
                            }
                            break;
                        case "9002": //Recipe Name
                            System.out.println("Recipe Name found: " + command[1] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (!decodingRecipe) {
                                System.err.println("Found name outside recipe definition at linenum: " + lineNum);
                                failRecipeFile("Name outside recipe defn", lineNum);
                                return false;
                            }
                            // Same 0 to 16 character-index rule as pattern names.
                            if (Integer.parseInt(command[2]) < 0 || Integer.parseInt(command[2]) > 16) {
                                System.err.println("Found incorrect character index for Recipe Name at linenum: " + lineNum);
                                failRecipeFile("Bad char index", lineNum);
                                return false;
                            }
                            break;
                        case "9999": // End of Recipe
                            System.out.println("Found close recipe entry: " + command[1] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (!decodingRecipe) {
                                System.err.println("Found close outside recipe definition at linenum: " + lineNum);
                                failRecipeFile("Close outside recipe", lineNum);
                                return false;
                            }
                            if (Integer.parseInt(command[2]) != 0 || Integer.parseInt(command[3]) != 0) {
                                System.err.println("One of params for end recipe != 0 at Linenum: " + lineNum);
                                failRecipeFile("Bad params", lineNum);
                                return false;
                            } else {
                                decodingRecipe = false;
                            }
                            break;
                        default:
                            failRecipeFile("Bad Command", lineNum);
                            return false;
                    }
                }
                sc.close();
                if (decodingRecipe) {
                    failRecipeFile("Recipe not closed", lineNum);
                    return false;
                }
            }
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support uploads");
        }
        Platform.runLater(new Runnable() {
            public void run() {
                label.setText("Recipe File Good - Uploading");
            }
        });
        return true;
    }

    /**
     * Press-only recipe check. desiredRecipes 0 means a full file of PRESS_RECIPE_COUNT recipes, 1
     * a single-recipe file. Each command must begin with '>'; 9001 here is the name line (index 0
     * to 16), 9002 to 9012 pass with no field checks, and recipe numbers must be 1 to 29 whatever
     * the file name. After reading, the number of 9000 lines must equal desiredRecipes exactly: a
     * single-slot file holding two recipes fails with 'Wanted: 1 recipe. Found: 2'. On other
     * boards the count stays 0 and the check fails with 'No recipes found'.
     */
    @FXML
    public boolean validateRecipesFileFirstPress(File recipeFile, int desiredRecipes) throws IOException, InterruptedException, TooManyListenersException {
        int maxRecipe;
        int recipeCount = 0;
        maxRecipe = PRESS_RECIPE_COUNT;
        if (desiredRecipes == 0) {
            desiredRecipes = PRESS_RECIPE_COUNT;
        }
        int lineNum = 0;
        boolean decodingRecipe = false;

        if (MainApp.boardRev == PRESS_BOARD_REV) {
            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    label.setText("Verifying Recipe File");
                }
            });
            if (recipeFile != null) {
                MainApp.secretKeyValid = recipeFile.getName().startsWith(MainApp.secretKey);
                if (!validateFilesCrc(recipeFile)) {
                    failPatternFile("Failed CRC Check of: " + recipeFile.getName(), lineNum);
                    return false;
                }
                Scanner sc;
                try {
                    // A file that cannot be opened for reading reports the file error rather than
                    // a recipe error.
                    sc = new Scanner(recipeFile);
                } catch (Exception ex) {
                    System.out.println("Access Denied on File: " + ex.toString());
                    failIoFile();
                    return false;
                }
                while (sc.hasNextLine()) {
                    lineNum++;
                    String command[] = sc.nextLine().trim().split(" ");

                    if (command[0].startsWith(">//")) {
                        if (command[0].contains(">//key:")) {
                            if (command[1].equals(MainApp.secretKey)) {
                                System.out.println("Found Key - we are unlocking Presets");
                                MainApp.secretKeyValid = true;
                            } else {
                                System.out.println("Key: " + command[1] + " does not match - not unlocking presets");
                            }
                        }
                        System.out.println("Skipping comment line: " + Arrays.toString(command));
                        continue;
                    }
                    if (command[0].equals("")) {
                        System.out.println("Skipping blank line: " + Arrays.toString(command));
                        continue;
                    }
                    // Every command line must begin with '>'; a line of bare numbers or other text
                    // fails as 'Not a Command'.
                    if (!(command[0].startsWith(">"))) {
                        System.err.println("Invalid recipe command: " + Arrays.toString(command) + " FAIL at line: " + lineNum);
                        failRecipeFile("Not a Command", lineNum);
                        return false;
                    }

                    //Every recipe command has 4 parameters
                    if (command.length != 4 && command[0].startsWith(">")) {
                        System.err.println("Malformed Recipe command: " + Arrays.toString(command) + " FAIL at line: " + lineNum);
                        failRecipeFile("Malformed Command", lineNum);
                        return false;
                    }
                    switch (command[1]) {
                        case "9000":
                            System.out.println("Start of recipe: " + command[2] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            // Counted before the nesting check, so the tally includes a start line
                            // that then fails.
                            recipeCount++;
                            System.out.println("Total Recipes Found so far: " + recipeCount);
                            if (decodingRecipe) {
                                System.err.println("Already decoding a recipe - FAIL at line: " + lineNum);
                                failRecipeFile("Recipe Not closed before new", lineNum);
                                return false;
                            }
                            if ((Integer.parseInt(command[2]) <= 0) || (Integer.parseInt(command[2]) > maxRecipe)) {
                                System.err.println("Recipe Number invalid: " + Integer.parseInt(command[2]) + " at Linenum: " + lineNum);
                                failRecipeFile("Bad Recipe Number", lineNum);
                                return false;
                            } else if ((Integer.parseInt(command[3]) != 0)) {
                                System.err.println("Last Param for start recipe != 0 at Linenum: " + lineNum);
                                failRecipeFile("Param invalid", lineNum);
                                return false;
                            } else {
                                decodingRecipe = true;
                            }
                            break;
                        case "9001": //Recipe Name
                            System.out.println("Found recipe name: " + command[1] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (!decodingRecipe) {
                                System.err.println("Found recipe entry outside recipe definition at linenum: " + lineNum);
                                failRecipeFile("Recipe stage outside Recipe", lineNum);
                                return false;
                            }
                            if (Integer.parseInt(command[2]) < 0 || Integer.parseInt(command[2]) > 16) {
                                System.err.println("Found incorrect character index for Recipe Name at linenum: " + lineNum);
                                failRecipeFile("Bad char index", lineNum);
                                return false;
                            }
                            break;
                        case "9999": // End of Recipe
                            System.out.println("Found close recipe entry: " + command[1] + " found: " + Arrays.toString(command) + " at line: " + lineNum);
                            if (!decodingRecipe) {
                                System.err.println("Found close outside recipe definition at linenum: " + lineNum);
                                failRecipeFile("Close outside recipe", lineNum);
                                return false;
                            }
                            if (Integer.parseInt(command[2]) != 0 || Integer.parseInt(command[3]) != 0) {
                                System.err.println("One of params for end recipe != 0 at Linenum: " + lineNum);
                                failRecipeFile("Bad params", lineNum);
                                return false;
                            } else {
                                decodingRecipe = false;
                            }
                            break;
                        // These opcodes are accepted inside or outside a recipe with no field
                        // checks; only their token count was tested above.
                        case "9002":
                        case "9003":
                        case "9004":
                        case "9005":
                        case "9006":
                        case "9007":
                        case "9008":
                        case "9009":
                        case "9010":
                        case "9011":
                        case "9012":
                            break;
                        default:
                            failRecipeFile("Bad Command", lineNum);
                            return false;
                    }
                }
                sc.close();
                if (decodingRecipe) {
                    failRecipeFile("Recipe not closed", lineNum);
                    return false;
                }
            }
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support uploads");
        }
        // Runs after the board branch for every board, so the count rule applies even when no line
        // was checked.
        if (recipeCount != desiredRecipes) {
            System.err.println("End of File, wanted: " + desiredRecipes + " only found " + recipeCount + " recipes");
            if (recipeCount == 0) {
                failRecipeFile("No recipes found", 0);
            } else if (desiredRecipes == 1) {
                failRecipeFile("Wanted: " + desiredRecipes + " recipe. Found: " + recipeCount, 0);
            } else {
                failRecipeFile("Wanted: " + desiredRecipes + " recipes. Found: " + recipeCount, 0);
            }
            return false;
        } else {
            System.out.println("GOOD! Wanted: " + desiredRecipes + " and we found " + recipeCount + " recipes");
        }
        Platform.runLater(new Runnable() {
            public void run() {
                label.setText("Recipe File Good - Uploading");
            }
        });
        return true;
    }

    /**
     * Advances the text spinner | / - \ by one step per call. Any other value is left as it is, so
     * the spinner turns only if MainApp.spinner starts as one of the four.
     */
    public void updateSpinner() {
        switch (MainApp.spinner) {
            case "|":
                MainApp.spinner = "/";
                break;
            case "/":
                MainApp.spinner = "-";
                break;
            case "-":
                MainApp.spinner = "\\";
                break;
            case "\\":
                MainApp.spinner = "|";
                break;
            default:
                break;
        }
    }

    @FXML
    //Sends an already validated recipe or pattern file; a non-zero recipeSlot overrides the recipe number
    public void uploadValidatedRecipesOrPatterns(File inputFile, int recipeSlot) throws IOException, InterruptedException, TooManyListenersException {
        if ((MainApp.boardRev == AXIS_BOARD_REV) || (MainApp.boardRev == PRESS_BOARD_REV)) {
            Platform.runLater(new Runnable() {
                public void run() {
                    disableControls();
                    redx.setVisible(false);
                    proggie.setProgress(0);
                    proggie.setVisible(true);
                    uploadLabel.setText("");
                    if (MainApp.boardRev == AXIS_BOARD_REV) {
                        label.setText("Uploading to Axis");
                    } else {
                        label.setText("Uploading Recipes to Press");
                    }
                }
            });
            if (inputFile != null) {
                int lineNum = 0;
                BufferedReader reader = new BufferedReader(new FileReader(inputFile.getPath()));
                int lines = 0;
                while (reader.readLine() != null) {
                    lines++;
                }
                reader.close();
                System.out.println("Total lines in our inputFile: " + lines);

                if (MainApp.boardRev == PRESS_BOARD_REV) {
                    MainApp.pressRecipesUploading = true;
                }
                Scanner sc = new Scanner(inputFile);
                while (sc.hasNextLine()) {
                    lineNum++;
                    // Kept final so the runnable posted for this line shows this line's fraction,
                    // not a later one.
                    final double progress = (double) lineNum / lines; // will use later in thread
                    String command = sc.nextLine().trim();
                    if (command.startsWith(">//")) {
                        continue;
                    }
                    if (command.equals("")) {
                        continue;
                    }
                    //Here to change the recipe slot as specified by the user
                    if (command.startsWith(AXIS_UPLOAD_RECIPES_PREFIX + "9000") && (recipeSlot != 0)) {
                        System.out.println("Found our recipe define and we're changing the slot");
                        System.out.println("Was: " + command);
                        // The whole line is replaced, so with slot 12 '>rd 9000 3 0' becomes '>rd
                        // 9000 12 0'; lines with any other start are sent unchanged.
                        command = AXIS_UPLOAD_RECIPES_PREFIX + "9000 " + Integer.toString(recipeSlot) + " 0";
                        System.out.println("Now: " + command);
                    }
                    command = command.concat("\r\n");
                    // Cleared before the first character, so a completion from the previous
                    // command cannot release the press wait below.
                    MainApp.recipeUploadCommandComplete = false;
                    for (int i = 0; i < command.length(); ++i) {
                        sendCommandToMDB(command.charAt(i));
                        Thread.sleep(5);
                    }
                    Platform.runLater(new Runnable() {
                        public void run() {
                            proggie.setProgress(progress);
                            if (MainApp.boardRev == AXIS_BOARD_REV) {
                                label.setText("Uploading to Axis " + MainApp.spinner);
                            } else {
                                label.setText("Uploading Recipes to Press " + MainApp.spinner);
                            }
                        }
                    });
                    updateSpinner();
                    if (MainApp.boardRev == AXIS_BOARD_REV) {
                        //Don't wait for axis
                        System.out.println("(Rev:" + MainApp.boardRev + MainApp.getFirmwareReleaseRev() + ") Sleeping between each upload command");
                        Thread.sleep(40);
                    } else if (MainApp.boardRev == PRESS_BOARD_REV) {
                        int counter = 0;
                        // Polled every 5 ms; on press boards the board's acknowledgement is the
                        // only pacing between commands.
                        while (MainApp.recipeUploadCommandComplete == false) {
                            counter++;
                            System.out.println("(Rev:" + MainApp.boardRev + MainApp.getFirmwareReleaseRev() + ") Waiting for RecipeUpload command to complete - count: " + counter);
                            Thread.sleep(5);
                        }
                    }
                }
                sc.close();
            }
            MainApp.secretKeyValid = false;
            MainApp.pressRecipesUploading = false;
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support uploads");
        }
        Platform.runLater(new Runnable() {
            public void run() {
                enableControls();
                label.setText("Upload Complete");
                redx.setVisible(false);
                proggie.setVisible(false);
                proggie.setProgress(0);
                greencheck.setVisible(true);
            }
        });
    }

    /**
     * Finds and opens the board, then follows its boot. It waits, without limit, for the
     * programmer executable and config (and a DLL when one is needed), drops any old connection,
     * probes each serial port with testPort and keeps the first that passes. It opens that port,
     * registers a SerialListener, waits about 22 s for the firmware rev and then up to 45 s for
     * rtosAlive. Finally it decides whether intermediate rescue firmware is needed and may push
     * rescued recipes back. Every caller runs it on a worker thread.
     */
    public void connectToBoard(ActionEvent event) throws IOException, InterruptedException, TooManyListenersException, PortInUseException {
        int counter = 0;

        System.out.println("Looking for available serial ports");
        MainApp.failedBurning = false;
        // Is AvrDude ready?
        while ((MainApp.getConfFile() == null) || (MainApp.getExeFile() == null)) {
            System.out.println("Waiting for non-null conf file w/ counter: " + counter++);
            Thread.sleep(1000);
        }
        // The DLL wait applies only when MainApp reports that one is needed, and it too has no
        // time limit.
        if (MainApp.isNeedDll()) {
            while (MainApp.getDllFile() == null) {
                System.err.println("Waiting for non-null dll file");
                Thread.sleep(1000);
            }
        }
        System.out.println("Have ConfFile: " + MainApp.getConfFile());
        System.out.println("Have ExeFile : " + MainApp.getExeFile());

        // Closing the old session first frees the port for testPort's probe and for the new
        // session.
        MainApp.killConnection();  // Get rid of any existing connections

        // lookForFwRev and the cleared firmware rev below set up the wait loop further on, which
        // ends once another thread fills in the rev from the board's output.
        MainApp.lookForFwRev = true;
        MainApp.rtosAlive = false;
        Set<String> ports = NRSerialPort.getAvailableSerialPorts();
        Iterator<String> it = ports.iterator();
        while (it.hasNext()) {
            System.out.println("Port Found: " + it.next());
        }
        System.out.println("Found " + ports.size() + " Serial Ports");

        // An empty port stands for 'no board found' in the check after the probe loop and in
        // handleSelectHexFile.
        MainApp.setPort("");
        MainApp.setFirmwareRev("");

        Platform.runLater(new Runnable() {
            public void run() {
                disableControls();
                redx.setVisible(false);
                greencheck.setVisible(false);
                label.setText("Looking for Device");
            }
        });
        for (String s : ports) {
            System.out.println("Available port: " + s);
            // Ports whose name contains this device name are skipped without being probed.
            if (s.contains("AirPods")) {
                //Skip
                System.out.println("Airpods - skip");
            } else if (testPort(s)) {
                System.out.println("THIS PORT PASSED: " + s);
                MainApp.setPort(s);
                break;
            }
        }
        // No port passed: upload stays disabled and the diagnostics menu is turned off, while the
        // file button and menu bar come back.
        if (MainApp.getPort().isEmpty()) {
            System.out.println("No ATMega Found");
            Platform.runLater(new Runnable() {
                public void run() {
                    label.setText("Device Not Connected");
                    redx.setVisible(true);
                    uploadButton.setDisable(true);
                    uploadMenuItem.setDisable(true);
                    selectFileButton.setDisable(false);
                    topMenuBar.setDisable(false);
                    diagMenu.setDisable(true); //Can't get a Diag file if not connected
                }
            });
            enableControls();
        } else {
            System.out.println("ATMega on: " + MainApp.getPort());
            Platform.runLater(new Runnable() {
                public void run() {
                    label.setText("Device Connected, Checking Pressware Version");
                    greencheck.setVisible(true);
                }
            });
            MainApp.lookForFwRev = true;
            // A fresh NRSerialPort on the port that passed; the data-available notification lets
            // the SerialListener read replies as they arrive.
            MainApp.setSerial(new NRSerialPort(MainApp.getPort(), BAUDRATE));
            System.out.println("Connect2: " + MainApp.getSerial().connect());
            try {
                ins = new DataInputStream(MainApp.getSerial().getInputStream());
                outs = new DataOutputStream(MainApp.getSerial().getOutputStream());

                System.out.println("Adding Listener");
                // A serial port takes one event listener; TooManyListenersException is caught and
                // printed, and the code goes on to the connected check.
                MainApp.getSerial().addEventListener(new SerialListener(ins));
                MainApp.getSerial().notifyOnDataAvailable(true);
            } catch (TooManyListenersException e) {
                System.out.println("Caught Exception During Serial Operations");
                e.printStackTrace();
            }

            if (MainApp.getSerial().isConnected()) {
                System.out.println(MainApp.getPort());
                // Up to 22 checks a second apart; the sleep at the bottom runs only while the rev
                // is still empty.
                for (int i = 0; i < 22; i++) {
                    System.out.println("Looking for FW Rev");
                    if (!MainApp.getFirmwareRev().isEmpty()) {
                        System.out.println("Found FW Rev in Count: " + i);
                        Platform.runLater(new Runnable() {
                            public void run() {
                                label.setText(MainApp.getFirmwareRev() + " - Pressware Booting");
                                diagMenu.setDisable(false);
                            }
                        });
                        MainApp.lookForFwRev = false;
                        // Menus are chosen by board: axis menu for axis, press menu for
                        // new-protocol press, and both hidden for anything older.
                        if (MainApp.boardRev == AXIS_BOARD_REV) {
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    axisOnlyMenu.setDisable(false);
                                    axisOnlyMenu.setVisible(true);
                                }
                            });
                        } else if (MainApp.boardRev == PRESS_BOARD_REV && MainApp.getFirmwareReleaseRev() >= MainApp.PRESS_RELEASE_FOR_NEW_PROTOCOL) {
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    pressOnlyMenu.setDisable(false);
                                    pressOnlyMenu.setVisible(true);
                                }
                            });
                        } else {
                            System.out.println("Board and FW rev are not worthy of the extra menus");
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    pressOnlyMenu.setDisable(true);
                                    pressOnlyMenu.setVisible(false);
                                    axisOnlyMenu.setDisable(true);
                                    axisOnlyMenu.setVisible(false);
                                }
                            });
                        }
                        // maverickHunt lets sendCommandToMDB send while the boot is being watched;
                        // it and lookForFwRev are cleared after the wait whether or not rtosAlive
                        // was seen.
                        MainApp.maverickHunt = true;
                        // Now wait until we can see that it's alive.
                        int time_sec;
                        for (time_sec = 0; time_sec < 45; time_sec++) {

                            System.out.println("Waiting for Turn and Burn\n");
                            if (MainApp.rtosAlive == true) {
                                System.out.println("Found Maverick in " + time_sec + " Loop counts - quick nap to make sure MDB ready");
                                Thread.sleep(500); // The MDB reports Alive before it is ready for upload commands
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        if (MainApp.errorCode.isEmpty()) {
                                            label.setText(MainApp.getFirmwareRev());
                                        } else {
                                            label.setText(MainApp.getFirmwareRev() + " - Error: " + MainApp.errorCode);
                                        }

                                    }
                                });
                                break;
                            }
                            Thread.sleep(1000); // Just to wait for Turn and Burn
                        }
                        // After 45 one-second waits time_sec is 45 and only the firmware rev is
                        // shown.
                        if (time_sec >= 45) {
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    System.out.println("COULD NOT FIND MAVERICK!");
                                    label.setText(MainApp.getFirmwareRev());
                                }
                            });
                        }
                        MainApp.lookForFwRev = false;
                        MainApp.maverickHunt = false;

                        if (MainApp.boardRev == AXIS_BOARD_REV) {
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    axisOnlyMenu.setVisible(true);
                                }
                            });
                        }

                        // Rescue firmware is needed when it is not already loaded and the board is
                        // vintage, or is a press board below release 29: rev 2 at release 28 needs
                        // it, at 29 it does not. The rescue image is then copied out and waited
                        // for with no limit.
                        if (MainApp.rescueLoaded == false
                                && (MainApp.boardRev == VINTAGE_PRESS_BOARD_REV
                                || (MainApp.boardRev == PRESS_BOARD_REV && MainApp.getFirmwareReleaseRev() < 29))) {
                            MainApp.needsRescue = true;
                            MainApp.rescuedRecipesOkay = false;
                            System.out.println(" >>> We Need Rescue FW due to Board Rev: " + MainApp.boardRev + " and Release Rev: " + MainApp.getFirmwareReleaseRev() + " <<<");

                            MainApp.copyRescueFirmware();
                            counter = 0;
                            while (MainApp.getFwRescueFile() == null) {
                                System.out.println("Waiting for non-null FwRescue file w/ counter: " + counter++);
                                Thread.sleep(1000);
                            }
                            MainApp.fwRescueExtracted = true;
                        } else {
                            MainApp.needsRescue = false;
                        }

                        // readyToPushPatterns means rescued recipes are waiting to go back. They
                        // are pushed only to a PRESS_BOARD_REV board; otherwise the flag is
                        // cleared and the method returns.
                        if (MainApp.readyToPushPatterns == true) {
                            if (MainApp.boardRev != PRESS_BOARD_REV) {
                                //We need to push recipes back to a Press board
                                MainApp.readyToPushPatterns = false;
                                System.out.println("Cannot Push Patterns back to WRONG Board Rev: " + MainApp.boardRev);
                                return;
                            }
                            // Release below PRESS_FW_MIN_FOR_RECIPE_UPLOAD, e.g. 32 against 33:
                            // the flag is cleared and nothing is pushed.
                            if (MainApp.getFirmwareReleaseRev() < PRESS_FW_MIN_FOR_RECIPE_UPLOAD) {
                                MainApp.readyToPushPatterns = false;
                                System.out.println("Cannot Push Patterns back to UNSUPPORTED FW Rev: " + MainApp.getFirmwareReleaseRev());
                                return;
                            }
                            try {
                                //Push the rescued recipes back to the updated press
                                doRescueFlowPart2();
                                MainApp.readyToPushPatterns = false;
                            } catch (IOException ex) {
                                Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (TooManyListenersException ex) {
                                Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (PortInUseException ex) {
                                Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else if (MainApp.rescueLoaded == true) {
                            if (MainApp.rescueInProgress == false) {
                                System.out.println("Rescue is Loaded but we're not in a Rescue Flow - enable controls");
                                enableControls();
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        uploadLabel.setText("Intermediate FW Loaded");
                                        uploadLabel.setVisible(true);
                                    }
                                });
                            } else {
                                //Must be in the middle of a rescue 
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        label.setText(MainApp.getFirmwareRev() + "\n(Still Updating: Save Recipes and Program Final FW)");
                                    }
                                });
                            }
                        } else {
                            enableControls();
                        }
                        return;
                    }
                    Thread.sleep(1000);
                }
                // Reached after the 22 checks: the port is open but no firmware rev was reported,
                // so diagnostics stay off.
                System.out.println("Timed out - No FW Rev Found");
                Platform.runLater(new Runnable() {
                    public void run() {
                        label.setText("Device Connected: No Pressware Loaded");
                        diagMenu.setDisable(true);
                    }
                });
                MainApp.lookForFwRev = false;
                enableControls();
            } else {
                System.out.println("ERROR! Atmega found but can't connect");
                Platform.runLater(new Runnable() {
                    public void run() {
                        label.setText("Device found but can't connect");
                        redx.setVisible(true);
                        greencheck.setVisible(false);
                    }
                });
                enableControls();
            }
        }
    }

    /**
     * Opens the fixed homepage link in the system browser.
     */
    @FXML
    private void handlePPLink(ActionEvent event) {
        System.out.println("Opening PP Homepage");

        Runnable task = new Runnable() {
            public void run() {
                try {
                    Desktop.getDesktop().browse(new URL("http://www.northwind.example").toURI());

                } catch (URISyntaxException | IOException e) {
                    //handle URL error
                    e.printStackTrace();
                }
            }
        };
        // Desktop.browse waits for the GTK lock that the FX thread holds
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    @FXML
    private void handleMenuExit(ActionEvent event) {
        System.out.println("Buh Bye");

        Platform.exit();

    }

    /**
     * Shows the contact window. initialize gave pp_stage an empty, never-shown Stage, so the first
     * call always loads the FXML; later calls raise the window while it is showing and build a new
     * one after it was closed.
     */
    @FXML
    private void showPureInfo(ActionEvent event) throws IOException {
        System.out.println("Here is the PP info");

        if (pp_stage.isShowing() == false) {
            Parent PP_Info_Parent = FXMLLoader.load(getClass().getResource("/fxml/PurePressureContact.fxml"));
            pp_stage = new Stage();
            pp_stage.setResizable(false);
            Scene pp_scene = new Scene(PP_Info_Parent);
            pp_scene.getStylesheets().add("/styles/Styles.css");
            pp_stage.setScene(pp_scene);
            pp_stage.show();
        } else {
            System.out.println("About Stage already showing\n");
            pp_stage.toFront();
        }
    }

    /**
     * Asks on the FX thread, then on YES runs deleteAllRecipesAxis on a daemon thread, which posts
     * its own UI updates. Any answer but YES leaves the board untouched.
     */
    @FXML
    private void areYouSureMenuRecipes(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Verifying Delete of Axis Recipes");

        Alert alert = new Alert(AlertType.CONFIRMATION, "Delete All Recipes?", ButtonType.NO, ButtonType.YES);
        alert.setTitle("Axis - Delete Recipes");
        alert.setHeaderText("Confirm");
        alert.showAndWait();

        redx.setVisible(false);
        if (alert.getResult() == ButtonType.YES) {
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        deleteAllRecipesAxis(event);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            // Don't let thread prevent JVM shutdown
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            // Start the thread
            backgroundThread.start();
        }
    }

    /**
     * Three-step press delete: a check thread confirms full access and alerts otherwise; a worker
     * waits for the mode, asks YES/NO on the FX thread through deleteAllPressRecipes (-1 until
     * answered, then 1 or 0), and on 1 runs deleteAllRecipesPress itself.
     */
    @FXML
    private void areYouSureMenuRecipesPress(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {

        MainApp.deleteAllPressRecipes = -1;
        MainApp.adminMode = -1;

        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                try {

                    if (!fullAccessModeCheck()) {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                Alert alert = new Alert(AlertType.ERROR, "Please put Press in FullAccess mode to allow recipe deletion");
                                alert.setTitle("Invalid Access Mode");
                                alert.setHeaderText("Action Not Allowed");
                                alert.showAndWait();
                                enableControls();
                            }
                        });
                    }

                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread checkThread = new Thread(checkTask);
        checkThread.setDaemon(true);
        // Start the thread
        checkThread.start();

        Runnable task = new Runnable() {
            public void run() {

                try {
                    while (MainApp.adminMode == -1 && checkThread.isAlive()) {
                        System.out.println("Waiting for AdminMode to be set");
                        Thread.sleep(1000);
                    }

                    if (MainApp.adminMode != 0) {
                        //Not in FullAccess Mode - can't delete
                        System.out.println("Not full access mode - can't delete - returning");
                        return;
                    }

                    Platform.runLater(new Runnable() {
                        public void run() {
                            System.out.println("Verifying Delete of Press Recipes");

                            Alert alert = new Alert(AlertType.CONFIRMATION, "Delete All Recipes?", ButtonType.NO, ButtonType.YES);
                            alert.setTitle("Press - Delete Recipes");
                            alert.setHeaderText("Confirm");
                            alert.showAndWait();
                            redx.setVisible(false);
                            if (alert.getResult() == ButtonType.YES) {
                                MainApp.deleteAllPressRecipes = 1;
                            } else {
                                MainApp.deleteAllPressRecipes = 0;
                            }
                        }
                    });
                    // Waits without limit for the dialog, which sets 0 or 1 once it closes.
                    while (MainApp.deleteAllPressRecipes == -1) {
                        System.out.println("Waiting for user to decide if they want to delete all Recipes");
                        Thread.sleep(1000);
                    }
                    if (MainApp.deleteAllPressRecipes == 1) {
                        System.out.println("Deleting all press recipes");
                        deleteAllRecipesPress(event);
                    } else {
                        System.out.println("Cancelled out of Deleting all Press Recipes");
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Same as areYouSureMenuRecipes, but YES runs deleteAllPatterns, which also deletes all
     * recipes.
     */
    @FXML
    private void areYouSureMenuPatterns(ActionEvent event) throws IOException, TooManyListenersException, InterruptedException {
        System.out.println("Verifying Delete of Axis Patterns");

        Alert alert = new Alert(AlertType.CONFIRMATION, "Delete All Patterns? (This will also delete all Recipes)", ButtonType.NO, ButtonType.YES);
        alert.setTitle("Axis - Delete Patterns and Recipes");
        alert.setHeaderText("Confirm");
        alert.showAndWait();

        redx.setVisible(false);
        if (alert.getResult() == ButtonType.YES) {
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        deleteAllPatterns(event);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            // Don't let thread prevent JVM shutdown
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            // Start the thread
            backgroundThread.start();
        }
    }

    /**
     * Called from initialize only in the recipe-select view, where r10RadioButton was injected.
     */
    private void initRadioButtons() {
        r1RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r2RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r3RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r4RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r5RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r6RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r7RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r8RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r9RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r10RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r11RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r12RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r13RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r14RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r15RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r16RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r17RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r18RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r19RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r20RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r21RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r22RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r23RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r24RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r25RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r26RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r27RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r28RadioButton.setToggleGroup(recipeSelectToggleGroup);
        r29RadioButton.setToggleGroup(recipeSelectToggleGroup);
        okRecipeButton.setVisible(false);
    }

    /**
     * Reveals the OK button once a slot is chosen.
     */
    @FXML
    private void recipeRadioChanged(ActionEvent event) throws IOException {
        System.out.println("Recipe Radio Changed to: " + recipeSelectToggleGroup.getSelectedToggle().toString());
        if (recipeSelectToggleGroup.getSelectedToggle() != null) {
            okRecipeButton.setVisible(true);
        }
    }

    /**
     * Turns the selected button into slot 1 to 29 in MainApp.singleRecipeSelected, which the
     * worker started from the main window is polling, and closes this window. A selection matching
     * none of the buttons sets 0, the bail-out value.
     */
    @FXML
    private void okRecipeSelected(ActionEvent event) throws IOException {
        System.out.println("Ok Selected is: " + recipeSelectToggleGroup.getSelectedToggle().toString());

        if (recipeSelectToggleGroup.getSelectedToggle().equals(r1RadioButton)) {
            MainApp.singleRecipeSelected = 1;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r2RadioButton)) {
            MainApp.singleRecipeSelected = 2;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r3RadioButton)) {
            MainApp.singleRecipeSelected = 3;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r4RadioButton)) {
            MainApp.singleRecipeSelected = 4;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r5RadioButton)) {
            MainApp.singleRecipeSelected = 5;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r6RadioButton)) {
            MainApp.singleRecipeSelected = 6;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r7RadioButton)) {
            MainApp.singleRecipeSelected = 7;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r8RadioButton)) {
            MainApp.singleRecipeSelected = 8;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r9RadioButton)) {
            MainApp.singleRecipeSelected = 9;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r10RadioButton)) {
            MainApp.singleRecipeSelected = 10;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r11RadioButton)) {
            MainApp.singleRecipeSelected = 11;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r12RadioButton)) {
            MainApp.singleRecipeSelected = 12;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r13RadioButton)) {
            MainApp.singleRecipeSelected = 13;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r14RadioButton)) {
            MainApp.singleRecipeSelected = 14;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r15RadioButton)) {
            MainApp.singleRecipeSelected = 15;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r16RadioButton)) {
            MainApp.singleRecipeSelected = 16;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r17RadioButton)) {
            MainApp.singleRecipeSelected = 17;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r18RadioButton)) {
            MainApp.singleRecipeSelected = 18;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r19RadioButton)) {
            MainApp.singleRecipeSelected = 19;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r20RadioButton)) {
            MainApp.singleRecipeSelected = 20;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r21RadioButton)) {
            MainApp.singleRecipeSelected = 21;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r22RadioButton)) {
            MainApp.singleRecipeSelected = 22;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r23RadioButton)) {
            MainApp.singleRecipeSelected = 23;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r24RadioButton)) {
            MainApp.singleRecipeSelected = 24;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r25RadioButton)) {
            MainApp.singleRecipeSelected = 25;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r26RadioButton)) {
            MainApp.singleRecipeSelected = 26;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r27RadioButton)) {
            MainApp.singleRecipeSelected = 27;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r28RadioButton)) {
            MainApp.singleRecipeSelected = 28;
        } else if (recipeSelectToggleGroup.getSelectedToggle().equals(r29RadioButton)) {
            MainApp.singleRecipeSelected = 29;
        } else {
            System.out.println("This is not a valid Recipe: " + recipeSelectToggleGroup.getSelectedToggle().toString());
            MainApp.singleRecipeSelected = 0; // Set it to bad so we don't take all recipes
        }
        System.out.println("Setting SingleRecipe Selected to: " + MainApp.singleRecipeSelected);

        // Both buttons live in this window, so the cancel button's scene leads to the stage to
        // close.
        Stage stage = (Stage) cancelRecipeButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Sets 0 so a waiting upload or download stops instead of going on.
     */
    @FXML
    private void cancelRecipeSelected(ActionEvent event) throws IOException {
        System.out.println("Ok We're cancelling Recipe Select");

        Stage stage = (Stage) cancelRecipeButton.getScene().getWindow();
        stage.close();
        MainApp.singleRecipeSelected = 0;
    }

    /**
     * Must run on the FX thread; callers post it with Platform.runLater. recipeRadios starts as an
     * empty Stage, so the first call always loads the view. The choice comes back only through the
     * static MainApp.singleRecipeSelected, because this instance never sees the other controller's
     * fields.
     */
    @FXML
    private void showRecipeSelectScreen(ActionEvent event, String labelText) throws IOException {
        System.out.println("Here is the Radio Button Screen");

        if (recipeRadios.isShowing() == false) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/RecipeSelect.fxml"));
            Parent recipeSelectParent = loader.load();

            // Loading the FXML built a second FXMLController whose initialize saw the radio
            // buttons and wired them; the prompt goes onto that instance's label.
            FXMLController currentController = loader.getController();
            recipeRadios = new Stage();
            recipeRadios.setResizable(false);
            recipeRadios.setTitle("Choose Recipe");
            currentController.recipeSelectLabel.setText(labelText);
            Scene recipeSelectScene = new Scene(recipeSelectParent);
            recipeSelectScene.getStylesheets().add("/styles/Styles.css");
            recipeRadios.setScene(recipeSelectScene);
            recipeRadios.show();
        } else {
            System.out.println("Recipe Select already showing\n");
            recipeRadios.toFront();
        }

        return;
    }

    /**
     * Loads the release-info view with its own controller, fills that controller's versionLabel,
     * then shows or raises the window as showPureInfo does.
     */
    @FXML
    private void showPureConnectInfo(ActionEvent event) throws IOException {
        System.out.println("Here is the PP Connect Release");

        if (about_stage.isShowing() == false) {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/PureConnectInfo.fxml"));
            Parent PP_Connect_Parent = loader.load();
            FXMLController currentController = loader.getController();

            about_stage = new Stage();
            about_stage.setResizable(false);
            Scene connect_scene = new Scene(PP_Connect_Parent);
            connect_scene.getStylesheets().add("/styles/Styles.css");
            about_stage.setScene(connect_scene);
            currentController.versionLabel.setText(MainApp.getVERSION_STRING());
            about_stage.show();
        } else {
            System.out.println("About Stage already showing\n");
            about_stage.toFront();
        }

        return;

    }

    /**
     * Replays the rescued recipe file saved by doRescueFlow to a press now running newer firmware.
     * Lines that are '>//' comments, start with '>>>>CmdSTART:' or are blank are skipped; every
     * other line gets CR LF, goes out one character every 5 ms, and the method waits, without
     * limit, for recipeUploadCommandComplete before the next line. No CRC or grammar check is made
     * here. Progress is lineNum over the file's total lines, so skipped lines still advance it.
     */
    private void doRescueFlowPart2() throws FileNotFoundException, IOException, InterruptedException, TooManyListenersException, PortInUseException {
        System.out.println("Rescue Flow Part 2 - push recipes back to new FW from this file: " + MainApp.rescueRecipesFileName);

        //Perform what would be the normal Post Rescue code
        if ((MainApp.boardRev == PRESS_BOARD_REV)
                || (MainApp.boardRev == VINTAGE_PRESS_BOARD_REV)) {
            if (MainApp.rescueRecipesFileName != null) {
                File rescueFile = new File(MainApp.rescueRecipesFileName);
                int lineNum = 0;
                BufferedReader reader = new BufferedReader(new FileReader(MainApp.rescueRecipesFileName));
                int lines = 0;
                while (reader.readLine() != null) {
                    lines++;
                }
                reader.close();
                System.out.println("Total lines in our inputFile: " + lines);

                long start = System.nanoTime();
                Scanner sc = new Scanner(rescueFile);
                // pressRecipesUploading is held for the whole replay and cleared once it ends.
                MainApp.pressRecipesUploading = true;

                while (sc.hasNextLine()) {
                    lineNum++;
                    final double progress = (double) lineNum / lines; // will use later in thread
                    System.out.println("Progress is: " + lineNum + " /  lines, which is: " + progress);
                    String command = sc.nextLine().trim();
                    System.out.println("Line: " + lineNum + " has command: " + command);
                    if (command.startsWith(">//")) {
                        System.out.println("Skipping comment line: " + command);
                        continue;
                    }
                    // Lines starting with this tag are skipped like comments.
                    if (command.startsWith(">>>>CmdSTART:")) {
                        System.out.println("Skipping Rescue Command: " + command);
                        continue;
                    }
                    if (command.equals("")) {
                        System.out.println("Skipping blank line: " + command);
                        continue;
                    }
                    command = command.concat("\r\n");
                    System.out.println("Sending this command to mdb: " + command);
                    //FOR ALL PRESS BOARDS
                    MainApp.recipeUploadCommandComplete = false;
                    for (int i = 0; i < command.length(); ++i) {
                        sendCommandToMDB(command.charAt(i));
                        Thread.sleep(5);
                    }
                    Platform.runLater(new Runnable() {
                        public void run() {
                            label.setText("Restoring Recipes " + MainApp.spinner);
                            uploadLabel.setVisible(false);
                            proggie.setVisible(true);
                            proggie.setProgress(progress);
                        }
                    });
                    updateSpinner();
                    //Not Axis so wait for a confirmation
                    int counter = 0;
                    while (MainApp.recipeUploadCommandComplete == false) {
                        counter++;
                        System.out.println("(Rev:" + MainApp.boardRev + MainApp.getFirmwareReleaseRev() + ") Waiting for RecipeUpload command to complete - count: " + counter);
                        Thread.sleep(5);
                    }
                }
                sc.close();
                long finish = System.nanoTime();
                long timeElapsed = finish - start;
                MainApp.pressRecipesUploading = false;
                System.out.println("Rescued Recipes uploaded in " + (timeElapsed / 1000000000.0) + " seconds");
            }

            // Cleared on every press or vintage run, also when no rescue file name was set.
            MainApp.secretKeyValid = false;
        } else {
            System.out.println("This Board ID: " + MainApp.boardRev + " doesn't support uploads");
        }
        Platform.runLater(new Runnable() {
            public void run() {
                enableControls();
                label.setText(MainApp.firmwareRev + "\n(Recipes Restored)");
                redx.setVisible(false);
                greencheck.setVisible(true);
                proggie.setVisible(false);
                proggie.setProgress(0);
            }
        });
    }

    /**
     * Starts the rescue on a daemon thread and returns at once, with rescueInProgress already set
     * so uploadToPressBottomHalf's worker waits for it. The thread burns the rescue image, sets
     * rescueLoaded, reconnects, then keeps sending RESCUE_RECIPES, each time recreating
     * rescueRecipes.txt in the temp directory and waiting until another thread clears
     * dumpingPressRescueRecipes, until rescuedRecipesOkay is true. The printed string is only
     * logged; the argument list is built separately.
     */
    private void doRescueFlow() {
        String rescueConnectionString = MainApp.getExeFile() + " " + MainApp.getCLINE() + " "
                + "-C " + MainApp.getConfFile() + " -P " + MainApp.getPort() + " "
                + MainApp.BURN + MainApp.getFwRescueFile() + MainApp.FORMAT;
        System.out.println("Rescue Burn String for avrdude: " + rescueConnectionString);
        // MainApp's option string is split on spaces into separate arguments; the executable,
        // config file, port and burn argument are each added whole, so they may contain spaces.
        final List<String> rescueItemList = new ArrayList<String>();
        rescueItemList.add(MainApp.getExeFile());
        rescueItemList.addAll(Arrays.asList(MainApp.getCLINE().split(" ")));
        rescueItemList.add("-C");
        rescueItemList.add(MainApp.getConfFile());
        rescueItemList.add("-P");
        rescueItemList.add(MainApp.getPort());
        rescueItemList.add("-V");
        rescueItemList.add("-D");
        rescueItemList.add(MainApp.BURN + MainApp.getFwRescueFile() + MainApp.FORMAT);
        System.out.println("Rescue Real Command for Upload to Device is: " + rescueItemList);

        MainApp.rescueInProgress = true;

        Runnable task = new Runnable() {
            public void run() {
                try {
                    // A failed burn sets failedBurning, which the upload worker's wait loop
                    // watches.
                    if (burnImage(rescueItemList) == false) {
                        System.out.println("FAILED to Burn Rescue");
                        MainApp.burnInProgress = false;
                        MainApp.failedBurning = true;
                        return;
                    }
                } catch (IOException | InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
                MainApp.burnInProgress = false;
                MainApp.rescueLoaded = true;

                System.out.println("Finished burning Rescue...");

                try {
                    // Reconnecting reads the rescue firmware's rev; with rescueLoaded now true,
                    // connectToBoard does not ask for rescue again.
                    connectToBoard(null);
                } catch (IOException | TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (PortInUseException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }

                //Send command to tell the board to read its recipes
                try {
                    System.out.println("Sending Rescue Recipes command to Matty");

                    //Save state of our logging
                    MainApp.origlogSerial = MainApp.logSerial;
                    MainApp.logSerial = true;
                    int count = 0;
                    // No try limit: the loop repeats until another thread sets rescuedRecipesOkay.
                    while (MainApp.rescuedRecipesOkay == false) {
                        //Keep retrying until the rescued recipes have been read
                        count++;
                        System.out.println("Trying to Rescue with 'R', this is try#: " + count);
                        MainApp.dumpingPressRescueRecipes = true;
                        // The same temp file name is used on every try, so each try starts from an
                        // emptied file.
                        String tempDir = System.getProperty("java.io.tmpdir") + File.separator;
                        String fileName = "rescueRecipes.txt";
                        MainApp.rescueRecipesFileName = tempDir + fileName;
                        FileWriter fos = new FileWriter(tempDir + fileName);
                        System.out.println("Writing to: " + tempDir + fileName);
                        MainApp.rescueRecipesFileWriter = new BufferedWriter(fos);

                        sendCommandToMDB(RESCUE_RECIPES);
                        while (MainApp.dumpingPressRescueRecipes == true) {
                            Thread.sleep(333);
                            System.out.println("Waiting for dumpingPress recipes to complete before continuing...");
                        }
                    }
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Returns true only when the board reports full access, adminMode 0. It calls checkAdminMode,
     * which starts its own query thread, then polls adminMode once a second for up to five
     * seconds. Axis boards and older press firmware are given 0 at once by checkAdminModeThread,
     * so they pass quickly; a press that never answers leaves -1 and fails.
     */
    private boolean fullAccessModeCheck() throws IOException, TooManyListenersException, InterruptedException {
        MainApp.adminMode = -1;
        checkAdminMode(null);
        //Timeout is 5 seconds
        int timeout = 0;
        while ((MainApp.adminMode == -1) && (timeout++ < 5)) {
            Thread.sleep(1000);
        }
        if (timeout == 5) {
            System.out.println("TIMED OUT WAITING to find Admin mode");
        }
        switch (MainApp.adminMode) {
            case 0:
                //FullAccess
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts a firmware upload: controls are disabled, and a daemon thread checks full access and
     * either shows an error alert or carries on into uploadToPressBottomHalf on that same thread.
     */
    @FXML
    private void uploadToPress(ActionEvent event) throws IOException, InterruptedException, TooManyListenersException {

        MainApp.adminMode = -1;
        disableControls();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                //Need to check if we're in FullAccess first please
                try {
                    if (!fullAccessModeCheck()) {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                Alert alert = new Alert(AlertType.ERROR, "Please put Press in FullAccess mode to allow code load");
                                alert.setTitle("Invalid Access Mode");
                                alert.setHeaderText("Action Not Allowed");
                                alert.showAndWait();
                                enableControls();
                            }
                        });
                    } else {
                        //Note: We could wind up in rescue flow
                        uploadToPressBottomHalf(event); //We've checked and are in FullMode, so it is ok to proceed
                    }
                } catch (IOException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (TooManyListenersException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Runs on the worker started by uploadToPress. It drops the serial session, builds the burn
     * arguments for ppFile, and, when rescue firmware is needed and not yet loaded, starts
     * doRescueFlow first. Another daemon thread then waits, up to 60 checks two seconds apart
     * (about 2 minutes), while rescueInProgress is set and nothing has failed; failure or that
     * timeout shows an error and stops. Otherwise burnImage writes the image, and a false result
     * reconnects and shows the failure. burnInProgress is cleared at the end either way.
     */
    @FXML
    private void uploadToPressBottomHalf(ActionEvent event) throws IOException, InterruptedException, TooManyListenersException {

        // Close any existing connection to the device
        // We'll restart with the new FW
        MainApp.killConnection();

        System.out.println("Upload Bottom Half. Are we on FX Thread: " + Platform.isFxApplicationThread());

        // Used only for the log line; the burn itself uses itemList.
        final String connectionString = MainApp.getExeFile() + " " + MainApp.getCLINE() + " "
                + "-C " + MainApp.getConfFile() + " -P " + MainApp.getPort() + " "
                + MainApp.BURN + ppFile + MainApp.FORMAT;
        System.out.println("Burn String for avrdude: " + connectionString);
        final List<String> itemList = new ArrayList<String>();
        itemList.add(MainApp.getExeFile());
        itemList.addAll(Arrays.asList(MainApp.getCLINE().split(" ")));
        itemList.add("-C");
        itemList.add(MainApp.getConfFile());
        itemList.add("-P");
        itemList.add(MainApp.getPort());
        itemList.add("-V");
        itemList.add("-D");
        itemList.add(MainApp.BURN + ppFile + MainApp.FORMAT);
        System.out.println("Real Command for Upload to Device is: " + itemList);

        Platform.runLater(new Runnable() {
            public void run() {
                disableControls();
            }
        });
        if (MainApp.rescueLoaded == false && MainApp.needsRescue) {
            // Do the pre-burned Rescue steps
            doRescueFlow();
            // doRescueFlow returns as soon as its thread starts, so this check sees failedBurning
            // as it stood before the rescue burn; a failure of that burn is seen by the waiting
            // loop below.
            if (MainApp.failedBurning == true) {
                return;
            }
        }
        Runnable task = new Runnable() {

            public void run() {

                // 60 waits of 2 s give the rescue flow about two minutes to clear
                // rescueInProgress.
                int timeout = 60;
                try {
                    while (MainApp.rescueInProgress && timeout > 0 && !MainApp.failedBurning) {
                        System.out.println("Want to burn, but Rescue In Progress, Timeout: " + timeout);
                        Thread.sleep(2000);
                        timeout--;
                    }

                    // timeout reaches 0 only after all 60 waits with rescueInProgress still set.
                    if (MainApp.failedBurning || timeout == 0) {
                        MainApp.rescueInProgress = false;
                        Platform.runLater(new Runnable() {
                            public void run() {
                                uploadButton.setDisable(true);
                                greencheck.setVisible(false);
                                proggie.setVisible(false);
                                redx.setVisible(true);
                                uploadLabel.setVisible(true);
                                uploadLabel.setTextFill(Color.RED);
                                uploadLabel.setText("ERROR: Failed to upload 2Z28\nDid not pull recipes\nCall Northwind Support");
                                System.out.println("ERROR: Failed to upload 2Z28\nDid not pull recipes\nCall Northwind Support");
                                disableControls();
                            }
                        });
                        return;
                    }

                    // On a false return, connectToBoard runs on this same thread before the
                    // failure text is posted.
                    if (burnImage(itemList) == false) {
                        try {
                            connectToBoard(null);
                            MainApp.burnInProgress = false;
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    uploadButton.setText("Upload to Device");
                                    uploadButton.setDisable(true);
                                    proggie.setVisible(false);
                                    proggie.setProgress(0);
                                    uploadLabel.setTextFill(Color.RED);
                                    uploadLabel.setText("Failed Upload - Device unplugged?");
                                }
                            });
                        } catch (TooManyListenersException ex) {
                            Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (PortInUseException ex) {
                            Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                } catch (IOException | InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
                MainApp.burnInProgress = false;
            }
        };

        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }

    /**
     * Runs on the FX thread. Upload controls are enabled only when a file was chosen and a port
     * was found earlier; cancelling the dialog disables them.
     */
    @FXML
    private void handleSelectHexFile(ActionEvent event) {

        System.out.println("Loading Hex file...");
        label1.setText("Selecting Hex file");

        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().addAll(
                new ExtensionFilter("Hex Files", "*.hex")
        );

        fc.setInitialDirectory(new File("."));
        fc.setTitle("Choose Pressware Image File");
        ppFile = fc.showOpenDialog(rootNode.getScene().getWindow());
        if (ppFile != null) {
            label1.setText("File: " + ppFile.getName());
            if (!MainApp.getPort().isEmpty()) {
                uploadLabel.setText("");
                uploadButton.setDisable(false);
                uploadMenuItem.setDisable(false);
            }
        } else {
            label1.setText("File Name: No File Selected");
            uploadButton.setDisable(true);
            uploadMenuItem.setDisable(true);
        }
    }

    /**
     * Runs for every FXML load of this class. The three stages exist so isShowing() can be asked
     * before any window has been shown.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        pp_stage = new Stage();
        pp_stage.setResizable(false);

        about_stage = new Stage();
        about_stage.setResizable(false);

        recipeRadios = new Stage();
        recipeRadios.setResizable(false);

        recipeSelectToggleGroup = new ToggleGroup();

        // Only the main view injects crcMenuItem, so the engineering extras are set up there
        // alone; the radio group is wired only where r10RadioButton exists.
        if (MainApp.isEngrBuild() && crcMenuItem != null) {
            System.out.println("EngrBuild - add CRC Menu Item");
            crcMenuItem.setVisible(true);
            engrLabel.setText("Dev Build: " + MainApp.VERSION_STRING + " Admin Mode: " + getAdminString());
            engrLabel.setVisible(true);
            disconnectBoard.setVisible(true);
            checkAdminMenuItem.setVisible(true);
        }

        System.out.println("In Initialize method for FXML Controller");
        if (r10RadioButton != null) {
            initRadioButtons();
        }

    }

    /**
     * Writes one character as one byte; writeByte keeps only the low 8 bits. With no serial port
     * open, it starts a background connect. Nothing is written while no firmware rev is known,
     * except while maverickHunt is on during the boot wait. A write IOException is shown in the UI
     * and passed on, so the caller stops sending.
     */
    private void sendCommandToMDB(char command) throws IOException, InterruptedException, TooManyListenersException {
        //Send this command over serial port to MEGA
        if (MainApp.serial == null) {
            System.out.println("Sending Command, but we're NOT CONNECTED must connect first");
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        try {
                            connectToBoard(null);
                        } catch (IOException | TooManyListenersException ex) {
                            Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (PortInUseException ex) {
                            Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            // Don't let thread prevent JVM shutdown
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            // Start the thread
            backgroundThread.start();
        }
        if (MainApp.getFirmwareRev().isEmpty() && MainApp.maverickHunt == false) {
            System.out.println("No FW found - Can't send commands");
            return;
        }
        try {
            outs.writeByte(command);
        } catch (IOException ex) {
            System.out.println("Caught IOException sending to MDB" + ex.getMessage());
            failSendingCommand();
            throw ex;
        }
    }

    /**
     * Runs the programmer tool with the given arguments and drives the progress bar from its
     * output. Burns are serialised through MainApp.burnInProgress, polled every 2 s; this method
     * sets it and leaves clearing it to callers. Text lines are read until one contains 'writing
     * flash'; a 'timeout communicating with programmer' line before that drops the connection and
     * returns false. Then single characters are read and each '#' adds 0.02, so 50 of them reach
     * 1.0 and end the loop; 25 give 0.5.
     */
    public boolean burnImage(List<String> itemList) throws IOException, InterruptedException {
        while (MainApp.burnInProgress == true) {
            System.out.println("Waiting for current Burn to finish");
            Thread.sleep(2000);
        }
        MainApp.burnInProgress = true;

        System.out.println("Burning Image to board...with itemList: " + itemList);
        ProcessBuilder pb = new ProcessBuilder(itemList);
        // Redirect output to achieve progress bar
        pb.inheritIO().redirectOutput(ProcessBuilder.Redirect.PIPE);
        pb.redirectErrorStream(true);
        System.out.println("Run command with inheritIO set");
        Process process = pb.start();

        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Platform.runLater(new Runnable() {
            public void run() {
                proggie.setVisible(true);
                proggie.setProgress(0.0);
                if (MainApp.rescueLoaded == false && MainApp.needsRescue) {
                    uploadButton.setText("Uploading (Intermediate)");
                } else {
                    uploadButton.setText("Uploading");
                }
                uploadLabel.setText("");
            }
        });
        String line;     // Start parsing hash marks after we see "writing"
        double prog; // Hash marks in avrdude are of fixed size

        // An output that ends without either phrase drops straight into the hash loop below.
        while ((line = br.readLine()) != null) {
            if (line.contains("writing flash")) {
                System.out.println(">>>> We Are Now Writing Flash - Start parsing Hashes");
                break;
            } else if (line.contains("timeout communicating with programmer")) {
                System.out.println("Timed out - board unplugged?");
                MainApp.killConnection();
                Platform.runLater(new Runnable() {
                    public void run() {
                        uploadButton.setText("Upload to Device");
                        proggie.setVisible(false);
                        proggie.setProgress(0);
                        uploadLabel.setText("Failed Upload - Device unplugged?");
                    }
                });
                enableControls();

                return false;
            }
            System.out.println("BurnImage, Line is: " + line + "\n");
        }

        int readChar;
        int count = 0;
        boolean timeout = false;
        double start = System.nanoTime();
        prog = 0.0;
        // The 60 s limit is tested before each read, and read blocks until a character or the end
        // of the output arrives; at the end, -1 comes back at once, so the loop runs on until the
        // limit.
        while (!timeout && count < 50) {
            double finish = System.nanoTime();
            double elapsed = ((finish - start) / 1000000000.0);
            if (elapsed > 60) {
                System.out.println("Been burning for > 60 seconds, abort!");
                timeout = true;
            }
            readChar = br.read();
            System.out.println("Char Read burning is: " + (char) readChar + " count: " + count + " and elapsed: " + elapsed);
            if ((readChar != -1) && (readChar == '#')) {
                //Progress bar is marked by 50 '#' hash marks
                prog = (prog + 0.02); //Each hash is 1/50 of the total
                final double progress = prog; // will use later in thread
                count++;
                System.out.println("Progress: " + progress);
                // Each hash also sleeps 500 ms, so 50 hashes take at least 25 s here.
                Thread.sleep(500);
                Platform.runLater(new Runnable() {
                    public void run() {
                        System.out.println("On the Jfx thread - progress is: " + progress);
                        proggie.setProgress(progress);
                    }
                });
            }
        }
        // On timeout the tool is killed and failedBurning set, which the rescue wait in
        // uploadToPressBottomHalf treats as failure.
        if (timeout == true) {
            System.out.println("TIMED OUT BURNING! - FAIL");
            MainApp.failedBurning = true;
            process.destroy();
            br.close();
            return false;
        }

        try {
            System.out.println("Process WaitFor being called");
            process.waitFor();
            System.out.println("Done Burning - process.waitFor() completed!");
        } catch (InterruptedException ex) {
            Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Error on programming and waitFor()");
        }
        // After a rescue image the bar is only hidden: controls stay disabled and doneBurning is
        // not called, since doRescueFlow's thread reconnects itself. After a final image,
        // doneBurning posts success and reconnects.
        if (MainApp.rescueLoaded == false && MainApp.needsRescue) {
            Platform.runLater(new Runnable() {
                public void run() {
                    proggie.setVisible(false);
                    proggie.setProgress(0);
                }
            });
        } else {
            Platform.runLater(new Runnable() {
                public void run() {
                    proggie.setVisible(false);
                    enableControls();
                    proggie.setProgress(0);
                    try {
                        doneBurning();
                    } catch (IOException | InterruptedException | TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Touches controls directly, so it must run on the FX thread; worker threads post it through
     * Platform.runLater. The menu items inside topMenuBar are disabled together with the bar.
     */
    public void disableControls() {
        uploadButton.setDisable(true);
        connectButton.setDisable(true);
        uploadMenuItem.setDisable(true);
        selectFileButton.setDisable(true);

        topMenuBar.setDisable(true);
    }

    /**
     * Posts its work with Platform.runLater, so any thread may call it. The upload button and menu
     * item come back only when a serial port is open and connected and an image file is chosen;
     * otherwise they keep their disabled state.
     */
    public void enableControls() {
        Platform.runLater(new Runnable() {
            public void run() {
                topMenuBar.setDisable(false);
                selectFileButton.setDisable(false);
                connectButton.setDisable(false);
                if (ppFile != null) {
                    System.out.println("Our ppFile is: " + ppFile.toString());
                }
                if ((MainApp.serial != null) && (ppFile != null) && (MainApp.serial.isConnected())) {
                    uploadButton.setDisable(false);
                    uploadMenuItem.setDisable(false);
                }
            }
        });
    }

    /**
     * Called on the FX thread through burnImage's runLater. It shows the success time and restores
     * the upload button text, then reconnects on a daemon thread so the new firmware's rev and
     * boot are read.
     */
    private void doneBurning() throws IOException, InterruptedException, TooManyListenersException {
        String timeStamp = new SimpleDateFormat("h:mm a MM/dd/YY").format(new java.util.Date());
        uploadButton.setText("Upload to Device");
        uploadLabel.setTextFill(Color.BLACK);
        uploadLabel.setText("Upload Successful!\n" + timeStamp);

        Runnable task = new Runnable() {
            public void run() {
                try {
                    try {
                        connectToBoard(null);
                    } catch (IOException | TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (PortInUseException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // Don't let thread prevent JVM shutdown
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }
}
