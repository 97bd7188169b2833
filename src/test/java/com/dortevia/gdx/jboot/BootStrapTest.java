/*
 * Drives BootStrap end to end: each test writes a config file, constructs BootStrap, then checks
 * its class-path URLs, argument array, resolved properties, System properties and standard
 * streams. The static main acts as the launched application, recording its arguments and context
 * class loader in static fields for the tests to inspect. Tests share CONFIG, WORK and the global
 * System.out and System.err, so boot rewrites CONFIG before every construction and the output test
 * restores both streams in a finally block.
 */
package com.dortevia.gdx.jboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;

import org.junit.Test;

/**
 * Starts BootStrap as main does. Run from target/classes, it reads
 * target/classes.config, which each test writes; this class is its mainClass.
 */
public class BootStrapTest {

    /**
     * Overwritten by boot and deleted in the first test, so every test must write it again before
     * constructing BootStrap.
     */
    static final File CONFIG = new File("target/classes.config");

    /**
     * Scratch area for jars, logs and made directories; nothing here clears it between runs.
     */
    static final File WORK = new File("target/boot-test");

    /**
     * Filled only when BootStrap reaches main, so a value from an earlier test may remain if a
     * launch fails first.
     */
    static String[] mainArgs;

    /**
     * Read during the call so the test can confirm the context loader was BootStrap's own
     * classLoader while main ran.
     */
    static ClassLoader mainLoader;

    public static void main(String[] args) {
        mainArgs = args;
        mainLoader = Thread.currentThread().getContextClassLoader();
        // No newline, so outputRedirection can compare the log's exact text, "out;err;", when both
        // streams go to one file.
        System.out.print("out;");
        System.err.print("err;");
    }

    static BootStrap boot(String config, String[] args) throws Exception {
        // mainClass comes first, so the output test can rely on a later mainClass line in config
        // replacing it.
        write(CONFIG, "mainClass=com.dortevia.gdx.jboot.BootStrapTest\n" + config);
        return new BootStrap(args);
    }

    static void write(File file, String text) throws Exception {
        // Creates missing parents such as jars/sub.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String read(File file) throws Exception {
        StringBuffer buf = new StringBuffer();
        Reader in = new FileReader(file);
        // Reads with the platform default charset, which is enough for the ASCII text written
        // here.
        for (int c = in.read(); c != -1; c = in.read()) {
            buf.append((char) c);
        }
        in.close();
        return buf.toString();
    }

    static void assertFails(String config, String message) {
        try {
            boot(config, new String[0]);
            fail("expected: " + message);
        } catch (Exception e) {
            // The actual message becomes the failure text; the AssertionError from fail is not an
            // Exception, so it is not caught here.
            assertTrue(e.getMessage(), e.getMessage().indexOf(message) > -1);
        }
    }

    @Test
    public void launchCallsMainWithTheContextClassLoaderSet() throws Exception {
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        BootStrap boot = boot("", new String[] { "a" });
        assertEquals(Arrays.asList(new String[] { "a" }), Arrays.asList(mainArgs));
        assertSame(boot.classLoader, mainLoader);
        // Once main returns, the thread must have its original context loader back.
        assertSame(before, Thread.currentThread().getContextClassLoader());

        CONFIG.delete();
        try {
            new BootStrap(new String[0]);
            fail();
        } catch (Exception e) {
            assertEquals("Boot configuration file (" + CONFIG.getCanonicalPath()
                    + ") does not exist.", e.getMessage());
        }
        // The file exists and is not empty, but it has no mainClass.
        write(CONFIG, "arg.1=x\n");
        try {
            new BootStrap(new String[0]);
            fail();
        } catch (Exception e) {
            assertEquals("mainClass is required.", e.getMessage());
        }
    }

