// Stand-in for the Jespa library's Windows security identifier (not served by Maven Central): reads a binary
// SID and prints it in the S-R-I-S-S... form.
package jespa.util;

public class SID {

    private final String text;

    public SID(byte[] b, int off) {
        int revision = b[off] & 0xff;
        int count = b[off + 1] & 0xff;
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (b[off + i] & 0xff);
        }
        StringBuilder sb = new StringBuilder("S-").append(revision).append('-').append(authority);
        for (int i = 0; i < count; i++) {
            int p = off + 8 + i * 4;
            long sub = (b[p] & 0xffL) | ((b[p + 1] & 0xffL) << 8) | ((b[p + 2] & 0xffL) << 16) | ((b[p + 3] & 0xffL) << 24);
            sb.append('-').append(sub);
        }
        text = sb.toString();
    }

    public String toString() {
        return text;
    }
}
