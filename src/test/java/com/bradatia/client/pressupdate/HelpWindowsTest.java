/*
 * Opens the About and Contact windows and checks what each shows or does. Windows are found
 * through the showing windows whose scene holds a node matching a CSS selector. Only the program
 * is needed, not a board.
 */
package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Desktop;
import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(8)
class HelpWindowsTest {

    /** The showing windows holding a node that matches this selector. */
    static Stage[] windowsWith(String selector) throws Exception {
        // The stream runs inside onFx, because window lists and scene lookups belong on the FX
        // thread.
        return onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().lookup(selector) != null)
                .toArray(Stage[]::new));
    }

    @Test
    void aboutShowsTheVersionInOneWindow() throws Exception {
        controller();
        menu("Help", "About");
        waitFor("the about window", () -> windowsWith("#versionLabel").length == 1, 10);
        Label version = (Label) windowsWith("#versionLabel")[0].getScene().lookup("#versionLabel");
        assertEquals("Version: 3.2.1", onFx(version::getText));
        menu("Help", "About");
        // menu() only queues the item on the FX thread, so this empty task waits until the second
        // About has run before the windows are counted.
        onFx(() -> null);
        assertEquals(1, windowsWith("#versionLabel").length);
    }

    @Test
    void contactLinkAsksTheDesktopToBrowseTheHomepage() throws Exception {
        controller();
        menu("Help", "Contact");
        waitFor("the contact window", () -> windowsWith(".hyperlink").length == 1, 10);
        Node link = windowsWith(".hyperlink")[0].getScene().lookup(".hyperlink");
        // Desktop.browse answers on its own thread; a desktop without a browser refuses from there
        Throwable[] refused = new Throwable[1];
        // The exception is thrown on Desktop's own thread, so only the default handler can capture
        // it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> refused[0] = e);
        try {
            onFx(() -> {
                ((Hyperlink) link).fire();
                return null;
            });
            // The refusal is checked only where browsing is unsupported. Where it is supported,
            // firing the link is all the test does.
            if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                waitFor("the refusal", () -> refused[0] != null, 10);
                StringWriter trace = new StringWriter();
                refused[0].printStackTrace(new PrintWriter(trace));
                assertTrue(trace.toString().contains("at java.desktop/java.awt.Desktop.browse"), trace.toString());
            }
        } finally {
            // The default handler is reset even when an assertion fails, so later tests do not
            // record into this array.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
