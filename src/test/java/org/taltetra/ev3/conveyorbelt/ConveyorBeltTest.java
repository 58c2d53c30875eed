package org.taltetra.ev3.conveyorbelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ev3.EV3StandIn.input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

import ev3.EV3StandIn;
import org.junit.Test;

public class ConveyorBeltTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int seen;

    @Test(timeout = 120000)
    public void cycle() throws Exception {
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(out, true));
        Thread main = new Thread(() -> EV3StandIn.main(new String[0]));
        input("S1 0.2");
        main.start();
        await("Transporting...", "LED pattern 3");
        Thread.sleep(1000);
        // With the object still at 0.2 m, a further second passes without processing.
        assertFalse(out.toString().contains("Processing..."));
        input("S1 0.03");
        await("Motor A standing", "Processing...", "LED pattern 5");
        for (int queue = 2; queue <= 4; queue++) {
            input("S3 1");
            await("Motor B backward", "Queue " + queue);
            input("S3 0");
            input("S2 1");
            await(queue < 4 ? "Motor B forward" : "Motor B standing");
            input("S2 0");
        }
        await("Waiting...", "LED pattern 3");
        int stopped = tachoA();
        main.join();
        // After the program ends, motor A's last printed count must be 360 above the count shown
        // when waiting began, within 3.
        assertEquals(stopped + 360, tachoA(), 3);
    }

    @Test(timeout = 60000)
    public void escapeEndsTheProgramWhileTransporting() throws Exception {
        Process program = start("");
        new Scanner(program.getInputStream()).findWithinHorizon("Transporting...", 0);
        new PrintStream(program.getOutputStream(), true).println("Escape");
        // The child JVM must exit with status 1 after Escape.
        assertEquals(1, program.waitFor());
    }

    @Test(timeout = 60000)
    public void missingSensorEndsTheProgramBeforeTheListener() throws Exception {
        String output = new Scanner(start("S1").getInputStream()).useDelimiter("\\A").next();
        // With -Dev3.empty=S1, setMode fails for S1, and the whole output (the \A delimiter reads
        // to the end) is just the first line.
        assertEquals("Initializing...\n", output);
    }

    // Waits for the texts in turn, each after what the last wait saw
    private void await(String... texts) throws InterruptedException {
        for (String text : texts) {
            while (out.toString().indexOf(text, seen) < 0) {
                Thread.sleep(50);
            }
            // Moves past the match so the next text is looked for after it.
            seen = out.toString().indexOf(text, seen) + text.length();
        }
    }

    // Motor A's last tacho count
    private int tachoA() {
        String output = out.toString();
        // For "Motor A standing at 1234", the whitespace split gives index 4 = 1234.
        return Integer.parseInt(output.substring(output.lastIndexOf("Motor A")).split("\\s")[4]);
    }

    // The stand-in's start in a child JVM, with that sensor port empty
    private static Process start(String emptyPort) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dev3.empty=" + emptyPort, "ev3.EV3StandIn").start();
    }
}
