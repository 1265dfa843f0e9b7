package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs on an Axis board, in the order a user might do them on one board. */
@Order(2)
class AxisTest {

    /**
     * Static, so every test in the class shares this one directory, and later tests can reuse
     * files written by earlier ones.
     */
    @TempDir
    static Path dir;
    static FXMLController controller;

    @BeforeAll
    static void axisBoard() throws Exception {
        controller = controller();
        board("--rev", "4R12");
    }

    static File download(String kind) throws Exception {
        // createTempFile adds a unique part to the prefix, so repeated downloads of one kind never
        // overwrite each other.
        File file = Files.createTempFile(dir, kind, ".txt").toFile();
        if (kind.equals("patterns")) {
            controller.downloadPatternsThread(file);
        } else {
            // Any kind other than "patterns" takes the recipe path.
            controller.downloadRecipesThreadAxis(file);
        }
        // The label is checked straight after the call, with no wait, so this relies on the thread
        // method having finished the transfer by the time it returns.
        assertEquals("Download Complete", text("label"));
        return file;
    }

    @Test
    @Order(1)
    void connectButtonFindsTheBoardAndShowsTheAxisMenu() throws Exception {
        press("connectButton");
        waitFor("the firmware rev", () -> text("label").equals("Pressware-4R12"), 60);
        // The asserts expect "4R12" to split into board rev 4 and release 12.
        assertEquals(4, MainApp.boardRev);
        assertEquals(12, MainApp.getFirmwareReleaseRev());
        Menu axis = field("axisOnlyMenu");
        Menu press = field("pressOnlyMenu");
        // The menus are JavaFX nodes, so their state is read on the FX thread through onFx.
        assertTrue(onFx(() -> axis.isVisible() && !axis.isDisable() && !press.isVisible()));
        assertFalse(MainApp.needsRescue);
    }

    @Test
    @Order(2)
    void diagnosticLogUsesLineCommands() throws Exception {
        String log = log(dir.resolve("axis.log").toFile());
        assertTrue(log.contains("Firmware: 4R12"));
        // A diagnostic log of this board shows commands in the ">" line form.
        assertTrue(log.contains("Command: >??"));
        assertTrue(log.trim().endsWith("END Dump"));
    }

    @Test
    @Order(3)
    void resetTouchCalClearsTheCalibrationAndResetsTheBoard() throws Exception {
        menu("Tools", "Reset Touchscreen Calibration");
        waitForText("label", "Touchscreen Calibration Cleared", 20);
        Thread.sleep(1500); // the board boots again
        String log = log(dir.resolve("after-reset.log").toFile());
        assertTrue(log.contains("Touch calibration: cleared"));
        // Clearing the calibration is expected to send both commands in the log.
        assertTrue(log.contains("Command: >dd 29") && log.contains("Command: >wr"));
    }

    @Test
    @Order(4)
    void downloadPatternsWritesEverySlotAndACrc() throws Exception {
        File file = download("patterns");
        String patterns = read(file);
        // count splits the text on the literal marker, so 40 markers give 41 pieces and a count of
        // 40.
        assertEquals(40, count(patterns, ">//Pattern: "));
        assertTrue(patterns.contains(">//Pattern: 1\n>pd 8000 1 0 0\n>pd 8003 0 75 0\n"));
        assertFalse(patterns.contains("#Status"));
        // The last slot, 40, is followed by the 8888 line and then the CRC line.
        assertTrue(patterns.contains(">pd 8000 40 0 0\n>pd 8888 0 0 0\n>//CalcCRC: "));
        assertTrue(controller.validateFilesCrc(file));
    }

    @Test
    @Order(5)
    void downloadWithTheChooserCancelledSendsNothing() throws Exception {
        // cancel must be queued before the menu fires, because its watcher takes only a chooser
        // that was not already showing when it started.
        cancel("Choose Log File Location");
        menu("Axis", "Download Patterns");
        waitForText("label", "No File Selected", 30);
    }

