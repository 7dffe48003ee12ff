/*
 * Builds school class requests. Each factory records a type constant, an HTTP method, a path and
 * parameters. The type then drives error mapping in handleError and response handling in
 * handleJson. Fetch, create and rename responses go through saveClasses, which parses the classes
 * and refetches their class accounts through UserProtocol.fetchUsers. A school-wide fetch also
 * deletes local classes of that school that the server no longer returns, and then saves the rest.
 * Archived classes are only kept in memory, and parent lists are saved as users. Assign, manager
 * and transfer requests store nothing from their response.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.exception.XddException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级：取本园或本人负责的班级、建班、改名、给教职工分配班级、设置班级管理者、换班、转园、取班级家长。
 * 取到的班级、班级账号、家长存入本地。
 */
public class ClassProtocol extends JSONProtocol {

	/**
	 * Names ending in _FORMAT take one id through String.format. For example,
	 * SCHOOL_CLASSES_URL_FORMAT with "42" gives "s/y/school/42/classes".
	 */
	private static final String SCHOOL_CLASSES_URL_FORMAT = "s/y/school/%s/classes";
	private static final String MY_CLASSES_URL = "s/y/classes";
	private static final String CREATE_URL = "s/y/class";
	private static final String RENAME_URL_FORMAT = "s/y/class/%s/rename";
	private static final String ASSIGN_URL_FORMAT = "s/y/staff/%s/classes";
	private static final String MANAGERS_URL = "s/y/class/managers";
	private static final String TRANSFER_CLASS_URL = "s/y/class/transfer";
	private static final String TRANSFER_STUDENT_URL = "s/y/transfer/student";
	private static final String TRANSFER_STAFF_URL = "s/y/transfer/staff";
	private static final String PARENTS_URL_FORMAT = "s/y/class/%s/parents";
	private static final String ARCHIVED_URL_FORMAT = "s/y/school/%s/classes/archived";

	/** 服务器错误码：班级重名，msg 为逗号分隔的重名班级 */
	private static final int SERVER_CODE_DUPLICATED = 5;

	/**
	 * Request kinds. handleError, handleJson and saveClasses each branch on them.
	 */
	private static final int TYPE_FETCH_SCHOOL = 1;
	private static final int TYPE_FETCH_MINE = 2;
	private static final int TYPE_CREATE = 3;
	private static final int TYPE_RENAME = 4;
	private static final int TYPE_ASSIGN = 5;
	private static final int TYPE_MANAGERS = 6;
	private static final int TYPE_TRANSFER_CLASS = 7;
	private static final int TYPE_TRANSFER_STUDENT = 8;
	private static final int TYPE_TRANSFER_STAFF = 9;
	private static final int TYPE_PARENTS = 10;
	private static final int TYPE_ARCHIVED = 11;

	private final int mType;
	private final String mUrl;
	private final Map<String, Object> mParams = new HashMap<String, Object>();
	/**
	 * Set only by getFetchClassBySchoolProtocol. saveClasses reads it to know which school's local
	 * classes to prune.
	 */
	private String mSchoolId;
	/**
	 * Filled only for TYPE_ARCHIVED responses and returned as is by getArchivedClasses.
	 */
	private final List<ClassEntity> mArchived = new ArrayList<ClassEntity>();

	private ClassProtocol(int type, Method method, String url) {
		mType = type;
		mUrl = url;
		this.method = method;
	}

	/** 学校 schoolId 的全部班级；本地该校不再有的班级删掉 */
	public static ClassProtocol getFetchClassBySchoolProtocol(String schoolId) {
		ClassProtocol p = new ClassProtocol(TYPE_FETCH_SCHOOL, Method.GET,
				String.format(SCHOOL_CLASSES_URL_FORMAT, schoolId));
		p.mSchoolId = schoolId;
		return p;
	}

	/** 当前用户负责的班级 */
	public static ClassProtocol getFetchMyClassProtocol() {
		return new ClassProtocol(TYPE_FETCH_MINE, Method.GET, MY_CLASSES_URL);
	}

	/**
	 * 在 schoolId（null 为当前学校）建一个班。重名时抛出 20004，message 为重名的班级名（逗号分隔）。
	 */
	public static ClassProtocol getClassCreateProtocol(String name, String schoolId) {
		ClassProtocol p = new ClassProtocol(TYPE_CREATE, Method.POST, CREATE_URL);
		p.mParams.put("name", name);
		// A null schoolId is still put into the map, so the key is always present.
		p.mParams.put("schoolId", schoolId);
		return p;
	}

	/** 班级改名；重名时服务器返回 400 */
	public static ClassProtocol getRenameProtocol(String classId, String newName) {
		ClassProtocol p = new ClassProtocol(TYPE_RENAME, Method.POST, String.format(RENAME_URL_FORMAT, classId));
		p.mParams.put("name", newName);
		return p;
	}

	/** 让教职工 staffUserId 负责这些班级（班级 id） */
	public static ClassProtocol AssignClassProtocol(List<String> classIds, String staffUserId) {
		// The staff id goes in the path and the class ids in the body.
		ClassProtocol p = new ClassProtocol(TYPE_ASSIGN, Method.POST, String.format(ASSIGN_URL_FORMAT, staffUserId));
		p.mParams.put("classIds", classIds);
		return p;
	}

	/** 设置班级（班级账号 classUserId）的管理者；班级不存在时 404 */
	public static ClassProtocol setManagerProtocol(List<String> managerUserIds, String classUserId) {
		ClassProtocol p = new ClassProtocol(TYPE_MANAGERS, Method.POST, MANAGERS_URL);
		p.mParams.put("classUserId", classUserId);
		p.mParams.put("userIds", managerUserIds);
		return p;
	}

