/*
 * Holds two ints and two longs, written to a file as 24 big-endian bytes and read back in the same
 * order. equals and hashCode cover all four fields.
 */
package androidx.profileinstaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class n {
    public final int a;
    public final int b;

    public final long c;
    public final long d;

    public n(int a, int b, long c, long d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    /**
     * Reads two big-endian ints then two longs (24 bytes) in the order writeToFile writes them. A
     * shorter file throws EOFException.
     */
    public static n readFromFile(File file) throws IOException {
        try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
            return new n(dis.readInt(), dis.readInt(), dis.readLong(), dis.readLong());
        }
    }

    public final void writeToFile(File file) throws IOException {
        // The result of delete is not checked. Opening the FileOutputStream afterwards creates the
        // file or truncates an existing one either way.
        file.delete();
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(file))) {
            dos.writeInt(a);
            dos.writeInt(b);
            dos.writeLong(c);
            dos.writeLong(d);
        }
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (object == null) return false;
        if (object instanceof n) {
            n that = (n) object;
            return ((this.b == that.b)
                    && (this.c == that.c)
                    && (this.a == that.a)
                    && (this.d == that.d));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances hash alike. The
        // reordered arguments only change the hash value.
        return Objects.hash(b, c, a, d);
    }
}
