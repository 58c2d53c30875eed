/*
 * Polls the brick buttons in a tight loop and ends the whole program once escape is read.
 */
package org.taltetra.ev3.conveyorbelt;

import lejos.hardware.Button;

class KeyListenerThread extends Thread {

    public KeyListenerThread() {
    }

    @Override
    public void run() {
        int buttoncode;
        do {
            buttoncode = Button.readButtons();
        } while  (buttoncode != Button.ID_ESCAPE);
        System.exit(1);
    }

}