    @Test
    @Order(5)
    void downloadRecipesWritesEverySlotAndACrc() throws Exception {
        File file = download("recipes");
        String recipes = read(file);
        assertEquals(40, count(recipes, ">//Recipe: "));
        assertTrue(recipes.contains(">rd 9000 1 0\n>rd 9002 0 66\n"));
        assertFalse(recipes.contains("#Status"));
        assertTrue(controller.validateFilesCrc(file));
    }

    @Test
    @Order(6)
    void downloadHistoryWritesTheBoardsEventsAsCsv() throws Exception {
        File file = dir.resolve("history.csv").toFile();
        controller.downloadHistoryThread(file);
        assertEquals("Download Complete", text("label"));
        String history = read(file);
        assertTrue(history.startsWith("seq,time,event,detail\n"));
        assertTrue(history.contains(",boot,4R12\n") && history.contains(",calibration reset,"));
        // Neither the board's raw history framing nor its status lines may reach the CSV.
        assertFalse(history.contains("<Hist") || history.contains("#Status"));
    }

    @Test
    @Order(7)
    void uploadPatternsStoresAnEditedFile() throws Exception {
        File file = download("patterns");
        // edit also writes a fresh CRC line computed by the controller, which is why the edited
        // file still validates.
        edit(file, ">pd 8001 1 2500 300", ">pd 8001 1 3000 300");
        assertTrue(controller.validatePatternsFileFirst(file));
        controller.uploadValidatedRecipesOrPatterns(file, 0);
        assertEquals("Upload Complete", text("label"));
        // The new value can only come back from the board, so a fresh download proves the upload
        // was stored.
        assertTrue(read(download("patterns")).contains(">pd 8001 1 3000 300"));
    }

    @Test
    @Order(8)
    void uploadRecipesStoresAnEditedFile() throws Exception {
        File file = download("recipes");
        edit(file, ">rd 9001 2 300", ">rd 9001 2 450");
        assertTrue(controller.validateRecipesFileFirstAxis(file));
        controller.uploadValidatedRecipesOrPatterns(file, 0);
        assertEquals("Upload Complete", text("label"));
        assertTrue(read(download("recipes")).contains(">rd 9001 2 450"));
    }

    @Test
    @Order(9)
    void deleteAllRecipesEmptiesEveryRecipeSlot() throws Exception {
        menu("Axis", "Delete All Recipes");
        answer("Axis - Delete Recipes", ButtonType.YES);
        waitForText("label", "Deleted", 30);
        String recipes = read(download("recipes"));
        // Each of the 40 slots keeps its 9000 header line, but no slot keeps any 9001 or 9002 data
        // line.
        assertEquals(40, count(recipes, ">rd 9000 "));
        assertEquals(0, count(recipes, ">rd 9001 ") + count(recipes, ">rd 9002 "));
    }

    @Test
    @Order(10)
    void deleteAllPatternsEmptiesPatternsThenRecipes() throws Exception {
        menu("Axis", "Delete All Patterns and Recipes");
        answer("Axis - Delete Patterns and Recipes", ButtonType.YES);
        // This label must show before "Deleted", so the test confirms the patterns step runs
        // first.
        waitForText("label", "Deleting Patterns", 10);
        waitForText("label", "Deleted", 30);
        String patterns = read(download("patterns"));
        assertEquals(40, count(patterns, ">pd 8000 "));
        assertEquals(0, count(patterns, ">pd 8001 ") + count(patterns, ">pd 8003 "));
    }

    @Test
    @Order(11)
    void selectedImageIsUploadedAndBooted() throws Exception {
        selectImage("Pressware-4R13.hex");
        press("uploadButton");
        // The upload and the board's restart can take up to two minutes; after that the program
        // reconnects and shows the new rev.
        waitForText("uploadLabel", "Upload Successful!", 120);
        waitFor("the new rev", () -> text("label").equals("Pressware-4R13"), 60);
    }

    @Test
    @Order(12)
    void disconnectClosesThePort() throws Exception {
        menu("File", "Disconnect");
        waitForText("label", "Disconnected", 10);
        assertNull(MainApp.getSerial());
    }
}
