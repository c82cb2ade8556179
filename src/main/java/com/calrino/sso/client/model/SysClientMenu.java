/*
 * Holds one menu record as a Lombok data bean for Jackson. The creation time is written and read
 * as a "yyyy-MM-dd HH:mm:ss" string, and it is left out of the output when null.
 */
package com.calrino.sso.client.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 权限功能菜单实体
 */
@Data
public class SysClientMenu implements Serializable {

    /**
     * 权限功能菜单编号 
     */
    private String gncdbh;

    private String yyxtbh;

    /**
     * "权限功能菜单名称"
     */
    private String gncdmc;

    /**
     * "功能说明"
     */
    private String gnsm;

    /**
     * "上级功能编号"
     */
    private String sjgnbh;

    private String gnsycjdm;

    private String sjaqyslb;

    private String zyzt;

    /**
     * 显示顺序
     */
    private Integer xssx;

    private String lydz;

    private String zjlj;

    private Integer sfwl;

    /**
     * "是否缓存"
     */
    private Integer sfhc;

    private String gncdlx;

    /**
     * "菜单图标"
     */
    private String gncdtb;

    /**
     * 创建人
     */
    private String cjrYhwybs;

    /**
     * 创建时间
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date cjsj;

    /**
     * Lombok skips generating a setter that already exists, so this one is used. Its annotation
     * makes Jackson parse incoming creation times with the same pattern used when writing them.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    public void setCjsj(Date cjsj) {
        this.cjsj = cjsj;
    }
}
