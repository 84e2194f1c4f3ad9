package androidx.profileinstaller;

public final class p_2 {
    public final int a;
    public final byte[] b;
    public final boolean c;

    /**
     * Stores the array reference as given, so later changes to it show through.
     */
    public p_2(int a, byte[] b, boolean c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
