/*
 * Stand-in for the platform class com.ibm.security.util.Password, which is not
 * available here: reads one password line, without echo when it comes from the console.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Password {

    /** Reads a password line from in; null at the end of the input. */
    public static char[] readPassword(InputStream in) throws IOException {
        Console console = System.console();
        if (in == System.in && console != null) {
            return console.readPassword();
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString(Charset.defaultCharset().name());
        if (s.endsWith("\r")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.toCharArray();
    }
}
