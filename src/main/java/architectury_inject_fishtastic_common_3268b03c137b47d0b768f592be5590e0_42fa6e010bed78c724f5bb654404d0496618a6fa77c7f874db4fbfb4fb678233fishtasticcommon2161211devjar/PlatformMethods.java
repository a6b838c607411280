/*
 * Supplies the platform target through one static method, which always returns the constant
 * "neoforge".
 */
package architectury_inject_fishtastic_common_3268b03c137b47d0b768f592be5590e0_42fa6e010bed78c724f5bb654404d0496618a6fa77c7f874db4fbfb4fb678233fishtasticcommon2161211devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
