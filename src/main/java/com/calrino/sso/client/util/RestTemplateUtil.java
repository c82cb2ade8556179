/*
 * Static helpers send one GET or POST each through a newly built RestTemplate whose string
 * converter defaults to UTF-8. get puts its params into the URL, and post sends its body as given
 * with optional headers. The default error handler throws on 4xx and 5xx statuses. Of the statuses
 * that get through, only 200 yields the body; others, such as 201 or 204, yield null.
 */
package com.calrino.sso.client.util;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Http请求获取数据工具类
 */
public class RestTemplateUtil {
    /**
     * get方式请求
     *
     * @param url          请求地址
     * @param params       请求参数
     * @param responseType 返回值类型
     * @param <T>          泛型
     * @return 返回值
     */
    public static <T> T get(String url, MultiValueMap<String, Object> params, Class<T> responseType) {
        // The params are appended to the URL as an encoded query string; a GET carries no body.
        if (params != null) {
            for (Map.Entry<String, List<Object>> param : params.entrySet()) {
                for (Object value : param.getValue()) {
                    // Each value of a key is appended in turn, so a key holding two values is
                    // added twice.
                    url = UrlUtils.appendParam(url, param.getKey(), String.valueOf(value));
                }
            }
        }
        RestTemplate restTemplate = getRestTemplate("UTF-8");
        // Passing a URI keeps the built URL exactly as it is, where a String would first be
        // expanded as a URI template. The null entity means the request has no headers and no
        // body.
        ResponseEntity<T> responseEntity = restTemplate.exchange(URI.create(url), HttpMethod.GET, null, responseType);
        if (responseEntity.getStatusCode() == HttpStatus.OK) {
            return responseEntity.getBody();
        }
        return null;
    }

    /**
     * post方式请求
     *
     * @param url          请求地址
     * @param body         请求主体
     * @param headers      请求headers头
     * @param responseType 返回值类型
     * @param <T>          泛型
     * @return 返回值
     */
    public static <T> T post(String url, Object body, Map<String, String> headers, Class<T> responseType) {
        RestTemplate restTemplate = getRestTemplate("UTF-8");
        HttpHeaders httpHeaders = null;
        // A null or empty map leaves httpHeaders null, so the request goes out with no extra
        // headers.
        if (!CollectionUtils.isEmpty(headers)) {
            httpHeaders = new HttpHeaders();
            for (String name : headers.keySet()) {
                httpHeaders.set(name, headers.get(name));
            }
        }
        // The converter is chosen from the body's type, so a MultiValueMap is posted as a form.
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(body, httpHeaders), responseType);
        if (responseEntity.getStatusCode() == HttpStatus.OK) {
            return responseEntity.getBody();
        }
        return null;
    }

    /**
     * 获取restTemplate对象
     *
     * @param charset 编码
     * @return restTemplate对象
     */
    private static RestTemplate getRestTemplate(String charset) {
        // A fresh instance on every call means the charset change never touches a shared
        // RestTemplate.
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> list = restTemplate.getMessageConverters();
        for (HttpMessageConverter<?> httpMessageConverter : list) {
            // Only the first StringHttpMessageConverter found is changed; its default charset
            // applies to text whose content type names none.
            if (httpMessageConverter instanceof StringHttpMessageConverter) {
                ((StringHttpMessageConverter) httpMessageConverter).setDefaultCharset(Charset.forName(charset));
                break;
            }
        }
        return restTemplate;
    }

}
