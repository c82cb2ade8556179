package com.calrino.sso.client.result;

import lombok.Data;

import java.io.Serializable;

/**
 * 授权服务器接口返回结果
 */
@Data
public class Result<T> implements Serializable {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 返回数据
     */
    private T data;
}
