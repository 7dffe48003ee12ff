/*
 * Serializable record of a server album: its id, owner, name, item count and type.
 */
package com.brinotro.xdddev.yuan.entity;

import java.io.Serializable;

/**
 * 服务器上的相册。
 */
public class Album implements Serializable {

    public String id;
    public String owner;
    public String name;
    public int count;
    public int type;
}
