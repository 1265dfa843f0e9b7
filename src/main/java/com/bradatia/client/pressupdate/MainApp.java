/*
 * Runs the JavaFX window that talks to an AtMega2560 board over serial and flashes firmware with
 * avrdude. main clears the detection flags and launches the app. init picks the avrdude file name
 * and whether a DLL is needed from the operating system, and can redirect standard output to a
 * temp-directory log. start loads the FXML scene, then starts daemon threads that copy avrdude,
 * its config and, where needed, libusb0.dll out of the jar, plus one that asks the controller to
 * connect. Nearly all state lives in public static fields that SerialListener and the controller
 * read and set from different threads.
 */
package com.bradatia.client.pressupdate;

import gnu.io.NRSerialPort;
import gnu.io.PortInUseException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.FileSystemException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Connects to the AtMega2560 Arduino system over the serial bus, checks the
 * firmware status, then allows the user to flash new firmware onto the
 * Arduino.
 */
public class MainApp extends Application {

    /**
     * When true, init sends all later System.out output to the timestamped debug file, and start
     * shows that file's path in the controller's debugLog control.
     */
    public static boolean useLogFile = false;
    public static final String VERSION_STRING = "Version: 3.2.1";

    /**
     * Set in start right after the FXML loads; the background connect thread is started later in
     * start, so it sees a non-null controller.
     */
    static FXMLController myControllerHandle;

    /**
     * The upload commands defined for AVRDUDE to upload new firmware to the
     * Arduino.
     */
    public static final String CLINE = "-patmega2560 -c wiring -b115200";
    /**
     * BURN and FORMAT are pieces of avrdude's -U option: flash:w: writes flash memory and the
     * trailing :i says the file is Intel hex, so a hex file path goes between them.
     */
    public static final String BURN = "-Uflash:w:";
    public static final String FORMAT = ":i";
    /**
     * Each holds an absolute temp-directory path and stays null until its extraction thread in
     * start finishes without error; dllFile is only set when needDll is true.
     */
    public static String exeFile;
    public static String confFile;
    public static String dllFile;

    public static String port;
    /**
     * Only one open port is held at a time: setSerial refuses a second one until killConnection
     * has cleared this field.
     */
    public static NRSerialPort serial;

    /**
     * Display for our firmware revision level, the standard format of the
     * firmware on the Arduino starts with the following: FwRev:1Z28b END
     * HwInit: thus, the '1' is the board rev, the 'Z' indicates a special build
     * has been made, and '28' is the firmwareRev, and the b is the firmware sub
     * version. This text is packaged up in a string and shown to the user in
     * the GUI interface.
     */
    public static String firmwareRev;
    /**
     * Both are filled by SerialListener from the board's revision line; boardRev is the first
     * revision character read as a digit.
     */
    public static int releaseRev;
    public static int boardRev;

    /**
     * adminMode stays -1 until SerialListener parses an Admin line and stores its number.
     */
    public static int adminMode = -1;
    public static int deleteAllPressRecipes = -1;
    public static int confirmUpload = -1;
    /**
     * logSerial gates every file write SerialListener makes; origlogSerial is the value logSerial
     * gets back when a rescue recipe dump reaches 30 recipes.
     */
    public static boolean logSerial;
    public static boolean origlogSerial = false;
    /**
     * These tell SerialListener to parse revision and Admin lines; the admin flag clears itself
     * after its first match.
     */
    public static boolean lookForFwRev;
    public static boolean lookForAdminMode = false;
    /**
     * While maverickHunt is true, SerialListener sets rtosAlive on the ready or fault text; main
     * starts rtosAlive false, so a silent board counts as not running.
     */
    public static boolean maverickHunt;
    public static boolean rtosAlive;
    /**
     * Dump flags choose where SerialListener writes lines: pattern and recipe dumps are checked
     * before the history dump, which is checked before the rescue recipe dump.
     */
    public static boolean dumpingAxisPatterns = false;
    public static boolean dumpingAxisRecipes = false;
    public static boolean dumpingAxisHistory = false;

    public static boolean dumpingPressRescueRecipes = false;
    /**
     * Counts good-status lines during a rescue recipe dump; SerialListener resets it to 0 both at
     * the 30th line and when the dump ends early.
     */
    public static int dumpingPressRescueRecipesCount = 0;
    public static boolean dumpingPressRecipes = false;
    public static boolean rescuedRecipesOkay = false;

