// Stand-in for the Kingdee BOS platform: a quantity field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
