/*
 * Tests L's output through Robolectric's ShadowLog: how values are joined into one message under
 * L.TAG, and that L.SHOW = false silences d and t but not dd.
 */
package cn.renrador.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LTest {
    @After
    public void show() {
        // SHOW is static, and showFalseSilencesDAndTOnly clears it, so each test restores it to
        // keep later tests logging.
        L.SHOW = true;
    }

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag(L.TAG);
    }

    @Test
    public void logsJoinedValuesUnderTag() {
        L.d("a", 1, null);
        L.t(new int[]{1, 2}, Arrays.asList("x", "y"));
        L.dd((Object) null);

        assertEquals(3, logs().size());
        // Each value gets a ", " prefix, and null prints as "null".
        assertEquals(", a, 1, null", logs().get(0).msg);
        // t expands arrays and lists as "[ , a, b ]"; only the end is checked because text comes
        // before the colon.
        assertTrue(logs().get(1).msg, logs().get(1).msg.endsWith(":[ , 1, 2 ][ , x, y ]"));
        // dd with a single null logs plain "null", with no leading comma.
        assertEquals("null", logs().get(2).msg);
    }

    @Test
    public void showFalseSilencesDAndTOnly() {
        L.SHOW = false;
        L.d("a");
        L.t("b");
        L.dd("c", 3);

        assertEquals(1, logs().size());
        assertEquals(", c, 3", logs().get(0).msg);
    }
}