    public static boolean secretKeyValid;
    /**
     * Raised by SerialListener when it sees the end-of-pattern or end-of-recipe marker during a
     * dump; init starts both false.
     */
    public static boolean foundEndOfPattern;
    public static boolean foundEndOfRecipe;
    public static CRC32 runningCrc;
    public static boolean fwRescueExtracted;
    public static boolean needsRescue;
    public static boolean readyToPushPatterns = false;
    public static boolean needsToGetRecipes;
    public static boolean rescueLoaded;
    public static boolean rescueInProgress;
    public static boolean burnInProgress;
    public static boolean failedBurning = false;
    public static boolean deletingPressRecipes = false;
    /**
     * Handshake with the recipe uploader: while pressRecipesUploading is true, each good-status
     * line sets recipeUploadCommandComplete.
     */
    public static boolean pressRecipesUploading = false;
    public static boolean recipeUploadCommandComplete = false;
    /**
     * Error token cut from the board's fault line; init and killConnection reset it to an empty
     * string.
     */
    public static String errorCode;
    public static BufferedWriter outFile;
    public static String rescueRecipesFileName;
    public static BufferedWriter rescueRecipesFileWriter;

    public static String debugOutFile;
    public static String secretKey;
    public static String spinner;
    public static int PRESS_RELEASE_FOR_NEW_PROTOCOL = 0x21;
    public static int singleRecipeSelected = -1;

    /**
     * Executable name inside the jar's /exe/ folder, chosen by init from the operating system
     * name.
     */
    private static String avrdude;

    public static boolean isNeedDll() {
        return needDll;
    }

    public static String getFirmwareRev() {
        return firmwareRev;
    }

    public static void setFirmwareRev(String firmwareRev) {

        MainApp.firmwareRev = firmwareRev;
    }

    public static void setFirmwareReleaseRev(int rev) {
        System.out.println("Setting FW Release Rev to: " + rev);
        MainApp.releaseRev = rev;
    }

    public static int getFirmwareReleaseRev() {
        return MainApp.releaseRev;
    }

    public static NRSerialPort getSerial() {
        return serial;
    }

    /**
     * Accepts a port only when none is held; a second call without killConnection in between
     * throws UnsupportedOperationException.
     */
    public static void setSerial(NRSerialPort serial) {
        if (MainApp.serial == null) {
            MainApp.serial = serial;
        } else {
            throw new UnsupportedOperationException("Serial Already Exists.");
        }
    }

    public static String getPort() {
        return port;
    }

    public static void setPort(String port) {

        MainApp.port = port;

    }

    public static String getCLINE() {
        return CLINE;
    }

    public static String getVERSION_STRING() {
        return VERSION_STRING;
    }

    public static String getConfFile() {
        return confFile;
    }

    public static String getFwRescueFile() {
        return fwRescueFile;
    }

    public static String getDllFile() {
        return dllFile;
    }

    public static String getExeFile() {
        return exeFile;
    }

    /**
     * Splits the version text on dots and parses the third part: "Version: 3.2.1" gives "Version:
     * 3", "2" and "1", and 1 is below 100, so this returns false.
     */
    public static boolean isEngrBuild() {
        // a third version part of 100 or more marks an engineering build
        boolean isEngrBuild = false;
        String[] subStrings = VERSION_STRING.split("\\.");
        System.out.println("Version string chopped: " + Arrays.toString(subStrings));
        if (Integer.parseInt(subStrings[2]) >= 100) {
            System.out.println("Release 3rd part is >= 100 - engineering build: " + Integer.parseInt(subStrings[2]));
            isEngrBuild = true;
        }

        return isEngrBuild;
    }

    /**
     * Set by init: false when the OS name contains "mac", true otherwise; when true, the conf
     * thread also extracts libusb0.dll.
     */
    public static boolean needDll;

