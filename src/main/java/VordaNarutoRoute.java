/*
 * Installs, at JVM startup, a class file transformer that patches one named class and passes every
 * other class through untouched. For that class it copies the class file byte by byte, rewriting
 * only the constant pool's UTF-8 entry holding the old server address to the new one. The patch is
 * rejected unless exactly one entry matched.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;

public final class VordaNarutoRoute {
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
                // Class names arrive in internal form with slashes. Returning null tells the JVM
                // to keep the original bytes.
                if (!"narutodestination/Mathioks/GameMenu/KyubiMainMenu".equals(className)) return null;
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(classfileBuffer));
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(byteOut);
                    if (in.readInt() != 0xCAFEBABE) throw new IOException("Bad class");
                    // Magic number, then minor and major version, copied unchanged.
                    out.writeInt(0xCAFEBABE); out.writeShort(in.readUnsignedShort()); out.writeShort(in.readUnsignedShort());
                    // The pool count is one more than the number of entries, because pool indices
                    // start at 1.
                    int count = in.readUnsignedShort(); out.writeShort(count);
                    int replaced = 0;
                    // Copy the constant pool, swapping the server address in its UTF-8 entry
                    for (int index = 1; index < count; index++) {
                        int tag = in.readUnsignedByte(); out.writeByte(tag);
                        if (tag == 1) {
                            // The old length prefix is discarded and the new length is written
                            // below. Changing a string's length is safe here because other entries
                            // refer to it by index, not by byte offset.
                            byte[] bytes = new byte[in.readUnsignedShort()]; in.readFully(bytes);
                            String text = new String(bytes, StandardCharsets.UTF_8);
                            if ("203.0.113.10:27190".equals(text)) {
                                bytes = "mc.gameserver.example:25569".getBytes(StandardCharsets.UTF_8);
                                replaced++;
                            }
                            out.writeShort(bytes.length); out.write(bytes);
                        } else {
                            // Fixed payload sizes by tag. For example, tag 15 is a one-byte kind
                            // plus a two-byte index, giving 3. An unknown tag aborts, since its
                            // length cannot be known.
                            int size = tag == 3 || tag == 4 || tag == 9 || tag == 10 || tag == 11 || tag == 12 || tag == 17 || tag == 18
                                    ? 4 : tag == 5 || tag == 6 ? 8 : tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20
                                    ? 2 : tag == 15 ? 3 : -1;
                            if (size < 0) throw new IOException("Unsupported constant");
                            byte[] bytes = new byte[size]; in.readFully(bytes); out.write(bytes);
                            // Long and double constants occupy two pool slots
                            if (tag == 5 || tag == 6) index++;
                        }
                    }
                    // Everything after the pool is copied verbatim. On a byte-array stream,
                    // available() equals the bytes left.
                    byte[] rest = new byte[in.available()]; in.readFully(rest); out.write(rest); out.flush();
                    // Zero or several matches abort the patch rather than loading a half-bound
                    // class.
                    if (replaced != 1) throw new IOException("Unexpected Naruto server binding count");
                    System.out.println("[VORDA Naruto] Play button bound to mc.gameserver.example:25569");
                    return byteOut.toByteArray();
                } catch (Exception error) { throw new IllegalClassFormatException("VORDA Naruto route could not be applied: " + error.getMessage()); }
            }
        });
    }
}
