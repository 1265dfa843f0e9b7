package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(1)
class StartupTest {

    @Test
    void programOpensItsWindowDisabledThenFindsNoBoard() throws Exception {
        stopBoard();
        assertFalse(PORT_LINK.exists(), "a board stand-in is already running");
        FXMLController controller = controller();

        assertNotNull(window("Pressware Connect"));
        Button upload = field("uploadButton");
        Button connect = field("connectButton");
        MenuBar menus = field("topMenuBar");
        // JavaFX controls are read on the FX thread through onFx, so the three flags come from one
        // consistent moment.
        assertTrue(onFx(() -> upload.isDisabled() && connect.isDisabled() && menus.isDisabled()));

        waitForText("label", "Device Not Connected", 60);
        // The unpacked executable must be runnable, and the config and library files must exist as
        // plain files.
        assertTrue(new File(MainApp.getExeFile()).canExecute());
        assertTrue(new File(MainApp.getConfFile()).isFile());
        assertTrue(new File(MainApp.getDllFile()).isFile());
        // Debug output is written straight into the JVM temp folder.
        assertEquals(new File(System.getProperty("java.io.tmpdir")), new File(MainApp.debugOutFile).getParentFile());
        // Once the search gives up, connect and the menus come back, while upload is not checked
        // here.
        assertFalse(onFx(() -> connect.isDisabled() || menus.isDisabled()));
        assertSame(controller, MainApp.myControllerHandle);
    }
}
