package android.sec.clipboard.data;

/**
 * Stand-in for a clip of Samsung's clipboard panel service. Stock Android has no such service
 * (see ClipboardExManager), so no clip of this kind is ever made; the type names the parameter
 * of the paste callback.
 */
public class ClipboardData {
}
