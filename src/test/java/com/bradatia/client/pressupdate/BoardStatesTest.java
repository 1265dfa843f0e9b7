package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What connecting makes of boards in other states. */
@Order(5)
class BoardStatesTest {

    @Test
    void faultDumpShowsTheErrorCode() throws Exception {
        connectedBoard("--rev", "4R12", "--fault", "0x0042");
        assertEquals("Pressware-4R12 - Error: 0x0042", text("label"));
    }

    @Test
    void oldPressNeedsRescueAndLogsWithSingleBytes(@TempDir Path dir) throws Exception {
        connectedBoard("--rev", "2R20");
        assertTrue(MainApp.needsRescue);
        Menu press = field("pressOnlyMenu");
        assertFalse(onFx(press::isVisible));
        String log = log(dir.resolve("old-press.log").toFile());
        // An old press gets its log with single-byte commands rather than ">" lines.
        assertTrue(log.contains("Firmware: 2R20") && log.contains("Command: 2\nCommand: 3"));
    }

    @Test
    void aPressThatStopsAnsweringEndsTheLogAndTheAccessCheck(@TempDir Path dir) throws Exception {
        connectedBoard("--rev", "2R34");
        freeze(true);
        try {
            File file = dir.resolve("hung.log").toFile();
            choose("Choose Log File Location", file);
            menu("Tools", "Create Diagnostic Log");
            // The test waits until the log file exists and logSerial is false, so it proves that
            // logging gives up on its own.
            waitFor("the log to stop", () -> file.exists() && onFx(() -> !MainApp.logSerial), 30);

            menu("Press", "Download All Recipes");
            answer("Invalid Access Mode", ButtonType.OK);
            // running() looks for a live thread with a frame in an inner class that the named
            // handler declares.
            waitFor("the download to end", () -> !running("downloadRecipesFromPress"), 10);
        } finally {
            freeze(false);
        }
    }

    @Test
    void unpluggingThePressEndsARecipeUpload(@TempDir Path dir) throws Exception {
        connectedBoard("--rev", "2R34");
        File file = dir.resolve("all.txt").toFile();
        // A download of the board's recipes gives the upload a file to send.
        MainApp.myControllerHandle.downloadRecipesThreadPress(file, 0);
        menu("Press", "Upload All Recipes");
        answer("Confirm Upload", ButtonType.YES);
        choose("Choose Recipe File", file);
        waitForText("label", "Uploading Recipes to Press", 30);
        unplug();
        waitForText("label", "Error - Device Unplugged? Try Reconnecting", 10);
        waitFor("the upload to end", () -> !running("uploadRecipesToPress"), 10);
    }
}
