/*
 * Holds an int, a byte array reference as given, and a boolean.
 */
package androidx.profileinstaller;

public final class p {
    public final int a;
    public final byte[] b;
    public final boolean c;

    public p(int a, byte[] b, boolean c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
