/*
 * Stores properties whose values are rewritten on every put: ${name} references are expanded, then
 * the key's prefix picks further handling. A reference resolves against entries already stored,
 * and optionally against system properties. "system." keys can be copied into system properties
 * with the prefix stripped. "location." and "directory." values become canonical paths, and
 * directories are created when missing.
 */
package com.dortevia.gdx.jboot;

import java.io.File;
import java.util.Properties;

public class BootProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * When true, a reference not found among this object's own entries is looked up with
     * System.getProperty.
     */
    private boolean lookupSystemProperties = false;
    private boolean exportToSystem = false;

    public BootProperties(boolean lookupSystemProperties, boolean exportToSystem) {
        this.lookupSystemProperties = lookupSystemProperties;
        this.exportToSystem = exportToSystem;
    }

    /**
     * Expands references in one pass, left to right, so a reference only sees entries put before
     * this call.
     */
    public synchronized Object put(Object key, Object value) {

        String _value = null;
        String _key = null;
        if (value != null && key != null) {
            /*
             * Lookup ${...} values
             */
            StringBuffer result = new StringBuffer();
            _value = value.toString();
            _key = key.toString();
            int length = _value.length();
            char c;
            for (int i=0; i < length; i++) {
                c = _value.charAt(i);
               // A lone trailing '$', or a '$' not followed by '{', is copied through unchanged.
               if (c == '$') {
                   i++;
                   if (i == length) {
                       /*
                        * End of string
                        */
                       result.append('$');
                   } else {
                       c = _value.charAt(i);
                       if (c == '{') {
                           /*
                            * Variable here.
                            */
                           i++;
                           StringBuffer vbuf = new StringBuffer(_value.length());
                           boolean foundVar = false;
                           // On an unresolved name the '}' joins the name buffer and scanning goes
                           // on, so "${x}" with x unknown ends up copied back verbatim as "${x}".
                           for (; i<length; i++) {
                               char c2 = _value.charAt(i);
                               if (c2 == '}') {
                                    /*
                                     * All done with this var.
                                     */
                                   String var = vbuf.toString();
                                   if (var.length() > 0) {
                                       String expandedVal = getProperty(var);
                                       if (expandedVal == null && lookupSystemProperties) {
                                           expandedVal = System.getProperty(var);
                                       }
                                       if (expandedVal != null) {
                                           result.append(expandedVal);
                                           foundVar = true;
                                           // Leaves i on the '}', which the outer loop's increment
                                           // then steps past.
                                           break;
                                       }
                                   }
                                   if (!foundVar) {
                                       vbuf.append('}');
                                   }
                               } else {
                                   vbuf.append(c2);
                               }
                           }
                           if (!foundVar) {
                               result.append("${");
                               result.append(vbuf.toString());
                           }
                       } else {
                           result.append('$').append(c);
                       }
                   }
               } else {
                   result.append(c);
               }
            }
            _value = result.toString();

            // For example "system.foo" is exported as system property "foo", using the expanded
            // value; a bare "system." key is skipped.
            if (exportToSystem && _key.startsWith("system.")) {
                String sKey = _key.substring(7);
                if (sKey.length() > 0) {
                    System.setProperty(sKey, _value);
                }
            }
            if (_key.startsWith("location.")) {
                try {
                    _value = new File(_value).getCanonicalPath();
                } catch (Exception e) {
                    throw new RuntimeException("Invalid value for "+_key+" "+_value);
                }
            }
            // Any failure here, including the mkdirs check, surfaces as the same "Invalid value"
            // RuntimeException.
            if (_key.startsWith("directory.")) {
                try {
                    _value = new File(_value).getCanonicalPath();
                    File _file = new File(_value);
                    if (!_file.isDirectory()) {
                        _file.mkdirs();
                        if (!_file.isDirectory()) {
                            throw new RuntimeException("Can not create directory "+_value);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Invalid value for "+_key+" "+_value);
                }
            }

        }
        // A null key or value skips all processing and goes straight to Hashtable.put, which
        // rejects nulls.
        return super.put(key, _value);
    }

}
