package android.sec.clipboard;

import android.sec.clipboard.data.ClipboardData;

/**
 * Stand-in for the clipboard panel service of Samsung's framework ("clipboardEx"), which keeps
 * many clips and pastes one into the app that set a filter. Stock Android has no such service:
 * getSystemService("clipboardEx") answers null, and the clipboard proxy then stays off. An
 * instance stands for a panel that is switched off and holds no clips, so no paste comes.
 */
public class ClipboardExManager {

    /** Told when the user pastes a clip from the panel into the app. */
    public interface ClipboardEventListener {
        void onPaste(ClipboardData data);
    }

    /** The panel is off: there is none on this device. */
    public boolean isEnabled() {
        return false;
    }

    /** Asks for pastes of the given clip format to go to the listener. */
    public void setFilter(int format, ClipboardEventListener listener) {
    }

    public void clearFilter() {
    }

    /** Whether the panel holds a clip of the format: it holds none. */
    public boolean hasData(int format) {
        return false;
    }
}
