/*
 * Holds the SSO client settings, injected from sso.* properties; a missing property becomes an
 * empty string, or false for the enabled flag. At startup, init requires the server address. When
 * SSO is enabled, init also fetches this client's details from the server and keeps the "data"
 * object of the response. Each URL getter whose property is empty builds a default from the server
 * address and stores it back in the field, so the first call fixes the value unless a setter
 * replaces it later. Redirect URI and scope fall back to the fetched details through getProp.
 */
package com.calrino.sso.client.properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calrino.sso.client.util.RestTemplateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * sso client配置
 */
@Component
public class SsoClientProperties {

    // 客户端信息
    private Map<String, Object> clientDetails;
    // 应用程序是否使用单点登录SSO
    @Value("${sso.enabled:false}")
    private Boolean enabled;
    // 认证服务端地址
    @Value("${sso.authorize_server:}")
    private String authorizeServer;
    // 客户端ID
    @Value("${sso.client_id:}")
    private String clientId;
    // 客户端密码
    @Value("${sso.client_secret:}")
    private String clientSecret;
    // 客户端回调地址，未配置时取客户端信息中的webServerRedirectUri
    @Value("${sso.redirect_uri:}")
    private String redirectUri;
    // 认证作用域，未配置时取客户端信息中的scope
    @Value("${sso.scope:}")
    private String scope;
    // 授权地址（获取Authorization Code）
    @Value("${sso.authorize_url:}")
    private String authorizeUrl;
    // 令牌地址
    @Value("${sso.token_url:}")
    private String tokenUrl;
    // 用户信息地址
    @Value("${sso.user_info_url:}")
    private String userInfoUrl;
    // 单点登出地址
    @Value("${sso.logout_url:}")
    private String logoutUrl;
    // 校验令牌地址
    @Value("${sso.check_token_url:}")
    private String checkTokenUrl;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getAuthorizeServer() {
        return authorizeServer;
    }

    public void setAuthorizeServer(String authorizeServer) {
        this.authorizeServer = authorizeServer;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getRedirectUri() {
        // If the details were not loaded or lack the key, getProp returns null and the field stays
        // empty. Each later call then tries the lookup again.
        if (StringUtils.isEmpty(redirectUri)) {
            redirectUri = getProp("webServerRedirectUri");
        }
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getScope() {
        if (StringUtils.isEmpty(scope)) {
            scope = getProp("scope");
        }
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getAuthorizeUrl() {
        if (StringUtils.isEmpty(authorizeUrl)) {
            // For example, server S and client C give
            // S/oauth/authorize?client_id=C&response_type=code.
            authorizeUrl = String.format("%s/oauth/authorize?client_id=%s&response_type=code", authorizeServer, clientId);
        }
        return authorizeUrl;
    }

    public void setAuthorizeUrl(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    public String getTokenUrl() {
        if (StringUtils.isEmpty(tokenUrl)) {
            tokenUrl = String.format("%s/oauth/token", authorizeServer);
        }
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getUserInfoUrl() {
        if (StringUtils.isEmpty(userInfoUrl)) {
            // String.replace swaps every "/uaa" in the server address for "/system". For example,
            // S/uaa becomes S/system/sysUser/remoteUserInfo.
            userInfoUrl = String.format("%s/sysUser/remoteUserInfo", authorizeServer.replace("/uaa", "/system"));
        }
        return userInfoUrl;
    }

    public void setUserInfoUrl(String userInfoUrl) {
        this.userInfoUrl = userInfoUrl;
    }

    public String getLogoutUrl() {
        if (StringUtils.isEmpty(logoutUrl)) {
            String encodedAuthorizeUrl = null;

            try {
                // The whole authorize URL is percent-encoded so that its "?", "&" and "=" travel
                // as the value of a single redirect_uri parameter. Calling getAuthorizeUrl means a
                // configured authorize URL is used here as well as the default.
                encodedAuthorizeUrl = URLEncoder.encode(getAuthorizeUrl(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            logoutUrl = String.format("%s/oauth/remove/token?redirect_uri=%s", authorizeServer, encodedAuthorizeUrl);
        }
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public String getCheckTokenUrl() {
        if (StringUtils.isEmpty(checkTokenUrl)) {
            checkTokenUrl = String.format("%s/oauth/check_token", authorizeServer);
        }
        return checkTokenUrl;
    }

    public void setCheckTokenUrl(String checkTokenUrl) {
        this.checkTokenUrl = checkTokenUrl;
    }

    @PostConstruct
    public void init() {
        // This check runs even when SSO is disabled, so a missing server address always stops bean
        // creation.
        if (StringUtils.isEmpty(authorizeServer)) {
            throw new RuntimeException("'authorizeServer' must be configured.");
        }

        if (enabled) {
            String response = RestTemplateUtil
                    .get(authorizeServer + "/clients/details/" + clientId, null, String.class);
            // An empty response leaves clientDetails null without an error, and the fallback
            // getters then return null. A non-empty response without a "data" object throws and
            // stops startup.
            if (!StringUtils.isEmpty(response)) {
                JSONObject jsonObject = JSON.parseObject(response);
                clientDetails = jsonObject.getObject("data", Map.class);
                if (clientDetails == null) {
                    throw new RuntimeException(String.format("Failed to get clientDetails with clientId: %s", clientId));
                }
            }
        }
    }

    private String getProp(String name) {
        // Returns null when no details were loaded, the key is absent, or its value is null. A
        // JSON array yields the text of its first element, and any other value yields its
        // toString.
        if(CollectionUtils.isEmpty(clientDetails)||!clientDetails.containsKey(name)){
            return null ;
        }else{
            Object value =clientDetails.get(name);
            if(Objects.isNull(value)){
                return null;
            }
            if(value instanceof  JSONArray){
                return  ((JSONArray)value).get(0).toString();
            }
            return value.toString();
        }
    }

}
