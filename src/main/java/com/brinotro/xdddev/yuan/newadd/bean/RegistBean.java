/*
 * Holds a user ID, flag, token and numeric code as public fields.
 */
package com.brinotro.xdddev.yuan.newadd.bean;

public class RegistBean {


    public String userID;
    public String flag;
    public String token;

    public int code;


}