    @Test
    public void classPathEntries() throws Exception {
        File jars = new File(WORK, "jars");
        write(new File(jars, "b.jar"), "");
        write(new File(jars, "a.zip"), "");
        write(new File(jars, "notes.txt"), "");
        write(new File(jars, "sub/a.jar"), "");
        // Expected order: the WORK directory, then nothing for missing.jar because of ignoreError,
        // then jars sorted by URL text with a.zip before b.jar, notes.txt left out, sub/a.jar only
        // because of recurse, and finally the URL as written.
        BootStrap boot = boot("classpath.1.directory=" + WORK + "\n"
                + "classpath.2.jar=" + WORK + "/missing.jar\n"
                + "classpath.2.ignoreError=true\n"
                + "classpath.3.jarDirectory=" + jars + "\n"
                + "classpath.3.recurse=true\n"
                + "classpath.4.url=file:/lib/\n", new String[0]);
        String base = WORK.getAbsoluteFile().toURL().toString();
        assertEquals("[" + base + ", " + base + "jars/a.zip, " + base + "jars/b.jar, "
                + base + "jars/sub/a.jar, file:/lib/]", boot.urls.toString());

        boot = boot("classpath.1.jarDirectory=" + jars + "\n", new String[0]);
        // Without recurse only a.zip and b.jar count, giving 2.
        assertEquals(2, boot.urls.size());

        assertFails("classpath.1.jar=" + WORK + "/missing.jar\n", "missing.jar does not exist.");
        assertFails("classpath.1.directory=" + WORK + "/missing\n", "missing does not exist.");
    }

    @Test
    public void configArgumentsGoFirstOrLast() throws Exception {
        // Keys are given in reverse to show that arg.N is ordered by number, not by file order.
        String config = "arg.2=c2\narg.1=c1\n";
        assertEquals(Arrays.asList(new String[] { "c1", "c2", "x" }),
                Arrays.asList(boot(config, new String[] { "x" }).args));
        assertEquals(Arrays.asList(new String[] { "x", "c1", "c2" }),
                Arrays.asList(boot(config + "addConfigArgs=last\n", new String[] { "x" }).args));
    }

    @Test
    public void outputRedirection() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        File log = new File(WORK, "out.log");
        try {
            boot("stdout=" + log + "\nstderr=" + log + "\n", new String[0]);
            // as a thread that main started would, after main returned
            System.out.print("later;");
            System.err.print("later-err;");
            assertEquals("out;err;later;later-err;", read(log));
            // Closing flushes and releases the log before it is read again and the original stream
            // is restored.
            System.out.close();
            System.setOut(out);
            System.setErr(err);

            // With append the earlier text stays, and with no stderr key System.err keeps its
            // original stream.
            boot("stdout=" + log + "\nstdout.append=true\n", new String[0]);
            assertEquals("out;err;later;later-err;out;", read(log));
            assertSame(err, System.err);
            System.out.close();
            System.setOut(out);

            // A launch that fails must leave System.out as it was, even when stdout is configured.
            assertFails("stdout=" + log + "\nmainClass=nope.Nope\n", "nope.Nope");
            assertSame(out, System.out);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    public void configProperties() throws Exception {
        File dir = new File(WORK, "made");
        // Removed first so that directory.made has to create it.
        dir.delete();
        BootStrap boot = boot("name=n\n"
                + "expanded=${name}/${boot.directory}/${java.version}\n"
                + "unresolved=${nope}/x\n"
                + "dollars=demo.Outer$Main a$b $$ c$\n"
                + "system.jboot.test=${name}\n"
                + "location.here=${boot.directory}/classes/..\n"
                + "directory.made=" + dir + "\n", new String[0]);
        // boot.directory is the canonical path of target, the parent of classes.
        String bootDir = new File("target").getCanonicalPath();
        assertEquals("n/" + bootDir + "/" + System.getProperty("java.version"),
                boot.props.getProperty("expanded"));
        // An unknown placeholder is left as is, and a dollar sign not followed by a brace is kept
        // unchanged.
        assertEquals("${nope}/x", boot.props.getProperty("unresolved"));
        assertEquals("demo.Outer$Main a$b $$ c$", boot.props.getProperty("dollars"));
        // The system. prefix is stripped and the expanded value is set as a System property.
        assertEquals("n", System.getProperty("jboot.test"));
        // location. values are made canonical, so target/classes/.. becomes target.
        assertEquals(bootDir, boot.props.getProperty("location.here"));
        assertTrue(dir.isDirectory());
        assertEquals(dir.getCanonicalPath(), boot.props.getProperty("directory.made"));
    }

}
