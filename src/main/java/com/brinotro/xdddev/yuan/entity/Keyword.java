/*
 * Holds one search suggestion string.
 */
package com.brinotro.xdddev.yuan.entity;

/**
 * 搜索提示词。
 */
public class Keyword {

    public String keyword;
}
