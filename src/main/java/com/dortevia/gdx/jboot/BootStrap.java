package com.dortevia.gdx.jboot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Launcher that reads <name>.config beside its own jar or class directory. It builds a class
 * loader from the classpath entries there and calls the configured mainClass with the merged
 * arguments.
 */
public class BootStrap {

    /**
     * Read once when the class loads, from -Dboot.debug; a system.boot.debug line in the config is
     * exported too late to change it.
     */
    public final static boolean DEBUG = Boolean.getBoolean("boot.debug");

    /**
     * Arguments array that is passed to main at the end.
     */
    String[] args;

    /**
     * The URLs which contain the class path
     */
    List urls = new ArrayList();

    /**
     * The location of the boot.
     */
    File bootLocation;

    /**
     * The location of the boot configuration file.
     */
    File bootConfig;

    /**
     * The boot properties.
     */
    Properties props;

     /**
      * The classloader that is used to load up the code.
      */
    URLClassLoader classLoader;

    /**
     * The boot's main method.
     */
    Method mainMethod;

    /**
     * Order matters: the config is found from the location, the classpath and arguments are read
     * from the properties, and the loader must exist before run looks up mainClass.
     */
    public BootStrap(String args[]) throws Exception {
        findBootLocation();
        findBootConfig();
        loadProps();
        loadClasspath();
        buildClassLoader();
        buildArguments(args);
        run();

    }