	/** 学生换班 */
	public static ClassProtocol transferClassProtocol(String oldClassId, String newClassId, String studentUserId) {
		ClassProtocol p = new ClassProtocol(TYPE_TRANSFER_CLASS, Method.POST, TRANSFER_CLASS_URL);
		p.mParams.put("oldClassId", oldClassId);
		p.mParams.put("newClassId", newClassId);
		p.mParams.put("userId", studentUserId);
		return p;
	}

	/** 学生转到另一所学校的班级 */
	public static ClassProtocol studentTransferSchool(String studentUserId, String newSchoolId, String oldClassId,
			String newClassId) {
		ClassProtocol p = new ClassProtocol(TYPE_TRANSFER_STUDENT, Method.POST, TRANSFER_STUDENT_URL);
		p.mParams.put("userId", studentUserId);
		p.mParams.put("schoolId", newSchoolId);
		p.mParams.put("oldClassId", oldClassId);
		p.mParams.put("newClassId", newClassId);
		return p;
	}

	/** 教职工转到另一所学校，roleType 为新职务（User.who） */
	public static ClassProtocol staffTransferSchool(String staffUserId, String newSchoolId, int roleType) {
		ClassProtocol p = new ClassProtocol(TYPE_TRANSFER_STAFF, Method.POST, TRANSFER_STAFF_URL);
		p.mParams.put("userId", staffUserId);
		p.mParams.put("schoolId", newSchoolId);
		p.mParams.put("who", roleType);
		return p;
	}

	/** 班里的家长，存入本地后 ClassDao.getClassByIdWithParent 可取到 */
	public static ClassProtocol getParentListProtocol(String classId) {
		return new ClassProtocol(TYPE_PARENTS, Method.GET, String.format(PARENTS_URL_FORMAT, classId));
	}

	/** 学校已归档的班级，不存入本地，由 getArchivedClasses 取得 */
	public static ClassProtocol getArchivedClassProtocol(String schoolId) {
		return new ClassProtocol(TYPE_ARCHIVED, Method.GET, String.format(ARCHIVED_URL_FORMAT, schoolId));
	}

	public List<ClassEntity> getArchivedClasses() {
		return mArchived;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + mUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		params.putAll(mParams);
	}

	@Override
	protected boolean handleError(int httpCode, int code, String codeMsg) throws Exception {
		// Only a create request turns server code 5 into XddException 20004 carrying the server
		// message. Code 5 on a rename or any other request falls through to the base handling.
		if (mType == TYPE_CREATE && code == SERVER_CODE_DUPLICATED) {
			throw new XddException(20004, codeMsg);
		}
		return super.handleError(httpCode, code, codeMsg);
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		// Assign, managers and the three transfer types reach default and leave local data
		// untouched.
		switch (mType) {
		case TYPE_FETCH_SCHOOL:
		case TYPE_FETCH_MINE:
			saveClasses(root.optJSONArray("data"));
			break;
		case TYPE_CREATE:
		case TYPE_RENAME:
			// 服务器给出新建或改名后的班级
			JSONObject cls = root.optJSONObject("data");
			if (cls != null) {
				// The single class is wrapped in a one-element array so it takes the same save
				// path. Because the type is not TYPE_FETCH_SCHOOL, nothing is pruned.
				saveClasses(new JSONArray().put(cls));
			}
			break;
		case TYPE_ARCHIVED:
			// Parsed but not saved. addAll appends, so a second handled response would add to the
			// first.
			mArchived.addAll(parseClasses(root.optJSONArray("data")));
			break;
		case TYPE_PARENTS:
			JSONArray parents = root.optJSONArray("data");
			// A missing array saves no parents.
			for (int i = 0; parents != null && i < parents.length(); i++) {
				UserDao.save(parseUser(parents.getJSONObject(i)));
			}
			break;
		default:
			break;
		}
	}

	private static List<ClassEntity> parseClasses(JSONArray data) throws Exception {
		List<ClassEntity> classes = new ArrayList<ClassEntity>();
		// A null array yields an empty list.
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			ClassEntity c = new ClassEntity();
			c.id = o.optString("id", null);
			c.name = o.optString("name", null);
			c.userId = o.optString("userId", null);
			c.schoolId = o.optString("schoolId", null);
			classes.add(c);
		}
		return classes;
	}

	/** 存班级，并取回它们的班级账号；按学校取时删掉本地该校已不存在的班级 */
	private void saveClasses(JSONArray data) throws Exception {
		List<ClassEntity> classes = parseClasses(data);
		// The set collapses repeated class account ids, so each account is fetched once.
		Set<String> userIds = new HashSet<String>();
		for (ClassEntity c : classes) {
			userIds.add(c.userId);
		}
		// 班级账号的名字会随改名变化，所以总是重新取
		UserProtocol.fetchUsers(userIds, true);
		// Runs after the network fetch of accounts and before any local delete or save.
		checkCancel();
		if (mType == TYPE_FETCH_SCHOOL) {
			Set<String> ids = new HashSet<String>();
			for (ClassEntity c : classes) {
				ids.add(c.id);
			}
			// Pruning example: local classes A, B and C with a response of A and C deletes B, then
			// saves A and C. An empty response deletes every local class of that school.
			for (ClassEntity old : ClassDao.getSchoolClasses(mSchoolId, false)) {
				if (!ids.contains(old.id)) {
					ClassDao.deleteClassById(old.id);
				}
			}
		}
		// Saving after pruning means a class returned by the server is never deleted by the loop
		// above.
		for (ClassEntity c : classes) {
			ClassDao.save(c);
		}
	}
}
