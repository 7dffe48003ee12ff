/*
 * Holds the request addresses used by the app's screens as public static strings, each built once
 * at class load by appending a fixed path to one of two hosts read from XddApp. The fields are not
 * final, and every address is concatenated during initialization, so reassigning HOME or HOME_dev
 * later does not change addresses that were already built. Paths containing ":schoolID" keep that
 * placeholder text as it is.
 */
package com.brinotro.xdddev.yuan.newadd;

import com.brinotro.xdddev.yuan.XddApp;

//各种地址
public class NewsUrl {

    /**
     * Base for the paths below that carry no leading slash, such as "s/me/checkin".
     */
    public static String HOME = XddApp.SYSTEM_HOST;
    /**
     * Base for the paths that begin with "/2/".
     */
    public static String HOME_dev = XddApp.SMALL_APP_HOST;


    //加入班级申请列表
    public static String NEW_GET_CLASS_REQUEST = HOME + "s/y/joinrequests";

    //每日签到
    public static String NEW_GET_CHECKIN = HOME + "s/me/checkin";


    //文章列表
    public static String NEW_GET_WENZHANGS = HOME + "s/wenzhangs";

    //单个文章
    public static String NEW_GET_WENZHANG = HOME + "wenzhang";


    //获取我的统计数据
    public static String NEW_GET_POINTS = HOME + "s/me/points";

    //发送验证码
    public static String NEW_POST_SEND_CODE = HOME_dev + "/2/lbs/userGetValidCode";

    //手机号登录
    public static String NEW_POST_PHONE_LOGIN = HOME_dev + "/2/lbs/userLogin";

    //收藏学校
    public static String NEW_POST_OR_GET_SCHOOL_FAVORITE = HOME_dev + "/2/s/lbs/schools/favourite";

    //获取最近查找的学校
    public static String NEW_GET_OR_POST_RECENT = HOME_dev + "/2/s/lbs/schools/recent";

    //添加学校
    public static String NEW_POST_ADD_SCHOOL = HOME_dev + "/2/s/lbs/school";

    //修改学校
    public static String NEW_POST_CHANGE_SCHOOL = HOME_dev + "/2/s/lbs/school/:schoolID";


    //上传图片
    public static String NEW_POST_UPLOAD_IMAGE = HOME_dev + "/2/smallAppUpload/i";

    //获取注册的学校
    public static String NEW_GET_SCHOOL_RECODER = HOME_dev + "/2/s/lbs/myschools";

    //通过地址获取学校
    public static String NEW_GET_LOCATION_SCHOOL = HOME_dev + "/2/lbs/schools";

    //获取学校详情
    public static String NEW_GET_LOCATION_SCHOOL_DETILE = HOME_dev + "/2/s/lbs/school/:schoolID";



}
