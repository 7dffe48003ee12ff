/*
 * Extends User with the logged-in user's own settings and turns role codes into the permission
 * checks used across the app. Most checks start from isManagingSchool (master or admin), add class
 * responsibility through chargeOf, and refuse drafts for note actions. copy and equals let a
 * screen edit a detached copy and detect whether anything changed.
 */
package com.brinotro.xdddev.yuan.entity;

import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ForumDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;

import java.util.Calendar;

/**
 * 当前登录用户自己的资料。
 */
public class Profile extends User {

    public Calendar birthDay;
    /** 1 表示生日按农历 */
    public int lunar;
    public String desc;
    public String url;
    /** 城市代码 */
    public String area;
    public String email;
    /** 1 表示已设置密保问题 */
    public int questionsEnabled;
    /** 通知方式：0 不通知，1 邮件，2 推送，3 两者 */
    public int notificationComment;
    public int notificationEmotion;
    public int notificationChat;
    public int notificationYuan;
    public int chatM;
    public int chatT;
    public boolean isFromHq;
    public int smsUtf16Length;
    public int allowSmsAll;

    /** 一份独立的副本（含列表和生日），修改它不影响原来的资料 */
    public Profile copy() {
        // Deep copy through Java serialization: everything serializable in the object graph is
        // duplicated, and any failure is rethrown as IllegalStateException.
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            return (Profile) new java.io.ObjectInputStream(
                    new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 可编辑的资料和通知设置都相同（空串与 null 视为相同） */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Profile)) {
            return false;
        }
        Profile p = (Profile) o;
        // Compares only editable profile fields and notification settings; email, chat and SMS
        // settings and role fields are ignored. Strings go through same, so a null name equals "".
        return same(id, p.id) && same(name, p.name) && same(icon, p.icon) && same(cover, p.cover)
                && gender == p.gender && lunar == p.lunar && birthDayMillis() == p.birthDayMillis()
                && same(desc, p.desc) && same(url, p.url) && same(area, p.area)
                && notificationComment == p.notificationComment && notificationEmotion == p.notificationEmotion
                && notificationChat == p.notificationChat && notificationYuan == p.notificationYuan;
    }

    @Override
    public int hashCode() {
        // Uses only id, which equals also compares; null and "" both hash to 0, in line with same
        // treating them as equal.
        return id == null ? 0 : id.hashCode();
    }

    private long birthDayMillis() {
        // A null birthday compares as 0 milliseconds.
        return birthDay == null ? 0 : birthDay.getTimeInMillis();
    }

    private static boolean same(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    public boolean isAdmin() {
        // Public accounts (type 2) never count as admin, teacher or doctor, whatever their who
        // value.
        return isPerson() && isAdmin(who);
    }

    public boolean isTeacher() {
        return isPerson() && isTeacher(who);
    }

    public boolean isDoctor() {
        return isPerson() && isDoctor(who);
    }

    /** 管理全园：园长、管理员 */
    public boolean isManagingSchool() {
        return isMaster() || isAdmin();
    }

    /** 总园的园长、管理员，管理各分园 */
    public boolean isManagingHq() {
        // Needs both the HQ flag and a manager role, so a teacher from HQ gets false.
        return isFromHq && isManagingSchool();
    }

    /** 只管理自己负责的班级：老师、班主任 */
    public boolean isManagingClasses() {
        return isTeacher() || isFormMaster();
    }

    /** 负责这个账号（班级、学校） */
    public boolean isChargeOf(String userId) {
        return chargeOf != null && chargeOf.contains(userId);
    }

    /** 当前所在的学校（总园的人切换到分园后是分园） */
    public String getCurrentSchoolId() {
        String id = AccountDao.getCurrentSchoolId();
        // The current school from AccountDao wins when it is set, e.g. after switching to a
        // branch; otherwise the profile's own schoolId is used.
        return id != null ? id : schoolId;
    }

    /** 当前学校，本地没有时为 null */
    public School getSchool() {
        return SchoolDao.getSchoolByID(getCurrentSchoolId());
    }

    /** 能给老师、班主任分配班级 */
    public boolean canAssignClassForStaff(User user) {
        // The target must be a personal account whose who is teacher or form master; public
        // accounts are rejected by isPerson.
        return isManagingSchool() && user != null && user.isPerson()
                && (isTeacher(user.who) || isFormMaster(user.who));
    }

    /** 能给学生换班 */
    public boolean canTransferClass(User user) {
        return isManagingSchool() && user != null && user.isKid();
    }

    /** 能把学生或教职工（自己除外）转到别的学校 */
    public boolean canTransferSchool(User user) {
        // Self is excluded by comparing ids, so managers cannot transfer their own account.
        return isManagingSchool() && user != null && !user.id.equals(id) && (user.isKid() || user.isStaff());
    }

    /** 能添加、删除班里的学生 */
    public boolean canEditStudent() {
        return isManagingSchool();
    }

    /** 能重置教职工、家长（自己除外）的初始密码 */
    public boolean canResetPassword(User user) {
        return isManagingSchool() && user != null && !user.id.equals(id) && (user.isStaff() || user.isParent());
    }

    /** 能管理论坛：forumId 为 null 时指能新建论坛，否则指能改、删这个（本地已有的）论坛。园长、管理员可以 */
    public boolean canManageForum(String forumId) {
        return isManagingSchool() && (forumId == null || ForumDao.getObject(forumId) != null);
    }

    /** 能删除已发出的动态：自己发的，或园长、管理员、负责发布班级的老师（草稿在发布队列里删） */
    public boolean canDeleteNote(Note note) {
        // isChargeOf(note.xrep) passes only when xrep is in chargeOf, e.g. a class account the
        // user is in charge of.
        return !note.isDraft() && (id.equals(note.senderId) || isManagingSchool() || isChargeOf(note.xrep));
    }

    /** 能置顶：园长、管理员、负责发布班级的老师 */
    public boolean canTopNote(Note note) {
        return !note.isDraft() && (isManagingSchool() || isChargeOf(note.xrep));
    }

    /** 能屏蔽别人的动态：园长、管理员、负责发布班级的老师 */
    public boolean canShieldNote(Note note) {
        // Unlike deletion, the sender cannot shield their own note, even as a manager.
        return !note.isDraft() && !id.equals(note.senderId) && (isManagingSchool() || isChargeOf(note.xrep));
    }

    /** 能转发：已发出、不是私密的动态，教职工可以 */
    public boolean canRepostNote(Note note) {
        return !note.isDraft() && !note.isSecret && isStaff();
    }

    /** 能取消会议、调查：发布人、园长、管理员 */
    public boolean canCancelMeetingOrSurveyNote(Note note) {
        return !note.isDraft() && (id.equals(note.senderId) || isManagingSchool());
    }

    /** 能删除动态里的图片：发布人、园长、管理员 */
    public boolean canDeleteNotePicture(Note note) {
        return !note.isDraft() && (id.equals(note.senderId) || isManagingSchool());
    }

    /** 能发全园（或全年级）范围的动态：园长、管理员、年级主任 */
    public boolean canPublishWholeScopeNote() {
        // True for masters, admins and form masters through the two checks below.
        return canPublishSchoolNote() || canPublishGradeNote();
    }

    /** 能发给全园师生、全体老师：园长、管理员 */
    public boolean canPublishSchoolNote() {
        return isManagingSchool();
    }

    /** 能发给所负责年级的师生、老师：年级主任 */
    public boolean canPublishGradeNote() {
        return isFormMaster();
    }

    /** 发动态时能关闭评论：园长、管理员 */
    public boolean canDisableComment() {
        return isManagingSchool();
    }

    /** 能用短信通知家长：教职工，且学校给了短信长度 */
    public boolean isSmsEnabled() {
        // An smsUtf16Length of 0 disables SMS, even for staff.
        return isStaff() && smsUtf16Length > 0;
    }
}
