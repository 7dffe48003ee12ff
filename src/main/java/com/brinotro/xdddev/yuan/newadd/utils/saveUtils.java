/*
 * Names the preference keys for two separate login sessions, Recruitment and Toy, and stores them
 * through SpUtils. These cover user id, token, login flag, user type, list type and location. A
 * key never saved reads back as null, or as false for the login flags. Saving and reading must use
 * the matching method pair, since each pair shares one key name.
 */
package com.brinotro.xdddev.yuan.newadd.utils;

public class saveUtils {

    /**
     * 保存登陆返回的信息
     */
    public static void saveLogin(String userId, String token) {
        // Id and token go under separate keys in two commits; getUserId and getToken read them
        // back independently.
        SpUtils.putString("RecruitmentUserId", userId);
        SpUtils.putString("RecruitmentToken", token);
    }

    /**
     * 得到userId信息
     */
    public static String getUserId() {

        return SpUtils.getString("RecruitmentUserId");
    }

    /**
     * 得到token信息
     */
    public static String getToken() {

        return SpUtils.getString("RecruitmentToken");
    }


    /**
     * 保存定位的经度和纬度
     */
    public static void saveLongAndLat(double lng, double lat) {
        // Coordinates are stored as text from Double.toString, e.g. 116.397 becomes "116.397", and
        // getLng and getLat return that string, so callers must parse it.
        SpUtils.putString("RecruitmentLng", Double.toString(lng));
        SpUtils.putString("RecruitmentLat", Double.toString(lat));
    }

    /**
     * 得到经度
     */
    public static String getLng() {

        return SpUtils.getString("RecruitmentLng");
    }

    /**
     * 得到纬度
     */
    public static String getLat() {

        return SpUtils.getString("RecruitmentLat");
    }

    /**
     * 保存用户类型
     */
    public static void saveUserType(String userType){
        SpUtils.putString("RecruitmentUserType",userType);

    }

    /**
     * 获取userType
     */
    public static String getUserType(){

        return SpUtils.getString("RecruitmentUserType");
    }

    /**
     * 保存列表类型
     */
    public static void saveListType(String listType){
        SpUtils.putString("RecruitmentListType",listType);

    }
    public static String getListType(){

        return SpUtils.getString("RecruitmentListType");
    }

    /**
     * 保存Recruitment用户是否登录
     */
    public static void saveRecruitmentIsLogin(boolean isLogin){
        SpUtils.putBoolean("RecruitmentIsLogin",isLogin);
    }
    public static boolean getRecruitmentIsLogin(){

        return SpUtils.getBoolean("RecruitmentIsLogin");
    }

    /**
     * 保存Toy用户是否登录
     */
    public static void saveToyIsLogin(boolean isLogin){
        SpUtils.putBoolean("ToyIsLogin",isLogin);
    }
    public static boolean getToyIsLogin(){

        return SpUtils.getBoolean("ToyIsLogin");
    }

    /**
     * 保存登录返回的ID和token
     */
    public static void saveToyLogin(String ID,String token){
        SpUtils.putString("ToyUserId",ID);
        SpUtils.putString("ToyToken",token);
    }
    public static String getToyUserId(){

        return SpUtils.getString("ToyUserId");
    }

    public static String getToyToken(){

        return SpUtils.getString("ToyToken");
    }

    /**
     * 保存定位地址的经度，纬度，以及地址title
     */
    public static void saveToyLocation(double lng,double lat,String title){
        // Same string storage as saveLongAndLat but under Toy keys, so the Toy location never
        // overwrites the Recruitment one.
        SpUtils.putString("ToyLng",Double.toString(lng));
        SpUtils.putString("ToyLat", Double.toString(lat));
        SpUtils.putString("ToyLocationTitle", title);
    }

    public static String getToyLng(){
        return SpUtils.getString("ToyLng");
    }
    public static String getToyLat(){
        return SpUtils.getString("ToyLat");
    }
    public static String getToyLocationTitle(){
        return  SpUtils.getString("ToyLocationTitle");
    }
}