    /**
     * JavaFX runs init before start, so avrdude and needDll are already chosen when the extraction
     * threads in start read them.
     */
    @Override
    public void init() throws Exception {

        super.init();

        // The name carries only month, day, hour and minute, so two runs within the same minute
        // pick the same path, and the PrintStream replaces that file's contents.
        String timeStamp = new SimpleDateFormat("MM.dd.HH.mm").format(new Date());
        String fileName = "pc_debug_" + timeStamp + ".log";
        String tempDir = System.getProperty("java.io.tmpdir");
        System.out.println("OS current temporary directory is " + tempDir);

        debugOutFile = tempDir + File.separator + fileName;

        errorCode = "";
        secretKeyValid = false;

        secretKey = "AxisAll"; // this is the 'secret' passcode.
        spinner = "|"; // first frame of the text spinner that updateSpinner turns

        foundEndOfRecipe = false;
        foundEndOfPattern = false;
        runningCrc = new CRC32();
        runningCrc.reset();

        System.out.println("Writing all output to: " + debugOutFile);

        dumpingAxisRecipes = false;
        dumpingAxisPatterns = false;

        System.out.println("Is Engr Build: " + isEngrBuild());

        // Lines printed before this point, including the debug path, still reach the console;
        // after System.setOut everything goes to the file.
        if (useLogFile == true) {
            PrintStream o = new PrintStream(new File(debugOutFile));

            // Assign o to output stream
            System.setOut(o);
            System.out.println("This will be written to the text file");
        }

        // Any OS name containing "mac" gets the bare avrdude binary and no DLL; every other
        // system, Linux included, gets avrdude.exe and libusb0.dll.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            avrdude = "avrdude";
            needDll = false;
        } else {
            avrdude = "avrdude.exe";
            needDll = true;
        }

    }

    /**
     * Builds the window from /fxml/Scene.fxml, then hands slow work to three daemon threads that
     * run at once and are never joined, so the copied file paths can still be null when the
     * connect thread begins.
     */
    @Override
    public void start(Stage stage) throws Exception {

        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "ImageRotator");

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Scene.fxml"));

        System.out.println("getClass resources is: " + getClass().getResource("/fxml/Scene.fxml"));
        Parent root = loader.load();
        // getController only returns the controller after load has created it from the FXML.
        myControllerHandle = loader.getController();

        Scene scene = new Scene(root);
        scene.getStylesheets().add("/styles/Styles.css");

        stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/PurePressureLogo.png")));
        stage.setTitle("Pressware Connect");
        stage.setResizable(false);
        stage.setScene(scene);

        stage.show();

        // Controls start disabled; nothing in this method enables them again.
        myControllerHandle.disableControls(); // default to non-active at startup

        // Extract avrdude into the temp directory
        Runnable taskCopyExe = new Runnable() {
            @Override
            public void run() {
                System.out.println("Extracting exe file");
                try {
                    String outDir = System.getProperty("java.io.tmpdir");
                    InputStream is = getClass().getResourceAsStream("/exe/" + avrdude); // the file inside the Jar
                    System.out.println("Exe stream: " + is.toString());

                    File f = new File(outDir + File.separator + avrdude); // the new file on the System
                    String tempExe = f.getAbsolutePath();
                    System.out.println("File is being written to: " + tempExe);
                    FileOutputStream fos = new FileOutputStream(f);
                    is.transferTo(fos);  // write contents of 'is' to 'fos'
                    fos.close();
                    is.close();

                    // If the copy cannot be made executable, the FileSystemException falls into
                    // the IOException handler before exeFile is assigned, so exeFile is only set
                    // for a runnable copy.
                    f.setExecutable(true);
                    if (f.canExecute() == false) {
                        throw new FileSystemException("Not Executable");

                    }

                    exeFile = tempExe;
                } catch (NullPointerException e) {
                    System.out.println("NULL Pointer! " + e.getMessage());
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        };
        // Daemon threads do not keep the JVM alive, so closing the window ends the app even while
        // a copy is still running.
        Thread copyExeThread = new Thread(taskCopyExe);
        copyExeThread.setDaemon(true);
        copyExeThread.start();
        System.out.println("Exe Copythread running");

        // Copies avrdude.conf and, when needDll is true, libusb0.dll; confFile is assigned before
        // the DLL copy starts, so a failed DLL copy still leaves confFile set.
        Runnable taskCopyConf = new Runnable() {
            @Override
            public void run() {
                System.out.println("Extracting conf file");
                try {
                    String outDir = System.getProperty("java.io.tmpdir");
                    InputStream isConf = getClass().getResourceAsStream("/exe/avrdude.conf"); // the file inside the Jar
                    System.out.println("Conf stream: " + isConf.toString());

                    File fConf = new File(outDir + File.separator + "avrdude.conf"); // the new file on the System
                    String tempConf = fConf.getAbsolutePath();
                    System.out.println("Conf File is being written to: " + tempConf);
                    FileOutputStream fosConf = new FileOutputStream(fConf);
                    isConf.transferTo(fosConf);  // write contents of 'isConf' to 'fosConf'
                    fosConf.close();
                    isConf.close();

                    confFile = tempConf;

                    if (needDll) {
                        InputStream isDll = getClass().getResourceAsStream("/exe/libusb0.dll"); // the file inside the Jar
                        System.out.println("libUsb0 Dll stream: " + isDll.toString());

                        File fDll = new File(outDir + File.separator + "libusb0.dll"); // the new file on the System
                        String tempDll = fDll.getAbsolutePath();
                        System.out.println("Dll File is being written to: " + tempDll);
                        FileOutputStream fosDll = new FileOutputStream(fDll);
                        isDll.transferTo(fosDll);  // write contents of 'isDll' to 'fosDll'
                        fosDll.close();
                        isDll.close();
                        dllFile = tempDll;
                    }

                } catch (NullPointerException e) {
                    System.out.println("NULL Pointer! " + e.getMessage());
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        };
        Thread copyConfThread = new Thread(taskCopyConf);
        copyConfThread.setDaemon(true);
        copyConfThread.start();
        System.out.println("Copythread running");

        // start a Background Thread update
        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {

                    // The inner catches handle the connection errors; the outer one catches
                    // InterruptedException, which connectToBoard must also declare for this to
                    // compile.
                    try {
                        myControllerHandle.connectToBoard(null);
                    } catch (IOException | TooManyListenersException ex) {
                        Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (PortInUseException ex) {
                        Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
                    }

                } catch (InterruptedException ex) {
                    Logger.getLogger(FXMLController.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        };

        Thread backgroundThreadConnect = new Thread(task);
        backgroundThreadConnect.setDaemon(true);
        backgroundThreadConnect.start();

        if (useLogFile) {
            // debugLog is a JavaFX control, so its text is set through Platform.runLater on the
            // application thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    myControllerHandle.debugLog.setText(debugOutFile);
                }
            });
        }

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        System.out.println("Hello Pressware Customers");

        // These flags are cleared before launch, which does not return until the application
        // exits.
        setFirmwareRev("");
        logSerial = false;
        rtosAlive = false; // always assume not working!

        lookForFwRev = false;
        maverickHunt = false;
        fwRescueExtracted = false;
        needsRescue = false;
        rescueInProgress = false;

        launch(args);
    }

    @Override
    public void stop() throws Exception
    {
        super.stop();

        // Runs when the application shuts down, so the serial port is released on exit.
        killConnection();
    }

    /**
     * Removes the listener before disconnecting so SerialListener gets no more events, spins until
     * the port reports closed, then clears serial so setSerial will accept a new port. With no
     * port held it only clears errorCode.
     */
    public static void killConnection() {
        errorCode = "";
        if (serial != null) {
            if (serial.isConnected()) {
                serial.removeEventListener();
                serial.disconnect();
            }
            while (serial.isConnected()) {
                System.out.println("Waiting....");
            }
            serial = null;

        }
    }
    /**
     * Absolute path of the extracted rescue hex file, set only by the copy thread in
     * copyRescueFirmware.
     */
    private static String fwRescueFile;

    /**
     * Returns at once when fwRescueExtracted is true; otherwise starts a daemon copy thread and
     * returns without waiting, so getFwRescueFile can still return null right after this call.
     */
    public static void copyRescueFirmware() {
        System.out.println("Copy Rescue Firmware");
        if (MainApp.fwRescueExtracted == true) {
            System.out.println("Already extracted at: " + MainApp.getFwRescueFile());
            return;
        }

        Runnable taskCopyFw = new Runnable() {
            @Override
            public void run() {

                System.out.println("Extracting Rescue FW file");
                try {
                    String outDir = System.getProperty("java.io.tmpdir");
                    // As with avrdude, a missing resource shows up as a caught
                    // NullPointerException and leaves fwRescueFile unset.
                    InputStream is = getClass().getResourceAsStream("/exe/Pressware-2Z28-220629a.hex");
                    System.out.println("Fw stream: " + is.toString());
                    File f = new File(outDir + File.separator + "Pressware-2Z28-220629a.hex");
                    String tempFw = f.getAbsolutePath();
                    System.out.println("File is being written to: " + tempFw);
                    FileOutputStream fos = new FileOutputStream(f);
                    is.transferTo(fos);  // write contents of 'is' to 'fos'
                    fos.close();
                    is.close();

                    fwRescueFile = tempFw;
                } catch (NullPointerException e) {
                    System.out.println("NULL Pointer! " + e.getMessage());
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        };

        Thread copyFwThread = new Thread(taskCopyFw);
        copyFwThread.setDaemon(true);
        copyFwThread.start();
        System.out.println("FW Copythread running");
    }

}
