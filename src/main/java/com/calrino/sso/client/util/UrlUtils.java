package com.calrino.sso.client.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL工具类
 */
public class UrlUtils {

    /**
     * 在地址后追加参数，参数值按UTF-8编码
     *
     * @param url   地址
     * @param name  参数名
     * @param value 参数值
     * @return 追加参数后的地址
     */
    public static String appendParam(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
