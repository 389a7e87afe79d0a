package cn.renrador.client.util;

public class Tools {
    // Current time in whole seconds, as a string
    public static String getTimeMillis() {
        Long curretTime = System.currentTimeMillis();
        // Integer division truncates, so 12345 ms gives "12".
        Long reMtime = curretTime / 1000;
        return String.valueOf(reMtime);
    }
}
