/*
 * Gson model for the list of items the user commented on or talked about; field names, including
 * ID and mainPage, must match the JSON keys.
 */
package com.brinotro.xdddev.yuan.toy.bean;

import java.util.ArrayList;

/**
 * 我评论过或沟通过的玩具、书：每项是那件东西（ID、主图、标题、价格）和我最近一次评论或沟通的时间
 */
public class ToyCommentListBean {

    public int code;
    public ArrayList<Info> items;

    public static class Info {
        public String ID;
        public String mainPage;
        public String twjTitle;
        public String salePrice;
        public String origPrice;
        public String publishTime;
    }
}
