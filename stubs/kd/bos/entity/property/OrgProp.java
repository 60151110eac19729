// Stand-in for the Kingdee BOS platform: an org field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
