/*
 * Check-in status that DiscoveryFragment parses from the check-in GET response.
 */
package com.brinotro.xdddev.yuan.newadd.bean;

public class CheckinBean {

    public Boolean canCheckIn;
    public String  lastCheckInDate;
    public String  lastCheckInTime;
    public int currentPoints;
    public int consecutiveCheckInDays;
}
