package com.calrino.sso.client;

import com.calrino.sso.client.model.AccessToken;
import com.calrino.sso.client.model.RemoteUserInfo;
import com.calrino.sso.client.properties.SsoClientProperties;
import com.calrino.sso.client.result.Result;
import com.calrino.sso.client.service.SsoClientService;
import com.calrino.sso.client.util.RestTemplateUtil;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job of the library, through a Spring context that scans it as an application does,
 * against the stand-in authorization server in stubs/, started here on a free port.
 */
class SsoClientServiceTest {

    static Process server;
    static String base;
    static AnnotationConfigApplicationContext context;
    static SsoClientService service;

    @Configuration
    @ComponentScan("com.calrino.sso.client")
    static class App {
    }

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/SsoServer.java", String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (i > 300 || !server.isAlive()) throw new IllegalStateException("stand-in did not start", e);
                Thread.sleep(100);
            }
        }
        base = "http://localhost:" + port;
        context = context(base + "/uaa", "example-client");
        service = context.getBean(SsoClientService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        server.destroy();
    }

    static AnnotationConfigApplicationContext context(String authorizeServer, String clientId) {
        Map<String, Object> props = new HashMap<>();
        props.put("sso.enabled", "true");
        props.put("sso.authorize_server", authorizeServer);
        props.put("sso.client_id", clientId);
        props.put("sso.client_secret", "example-secret");
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("sso", props));
        ctx.register(App.class);
        ctx.refresh();
        return ctx;
    }

    /** Signs in at the stand-in as the browser would and returns the code from its redirect. */
    static String code(String user) throws Exception {
        String url = context.getBean(SsoClientProperties.class).getAuthorizeUrl() + "&username=" + user;
        HttpResponse<String> res = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        String location = res.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith("http://localhost:8080/callback?code="), location);
        return location.substring(location.indexOf("code=") + 5);
    }

    static AccessToken login(String user) throws Exception {
        Result<AccessToken> result = service.getAccessToken(code(user));
        assertTrue(result.isSuccess());
        return result.getData();
    }

    @Test
    void startupReadsClientDetailsAndDerivesUrls() {
        SsoClientProperties p = context.getBean(SsoClientProperties.class);
        assertEquals("http://localhost:8080/callback", p.getRedirectUri());
        assertEquals("all", p.getScope());
        assertEquals(base + "/uaa/oauth/authorize?client_id=example-client&response_type=code", p.getAuthorizeUrl());
        assertEquals(base + "/uaa/oauth/token", p.getTokenUrl());
        assertEquals(base + "/system/sysUser/remoteUserInfo", p.getUserInfoUrl());
        assertEquals(base + "/uaa/oauth/check_token", p.getCheckTokenUrl());

        Exception noServer = assertThrows(Exception.class, () -> context("", "example-client"));
        assertEquals("'authorizeServer' must be configured.", NestedExceptionUtils.getMostSpecificCause(noServer).getMessage());
        Exception unknown = assertThrows(Exception.class, () -> context(base + "/uaa", "nobody"));
        assertEquals("Failed to get clientDetails with clientId: nobody", NestedExceptionUtils.getMostSpecificCause(unknown).getMessage());

        MultiValueMap<String, Object> query = new LinkedMultiValueMap<>();
        query.add("client_id", "example-client");
        query.add("response_type", "code");
        query.add("state", "a b&c");
        String form = RestTemplateUtil.get(base + "/uaa/oauth/authorize", query, String.class);
        assertTrue(form.contains("name=\"state\" value=\"a b&amp;c\""), form);
    }

    @Test
    void loginRedirectsToAuthorizeServer() {
        MockHttpServletResponse plain = new MockHttpServletResponse();
        service.redirectToAuthorizeServer(plain);
        assertEquals(base + "/uaa/oauth/authorize?client_id=example-client&response_type=code", plain.getRedirectedUrl());

        MockHttpServletResponse withState = new MockHttpServletResponse();
        service.redirectToAuthorizeServer(withState, "a b&c");
        assertEquals(plain.getRedirectedUrl() + "&state=a+b%26c", withState.getRedirectedUrl());
    }

    @Test
    void codeIsExchangedForTokenOnce() throws Exception {
        String code = code("alice");
        Result<AccessToken> first = service.getAccessToken(code);
        assertTrue(first.isSuccess());
        assertNotNull(first.getData().getAccess_token());
        assertNotNull(first.getData().getRefresh_token());
        assertFalse(service.getAccessToken(code).isSuccess());
    }

    @Test
    void userInfoIsFetchedAndCached() throws Exception {
        AccessToken token = login("bob");
        RemoteUserInfo user = service.getRemoteUserInfo(token);
        assertEquals("bob", user.getYhm());
        assertEquals(2, user.getMenus().size());
        assertNotNull(user.getYhfwSj());
        assertSame(user, service.getLocalUser(token.getAccess_token()));
        assertSame(user, service.removeLocalUser(token.getAccess_token()));
        assertNull(service.getLocalUser(token.getAccess_token()));
    }

    @Test
    void tokenIsCheckedRemotely() throws Exception {
        assertTrue(service.checkToken(login("carol").getAccess_token()));
        assertFalse(service.checkToken("no-such-token"));
    }

    @Test
    void refreshReplacesAccessToken() throws Exception {
        AccessToken old = login("dave");
        Result<AccessToken> refreshed = service.refreshToken(old.getRefresh_token());
        assertTrue(refreshed.isSuccess());
        assertTrue(service.checkToken(refreshed.getData().getAccess_token()));
        assertFalse(service.checkToken(old.getAccess_token()));
    }

    @Test
    void logoutRedirectsToLogoutServer() {
        String logout = base + "/uaa/oauth/remove/token?redirect_uri="
                + "http%3A%2F%2Flocalhost%3A" + base.substring(base.lastIndexOf(':') + 1)
                + "%2Fuaa%2Foauth%2Fauthorize%3Fclient_id%3Dexample-client%26response_type%3Dcode";
        MockHttpServletResponse plain = new MockHttpServletResponse();
        service.redirectToLogout(plain);
        assertEquals(logout, plain.getRedirectedUrl());

        MockHttpServletResponse withToken = new MockHttpServletResponse();
        service.redirectToLogout(withToken, "t1");
        assertEquals(logout + "&access_token=t1", withToken.getRedirectedUrl());
    }
}
