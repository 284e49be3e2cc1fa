package com.melsalia.free.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import com.melsalia.free.TestHost;
import com.melsalia.free.mobile.WebServiceRequest.METHOD;
import com.melsalia.free.mobile.WebServiceRequest.PROTOCOL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceRequestTest {
    private static final String WS = "http://www.voip-service.example/zona_privada/ws4/";
    private static final String PROVIDER = "http://www.voip-provider.example/zona_privada/ws4/";

    @Before
    public void startServer() {
        ProviderServer.start();
        ProviderServer.reset();
    }

    @After
    public void stopServer() {
        ProviderServer.stop();
    }

    private static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void getAndPostCarryEncryptedAndPlainFields() throws Exception {
        ProviderServer.Account ana = ProviderServer.createAccount("34611111111", "ana@example.com");
        ProviderServer.createAccount("34622222222", "bea@example.com");

        ArrayList<String> credit = new WebServiceRequest(WS, map("bee", ana.beeNumber, "pass", ana.password),
                map("lang", "es_ES", "trp", "t"), PROTOCOL.HTTP, METHOD.GET, false).doRequest();
        assertEquals(ana.credit, Double.parseDouble(credit.get(0)), 0.001);
        assertEquals(ana.currencySymbol, credit.get(1));

        ArrayList<String> members = new WebServiceRequest(WS + "amigos.php", map("bee", ana.beeNumber, "pass", ana.password),
                map("telf", "34622222222,34633333333"), PROTOCOL.HTTP, METHOD.POST, false).doRequest();
        assertEquals(List.of("34622222222"), members);

        ArrayList<String> wrongPassword = new WebServiceRequest(WS, map("bee", ana.beeNumber, "pass", "nope"),
                null, PROTOCOL.HTTP, METHOD.GET, false).doRequest();
        assertTrue(wrongPassword.isEmpty() || wrongPassword.get(0).isEmpty());
    }

    @Test
    public void decryptedAnswerSplitsIntoLines() throws Exception {
        HashMap<String, String> phone = map("telf", "34611111111", "email", "ana@example.com", "tok", "");
        assertEquals("1", new WebServiceRequest(PROVIDER + "send_sms.php", phone, map("lang", "es"), PROTOCOL.HTTP,
                METHOD.GET, false).doRequest().get(0));
        String sms = ProviderServer.outbox().get(0);
        String code = sms.substring(sms.length() - 4);

        ArrayList<String> wrong = new WebServiceRequest(PROVIDER + "valida_sms_cp.php",
                map("telf", "34611111111", "email", "ana@example.com", "cod", "0000".equals(code) ? "1111" : "0000"),
                null, PROTOCOL.HTTP, METHOD.GET, true).doRequest();
        assertEquals(List.of("0"), wrong);

        ArrayList<String> account = new WebServiceRequest(PROVIDER + "valida_sms_cp.php",
                map("telf", "34611111111", "email", "ana@example.com", "cod", code), null, PROTOCOL.HTTP, METHOD.GET, true)
                .doRequest();
        ProviderServer.Account created = ProviderServer.account("34611111111");
        assertEquals(List.of(created.beeNumber, created.password), account);
    }

    @Test
    public void imageRequestDecodesTheCaptcha() throws Exception {
        Bitmap captcha = new WebServiceRequest(WS + "secure.php", map("telf", "34611111111", "email", "ana@example.com"),
                null, PROTOCOL.HTTP, METHOD.GET, false).doImageRequest();
        assertNotNull(captcha);
        assertTrue(captcha.getWidth() > 0);
    }

    @Test
    public void taskHandsTheLinesToRunOnTheMainThread() throws Exception {
        final List<ArrayList<String>> answers = new ArrayList<ArrayList<String>>();
        final List<Thread> threads = new ArrayList<Thread>();
        new WebServiceRequestTask().execute(new WebServiceRequest(WS + "banner.php", null, map("lang", "es"),
                PROTOCOL.HTTP, METHOD.GET, false) {
            @Override
            public void run(ArrayList<String> response) {
                answers.add(response);
                threads.add(Thread.currentThread());
            }
        });
        TestHost.waitFor(() -> !answers.isEmpty());
        assertTrue(answers.get(0).size() > 0);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        ProviderServer.stop();
        answers.clear();
        new WebServiceRequestTask().execute(new WebServiceRequest(WS + "banner.php", null, null,
                PROTOCOL.HTTP, METHOD.GET, false) {
            @Override
            public void run(ArrayList<String> response) {
                answers.add(response);
            }
        });
        TestHost.waitFor(() -> !answers.isEmpty());
        assertTrue(answers.get(0).isEmpty());
    }
}
