package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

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
        assertTrue(log.contains("Firmware: 2R20") && log.contains("Command: 2\nCommand: 3"));
    }
}
