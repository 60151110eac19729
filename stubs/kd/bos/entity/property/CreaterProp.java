// Stand-in for the Kingdee BOS platform: the creator field.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
}
