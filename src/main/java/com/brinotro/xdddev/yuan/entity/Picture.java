/*
 * Holds the URL of one system-provided cover image.
 */
package com.brinotro.xdddev.yuan.entity;

/**
 * 系统提供的封面图片。
 */
public class Picture extends AbstractEntity {

    public String url;
}
