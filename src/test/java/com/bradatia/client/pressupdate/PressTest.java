/*
 * Drives a Press at release 34 in Full Access through one session in order: connect from the menu,
 * a log, downloads of all recipes and of one recipe, upload of all recipes and of one recipe, a
 * refused upload, delete, and an image upload. The tests share one board and the files in one
 * directory. all.txt and one.txt written by the download tests are later edited and uploaded, so
 * the download tests must run first. Single slots are checked by downloading them directly through
 * the controller and waiting until the file holds a CRC line that the controller accepts.
 */
package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs on a Press at release 34 in Full Access, in order on one board. */
@Order(3)
class PressTest {

    /**
     * Static, so every test in the class shares the saved all.txt and one.txt files.
     */
    @TempDir
    static Path dir;
    static FXMLController controller;

    @BeforeAll
    static void pressBoard() throws Exception {
        controller = controller();
        // "--admin 0" starts the press in Full Access, which the last test expects still to read
        // as 0.
        board("--rev", "2R34", "--admin", "0");
    }

    /** Waits for a recipe download into this file to finish. */
    static String downloaded(File file) throws Exception {
        // The file may exist before it is fully written, so the wait also requires the CRC line
        // and the completion label.
        waitFor("the download", () -> file.exists() && read(file).contains(">//CalcCRC: ")
                && text("label").equals("Download Complete"), 60);
        assertTrue(controller.validateFilesCrc(file));
        return read(file);
    }

    static String slot(int number) throws Exception {
        File file = Files.createTempFile(dir, "slot", ".txt").toFile();
        // The download is called directly with the slot number; no slot window or chooser is
        // involved.
        controller.downloadRecipesThreadPress(file, number);
        return downloaded(file);
    }

    /** In the slot window the handler opens, checks its prompt, then picks the slot and OK. */
    static void pickSlot(String prompt, int number) throws Exception {
        waitFor("the slot window", () -> window("Choose Recipe") != null, 30);
        Stage slots = window("Choose Recipe");
        Label label = (Label) slots.getScene().lookup("#recipeSelectLabel");
        // Radio buttons are named by slot number, for example #r7RadioButton for slot 7.
        RadioButton radio = (RadioButton) slots.getScene().lookup("#r" + number + "RadioButton");
        Button ok = (Button) slots.getScene().lookup("#okRecipeButton");
        assertEquals(prompt, onFx(label::getText));
        // OK stays hidden until a slot is picked, and the assertion after firing the radio checks
        // that it then shows.
        assertFalse(onFx(ok::isVisible));
        onFx(() -> {
            radio.fire();
            return null;
        });
        assertTrue(onFx(ok::isVisible));
        onFx(() -> {
            ok.fire();
            return null;
        });
        // OK stores the picked slot in MainApp and closes the window.
        assertEquals(number, MainApp.singleRecipeSelected);
        assertFalse(onFx(slots::isShowing));
    }

    @Test
    @Order(1)
    void connectMenuFindsThePressAndShowsThePressMenu() throws Exception {
        // The press is connected through the menu item rather than the button that AxisTest uses.
        menu("File", "Connect to Device");
        waitFor("the firmware rev", () -> text("label").equals("Pressware-2R34"), 60);
        Menu press = field("pressOnlyMenu");
        assertTrue(onFx(() -> press.isVisible() && !press.isDisable()));
        assertFalse(MainApp.needsRescue);
    }

    @Test
    @Order(2)
    void diagnosticLogUsesTheNewPressCommands() throws Exception {
        String log = log(dir.resolve("press.log").toFile());
        assertTrue(log.contains("Firmware: 2R34") && log.contains("Command: >dd"));
    }

    @Test
    @Order(3)
    void downloadAllRecipesWritesTheTwentyNineSlots() throws Exception {
        File file = dir.resolve("all.txt").toFile();
        // The chooser watcher is queued before the menu, so the chooser the handler opens is taken
        // as new.
        choose("Choose File Location", file);
        menu("Press", "Download All Recipes");
        String recipes = downloaded(file);
        // A press has 29 recipe slots, against the Axis board's 40.
        assertEquals(29, count(recipes, ">//Recipe: "));
        assertTrue(recipes.contains(">//Recipe: 1\n>rd 9000 1 0\n>rd 9001 0 82\n"));
        // The last recipe ends with the 9999 line before the CRC line.
        assertTrue(recipes.contains(">rd 9012 8 0\n>rd 9999 0 0\n"));
        assertFalse(recipes.contains("#Status"));
    }

