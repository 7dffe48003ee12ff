/*
 * Holds the row id that StoreMgr sets on insert and uses to pick the row on update.
 */
package com.brinotro.xdddev.yuan.entity;

import java.io.Serializable;

/**
 * 存在本地数据库里的实体，identity 是它的行号。
 */
public abstract class AbstractEntity implements Serializable {

    public long identity;
}
