package com.seldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.seldato.services.AuthenticationService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the service calls the screens use, each answered by the stand-in and parsed. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    @Test
    public void signUpThenLoginOverHttps() throws Exception {
        String name = StandIn.unique("u");
        Map<String, Object> created = StandIn.signUp(name + "@mail.example", name, "secret-pass");
        assertNotNull(created.get("userId"));

        AuthenticationService auth = new AuthenticationService();
        AtomicReference<String> status = new AtomicReference<>();
        AtomicReference<Map<String, Object>> values = new AtomicReference<>();
        auth.setCallback(new AuthenticationServiceResponse() {
            @Override
            public void onTaskComplete(String methodName, Map<String, Object> params) {
                values.set(params);
                status.set(methodName);
            }
        });
        auth.login(name + "@mail.example", "secret-pass");
        StandIn.await(() -> status.get() != null);
        assertEquals("AUTHENTICATION_VALID", status.get());
        assertEquals(created.get("userId"), values.get().get("AccountId"));
    }
}
