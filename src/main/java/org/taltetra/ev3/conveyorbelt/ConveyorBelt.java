/*
 * Runs one fixed sequence on an EV3 brick. Motor A carries an object until the ultrasonic sensor
 * sees it close enough. Motor B then works the object while the lower touch sensor reverses it and
 * the upper one sends it forward again. Finally motor A turns once more. A separate thread can end
 * the program at any stage on the escape key.
 */
package org.taltetra.ev3.conveyorbelt;

import lejos.hardware.Brick;
import lejos.hardware.BrickFinder;
import lejos.hardware.Button;
import lejos.hardware.lcd.TextLCD;
import lejos.hardware.motor.NXTRegulatedMotor;
import lejos.hardware.motor.UnregulatedMotor;
import lejos.hardware.port.SensorPort;
import lejos.hardware.sensor.EV3TouchSensor;
import lejos.hardware.sensor.EV3UltrasonicSensor;
import lejos.hardware.sensor.SensorMode;
import lejos.robotics.SampleProvider;
import lejos.utility.Delay;

/**
 * Simulation einer Mess-/Förderbandanlage
 */
public class ConveyorBelt {

    // Globale Variablen
    private static TextLCD EV3LCD;
    /**
     * Set to 1 when transport starts, raised on each lower-touch detection, and processing ends
     * once it exceeds queueMax.
     */
    private static int queue;
    private static final int queueMax = 3;
    /**
     * Threshold in the metres reported by leJOS distance mode, so the belt stops once an object is
     * 5 cm away or closer.
     */
    private static final double maxDistance = 0.05;

    public static void main(String[] args) {

        // Initialisierung EV3Brick instanzieren
        Brick EV3Brick = BrickFinder.getDefault();

        // Initialisierung EV3LCD zuweisen
        EV3LCD = EV3Brick.getTextLCD();
        drawMessage("Initializing...");

        // Objektinstanzen erzeugen
        NXTRegulatedMotor myAMotor = new NXTRegulatedMotor(EV3Brick.getPort("A"));
        myAMotor.setSpeed(100);
        UnregulatedMotor myBMotor = new UnregulatedMotor(EV3Brick.getPort("B"));

        // Touch-Sensoren
        EV3TouchSensor myS2Sensor = null;
        EV3TouchSensor myS3Sensor = null;
        try {
            myS2Sensor = new EV3TouchSensor(SensorPort.S2);
            myS3Sensor = new EV3TouchSensor(SensorPort.S3);
        } catch (Exception ex) {
            // A failed sensor construction ends the process, with the exception's hash code as
            // exit status, so the null sensors are never dereferenced below.
            System.exit(ex.hashCode());
        }
        SensorMode myS2Provider = myS2Sensor.getTouchMode();
        SensorMode myS3Provider = myS3Sensor.getTouchMode();

        // Ultraschallsensor
        EV3UltrasonicSensor myUSensor = null;
        SampleProvider myUProvider = null;
        try {
            myUSensor = new EV3UltrasonicSensor(SensorPort.S1);
            myUProvider = myUSensor.getDistanceMode();
        } catch (Exception ex) {
            System.exit(ex.hashCode());
        }

        // Tasten-Thread starten
        drawMessage("Start listener...");
        KeyListenerThread myThread = new KeyListenerThread();
        // Started before any motor moves, so escape can abort transport or processing.
        myThread.start();
        // One buffer, sized from the touch mode, is reused for both touch sensors and the
        // ultrasonic reading, and only element 0 is read.
        float[] sample = new float[myS2Provider.sampleSize()];

        // Objekt transportieren
        drawMessage("Transporting...");
        Button.LEDPattern(3);
        myAMotor.forward();
        queue = 1;

        // Warten, bis Ultraschallsensor Objekt entdeckt
        double value;
        do {
            myUProvider.fetchSample(sample, 0);
            value = sample[0];
            Delay.msDelay(100);
        } while (value > maxDistance);
        myAMotor.stop();

        // Objekt bearbeiten
        drawMessage("Processing...");
        myBMotor.setPower(80);
        myBMotor.forward();
        Button.LEDPattern(5);
        do {
            // Touchsensor unten betaetigt: Richtung umkehren
            myS3Provider.fetchSample(sample, 0);
            // Touch mode gives 1 when pressed, and rounding makes the float comparison exact.
            if (Math.round(sample[0]) == 1) {
                myBMotor.stop();
                myBMotor.backward();
                // Sampled once per second, so a press held across polls counts more than once.
                queue++;
            }
            myS2Provider.fetchSample(sample, 0);
            // Touchsensor oben betaetigt: wieder vorwaerts
            if (Math.round(sample[0]) == 1) {
                myBMotor.forward();
            }
            drawMessage("Queue " + queue);
            Delay.msDelay(1000);
        } while (queue <= queueMax);
        myBMotor.stop();
        myBMotor.setPower(0);
     
        // Warten
        drawMessage("Waiting...");
        Button.LEDPattern(3);
        // rotate blocks until the full turn completes before main returns.
        myAMotor.rotate(360);
        
    }

    // Progammausgabe auf Display
    protected static void drawMessage(String message) {
        // Clears only row 1 before writing at column 1, row 1, leaving other rows unchanged.
        EV3LCD.clear(1);
        EV3LCD.drawString(message, 1, 1);
    }
}
