// Stand-in for the Kingdee BOS platform: a user field.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