    /**
     * Invoke the main method.
     *
     * @throws Exception
     */
    private void run() throws Exception {
        if (DEBUG) {
            System.out.println("Invoking main:");
            for (int i = 0; i < args.length; i++) {
                System.out.println("  " + args[i]);
            }
        }

        // mainClass and its static initialisers see the new loader as the context loader. The
        // previous one is restored whether main returns or throws.
        ClassLoader oLoader = Thread.currentThread().getContextClassLoader();

        PrintStream out = System.out;
        PrintStream err = System.err;
        boolean started = false;
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            // Redirection happens inside the try, so a failure here, in findMain or in main
            // restores the original streams.
            setOutputStreams();
            findMain();
            // The array is wrapped so invoke passes it as the single String[] parameter instead of
            // spreading it as varargs. An exception thrown by main arrives wrapped in
            // InvocationTargetException.
            mainMethod.invoke(null, new Object[] { args });
            started = true;
        } finally {
            Thread.currentThread().setContextClassLoader(oLoader);
            // Once main has returned, the threads it started keep writing
            // to the redirected streams; they are only undone on failure.
            if (!started && System.out != out) {
                System.out.close();
                System.setOut(out);
            }
            if (!started && System.err != err) {
                System.err.close();
                System.setErr(err);
            }
        }

    }

    /**
     * If the stdout / stderr properties are set, then set them here.
     *
     * @throws Exception
     */
    private void setOutputStreams() throws Exception {

        PrintStream _stdout = null;
        PrintStream _stderr = null;

        File stdoutFile = null;
        File stderrFile = null;

        // Anything but "true", ignoring case, means the file is truncated.
        boolean stdoutAppend = Boolean.valueOf(
                props.getProperty("stdout.append", "false").trim())
                .booleanValue();
        boolean stderrAppend = Boolean.valueOf(
                props.getProperty("stderr.append", "false").trim())
                .booleanValue();

        String tmp = null;
        tmp = props.getProperty("stdout");
        if (tmp != null) {
            tmp = tmp.trim();
            stdoutFile = new File(tmp).getCanonicalFile();
            if (DEBUG) {
                System.out.println("Setting stdout to " + stdoutFile);
            }
            _stdout = new PrintStream(new FileOutputStream(stdoutFile.getAbsolutePath(), stdoutAppend));
        }

        tmp = props.getProperty("stderr");
        if (tmp != null) {
            tmp = tmp.trim();
            stderrFile = new File(tmp).getCanonicalFile();
            if (DEBUG) {
                System.out.println("Setting stderr to " + stderrFile);
            }
            // Both names resolve to the same canonical file, so they share one stream and two
            // independent writers cannot overwrite each other; stderr.append is then unused.
            if (stderrFile.equals(stdoutFile)) {
                _stderr = _stdout;
            } else {
                _stderr = new PrintStream(new FileOutputStream(stderrFile.getAbsolutePath(), stderrAppend));
            }
        }

        // The streams are swapped only after both files have opened, so a failure opening stderr
        // leaves System.out untouched.
        if (_stdout != null) {
            System.setOut(_stdout);
        }

        if (_stderr != null) {
            System.setErr(_stderr);
        }

    }

    /**
     * Find the boot's main method.
     * @throws Exception
     */
    private void findMain() throws Exception {
        String mainClass = props.getProperty("mainClass");
        if (mainClass == null) {
            throw new Exception("mainClass is required.");
        }

        mainClass = mainClass.trim();

        if (DEBUG) {
            System.out.println("mainClass=" + mainClass);
        }

        // initialize=true runs static initialisers now, already writing to any redirected streams.
        Class clazz = Class.forName(mainClass, true, classLoader);
        // Finds only a main declared on mainClass itself, not an inherited one. Invoking it with a
        // null target also requires it to be static.
        mainMethod = clazz.getDeclaredMethod("main",
                new Class[] { String[].class });

    }

    /**
     * Find the arguments array that will be passed in on the main method.
     *
     * @param args
     * @throws Exception
     */
    private void buildArguments(String[] args) throws Exception {
    	
        List list = new ArrayList();
        // Any value other than "first" puts the command-line arguments before the configured ones.
        boolean addConfigFirst = props.getProperty("addConfigArgs", "first").trim().equalsIgnoreCase("first");
        if (addConfigFirst) {
            addConfigArgs(list);
            addPassedArgs(list, args);
        } else {
            addPassedArgs(list, args);
            addConfigArgs(list);
        }
        this.args = (String[])list.toArray(new String[list.size()]);
    }

    private void addConfigArgs(List list) {
        Properties args = subProps(props, "arg");
        if (args != null) {
            // Ordered by key string, not by number: arg.1, arg.10, arg.2 yield their values in
            // that order, so zero-padding keeps numeric order.
            TreeMap _args = new TreeMap();
            _args.putAll(args);
            list.addAll(_args.values());
        }
    }

    private void addPassedArgs(List list, String[] args) {
        if (args != null) {
            list.addAll(Arrays.asList(args));
        }
    }

    /**
     * Build the classloader, that then is used in the call to main.
     *
     * @throws Exception
     */
    private void buildClassLoader() throws Exception {
        URL[] _urls = (URL[]) urls.toArray(new URL[urls.size()]);
        if (DEBUG) {
            System.out.println("Class path:");
            for (int i = 0; i < _urls.length; i++) {
                System.out.println("  " + _urls[i]);
            }
        }
        // Classes not found in the listed URLs are delegated to the loader that was current when
        // the boot started. The order of urls is the search order.
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        classLoader = new URLClassLoader(_urls, parent);
    }

    /**
     * Add the url to the classloader.
     *
     * @param url          -
     *            the url
     * @param ignoreError -
     *            if true, do not complain about errors loading the url.
     */
    private void loadUrl(String url, boolean ignoreError) throws Exception {
        if (DEBUG) {
            System.out.println("loadUrl: url=" + url + " ignoreError=" + ignoreError);
        }
        try {
            // Only the URL syntax is checked here; whether it can be reached shows up when classes
            // load.
            urls.add(new URL(url));
        } catch (Exception e) {
            if (!ignoreError) {
                throw e;
            } else {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Add the jar file to the classloader. The file must exist.
     *
     * @param jarFile    -
     *            the jar file.
     * @param ignoreError -
     *            if true, do not complain about errors loading the url.
     */
    private void loadJar(String jarFile, boolean ignoreError) throws Exception {
        if (DEBUG) {
            System.out.println("loadJar: jarFile=" + jarFile + " ignoreError=" + ignoreError);
        }
        try {
            File file = new File(jarFile);
            // Must be an existing regular file; its contents are not checked.
            if (!file.isFile()) {
                throw new Exception("The jar file " + jarFile + " does not exist.");
            }
            urls.add(file.getAbsoluteFile().toURL());

        } catch (Exception e) {
            if (!ignoreError) {
                throw e;
            } else {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Add the directory to the classloader.
     *
     * @param directory   -
     *            the directory.
     * @param ignoreError -
     *            if true, do not complain about errors loading the url.
     */
    private void loadClassDirectory(String directory, boolean ignoreError) throws Exception {
        if (DEBUG) {
            System.out.println("loadClassDirectory: directory=" + directory + " ignoreError=" + ignoreError);
        }
        try {
            File file = new File(directory);
            if (!file.isDirectory()) {
                throw new Exception("The directory " + directory + " does not exist.");
            }
            urls.add(file.getAbsoluteFile().toURL());
        } catch (Exception e) {
            if (!ignoreError) {
                throw e;
            } else {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scan a directory, looking for .zip and .jar files.
     *
     * @param jardir      -
     *            the directory
     * @param ignoreError -
     *            if true, do not complain about errors, just ignore them.
     * @param recurse     -
     *            if true, recurse for files.
     */
    private void loadJarDirectory(String jardir, boolean ignoreError, boolean recurse) throws Exception {
        if (DEBUG) {
            System.out.println("loadJarDirectory: jardir=" + jardir +
                    " ignoreError=" + ignoreError + " recurse=" + recurse);
        }
        try {
            File dir = new File(jardir);
            if (!dir.isDirectory()) {
                throw new Exception("The directory " + jardir + " does not exist.");
            }

            List jars = new ArrayList();
            _loadJarDirectory(jars, dir, ignoreError, recurse);
            // listFiles gives no guaranteed order, so the jars found are sorted before being
            // appended as one block.
            Collections.sort(jars, new URLComparator());
            urls.addAll(jars);
        } catch (Exception e) {
            if (!ignoreError) {
                throw e;
            } else {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Scan a directory, looking for .zip and .jar files. This implementation
     * will use recursion
     *
     * @param jars
     * @param dir         -
     *            the directory.
     * @param ignoreError -
     *            if true, do not complain about errors, just ignore them.
     * @param recurse     -
     *            if true, recurse for files
     */
    private void _loadJarDirectory(List jars, File dir, boolean ignoreError, boolean recurse) throws Exception {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            try {
                if (files[i].isFile()) {
                    // The extension match ignores case, so "LIB.JAR" is included. Other files are
                    // skipped, and so are subdirectories when recurse is false.
                    String fname = files[i].getName().toLowerCase();
                    if (fname.endsWith(".jar") || fname.endsWith(".zip")) {
                        jars.add(files[i].getAbsoluteFile().toURL());
                    }
                } else {
                    if (recurse && files[i].isDirectory()) {
                        _loadJarDirectory(jars, files[i], ignoreError, recurse);
                    }

                }
            } catch (Exception e) {
                if (!ignoreError) {
                    throw e;
                } else {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    private void loadClasspath() throws Exception {

        // Keys "classpath.<entry>.<type>" group into one Properties per entry, and the TreeMap
        // orders entries by name string, which sets the class path order. With
        // classpath.01.jar=lib/a.jar and classpath.02.jarDirectory=lib, a.jar comes before the
        // jars in lib.
        Map cpProps = subProps(subProps(props, "classpath"));
        if (cpProps == null) {
            return;
        }
        String[] types = { "directory", "jarDirectory", "jar", "url" };
        for (Iterator i = cpProps.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Properties entryProps = (Properties) entry.getValue();

            boolean ignoreError = Boolean.valueOf(
                    entryProps.getProperty("ignoreError", "false").trim())
                    .booleanValue();

            boolean recurse = Boolean.valueOf(
                    entryProps.getProperty("recurse", "false").trim())
                    .booleanValue();

            // Only the first type present in this order is used; other type keys in the same entry
            // are ignored.
            for (int pos = 0; pos < types.length; pos++) {
                String cpEntry = entryProps.getProperty(types[pos]);
                if (cpEntry != null) {
                    cpEntry = cpEntry.trim();
                    if (types[pos].equals("directory")) {
                        loadClassDirectory(cpEntry, ignoreError);
                        break;
                    } else if (types[pos].equals("jarDirectory")) {
                        loadJarDirectory(cpEntry, ignoreError, recurse);
                        break;
                    } else if (types[pos].equals("jar")) {
                        loadJar(cpEntry, ignoreError);
                        break;
                    } else if (types[pos].equals("url")) {
                        loadUrl(cpEntry, ignoreError);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Load the boot properties. Load from the bootConfig file, use
     * bootLocation.getParentFile().getAbsolutePath() as default for
     * ${boot.directory}
     *
     * @throws Exception
     */
    private void loadProps() throws Exception {

        InputStream in = null;
        try {
            // ${...} falls back to system properties, and system.* keys are exported as system
            // properties.
            props = new BootProperties(true, true);
            // Set before load so config values can refer to ${boot.directory}. A boot.directory
            // line in the file replaces it, but only for lines after it.
            props.setProperty("boot.directory", bootLocation.getParentFile().getAbsolutePath());
            in = new FileInputStream(bootConfig);
            props.load(in);
            if (DEBUG) {
                System.out.println("Bootstrap properties:");
                TreeMap sorted = new TreeMap();
                sorted.putAll(props);
                for (Iterator i = sorted.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    System.out.println("  " + entry.getKey() + "=" + entry.getValue());
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Find the boot configuration file, bootConfig
     *
     * @throws Exception
     */
    private void findBootConfig() throws Exception {

        String btName = bootLocation.getName();
        if (bootLocation.isFile()) {
            // A jar drops its last extension and a directory keeps its full name, both resolved in
            // the parent directory: app.v2.jar gives app.v2.config, and classes gives
            // classes.config.
            int index = btName.lastIndexOf(".");
            if (index > -1) {
                btName = btName.substring(0, index);
            }
        }

        bootConfig = new File(bootLocation.getParentFile().getAbsolutePath()
                + File.separator + btName + ".config");

        if (!bootConfig.isFile()) {
            throw new Exception("Boot configuration file (" + bootConfig
                    + ") does not exist.");
        }
        bootConfig = bootConfig.getAbsoluteFile();
        if (DEBUG) {
            System.out.println("bootConfig=" + bootConfig);
        }
    }

    /**
     * Find the bootLocation: the jar file or directory this class was loaded
     * from. The boot configuration file is looked up next to it, named after
     * it with the last extension (for a file) replaced by ".config".
     *
     * @throws Exception
     */
    private void findBootLocation() throws Exception {
        try {
            URL url = BootStrap.class
                    .getProtectionDomain().getCodeSource()
                    .getLocation();
            // Going through URI decodes escapes such as %20 in the path. A location that is not a
            // file URL, or a missing code source, lands in the catch.
            bootLocation = new File(new URI(url.toString())).getCanonicalFile();
            if (DEBUG) {
                System.out.println("bootLocation=" + bootLocation);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Can't find boot location.");
        }
        if (bootLocation == null) {
            throw new Exception("Can't find boot location.");
        }

    }

    /**
     * Get the sub properties.
     *
     * @param props
     * @param parentKey
     * @return - the properties under parentKey, or null
     */
    private Properties subProps(Properties props, String parentKey) {
        if (props == null) {
            return null;
        }
        Map map = subProps(props);
        Properties p = null;
        if (map != null) {
            // Null when no key starts with parentKey followed by a dot.
            p = (Properties) map.get(parentKey);
        }
        return p;
    }

    /**
     * Get the sub properties.
     *
     * @param props
     * @return - the property map
     */
    private Map subProps(Properties props) {
        if (props == null) {
            return null;
        }
        // Never null for non-null props, only empty when no key qualifies.
        Map map = new TreeMap();
        for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            String val = (String) entry.getValue();
            // Splits at the first dot only, so "a.b.c" goes under "a" as "b.c". Keys with no dot,
            // a leading dot, or a first dot as the last character are dropped.
            int idx = key.indexOf('.');
            if (idx > 0 && idx < key.length() - 1) {
                String skey = key.substring(idx + 1);
                String pkey = key.substring(0, idx);
                Properties subprops = (Properties) map.get(pkey);
                if (subprops == null) {
                    subprops = new Properties();
                    map.put(pkey, subprops);
                }
                subprops.setProperty(skey, val);
            }
        }
        return map;
    }

    /**
     * The main method.
     *
     * @param args -
     *            the command line arguments.
     */
    public static void main(String[] args) {
        // Failures are printed, not rethrown, so they do not propagate out of main.
        try {
            new BootStrap(args);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
