package com.calrino.sso.client.service;

import com.calrino.sso.client.model.AccessToken;
import com.calrino.sso.client.model.RemoteUserInfo;
import com.calrino.sso.client.result.Result;

import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;

/**
 * Client side of the single sign-on flow: browser redirects to the authorize and logout servers,
 * token requests, user info lookups with a local cache, and remote token checks. Getting user info
 * stores the result under its token string, so getLocalUser and removeLocalUser only see users
 * fetched that way.
 */
public interface SsoClientService {

    /**
     * 跳转到授权服务器单点登录。（省略倒返回地址和状态信息）
     * @param response 响应类
     */
    void redirectToAuthorizeServer(HttpServletResponse response);

    /**
     * 跳转到授权服务器单点登录。（可添加状态信息）
     * @param response 响应类
     * @param state 自定义状态信息
     */
    void redirectToAuthorizeServer(HttpServletResponse response,String state);

    /**
     * 跳转到退出登录服务器。
     * @param response 响应类
     */
    void redirectToLogout(HttpServletResponse response);

    /**
     * 跳转到退出登录服务器。（可设定token，方便授权服务器退出相应token的登录状态）
     * @param response 响应类
     * @param token 访问token
     */
    void redirectToLogout(HttpServletResponse response,String token);

    /**
     * 获取访问令牌
     * @param code 单点登录返回的code值
     * @return 访问令牌
     * @throws UnsupportedEncodingException
     */
    Result<AccessToken> getAccessToken(String code) throws UnsupportedEncodingException;

    /**
     * 根据token获取远程用户信息（登录用户）,并且缓存
     * @param accessToken 访问令牌
     * @return 远程用户信息
     * @throws UnsupportedEncodingException
     */
    RemoteUserInfo getRemoteUserInfo(AccessToken accessToken) throws UnsupportedEncodingException;

    /**
     * 根据token获取缓冲客户端用户信息（登录用户）
     * @param accessToken 访问令牌
     * @return RemoteUserInfo 远程用户
     */
    RemoteUserInfo getLocalUser(String accessToken);

    /**
     * 删除缓存的用户信息
     * @param accessToken 访问令牌
     * @return 被删除的用户信息
     */
    RemoteUserInfo removeLocalUser(String accessToken);

    /**
     * 远程检测Token的有效性
     * @param accessToken 访问令牌
     * @return boolean 是否有效 true:有效；fale:无效
     */
    boolean checkToken(String accessToken);


    /**
     * refresh_token刷新函数
     * @param refreshToken 刷新token
     * @return Result<AccessToken> 返回
     * @throws UnsupportedEncodingException
     */
    Result<AccessToken> refreshToken(String refreshToken) throws UnsupportedEncodingException;
}
