/*
 * One page of items with title, cover, author, avatar, creation time and visit count; totalCount
 * is a separate field and is not derived from items here.
 */
package com.brinotro.xdddev.yuan.newadd.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ShowArchBean implements Serializable {

    public int totalCount;

    public ArrayList<Items> items;


    public static class Items implements Serializable {
        public String id;
        public String title;
        public String cover;
        public String createAt;
        public String author;
        public String authorAvatar;
        public int visit;

    }
}
