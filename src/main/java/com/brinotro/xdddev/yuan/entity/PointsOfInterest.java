/*
 * Serializable place with a name and coordinates, picked as the location of a note.
 */
package com.brinotro.xdddev.yuan.entity;

import java.io.Serializable;

/**
 * 附近的一个地点（发动态时选的位置）。
 */
public class PointsOfInterest implements Serializable {

    public String name;
    public float latitude;
    public float longitude;
}
