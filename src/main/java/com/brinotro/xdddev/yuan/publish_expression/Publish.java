package com.brinotro.xdddev.yuan.publish_expression;

/**
 * 带表情面板的编辑页面（发动态、写评论），PublishExpression 通过它把表情插入编辑框。
 */
public interface Publish {

	/** 收起表情面板；isShowInputMethod 为 true 时弹出键盘，否则显示附件选项 */
	void showSubmitAttach(boolean isShowInputMethod);

	/** 在光标处插入表情；expressionType 为 5 时 text 去掉前两个字符后是十六进制的字符码 */
	void setExpression(String text, int resId, int expressionType);

	/** 在末尾追加文字，光标停在距末尾 backward 个字符处 */
	void setText(CharSequence text, int backward);

	void showsoftinput();
}
