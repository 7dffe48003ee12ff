package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.util.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应答为 JSON 对象的协议；空应答当作 {}。另有解析用户、学校、学生对象的方法。
 */
public abstract class JSONProtocol extends AbstractProtocol {

	@Override
	protected void handleResponse(InputStream input) throws Exception {
		String body = IOUtils.toString(input);
		handleJson(new JSONObject(body.trim().length() == 0 ? "{}" : body));
	}

	protected abstract void handleJson(JSONObject root) throws Exception;

	protected User parseUser(JSONObject o) {
		return parseUser(new User(), o);
	}

	protected static <T extends User> T parseUser(T u, JSONObject o) {
		u.id = o.optString("id", null);
		u.name = o.optString("name", null);
		u.icon = o.optString("icon", null);
		u.cover = o.optString("cover", null);
		u.gender = o.optInt("gender");
		u.type = o.optInt("type");
		u.orgType = o.optInt("orgType");
		u.who = o.optInt("who");
		u.schoolId = o.optString("schoolId", null);
		u.topOrgUserId = o.optString("topOrgUserId", null);
		u.clsUserId = o.optString("clsUserId", null);
		u.chargeOf = strings(o.optJSONArray("chargeOf"));
		u.dadUserId = o.optString("dadUserId", null);
		u.momUserId = o.optString("momUserId", null);
		u.mobile = o.optString("mobile", null);
		u.extMobile = o.optString("extMobile", null);
		u.doudouNo = o.optString("doudouNo", null);
		u.initialPasswd = o.optString("initialPasswd", null);
		return u;
	}

	protected School parseSchool(JSONObject o) {
		School s = new School();
		s.id = o.optString("id", null);
		s.name = o.optString("name", null);
		s.abbrName = o.optString("abbrName", null);
		s.userId = o.optString("userId", null);
		s.master = o.optString("master", null);
		s.memo = o.optString("memo", null);
		s.parentSchoolId = o.optString("parentSchoolId", null);
		s.area = o.optString("area", null);
		JSONObject loc = o.optJSONObject("loc");
		if (loc != null) {
			s.longtitude = loc.optDouble("long");
			s.latitude = loc.optDouble("lat");
		}
		s.desc = o.optString("desc", null);
		s.addr = o.optString("addr", null);
		s.tel = o.optString("tel", null);
		s.mobile = o.optString("mobile", null);
		s.contact = o.optString("contact", null);
		s.url = o.optString("url", null);
		return s;
	}

	protected Student parseStudent(JSONObject o) {
		Student s = new Student();
		s.userId = o.optString("userId", null);
		s.dadUserId = o.optString("dadUserId", null);
		s.momUserId = o.optString("momUserId", null);
		s.name = o.optString("name", null);
		return s;
	}

	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}
}
