// Stand-in for the Kingdee BOS platform: a large text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
