/*
 * Calls the controller's file checks directly, without a board, and pins each refusal to the exact
 * label text and line number. Each test writes its lines to a temp file and stamps a fresh CRC
 * line with file(), so that any later rule is reached. A test then breaks one field and reads the
 * message through refused(). Some checks depend on MainApp.boardRev, so each test sets it first.
 */
package com.bradatia.client.pressupdate;

import static com.bradatia.client.pressupdate.PresswareHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file rules the uploads rest on: CRC lines and the pattern and recipe checks. */
@Order(7)
class ValidationTest {

    static final String PATTERN = ">//Pattern: 1\n>pd 8000 1 0 0\n>pd 8003 0 75 0\n>pd 8002 150 0 0\n"
            + ">pd 8001 1 2500 300\n>pd 8888 0 0 0\n";
    /**
     * A valid axis recipe: 9000 gives the recipe number, 9002 a name character by index, 9001 a
     * pattern, and 9999 closes the recipe.
     */
    static final String AXIS_RECIPE = ">rd 9000 1 0\n>rd 9002 0 66\n>rd 9001 1 600\n>rd 9999 0 0\n";

    @TempDir
    static Path dir;
    static FXMLController controller;

    @BeforeAll
    static void program() throws Exception {
        stopBoard();
        controller = controller();
    }

    /** A file of these lines with a fresh CRC line. */
    static File file(String lines) throws Exception {
        File file = Files.createTempFile(dir, "rules", ".txt").toFile();
        Files.write(file.toPath(), lines.getBytes());
        // Stamps a CRC computed over the written lines, so the CRC rule passes and the tests reach
        // the later rules.
        controller.updateCrc(file, controller.calculateCrc(file));
        return file;
    }

    /** Runs the check, which must refuse the file, and returns what the user is told. */
    static String refused(Callable<Boolean> check) throws Exception {
        // A refusal must return false; the reason is read back from the label.
        assertFalse(check.call());
        return text("label");
    }

    @Test
    void updateCrcForFileRewritesOrAppendsTheCrcLineOfAFileOutsideTheTempFolder() throws Exception {
        File folder = new File("target/crc-job");
        folder.mkdirs();
        File file = new File(folder, "patterns.txt");
        Files.write(file.toPath(), PATTERN.getBytes());
        String tmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", "/dev/shm"); // a temp folder on another volume than target/
        controller.updateCrc(file, controller.calculateCrc(file)); // the worker of Update CRC in File
        System.setProperty("java.io.tmpdir", tmp);
        // The CRC line is appended after the untouched content with the prefix ">//CalcCRC: ".
        assertTrue(read(file).startsWith(PATTERN + ">//CalcCRC: "));
        assertTrue(controller.validateFilesCrc(file));

        // Editing one value after stamping makes the stored CRC stale; a second stamp replaces the
        // line instead of adding another.
        Files.write(file.toPath(), read(file).replace("2500", "2600").getBytes());
        assertFalse(controller.validateFilesCrc(file));
        controller.updateCrc(file, controller.calculateCrc(file));
        assertTrue(controller.validateFilesCrc(file));
        assertEquals(1, count(read(file), "CalcCRC"));
    }

    @Test
    void crcLeavesOutItsOwnLineAndLineEndings() throws Exception {
        File unix = Files.createTempFile(dir, "lf", ".txt").toFile();
        File dos = Files.createTempFile(dir, "crlf", ".txt").toFile();
        Files.write(unix.toPath(), PATTERN.getBytes());
        Files.write(dos.toPath(), (PATTERN.replace("\n", "\r\n") + ">//CalcCRC: 1a2b\r\n").getBytes());
        // LF and CRLF copies with a CalcCRC line give the same CRC, so both the line endings and
        // the CRC line are left out of the sum.
        assertEquals(controller.calculateCrc(unix), controller.calculateCrc(dos));
        assertFalse(controller.validateFilesCrc(unix)); // no CRC line at all
        assertFalse(controller.validateFilesCrc(dos)); // a CRC line that does not match
    }

    @Test
    void patternRulesRefuseBadFiles() throws Exception {
        MainApp.boardRev = FXMLController.AXIS_BOARD_REV;
        assertTrue(controller.validatePatternsFileFirst(file(PATTERN)));

        File changed = file(PATTERN);
        Files.write(changed.toPath(), read(changed).replace("2500", "2600").getBytes());
        assertEquals("Bad File: Failed CRC Check of: " + changed.getName() + " at line: 0",
                refused(() -> controller.validatePatternsFileFirst(changed)));

        File speed = file(PATTERN.replace("2500", "4001"));
        assertEquals("Bad File: Bad speed at line: 5", refused(() -> controller.validatePatternsFileFirst(speed)));
        File direction = file(PATTERN.replace(">pd 8001 1 ", ">pd 8001 2 "));
        assertEquals("Bad File: Bad direction at line: 5", refused(() -> controller.validatePatternsFileFirst(direction)));
        File number = file(PATTERN.replace(">pd 8000 1 ", ">pd 8000 41 "));
        assertEquals("Bad File: Bad Pattern Number at line: 2", refused(() -> controller.validatePatternsFileFirst(number)));
        File open = file(PATTERN.replace(">pd 8888 0 0 0\n", ""));
        assertEquals("Bad File: Pattern not closed at line: 6", refused(() -> controller.validatePatternsFileFirst(open)));
        File outside = file(">pd 8001 1 2500 300\n");
        assertEquals("Bad File: Pattern step outside pattern at line: 1", refused(() -> controller.validatePatternsFileFirst(outside)));
    }

