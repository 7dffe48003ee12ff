/*
 * Gson model for toy service responses; one class covers the list (items) and the detail (item
 * plus comments), with fields matched to JSON keys by name.
 */
package com.brinotro.xdddev.yuan.toy.bean;

import java.util.ArrayList;

/**
 * 淘玩具的应答：列表在 items；详情在 item，它的评论或沟通在 comments
 */
public class ToyBean {

    public int code;
    public ArrayList<Info> items;
    public Info item;
    public ArrayList<Comment> comments;

    public static class Info {
        public String _id;
        /** 图片地址，至少一张 */
        public ArrayList<String> twjImage;
        public String twjTitle;
        /**
         * Prices are strings and are shown after a "¥" prefix without formatting.
         */
        public String salePrice;
        public String origPrice;
        public int collectCount;
        /** 发布人的头像、名字和地址 */
        public String photo;
        public String name;
        public String address;
    }

    public static class Comment {
        public String name;
        public String text;
        public String publishTime;
    }
}
