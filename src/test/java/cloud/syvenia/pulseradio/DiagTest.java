/*
 * Checks, through reflection on Diag's private buf and flush, that log lines are capped at 300,
 * are sent with the session cookie, survive a failed upload, and are dropped only after a 2xx.
 */
package cloud.syvenia.pulseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import org.junit.Test;

/** Job 16: log lines go to the server with the session cookie, kept until a 2xx. */
public class DiagTest extends AppTest {
    @Test
    public void linesAreKeptUntilAnUploadSucceedsAndAreBounded() throws Exception {
        Field field = Diag.class.getDeclaredField("buf");
        field.setAccessible(true);
        Collection<?> buf = (Collection<?>) field.get(null);
        Method flush = Diag.class.getDeclaredMethod("flush");
        flush.setAccessible(true);
        CookieManager.getInstance().setCookie(server.base, "session=abc");

        server.on("/api/diag", 500, "busy");
        for (int i = 0; i < 310; i++) Diag.log("PulseTest", "line " + i);
        assertEquals(300, buf.size());
        flush.invoke(null);
        assertTrue(server.last("POST /api/diag").startsWith("POST /api/diag session=abc {"));
        assertTrue(server.last("POST /api/diag").contains("line 309"));
        // A 500 answer leaves every line in place for the next flush.
        assertEquals(300, buf.size());

        server.on("/api/diag", 204, "");
        flush.invoke(null);
        assertEquals(0, buf.size());
    }
}
