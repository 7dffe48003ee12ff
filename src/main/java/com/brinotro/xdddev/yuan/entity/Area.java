package com.brinotro.xdddev.yuan.entity;

/**
 * 地区：省份（pcode 为空）或城市（pcode 为所在省份的 code）。
 */
public class Area {

    public String code;
    public String name;
    public String pcode;
}
