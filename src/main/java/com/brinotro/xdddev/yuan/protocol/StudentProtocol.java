/*
 * Sends the class-student requests: listing, creating, importing, deleting and inviting students,
 * and renaming a student or a staff member. Each constructor sets type, the HTTP method and the
 * fields that kind uses, and every override branches on type. Get and import fetch every
 * referenced user, then run removedStudentsInClass and upsert the parsed students. Delete and both
 * renames edit local rows from the request fields, without reading the body. execute turns a 404
 * into removal of the local class or student.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Student;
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

public class StudentProtocol extends JSONProtocol {

	public static final int TYPE_CREATE = 1;
	public static final int TYPE_DELETE = 2;
	public static final int TYPE_GET = 3;
	public static final int TYPE_INVITE = 4;
	public static final int TYPE_IMPORT = 5;
	public static final int TYPE_STU_UPDATE = 6;
	public static final int TYPE_STAFF_UPDATE = 7;

	private static String STU_DEL_URL_FORMAT = "s/y/student/%s";
	private static String STU_GET_CREATE_URL_FORMAT = "s/y/class/%s/student";
	private static String STU_SEND_BY_EMAIL_URL_FORMAT = "s/y/class/%s/student/send";
	private static String STU_IMPORT_FORMAT = "s/y/class/%s/student/import";
	private static String STU_UPDATE_NAME = "s/y/class/%s/student/update";
	private static String STAFF_UPDATE_NAME = "s/y/staff/%s";
	private int type = 0;

	private String classId;
	private String nameSingle;
	private String mobile;
	private String email;
	private List<String> names;
	/**
	 * Holds the student user id for delete and student rename, but the staff user id for staff
	 * rename.
	 */
	private String studentUserId;
	private String updateName;

	private StudentProtocol(String classId, String email) {
		type = TYPE_INVITE;
		this.email = email;
		this.classId = classId;
		this.method = Method.POST;
	}

	private StudentProtocol(String name, String mobile, String classId) {
		type = TYPE_CREATE;
		this.nameSingle = name;
		this.mobile = mobile;
		this.method = Method.POST;
		this.classId = classId;
	}

	/**
	 * type is passed through unchanged and chooses the branch in every override; an import passes
	 * TYPE_IMPORT.
	 */
	private StudentProtocol(List<String> names, String classId, int type) {
		this.type = type;
		this.classId = classId;
		this.names = names;
		this.method = Method.POST;
	}

	// id is the class id for TYPE_GET, the student user id for TYPE_DELETE
	private StudentProtocol(int type, String id) {
		this.type = type;
		if (this.type == TYPE_GET) {
			this.classId = id;
			this.method = Method.GET;
		} else if (this.type == TYPE_DELETE) {
			this.studentUserId = id;
			this.method = Method.DELETE;
		}
	}
	
	/**
	 * A staff rename passes a null classId, so the classId field stays unset.
	 */
	private StudentProtocol(int type, String classId, String userId, String updateName) {
		this.type = type;
		this.studentUserId = userId;
		if (classId != null) {
			this.classId = classId;
		}
		this.updateName = updateName;
		this.method = Method.POST;
	}

	public static StudentProtocol getImportProtocol(List<String> names, String classId, int type) {
		return new StudentProtocol(names, classId, type);
	}

	public static StudentProtocol getCreateProtocol(String name, String mobile, String classId) {
		return new StudentProtocol(name, mobile, classId);
	}

	public static StudentProtocol getDeleteProtocl(String studentUserId) {
		return new StudentProtocol(TYPE_DELETE, studentUserId);
	}

	public static StudentProtocol getFetchAllProtocol(String classId) {
		return new StudentProtocol(TYPE_GET, classId);
	}

	public static StudentProtocol getInviteProtocol(String classId, String email) {
		return new StudentProtocol(classId, email);
	}
	
	public static StudentProtocol updateStudentName(String classId, String studentUserId, String newName) {
		return new StudentProtocol(TYPE_STU_UPDATE, classId, studentUserId, newName);
	}
	
	public static StudentProtocol updateStaffNameProtocol(String userId, String newName) {
		return new StudentProtocol(TYPE_STAFF_UPDATE, null, userId, newName);
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {
		// Only get and import use data. For other kinds it may be null, and nothing below runs.
		JSONArray data = json.optJSONArray("data");
		Set<String> userIds = new HashSet<String>();
		List<Student> students = new ArrayList<Student>();
		LogUtils.e("data---------student", data);
		switch (type) {
		case TYPE_GET:
		case TYPE_IMPORT:
			if (data != null) {
				for (int i = 0; i < data.length(); ++i) {
					JSONObject obj = data.optJSONObject(i);
					Student s = parseStudent(obj);
					// Each parsed student is tagged with this request's classId.
					s.classId = classId;
					students.add(s);
					// Student, dad and mom ids share one set, so a user referenced more than once
					// is fetched only once.
					userIds.add(s.userId);
					userIds.add(s.dadUserId);
					userIds.add(s.momUserId);
				}
				LogUtils.e("userids",userIds.size());

				try {
					if (userIds.size() > 0) {
						// The second argument is true for a get and false for an import.
						UserProtocol.fetchUsers(userIds, type == TYPE_GET);
					}
				} catch (XddException e) {
					if (e.getCode() == 20000) {
						throw new XddException(10000);
					} else {
						throw e;
					}
				}

				// Called after the user fetch and before the class's stored students are touched.
				checkCancel();

				// After removedStudentsInClass runs, each parsed student is matched by user id. A
				// match reuses the stored identity for the update; otherwise the student is
				// inserted.
				StudentDao.removedStudentsInClass(classId);
				for (int i = 0; i < students.size(); ++i) {
					Student s = students.get(i);
					Student dbs = StudentDao.getStudentByUserId(s.userId);
					if (dbs != null) {
						s.identity = dbs.identity;
						StudentDao.update(s);
					} else {
						StudentDao.insert(s);
					}
				}
			}

			break;
		}
	}

	@Override
	protected String getURL() {
		String u = null;
		switch (type) {
		case TYPE_CREATE:
		case TYPE_GET:
			u = String.format(STU_GET_CREATE_URL_FORMAT, classId);
			break;
		case TYPE_DELETE:
			u = String.format(STU_DEL_URL_FORMAT, studentUserId);
			break;
		case TYPE_INVITE:
			u = String.format(STU_SEND_BY_EMAIL_URL_FORMAT, classId);
			break;
		case TYPE_IMPORT:
			u = String.format(STU_IMPORT_FORMAT, classId);
			break;
		case TYPE_STU_UPDATE:
			u = String.format(STU_UPDATE_NAME, classId);
			break;
		case TYPE_STAFF_UPDATE:
			u = String.format(STAFF_UPDATE_NAME, studentUserId);
			break;
		}

		// Returns null, not the host alone, when no case matched.
		return u == null ? null : XddApp.SYSTEM_HOST + u;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// Delete sends no parameters. Import posts the whole name list under the single key name.
		switch (type) {
		case TYPE_CREATE:
			params.put("name", nameSingle);
			params.put("mobile", mobile);
			break;
		case TYPE_GET:
			params.put("class", classId);
			break;
		case TYPE_INVITE:
			params.put("email", email);
			break;
		case TYPE_IMPORT:
			params.put("class", classId);
			params.put("name", names);
			break;
		case TYPE_STU_UPDATE:
			params.put("name", updateName);
			params.put("userId", studentUserId);
			break;
		case TYPE_STAFF_UPDATE:
			params.put("name",updateName);
			break;
		}
	}

	@Override
	protected void handleResponse(InputStream is) throws Exception {
		// Create and invite ignore the body. Delete and both renames update local rows from the
		// request fields. Only get and import reach the parent's handleResponse.
		switch (type) {
		case TYPE_CREATE:
			break;
		case TYPE_DELETE:
			StudentDao.deleteByStudentUserId(this.studentUserId);
			break;
		case TYPE_INVITE:
			break;
        case TYPE_STAFF_UPDATE:
            UserDao.updateUserName(studentUserId, updateName);
            break;
		case TYPE_STU_UPDATE:
			UserDao.updateUserName(studentUserId, updateName);
			// A student rename also renames the linked dad and mom users: for a new name N, the
			// dad becomes N followed by the dad_name_modify resource string, and the mom likewise
			// with mom_name_modify.
			Student student = StudentDao.getStudentByUserId(studentUserId);
			student.name = updateName;
			StudentDao.update(student);
			User dad = UserDao.getUserByID(student.dadUserId);
			User mom = UserDao.getUserByID(student.momUserId);
			dad.name = student.name + XddApp.context.getResources().getString(R.string.dad_name_modify);
			mom.name = student.name + XddApp.context.getResources().getString(R.string.mom_name_modify);
			UserDao.update(dad);
			UserDao.update(mom);

			break;
		default:
			super.handleResponse(is);
			break;
		}
	}

	@Override
	public void execute() throws Exception {
		try {
			super.execute();
		} catch (XddException e) {
			// Any code other than 404 propagates unchanged.
			if (e.getCode() != 404) {
				throw e;
			}
			// the class or student no longer exists on the server
			switch (this.type) {
			case TYPE_CREATE:
			case TYPE_GET:
			case TYPE_INVITE:
				ClassDao.deleteClassById(this.classId);
				throw e;
			case TYPE_DELETE:
				StudentDao.deleteByStudentUserId(this.studentUserId);
				break;
			}
		}
	}

}
