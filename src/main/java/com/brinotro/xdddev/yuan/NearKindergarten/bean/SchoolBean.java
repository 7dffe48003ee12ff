/*
 * Gson target for the kindergarten replies: the list endpoints fill schools and the detail
 * endpoint fills school.
 */
package com.brinotro.xdddev.yuan.NearKindergarten.bean;

import java.util.ArrayList;

/**
 * 附近幼儿园的应答：列表在 schools，详情在 school
 */
public class SchoolBean {

    public int code;
    public ArrayList<School> schools;
    public School school;

    public static class School {
        /**
         * The value passed as "schoolID" to the detail page and used in its requests.
         */
        public String _id;
        public String name;
        public String address;
        public ArrayList<String> images;
        /** 离定位点的距离（米），只在附近列表里有 */
        public long distance;
        public boolean favourite;
        public int favouriteCount;
    }
}
