/*
 * Holds one error message string as its only field.
 */
package com.brinotro.xdddev.yuan.newadd.bean;

public class ErrorBean {
    public String error;
}
