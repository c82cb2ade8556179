/*
 * Acts as the client side of an OAuth2-style authorization-code flow against a server whose URLs
 * and client credentials all come from the injected SsoClientProperties. The browser is first
 * redirected to the authorize URL, and the returned code is traded for an AccessToken at the token
 * URL. That token is then used to fetch the user profile. getRemoteUserInfo stores the profile in
 * the shared static map under the raw access-token string, which getLocalUser and removeLocalUser
 * later read and clear. checkToken asks the server whether a token string is still active, and
 * refreshToken trades a refresh token for a new AccessToken.
 */
package com.calrino.sso.client.service.impl;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calrino.sso.client.model.AccessToken;
import com.calrino.sso.client.model.RemoteUserInfo;
import com.calrino.sso.client.properties.SsoClientProperties;
import com.calrino.sso.client.result.Result;
import com.calrino.sso.client.service.SsoClientService;
import com.calrino.sso.client.util.RestTemplateUtil;
import com.calrino.sso.client.util.UrlUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.RestTemplate;

@Component
public class SsoClientServiceImpl implements SsoClientService {

    /**
     * Static, so every instance shares this one cache. It is synchronized, as request threads use it
     * at once, and entries leave only through removeLocalUser.
     */
    private final static Map<String, RemoteUserInfo> localTokenMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Injected by the Spring container, so methods that read configuration need an instance the
     * container created.
     */
    @Autowired
    private SsoClientProperties ssoClientProperties;

