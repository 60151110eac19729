// Stand-in for the Kingdee BOS platform: a multi-line text field.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}
