package com.google.android.gms.b;

import java.lang.reflect.Field;

/**
 * Does a caller's part: sets the fields named as name=value on one state, runs p and then r on it
 * through h, and prints every field as name=value, one a line.
 */
final class Example {
    public static void main(String[] args) throws Exception {
        f cipherState = new f();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            f.class.getDeclaredField(arg.substring(0, eq)).setLong(cipherState, Long.parseLong(arg.substring(eq + 1)));
        }
        h[] passes = {new p(cipherState), new r(cipherState)};
        for (h pass : passes) {
            pass.ʿﹶ(null, null);
        }
        for (Field field : f.class.getDeclaredFields()) {
            System.out.println(field.getName() + "=" + field.getLong(cipherState));
        }
    }
}
