package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Last: File > Exit ends the program for the rest of this JVM. */
@Order(99)
class ExitTest {

    @Test
    void exitEndsTheProgramAndClosesThePort() throws Exception {
        connectedBoard("--rev", "4R12");
        assertNotNull(MainApp.getSerial());
        menu("File", "Exit");
        program.join(30000);
        assertFalse(program.isAlive());
        assertNull(MainApp.getSerial());
    }
}
