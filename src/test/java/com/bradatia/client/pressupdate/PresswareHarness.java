package com.bradatia.client.pressupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs the program once per test JVM the way Launcher starts it, the board stand-in from stubs/,
 * and the user's side: menus, buttons, alerts and (through xdotool) the native file choosers.
 */
final class PresswareHarness {

    static final File PORT_LINK = new File("/dev/ttyUSB0");
    static Thread program;
    private static Process board;

    private PresswareHarness() {
    }

    static synchronized FXMLController controller() throws Exception {
        if (program == null) {
            program = new Thread(() -> Launcher.main(new String[0]));
            program.setDaemon(true);
            program.start();
        }
        waitFor("the main window", () -> MainApp.myControllerHandle != null, 30);
        onFx(() -> null); // start() has returned
        return MainApp.myControllerHandle;
    }

    /** Once the program is idle, starts the board stand-in with these options, replacing any running one. */
    static void board(String... options) throws Exception {
        controller();
        Button connect = field("connectButton");
        waitFor("the program to be idle", () -> onFx(() -> !connect.isDisabled()), 90);
        stopBoard();
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/pressware_board.py"));
        command.addAll(Arrays.asList(options));
        board = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(board::destroy));
        new BufferedReader(new InputStreamReader(board.getInputStream())).readLine(); // linked
    }

    static void stopBoard() throws Exception {
        MainApp.killConnection();
        unplug();
    }

    /** Ends the board stand-in while the program still holds the port, as when it is unplugged. */
    static void unplug() throws Exception {
        if (board != null) {
            board.destroy();
            board.waitFor();
            board = null;
        }
    }

    /** Stops or resumes the board stand-in, as a board that hangs and no longer answers. */
    static void freeze(boolean frozen) throws Exception {
        new ProcessBuilder("kill", frozen ? "-STOP" : "-CONT", Long.toString(board.pid())).start().waitFor();
    }

    /** Whether a thread still runs a task that this handler of FXMLController started. */
    static boolean running(String handler) throws Exception {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(FXMLController.class.getName() + "$")) {
                    Method method = Class.forName(frame.getClassName()).getEnclosingMethod();
                    if (method != null && method.getName().equals(handler)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Starts the board and connects to it as the program's background thread does. */
    static void connectedBoard(String... options) throws Exception {
        board(options);
        MainApp.myControllerHandle.connectToBoard(null);
        onFx(() -> null);
    }

    static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(120, TimeUnit.SECONDS);
    }

    static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        Field field = FXMLController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(MainApp.myControllerHandle);
    }

    static String text(String labelName) throws Exception {
        Labeled label = field(labelName);
        return onFx(label::getText);
    }

    static void waitForText(String labelName, String expected, int seconds) throws Exception {
        waitFor(labelName + " to show \"" + expected + "\"", () -> text(labelName).contains(expected), seconds);
    }

    /**
     * Clicks a main-window button once it is enabled, as the user would. Like the menu, it does
     * not wait for the handler, which may be waiting for an alert or a chooser.
     */
    static void press(String buttonName) throws Exception {
        Button button = field(buttonName);
        waitFor(buttonName + " to be enabled", () -> onFx(() -> !button.isDisabled()), 30);
        Platform.runLater(button::fire);
    }

    /** Chooses a menu item of the main window by its texts, e.g. menu("Tools", "Create Diagnostic Log"). */
    static void menu(String menuText, String itemText) throws Exception {
        MenuBar bar = field("topMenuBar");
        for (Menu menu : bar.getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (menu.getText().equals(menuText) && item.getText().equals(itemText)) {
                    waitFor("the menu to be enabled", () -> onFx(() -> !bar.isDisabled() && !menu.isDisable()), 30);
                    Platform.runLater(item::fire);
                    return;
                }
            }
        }
        fail("No menu item " + menuText + " > " + itemText);
    }

    static Stage window(String title) throws Exception {
        return onFx(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && title.equals(((Stage) window).getTitle()) && window.isShowing()) {
                    return (Stage) window;
                }
            }
            return null;
        });
    }

    /** Waits for the alert with this title, presses the button and returns the alert's text. */
    static String answer(String title, ButtonType button) throws Exception {
        String[] text = new String[1];
        waitFor("the alert \"" + title + "\"", () -> {
            Stage stage = window(title);
            return stage != null && onFx(() -> {
                Node pane = stage.getScene().lookup(".dialog-pane");
                if (!(pane instanceof DialogPane) || ((DialogPane) pane).lookupButton(button) == null) {
                    return false;
                }
                text[0] = ((DialogPane) pane).getContentText();
                ((Button) ((DialogPane) pane).lookupButton(button)).fire();
                return true;
            });
        }, 30);
        return text[0];
    }

    /** Types the file into the next native file chooser with this title, once it shows. */
    static void choose(String title, File file) {
        user(title, new String[] {"key", "ctrl+l", "sleep", "0.5", "key", "ctrl+a", "sleep", "0.2",
            "type", "--delay", "15", file.getAbsolutePath()}, new String[] {"sleep", "0.3", "key", "Return"});
    }

    /** Cancels the next native file chooser with this title, with its Cancel button. */
    static void cancel(String title) {
        user(title, new String[] {"key", "alt+c"});
    }

    /**
     * Sends the keys to the chooser once it shows, and again while that same chooser still shows:
     * keys sent before a chooser is ready are lost. A chooser with this title that already shows
     * (one that is closing) is never this thread's, and the thread ends once its own is gone.
     */
    private static void user(String title, String[]... keys) {
        Thread user = new Thread(() -> {
            try {
                List<String> before = windows(title);
                String window = null;
                for (int wait = 0; window == null && wait < 300; wait++) {
                    Thread.sleep(200);
                    for (String shown : windows(title)) {
                        window = before.contains(shown) || shown.isEmpty() ? window : shown;
                    }
                }
                for (int attempt = 0; attempt < 5 && windows(title).contains(window); attempt++) {
                    xdotool("windowfocus", "--sync", window, "sleep", "1");
                    if (!windows(title).contains(window)) {
                        break;
                    }
                    for (String[] step : keys) {
                        xdotool(step);
                    }
                    for (int wait = 0; wait < 10 && windows(title).contains(window); wait++) {
                        Thread.sleep(500);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        user.setDaemon(true);
        user.start();
    }

    /** The ids of the windows with this title that show now. */
    private static List<String> windows(String title) throws Exception {
        return Arrays.asList(xdotool("search", "--onlyvisible", "--name", title).split("\\s+"));
    }

    private static String xdotool(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(arguments));
        command.add(0, "xdotool");
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor(60, TimeUnit.SECONDS);
        return output;
    }

    /**
     * Select File with this image from src/test/resources, as the user picks it. The native
     * chooser holds the FX thread, so the label is read only once the handler is done with it.
     */
    static void selectImage(String name) throws Exception {
        choose("Choose Pressware Image File", new File("src/test/resources", name));
        press("selectFileButton");
        assertEquals("File: " + name, text("label1"));
    }

    /** Tools > Create Diagnostic Log into this new file; returns what the board logged. */
    static String log(File file) throws Exception {
        choose("Choose Log File Location", file);
        menu("Tools", "Create Diagnostic Log");
        waitFor("the log file", () -> file.exists() && text("label").equals("Log Downloaded"), 60);
        return read(file);
    }

    /** Edits a file and gives it a fresh CRC line, as Update CRC in File does. */
    static void edit(File file, String from, String to) throws Exception {
        String before = read(file);
        assertTrue(before.contains(from), from);
        Files.write(file.toPath(), before.replace(from, to).getBytes());
        MainApp.myControllerHandle.updateCrc(file, MainApp.myControllerHandle.calculateCrc(file));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    static long count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
