package cn.renrador.client.util;

public class Tools {
    // Current time in whole seconds, as a string
    public static String getTimeMillis() {
        Long currentMillis = System.currentTimeMillis();
        // Integer division truncates, so 12345 ms gives "12".
        Long seconds = currentMillis / 1000;
        return String.valueOf(seconds);
    }
}
