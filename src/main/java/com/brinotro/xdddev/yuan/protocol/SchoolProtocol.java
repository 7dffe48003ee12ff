/*
 * Builds and runs the requests about schools and their staff: fetching the current school, editing
 * it, listing schools, switching the account to another school, and creating, deleting or emailing
 * staff. Each private constructor fixes mType, the HTTP method and the fields that kind needs, and
 * the static factories choose a constructor. getURL, getParams, handleResponse and handleJson then
 * branch on mType. Modify and delete-staff skip the reply body and start follow-up fetches
 * instead. The other kinds go to the parent's handleResponse. Before parsed schools are stored in
 * SchoolDao, the users they reference are fetched through UserProtocol.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.util.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolProtocol extends JSONProtocol {

    /**
     * Shared by the fetch-current and modify kinds. getURL appends every path here to
     * XddApp.SYSTEM_HOST.
     */
    private static final String SCHOOL_URL = "s/y/school";
    private static final int TYPE_GET_CURRENT_SCHOOL = 1;
    private static final int TYPE_MODIFY = 2;

    private static final String CREATE_STAFF = "s/y/staff";
    private static final int TYPE_CREATE_STAFF = 3;

    /**
     * Formatted with the school id and then the staff id, so ids a and b give
     * s/y/school/a/staff/b.
     */
    private static final String DELETE_STAFF = "s/y/school/%s/staff/%s";
    private static final int TYPE_DELETE_STAFF = 4;

    private static final String SCHOOL_SEND_STAFF = "s/y/school/%s/staff/send";
    private static final int TYPE_SEND_LIST = 5;

    private static final String URL_LIST_SCHOOLS = "s/y/schools";
    private static final int TYPE_LIST_SCHOOL = 6;

    private static final String URL_SWITCH_SCHOOL_FORMAT = "s/y/switch/school/%s";
    private static final int TYPE_SWITCH_SCHOOL = 7;

    /**
     * Held while parseAndUpdateSchoolArray stores its batch of schools, so the batch of SchoolDao
     * writes does not interleave with other code that synchronizes on this object.
     */
    public static final Object LOCK = new Object();

    /**
     * Holds the input for the modify kind. After a fetch of the current school it holds the parsed
     * result that getMySchool returns.
     */
    private School mSchool;
    private final int mType;

    private int createStaffType;
    private String createStaffName;

    /**
     * 1 for a headquarters staff member and 0 otherwise. Only the value 1 is sent, as the hq
     * parameter.
     */
    private int isHq;

    /**
     * Used in the URL by the delete-staff, send-list and switch kinds.
     */
    private String mSchoolId;
    private String mStaffId;

    private String mEmail;

    private SchoolProtocol(int type) {
        this.method = Method.GET;
        this.mType = type;
    }

    private SchoolProtocol(School school) {
        this.method = Method.POST;
        this.mType = TYPE_MODIFY;
        this.mSchool = school;
    }

    private SchoolProtocol(
            int isHq, int type, String name) {
        this.method = Method.POST;
        this.mType = TYPE_CREATE_STAFF;
        this.isHq = isHq;
        this.createStaffType = type;
        this.createStaffName = name;
    }

    /**
     * param is the staff id for delete-staff and the email address for send-list.
     */
    private SchoolProtocol(int type, String schoolid, String param) {
        this.mType = type;
        if (this.mType == TYPE_DELETE_STAFF) {
            this.method = Method.DELETE;
            this.mSchoolId = schoolid;
            this.mStaffId = param;
        } else if (this.mType == TYPE_SEND_LIST) {
            this.method = Method.POST;
            this.mSchoolId = schoolid;
            this.mEmail = param;
        }
    }

    private SchoolProtocol(String schoolId) {
        this.mType = TYPE_SWITCH_SCHOOL;
        this.method = Method.POST;
        this.mSchoolId = schoolId;
    }

    public static SchoolProtocol modifySchoolProtocol(School school) {
        return new SchoolProtocol(school);
    }

    public static SchoolProtocol getFetchProtocol() {
        return new SchoolProtocol(TYPE_GET_CURRENT_SCHOOL);
    }

    /**
     * Passes isHq 0, so getParams leaves out the hq parameter.
     */
    public static SchoolProtocol getCreateStaffProtocol(int type, String name) {
        return new SchoolProtocol(0, type, name);
    }

    /**
     * Same request as getCreateStaffProtocol, but isHq 1 adds hq=1 to the posted parameters.
     */
    public static SchoolProtocol getCreateHQStaffProtocol(int type, String name) {
        return new SchoolProtocol(1, type, name);
    }

    public static SchoolProtocol deleteStaffProtocol(String schoolId, String staffId) {
        return new SchoolProtocol(TYPE_DELETE_STAFF, schoolId, staffId);
    }

    public static SchoolProtocol sendStaffProtocol(String schoolId, String email) {
        return new SchoolProtocol(TYPE_SEND_LIST, schoolId, email);
    }

    public static SchoolProtocol listSchools() {
        return new SchoolProtocol(TYPE_LIST_SCHOOL);
    }

    public static SchoolProtocol switchToSchool(String schoolId) {
        return new SchoolProtocol(schoolId);
    }

    @Override
    protected void handleJson(JSONObject json) throws Exception {
        // Modify and delete-staff never get here because handleResponse handles them without the
        // parent. Send-list has no case, so it parses nothing.
        switch (mType) {
            case TYPE_GET_CURRENT_SCHOOL:
                parseAndUpdateSchoolObject(json);
                break;
            case TYPE_CREATE_STAFF:
                // The created staff user arrives under data. If a local row with that id exists,
                // its identity is copied so the update targets that row instead of inserting a
                // second one.
                JSONObject jobject = json.optJSONObject("data");
                User staff = parseUser(jobject);
                User curStaff = UserDao.getUserByIdIfExist(staff.id);
                if (curStaff == null) {
                    UserDao.insert(staff);
                } else {
                    staff.identity = curStaff.identity;
                    UserDao.update(staff);
                }
                break;
            case TYPE_LIST_SCHOOL:
                parseAndUpdateSchoolArray(json);
                break;
            case TYPE_SWITCH_SCHOOL:
                // The switch reply carries a new user id, token and school id. All three are
                // handed to the current account's switchSchool.
                JSONObject dataObject = json.optJSONObject("data");
                String userId = dataObject.optString("userId");
                String token = dataObject.optString("token");
                String schoolId = dataObject.optString("school");
                AccountDao.getCurrent().switchSchool(userId, token, schoolId);
                break;
        }
    }

    /**
     * Parses every school in data and collects the non-empty master and userId values into one
     * set. It fetches those users in a single call and only then stores the schools. A missing
     * data array returns with no change. An empty array still calls fetchUsers with an empty set.
     */
    private void parseAndUpdateSchoolArray(JSONObject json) throws Exception {
        JSONArray schoolArrayObj = json.optJSONArray("data");
        if (schoolArrayObj == null) {
            return;
        }

        int len = schoolArrayObj.length();
        List<School> schoolList = new ArrayList<School>();
        // A set, so a user who is master of several schools, or both master and userId, is fetched
        // only once.
        Set<String> staffs = new HashSet<String>();

        for (int i = 0; i < len; ++i) {
            JSONObject sobj = schoolArrayObj.optJSONObject(i);
            School school = parseSchool(sobj);
            schoolList.add(school);
            if (school.master != null && school.master.length() > 0) {
                staffs.add(school.master);
            }
            if (school.userId != null && school.userId.length() > 0) {
                staffs.add(school.userId);
            }
        }

        try {
            // fetch staffs
            UserProtocol.fetchUsers(staffs, false);
        } catch (XddException e) {
            // Code 20000 from the user fetch is rethrown as code 10000. Any other XddException
            // propagates unchanged.
            if (e.getCode() == 20000) {
                throw new XddException(10000);
            } else {
                throw e;
            }
        }

        // Storing comes after the fetch, so a failed user fetch throws before any local school
        // changes.
        synchronized (LOCK) {
            for (School sch : schoolList) {
                updateLocalSchool(sch);
            }
        }
    }

    /**
     * Parses the single school under data. When it has a master, it fetches the master and the
     * owning user. It then keeps the school for getMySchool and stores it.
     */
    private void parseAndUpdateSchoolObject(JSONObject json) throws Exception {
        School school = parseSchool(json.optJSONObject("data"));
        LogUtils.e("school--------",json.optJSONObject("data").toString());
        try{
            // With no master, no fetch is made, not even for userId.
            if (school.master != null && school.master.length() > 0) {
                Set<String> set = new HashSet<String>();
                set.add(school.master);
                set.add(school.userId);
                UserProtocol.fetchUsers(set, false);
            }
        } catch (XddException e) {
            if (e.getCode() == 20000) {
                throw new XddException(10000);
            } else {
                throw e;
            }
        }

        // Assigned only after the fetch succeeds, so a thrown fetch error leaves mSchool
        // unchanged.
        this.mSchool = school;

        updateLocalSchool(school);
    }

    /**
     * Upserts one school. When SchoolDao.getIdentityValue finds a stored row, its identity is
     * copied so update writes to that row; otherwise the school is inserted. A non-empty memo then
     * renames the owning user.
     */
    private void updateLocalSchool(School sch) {
        School dbSchool = (School)SchoolDao.getIdentityValue(sch);
        if (dbSchool != null) {
            sch.identity = dbSchool.identity;
            SchoolDao.update(sch);
        } else {
            SchoolDao.insert(sch);
        }

        if (sch.memo != null && sch.memo.length() > 0) { // school memo is the user name
            User schoolUser = UserDao.getUserByID(sch.userId, false);
            // If the owning user is not stored locally, the memo is not applied.
            if (schoolUser != null) {
                schoolUser.name = sch.memo;
                UserDao.update(schoolUser);
            }
        }
    }

    @Override
    protected String getURL() {
        String subUrl = null;
        switch (mType) {
            case TYPE_GET_CURRENT_SCHOOL:
            case TYPE_MODIFY:
                subUrl = SCHOOL_URL;
                break;
            case TYPE_CREATE_STAFF:
                subUrl = CREATE_STAFF;
                break;
            case TYPE_DELETE_STAFF:
                subUrl = String.format(DELETE_STAFF, mSchoolId, mStaffId);
                break;
            case TYPE_SEND_LIST:
                subUrl = String.format(SCHOOL_SEND_STAFF, mSchoolId);
                break;
            case TYPE_LIST_SCHOOL:
                subUrl = URL_LIST_SCHOOLS;
                break;
            case TYPE_SWITCH_SCHOOL:
                subUrl = String.format(URL_SWITCH_SCHOOL_FORMAT, mSchoolId);
                break;
        }

        return XddApp.SYSTEM_HOST + subUrl;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // Only modify, create-staff and send-list add parameters. For modify, each field is sent
        // only when not null, so unset fields are left off the post. Area must also be non-empty,
        // but an empty desc or tel is still sent.
        if (mType == TYPE_MODIFY) {
            if (mSchool != null) {
                if (mSchool.area != null && mSchool.area.length() > 0) {
                    params.put("area", mSchool.area);
                }

                if (mSchool.longtitude != null) {
                    // Location uses the bracketed keys loc[long] and loc[lat], filled from the
                    // longtitude and latitude fields.
                    params.put("loc[long]", mSchool.longtitude);
                }

                if (mSchool.latitude != null) {
                    params.put("loc[lat]", mSchool.latitude);
                }

                if (mSchool.desc != null) {
                    params.put("desc", mSchool.desc);
                }

                if (mSchool.addr != null) {
                    params.put("addr", mSchool.addr);
                }

                if (mSchool.tel != null) {
                    params.put("tel", mSchool.tel);
                }

                if (mSchool.mobile != null) {
                    params.put("mobile", mSchool.mobile);
                }

                if (mSchool.contact != null) {
                    params.put("contact", mSchool.contact);
                }

                if (mSchool.url != null) {
                    params.put("url", mSchool.url);
                }
            }
        } else if (mType == TYPE_CREATE_STAFF) {
            if (this.isHq == 1) {
                params.put("hq", this.isHq);
            }
            // Name and type are posted as given. Gender is always 0.
            params.put("name", this.createStaffName);
            params.put("type", this.createStaffType);
            params.put("gender", 0);
        } else if (mType == TYPE_SEND_LIST) {
            params.put("email", this.mEmail);
        }
    }

    @Override
    protected void handleResponse(InputStream is) throws Exception {
        // Modify ignores the reply and runs a fresh fetch of the current school so the stored
        // school reflects the edit. Delete-staff refetches the removed staff id through
        // UserProtocol. Every other kind goes to the parent's handleResponse.
        if (this.mType == TYPE_MODIFY) {
            // The fetch is a separate instance that stores the school through updateLocalSchool.
            // This instance's mSchool keeps the submitted school.
            getFetchProtocol().execute();
        } else if (this.mType == TYPE_DELETE_STAFF) {
            HashSet<String> staffIds = new HashSet<String>();
            staffIds.add(mStaffId);
            UserProtocol.fetchUsers(staffIds, false);
        } else {
            super.handleResponse(is);
        }
    }

    /**
     * Returns the parsed school only for a fetch-current instance. Every other kind returns null,
     * even modify, which also holds a School.
     */
    public School getMySchool() {
        if (this.mType == TYPE_GET_CURRENT_SCHOOL) {
            return this.mSchool;
        }
        return null;
    }

}