    @Test
    @Order(4)
    void downloadOneRecipeWritesTheChosenSlot() throws Exception {
        File file = dir.resolve("one.txt").toFile();
        menu("Press", "Download One Recipe");
        // The slot window comes before the chooser in this handler, so choose is queued only after
        // the slot is picked.
        pickSlot("Choose Recipe to Download", 2);
        choose("Choose File Location", file);
        String recipe = downloaded(file);
        assertEquals(1, count(recipe, ">rd 9000 "));
        assertTrue(recipe.startsWith(">//Recipe: 2\n>rd 9000 2 0\n>rd 9001 0 72\n"));
    }

    @Test
    @Order(5)
    void cancelInTheSlotWindowEndsTheDownload() throws Exception {
        menu("Press", "Download One Recipe");
        waitFor("the slot window", () -> window("Choose Recipe") != null, 30);
        Button cancel = (Button) window("Choose Recipe").getScene().lookup("#cancelRecipeButton");
        onFx(() -> {
            cancel.fire();
            return null;
        });
        // Cancel leaves the selection at 0 and closes the window.
        assertEquals(0, MainApp.singleRecipeSelected);
        assertNull(window("Choose Recipe"));
    }

    @Test
    @Order(6)
    void uploadAllRecipesSendsAnEditedFile() throws Exception {
        File file = dir.resolve("all.txt").toFile();
        // all.txt is the file the Download All test wrote.
        edit(file, ">rd 9001 0 82", ">rd 9001 0 80");
        menu("Press", "Upload All Recipes");
        answer("Confirm Upload", ButtonType.YES);
        choose("Choose Recipe File", file);
        waitForText("label", "Upload Complete", 90);
        // Slot 1 is read back on its own to prove the edited value was stored.
        assertTrue(slot(1).contains(">rd 9000 1 0\n>rd 9001 0 80\n"));
    }

    @Test
    @Order(7)
    void uploadOneRecipeStoresItInTheChosenSlot() throws Exception {
        menu("Press", "Upload One Recipe");
        answer("Confirm Upload", ButtonType.YES);
        // one.txt holds slot 2, and it is stored into slot 7.
        choose("Choose Single Recipe File", dir.resolve("one.txt").toFile());
        pickSlot("Choose Where to Save Recipe", 7);
        waitForText("label", "Upload Complete", 60);
        // Slot 7 now carries the 72 that slot 2 held.
        assertTrue(slot(7).contains(">rd 9000 7 0\n>rd 9001 0 72\n"));
    }

    @Test
    @Order(8)
    void uploadOneRecipeRefusesAFileOfAllRecipes() throws Exception {
        menu("Press", "Upload One Recipe");
        answer("Confirm Upload", ButtonType.YES);
        choose("Choose Single Recipe File", dir.resolve("all.txt").toFile());
        // A file of 29 recipes is refused before any slot window opens.
        waitForText("label", "Bad File: Wanted: 1 recipe. Found: 29", 30);
        assertNull(window("Choose Recipe"));
    }

    @Test
    @Order(9)
    void deleteAllRecipesEmptiesThePress() throws Exception {
        menu("Press", "Delete All Recipes");
        answer("Press - Delete Recipes", ButtonType.YES);
        waitForText("label", "Deleted", 30);
        // After the delete, a slot holds only its header and the 9999 line; splitting at the CRC
        // marker drops the checksum part.
        assertEquals(">//Recipe: 7\n>rd 9000 7 0\n>rd 9999 0 0\n", slot(7).split(">//CalcCRC")[0]);
    }

    @Test
    @Order(10)
    void selectedImageIsUploadedAfterTheAccessCheck() throws Exception {
        selectImage("Pressware-2R35.hex");
        press("uploadButton");
        // The access check, the upload and the reconnect share one long wait.
        waitFor("the new rev", () -> text("label").equals("Pressware-2R35"), 150);
        // The board is expected to come back in Full Access.
        assertEquals(0, MainApp.adminMode);
    }
}
