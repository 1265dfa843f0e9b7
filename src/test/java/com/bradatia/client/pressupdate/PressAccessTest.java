/*
 * Checks a Press left in Write Protect: Check Admin Mode reads the board's mode, and each job that
 * needs Full Access is refused with an alert. The refusal leaves the connection and label
 * unchanged, and the handler threads end afterwards.
 */
package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.control.ButtonType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Order;

/** A Press in Write Protect: its mode is read, and nothing that needs Full Access is sent. */
@Order(4)
class PressAccessTest {

    @BeforeAll
    static void writeProtectedPress() throws Exception {
        // With "--admin 2", the mode is expected to read back as 2 and show as "Write Protect".
        connectedBoard("--rev", "2R34b", "--admin", "2"); // a letter after the release
    }

    @Test
    void checkAdminModeReadsTheBoardsMode() throws Exception {
        menu("Tools", "Check Admin Mode");
        waitFor("the admin mode", () -> MainApp.adminMode == 2, 15);
        assertEquals("Write Protect", MainApp.myControllerHandle.getAdminString());
    }

    @Test
    void imageUploadNeedsFullAccess() throws Exception {
        selectImage("Pressware-4R13.hex");
        press("uploadButton");
        assertEquals("Please put Press in FullAccess mode to allow code load", answer("Invalid Access Mode", ButtonType.OK));
        // After the refusal, no burn has started and the port stays open.
        assertFalse(MainApp.burnInProgress);
        assertNotNull(MainApp.getSerial());
        assertEquals("Pressware-2R34b", text("label"));
    }

    @Test
    void recipeTransferNeedsFullAccess() throws Exception {
        menu("Press", "Download All Recipes");
        assertEquals("Please put Press in FullAccess mode to allow recipe transfer", answer("Invalid Access Mode", ButtonType.OK));
    }

    @Test
    void recipeUploadsEndAfterRefusing() throws Exception {
        // Each pair holds the menu text and the handler's method name, which running() looks for
        // in the live threads.
        for (String[] upload : new String[][] {{"Upload All Recipes", "uploadRecipesToPress"}, {"Upload One Recipe", "uploadOneRecipeToPress"}}) {
            menu("Press", upload[0]);
            answer("Invalid Access Mode", ButtonType.OK);
            waitFor("the upload to end", () -> !running(upload[1]), 10);
        }
    }
}
