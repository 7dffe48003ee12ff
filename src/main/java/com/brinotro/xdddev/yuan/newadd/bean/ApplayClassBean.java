/*
 * Plain data holder for a list of requests. Each request links a kid, a user and a Cls entry, with
 * a reason, a state and a creation time kept as strings. Every nested type implements
 * Serializable, which Java serialization of the outer object requires.
 */
package com.brinotro.xdddev.yuan.newadd.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplayClassBean implements Serializable {

    public ArrayList<Requests> requests;

    public static class Requests implements Serializable {
        public String id;
        public String reason;
        public String createAt;

        public Kid kid;

        public User user;

        public Cls cls;
        /**
         * state is a free-form string; no allowed values are fixed here.
         */
        public String state;
    }

    public static class Kid implements Serializable {
        public String gender;
        public String name;
        public String id;
    }

    public static class User implements Serializable {
        public String avatarUrl;
        public String name;
        public String id;
    }

    public static class Cls implements Serializable {
        public String name;
        public String id;
    }
}
