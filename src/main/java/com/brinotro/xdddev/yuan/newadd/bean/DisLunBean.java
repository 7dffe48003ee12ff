/*
 * Slide-ad response; DiscoveryFragment shows ads only when code is 200 and ads is non-empty.
 */
package com.brinotro.xdddev.yuan.newadd.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class DisLunBean implements Serializable {

    public int code;

    public ArrayList<Ads> ads;

    public static class Ads implements Serializable {

        public String id;
        public String imageUrl;
        public String type;
        public String targetType;
        public String target;

    }
}
