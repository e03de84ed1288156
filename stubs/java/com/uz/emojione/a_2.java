/*
 * Stand-in for the class of the same name in the com.uz.emojione JavaFX emoji library (EmojiOneJava),
 * which no registry serves. Only the member the program calls: c, the emoji's Unicode code points as
 * lower-case hex joined by '-' (e.g. "1f600" or "1f469-200d-1f4bb").
 */
package com.uz.emojione;

public class a_2 {

    public final String c;

    public a_2(String c) {
        this.c = c;
    }
}
