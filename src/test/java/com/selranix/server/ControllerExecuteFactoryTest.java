/*
 * Calls executeMethod on a plain controller object and checks how string parameters become the
 * declared argument types: String, int and Long are converted, a missing Integer arrives as null,
 * and an unsupported Date throws.
 */
package com.selranix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selranix.masr.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ControllerExecuteFactoryTest {
    public static class TestController {
        public R echo(@Parameter("name") String name, @Parameter("count") int count,
                      @Parameter("limit") Long limit, @Parameter("missing") Integer missing) {
            return R.success(name + "," + count + "," + limit + "," + missing);
        }

        public R since(@Parameter("date") Date date) {
            return R.success();
        }
    }

    private final TestController controller = new TestController();

    @Before
    public void attachApp() {
        // get() builds the activity without running onCreate, so the static field is set without
        // starting a server on port 8080.
        MainActivity.activity = Robolectric.buildActivity(MainActivity.class).get();
    }

    /**
     * Finds a method by name only, which works because TestController has no overloads.
     */
    private static Method method(String name) {
        for (Method m : TestController.class.getMethods()) {
            if (m.getName().equals(name)) return m;
        }
        throw new AssertionError(name);
    }

    @Test
    public void parametersAreConvertedByType() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "ab");
        params.put("count", "3");
        params.put("limit", "7");
        R r = ControllerExecuteFactory.getFactory().executeMethod(controller, method("echo"), params);
        // Each value is converted to its parameter's type; missing has no entry, so the Integer
        // argument is null and prints as null.
        assertEquals("ab,3,7,null", r.getMessage());
    }

    @Test
    public void postBodyParametersReachTheMethod() throws Exception {
        // name comes from the query string, and count and limit from the 15-byte body, so the
        // parameter map merges both.
        String post = "POST /Test/echo?name=q HTTP/1.1\r\nContent-Length: 15\r\n\r\ncount=4&limit=9";
        HttpRequest request = new HttpRequest(new ByteArrayInputStream(post.getBytes(StandardCharsets.UTF_8)));
        R r = ControllerExecuteFactory.getFactory().executeMethod(controller, method("echo"), request.getParameterMap());
        assertEquals("q,4,9,null", r.getMessage());
    }

    @Test
    public void unsupportedTypeIsAnError() {
        Map<String, String> params = new HashMap<>();
        // since takes a Date, which the factory does not convert, so the call throws.
        params.put("date", "2026");
        assertThrows(Exception.class,
                () -> ControllerExecuteFactory.getFactory().executeMethod(controller, method("since"), params));
    }
}
