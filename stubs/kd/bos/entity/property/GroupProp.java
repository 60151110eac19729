// Stand-in for the Kingdee BOS platform: a group field.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
