// Stand-in for the EV3 brick (a device): answers leJOS's calls, prints LCD, LEDs and motors, reads stdin
package ev3;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lejos.hardware.Brick;
import lejos.hardware.BrickFinder;
import lejos.hardware.Keys;
import lejos.hardware.motor.JavaMotorRegulator;
import lejos.hardware.port.*;
import org.taltetra.ev3.conveyorbelt.ConveyorBelt;

public class EV3StandIn {

    // Sensor values by port (metres, 1 pressed) and the Escape key
    private static final Map<String, Float> inputs = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        BrickFinder.setDefault(open(Brick.class, new Part("brick")));
        new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(EV3StandIn::input))
                .start();
        ConveyorBelt.main(args);
    }

    // A line such as "S1 0.03", "S3 1" or "Escape"
    public static void input(String line) {
        String[] words = line.split(" ");
        inputs.put(words[0], words.length > 1 ? Float.parseFloat(words[1]) : 1f);
    }

    private static <T> T open(Class<T> type, InvocationHandler part) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, part));
    }

    private static Object print(String line) {
        System.out.println(line);
        return null;
    }

    // The brick or one of its ports
    private static class Part implements InvocationHandler {
        private final String name;
        private double speed;
        private double count;
        private long since = System.nanoTime();

        Part(String name) {
            this.name = name;
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getPort": return open(Port.class, new Part((String) args[0]));
                case "open": return open((Class<?>) args[0], this);
                case "getTextLCD": case "getKeys": case "getLED": return open(method.getReturnType(), this);
                case "drawString": return print((String) args[0]);
                case "setPattern": return print("LED pattern " + args[0]);
                case "readButtons": return inputs.containsKey("Escape") ? Keys.ID_ESCAPE : 0;
                case "setMode": case "setTypeAndMode": return !name.equals(System.getProperty("ev3.empty"));
                // Volts, above 2.5 pressed; millimetres, 2550 nothing in range
                case "getPin6": return inputs.getOrDefault(name, 0f) * 5;
                case "getShort": return Math.min(2550, Math.round(inputs.getOrDefault(name, 9f) * 1000));
                case "controlMotor": return control((Integer) args[0], (Integer) args[1]);
                case "getTachoCount": return tacho();
                case "getRegulator": return new JavaMotorRegulator((TachoMotorPort) proxy);
                // Every other call does nothing and returns null, where leJOS would act on the
                // hardware; such a call with a primitive return type throws NullPointerException
                // from the proxy.
                default: return null;
            }
        }

        private int tacho() {
            long now = System.nanoTime();
            count += speed * (now - since) / 1e9;
            since = now;
            return (int) Math.round(count);
        }

        // A motor turns 10.2 degrees a second for each percent of power above 10
        private Object control(int power, int mode) {
            int tacho = tacho();
            double before = Math.signum(speed);
            double direction = mode == BasicMotorPort.FORWARD ? 1 : mode == BasicMotorPort.BACKWARD ? -1 : 0;
            speed = direction * Math.signum(power) * Math.max(0, Math.abs(power) - 10) * 10.2;
            if (Math.signum(speed) == before) {
                return null;
            }
            String state = speed > 0 ? " forward" : speed < 0 ? " backward" : " standing";
            return print("Motor " + name + state + " at " + tacho);
        }
    }
}
