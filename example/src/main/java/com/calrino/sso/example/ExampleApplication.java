package com.calrino.sso.example;

import com.calrino.sso.client.model.AccessToken;
import com.calrino.sso.client.model.RemoteUserInfo;
import com.calrino.sso.client.result.Result;
import com.calrino.sso.client.service.SsoClientService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：登录、回调、退出等处理各调用一次SsoClientService
 */
@SpringBootApplication(scanBasePackages = {"com.calrino.sso.example", "com.calrino.sso.client"})
@RestController
public class ExampleApplication {

    @Autowired
    private SsoClientService ssoClientService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/login")
    public void login(HttpServletResponse response, @RequestParam(required = false) String state) {
        if (state == null) {
            ssoClientService.redirectToAuthorizeServer(response);
        } else {
            ssoClientService.redirectToAuthorizeServer(response, state);
        }
    }

    @GetMapping("/callback")
    public Object callback(@RequestParam String code) throws UnsupportedEncodingException {
        Result<AccessToken> result = ssoClientService.getAccessToken(code);
        return result.isSuccess() ? ssoClientService.getRemoteUserInfo(result.getData()) : result;
    }

    @GetMapping("/user")
    public RemoteUserInfo user(@RequestParam String token) {
        return ssoClientService.getLocalUser(token);
    }

    @GetMapping("/check")
    public boolean check(@RequestParam String token) {
        return ssoClientService.checkToken(token);
    }

    @GetMapping("/refresh")
    public Result<AccessToken> refresh(@RequestParam("refresh_token") String refreshToken) throws UnsupportedEncodingException {
        return ssoClientService.refreshToken(refreshToken);
    }

    @GetMapping("/logout")
    public void logout(HttpServletResponse response, @RequestParam(required = false) String token) {
        if (token == null) {
            ssoClientService.redirectToLogout(response);
        } else {
            ssoClientService.removeLocalUser(token);
            ssoClientService.redirectToLogout(response, token);
        }
    }
}
