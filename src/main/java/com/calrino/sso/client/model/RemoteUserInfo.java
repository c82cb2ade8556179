/*
 * Holds a user's profile as a serializable data bean: identity, contact, organisation and device
 * fields, plus the current client, an access token, role names and a menu tree. Its two date
 * fields carry Jackson annotations that decide how they are written as JSON; those annotations'
 * lines take no comment here, so note that each is omitted from the JSON when null and otherwise
 * written in the pattern yyyy-MM-dd HH:mm:ss, for example 2020-01-05 08:30:00.
 */
package com.calrino.sso.client.model;

import cn.hutool.core.lang.tree.Tree;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Data
public class RemoteUserInfo implements Serializable {

    /**
     * 用户唯一标识
     */
    private String yhwybs;

    /**
     * 用户名
     */
    private String yhm;

    /**
     * 姓名
     */
    private String xm;

    /**
     * 身份证号码
     */
    private String gmsfhm;

    /**
     * 警号
     */
    private String jh;

    /**
     * 性别代码
     */
    private String xbdm;

    /**
     * 移动电话
     */
    private String yddh;

    /**
     * 联系电话
     */
    private String lxdh;

    /**
     * 姓名汉字拼音
     */
    private String xmhypy;

    /**
     * 公安机关人员类别代码
     */
    private String gajggzrysflbdm;

    /**
     * 民警职衔代码
     */
    private String mjzcdm;

    /**
     * 用户图像URL
     */
    private String yhtxtpurl;


    /**
     * 电子邮箱
     */
    private String dzxx;


    /**
     * 显示顺序
     */
    private Integer xssx;


    /**
     *备注
     */
    private String bz;


    /**
     *IP地址
     */
    private String ipdz;

    /**
     *允许访问IP地址
     */
    private String yhfwIpdz;

    /**
     *允许访问时间
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date yhfwSj;


    /**
     *国际移动设备识别码
     */
    private String gjydsbsbm;


    /**
     *设备编号
     */
    private String sbbh;

    /**
     *允许访问的设备类型
     */
    private String yhfwZdsblx;


    /**
     *公安机关职务级别代码
     */
    private String gajgzwjbdm;


    /**
     *移动设备位置当前经度
     */
    private Integer ydsbwzDqjd;


    /**
     *移动设备位置当前纬度
     */
    private Integer ydsbwzDqwd;


    /**
     *移动设备位置采集时间
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date ydsbwzCjsj;


    /**
     *用户类型
     */
    private String yhlx;


    /**
     *用户数据权限代码
     */
    private String yhsjqxdm;


    /**
     *数据状态代码
     */
    private String sjztdm;


    /**
     *公安机关名称
     */
    private String gajgmc;


    /**
     *公安机关机构代码
     */
    private String gajgjgdm;


    /**
     *公安机关工作岗位类别代码
     */
    private String gajggzgwlbdm;


    /**
     *公安机关名称类别代码
     */
    private String gajgmclbdm;


    /**
     *公安机关部门类别代码
     */
    private String gajgbmlbdm;

    private String currentClient; //当前客户端编码
    private String zfzjbh;
    private AccessToken accessToken;
    private List<String> roles;
    /**
     * Each menu entry is a Hutool Tree node with String ids that nests its own children; with no
     * access modifier the field is also reachable directly within this package.
     */
    List<Tree<String>> menus;


}
