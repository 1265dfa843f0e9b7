/*
 * Drives the running program through rescuing a board that reports the old revision 1R15. It
 * uploads a newer image, waits for the label to report that the recipes came back, then downloads
 * recipe 1 to show that its lines survived. All steps go through the PresswareHarness helpers and
 * the static MainApp state that the other test classes share.
 */
package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@Order(6)
class RescueTest {

    @Test
    void vintagePressIsRescuedAndKeepsItsRecipes(@TempDir Path dir) throws Exception {
        connectedBoard("--rev", "1R15");
        assertTrue(MainApp.needsRescue);
        selectImage("Pressware-2R35.hex");
        press("uploadButton");
        // The rescue upload runs far longer than other waits in these tests, so it gets a much
        // larger limit.
        waitForText("label", "(Recipes Restored)", 300);
        assertEquals("Pressware-2R35\n(Recipes Restored)", text("label"));
        // The recipes carried across the rescue are kept in rescueRecipes.txt in the JVM temp
        // folder.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "rescueRecipes.txt"), new File(MainApp.rescueRecipesFileName));

        File recipe = dir.resolve("restored.txt").toFile();
        MainApp.myControllerHandle.downloadRecipesThreadPress(recipe, 1);
        // The downloaded file must open with the header, number and pattern lines of recipe 1.
        assertTrue(read(recipe).startsWith(">//Recipe: 1\n>rd 9000 1 0\n>rd 9001 0 82\n"));
    }
}
