package com.dortevia.gdx.jboot;

import java.util.Comparator;

/**
 * Orders URLs by their text, so that the jars found in a jar directory are
 * put on the class path in the same order on every machine.
 */
public class URLComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        // Plain case-sensitive string order, so "B.jar" sorts before "a.jar".
        return o1.toString().compareTo(o2.toString());
    }

}
