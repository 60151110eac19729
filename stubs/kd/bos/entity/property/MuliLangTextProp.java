// Stand-in for the Kingdee BOS platform: a multi-language text field.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
