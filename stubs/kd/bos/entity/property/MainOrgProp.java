// Stand-in for the Kingdee BOS platform: the main org field.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