    @Test
    void tablePatternsTakeAtMostTwentyStepsAndThirtySecondsEach() throws Exception {
        MainApp.boardRev = FXMLController.AXIS_BOARD_REV;
        String steps = ">pd 8001 1 1000 100\n".repeat(20);
        String table = ">pd 8000 21 0 0\n" + steps + ">pd 8888 0 0 0\n";
        assertTrue(controller.validatePatternsFileFirst(file(table)));
        File tooLong = file(table.replace(steps, steps + ">pd 8001 1 1000 100\n"));
        assertEquals("Bad File: Too many table stages at line: 22", refused(() -> controller.validatePatternsFileFirst(tooLong)));

        String slow = ">pd 8000 22 0 0\n" + ">pd 8001 1 1000 1500\n".repeat(15) + ">pd 8888 0 0 0\n";
        // 15 steps of 1500 give 22500 and pass; two such patterns in one file also pass, so the
        // time limit applies to each pattern.
        assertTrue(controller.validatePatternsFileFirst(file(slow + slow.replace("8000 22", "8000 23"))));
        File tooSlow = file(slow.replace("1000 1500", "1000 2100"));
        assertEquals("Bad File: >30s Total for Table Pattern at line: 16", refused(() -> controller.validatePatternsFileFirst(tooSlow)));
    }

    @Test
    void axisRecipeRulesRefuseBadFiles() throws Exception {
        MainApp.boardRev = FXMLController.AXIS_BOARD_REV;
        // 255 is accepted as a pattern value even though 61 is refused.
        assertTrue(controller.validateRecipesFileFirstAxis(file(AXIS_RECIPE.replace(">rd 9001 1 ", ">rd 9001 255 "))));
        File pattern = file(AXIS_RECIPE.replace(">rd 9001 1 ", ">rd 9001 61 "));
        assertEquals("Bad File: Invalid pattern at line: 3", refused(() -> controller.validateRecipesFileFirstAxis(pattern)));
        File number = file(AXIS_RECIPE.replace(">rd 9000 1 ", ">rd 9000 41 "));
        assertEquals("Bad File: Bad Recipe Number at line: 1", refused(() -> controller.validateRecipesFileFirstAxis(number)));
        File name = file(AXIS_RECIPE.replace(">rd 9002 0 ", ">rd 9002 17 "));
        assertEquals("Bad File: Bad char index at line: 2", refused(() -> controller.validateRecipesFileFirstAxis(name)));
        File malformed = file(AXIS_RECIPE.replace(">rd 9001 1 600", ">rd 9001 1"));
        // A 9001 line missing its third field is malformed.
        assertEquals("Bad File: Malformed Command at line: 3", refused(() -> controller.validateRecipesFileFirstAxis(malformed)));
    }

    @Test
    void pressRecipeFilesMustHoldTheWantedCount() throws Exception {
        MainApp.boardRev = FXMLController.PRESS_BOARD_REV;
        StringBuilder all = new StringBuilder();
        // Builds 29 recipes of four lines each, numbered 1 to 29.
        for (int n = 1; n <= 29; n++) {
            all.append(">rd 9000 ").append(n).append(" 0\n>rd 9001 0 82\n>rd 9002 200 90\n>rd 9999 0 0\n");
        }
        // With the argument 0, the message below shows that the check wants 29 recipes.
        assertTrue(controller.validateRecipesFileFirstPress(file(all.toString()), 0));
        // Cutting before recipe 29's header leaves 28 recipes.
        File short28 = file(all.substring(0, all.lastIndexOf(">rd 9000 29 ")));
        assertEquals("Bad File: Wanted: 29 recipes. Found: 28", refused(() -> controller.validateRecipesFileFirstPress(short28, 0)));
        File notCommand = file(all.toString().replace(">rd 9002 200 90", "rd 9002 200 90"));
        assertEquals("Bad File: Not a Command at line: 3", refused(() -> controller.validateRecipesFileFirstPress(notCommand, 0)));
        File none = file(">//nothing here\n");
        // A file holding only a comment line has no 9000 header at all.
        assertEquals("Bad File: No recipes found", refused(() -> controller.validateRecipesFileFirstPress(none, 1)));
    }
}
