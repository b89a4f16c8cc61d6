package lansatix.co.jp.marshall.scheme;

/**
 * Calls to a throw UnsatisfiedLinkError until its native library is loaded.
 */
public class SchemeIntentActivityb {

    // Implemented in the native library.
    public static native int a(int a_get_action_new);
}
