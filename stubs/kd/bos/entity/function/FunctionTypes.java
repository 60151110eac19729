// Stand-in for the Kingdee BOS platform: the formula function list.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionTypes {

	private final List<FunctionType> functionTypes = new ArrayList<>();

	/** 平台的常用函数：每次一份新的、可修改的列表 */
	public static FunctionTypes getCommonFuncs() {
		FunctionTypes funcs = new FunctionTypes();
		funcs.add("IIF", "Common", 1, "IIF(condition, truevalue, falsevalue)", "object", "条件取值", "条件成立取第一个值，否则取第二个值");
		funcs.add("ISNULL", "Common", 2, "ISNULL(value, defaultvalue)", "object", "空值替换", "值为空时取默认值");
		funcs.add("ROUND", "Math", 1, "ROUND(value, digits)", "decimal", "四舍五入", "按小数位数四舍五入");
		funcs.add("ABS", "Math", 2, "ABS(value)", "decimal", "绝对值", "取数值的绝对值");
		funcs.add("SUBSTRING", "String", 1, "SUBSTRING(text, start, length)", "string", "截取文本", "从起始位置截取指定长度的文本");
		funcs.add("CONCAT", "String", 2, "CONCAT(text1, text2)", "string", "连接文本", "把两个文本连接起来");
		funcs.add("TODAY", "DateTime", 1, "TODAY()", "date", "当前日期", "取当前日期");
		funcs.add("ADDDAYS", "DateTime", 2, "ADDDAYS(date, days)", "date", "日期加天数", "日期加上指定天数");
		return funcs;
	}

	private void add(String id, String groupId, int seq, String def, String returnType, String name, String desc) {
		FunctionType func = new FunctionType();
		func.setId(id);
		func.setGroupId(groupId);
		func.setSeq(seq);
		func.setDef(def);
		func.setReturnType(returnType);
		func.setName(new LocaleString(name));
		func.setDesc(new LocaleString(desc));
		functionTypes.add(func);
	}

	public List<FunctionType> getFunctionTypes() {
		return functionTypes;
	}

	/** 每个函数的各项写成一个 FunctionType 元素 */
	public static String serializeToXML(FunctionTypes functionTypes) {
		StringBuilder xml = new StringBuilder("<FunctionTypes>");
		for (FunctionType func : functionTypes.getFunctionTypes()) {
			xml.append("<FunctionType>");
			element(xml, "Id", func.getId());
			element(xml, "GroupId", func.getGroupId());
			element(xml, "Seq", String.valueOf(func.getSeq()));
			element(xml, "Def", func.getDef());
			element(xml, "ReturnType", func.getReturnType());
			element(xml, "Name", func.getName());
			element(xml, "Desc", func.getDesc());
			xml.append("</FunctionType>");
		}
		return xml.append("</FunctionTypes>").toString();
	}

	private static void element(StringBuilder xml, String tag, Object value) {
		if (value == null) {
			return;
		}
		String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		xml.append('<').append(tag).append('>').append(text).append("</").append(tag).append('>');
	}
}
