/*
 * Stand-in for javax.microedition.media.control.MIDIControl, which MicroEmulator's media API does
 * not serve and no package provides: the interface with the one member the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
    void shortMidiEvent(int type, int data1, int data2);
}
