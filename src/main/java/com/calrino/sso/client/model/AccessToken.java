package com.calrino.sso.client.model;

import lombok.Data;

import java.io.Serializable;

/**
 * 访问令牌（授权服务器令牌接口返回的data）
 */
@Data
public class AccessToken implements Serializable {

    /**
     * 访问令牌
     */
    private String access_token;

    /**
     * 令牌类型
     */
    private String token_type;

    /**
     * 刷新令牌
     */
    private String refresh_token;

    /**
     * 有效时长（秒）
     */
    private Long expires_in;

    /**
     * 认证作用域
     */
    private String scope;
}
