/*
 * Tests a Java agent whose premain registers a class file transformer that swaps the menu's server
 * address OLD for NEW in the class's constant pool. transformer() runs premain against a proxy
 * Instrumentation and keeps the registered transformer. pool() builds class files cut short after
 * a chosen constant pool, so each case controls exactly what the transformer reads. The tests
 * cover a real compiled stub, a class with another name, the refused inputs and constants that
 * take two slots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.Test;

public class VordaNarutoRouteTest {
    static final String MENU = "narutodestination/Mathioks/GameMenu/KyubiMainMenu";
    static final String OLD = "203.0.113.10:27190", NEW = "mc.gameserver.example:25569";

    /** Calls premain as the JVM does and returns the transformer it registers. */
    static ClassFileTransformer transformer() {
        // A one-slot array, because the lambda may capture only effectively final locals.
        ClassFileTransformer[] kept = new ClassFileTransformer[1];
        // The proxy returns null for every Instrumentation call and keeps only addTransformer's
        // argument; if premain registers nothing, this returns null.
        VordaNarutoRoute.premain(null, (Instrumentation) Proxy.newProxyInstance(VordaNarutoRouteTest.class.getClassLoader(),
                new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addTransformer")) kept[0] = (ClassFileTransformer) args[0];
                    return null;
                }));
        return kept[0];
    }

    /** A class file cut short after its constant pool: String is UTF-8, Long and Double take two slots, Integer is a bare tag. */
    static byte[] pool(Object... constants) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // constant_pool_count is one more than the slots used; for example, pool(7L, 0.5, NEW)
        // gives 1+2+2+1 = 6.
        int count = 1;
        for (Object constant : constants) count += constant instanceof Long || constant instanceof Double ? 2 : 1;
        // Magic number, minor version 0, major version 61.
        out.writeInt(0xCAFEBABE); out.writeShort(0); out.writeShort(61); out.writeShort(count);
        for (Object constant : constants) {
            // Tags 1, 5 and 6 are Utf8, Long and Double; writeUTF's two-byte length prefix matches
            // the Utf8 entry layout.
            if (constant instanceof String) { out.writeByte(1); out.writeUTF((String) constant); }
            else if (constant instanceof Long) { out.writeByte(5); out.writeLong((Long) constant); }
            else if (constant instanceof Double) { out.writeByte(6); out.writeDouble((Double) constant); }
            else out.writeByte((Integer) constant);
        }
        // Access flags end the bytes, so nothing after the pool exists.
        out.writeShort(0x21);
        return bytes.toByteArray();
    }

    static void assertRefused(String reason, byte[] menu) {
        try {
            transformer().transform(null, MENU, null, null, menu);
            // Reached only if transform returns without throwing.
            fail("menu class accepted");
        } catch (IllegalClassFormatException error) {
            assertEquals("VORDA Naruto route could not be applied: " + reason, error.getMessage());
        }
    }

    @Test
    public void rewritesTheStandInMenu() throws Exception {
        Path dir = Files.createTempDirectory("menu");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "stubs/" + MENU + ".java"));
        byte[] rewritten = transformer().transform(null, MENU, null, null, Files.readAllBytes(dir.resolve(MENU + ".class")));
        // defineClass with a null name takes the name from the bytes.
        Class<?> menu = new ClassLoader(null) {
            Class<?> define() { return defineClass(null, rewritten, 0, rewritten.length); }
        }.define();
        Field server = menu.getDeclaredField("server");
        server.setAccessible(true);
        // The constructor runs the field initializer, which loads the rewritten string.
        assertEquals(NEW, server.get(menu.getConstructor().newInstance()));
    }

    @Test
    public void leavesOtherClassesAlone() throws Exception {
        assertNull(transformer().transform(null, "narutodestination/Mathioks/GameMenu/Other", null, null, pool(OLD)));
    }

    @Test
    public void refusesMenuItCannotRoute() throws Exception {
        // Zero matches and two matches are both refused, so exactly one is needed.
        assertRefused("Unexpected Naruto server binding count", pool("other"));
        assertRefused("Unexpected Naruto server binding count", pool(OLD, OLD));
        assertRefused("Bad class", "no class".getBytes(StandardCharsets.US_ASCII));
        assertRefused("Unsupported constant", pool(2, OLD));
    }

    @Test
    public void longAndDoubleTakeTwoSlots() throws Exception {
        // Whole-array equality checks the offsets after the two-slot entries and the length prefix
        // growing from 18 to 27.
        assertArrayEquals(pool(7L, 0.5, NEW), transformer().transform(null, MENU, null, null, pool(7L, 0.5, OLD)));
    }
}
