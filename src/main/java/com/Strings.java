package com;

public class Strings {
    public static String concat(String a, String b) {
        return a + b;
    }
}
