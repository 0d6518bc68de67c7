import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the one HeartsCanvas and keeps the registration state that it reads and writes.
 */
public class FallingHearts extends MIDlet {
    // Code digits that Step 1 sends.
    static int d;
    static int e;
    static int f;
    // Digits the player entered.
    static int g;
    static int h;
    static int i;
    // 1 once Step 1 was taken, else 0.
    static int step1Taken;
    // Sent as rc=, grows by one after each successful registration.
    static int registrationCount;
    // The 15-digit serial, sent as imei=.
    static String l;
    // Sent as ref=.
    static String referrer = "0";
    
    static final String STORE_NAME = "FallingHearts";
    
    HeartsCanvas canvas;
    
    public void startApp() {
        if (canvas == null) {
            canvas = new HeartsCanvas(Display.getDisplay(this), this);
        }
        canvas.startLoop();
    }
    
    public void pauseApp() {
    }
    
    /**
     * Declares no checked exception, because HeartsCanvas.exitApp calls it outside a try.
     */
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.requestExit();
        }
    }
    
    /**
     * Ends the game.
     */
    final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
    
    /**
     * Loads the saved state when a record is there, else keeps the values already set.
     */
    final void loadState() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    l = in.readUTF();
                    d = in.readInt();
                    e = in.readInt();
                    f = in.readInt();
                    g = in.readInt();
                    h = in.readInt();
                    i = in.readInt();
                    step1Taken = in.readInt();
                    registrationCount = in.readInt();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Saves the state in one record.
     */
    final void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(l);
            out.writeInt(d);
            out.writeInt(e);
            out.writeInt(f);
            out.writeInt(g);
            out.writeInt(h);
            out.writeInt(i);
            out.writeInt(step1Taken);
            out.writeInt(registrationCount);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