    @Override
    public void redirectToAuthorizeServer(HttpServletResponse response) {
        // 跳转到认证服务器进行登录
        try {
            response.sendRedirect(ssoClientProperties.getAuthorizeUrl());
        } catch (IOException e) {
            // Wrapping the IOException as unchecked lets every redirect method keep a signature
            // with no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void redirectToAuthorizeServer(HttpServletResponse response, String state) {
        // 跳转到认证服务器进行登录
        try {
            String authorizeUrl=ssoClientProperties.getAuthorizeUrl();
            // Only null skips the parameter, so an empty state string is still appended.
            if(state!=null)
                authorizeUrl= UrlUtils.appendParam(authorizeUrl,"state",state);
            response.sendRedirect(authorizeUrl);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void redirectToLogout(HttpServletResponse response) {
        try {
            response.sendRedirect(ssoClientProperties.getLogoutUrl());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void redirectToLogout(HttpServletResponse response, String token) {
        try {
            String logoutUrl=ssoClientProperties.getLogoutUrl();
            // Only null skips the parameter, so an empty token string is still appended as
            // access_token.
            if(token!=null)
                logoutUrl= UrlUtils.appendParam(logoutUrl,"access_token",token);
            response.sendRedirect(logoutUrl);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Result<AccessToken> getAccessToken(String code) throws UnsupportedEncodingException {
        //Authorization: basic Base64(ClientId:ClientSecret)
        String auth = String.format("%s:%s", ssoClientProperties.getClientId(), ssoClientProperties.getClientSecret());
        // Client id "app" with secret "pw" encodes to "YXBwOnB3", giving the header value "Basic
        // YXBwOnB3".
        byte[] authBytes = auth.getBytes("UTF-8");
        String base64Auth = Base64.getEncoder().encodeToString(authBytes);
        String authorization = "Basic " + base64Auth;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorization);

        // The MultiValueMap body is sent by RestTemplate as an application/x-www-form-urlencoded
        // form.
        MultiValueMap<String, String> param = new LinkedMultiValueMap<>();
        param.add("code", code);
        param.add("grant_type", "authorization_code");
        param.add("redirect_uri", ssoClientProperties.getRedirectUri());
        param.add("scope", ssoClientProperties.getScope());

        // Because Result is passed as a raw class, its data field arrives as a generic map and not
        // as an AccessToken.
        Result result = RestTemplateUtil.post(ssoClientProperties.getTokenUrl(), param, headers, Result.class);
        if (result.isSuccess()) {
            LinkedHashMap map = (LinkedHashMap) result.getData();
            // The map is serialized back to JSON and parsed again so that its fields land in a
            // typed AccessToken. The same Result object is returned with the typed data swapped
            // in.
            AccessToken accessToken = JSON.parseObject(JSON.toJSONString(map), AccessToken.class);
            result.setData(accessToken);
        }

        return result;
    }

    @Override
    public Result<AccessToken> refreshToken(String token) throws UnsupportedEncodingException {
        //Authorization: basic Base64(ClientId:ClientSecret)
        String auth = String.format("%s:%s", ssoClientProperties.getClientId(), ssoClientProperties.getClientSecret());
        byte[] authBytes = auth.getBytes("UTF-8");
        String base64Auth = Base64.getEncoder().encodeToString(authBytes);
        String authorization = "Basic " + base64Auth;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorization);

        MultiValueMap<String, String> param = new LinkedMultiValueMap<>();
        // A refresh sends no redirect_uri, but it uses the same Basic client authentication and
        // the same token URL as the code exchange.
        param.add("refresh_token", token);
        param.add("grant_type", "refresh_token");
        param.add("scope", ssoClientProperties.getScope());

        Result result = RestTemplateUtil.post(ssoClientProperties.getTokenUrl(), param, headers, Result.class);
        if (result.isSuccess()) {
            LinkedHashMap map = (LinkedHashMap) result.getData();
            AccessToken accessToken = JSON.parseObject(JSON.toJSONString(map), AccessToken.class);
            result.setData(accessToken);
        }

        return result;
    }


    @Override
    public RemoteUserInfo getRemoteUserInfo(AccessToken accessToken) {

        // The cache key is this string, so later lookups must pass the raw access_token value.
        String token = accessToken.getAccess_token();

        // 根据token获取远程用户信息
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + token);
        HttpEntity<String> entity = new HttpEntity<>(headers);
        // This is a plain RestTemplate with default settings, so an error status throws before the
        // body is read.
        ResponseEntity<Object> response = restTemplate.exchange(ssoClientProperties.getUserInfoUrl(),
                HttpMethod.GET, entity, Object.class);
        LinkedHashMap linkedHashMap = (LinkedHashMap) response.getBody();
        // The body map is written out with fastjson and read back with hutool to fill
        // RemoteUserInfo.
        RemoteUserInfo userInfo = JSONUtil.toBean(JSONObject.toJSONString(linkedHashMap), RemoteUserInfo.class);
        userInfo.setAccessToken(accessToken);

        // 缓存用户信息
        localTokenMap.put(token, userInfo);

        return userInfo;
    }

    @Override
    public RemoteUserInfo getLocalUser(String accessToken) {
        // Reads only the local cache, so it returns null for any token never fetched or already
        // removed, and the server is not contacted.
        return localTokenMap.get(accessToken);
    }

    @Override
    public RemoteUserInfo removeLocalUser(String accessToken) {
        return localTokenMap.remove(accessToken);
    }

    @Override
    public boolean checkToken(String accessToken) {

        MultiValueMap<String, String> param = new LinkedMultiValueMap<>();
        // No headers are passed to the call below, so the request carries the token only as a form
        // field.
        param.add("token", accessToken);

        try {
            Map<String, ?> result = RestTemplateUtil.post(ssoClientProperties.getCheckTokenUrl(), param, null, LinkedHashMap.class);
            // A response of {"active":true} gives true, while {"active":false} or {} gives false.
            return !ObjectUtils.isEmpty(result.get("active")) && (Boolean) result.get("active");
        } catch (Exception e) {
            // These two server messages mean the token is unknown or expired, so they count as
            // invalid. Any other failure is rethrown with its message text.
            if (e.getMessage().contains("Token was not recognised") || e.getMessage().contains("Token has expired")) {
                return false;
            } else {
                throw new RuntimeException(e.getMessage());
            }
        }
    }
}
